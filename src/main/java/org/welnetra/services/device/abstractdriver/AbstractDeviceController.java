package org.welnetra.services.device.abstractdriver;

import org.welnetra.services.cu.generator.ControlUnitModel;

/**
 * The class representing the controller of the common abstract driver procedures.
 * The DRIVER field is set to the id of the model once the model is assigned.
 */
public abstract class AbstractDeviceController {

	public static final String ACTION_SET_ADDITIONAL_NAME = "setAdditionalName";
	
	/**
	 * The component name of the controller used in the debug printouts.
	 */
	public static final String COMP_NAME = "CONTROLLER";

	/**
	 * The name of the driver. By default this name is used to identify the managing controller. 
	 */
	public String DRIVER = "Base Driver";

	/**
	 * The system model representing the state and possible actions of the managed device.
	 */
	protected ControlUnitModel model;

	/**
	 * The managed device.
	 */
	protected Object device;

	/**
	 * Constructor.
	 * @param device the device managed by the controller.
	 */
	public AbstractDeviceController(Object device) {
		this.device = device;
	}

	/**
	 * Sets the fields to null 
	 */
	public void release() {
		device = null;
		model = null;
	}
	
	/**
	 * Sets the device model instance. The instance will be set by the
	 * {@link org.welnetra.services.device.abstractdriver.DeviceControlUnit DeviceControlUnit}
	 * helper class.
	 */
	protected void setModel(ControlUnitModel model) {
		this.model = model;
		this.DRIVER = model.getId();
	}

	/**
	 * Sets the added name of the device.
	 * 
	 * @param additionalName The additional name of the device.
	 */
	public void _cu_setAdditionalName(String additionalName) throws Exception {
		if (additionalName == null) {
			throw new IllegalArgumentException("null name");
		}
		model.updateSV(AbstractDeviceModel.SVAR_ADDITIONAL_NAME, additionalName);
		AbstractDeviceDriver.writeAdditionalName(model.getType(), model.getId(), additionalName);
	}

}
