/*
 * Adds token handling to a device control unit by building a TokenControlUnit from the same model
 * and controller. Token actions and token state variables go to that unit, and all other calls go
 * to the superclass.
 */
package org.welnetra.services.device.abstractdriver;

import org.welnetra.services.cu.generator.TokenControlUnit;

public class TokenDeviceControlUnit extends DeviceControlUnit {
	private TokenControlUnit token;

	public TokenDeviceControlUnit(AbstractDeviceModel deviceModel, AbstractDeviceController devCtrl, DeviceStateGraph deviceStateGraph) {
		super(deviceModel, devCtrl, deviceStateGraph);
		token = new TokenControlUnit(deviceModel, devCtrl);
	}

	@Override
	public Object invokeAction(String actionId, Object input) throws Exception {
		// Ids match by exact, case-sensitive comparison; any other id, null included, falls
		// through to the superclass.
		if ("check".equals(actionId) || "lock".equals(actionId) || "unlock".equals(actionId)) {
			return token.invokeAction(actionId, input);
		}
		return super.invokeAction(actionId, input);
	}
	
	public Object queryStateVariable(String varId) {
		if ("tokenId".equals(varId) || "tokenPriority".equals(varId)) {
			return token.queryStateVariable(varId);
		}
		return super.queryStateVariable(varId);
	}

}
