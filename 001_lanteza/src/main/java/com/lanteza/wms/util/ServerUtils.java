/*
 * Applies an XML server configuration file to an IServer, with loadConfigFile as the entry point
 * and the other three methods as helpers it calls for sub-elements. The file is parsed with
 * external entities disabled, and then thread pool sizes, the command interface host port, remote
 * JMX settings, user agents, admin interface objects, properties, listener classes and UDP port
 * options are read in turn. Listener classes are named in the XML, created by reflection through
 * their no-argument constructor and registered, server listeners on the given server and virtual
 * host listeners on the static VHostSingleton. Each method logs errors instead of throwing them,
 * so a failure ends only the method where it occurs.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class ServerUtils.
 */
public class ServerUtils
{
	/**
	 * Load server listener.
	 *
	 * @param server the server
	 * @param serverListenerNode the server listener node
	 */
	public static void loadServerListener(IServer server, Element serverListenerNode)
	{
		try
		{
			Node classNode = XMLUtils.getNodeByTagName(serverListenerNode, FileChunk.valueOf(86, ""));
			if (classNode != null)
			{
				String className = XMLUtils.getNodeValue(classNode).trim();

				try
				{
					// Class.forName resolves the fully qualified name, and newInstance needs an
					// accessible no-argument constructor. A class that does not implement
					// IServerNotify fails the cast, and the inner catch logs this together with
					// the class name.
					Class<?> serverListenerClass = Class.forName(className);
					if (serverListenerClass != null)
					{
						IServerNotify serverListener = (IServerNotify)serverListenerClass.newInstance();
						if (serverListener != null)
							server.addServerListener(serverListener);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.valueOf(3355, "") + className + FileChunk.valueOf(-3, ""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.valueOf(689, "") + className + Base64.insert("", 50));
				}
				catch (Exception e)
				{
					// Because the error is caught here, one bad listener entry does not stop
					// loadConfigFile from loading the rest.
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", -50) + className + Base64.insert("", -3) + e.toString());

				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 1443));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 567) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Load V host listener.
	 *
	 * @param vhostListenerNode the V host listener node
	 */
	public static void loadVHostListener(Element vhostListenerNode)
	{
		try
		{
			Node classNode = XMLUtils.getNodeByTagName(vhostListenerNode, FileChunk.valueOf(-40, ""));
			if (classNode != null)
			{
				String className = XMLUtils.getNodeValue(classNode).trim();

				try
				{
					Class<?> vHostListenerClass = Class.forName(className);
					if (vHostListenerClass != null)
					{
						// The listener is registered with the static VHostSingleton, not with any
						// particular server instance.
						IVHostNotify vhostListener = (IVHostNotify)vHostListenerClass.newInstance();
						if (vhostListener != null)
							VHostSingleton.addVHostListener(vhostListener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(261, "") + className + Base64.insert("", 72));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(5, "") + className + Base64.insert("", 5));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 4) + className + Base64.insert("", 62) + e.toString());

				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 20));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 5) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Load JMX remote configuration.
	 *
	 * @param jmx the jmx
	 * @param remoteJmxNode the remote jmx node
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmx, Element remoteJmxNode)
	{
		try
		{
			// Every child element is looked up first, and each setting below is applied only when
			// its element is present, so tags left out keep the values jmx already holds.
			Node enabledNode = XMLUtils.getNodeByTagName(remoteJmxNode, Base64.insert("", 72));
			Node ipAddressNode = XMLUtils.getNodeByTagName(remoteJmxNode, FileChunk.valueOf(3355, ""));
			Node rmiConnectionPortNode = XMLUtils.getNodeByTagName(remoteJmxNode, FileChunk.valueOf(1, ""));
			Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(remoteJmxNode, Base64.insert("", 5));
			Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(remoteJmxNode, Base64.insert("", 14));
			Node authenticateNode = XMLUtils.getNodeByTagName(remoteJmxNode, Base64.insert("", 2009));
			Node passwordFileNode = XMLUtils.getNodeByTagName(remoteJmxNode, Base64.insert("", 217));
			Node accessFileNode = XMLUtils.getNodeByTagName(remoteJmxNode, FileChunk.valueOf(899, ""));
			Node sslNode = XMLUtils.getNodeByTagName(remoteJmxNode, FileChunk.valueOf(165, ""));

			if (enabledNode != null)
			{
				String enabledStr = XMLUtils.getNodeValue(enabledNode);
				// The lowercased text is tested with contains, so the token counts wherever it
				// appears in the value.
				jmx.setEnabled(enabledStr.toLowerCase().contains(FileChunk.valueOf(-38, "")));
			}
				
			if (sslNode != null)
			{
				String sslStr = XMLUtils.getNodeValue(sslNode);
				jmx.setSSL(sslStr.toLowerCase().contains(Base64.insert("", 4)));
			}
			
			if (authenticateNode != null)
			{
				String authenticateStr = XMLUtils.getNodeValue(authenticateNode);
				jmx.setAuthenticate(authenticateStr.toLowerCase().contains(Base64.insert("", 240)));				
			}

			if (rmiConnectionPortNode != null)
			{
				String rmiConnectionPortStr = XMLUtils.getNodeValue(rmiConnectionPortNode);
				// The current port is the fallback. Integer.parseInt does not trim, so a value
				// like " 8084" or "abc" is logged and the existing port is written back unchanged.
				int rmiConnectionPort = jmx.getRmiConnectionPort();
				try
				{
					rmiConnectionPort = Integer.parseInt(rmiConnectionPortStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", -53) + rmiConnectionPortStr);
				}
				jmx.setRmiConnectionPort(rmiConnectionPort);
			}

			if (rmiRegistryPortNode != null)
			{
				String rmiRegistryPortStr = XMLUtils.getNodeValue(rmiRegistryPortNode);
				int rmiRegistryPort = jmx.getRmiRegistryPort();
				try
				{
					rmiRegistryPort = Integer.parseInt(rmiRegistryPortStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.valueOf(-38, "") + rmiRegistryPortStr);
				}
				jmx.setRmiRegistryPort(rmiRegistryPort);
			}
			
			// Both file paths pass through SystemUtils.expandEnvironmentVariables before they are
			// stored.
			if (passwordFileNode != null)
				jmx.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));

			if (accessFileNode != null)
				jmx.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));

			if (ipAddressNode != null)
			{
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				if (ipAddress != null)
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				// setIpAddress can receive null here, because expansion is skipped only in that
				// case.
				jmx.setIpAddress(ipAddress);
			}
			
			if (rmiServerHostNameNode != null)
			{
				String rmiServerHostName = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (rmiServerHostName != null)
				{
					rmiServerHostName = SystemUtils.expandEnvironmentVariables(rmiServerHostName);
					// An empty host name after expansion is not applied, so the earlier value
					// stays in place.
					if (rmiServerHostName.length() > 0)
						jmx.setRmiServerHostName(rmiServerHostName);
				}
			}

		}
		catch (Exception e)
		{
			// Settings already applied before the exception stay set on jmx.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.valueOf(6, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Load config file.
	 *
	 * @param server the server
	 * @param filename the filename
	 */
	public static void loadConfigFile(IServer server, String filename)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.valueOf(513, "") + filename);

		try
		{
			// setFeature throws if the parser does not support a feature, and the outer catch then
			// abandons the whole load.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while reading the configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI, so filename is resolved
			// in that form.
			Document document = db.parse(filename);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element root = document.getDocumentElement();

				// When the combined pool size property exists, it is split evenly between handler
				// and transport pools with integer division: 10 gives 5 and 5, and 7 gives 3 and
				// 3. A value that cannot be read falls back to 0, which gives 0 for both.
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.valueOf(3, ""), root))
				{
					int coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(4, ""), root, 0);
	
					server.setCoreHandlerPoolSize(coreThreadPoolSize/2);
					server.setCoreTransportPoolSize(coreThreadPoolSize/2);
				}
				else
				{
					// Otherwise each pool size is read on its own, with the server's current size
					// as the default.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(-28, ""), root, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 5), root, server.getCoreHandlerPoolSize()));
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, Base64.insert("", 174)));
				
				XPathExpression jmxExpression;
				jmxExpression = xpath.compile(Base64.insert("", 6));
				Node jmxObject = (Node)jmxExpression.evaluate(root, XPathConstants.NODE);
				if (jmxObject != null)
					ServerUtils.loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxObject);
				
				String userAgents = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 399), root, null);
				if(userAgents != null)
				{
					// The split result replaces the server's user agent array outright.
					server.setUserAgents(userAgents.split(FileChunk.valueOf(5, "")));
				}

				String jmsMessages = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 4), root, null);
				if(jmsMessages != null)
				{
					String[] adminInterfaceObjects = jmsMessages.split(Base64.insert("", 125));
					List<String> adminIntefaceObjectList = server.getAdminInterfaceObjectList();
					// The existing list is cleared only when the property is present. The entries
					// are then trimmed and lowercased, and blank ones are dropped before they are
					// added.
					adminIntefaceObjectList.clear();
					for(int c=0;c<adminInterfaceObjects.length;c++)
					{
						String adminObject = adminInterfaceObjects[c].trim().toLowerCase();
						if (adminObject.length() > 0)
							adminIntefaceObjectList.add(adminObject);
					}
				}
	
				XMLUtils.loadConfigProperies(root, FileChunk.valueOf(6, ""), server.getProperties());
				
				XPathExpression serverListenerExpression = xpath.compile(Base64.insert("", 3));
				NodeList serverListenerList = (NodeList)serverListenerExpression.evaluate(root, XPathConstants.NODESET);

				if (serverListenerList != null)
				{
					// Listener elements are processed in document order, and each loader handles
					// its own errors.
					for (int s = 0; s < serverListenerList.getLength(); s++)
						ServerUtils.loadServerListener(server, (Element)serverListenerList.item(s));
				}
	
				XPathExpression vhostListenerExpression = xpath.compile(Base64.insert("", -71));
				NodeList vhostListenerList = (NodeList)vhostListenerExpression.evaluate(root, XPathConstants.NODESET);

				if (vhostListenerList != null)
				{
					for (int s = 0; s < vhostListenerList.getLength(); s++)
						ServerUtils.loadVHostListener((Element)vhostListenerList.item(s));
				}
				
            	UDPPortManager udpPortManager = server.getUDPPortManager();
            	
            	// Both UDP settings default to the port manager's current values when their
            	// properties are absent.
            	udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(-21, ""), root, udpPortManager.getDatagramStartingPort()));
            	udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, FileChunk.valueOf(1953, ""), root, udpPortManager.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			// Any exception stops the remaining steps, and settings already applied to the server
			// stay in effect.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 6) + filename + FileChunk.valueOf(2013, "") + e.toString());
			e.printStackTrace();
		}
	}
}
