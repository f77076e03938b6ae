package org.welnetra.services.device.abstractdriver;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.xml.ExTagListener;
import com.zalnoren.util.xml.Tag;
import com.zalnoren.util.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * Class representing a device state graph through a compositive hierarchy of {@link State} objects.
 * State graphs should be used in order to validate the consistency between the device model and
 * the device and also to impose a set of allowed actions over the control unit of each model (device).
 * State graphs should be especially useful when writing new drivers on top of the org.welnetra.services.device.abstractdriver
 * framework, or when defining custom abstract-devices.
 * Each device-state graph must be declared inside one xml file. The xml file may be inserted as a bundle 
 * resource entry and it should be declared under the 'Device-State-Graph' bundle manifest header.
 * Note that the concrete driver MUST extend the <code>AbstractDeviceActivator</code> in order for
 * the graph to be supported during the driver start.
 */
public class DeviceStateGraph implements ExTagListener {
	
	/**
	 * Used for condition evaluations.
	 */
	private BundleContext bc;

	/**
	 * All states stored in a hashtable indexed by their ID. 
	 */
	private Hashtable states;
	
	/**
	 * Constructor. Composes the graph defined by the specified xml stream.
	 * @param bc the bundle context passed to the states.
	 * @param in the xml file stream containing the graph definition.
	 * @throws IllegalArgumentException if invalid data is found.
	 * @throws IOException if reading or parsing the xml stream fails.
	 */
	public DeviceStateGraph(BundleContext bc, InputStream in) throws IOException {
		this.bc = bc;
		XMLParser.parseXML(in, this, -1);
		postParseProcess();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void startTag(Tag tag) throws IllegalArgumentException {
		// do nothing
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void endTag(Tag tag) throws IllegalArgumentException {
		if (State.TAG_STATE_GRAPH.equals(tag.getName())) {
			int tagCount = tag.size();
			if (tagCount == 0) {
				throw new IllegalArgumentException("No states defined.");
			} else {
				states = new Hashtable(tagCount, 1f);
				for (int i = 0; i < tagCount; i++) {
					State state = new State(tag.getTagAt(i), bc);
					if (states.containsKey(state.id)) {
						throw new IllegalArgumentException(NLS.fmt("Duplicate state: {0}", state.id));
					}
					states.put(state.id, state);
				}
			}
		}
	}
	
	/**
	 * Checks whether all target states do exist. 
	 */
	private final void postParseProcess() {
		Enumeration statesEnum = states.elements();
		while (statesEnum.hasMoreElements()) {
			State state = (State)statesEnum.nextElement();
			if (state.targetStates != null) {
				int targetCount = state.targetStates.size();
				for (int i = 0; i < targetCount; i++) {
					String targetState = (String)state.targetStates.elementAt(i);
					if (!states.containsKey(targetState)) {
						throw new IllegalArgumentException(NLS.fmt("Found invalid target state: {0}", targetState));
					}
				}
			}
		}
	}
	
	/** 
	 * Tests the model against the defined graph. Evaluates the possible states and return
	 * the one satisfying the current model state.
	 * @param deviceModel the current model state.
	 * @param previousState the previous state of the model.
	 * @return the id of the current state.
	 */
	public String getCurrentState(AbstractDeviceModel deviceModel, String previousState) {
		return getCurrentState(deviceModel, previousState, 0);
	}

	/**
	 * Tests the model against the defined graph. Evaluates the possible states and return
	 * the one satisfying the current model state.
	 * @param deviceModel the current model state.
	 * @param previousState the previous state of the model.
	 * @return the id of the current state.
	 */
	private final String getCurrentState(AbstractDeviceModel deviceModel, String previousState, int evalCount) {
		String targetStateID = null;
		boolean inconsistent = false;
		State targetState = null;
		Enumeration statesEnum = states.elements();
		while (statesEnum.hasMoreElements()) {
			targetState = (State)statesEnum.nextElement();
			if (evaluateCondition(targetState, deviceModel)) {
				targetStateID = targetState.id;
				break;
			}
		}
		inconsistent = (targetStateID == null);
		if (!inconsistent && previousState != null) {
			State prevState = (State)states.get(previousState);
			inconsistent = !(prevState.targetStates != null && prevState.targetStates.contains(targetStateID));
		}

		if (inconsistent) {
			if (evalCount == 0) {
				deviceModel.handleInconsistency(); // in case the handleInconsistency() invokes a state variable update we will recompute the current state -> inconsistencies appear only if there is an event for a different part of the state condition
				return getCurrentState(deviceModel, null, 1);
			} else {
				throw new IllegalStateException();				
			}
		} else {
			if (targetState != null) {
				deviceModel.updateSV(AbstractDeviceModel.SVAR_ALLOWED_ACTIONS, targetState.allowedActions);
			}
			return targetStateID;
		}
	}
	
	/**
	 * Evaluates the condition of the given state and returns true/false if it could/couldn't be satisfied. 
	 * @param state the state in which's condition will be evaluated.
	 * @return true if the condition is satisfied.
	 */
	private final boolean evaluateCondition(State state, AbstractDeviceModel deviceModel) {
		return state.parsedCondition.match(deviceModel.getStateVariableValues());
	}

	/**
	 * Quickly evaluates whether an event for a state variable indicates inconsistency in the given state.
	 * This method is used to prevent unnecessary graph evaluations. Note that the method returns boolean value indicating
	 * whether there <em>may be</em> inconsistency. Thus it is possible for the method to return true although the
	 * graph remains valid.
	 * @param stateID the state to evaluate.
	 * @param varName the name of the state variable.
	 * @return true if the state variable change was not defined in the target state or the state is missing.
	 */
	public boolean isModelInconsistent(String stateID, String varName) {
		State state = (State)states.get(stateID);
		return (
			state == null ||
			state.possibleSVarEvents == null ||
			!state.possibleSVarEvents.contains(varName)
		);
	}
	
	/**
	 * Checks if a state variable name is systemic i.e. should not be included in the model state graph evaluations.
	 * @param name the state variable to check
	 * @return true for the additionalName, allowedActions and attachmentTime state variables.
	 */
	public static boolean isStateVariableIgnored(String name) {
		return (
			name.equals(AbstractDeviceModel.SVAR_ADDITIONAL_NAME) || 
			name.equals(AbstractDeviceModel.SVAR_ALLOWED_ACTIONS) ||
			name.equals(AbstractDeviceModel.SVAR_ATTACHMENT_TIME)
		);
	}
	
	/**
	 * Checks whether an action is allowed to be executed in a given state.
	 * @param currentState the state in which the action will be executed.
	 * @param action the action to be executed
	 * @return true if the graph definition allows the action execution.
	 */
	public boolean isActionAllowed(String currentState, String action) {
		if (action.equals(AbstractDeviceController.ACTION_SET_ADDITIONAL_NAME)) {
			return true;  // always allow
		} else {
			State state = (State)states.get(currentState);
			return (state != null && state.allowedActions != null && state.allowedActions.contains(action));
		}
	}
	
}
