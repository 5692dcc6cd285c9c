/*
 * One element of a parsed XML document, as HyperApp.readConfig reads config.xml. The parsing
 * itself is left to the platform's DOM parser (javax.xml.parsers).
 */
package com.zennobex.HyperJGX;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLElement
{
	private final Element oElement;

	private XMLElement(Element element)
	{
		oElement = element;
	}

	// Returns the root element; malformed text throws.
	public static XMLElement parseString(String xml) throws Exception
	{
		InputSource src = new InputSource(new StringReader(xml));
		return new XMLElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement());
	}

	// The first element of that name at or below this one, in document order, or null.
	public XMLElement findNode(String name)
	{
		if (oElement.getTagName().equals(name))
			return this;
		NodeList list = oElement.getElementsByTagName(name);
		return (list.getLength() > 0) ? new XMLElement((Element)list.item(0)) : null;
	}

	public Enumeration<String> enumerateAttributeNames()
	{
		Vector<String> names = new Vector<String>();
		NamedNodeMap attrs = oElement.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			names.addElement(attrs.item(i).getNodeName());
		return names.elements();
	}

	// null when the attribute is absent (Element.getAttribute would give "").
	public String getStringAttribute(String name)
	{
		return oElement.hasAttribute(name) ? oElement.getAttribute(name) : null;
	}

	// The child elements, in document order; text and comments are skipped.
	public Enumeration<XMLElement> enumerateChildren()
	{
		Vector<XMLElement> children = new Vector<XMLElement>();
		for (Node n = oElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
				children.addElement(new XMLElement((Element)n));
		}
		return children.elements();
	}
}
