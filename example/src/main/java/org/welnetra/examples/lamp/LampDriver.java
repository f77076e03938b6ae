package org.welnetra.examples.lamp;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Constants;
import org.osgi.service.device.Device;
import org.welnetra.services.device.abstractdriver.AbstractDeviceController;
import org.welnetra.services.device.abstractdriver.AbstractDeviceDriver;
import org.welnetra.services.device.abstractdriver.AbstractDeviceModel;

/**
 * The driver of the lamps: the device services with <code>DEVICE_CATEGORY=lamp</code>.
 */
public class LampDriver extends AbstractDeviceDriver {

	/**
	 * Constructor.
	 * @param bc the context of the example bundle.
	 * @throws Exception if the driver cannot listen for the lamps.
	 */
	public LampDriver(BundleContext bc) throws Exception {
		super(bc);
	}

	/**
	 * {@inheritDoc}
	 */
	public int match(ServiceReference serviceReference) {
		return "lamp".equals(serviceReference.getProperty(Constants.DEVICE_CATEGORY)) ? 1 : Device.MATCH_NONE;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDriverID() {
		return "org.welnetra.examples.lamp.LampDriver";
	}

	/**
	 * {@inheritDoc}
	 */
	protected AbstractDeviceController getController(Object device) {
		return new LampController(device);
	}

	/**
	 * {@inheritDoc}
	 */
	protected AbstractDeviceModel getModel(Object device) {
		return new LampModel((Lamp)device, generateControlUnitID(device));
	}

	/**
	 * {@inheritDoc}
	 */
	public String generateControlUnitID(Object device) {
		return ((Lamp)device).id;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDeviceServiceFilter() {
		return "(" + Constants.DEVICE_CATEGORY + "=lamp)";
	}
}
