/*
 * Parses an XML string into a DOM Document and reads the text of a named element; a parse failure
 * is logged and yields null.
 */
package com.mirovo.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {
	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e("XMLParser", e.toString());
			return null;
		}
	}

	/**
	 * The text of the first child element named tag, or "" when there is none.
	 */
	public String getValue(Element item, String tag) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children, so a deeper element with that name can match.
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0)
			return "";
		Node child = n.item(0);
		// getTextContent joins the text of the element and all its descendants.
		return child.getTextContent();
	}
}
