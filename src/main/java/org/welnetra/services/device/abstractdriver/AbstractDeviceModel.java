package org.welnetra.services.device.abstractdriver;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.Dictionary;

import org.welnetra.services.cu.generator.DefaultControlUnitModel;

/**
 * The class representing the model for the common abstract driver procedures.
 * It extends the DefaultControlUnitModel class so that the abstract {@link DeviceControlUnit}
 * and some of its behaviors can be preserved.
 * 
 * SV - State Variable
 * AD - Abstract Driver
 */
public abstract class AbstractDeviceModel extends DefaultControlUnitModel {

	/**
	 * State variable defining the timestamp when the device was attached
	 */
	public static final String SVAR_ATTACHMENT_TIME = "attachmentTime";

	/**
	 * The string prefix used to identify the model in the trace and exception printouts.
	 */
	public static String COMP_NAME = "MODEL";
	
	/**
	 * Reusable objects, please use them instead of creating new objects.
	 */
	public static final Integer INTEGER_ONE = new Integer(1);
	public static final Integer INTEGER_ZERO = new Integer(0);
	public static final Integer INTEGER_MINUS_ONE = new Integer(-1);
	
	/**
	 * State variable holding the additional name of the device.
	 * It is not included in the device state graph evaluations.
	 */
	public static final String SVAR_ADDITIONAL_NAME = "additionalName";
	
	/**
	 * State variable defining the array of allowed actions as defined by the device state graph if present 
	 */
	public static final String SVAR_ALLOWED_ACTIONS = "allowedActions";
	
	/**
	 * The managed device.
	 */
	protected Object device;
	
	/**
	 * The device state graph used to check whether the model is in a valid state.
	 */
	protected DeviceStateGraph stateGraph;
	
	/**
	 * The current state of the model.
	 */
	protected String currentState;

	/**
	 * Constructor.
	 * @param device the managed device.
	 * @param type type of the managed control unit.
	 * @param id id of the managed control unit.
	 */	
	public AbstractDeviceModel(Object device, String type, String id) {
		super(type, id);		
		this.device = device;
	}

	/**
	 * Sets a new device state graph and validates the model.
	 * If the model is invalid then the {@link #handleInconsistency()} method 
	 * will be called. Additionally if an internal error occurs the graph 
	 * will be reset to null and the state variable values of the model will be considered unknown.
	 * @param stateGraph the state graph to set.
	 */
	public void setDeviceStateGraph(DeviceStateGraph stateGraph) {
		super.stateVarValues.remove(SVAR_ALLOWED_ACTIONS); // clean any previously set allowedActions sv
		this.stateGraph = stateGraph;  // the new graph may be null
		try {
			this.currentState = (stateGraph != null) ? stateGraph.getCurrentState(this, currentState) : null;  // could invoke handleInconsistency()
		} catch (IllegalStateException e) {
			if (AbstractDeviceDriver.log != null) {
				AbstractDeviceDriver.log.logError(
						AbstractDeviceDriver.LAYER,
						AbstractDeviceDriver.MODEL_DEBUG_LEVEL,
						"Invalid device state graph",
						e
				);
			}
			this.currentState = null;
			this.stateGraph = null;
		}		
	}
	
	/**
	 * Updates the value of the model's state variable(s).
	 * @param varName State variable name.
	 * @param val State variable value.
	 * @return true if any changes have been done.
	 */
	public boolean updateSV(String varName, Object val) {
		boolean changed = super.updateSV(varName, val);  // the state is computed from the new value
		if (stateGraph != null && !DeviceStateGraph.isStateVariableIgnored(varName)) {  // if the state graph is set - make necessary checks for inconsistencies
			if (stateGraph.isModelInconsistent(currentState, varName)) {  // perform quick consistency check
				if (AbstractDeviceDriver.log != null && AbstractDeviceDriver.log.getLevel(0) && AbstractDeviceDriver.log.getLevel(AbstractDeviceDriver.MODEL_DEBUG_LEVEL)) {
					AbstractDeviceDriver.log.debug(
							NLS.fmt("[AbstractDeviceModel] Located model inconsistency in state {0} in device {1}:{2}",
									currentState,
									getType(),
									getId()),
									null
					);
				}
				handleInconsistency();
				currentState = null;
			}
			try {  // from this point on we have to recompute the state
				currentState = stateGraph.getCurrentState(this, currentState);
			} catch (IllegalStateException e) {
				if (AbstractDeviceDriver.log != null) {
					AbstractDeviceDriver.log.logError(
							AbstractDeviceDriver.LAYER,
							AbstractDeviceDriver.MODEL_DEBUG_LEVEL,
							"Invalid device state graph",
							e
					);
				}
				this.currentState = null;
				stateGraph = null;
				super.stateVarValues.remove(SVAR_ALLOWED_ACTIONS);
			}
		}
		if (AbstractDeviceDriver.log != null && AbstractDeviceDriver.log.getLevel(0) && AbstractDeviceDriver.log.getLevel(AbstractDeviceDriver.MODEL_DEBUG_LEVEL)) {
			AbstractDeviceDriver.log.debug(
					NLS.fmt("[AbstractDeviceModel] Updating state variable {0} to {1} in device {2}:{3}",
							new Object[] {varName,
										  val,
										  getType(),
										  getId()}),
					null			
			);
		}
		return changed;
	}	
	
	/**
	 * Called when the current model state is detected as inconsistent 
	 * with the device state graph. This is the very place in which concrete drivers 
	 * should fix the device's current state.
	 */
	protected abstract void handleInconsistency();

	/**
	 * Used by the state graph to evaluate the state conditions.
	 */
	protected Dictionary getStateVariableValues() {
		return super.stateVarValues;
	}
	
	/**
	 * If required extenders may override this method to perform additional cleanups.
	 * However this method should not be called directly but should rather be called with 
	 * a super statement after all other cleanups.
	 */
	public void release() {
		super.release();
		device = null;
		stateGraph = null;
		currentState = null;
	}
	
}
