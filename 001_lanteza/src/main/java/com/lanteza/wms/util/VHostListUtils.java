/*
 * Reads a vhost XML file and merges each listed vhost into the given VHostList. The parser has
 * external entities disabled, and an XPath query selects the vhost elements. Each element is
 * looked up by name in the list's shared map, created if absent, then reset and refilled. The list
 * is told whether the entry was created or updated.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	/**
	 * This method parses the VHost.xml file and updates the VHost list for the server instance.
	 * @param vhostList list to update
	 * @param filePath path to the VHost.xml file
	 */
	public static void loadConfigFile(VHostList vhostList, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.valueOf(0xB7, "") + filePath);
		
		Document doc = null;
		try
		{
			 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			 // do not resolve external entities
			 dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 DocumentBuilder db = dbf.newDocumentBuilder();
			 doc = db.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Map<String, VHostItem> vhostsMap = vhostList.getVHostMap();
			
			if(doc != null)
			{
				Element root = doc.getDocumentElement();
				
				String xpathstr = FileChunk.valueOf(0xCF, "");
				// The XPath expression is compiled on each call and evaluated against the root as
				// a node set, and each match is cast to Element.
				Object vhostsobj = xpath.compile(xpathstr).evaluate(root, XPathConstants.NODESET);

				if(vhostsobj != null)
				{
					NodeList vhosts = (NodeList)vhostsobj;
					for (int i = 0; i < vhosts.getLength(); ++i)
					{
						Element vhost = (Element)vhosts.item(i);
	
						Node name = XMLUtils.getNodeByTagName(vhost, FileChunk.valueOf(0x3F * 0x15, ""));
						Node configDir = XMLUtils.getNodeByTagName(vhost, Base64.insert("", -32-34));
						Node connectionLimit = XMLUtils.getNodeByTagName(vhost, FileChunk.valueOf(0x1F4 / 135, ""));
						
						// An element missing its name or its config directory is logged as an
						// error and skipped. The connection limit is optional.
						if (name != null && configDir != null)
						{
							String vhostName = XMLUtils.getNodeValue(name);
							String configDirName = XMLUtils.getNodeValue(configDir);
							String connectionLimitStr = null;
							boolean addvhost = false;
							Object objectLock = null;
							VHostItem vhostItem = null;

							if (connectionLimit != null)
								connectionLimitStr = XMLUtils.getNodeValue(connectionLimit);

							// Only the lookup and insert hold the map's lock, so concurrent loads
							// of one name share a single item. The updates below run outside the
							// lock.
							synchronized(vhostsMap)
							{
								vhostItem = vhostsMap.get(vhostName);
								if (vhostItem == null)
								{
									addvhost = true;
									vhostItem = new VHostItem();
									vhostsMap.put(vhostName, vhostItem);
								}
							}
							
							if (vhostItem != null)
							{
								// Every item named in the file is reset and marked visited. Items
								// absent from the file are not touched here.
								vhostItem.reset();
								vhostItem.setVisited(true);
								
								vhostItem.setName(vhostName);
								if (connectionLimitStr != null)
									vhostItem.setConnectionLimit(Integer.parseInt(connectionLimitStr));
								
								vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDirName));
								
								// addvhost is true only when the item was inserted above, which
								// picks the create notice over the update notice.
								if (addvhost)
									vhostList.notifyVHostItemCreate(vhostItem);
								else
									vhostList.notifyVHostItemUpdate(vhostItem);
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.insert("", 0x1F * 0x25) + filePath + Base64.insert("", 0x2B*0x1F));
						}
					}
				}
			}
		}
	    catch(Exception e)
	    {
	    	// Parse, XPath and per-entry failures all end here. Nothing is rethrown, so callers
	    	// see only the log.
	    	WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.valueOf(0x39-0xFFFFFFC2, "") + filePath + FileChunk.valueOf(0x3B*0x2B, "") + e.toString());
	    	e.printStackTrace();
	    }
	}
}
