package org.welnetra.services.device.abstractdriver;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.ManagedLog;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.cu.generator.DefaultControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.device.Constants;
import org.osgi.service.device.Driver;

/**
 * 
 * The basic abstract driver class. Provides the basic abilities for device detection and attachment.
 * Device drivers for concrete device types should always extend this class.
 */
public abstract class AbstractDeviceDriver implements Driver, ServiceListener {

	/**
	 * The DBManager associated storage
	 */
	public static DB storage = null;
	
	/**
	 * The logging component for this abstract driver and the extending drivers.
	 */
	public static ManagedLog log = null;
	
	/**
	 * A string-key used to define the component that will be used when printing 
	 * the debugging messages produced by the model.
	 */
	public static final String LAYER = "Abstract Driver";
	
	/**
	 * A constant defining the debug level for the driver of the model.
	 */
	public static final int DRIVER_DEBUG_LEVEL = 2;

	/**
	 * A constant defining the debug level for the controller of the model.
	 */
	public static final int CONTROLLER_DEBUG_LEVEL = 3;
	
	/**
	 * A constant defining the debug level for the model.
	 */
	public static final int MODEL_DEBUG_LEVEL = 4;

	/**
	 * The context of the current bundle. 
	 */
	protected BundleContext bc;

	/**
	 * Stores the mapping <service-reference, device-cu> for each discovered device.
	 */
	protected Hashtable attachedServices;

	/**
	 * Stores the service references that were unregistered during the device detection 
	 * procedure.
	 */
	static Vector unregServices = new Vector(1);

	/** 
	 * The service registration at which this driver is registered under the Driver service interface.
	 */
	protected ServiceRegistration driverReg;
	
	/**
	 * The device state graph used to define the allowed device actions and states.
	 */
	protected DeviceStateGraph stateGraph = null;
	
	/**
	 * Indicates whether the created device CUs should be token device CUs.
	 */
	protected boolean useTokenDevices = false;
	
	/**
	 * Constructor.
	 * @param bc the bundle context in which the driver will be registered as a service.
	 * 
	 * @throws Exception if initialization fails (e.g. invalid device service filter).
	 */
	public AbstractDeviceDriver(BundleContext bc) throws Exception {
		this.bc = bc;		
		this.attachedServices = new Hashtable(3);
		
		// read from system property
		this.useTokenDevices = Boolean.getBoolean("mbs.abstractdriver.token");
		bc.addServiceListener(this, getDeviceServiceFilter()); 
	}
	
	/**
	 * Sets whether the controlled devices should be token device CUs.
	 * @param useTokenDevices
	 */
	public void setDeviceToken(boolean useTokenDevices) {
		this.useTokenDevices = useTokenDevices;
	}
	
	/**
	 * Checks whether this driver can manage the device represented by the given reference. 
	 * 
	 * @param serviceReference The reference of the managed device.
	 * 
	 * @return match value.
	 */
	public abstract int match(ServiceReference serviceReference) throws Exception;

	/**
	 * Attaches the CU for the given device.
	 */
	public String attach(ServiceReference serviceReference) throws Exception {
		Object device = bc.getService(serviceReference);
		
		if (log != null && log.getLevel(0) && log.getLevel(DRIVER_DEBUG_LEVEL)) {
			log.debug(
						NLS.fmt("[AbstractDeviceDriver] Device attachment procedure started: {0} from driver {1}",
						serviceReference,
						getDriverID()),
						null
			);
		}
		DeviceControlUnit deviceCU = null;
		try {
			if (device != null) {				
				synchronized (attachedServices) {
					if (serviceReference.getBundle() != null && !unregServices.contains(serviceReference)) {
						try {
							deviceCU = createDeviceCU(device);
						} catch (RuntimeException e) {
							bc.ungetService(serviceReference); // release the device service that will not be attached
							throw e;
						}
						attachedServices.put(serviceReference, deviceCU);
					} else {
						bc.ungetService(serviceReference);
					}
				}
			} else {
				if (log != null) {
					log.logError(getDriverID(), DRIVER_DEBUG_LEVEL, "Unable to get device service", null);
				}
				throw new Exception("Unable to get device service");
			}
		} finally {
			if (log != null && log.getLevel(0) && log.getLevel(DRIVER_DEBUG_LEVEL)) {
				String msg = null;
				if (deviceCU != null) {
					msg = NLS.fmt("[AbstractDeviceDriver] Device attachment finished for driver \"{0}\". Attached device with ID {1}",
							getDriverID(),
							deviceCU.getId());
				} else {
					msg = NLS.fmt("[AbstractDeviceDriver] Device attachment finished for driver \"{0}\". Procedure failed!",
							getDriverID());				
				}
				log.debug(msg, null);
			}
		}
		return null;
	}
	
	/**
	 * Gets the id of this driver. Extending drivers should override this method.
	 * @return id of the driver
	 */
	public abstract String getDriverID();
	
	/**
	 * Creates a device controller.
	 * @param device The managed device.
	 * @return device controller
	 */
	protected abstract AbstractDeviceController getController(Object device);

	/**
	 * Creates a device-specific model instance.
	 * @param device The managed device.
	 * @return The device model instance or null if the specific device is not known.
	 */
	protected abstract AbstractDeviceModel getModel(Object device);

	/**
	 * Creates a control unit for a given device. This method is automatically invoked when a
	 * device that is supported by the extending driver is attached.
	 * User drivers may override the method if a real control unit needs to be created.
	 * 
	 * @param device the abstract device to create control unit for.
	 * @return the automatically created and registered control unit.
	 */
	protected DeviceControlUnit createDeviceCU(Object device) {
		AbstractDeviceModel deviceModel = getModel(device);
		AbstractDeviceController deviceCtrl = getController(device);
		DeviceControlUnit deviceCU = useTokenDevices ? new TokenDeviceControlUnit(deviceModel, deviceCtrl, stateGraph) : new DeviceControlUnit(deviceModel, deviceCtrl, stateGraph);
		deviceCU.registerService(bc, null);
		if (log != null && log.getLevel(0) && log.getLevel(DRIVER_DEBUG_LEVEL)) {
			log.debug(
					NLS.fmt("[AbstractDeviceDriver] Created Device of type \"{0}\" by driver {1}",
					deviceCU.getClass().getName(),
					getDriverID()),
					null
			);
		}
		return deviceCU;
	}
	
	/**
	 * When a device ServiceReference is unregistered, remove the associated device CU.
	 */
	public void serviceChanged(ServiceEvent event) {
		if (event.getType() == ServiceEvent.UNREGISTERING) {
			ServiceReference ref = event.getServiceReference();
			synchronized (attachedServices) {
				DefaultControlUnit deviceCU = (DefaultControlUnit)attachedServices.remove(ref);
				if (deviceCU != null) {
					bc.ungetService(ref);
					deviceCU.release();
				} else {
					// reference is unregistering but bundle is still active - 
					// check whether it is registered in the unregServices vector
					if (ref.getBundle() != null) {
						synchronized (unregServices) { // the vector is shared by all drivers
							boolean add = true;
							for (int i = unregServices.size() - 1; i >= 0; i--) {
								ServiceReference unregRef = (ServiceReference)unregServices.elementAt(i);
								if (unregRef.getBundle() == null) {
									unregServices.removeElementAt(i); // clear unused removed references
								} else if (unregRef == ref) {
									add = false; // if already present -> no need for another add
								}
							}
							if (add) {
								unregServices.addElement(ref);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registers the fully supported service for the driver.
	 * 
	 * @param bc Bundle context of the bundle in which the driver resides.
	 */
	public void registerDriverService(BundleContext bc) {
		Dictionary props = new Hashtable(3);
		props.put(Constants.DRIVER_ID, getDriverID());
		driverReg = bc.registerService(
			Driver.class.getName(),
			this,
			props			
		); 
	}	

	/**
	 * Unregisters the fully supported service for the driver.
	 */
	public void unregisterDriverService() {
		if (driverReg != null) {
			driverReg.unregister();
			driverReg = null;
		}
	}
	
	/**
	 * Releases all attached device CUs and stops listening for device services.
	 */
	public void handleUnregistering() {
		if (attachedServices != null) {
			Enumeration keys = attachedServices.keys();
			while (keys.hasMoreElements()) {
				ServiceReference ref = (ServiceReference)keys.nextElement();
				bc.ungetService(ref);
				((DefaultControlUnit)attachedServices.get(ref)).release();
			}
		}
		bc.removeServiceListener(this);
	}

	/**
	 * Unregisters the driver as an org.osgi.service.device.Driver service. Can be invoked from the
	 * stop method of the bundle activator.
	 */
	public void release() {
		if (log != null && log.getLevel(0) && log.getLevel(DRIVER_DEBUG_LEVEL)) {
			log.debug(
					NLS.fmt("[AbstractDeviceDriver] Releasing Driver {0}",
					getDriverID()),
					null
			);
		}
		unregisterDriverService();
		handleUnregistering();
	}	
	
	/**
	 * Returns the attached control units.
	 * @return the attached control units (managed devices).
	 */
	public String[] getControlledDevices() {
		String[] devices = new String[attachedServices.size()];
		Enumeration elements = attachedServices.elements();
		for (int i = 0; i < devices.length; i++) {
			devices[i] = ((DefaultControlUnit)elements.nextElement()).getId();
		}
		return devices;
	}

	/**
	 * Gets a device CU id corresponding to the specified device.
	 * 
	 * @param device the device for which the corresponding driver ID is required.
	 *  
	 * @return id of the device CU that corresponds to the specified device.
	 */
	public abstract String generateControlUnitID(Object device);

	/**
	 * Gets the service filter used to detect the service of each device.
	 * 
	 * @return the service filter by which device services will be retrieved.
	 */
	public abstract String getDeviceServiceFilter();
	
	/**
	 * Sets a device state graph. Will be used automatically for all created
	 * device CUs.
	 * Note that in order to leverage from the state graph descriptions the
	 * driver writer should use the abstract devices defined in this package.
	 * @param stateGraph The graph to use when creating 
	 * new device CUs through the driver. May be null.
	 */
	public void setDeviceStateGraph(DeviceStateGraph stateGraph) {
		this.stateGraph = stateGraph;
	}
	
	/**
	 * Stores the additional name of the device model.
	 * @param category The category (type) of the device 
	 * as defined by {@link org.welnetra.services.device.abstractdriver.DeviceControlUnit#getType()}
	 * @param id The id of the device as defined by {@link org.welnetra.services.device.abstractdriver.DeviceControlUnit#getId()}
	 * @param name The additional name of the device.
	 * @throws IOException in case DB storage error occurs.
	 */
	public static void writeAdditionalName(String category, 
										   String id, 
										   String name) 
		throws IOException
	{
		if (storage != null) {
			storage.setValue(new String[] {category, id}, name, (byte) 2);
		} else {
			throw new IOException("DB not available");
		}
	}
	
	
	/**
	 * Reads from the DB storage the additional name of the device model.
	 * @param category The category (type) of the device 
	 * as defined by {@link org.welnetra.services.device.abstractdriver.DeviceControlUnit#getType()}
	 * @param id The id of the device as defined by {@link org.welnetra.services.device.abstractdriver.DeviceControlUnit#getId()}
	 * @return whether a stored name is found for the specified category and id or an empty String is returned otherwise.
	 */
	public static String readAdditionalName(String category, 
										    String id) 
	{
		if (storage != null) {
			try {
				String val = (String)storage.getValue(new String[] {category, id});
				return (val != null) ? val : "";
			} catch (IOException ioE) {
				return "";
			}
		} else {
			return "";
		}
	}
	
}
