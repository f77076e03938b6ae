// Small replacement for outside code that can't be had: the listener that XMLParser reports the elements to.
package com.zalnoren.util.xml;

/**
 * Receives the elements of a parsed XML document.
 */
public interface ExTagListener {

	/**
	 * Called when an element starts: its attributes are set, its content and children not yet.
	 * @param tag the element.
	 */
	public void startTag(Tag tag);

	/**
	 * Called when an element ends, with its content and children.
	 * @param tag the element.
	 */
	public void endTag(Tag tag);
}
