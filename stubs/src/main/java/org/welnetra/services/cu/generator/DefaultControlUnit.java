// Small replacement for outside code that can't be had: a control unit over a model and a controller, whose
// actions run the controller's public _cu_<action> methods.
package org.welnetra.services.cu.generator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A control unit: its state variables are read from the model, its actions run the controller's
 * public <code>_cu_&lt;action&gt;</code> methods.
 */
public class DefaultControlUnit {

	/**
	 * The model of the control unit.
	 */
	protected DefaultControlUnitModel model;

	private Object controller;
	private ServiceRegistration reg;

	/**
	 * Constructor.
	 * @param model the model.
	 * @param controller the controller.
	 */
	public DefaultControlUnit(DefaultControlUnitModel model, Object controller) {
		this.model = model;
		this.controller = controller;
	}

	/**
	 * @return the type of the control unit.
	 */
	public String getType() {
		return model.getType();
	}

	/**
	 * @return the id of the control unit.
	 */
	public String getId() {
		return model.getId();
	}

	/**
	 * Reads a state variable.
	 * @param name the name of the state variable.
	 * @return its value or null.
	 */
	public Object queryStateVariable(String name) {
		return model.stateVarValues.get(name);
	}

	/**
	 * Runs the controller's method <code>_cu_&lt;action&gt;</code>: without arguments, with the parameters,
	 * or with the elements of an Object[] of parameters.
	 * @param action the action.
	 * @param params the parameters, may be null.
	 * @return what the method returns.
	 * @throws Exception what the method throws; IllegalArgumentException if the controller has no such method.
	 */
	public Object invokeAction(String action, Object params) throws Exception {
		Method[] methods = controller.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (!methods[i].getName().equals("_cu_" + action)) {
				continue;
			}
			int count = methods[i].getParameterTypes().length;
			Object[] args = (count == 0) ? new Object[0] : (count == 1) ? new Object[] {params} : (Object[])params;
			try {
				return methods[i].invoke(controller, args);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw (cause instanceof Exception) ? (Exception)cause : e;
			}
		}
		throw new IllegalArgumentException("Unknown action: " + action);
	}

	/**
	 * Registers the control unit as a service under the name of this class, with the properties
	 * <code>type</code> and <code>id</code> added.
	 * @param bc the context to register in.
	 * @param props the service properties, may be null.
	 */
	public void registerService(BundleContext bc, Dictionary props) {
		Hashtable all = new Hashtable();
		if (props != null) {
			for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				all.put(key, props.get(key));
			}
		}
		all.put("type", getType());
		all.put("id", getId());
		reg = bc.registerService(DefaultControlUnit.class.getName(), this, all);
	}

	/**
	 * Unregisters the control unit and releases its model.
	 */
	public void release() {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		model.release();
	}
}
