package org.welnetra.examples.lamp;

import org.welnetra.services.device.abstractdriver.AbstractDeviceModel;

/**
 * The model of a lamp: the state variable <code>on</code>.
 */
public class LampModel extends AbstractDeviceModel {

	/**
	 * State variable telling whether the lamp is on.
	 */
	public static final String SVAR_ON = "on";

	/**
	 * Constructor.
	 * @param lamp the managed lamp.
	 * @param id the id of the control unit.
	 */
	public LampModel(Lamp lamp, String id) {
		super(lamp, "lamp", id);
		handleInconsistency();
	}

	/**
	 * Re-reads the lamp straight into the state variables.
	 */
	protected void handleInconsistency() {
		getStateVariableValues().put(SVAR_ON, Boolean.valueOf(((Lamp)device).on));
	}
}
