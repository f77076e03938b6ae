/*
 * Builds one state of a device state graph from a parsed <state> XML tag. The constructor checks
 * the tag name and the required id attribute, then reads children by fixed position: the condition
 * text at index 0 and three id lists at indexes 1 to 3. It compiles the condition into an OSGi
 * Filter through the given bundle context. Any wrong tag name, missing id or bad filter syntax
 * stops construction with an IllegalArgumentException.
 */
package org.welnetra.services.device.abstractdriver;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.xml.Tag;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

class State {
	static final String TAG_STATE_GRAPH = "state-graph";
	static final String TAG_STATE = "state";
	static final String TAG_CONDITION = "condition";
	static final String TAG_TARGET_STATES = "target-states";
	static final String TAG_POSSIBLE_SVAR_EVENTS = "possible-svar-events";
	static final String TAG_ALLOWED_ACTIONS = "allowed-actions";
	static final String TAG_STATE_ID = "state-id";
	static final String TAG_SVAR_ID = "svar-id";
	static final String TAG_ACTION_ID = "action-id";

	static final String ATTR_STATE_ID = "id";

	String id;
	String condition;
	Filter parsedCondition;
	Vector targetStates;
	Vector possibleSVarEvents;
	Vector allowedActions;



	public State(Tag stateDesc, BundleContext context) {
		// stateDesc = &lt;state id=...&gt;...&lt;/state&gt;;
		if (! TAG_STATE.equals(stateDesc.getName())) {
			throw new IllegalArgumentException(NLS.fmt("Expected tag <{0}>, found <{1}>.",
												TAG_STATE, stateDesc.getName()));
		}

		id = stateDesc.getAttribute(ATTR_STATE_ID);
		if (id == null) {
			throw new IllegalArgumentException(NLS.fmt(
				"The \"{0}\" attribute of tag <{1}> is mandatory",
				ATTR_STATE_ID, TAG_STATE) );
		}

		// stateDesc ...&lt;condition&gt;
		//				...&lt;/condition&gt;...	
		condition = getContent(stateDesc, 0, TAG_CONDITION);

		// A filter syntax error is rethrown as IllegalArgumentException with the same message, so
		// every parse failure in this constructor surfaces as that one exception type.
		try {
			parsedCondition = context.createFilter(condition);
		} catch (InvalidSyntaxException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}

		// stateDesc ...&lt;target-states&gt;...
		targetStates = parseList(TAG_TARGET_STATES, TAG_STATE_ID, stateDesc.getTagAt(1));

		// stateDesc ...&lt;possible-svar-events&gt;...
		possibleSVarEvents = parseList(TAG_POSSIBLE_SVAR_EVENTS, TAG_SVAR_ID, stateDesc.getTagAt(2));

		// stateDesc ...&lt;allowed-actions&gt;...
		allowedActions = parseList(TAG_ALLOWED_ACTIONS, TAG_ACTION_ID, stateDesc.getTagAt(3));
	}

	/**
	 * Returns null, not an empty Vector, when the list tag has no children, so readers of
	 * targetStates, possibleSVarEvents or allowedActions must handle null.
	 */
	private static final Vector parseList(String listTagName, String itemTagName, Tag listTag) {
		Vector items = null;

		if (! listTagName.equals(listTag.getName())) {
			throw new IllegalArgumentException(NLS.fmt("Expected tag <{0}>, found <{1}>.",
												listTagName, listTag.getName()));
		}

		int len = listTag.size();
		if (len > 0) {
			items = new Vector(len);
			// Every child must carry itemTagName; a single differently named child makes
			// getContent throw, so the whole state is rejected.
			for (int i=0; i<len; i++) {
				// listTag = &lt;target-states&gt; ...&lt;state-id&gt;
				//			     ..&lt;/state-id&gt;...&lt;/target-states&gt;
				items.addElement(getContent(listTag,i,itemTagName));
			}
		}

		return items;
	}

	/**
	 * Looks the child up by position, not by name, so XML order matters: for example, a
	 * <target-states> placed first would fail the index-0 <condition> check.
	 */
	private static final String getContent(Tag parent, int index, String tag)
			throws IllegalArgumentException {
		Tag t = parent.getTagAt(index);
		if (! t.getName().equals(tag)) {
			throw new IllegalArgumentException(NLS.fmt("Missing subtag <{0}>, in <{1}>", 
				tag, parent.getName()));
		}
		return t.getContent();
	}

}
