// Small replacement for outside code that can't be had: one parsed XML element.
package com.zalnoren.util.xml;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An XML element: its name, attributes, text and child elements.
 */
public class Tag {

	private String name;
	private Hashtable attributes = new Hashtable();
	private StringBuffer content = new StringBuffer();
	private Vector children = new Vector();

	Tag(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the element.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the attribute name.
	 * @return the attribute value or null if the element has no such attribute.
	 */
	public String getAttribute(String name) {
		return (String)attributes.get(name);
	}

	/**
	 * @return the text of the element, trimmed.
	 */
	public String getContent() {
		return content.toString().trim();
	}

	/**
	 * @return the number of child elements.
	 */
	public int size() {
		return children.size();
	}

	/**
	 * @param index the position of the child element.
	 * @return the child element at the given position.
	 */
	public Tag getTagAt(int index) {
		return (Tag)children.elementAt(index);
	}

	void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	void append(char[] ch, int start, int length) {
		content.append(ch, start, length);
	}

	void addTag(Tag tag) {
		children.addElement(tag);
	}
}
