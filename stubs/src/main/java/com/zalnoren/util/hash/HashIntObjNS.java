// Small replacement for outside code that can't be had: a map from int keys to objects, over a Hashtable.
package com.zalnoren.util.hash;

import java.util.Hashtable;

/**
 * Maps int keys to objects.
 */
public class HashIntObjNS {

	private Hashtable table;

	/**
	 * Constructor.
	 * @param capacity the initial capacity.
	 * @param load the load factor.
	 */
	public HashIntObjNS(int capacity, float load) {
		table = new Hashtable(capacity, load);
	}

	/**
	 * Maps a key to a value.
	 * @param key the key.
	 * @param value the value, not null.
	 */
	public void put(int key, Object value) {
		table.put(new Integer(key), value);
	}

	/**
	 * Gets the value of a key.
	 * @param key the key.
	 * @return the value or null if the key is not mapped.
	 */
	public Object get(int key) {
		return table.get(new Integer(key));
	}
}
