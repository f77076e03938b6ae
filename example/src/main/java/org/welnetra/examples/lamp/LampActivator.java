package org.welnetra.examples.lamp;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.service.device.Constants;
import org.welnetra.services.device.abstractdriver.AbstractDeviceActivator;
import org.welnetra.services.device.abstractdriver.AbstractDeviceDriver;

/**
 * The activator of the example: registers the lamp driver and two simulated lamps.
 */
public class LampActivator extends AbstractDeviceActivator {

	/**
	 * {@inheritDoc}
	 */
	public AbstractDeviceDriver[] createDrivers() throws Exception {
		return new AbstractDeviceDriver[] {new LampDriver(bc)};
	}

	/**
	 * {@inheritDoc}
	 * Then registers the lamps <code>lamp1</code> and <code>lamp2</code> as device services.
	 */
	public void start(BundleContext bc) throws Exception {
		super.start(bc);
		for (int i = 1; i <= 2; i++) {
			Hashtable props = new Hashtable();
			props.put(Constants.DEVICE_CATEGORY, "lamp");
			bc.registerService(Lamp.class.getName(), new Lamp("lamp" + i), props);
		}
	}
}
