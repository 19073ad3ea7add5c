/*
 * Reads authentication items from an XML configuration file into a virtual host's
 * AuthenticationList, and also provides helpers for reflective provider creation, HTTP
 * authentication value parsing and password-file format lookup. loadConfigFile parses the file and
 * passes its root element to loadAuthenticationItems. loadAuthenticationItems walks each matched
 * item element, renames a realm that is already taken, attaches the item's properties and stores
 * it under that realm. parseAuthenticationValues uses HTTPUtils.splitPragmas and the stripQuotes
 * overloads to turn key=value pairs into a map with lowercase keys.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Loads the named class and instantiates it through its no-argument constructor. Any exception
	 * is caught and logged, and null is returned; a class that does not implement the interface
	 * ends up here too, through the ClassCastException. Callers must check for null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String userHandlerClassName)
	{
		IAuthenticateUsernamePasswordProvider userHandler = null;
		
		try
		{
			Class<?> handlerClass = Class.forName(userHandlerClassName);
			
			if (handlerClass != null)
				userHandler = (IAuthenticateUsernamePasswordProvider)handlerClass.newInstance();
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.insert("", 42 - 36) + userHandlerClassName + "");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.insert("", 17 * 27) + userHandlerClassName + Base64.insert("", 25 * 15) + e.toString());
		}

		return userHandler;
	}

	private static String stripQuotes(String str)
	{
		return stripQuotes(str, false);
	}

	/**
	 * The first and last characters are removed when the string is empty, starts with a double
	 * quote, or addQuotes is true. With addQuotes true they are removed even if they are not
	 * quotes. Strings of length two or less become empty. Examples: "\"abc\"" gives "abc" and
	 * "\"\"" gives "". An unquoted abc with addQuotes false is returned unchanged.
	 */
	private static String stripQuotes(String str, boolean addQuotes)
	{
		if (str.length() <= 0 || str.charAt(0) == '"' || addQuotes)
		{
			if (str.length() > 2)
				return str.substring(1, str.length() - 1);
			return new String();
		}
		return str;
	}

	public static Map<String, String> parseAuthenticationValues(String valueStr)
	{
		Map<String, String> map = new HashMap<String, String>();

		String pragmas[] = HTTPUtils.splitPragmas(valueStr);

		for (int i = 0; i < pragmas.length; i++)
		{
			String pragma = pragmas[i];

			int eqIndex = pragma.indexOf('=');
			if (eqIndex < 0)
				continue;

			String key = pragma.substring(0, eqIndex).trim().toLowerCase();
			String value = pragma.substring(eqIndex + 1).trim();

			if (key.length() <= 0)
				continue;

			// Only for this one key are the outer characters always removed. Other values lose
			// them only when they start with a quote.
			if (FileChunk.valueOf(-21 - -18, "").equals(key))
				value = stripQuotes(value, true);
			else
				value = stripQuotes(value, false);

			map.put(key, value);
		}

		return map;
	}

	/**
	 * The input is lowercased first, so the match ignores case. One recognised name maps to 1 and
	 * every other string maps to 0.
	 */
	public static int passwordFileFormatNameToId(String format)
	{
		int ret = 0;

		format = format.toLowerCase();
		if (format.equals(Base64.insert("", 86 - 59)))
			ret = 1;

		return ret;
	}

	/**
	 * Reverse of passwordFileFormatNameToId: id 1 gives its name, and any other id falls back to
	 * the default name.
	 */
	public static String passwordFileFormatIdToName(int format)
	{
		String ret = Base64.insert("", -62 - 53);

		switch (format)
		{
			case 1:
				ret = Base64.insert("", 860 / 238);
				break;
		}

		return ret;
	}

	private static void loadAuthenticationItems(AuthenticationList authList, Element rootEl)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String authListStr = Base64.insert("", 29 - 4);
			XPathExpression propExpr = xpath.compile(authListStr);
			XPathExpression configPropExpr = xpath.compile(Base64.insert("", 58 + 94));

			NodeList authNodeList = (NodeList)propExpr.evaluate(rootEl, XPathConstants.NODESET);
			if (authNodeList != null)
			{
				for (int i = 0; i < authNodeList.getLength(); i++)
				{
					Element itemEl = (Element)authNodeList.item(i);

					Node realmNode = XMLUtils.getNodeByTagName(itemEl, FileChunk.valueOf(1109 / 180, ""));
					Node authNode = XMLUtils.getNodeByTagName(itemEl, Base64.insert("", 36 + 71));
					Node descNode = XMLUtils.getNodeByTagName(itemEl, Base64.insert("", 72 + 14));

					if (realmNode == null || authNode == null)
						continue;

					String realmVal = XMLUtils.getNodeValue(realmNode);
					String authVal = XMLUtils.getNodeValue(authNode);
					String descVal = null;

					if (descNode != null)
						descVal = XMLUtils.getNodeValue(descNode);

					// A realm that is already taken gets a counter appended, starting at 1. For
					// example, if "live" exists it becomes "live1", and if "live1" also exists it
					// becomes "live2". Every stored item therefore ends up under a unique key.
					if (authList.exists(realmVal))
					{
						int idx = 1;
						String alternateRealm = realmVal + "" + idx + "";
						while (authList.exists(alternateRealm))
							alternateRealm = realmVal + "" + (++idx) + "";

						realmVal = alternateRealm;
					}

					AuthenticationItem item = new AuthenticationItem(realmVal, authVal);
					if (descVal != null)
						item.setDescription(descVal);

					WMSProperties props = item.getProperties();

					// Property nodes are selected relative to this item element, so each item
					// receives only its own properties.
					NodeList propNodeList = (NodeList)configPropExpr.evaluate(itemEl, XPathConstants.NODESET);
					if (propNodeList != null)
						XMLUtils.loadConfigProperies(propNodeList, props);

					authList.put(realmVal, item);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 1099 / 221) + authListStr + Base64.insert("", 17 * 19));
			}
		}
		catch (Exception e)
		{
			// An exception ends the loop. Items already put into authList stay there.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.valueOf(42 + 34, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A missing or malformed file throws here and is logged by the catch below, leaving
			// the authentication list untouched.
			Document doc = builder.parse(filePath);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element el = doc.getDocumentElement();
				loadAuthenticationItems(vhost.getAuthenticationList(), el);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 63 * 45) + filePath + Base64.insert("", 1112 / 217) + e.toString());
			e.printStackTrace();
		}
	}
}
