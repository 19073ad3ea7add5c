/*
 * Builds HTTPStreamerItem definitions from XML and registers them on a virtual host.
 * loadConfigFile parses a config file with external entities and external DTD loading turned off.
 * It then passes the document's root element and a fixed XPath expression to loadHTTPStreamerList.
 * That method selects the streamer elements and calls loadHTTStreamerItem on each one. Each result
 * is put into the host's streamer definitions under its name, and the name is appended to the
 * host's order list. Every method logs and swallows its exceptions, so callers never see a failure
 * thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerUtils {
	/**
	 * Returns null when the child held in nodeName or in nodeAcknowledgeFilter is missing, or when
	 * an exception is thrown before the item is built. Every other child is optional and is only
	 * applied when its value is non-null.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element element) {
		HTTPStreamerItem streamer = null;
		try {

			Element rootNode = element;

			Node nodeName = XMLUtils.getNodeByTagName(rootNode, FileChunk.valueOf(-14 - -53, ""));
			Node nodeDesc = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", 30 - 2));
			Node nodeAcknowledgeFilter = XMLUtils.getNodeByTagName(rootNode, FileChunk.valueOf(954 / 248, ""));
			Node nodeContext = XMLUtils.getNodeByTagName(rootNode, FileChunk.valueOf(90 + 36, ""));
			Node nodeFrequency = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", 51 * 5));
			Node nodeRequestFilter = XMLUtils.getNodeByTagName(rootNode, FileChunk.valueOf(862 / 254, ""));
			Node nodePacketizer = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", 48 - -56));
			Node nodeRepeater = XMLUtils.getNodeByTagName(rootNode, FileChunk.valueOf(35 * 9, ""));

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			// Compiled once here and evaluated further down relative to this same element, to
			// collect the streamer's custom properties.
			XPathExpression propExpr = xpath.compile(Base64.insert("", -69 + 95));

			if (nodeName == null || nodeAcknowledgeFilter == null) {
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(71 + 10, ""));
				return streamer;
			}

			String strName = XMLUtils.getNodeValue(nodeName);
			String strDesc = XMLUtils.getNodeValue(nodeDesc);
			String strAcknowledgeFilter = XMLUtils.getNodeValue(nodeAcknowledgeFilter);
			String strContext = XMLUtils.getNodeValue(nodeContext);
			String strRequestFilter = XMLUtils.getNodeValue(nodeRequestFilter);
			String strPacketizer = XMLUtils.getNodeValue(nodePacketizer);
			String strRepeater = XMLUtils.getNodeValue(nodeRepeater);
			String strFrequency = XMLUtils.getNodeValue(nodeFrequency);

			// The name and the acknowledge filter are the only constructor arguments. Everything
			// after this point is an optional setter.
			streamer = new HTTPStreamerItem(strName, strAcknowledgeFilter);

			if (strContext != null)
				streamer.setApplicationContextClass(strContext);
			if (strDesc != null)
				streamer.setDescription(strDesc);
			if (strRequestFilter != null)
				streamer.setRequestFilter(strRequestFilter);
			if (strPacketizer != null)
				streamer.setLiveStreamPacketizer(strPacketizer);
			if (strRepeater != null)
				streamer.setLiveStreamRepeater(strRepeater);

			// A value that fails to parse leaves freq at -1, and zero or negative values are
			// skipped too, so setIdleFrequency is never called for them. For example "250" sets
			// 250, while "abc" or "0" sets nothing.
			if (strFrequency != null) {
				int freq = -1;
				try {
					freq = Integer.parseInt(strFrequency);
				} catch (Exception e) {
				}
				if (freq > 0)
					streamer.setIdleFrequency(freq);
			}

			WMSProperties props = streamer.getProperties();
			// get custom properties for this streamer
			NodeList propertiesNodes = (NodeList) propExpr.evaluate(rootNode, XPathConstants.NODESET);
			// The property nodes found by propExpr are merged into the props object fetched from
			// the item just above.
			if (propertiesNodes != null)
				XMLUtils.loadConfigProperies(propertiesNodes, props);

			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(streamer.toString());

		} catch (Exception e) {
			// streamer is assigned before most of the steps that can throw, so a failure after
			// construction still returns a partly configured item rather than null.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(35 - 26, "") + e.toString());
			e.printStackTrace();
		}
		return streamer;
	}

	public static void loadHTTPStreamerList(Element rootNode, String xPathString, IVHost vhost) {
		try {

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			// xPathString comes from the caller; loadConfigFile passes a fixed expression.
			// Evaluation is relative to rootNode, so a relative path is resolved from that
			// element.
			XPathExpression expr = xpath.compile(xPathString);

			NodeList streamerNodes = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);

			if (streamerNodes != null) {
				// Each matched element is both put into the definitions, keyed by getName(), and
				// appended to the order list. This keeps the load order of the file alongside the
				// lookup by name.
				for (int i = 0; i < streamerNodes.getLength(); i++) {
					// load streamer item
					HTTPStreamerItem streamerItem = loadHTTStreamerItem((Element) streamerNodes.item(i));
					// add the streamer item to the host
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(streamerItem.getName(), streamerItem);
					vhost.getHTTPStreamerList().getOrder().add(streamerItem.getName());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 61 - -27) + e.toString());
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
			// Turning off entity expansion keeps entity references as nodes instead of inlining
			// their replacement text.
			builderFactory.setExpandEntityReferences(false);
			// DocumentBuilder.parse(String) treats configName as a URI, so a plain path must be
			// resolvable as one.
			Document document = builderFactory.newDocumentBuilder().parse(configName);
			XMLUtils.newXPathFactory().newXPath();

			if (document != null) {
				Element rootNode = document.getDocumentElement();
				// load streamer list
				loadHTTPStreamerList(rootNode, FileChunk.valueOf(46 + 0, ""), vhost);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 70) + configName + Base64.insert("", 4) + e.toString());
			e.printStackTrace();
		}
	}
}
