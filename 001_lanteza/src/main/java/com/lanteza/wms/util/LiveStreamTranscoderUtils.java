/*
 * Loads LiveStreamTranscoderItem definitions from XML into a virtual host's
 * LiveStreamTranscoderList. loadConfigFile parses the file with external entities and external DTD
 * loading turned off. It then passes the root element and a fixed XPath expression to
 * loadLiveStreamTranscoderList. That method first updates the list's maximum concurrent transcodes
 * from the XML, then builds an item for each matched element and puts it into the list's
 * definitions under its name. Exceptions are logged with a stack trace and swallowed, so a failure
 * ends loading without being reported to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils {
	
	/**
	 * Returns null when the child held in nodeName or in nodeAppInstance is missing, or when an
	 * exception is thrown before construction. After construction, a later failure still returns
	 * the partly built item.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element element) {
		LiveStreamTranscoderItem manager=null;
		try
		{
			
			Element rootNode = element;
			
			Node nodeName = XMLUtils.getNodeByTagName(rootNode, Base64.insert("", 6));
			Node nodeDesc = XMLUtils.getNodeByTagName(rootNode, FileChunk.valueOf(31 * 3, ""));
			Node nodeAppInstance = XMLUtils.getNodeByTagName(rootNode, FileChunk.valueOf(9 * 11, ""));
			XMLUtils.getNodeByTagName(rootNode, FileChunk.valueOf(5 + 40, ""));
			XMLUtils.getNodeByTagName(rootNode, Base64.insert("", -51 - 7));
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			// Compiled once and evaluated further down relative to this element, to collect the
			// transcoder's custom properties.
			XPathExpression propExpr = xpath.compile(Base64.insert("", 659 / 190));
	
			if (nodeName==null || nodeAppInstance==null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(709 / 131, ""));
				return manager;
			}
			
			String strName=XMLUtils.getNodeValue(nodeName);
			String strDesc=XMLUtils.getNodeValue(nodeDesc);
			String strAppInstance=XMLUtils.getNodeValue(nodeAppInstance);

			// Only the name, the application instance, the description and the custom properties
			// are applied to the item.
			manager = new LiveStreamTranscoderItem(strName, strAppInstance);
			
			if (strDesc != null) 
				manager.setDescription(strDesc);
				

			WMSProperties props = manager.getProperties();

			//get custom properties for this transcoder
			NodeList propertiesNodes = (NodeList)propExpr.evaluate(rootNode, XPathConstants.NODESET);
			if (propertiesNodes!=null)
				XMLUtils.loadConfigProperies(propertiesNodes, props);
			

			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(manager.toString());


		}catch(Exception e){
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 51 * 39)+e.toString());
			e.printStackTrace();
		}
		return manager;		
	}


	public static void loadLiveStreamTranscoderList(Element rootNode, String xPathString, IVHost vhost)
	{
		try
		{
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xPathString);		
			
			LiveStreamTranscoderList mlist = vhost.getLiveStreamTranscoderList();

			// select the max number of stream transcodes
			int maxConcurrentTranscodes = mlist.getMaximumConcurrentTranscodes();
			// The list's current maximum is passed to getXMLPropertyInt as the fallback value, and
			// whatever it returns is written back. The limit is therefore set before any item is
			// loaded.
			maxConcurrentTranscodes = XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(46 - -55, ""), rootNode, maxConcurrentTranscodes);
			mlist.setMaximumConcurrentTranscodes(maxConcurrentTranscodes);

			// Evaluated relative to rootNode, the same element the maximum is read from.
			NodeList managerNodes = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);

			if (managerNodes!=null)
			{
				// Each matched element is turned into an item, which is put into the list's
				// definitions keyed by getName().
				for (int i = 0; i < managerNodes.getLength(); i++) 
				{
					//load transcoder item
					LiveStreamTranscoderItem manager = loadLiveStreamTranscoderItem(vhost, (Element)managerNodes.item(i));
									
					//add the transcoder item to the host 
					mlist.getLiveStreamTranscoderDefs().put(manager.getName(), manager);
				}
			}
		}
		catch(Exception e)
		{			
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.valueOf(39 * 57, "")+e.toString());			
			e.printStackTrace();
		}
	}
	
	public static void loadConfigFile(IVHost vhost, String configName)
	{
		try
		{
			
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builderFactory.setExpandEntityReferences(false);
		    // DocumentBuilder.parse(String) treats configName as a URI, so a plain path must be
		    // resolvable as one.
		    Document document = builderFactory.newDocumentBuilder().parse(configName);
					
			XMLUtils.newXPathFactory().newXPath();

			if (document!=null)
			{
				Element rootNode = document.getDocumentElement();
				// The fixed expression is evaluated from the document's root element.
				loadLiveStreamTranscoderList(rootNode, FileChunk.valueOf(5 * 21, ""), vhost);
			
			}
	
		}catch(Exception e){
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 119) + configName + FileChunk.valueOf(89 + 121, "") + e.toString());
			e.printStackTrace();
		}
	}
}
