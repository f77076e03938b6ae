// Small replacement for outside code that can't be had: an object that registers itself as a service.
package org.welnetra.services.cu.generator;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;

/**
 * An object that registers itself as a service.
 */
public interface ServiceObject {

	/**
	 * Registers the object as a service.
	 * @param bc the context to register in.
	 * @param props the service properties, may be null.
	 */
	public void registerService(BundleContext bc, Dictionary props);
}
