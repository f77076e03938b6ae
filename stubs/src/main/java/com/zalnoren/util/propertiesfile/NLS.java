// Small replacement for outside code that can't be had: message formatting, handed on to java.text.MessageFormat.
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

/**
 * Formats the messages of the bundles.
 */
public class NLS {

	/**
	 * Formats a message.
	 * @param pattern the {@link MessageFormat} pattern, with {0}, {1}... place holders.
	 * @param args the values of the place holders.
	 * @return the formatted message.
	 */
	public static String fmt(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}
}
