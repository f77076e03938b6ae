// Small replacement for outside code that can't be had: the DB manager service; as the bundle's activator it
// registers itself and keeps each custom DB in a file in the bundle's data area.
package com.zalnoren.mbs.services.db;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The DB manager service, giving the custom DBs of the bundles.
 */
public class DBManager implements BundleActivator {

	private BundleContext bc;

	/**
	 * {@inheritDoc}
	 * Registers the DB manager service.
	 */
	public void start(BundleContext bc) {
		this.bc = bc;
		bc.registerService(DBManager.class.getName(), this, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop(BundleContext bc) {
		this.bc = null;
	}

	/**
	 * Opens a custom DB.
	 * @param name the name of the DB.
	 * @return the DB, with the values stored in it before.
	 * @throws IOException if the stored values cannot be read.
	 */
	public DB getCustomDB(String name) throws IOException {
		return new DB(bc.getDataFile(name + ".properties"));
	}
}
