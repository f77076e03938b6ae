// A plain stand-in for the device: a simulated lamp, an on/off flag.
package org.welnetra.examples.lamp;

/**
 * A simulated lamp.
 */
public class Lamp {

	/**
	 * The id of the lamp.
	 */
	public final String id;

	/**
	 * Whether the lamp is on.
	 */
	public boolean on;

	/**
	 * Constructor.
	 * @param id the id of the lamp.
	 */
	public Lamp(String id) {
		this.id = id;
	}
}
