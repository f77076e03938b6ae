// Small replacement for outside code that can't be had: the log interface that the drivers write to.
package com.zalnoren.util.ref;

/**
 * A log for debug and error messages.
 */
public interface Log {

	/**
	 * Logs a debug message.
	 * @param msg the message.
	 * @param t the cause, may be null.
	 */
	public void debug(String msg, Throwable t);

	/**
	 * Logs an error message.
	 * @param msg the message.
	 * @param t the cause, may be null.
	 */
	public void error(String msg, Throwable t);
}
