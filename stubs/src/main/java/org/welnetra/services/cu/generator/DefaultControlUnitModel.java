// Small replacement for outside code that can't be had: a control unit model keeping its state variables.
package org.welnetra.services.cu.generator;

import java.util.Hashtable;

/**
 * A control unit model keeping its state variables in a table.
 */
public class DefaultControlUnitModel implements ControlUnitModel {

	/**
	 * The values of the state variables, by name.
	 */
	protected Hashtable stateVarValues = new Hashtable();

	private String type;
	private String id;

	/**
	 * Constructor.
	 * @param type the type of the control unit.
	 * @param id the id of the control unit.
	 */
	public DefaultControlUnitModel(String type, String id) {
		this.type = type;
		this.id = id;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getType() {
		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean updateSV(String name, Object value) {
		Object old = (value != null) ? stateVarValues.put(name, value) : stateVarValues.remove(name);
		return (old == null) ? value != null : !old.equals(value);
	}

	/**
	 * Forgets the state variables.
	 */
	public void release() {
		stateVarValues.clear();
	}
}
