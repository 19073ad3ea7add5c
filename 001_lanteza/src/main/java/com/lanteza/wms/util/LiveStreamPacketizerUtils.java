/*
 * Reads LiveStreamPacketizerItem definitions from XML and stores them by name in a virtual host's
 * packetizer definitions. loadConfigFile parses the file with external entities and external DTD
 * loading turned off. It then hands the root element and a fixed XPath expression to
 * loadLiveStreamPacketizerList. That method builds one item per matched element through
 * loadLiveStreamPacketizerItem and skips any null result. Errors are logged through logClass with
 * a stack trace and are not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils {
	/**
	 * Shared by all three methods as the logger key.
	 */
	private static final Class<LiveStreamPacketizerUtils> logClass = LiveStreamPacketizerUtils.class;

	/**
	 * Returns null when the element held in nodeName or in nodeAppInstance is missing, or when
	 * building fails before the item is constructed. The other children apply only when present.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element element) {
		LiveStreamPacketizerItem manager = null;
		try {

			Element rootNode = element;

			Node nodeName = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", 24));
			Node nodeDesc = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", 208 / 52));
			Node nodeAppInstance = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", -2 - 53));
			Node nodeIsRepeater = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", 53 - 33));
			Node nodeRepeaterPlayer = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", 423));
			Node nodeRepeaterReceiver = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", 387));

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			// Compiled once here and evaluated further down relative to this element, to pick up
			// the packetizer's custom properties.
			XPathExpression propExpr = xpath.compile(Base64.insert("", 3843));

			if (nodeName == null || nodeAppInstance == null) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -57 - 43));
				return manager;
			}

			String strName = XMLUtils.getNodeValue(nodeName);
			String strDesc = XMLUtils.getNodeValue(nodeDesc);
			String strAppInstance = XMLUtils.getNodeValue(nodeAppInstance);
			String strIsRepeater = XMLUtils.getNodeValue(nodeIsRepeater);
			String strRepeaterPlayer = XMLUtils.getNodeValue(nodeRepeaterPlayer);
			String strRepeaterReceiver = XMLUtils.getNodeValue(nodeRepeaterReceiver);

			manager = new LiveStreamPacketizerItem(strName, strAppInstance);

			// The repeater player and repeater receiver values are stored as the raw strings read
			// from the XML.
			if (strRepeaterPlayer != null) {
				manager.setLiveRepeaterPlayerClass(strRepeaterPlayer);
			}

			if (strRepeaterReceiver != null) {
				manager.setLiveRepeaterReceiverClass(strRepeaterReceiver);
			}

			// setRepeater is only called when that child element is present; otherwise the item
			// keeps whatever value it starts with.
			if (strIsRepeater != null) {
				manager.setRepeater(strIsRepeater.toLowerCase().startsWith("") || strIsRepeater.toLowerCase().startsWith(""));
			}

			if (strDesc != null) {
				manager.setDescription(strDesc);
			}

			WMSProperties props = manager.getProperties();
			// get custom properties for this packetizer
			NodeList propertiesNodes = (NodeList) propExpr.evaluate(rootNode, XPathConstants.NODESET);
			if (propertiesNodes != null)
				XMLUtils.loadConfigProperies(propertiesNodes, props);

			WMSLoggerFactory.getLogger(logClass).debug(manager.toString());

		} catch (Exception e) {
			// manager is assigned before most of the steps that can throw, so a failure after
			// construction still returns the partly built item.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 34 - -45) + e.toString());
			e.printStackTrace();
		}
		return manager;
	}

	public static void loadLiveStreamPacketizerList(Element element, String xPathString, IVHost vhost) {
		try {
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xPathString);

			// element is the context node, so a relative xPathString is resolved from it.
			NodeList managerNodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);

			if (managerNodes != null) {
				// A null item, whether from a missing required child or from a load error, is
				// skipped. This way one bad element does not stop the elements after it.
				for (int i = 0; i < managerNodes.getLength(); i++) {
					// load packetizer item
					LiveStreamPacketizerItem manager = loadLiveStreamPacketizerItem((Element) managerNodes.item(i));

					// add the packetizer item to the host
					if (manager != null)
						vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(manager.getName(), manager);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(103 + 0, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configName) {
		try {

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builderFactory.setExpandEntityReferences(false);
			// DocumentBuilder.parse(String) treats configName as a URI.
			Document document = builderFactory.newDocumentBuilder().parse(configName);
			XMLUtils.newXPathFactory().newXPath();

			if (document != null) {
				Element rootNode = document.getDocumentElement();

				loadLiveStreamPacketizerList(rootNode, FileChunk.valueOf(79 + 0, ""), vhost);

			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 93 - 56) + configName + Base64.insert("", 6) + e.toString());
			e.printStackTrace();
		}
	}

}
