/*
 * Parses an XML string into a map from each direct child element of the root to its trimmed text,
 * or returns null when the XML cannot be parsed.
 */
package com.norvaro.pica.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the web API's flat answers (<result><code>Y</code>...</result>) into a map of each
 * child element's name to its text.
 */
public class XmlParser {

	public static Map<String, String> parseXmlToMap(String xml) {
		try {
			// Trimming first matters because whitespace before an XML declaration makes the parse
			// fail.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
			Map<String, String> map = new HashMap<String, String>();
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Skips the whitespace text nodes between elements; a repeated element name keeps
				// only its last value.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					map.put(node.getNodeName(), node.getTextContent().trim());
				}
			}
			return map;
		} catch (Exception e) {
			// Any failure, including malformed XML, yields null rather than an empty map.
			return null;
		}
	}
}
