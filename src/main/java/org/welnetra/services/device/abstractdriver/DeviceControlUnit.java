package org.welnetra.services.device.abstractdriver;

import com.zalnoren.util.propertiesfile.NLS;

import org.welnetra.services.cu.generator.DefaultControlUnit;

/**
 * The class represents the control unit of the common abstract devices.
 * It monitors the device properties and initiates the scheduled actions 
 * for execution.
 *
 */
public class DeviceControlUnit extends DefaultControlUnit {

	/**
	 * Constructor.
	 * @param model the model of the controlled system (concrete manageable device)
	 * @param controller the controller of the controlled system (concrete manageable device)
	 * @param stateGraph the device state graph to use, may be null
	 */
	public DeviceControlUnit(AbstractDeviceModel model, 
						     AbstractDeviceController controller,
						     DeviceStateGraph stateGraph) 
	{
		super(model, controller);
		model.setDeviceStateGraph(stateGraph);
		controller.setModel(model);
		
		model.updateSV(AbstractDeviceModel.SVAR_ATTACHMENT_TIME, new Long(System.currentTimeMillis()));
		model.updateSV(
				AbstractDeviceModel.SVAR_ADDITIONAL_NAME,
				AbstractDeviceDriver.readAdditionalName(getType(), getId())
		);  // make sure additionalName is provided
	}

	/**
	 * {@inheritDoc}
	 * Delegates the invocation of the device action. Before delegation
	 * the methods checks whether the specified action is allowed to be executed 
	 * via the state graph, if present.
	 */
	public Object invokeAction(String action, Object parameters) throws Exception {
		AbstractDeviceModel deviceModel = (AbstractDeviceModel)model;
		if (deviceModel.stateGraph == null || deviceModel.stateGraph.isActionAllowed(deviceModel.currentState, action)) {
			return super.invokeAction(action, parameters);
		} else {
			throw new IllegalStateException(NLS.fmt("Action {0} not allowed in state {1}", action, deviceModel.currentState));
		}
	}

}
