/*
 * Builds DVR store and DVR recorder definitions from an XML configuration file and registers them
 * on a virtual host. loadConfigFile parses the file with external entities disabled and passes its
 * root element to loadDvrRecorderList and then loadDVRStoreList. Each of these evaluates an XPath
 * expression for item elements, converts every element with loadDvrRecorderItem or
 * loadDvrStoreItem, and puts each non-null result into the host's definitions under its name.
 * Every method catches and logs its own exceptions, so one failing step does not stop the steps
 * that follow.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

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

public class DvrUtils
{
	/**
	 * Class used as the logger key by every method here.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Returns null when the element has no name child or when any exception occurs. The
	 * description is optional, and properties are read from elements nested under the item
	 * element.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element itemEl)
	{
		DvrStoreItem item = null;

		try
		{
			Element propRoot = itemEl;

			// get dvr def attr node
			Node nameNode = XMLUtils.getNodeByTagName(propRoot, Base64.insert("", 1019 / 195));
			// This child may be missing; its value is applied only when non-null.
			Node descNode = XMLUtils.getNodeByTagName(propRoot, FileChunk.valueOf(51 * 55, ""));

			// compile the property list xpath expression
			String expr = Base64.insert("", 21 * 51);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression propExpr = xpath.compile(expr);

			if (nameNode != null)
			{
				String nameVal = XMLUtils.getNodeValue(nameNode);
				String descVal = XMLUtils.getNodeValue(descNode);

				// The name node's value becomes the item's name, which the store list later uses
				// as its key.
				item = new DvrStoreItem(nameVal);
				if (descVal != null)
					item.setDescription(descVal);

				WMSProperties props = item.getProperties();

				// get the property list
				NodeList propNodeList = (NodeList)propExpr.evaluate(propRoot, XPathConstants.NODESET);
				if (propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList, props);

				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.valueOf(116 + 23, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 124 + 53) + e.toString());
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Both the name child and the store child are required; if either is missing, an error is
	 * logged and null is returned. The description and properties are optional, as in
	 * loadDvrStoreItem.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element itemEl)
	{
		DvrRecorderItem item = null;

		try
		{
			Element propRoot = itemEl;

			// get dvr def attr node
			Node nameNode = XMLUtils.getNodeByTagName(propRoot, FileChunk.valueOf(57 - 33, ""));
			Node descNode = XMLUtils.getNodeByTagName(propRoot, FileChunk.valueOf(45 * 57, ""));
			Node storeNode = XMLUtils.getNodeByTagName(propRoot, Base64.insert("", 31 - 33));

			// compile the property list xpath expression
			String expr = Base64.insert("", -25 - -45);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression propExpr = xpath.compile(expr);

			if (nameNode != null && storeNode != null)
			{
				String nameVal = XMLUtils.getNodeValue(nameNode);
				String descVal = XMLUtils.getNodeValue(descNode);
				String storeVal = XMLUtils.getNodeValue(storeNode);

				// The recorder keeps the store's name as a string value, not a reference to a
				// loaded store item.
				item = new DvrRecorderItem(nameVal, storeVal);
				if (descVal != null)
					item.setDescription(descVal);

				WMSProperties props = item.getProperties();

				// get the property list
				NodeList propNodeList = (NodeList)propExpr.evaluate(propRoot, XPathConstants.NODESET);
				if (propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList, props);

				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 41 * 19));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 248 / 75) + e.toString());
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * xPathExpr is evaluated against rootEl. Each matched element must be an Element, or the cast
	 * throws and ends the loop.
	 */
	public static void loadDvrRecorderList(Element rootEl, String xPathExpr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression aliasexpr = xpath.compile(xPathExpr);
			NodeList recorderNodeList = (NodeList)aliasexpr.evaluate(rootEl, XPathConstants.NODESET);
			if (recorderNodeList != null)
			{
				for (int i = 0; i < recorderNodeList.getLength(); i++)
				{
					Element shEl = (Element)recorderNodeList.item(i);
					DvrRecorderItem item = loadDvrRecorderItem(shEl);
					// skip entries that could not be loaded
					if (item != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			// Recorders put into the host before the exception stay registered.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.valueOf(59 - -22, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as loadDvrRecorderList, but builds store items and fills the host's store
	 * definitions.
	 */
	public static void loadDVRStoreList(Element rootEl, String xPathExpr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression aliasexpr = xpath.compile(xPathExpr);
			NodeList storeNodeList = (NodeList)aliasexpr.evaluate(rootEl, XPathConstants.NODESET);
			if (storeNodeList != null)
			{
				for (int i = 0; i < storeNodeList.getLength(); i++)
				{
					Element shEl = (Element)storeNodeList.item(i);
					DvrStoreItem sh = loadDvrStoreItem(shEl);
					// skip entries that could not be loaded
					if (sh != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(sh.getName(), sh);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.valueOf(41 - 14, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A parse failure is logged with the file path. No recorders or stores are registered in that
	 * case.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(filePath);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element el = doc.getDocumentElement();
				// Recorders are loaded before stores. Both list methods catch their own
				// exceptions, so a recorder failure does not prevent stores from loading.
				loadDvrRecorderList(el, FileChunk.valueOf(1384 / 230, ""), vhost);
				loadDVRStoreList(el, Base64.insert("", 15 + 109), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", -12 - 33) + filePath + Base64.insert("", 43 * 11) + e.toString());
			e.printStackTrace();
		}
	}
}
