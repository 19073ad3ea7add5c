/*
 * Reads values from DOM trees for configuration: direct-child lookup by tag, XPath lookups that
 * fall back to a default, and loading of Name/Value/Type property nodes into WMSProperties as
 * typed values. XPath and parse errors are logged and turned into defaults rather than thrown, so
 * every getter returns a value.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	public static Node getNodeByTagName(Node node, String tagName)
	{
		if (node == null || tagName == null)
			return null;
		// Only direct children are searched, and the first element whose tag name matches exactly
		// wins.
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}
		return null;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendants, so text inside nested elements is
		// included before trimming.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValueByTagName(Node node, String tagName)
	{
		return getNodeValue(getNodeByTagName(node, tagName));
	}

	private static Node evaluateNode(XPath xpath, String expr, Node node)
	{
		try
		{
			// Asking for a NODE result yields only the first matching node in document order.
			return (Node) xpath.evaluate(expr, node, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.evaluateNode: " + e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expr, Node node)
	{
		return evaluateNode(xpath, expr, node) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Node node)
	{
		return getXMLPropertyStr(xpath, expr, node, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Node node, String defValue)
	{
		Node valueNode = evaluateNode(xpath, expr, node);
		// A missing node gives defValue, while a node that is present but empty gives "".
		if (valueNode == null)
			return defValue;
		return getNodeValue(valueNode);
	}

	public static int getXMLPropertyInt(XPath xpath, String expr, Node node, int defValue)
	{
		String value = getXMLPropertyStr(xpath, expr, node, null);
		// Missing, empty or unparsable text gives defValue. "42" gives 42, but "4.2" is logged and
		// gives defValue.
		if (value == null || value.length() == 0)
			return defValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyInt[" + expr + "]: " + e.toString());
		}
		return defValue;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expr, Node node, boolean defValue)
	{
		String value = getXMLPropertyStr(xpath, expr, node, null);
		if (value == null || value.length() == 0)
			return defValue;
		// parseBoolean is true only for "true" in any case, so "yes" or "1" gives false.
		return Boolean.parseBoolean(value);
	}

	public static void loadConfigProperies(Element root, String expr, WMSProperties properties)
	{
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			// Each node matched by expr is one property element with Name, Value and Type
			// children.
			NodeList propertyNodes = (NodeList) xpath.evaluate(expr, root, XPathConstants.NODESET);
			if (propertyNodes != null)
				loadConfigProperies(propertyNodes, properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies[" + expr + "]: " + e.toString());
		}
	}

	public static void loadConfigProperies(NodeList propertyNodes, WMSProperties properties)
	{
		for (int i = 0; i < propertyNodes.getLength(); i++)
		{
			Node propertyNode = propertyNodes.item(i);
			String name = getNodeValueByTagName(propertyNode, "Name");
			// Properties without a name are skipped, and a missing Value becomes the empty string.
			if (name == null || name.length() == 0)
				continue;
			String value = getNodeValueByTagName(propertyNode, "Value");
			if (value == null)
				value = "";
			String type = getNodeValueByTagName(propertyNode, "Type");
			properties.setProperty(name, toTypedValue(type, value));
		}
	}

	private static Object toTypedValue(String type, String value)
	{
		try
		{
			// With no Type or an unknown one, the value stays a string. A failed conversion, such
			// as Integer with "abc", is logged and also keeps the string.
			if (type == null)
				return value;
			if (type.equalsIgnoreCase("Boolean"))
				return Boolean.valueOf(value);
			if (type.equalsIgnoreCase("Integer"))
				return Integer.valueOf(value);
			if (type.equalsIgnoreCase("Long"))
				return Long.valueOf(value);
			if (type.equalsIgnoreCase("Double"))
				return Double.valueOf(value);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.toTypedValue[" + type + ":" + value + "]: " + e.toString());
		}
		return value;
	}
}
