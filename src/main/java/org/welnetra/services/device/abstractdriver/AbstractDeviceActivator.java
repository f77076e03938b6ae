package org.welnetra.services.device.abstractdriver;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.InputStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Abstract activator class used for starting bundles that 
 * support abstract devices. Extenders are required to override
 * the <code>createDrivers()</code> method so that they can provide
 * the list of underlying {@link org.welnetra.services.device.abstractdriver.AbstractDeviceDriver AbstractDeviceDriver} 
 * instances that will be started.
 */
public abstract class AbstractDeviceActivator implements BundleActivator {

	/**
	 * The reference to the managing BundleContext.
	 */
	protected BundleContext bc;
	
	/** 
	 * The drivers provided by the bundle. Only initialized
	 * during the start process. Set to null once the
	 * bundle is stopped.  
	 */
	protected AbstractDeviceDriver[] drivers = null;

	/**
	 * The start method of the abstract driver activator.
	 * Reads the state graph definition and passes it to the
	 * devices provided by the underlying drivers.
	 * 
	 * @param bc the context of the bundle that is being started.
	 * 
	 * @throws Exception if the state graph cannot be loaded or the drivers
	 * cannot be instantiated.
	 */
	public void start( BundleContext bc
					 ) throws Exception 
	{
		this.bc = bc;

		// initialize the state graph
		String graphResourceName = (String)bc.getBundle().getHeaders("").get("Device-State-Graph");  // does not have localization
		DeviceStateGraph stateGraph = null;
		if (graphResourceName != null) {
			InputStream in = getClass().getResourceAsStream(graphResourceName);
			if (in == null) {
				throw new Exception(NLS.fmt("Could not load device state graph from {0}", graphResourceName));
			}
			stateGraph = new DeviceStateGraph(bc, in);
			if (AbstractDeviceDriver.log.getDebug()) {
				AbstractDeviceDriver.log.debug(
						NLS.fmt("[AbstractDeviceActivator] Loading State Graph definition {0}", graphResourceName), 
						null
				);
			}
		}
		if (AbstractDeviceDriver.log.getDebug()) {
			AbstractDeviceDriver.log.debug(
					NLS.fmt("[AbstractDeviceActivator] Starting driver initialization procedure {0}", graphResourceName), 
					null
			);
		}
		
		// register the drivers
		this.drivers = createDrivers();
		if (drivers != null) {
			for (int i = 0; i < drivers.length; i++) {
				if (stateGraph != null) {
					drivers[i].setDeviceStateGraph(stateGraph);
				}
				drivers[i].registerDriverService(bc);
			}
		} else {
			throw new Exception("Failed to instantiate driver.");
		}
	}
	
	/**
	 * This method should provide the list of instantiated driver objects for the extending bundle.
	 * In case a driver is not supported or fails to initialize then no service 
	 * should be returned.
	 * 
	 * @return the list of supported device drivers 
	 * to be registered as org.osgi.service.device.Driver service objects.
	 * 
	 * @throws Exception in case of initialization error.
	 */
	public abstract AbstractDeviceDriver[] createDrivers() throws Exception;
	
	/**
	 * <p>The stop method of the abstract driver activator.</p>
	 * <p>Unregisters all generated drivers.</p>
	 * 
	 * @param context the context of the bundle that is being stopped.
	 */
	public void stop(BundleContext context) {
		for (int i = 0; drivers != null && i < drivers.length; i++) {
			drivers[i].release();
		}
		drivers = null;
	}
}
