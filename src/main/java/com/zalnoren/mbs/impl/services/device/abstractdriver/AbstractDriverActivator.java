package com.zalnoren.mbs.impl.services.device.abstractdriver;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.welnetra.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * The activator class of the 'Abstract Driver' framework.
 * Uses the {@link com.zalnoren.mbs.services.db.DBManager} (if present)
 * to store the additional names.
 */
public class AbstractDriverActivator implements BundleActivator, ServiceListener {

	private BundleContext bc = null;
	private ServiceReference dbRef = null;
	
	private final static String CUSTOM_DB_NAME = "ABSTRACTDRIVER";  

	/**
	 * {@inheritDoc}
	 * Initializes the logger and the DB storage. 
	 */
	public void start(BundleContext bc) {
		this.bc = bc;

		HashIntObjNS tags = new HashIntObjNS(5, 1);
		tags.put(0, "DEBUG");
		tags.put(1, "PRINT_ON_CONSOLE");
		tags.put(AbstractDeviceDriver.DRIVER_DEBUG_LEVEL, "DRIVER");
		tags.put(AbstractDeviceDriver.CONTROLLER_DEBUG_LEVEL, "CONTROLLER");
		tags.put(AbstractDeviceDriver.MODEL_DEBUG_LEVEL, "MODEL");
		AbstractDeviceDriver.log = new ManagedLog(
				bc,
				tags,
				"driver.debug",
				null
		);

		try {
			bc.addServiceListener(this, "(objectClass=" + DBManager.class.getName() + ')');
		} catch (InvalidSyntaxException e) {
			// ignored. Will never occur
		}
		initDB(bc.getServiceReference(
			DBManager.class.getName()
		));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void stop(BundleContext context) {
		bc = null;
		
		if (dbRef != null) {  // may be null
			AbstractDeviceDriver.storage = null;
			context.ungetService(dbRef);
			dbRef = null;
		}
		AbstractDeviceDriver.log.close();
		AbstractDeviceDriver.log = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {
			case ServiceEvent.REGISTERED:
				initDB(event.getServiceReference());
				break;
			case ServiceEvent.UNREGISTERING:  // DB service shutdown
				if (dbRef != null) {
					AbstractDeviceDriver.storage = null;
					bc.ungetService(dbRef);
					dbRef = null;
				}
				break;
		}
	}

	/**
	 * Initializes the DB used for storing the additional device names.
	 * @param dbRef the reference of the {@link com.zalnoren.mbs.services.db.DBManager DBManager} to use.
	 */
	private final void initDB(ServiceReference dbRef) {
		if (this.dbRef == null && dbRef != null) {
			try {
				DB db = ((DBManager)bc.getService(dbRef)).getCustomDB(CUSTOM_DB_NAME);
				AbstractDeviceDriver.storage = db;
				this.dbRef = dbRef;
			} catch (Throwable e) {
				AbstractDeviceDriver.log.error(
						"[AD ERROR] Could not get custom DB!", 
						e
				);
			}
		}
	}

}
