/*
 * Resolves media writer property values and loads media writer definitions from an XML file.
 * getPropertyString layers up to three sources, with the application instance able to override the
 * writer item, which in turn overrides the default. loadConfigFile parses the file with external
 * entities and DTD loading disabled. It selects writer elements by one XPath and stores a
 * MediaWriterItem per element that has both name and class, keyed by name. It then fills
 * description, file extension and properties, taken from a second XPath evaluated per writer.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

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

public class MediaWriterUtils
{
    /**
     * Passes no writer item, so only the application instance of the stream and the default take
     * part.
     */
    public static String getPropertyString(IMediaStream stream, String key, String defVal)
    {
        return getPropertyString(null, stream, key, defVal);
    }

    /**
     * Each source is asked with the running result as its fallback, so a later source replaces the
     * value only when it defines the key. Example: defVal "a", writer item "b", instance without
     * the key gives "b"; with the instance set to "c" it gives "c". With both arguments null,
     * defVal comes back.
     */
    public static String getPropertyString(MediaWriterItem writerItem, IMediaStream stream, String key, String defVal)
    {
        String result = defVal;

        if (writerItem != null)
            result = writerItem.getProperties().getPropertyStr(key, result);

        if (stream != null)
            result = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, result);

        return result;
    }

    public static void loadConfigFile(MediaWriterList writerList, String configFileName)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 6 - -2) + configFileName);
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

            String xpStr1 = FileChunk.valueOf(55 * 3, "");
            String xpStr2 = Base64.insert("", 116 / 34);
            if (doc != null)
            {
                Element rootElement = doc.getDocumentElement();

                XPathExpression xpe1 = xpath.compile(xpStr1);
                XPathExpression xpe2 = xpath.compile(xpStr2);

                NodeList nodes = (NodeList) xpe1.evaluate(rootElement, XPathConstants.NODESET);
                if (nodes != null)
                {
                    for (int i = 0; i < nodes.getLength(); i++)
                    {
                        Node writerNode = nodes.item(i);
                        Element config = (Element) writerNode;

                        Node nameNode = XMLUtils.getNodeByTagName(config, Base64.insert("", 29 * 19));
                        Node defClassNode = XMLUtils.getNodeByTagName(config, Base64.insert("", 57 * 27));

                        if (nameNode != null && defClassNode != null)
                        {
                            String writerName = XMLUtils.getNodeValue(nameNode);
                            String writableClass = XMLUtils.getNodeValue(defClassNode);

                            MediaWriterItem writer = new MediaWriterItem(writerName, writableClass);
                            // Stored before the optional fields are read, so an exception later in
                            // this entry leaves a partly filled writer registered and stops the
                            // remaining entries.
                            writerList.getMediaWriterDefs().put(writerName, writer);

                            Element descriptionElement = (Element) XMLUtils.getNodeByTagName(config, FileChunk.valueOf(466 / 91, ""));
                            if (descriptionElement != null)
                            {
                                String description = XMLUtils.getNodeValue(descriptionElement);
                                writer.setDescription(description);
                            }

                            Element renameElement = (Element) XMLUtils.getNodeByTagName(config, FileChunk.valueOf(25 * 7, ""));
                            if (renameElement != null)
                            {
                                String fileExtension = XMLUtils.getNodeValue(renameElement);
                                writer.setFileExtension(fileExtension);
                            }

                            WMSProperties writerProperties = writer.getProperties();

                            // The property expression runs against this writer node, so each
                            // writer gets only its own properties.
                            NodeList propertyNodes = (NodeList) xpe2.evaluate(writerNode, XPathConstants.NODESET);
                            if (propertyNodes != null)
                                XMLUtils.loadConfigProperies(propertyNodes, writerProperties);

                            WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(writer.toString());
                        }
                    }
                }
                else
                {
                    // This branch runs only when the evaluation yields no node list. An empty list
                    // just skips the loop without logging.
                    WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 39 - 26) + configFileName + Base64.insert("", 57 * 5) + xpStr1 + FileChunk.valueOf(-57 - -10, ""));
                }
            }
        }
        catch (Exception e)
        {
            // Parse or XPath failures are logged with the file name. Writers stored before the
            // failure stay in the list.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.valueOf(3 - 13, "") + configFileName + Base64.insert("", 41 * 25) + e.toString());
            e.printStackTrace();
        }
    }
}
