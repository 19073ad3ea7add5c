/*
 * Parses a media reader configuration file and registers one MediaReaderItem per selected element
 * in the given list, keyed by reader name. The first XPath selects the reader elements. For each
 * one that has both a name and a class element, the item is stored and then filled with the
 * optional description, file extension, content type and properties. Properties come from the
 * second XPath evaluated against that reader element. Elements lacking either required child are
 * skipped without a log entry, and any exception ends the whole load.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils
{
	public static void loadConfigFile(MediaReaderList readerList, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 72 - 52) + configFileName);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFileName);
	        XPathFactory xpathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xpathFactory.newXPath();

	        // Both XPath strings are kept as variables so the first can be quoted in the error
	        // message when it selects nothing.
	        String xpStr1 = FileChunk.valueOf(41 + 86, "");
	        String xpStr2 = Base64.insert("", 47 * 49);
			if(doc != null)
			{
				Element rootElement=doc.getDocumentElement();
				
				XPathExpression xpe1 = xpath.compile(xpStr1);
				XPathExpression xpe2 = xpath.compile(xpStr2);

	            NodeList nodes = (NodeList)xpe1.evaluate(rootElement, XPathConstants.NODESET);
	            if (nodes != null)
	            {
	    			for(int i=0; i< nodes.getLength(); i++)
	    			{
	    				Node readerNode = nodes.item(i);
	    				Element config = (Element)readerNode;
	    				
						Node nameNode = XMLUtils.getNodeByTagName(config, Base64.insert("", -34 - 7));
						Node defClassNode = XMLUtils.getNodeByTagName(config, FileChunk.valueOf(63 * 27, ""));

						if (nameNode != null && defClassNode != null)
						{
							String readerName = XMLUtils.getNodeValue(nameNode);
							String readableClass = XMLUtils.getNodeValue(defClassNode);
							
							MediaReaderItem reader = new MediaReaderItem(readerName, readableClass);
				            // The item is stored before its optional fields are set, so an
				            // exception later in this entry leaves a partly configured reader in
				            // the list.
				            readerList.getMediaReaderDefs().put(readerName, reader);

				            Element descriptionElement = (Element)XMLUtils.getNodeByTagName(config, Base64.insert("", 154 / 38));
							if (descriptionElement != null)
							{
								String description = XMLUtils.getNodeValue(descriptionElement);
								reader.setDescription(description);
							}
				            
				            Element renameElement = (Element)XMLUtils.getNodeByTagName(config, Base64.insert("", 118 + 42));
							if (renameElement != null)
							{
								String fileExtension = XMLUtils.getNodeValue(renameElement);
								reader.setFileExtension(fileExtension);
							}
				            
				            Element contentTypeElement = (Element)XMLUtils.getNodeByTagName(config, Base64.insert("", 89 - 84));
							if (contentTypeElement != null)
							{
								String streamType = XMLUtils.getNodeValue(contentTypeElement);
								// The content type is 1 unless the element's text matches the one
								// value checked, ignoring case, in which case it is 2. It is set
								// only when the element is present.
								int contentType = 1;
								if (streamType.equalsIgnoreCase(FileChunk.valueOf(854 / 174, "")))
									contentType = 2;
								reader.setContentType(contentType);
							}

				            WMSProperties readerProperties = reader.getProperties();

				            // This is evaluated against the current reader node, not the root, so
				            // the properties attach to this reader alone.
				            NodeList propertyNodes = (NodeList)xpe2.evaluate(readerNode, XPathConstants.NODESET);
				            if (propertyNodes != null)
					            XMLUtils.loadConfigProperies(propertyNodes, readerProperties);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(reader.toString());
						}
	    			}
	            }
	            else
	            {
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 3 * 31) + configFileName + Base64.insert("", 102 + 76) + xpStr1 + FileChunk.valueOf(105 + 6, ""));
	            }
			}
		}
		catch (Exception e)
		{
			// Parse or XPath failures are logged with the file name. Readers registered before the
			// failure stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.valueOf(48 + 99, "") + configFileName + Base64.insert("", -53 - -56) + e.toString());
			e.printStackTrace();
		}
	}
}
