// Small replacement for outside code that can't be had: a log whose levels are switched by framework properties.
package com.zalnoren.util.ref;

import com.zalnoren.util.hash.HashIntObjNS;

import org.osgi.framework.BundleContext;

/**
 * A log whose levels are on when the property <code>&lt;prefix&gt;.&lt;tag of the level&gt;</code>
 * is <code>true</code>, e.g. <code>driver.debug.DEBUG=true</code>. Level 0 is the debug switch, level 1
 * prints the debug messages on the console. Errors are always printed.
 */
public class ManagedLog {

	private BundleContext bc;
	private HashIntObjNS tags;
	private String prefix;

	/**
	 * Constructor.
	 * @param bc the context whose properties switch the levels.
	 * @param tags the tag of each level.
	 * @param prefix the prefix of the property names.
	 * @param parent not used by this replacement.
	 */
	public ManagedLog(BundleContext bc, HashIntObjNS tags, String prefix, Object parent) {
		this.bc = bc;
		this.tags = tags;
		this.prefix = prefix;
	}

	/**
	 * Checks whether a level is on.
	 * @param level the level.
	 * @return true if the property of the level is <code>true</code>; false once the log is closed.
	 */
	public boolean getLevel(int level) {
		Object tag = tags.get(level);
		return bc != null && tag != null && "true".equals(bc.getProperty(prefix + '.' + tag));
	}

	/**
	 * Checks whether debugging is on.
	 * @return the state of level 0.
	 */
	public boolean getDebug() {
		return getLevel(0);
	}

	/**
	 * Logs a debug message, printed on the console when levels 0 and 1 are on.
	 * @param msg the message.
	 * @param t the cause, may be null.
	 */
	public void debug(String msg, Throwable t) {
		if (getDebug() && getLevel(1)) {
			System.out.println(msg);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Logs an error message, always printed.
	 * @param msg the message.
	 * @param t the cause, may be null.
	 */
	public void error(String msg, Throwable t) {
		System.err.println(msg);
		if (t != null) {
			t.printStackTrace();
		}
	}

	/**
	 * Logs an error of a component.
	 * @param layer the component.
	 * @param level the level of the component.
	 * @param msg the message.
	 * @param t the cause, may be null.
	 */
	public void logError(String layer, int level, String msg, Throwable t) {
		error("[" + layer + "] " + msg, t);
	}

	/**
	 * Closes the log: all levels are off from now on.
	 */
	public void close() {
		bc = null;
	}
}
