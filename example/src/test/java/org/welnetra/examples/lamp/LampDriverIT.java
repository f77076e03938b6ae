/*
 * Starts Equinox once from the bundle configuration under target, then drives the lamp example
 * through it to check what the driver framework does: binding of storage and log, registering and
 * releasing drivers and control units, gating by the state graph, stored names, token locking and
 * debug output. Before each test the example bundle is restarted, so fresh Lamp objects, which
 * start off, get new control units. Objects from the bundles are used only as Object, through the
 * helpers call and state, and classes are loaded from the bundles, so the test never casts to the
 * bundles' own types.
 */
package org.welnetra.examples.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * What the framework does, run through the example in Equinox, started with the bundles of the README's start.
 */
public class LampDriverIT {

	private static final String CU = "org.welnetra.services.cu.generator.DefaultControlUnit";
	private static final String DRIVER = "org.osgi.service.device.Driver";

	/**
	 * System bundle context from EclipseStarter.startup, shared by every test and helper.
	 */
	private static BundleContext ctx;

	@BeforeClass
	public static void startEquinox() throws Exception {
		// The properties of config.ini are copied into a mutable map and then overridden: a
		// separate configuration area, cleaned on each run, so bundles are installed afresh;
		// gosh.args keeps the Gogo shell from reading the console.
		Properties config = new Properties();
		config.load(new FileInputStream("target/configuration/config.ini"));
		Map props = new HashMap(config);
		props.put("osgi.syspath", new File("target").getAbsolutePath());
		props.put("osgi.configuration.area", new File("target/it-configuration").getAbsolutePath());
		props.put("osgi.clean", "true");
		props.put("gosh.args", "--nointeractive");
		EclipseStarter.setInitialProperties(props);
		ctx = EclipseStarter.startup(new String[0], null);
	}

	@AfterClass
	public static void stopEquinox() throws Exception {
		EclipseStarter.shutdown();
	}

	/**
	 * Each test starts with fresh lamps: the example bundle is started again.
	 */
	@Before
	public void restartExample() throws Exception {
		// Stopping and starting again makes LampActivator register two new Lamp objects, dropping
		// the control units and on flags of the previous test.
		bundle("example").stop();
		bundle("example").start();
	}

	@Test
	public void frameworkBundleBindsTheDbAndClosesTheLog() throws Exception {
		// The class is loaded from the abstractdriver bundle so that the statics read here are the
		// ones the bundles use.
		Class driverClass = bundle("abstractdriver").loadClass("org.welnetra.services.device.abstractdriver.AbstractDeviceDriver");
		Field storage = driverClass.getField("storage");
		Object log = driverClass.getField("log").get(null);
		assertEquals(Boolean.TRUE, call(log, "getLevel", 2));  // driver.debug.DRIVER=true
		assertEquals(Boolean.FALSE, call(log, "getLevel", 4));  // no driver.debug.MODEL
		assertNotNull(storage.get(null));
		// Covers the order where the DB manager appears after the driver bundle: storage must be
		// cleared when stubs stops and bound again when it restarts.
		bundle("stubs").stop();
		assertNull(storage.get(null));
		bundle("stubs").start();  // the DBManager comes later
		assertNotNull(storage.get(null));

		// The log reference taken earlier must report debug off once the bundle stops, which shows
		// the log was closed rather than only dropped.
		bundle("abstractdriver").stop();
		assertEquals(Boolean.FALSE, call(log, "getDebug"));
		assertNull(driverClass.getField("log").get(null));
		assertNull(storage.get(null));
		bundle("abstractdriver").start();  // the DBManager is there first
		assertNotNull(storage.get(null));
	}

	@Test
	public void driverBundleRegistersAndReleasesItsDrivers() throws Exception {
		assertEquals(1, ctx.getAllServiceReferences(DRIVER, "(DRIVER_ID=org.welnetra.examples.lamp.LampDriver)").length);
		// The control unit is fetched before the stop so that its model can still be queried
		// afterwards.
		Object cu = cu("lamp1");
		bundle("example").stop();
		// getAllServiceReferences gives null, not an empty array, when nothing matches.
		assertNull(ctx.getAllServiceReferences(DRIVER, null));
		assertNull(ctx.getAllServiceReferences(CU, null));
		assertNull(state(cu, "on"));  // its model is released

		// An in-memory bundle holding only a manifest: it reuses LampActivator through
		// Import-Package but names a graph resource the jar lacks, so start must fail with that
		// message as the cause; it is uninstalled in any case so later tests do not see it.
		Manifest manifest = new Manifest();
		Attributes headers = manifest.getMainAttributes();
		headers.putValue("Manifest-Version", "1.0");
		headers.putValue("Bundle-ManifestVersion", "2");
		headers.putValue("Bundle-SymbolicName", "missing.graph");
		headers.putValue("Bundle-Activator", LampActivator.class.getName());
		headers.putValue("Import-Package", "org.welnetra.examples.lamp");
		headers.putValue("Device-State-Graph", "/missing.xml");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		Bundle missingGraph = ctx.installBundle("missing-graph", new ByteArrayInputStream(jar.toByteArray()));
		try {
			missingGraph.start();
			fail("started without its graph");
		} catch (BundleException e) {
			assertEquals("Could not load device state graph from /missing.xml", e.getCause().getMessage());
		} finally {
			missingGraph.uninstall();
		}
	}

	@Test
	public void attachedLampsGetControlUnits() throws Exception {
		String[] ids = {"lamp1", "lamp2"};
		for (int i = 0; i < ids.length; i++) {
			Object cu = cu(ids[i]);
			assertEquals("lamp", call(cu, "getType"));
			assertTrue(state(cu, "attachmentTime") instanceof Long);
			assertTrue(state(cu, "additionalName") instanceof String);
			// Only switchOn is allowed because a new Lamp is off.
			assertEquals(Arrays.asList("switchOn"), state(cu, "allowedActions"));
		}
	}

	@Test
	public void detachedLampReleasesItsControlUnit() throws Exception {
		ServiceRegistration lamp3 = registerLamp("lamp3");
		Object cu = cu("lamp3");
		// Index 0 is taken because the example bundle registers one driver.
		Object driver = ctx.getService(ctx.getAllServiceReferences(DRIVER, null)[0]);
		assertEquals(3, ((String[])call(driver, "getControlledDevices")).length);
		lamp3.unregister();
		assertNull(ctx.getAllServiceReferences(CU, "(id=lamp3)"));
		assertNull(state(cu, "on"));  // its model is released
		// Sorted because the order of the controlled devices is not fixed.
		String[] rest = (String[])call(driver, "getControlledDevices");
		Arrays.sort(rest);
		assertEquals(Arrays.asList("lamp1", "lamp2"), Arrays.asList(rest));
	}

	@Test
	public void stateFollowsTheGraph() throws Exception {
		Object cu = cu("lamp1");
		// switchOn runs LampController.switchTo, which sets the lamp and updates the model's on
		// variable.
		call(cu, "invokeAction", "switchOn", null);
		assertEquals(Arrays.asList("switchOff"), state(cu, "allowedActions"));

		// model is a protected field of DefaultControlUnit, read through reflection so events can
		// be fed to the model directly.
		Field field = bundle("stubs").loadClass(CU).getDeclaredField("model");
		field.setAccessible(true);
		Object model = field.get(cu);
		// The lamp itself stays on here, which is what lets the next step show that the lamp, and
		// not this event, is read again.
		call(model, "updateSV", "on", Boolean.FALSE);  // an event the graph expects is taken as it comes
		assertEquals(Arrays.asList("switchOn"), state(cu, "allowedActions"));
		call(model, "updateSV", "brightness", Integer.valueOf(5));  // an unexpected one: the lamp (on) is read again
		assertEquals(Boolean.TRUE, state(cu, "on"));
		assertEquals(Arrays.asList("switchOff"), state(cu, "allowedActions"));
	}

	@Test
	public void actionsAreGatedByTheGraph() throws Exception {
		// lamp2 is off after the restart, so switchOff is refused; call rethrows the controller's
		// exception itself, so it can be caught by its type.
		Object cu = cu("lamp2");
		try {
			call(cu, "invokeAction", "switchOff", null);
			fail("switched off a lamp that is off");
		} catch (IllegalStateException expected) {
		}
		call(cu, "invokeAction", "switchOn", null);
		assertEquals(Boolean.TRUE, state(cu, "on"));
		// setAdditionalName is accepted although the graph does not list it among the allowed
		// actions.
		call(cu, "invokeAction", "setAdditionalName", "hall");
		assertEquals("hall", state(cu, "additionalName"));
	}

	@Test
	public void additionalNameIsStoredInTheDb() throws Exception {
		// The name must survive the restart because it is kept in the DB, not in the Lamp object.
		call(cu("lamp1"), "invokeAction", "setAdditionalName", "kitchen");
		restartExample();
		Object cu = cu("lamp1");
		assertEquals("kitchen", state(cu, "additionalName"));
		try {
			call(cu, "invokeAction", "setAdditionalName", null);
			fail("accepted a null name");
		} catch (IllegalArgumentException expected) {
		}
		// With the stubs bundle stopped there is no DB manager, so storing fails; the bundle is
		// started again so that later tests have storage.
		bundle("stubs").stop();
		try {
			call(cu, "invokeAction", "setAdditionalName", "porch");
			fail("stored a name without the DB");
		} catch (IOException e) {
			assertEquals("DB not available", e.getMessage());
		} finally {
			bundle("stubs").start();
		}
	}

	@Test
	public void tokenControlUnitsLockTheDevice() throws Exception {
		// Token support is switched on before lamp4 is registered, so its control unit gets lock,
		// check and unlock. Trace: a locks at priority 1; b at the same priority is refused; b at
		// priority 2 takes over; a then cannot unlock, b can, which clears tokenId.
		call(ctx.getService(ctx.getAllServiceReferences(DRIVER, null)[0]), "setDeviceToken", Boolean.TRUE);
		ServiceRegistration lamp4 = registerLamp("lamp4");
		try {
			Object cu = cu("lamp4");
			assertEquals(Boolean.TRUE, call(cu, "invokeAction", "lock", new Object[] {"a", Integer.valueOf(1)}));
			assertEquals(Boolean.FALSE, call(cu, "invokeAction", "lock", new Object[] {"b", Integer.valueOf(1)}));
			assertEquals(Boolean.TRUE, call(cu, "invokeAction", "check", "a"));
			assertEquals(Boolean.TRUE, call(cu, "invokeAction", "lock", new Object[] {"b", Integer.valueOf(2)}));
			assertEquals("b", state(cu, "tokenId"));
			assertEquals(Integer.valueOf(2), state(cu, "tokenPriority"));
			assertEquals(Boolean.FALSE, call(cu, "invokeAction", "unlock", "a"));
			assertEquals(Boolean.TRUE, call(cu, "invokeAction", "unlock", "b"));
			assertNull(state(cu, "tokenId"));
			call(cu, "invokeAction", "switchOn", null);  // other actions and variables are the device's
			assertEquals(Arrays.asList("switchOff"), state(cu, "allowedActions"));
		} finally {
			lamp4.unregister();
		}
	}

	@Test
	public void debugOutputFollowsTheLevels() throws Exception {
		// ManagedLog.debug prints to System.out, so the stream is captured; the restart runs
		// inside so the driver's release and attachment lines are caught.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			restartExample();
			call(cu("lamp1"), "invokeAction", "switchOn", null);
			// BundleContext.getProperty also reads system properties, so these switch the levels
			// for the switchOff call only; switchOn ran while both were unset.
			System.setProperty("driver.debug.CONTROLLER", "true");
			System.setProperty("driver.debug.MODEL", "true");
			call(cu("lamp1"), "invokeAction", "switchOff", null);
		} finally {
			System.setOut(console);
			System.clearProperty("driver.debug.CONTROLLER");
			System.clearProperty("driver.debug.MODEL");
		}
		String lines = out.toString();
		assertTrue(lines.contains("[AbstractDeviceDriver] Releasing Driver"));  // DRIVER is on
		assertTrue(lines.contains("[AbstractDeviceDriver] Device attachment finished for driver"));
		assertTrue(lines.contains("[LampController] Switching lamp1 off"));
		assertFalse(lines.contains("[LampController] Switching lamp1 on"));
		assertTrue(lines.contains("[AbstractDeviceModel] Updating state variable on to false in device lamp:lamp1"));
		assertFalse(lines.contains("to true in device lamp:lamp1"));
	}

	/**
	 * Finds a bundle by its name after the shared prefix "org.welnetra.services.device.", and
	 * throws if none is installed.
	 */
	private static Bundle bundle(String name) {
		Bundle[] bundles = ctx.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (bundles[i].getSymbolicName().equals("org.welnetra.services.device." + name)) {
				return bundles[i];
			}
		}
		throw new IllegalStateException("no bundle " + name);
	}

	private static ServiceRegistration registerLamp(String id) throws Exception {
		// Lamp is loaded from the example bundle so that the registered object is of the class the
		// driver casts to; the literal key matches the driver's filter.
		Class lamp = bundle("example").loadClass(Lamp.class.getName());
		Hashtable props = new Hashtable();
		props.put("DEVICE_CATEGORY", "lamp");
		return ctx.registerService(lamp.getName(), lamp.getConstructor(String.class).newInstance(id), props);
	}

	/**
	 * Waits for the control unit of a lamp.
	 */
	private static Object cu(String id) throws Exception {
		// Polls for up to about ten seconds (200 tries, 50 ms apart), since the control unit may
		// appear after the lamp's registration returns.
		for (int i = 0; i < 200; i++) {
			ServiceReference[] refs = ctx.getAllServiceReferences(CU, "(id=" + id + ")");
			if (refs != null) {
				return ctx.getService(refs[0]);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no control unit for " + id);
	}

	private static Object state(Object cu, String name) throws Exception {
		return call(cu, "queryStateVariable", name);
	}

	/**
	 * Calls a public method of an object of the bundles, throwing what the method throws.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// The first public method with that name and that number of arguments is taken; argument
		// types are not compared.
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterCount() == args.length) {
				try {
					return methods[i].invoke(target, args);
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper so that tests can catch what the method
					// threw.
					throw (Exception)e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
