// Small replacement for outside code that can't be had: an XML parser handed on to the JDK's SAX parser.
package com.zalnoren.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML documents into {@link Tag} elements.
 */
public class XMLParser {

	/**
	 * Parses a document and reports each element to the listener.
	 * Exceptions thrown by the listener are passed on as they are.
	 * @param in the document.
	 * @param listener the listener.
	 * @param level not used by this replacement: all elements are reported.
	 * @throws IOException if the document cannot be read or is not well formed.
	 */
	public static void parseXML(InputStream in, final ExTagListener listener, int level) throws IOException {
		final Stack open = new Stack();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
				public void startElement(String uri, String localName, String qName, Attributes attrs) {
					Tag tag = new Tag(qName);
					for (int i = 0; i < attrs.getLength(); i++) {
						tag.setAttribute(attrs.getQName(i), attrs.getValue(i));
					}
					if (!open.isEmpty()) {
						((Tag)open.peek()).addTag(tag);
					}
					open.push(tag);
					listener.startTag(tag);
				}

				public void characters(char[] ch, int start, int length) {
					((Tag)open.peek()).append(ch, start, length);
				}

				public void endElement(String uri, String localName, String qName) {
					listener.endTag((Tag)open.pop());
				}
			});
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		}
	}
}
