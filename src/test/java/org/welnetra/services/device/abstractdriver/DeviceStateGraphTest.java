/*
 * Parses device state graphs built from XML strings, using the context of an Equinox framework
 * that is initialised but never started, so the conditions are parsed as real filters. A valid
 * two-state graph is queried for allowed actions and inconsistent events. Malformed graphs must
 * raise IllegalArgumentException, and XML that is not well formed must raise IOException.
 */
package org.welnetra.services.device.abstractdriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Parsing the device state graph, with the filters of a real Equinox framework.
 */
public class DeviceStateGraphTest {

	private static Framework framework;

	@BeforeClass
	public static void startFramework() throws Exception {
		Map props = new HashMap();
		props.put(Constants.FRAMEWORK_STORAGE, "target/equinox-test");
		// Storage is cleaned on the first init only, so every run starts from an empty framework
		// store.
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new EquinoxFactory().newFramework(props);
		framework.init();
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * Children are written in the order condition, target states, events, actions; idAttr is raw
	 * attribute text, so "" gives a state without an id.
	 */
	private static String state(String idAttr, String condition, String targets, String events, String actions) {
		return "<state " + idAttr + "><condition>" + condition + "</condition>"
				+ "<target-states>" + targets + "</target-states>"
				+ "<possible-svar-events>" + events + "</possible-svar-events>"
				+ "<allowed-actions>" + actions + "</allowed-actions></state>";
	}

	private static DeviceStateGraph parse(String states) throws IOException {
		String xml = "<?xml version=\"1.0\"?><state-graph>" + states + "</state-graph>";
		return new DeviceStateGraph(framework.getBundleContext(), new ByteArrayInputStream(xml.getBytes()));
	}

	/**
	 * The spaces around OFF's condition check that the condition text is trimmed before it is
	 * parsed as a filter.
	 */
	private static final String OFF = state("id=\"off\"", " (on=false) ", "<state-id>on</state-id>",
			"<svar-id>on</svar-id>", "<action-id>switchOn</action-id>");
	private static final String ON = state("id=\"on\"", "(on=true)", "<state-id>off</state-id>",
			"<svar-id>on</svar-id>", "");

	@Test
	public void validGraphGivesItsStates() throws Exception {
		DeviceStateGraph graph = parse(OFF + ON);
		assertTrue(graph.isActionAllowed("off", "switchOn"));
		assertFalse(graph.isActionAllowed("off", "switchOff"));
		assertFalse(graph.isActionAllowed("on", "switchOn"));  // no allowed actions
		// A state missing from the graph allows nothing.
		assertFalse(graph.isActionAllowed("dimmed", "switchOn"));
		assertTrue(graph.isActionAllowed("on", AbstractDeviceController.ACTION_SET_ADDITIONAL_NAME));
		assertFalse(graph.isModelInconsistent("on", "on"));
		// Only a variable listed as a possible event of the current state counts as consistent.
		assertTrue(graph.isModelInconsistent("on", "brightness"));
	}

	@Test
	public void invalidGraphsAreRejected() throws Exception {
		String[] invalid = {
			"",  // no states
			OFF + OFF + ON,  // duplicate state
			OFF + state("id=\"on\"", "(on=true)", "<state-id>dimmed</state-id>", "", ""),  // unknown target
			OFF + "<state id=\"on\"><target-states/><condition>(on=true)</condition>"
					+ "<possible-svar-events/><allowed-actions/></state>",  // child out of order
			OFF + state("", "(on=true)", "", "", ""),  // missing id
			OFF + state("id=\"on\"", "(on=true", "", "", ""),  // bad filter
		};
		// The index in the failure message names the case that was accepted.
		for (int i = 0; i < invalid.length; i++) {
			try {
				parse(invalid[i]);
				fail("accepted graph " + i);
			} catch (IllegalArgumentException expected) {
			}
		}
		// The unclosed state element breaks the XML itself, which is reported as IOException
		// rather than as an invalid graph.
		try {
			parse(OFF + "<state id=\"on\">");
			fail("accepted malformed XML");
		} catch (IOException expected) {
		}
	}
}
