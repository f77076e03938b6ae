// Small replacement for outside code that can't be had: the model of a control unit.
package org.welnetra.services.cu.generator;

/**
 * The model of a control unit: its type, id and state variables.
 */
public interface ControlUnitModel {

	/**
	 * @return the type of the control unit.
	 */
	public String getType();

	/**
	 * @return the id of the control unit.
	 */
	public String getId();

	/**
	 * Updates a state variable.
	 * @param name the name of the state variable.
	 * @param value the new value; null removes the variable.
	 * @return true if the value changed.
	 */
	public boolean updateSV(String name, Object value);
}
