/*
 * Reads virtual-host settings from XML and writes them into the server's host, port, socket, SSL,
 * streaming-adapter and RTP objects. loadConfigFile is the main entry point: it parses one file,
 * then hands sub-trees to loadHostPortList and loadHostPort (which use loadHostPortConfig,
 * loadHostPortSSLConfig and loadHTTPProvider), to loadHTTPStreamerAdapters and to
 * loadDatagramConfig, and finally reads a long run of scalar settings. Other entry points each
 * parse their own file: one for an application flag, one for application folders, one for startup
 * streams and one for an MP3 tag map. Each loading method catches and logs its exceptions instead
 * of throwing, so a failure can leave the target partly filled and the method returns what it has
 * built so far, or null.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/**
 * Holds static helpers only and keeps no state of its own, so calls share nothing except the
 * objects passed in.
 */
public class VHostUtils
{		
	/**
	 * Resets the per-thread state only when the calling thread is a VHostWorkerThread; on any
	 * other thread the call does nothing.
	 */
	public static void clearLoggingContext()
	{ 		
		Thread t = Thread.currentThread();
		// instanceof already yields false for null, so the type test alone decides whether clear()
		// runs.
		if (t != null && t instanceof VHostWorkerThread)
		{	
            VHostWorkerThread lt = (VHostWorkerThread)Thread.currentThread();
            lt.clear();
		}
	}
	
	/**
	 * Loads one HTTP provider from a provider element: the class named in a child element is
	 * created by reflection, given its properties, registered on hostPort and, for IHTTPProvider2,
	 * initialised. A missing or blank class name returns without adding anything.
	 */
	public static void loadHTTPProvider(Element baseNode, IVHost vhost, HostPort hostPort)
	{
		try
		{
	        // The XPath is created up front because the IHTTPProvider2 branch below reads its
	        // string properties through it.
	        XPathFactory factory = XMLUtils.newXPathFactory();
	        XPath xpath = factory.newXPath();
	        
			Node node = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(834 / 202, ""));
			if (node != null)
			{
				String className = XMLUtils.getNodeValue(node);
				if (className != null)
				{
					// The class name is trimmed before the emptiness test, so a value of only
					// whitespace counts as blank and is skipped.
					className = className.trim();
					
					if (className.length() > 0)
					{
						// An unknown class name makes Class.forName throw, which the outer catch
						// logs, and hostPort gets no provider.
						Class<?> theClass = Class.forName(className);
						if (theClass != null)
						{
							// The class needs an accessible no-argument constructor, and it must
							// implement IHTTPProvider or the cast throws ClassCastException into
							// the outer catch.
							IHTTPProvider provider = (IHTTPProvider)theClass.newInstance();
							if (provider != null)
							{
								// Property loading has its own try, so a failure here is logged
								// but the provider is still set up and added to hostPort without
								// those properties.
								try
								{
									String propName = FileChunk.valueOf(433 / 139, "");
									WMSProperties wmsProperties = new WMSProperties();
									XMLUtils.loadConfigProperies(baseNode, propName, wmsProperties);
									provider.setProperties(wmsProperties);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(47 * 5, "") + e.toString());
									e.printStackTrace();
								}
								
								if (provider instanceof IHTTPProvider2)
								{
									// The provider's current request filters are passed in as the
									// default, so when the element is absent the provider keeps
									// what it already had.
									String requestFilters = XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(791 / 178, ""), baseNode, ((IHTTPProvider2)provider).getRequestFilters());
									((IHTTPProvider2)provider).setRequestFilters(requestFilters);
									
									// The authentication method is read the same way, with the
									// provider's current value as the default.
									String authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(116 - 25, ""), baseNode, ((IHTTPProvider2)provider).getAuthenticationMethod());
									((IHTTPProvider2)provider).setAuthenticationMethod(authenticationMethod);
								}
								// The provider is added before init() runs, so an IHTTPProvider2
								// is already registered on hostPort during its own init; if init
								// throws, it stays registered and the outer catch logs the error.
								hostPort.addHttpProvider(provider);
								
								if (provider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)provider).init();
								}
							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 610 / 131) + className + FileChunk.valueOf(63 - 10, ""));	
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 509 / 97) + className + FileChunk.valueOf(853 / 147, ""));	
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 790 / 208) + e.toString());
			e.printStackTrace();
		}	
	}
	

	/**
	 * Copies optional UDP socket settings from child elements of baseNode into datagramConfig.
	 * Each setting is applied only when its element exists, and each parse has its own try, so one
	 * bad value is logged and the remaining settings still load.
	 */
	public static void loadDatagramConfig(Element baseNode, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			// All eight elements are looked up first; any that are missing come back null, and
			// datagramConfig keeps whatever value it already held for that setting.
			Node node = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(22 - -59, ""));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 360 / 113));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", -51 - -42));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(594 / 141, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 31 + 99));
			Node trafficClassNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(25 * 39, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 39 * 57));
			Node datagramMaxPacketsizeNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 39 * 41));
			
			if (node != null) 
			{
				String reuseAddress = XMLUtils.getNodeValue(node);
				try
				{
					// Boolean.parseBoolean never throws: anything other than a case-insensitive
					// "true", including null, gives false, so this catch only guards the setter.
					boolean enableSO_REUSEADDR = Boolean.parseBoolean(reuseAddress);
					datagramConfig.setReuseAddress(enableSO_REUSEADDR);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 8 - 11) + reuseAddress + Base64.insert("", 3 - 4) + e.toString());
				}
			}
			
			if (multicastBindToAddressNode != null) 
			{
				String multicastBindToAddress = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					// Same rule as the reuse flag: a misspelt value such as "yes" turns the option
					// off rather than leaving it unchanged.
					boolean enableMulticastBindToAddress = Boolean.parseBoolean(multicastBindToAddress);
					datagramConfig.setMulticastBindToAddress(enableMulticastBindToAddress);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(83 - 5, "") + multicastBindToAddress + FileChunk.valueOf(38 + 100, "") + e.toString());
				}
			}
			
			if (multicastInterfaceAddressNode != null) 
			{
				String multicastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				// The interface address is trimmed and applied only when it is non-empty, so an
				// empty element does not clear an address already set.
				if (multicastInterfaceAddress != null)
				{
					multicastInterfaceAddress = multicastInterfaceAddress.trim();
					if (multicastInterfaceAddress.length() > 0)
						datagramConfig.setMulticastInterfaceAddress(multicastInterfaceAddress);
				}
			}
			
			if (receiveBufferSizeNode != null) 
			{
				String receiveBufferSize = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt does not trim and throws NumberFormatException on null, on
					// empty text or on surrounding spaces, so a value such as "65536 " is logged
					// and the old buffer size is kept.
					int iReceiveBufferSize = Integer.parseInt(receiveBufferSize);
					datagramConfig.setReceiveBufferSize(iReceiveBufferSize);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 3 * 55) + receiveBufferSize + FileChunk.valueOf(93 + 29, "") + e.toString());
				}
			}
			
			if (sendBufferSizeNode != null) 
			{
				String sendBufferSize = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					// Send buffer size follows the same rule; there is no range check, so a parsed
					// zero or negative value reaches the setter unchanged.
					int iSendBufferSize = Integer.parseInt(sendBufferSize);
					datagramConfig.setSendBufferSize(iSendBufferSize);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(970 / 232, "") + sendBufferSize + Base64.insert("", 1318 / 216) + e.toString());
				}
			}
			
			if (trafficClassNode != null) 
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The traffic class is passed through as a plain int with no masking or range
					// check.
					int iTrafficClass = Integer.parseInt(trafficClass);
					datagramConfig.setTrafficClass(iTrafficClass);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(5 - -15, "") + trafficClass + FileChunk.valueOf(848 / 193, "") + e.toString());
				}
			}
		
			if (multicastTimeoutNode != null) 
			{
				String multicastTimeout = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// The multicast timeout is parsed and applied the same way; an unparsable
					// value leaves the earlier setting in place.
					int iMulticastTimeout = Integer.parseInt(multicastTimeout);
					datagramConfig.setMulticastTimeout(iMulticastTimeout);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(53 * 5, "") + multicastTimeout + FileChunk.valueOf(122 - 51, "") + e.toString());
				}
			}
			
			if (datagramMaxPacketsizeNode != null) 
			{
				String datagramMaxPacketSize = XMLUtils.getNodeValue(datagramMaxPacketsizeNode);
				try
				{
					// Maximum packet size follows the same pattern, and the value is used exactly
					// as written.
					int idatagramMaxPacketSize = Integer.parseInt(datagramMaxPacketSize);
					datagramConfig.setDatagramMaximumPacketSize(idatagramMaxPacketSize);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 123 + 89) + datagramMaxPacketSize + FileChunk.valueOf(99 + 121, "") + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(-42 - -33, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Copies optional TCP socket options from child elements of baseNode into hostPortConfig,
	 * using the same rule as the datagram loader: each option is applied only if its element
	 * exists, and a bad value is logged without stopping the others.
	 */
	public static void loadHostPortConfig(Element baseNode, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			// All ten elements are looked up first, and a missing element leaves that option's
			// current value in hostPortConfig.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(31 + 78, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 38 + 123));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 13 * 49));
			Node trafficClassNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 21 * 45));
			Node keepAliveNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 58 + 83));
			Node backLogNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", -8 - -39));
			Node urgentDataNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 110 + 112));
			Node lingerNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(211 / 66, ""));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 8 - -19));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(53 * 3, ""));
			
			if (backLogNode != null) 
			{
				String backLogSize = XMLUtils.getNodeValue(backLogNode);
				try
				{
					// The accept backlog is parsed as an untrimmed int, so "100" works but " 100"
					// is logged and skipped.
					int iBacklogSize = Integer.parseInt(backLogSize);
					hostPortConfig.setAcceptorBackLog(iBacklogSize);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(53 + 15, "") + backLogSize + Base64.insert("", 481 / 77) + e.toString());
				}
			}
			
			if (reuseAddressNode != null) 
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// As with the datagram flags, any text other than "true" disables address
					// reuse instead of leaving it as it was.
					boolean enableSO_REUSEADDR = Boolean.parseBoolean(reuseAddress);
					hostPortConfig.setReuseAddress(enableSO_REUSEADDR);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(21 - -13, "") + reuseAddress + Base64.insert("", 56 - 58) + e.toString());
				}
			}
			
			if (receiveBufferSizeNode != null) 
			{
				String receiveBufferSize = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					int iReceiveBufferSize = Integer.parseInt(receiveBufferSize);
					hostPortConfig.setReceiveBufferSize(iReceiveBufferSize);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(60 - 10, "") + receiveBufferSize + Base64.insert("", 39 - 56) + e.toString());
				}
			}
			
			if (sendBufferSizeNode != null) 
			{
				String sendBufferSize = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					int iSendBufferSize = Integer.parseInt(sendBufferSize);
					hostPortConfig.setSendBufferSize(iSendBufferSize);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 11 * 55) + sendBufferSize + FileChunk.valueOf(3 * 9, "") + e.toString());
				}
			}
			
			if (trafficClassNode != null) 
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					int iTrafficClass = Integer.parseInt(trafficClass);
					hostPortConfig.setTrafficClass(iTrafficClass);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 71 + 76) + trafficClass + Base64.insert("", 885 / 217) + e.toString());
				}
			}
			
			if (keepAliveNode != null) 
			{
				String keepAlive = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Keep-alive uses the same boolean rule, so an empty element switches it off.
					boolean enableKeepAlive = Boolean.parseBoolean(keepAlive);
					hostPortConfig.setKeepAlive(enableKeepAlive);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 345 / 68) + keepAlive + FileChunk.valueOf(15 * 9, "") + e.toString());
				}
			}
			
			if (urgentDataNode != null) 
			{
				String urgentData = XMLUtils.getNodeValue(urgentDataNode);
				try
				{
					// This element drives setOobInline, so "true" enables inline delivery of TCP
					// urgent data.
					boolean enableUrgentData = Boolean.parseBoolean(urgentData);
					hostPortConfig.setOobInline(enableUrgentData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -58 - 53) + urgentData + Base64.insert("", 14 - 26) + e.toString());
				}
			}
			
			if (lingerNode != null) 
			{
				String linger = XMLUtils.getNodeValue(lingerNode);
				try
				{
					// The linger value is passed through as parsed, with no special handling of
					// negative numbers.
					int iLinger = Integer.parseInt(linger);
					hostPortConfig.setSoLinger(iLinger);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 1265 / 198) + linger + FileChunk.valueOf(49 * 3, "") + e.toString());
				}
			}
			
			if (tcpNoDelayNode != null) 
			{
				String tcpNoDelay = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					// TCP no-delay uses the same boolean rule, so any value other than "true"
					// disables it.
					boolean enableTcpNoDelay = Boolean.parseBoolean(tcpNoDelay);
					hostPortConfig.setTcpNoDelay(enableTcpNoDelay);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 39 * 21) + tcpNoDelay + Base64.insert("", 367 / 59) + e.toString());
				}
			}
			
			if (connectionTimeoutNode != null) 
			{
				String connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// The connection timeout is an untrimmed int like the other numeric options; a
					// bad value keeps the previous timeout.
					int iConnectionTimeout = Integer.parseInt(connectionTimeout);
					hostPortConfig.setConnectionTimeout(iConnectionTimeout);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -59 - -32) + connectionTimeout + Base64.insert("", 39 + 85) + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 31 * 17) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an SSL configuration from an element and returns null unless both the key store path
	 * and the key store password elements are present. Only after that do the optional type,
	 * protocol, algorithm, cipher suite and protocol elements get applied.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element baseNode, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;
		
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			Node keyStoreNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 13 * 33));
			Node keyStorePasswordNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(57 * 9, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(761 / 228, ""));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 23 * 41));
			Node algorithmNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 37 * 41));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 203 / 31));
			Node protocolsNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(23 - -56, ""));
			
			if (keyStoreNode != null && keyStorePasswordNode != null) 
			{
			    // The config object exists from this point on, so an exception in any later step
			    // still returns this partly filled object, because the return statement comes
			    // after the catch.
			    hostPortSSLConfig = new HostPortSSLConfig();
			    
                String keyStore = XMLUtils.getNodeValue(keyStoreNode);
                String keyStorePassword = XMLUtils.getNodeValue(keyStorePasswordNode);
                hostPortSSLConfig.setKeyStorePath(keyStore);
                hostPortSSLConfig.setKeyStorePass(keyStorePassword);
                
                // Each optional element is copied only when present; otherwise the
                // HostPortSSLConfig keeps its own value for that field.
                if (keyStoreTypeNode != null)
                    hostPortSSLConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
                if (sslProtocolNode != null)
                    hostPortSSLConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));
                if (algorithmNode != null)
                    hostPortSSLConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));
                
                if (cipherSuitesNode != null)
                {
                	String cipherSuites = XMLUtils.getNodeValue(cipherSuitesNode);
                	
                	// The cipher suite text is broken into pieces, each piece is trimmed, empty
                	// pieces are dropped, and setCipherSuites is called only when at least one
                	// name remains, so an element holding only separators leaves the suites unset.
                	if (cipherSuites.length() > 0)
                	{
                		String []cipherSuiteList = cipherSuites.split("");
                		List<String> suiteList = new ArrayList<String>();

                		for (int i=0; i < cipherSuiteList.length; i++)
                		{
                			String cipherSuite = cipherSuiteList[i].trim();
                			if (cipherSuite.length() > 0)
                				suiteList.add(cipherSuite);
                		}

                		if (suiteList.size() > 0)
                		{
                			hostPortSSLConfig.setCipherSuites(suiteList.toArray(new String[suiteList.size()]));
                		}
                	}
                }
                
                if (protocolsNode != null)
                {
                	String protocols = XMLUtils.getNodeValue(protocolsNode);
                	
                	if (protocols.length() > 0)
                	{
                		// Protocols are collected the same way into their own list and set only
                		// when that list is not empty.
                		String []protocolList = protocols.split("");
                		List<String> suiteList = new ArrayList<String>();

                		for (int i=0; i < protocolList.length; i++)
                		{
                			String cipherSuite = protocolList[i].trim();
                			if (cipherSuite.length() > 0)
                			{
                				suiteList.add(cipherSuite);
                			}
                		}

                		if (suiteList.size() > 0)
                		{
                			hostPortSSLConfig.setProtocols(suiteList.toArray(new String[suiteList.size()]));
                		}
                	}
                }
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 240 / 43) + e.toString());
			e.printStackTrace();
		}
		return hostPortSSLConfig;
	}
	

	/**
	 * Builds a HostPort from an element that names an IP address or a domain name, plus a port. A
	 * portDef of zero or more overrides the port element, and -1 means the port is read from the
	 * XML. The method returns null when the address or the port element is missing, or when an
	 * exception is thrown before the HostPort is created.
	 */
	public static HostPort loadHostPort(Element baseNode, IVHost vhost, int portDef)
	{
		HostPort hostPort = null;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			Node ipAddrNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 127 + 54));
			Node domainNameNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(13 * 39, ""));
			Node portNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 111 + 73));
			Node httpStreamerAdapterIDList = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 124 - 5));
			Node processorCountNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 489 / 92));
			Node sslFactoryNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(61 * 41, ""));
			Node sslFactoryConfigNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(211 / 40, ""));
			
			// Either address element is enough, but the port element is still required even when
			// portDef replaces its value.
			if (ipAddrNode != null || domainNameNode != null)
			{
				if (portNode != null)
				{
					String domainName = XMLUtils.getNodeValue(domainNameNode);
					String ipAddress = XMLUtils.getNodeValue(ipAddrNode);
					String port = XMLUtils.getNodeValue(portNode);
					String socketFactoryClass = XMLUtils.getNodeValue(sslFactoryNode);
					String httpStreamerAdapterID = XMLUtils.getNodeValue(httpStreamerAdapterIDList);
					String processorCount = XMLUtils.getNodeValue(processorCountNode);
					
					// From here on the HostPort is returned even if a later step throws, so the
					// caller can receive an object with no port, SSL config or providers.
					hostPort = new HostPort();
	
					// When both elements are present, the IP address wins and the domain name is
					// ignored; environment variables in the chosen value are expanded first.
					if (ipAddrNode != null)
					{
						if (ipAddress != null)
							ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
						hostPort.setIpAddress(ipAddress);
					}
					else if (domainNameNode != null)
					{
						if (domainName != null)
							domainName = SystemUtils.expandEnvironmentVariables(domainName);
						hostPort.setDomainName(domainName);
					}
					
					if (httpStreamerAdapterID != null)
					{
						httpStreamerAdapterID = httpStreamerAdapterID.replace("", "");
						httpStreamerAdapterID = httpStreamerAdapterID.replace("", "");
						String []httpStreamerAdapterIDs = httpStreamerAdapterID.split(Base64.insert("", 39 * 59));

						// Each adapter ID is trimmed and empty entries are dropped, so stray
						// separators do not add blank IDs.
						for (int i=0; i < httpStreamerAdapterIDs.length; i++)
						{
							String adapterID = httpStreamerAdapterIDs[i].trim();
							if (adapterID.length() > 0)
								hostPort.addHTTPStreamerAdapterID(adapterID);
						}
					}

					// For example, a portDef of 1935 from a port list sets port 1935 whatever the
					// port element says; with -1, Integer.parseInt reads the element, and
					// non-numeric text throws to the outer catch, which leaves the rest of this
					// HostPort unloaded.
					if (portDef >= 0)
						hostPort.setPort(portDef);
					else
						hostPort.setPort(Integer.parseInt(port));
					
					hostPort.setSslFactoryClass(socketFactoryClass);

					// SSL settings are attached only when the element exists and
					// loadHostPortSSLConfig returns a config, meaning the key store and its
					// password were both given.
					if (sslFactoryConfigNode != null)
					{
						HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig((Element)sslFactoryConfigNode, vhost);
						if (hostPortSSLConfig != null)
							hostPort.setSSLConfig(hostPortSSLConfig);
					}
					
					// An empty processor count is skipped, but a non-numeric one throws to the
					// outer catch, so the socket options and providers that come after it are
					// never loaded.
					if (processorCount != null && processorCount.length() > 0)
						hostPort.setProcessorCount(Integer.parseInt(processorCount));
					
					
					// Socket options are written into the HostPort's own config object, and only
					// when both that object and the config element exist.
					Element hostPortConfigElement = (Element)XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 7 * 57));
					HostPortConfig hostPortConfig = hostPort.getConfiguation();
					if (hostPortConfigElement != null && hostPortConfig != null)
					{
						loadHostPortConfig(hostPortConfigElement, vhost, hostPortConfig);
					}
					
					// Each element matched under baseNode becomes one provider, loaded in document
					// order, which is the order in which the providers are added to hostPort.
					XPathExpression hpProvidersExpr = xpath.compile(Base64.insert("", 149 / 49));
					NodeList hpProvidersExprNodeList = (NodeList)hpProvidersExpr.evaluate(baseNode, XPathConstants.NODESET);
					if (hpProvidersExprNodeList != null)
					{
						for(int k = 0; k < hpProvidersExprNodeList.getLength(); k++)
						{
				           	Element	e = (Element)hpProvidersExprNodeList.item(k);
				           	loadHTTPProvider(e, vhost, hostPort);
						}
					}
				}
				else
				{
    				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 39 * 11));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 39 * 11));
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(5 * 17, "") + e.toString());
			e.printStackTrace();
		}
		return hostPort;
	}	
	
	/**
	 * Picks the first node that pathExpr matches under baseNode and builds a HostPort from it,
	 * with a null vhost and portDef -1 so the port comes from the XML. Returns null when nothing
	 * matches.
	 */
	public static HostPort loadHostPort(Element baseNode, IVHost vhost, String pathExpr)
	{
		HostPort hostPort = null;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			XPathExpression xPathExpression = xpath.compile(pathExpr);
			// Evaluating with NODE returns the first match in document order; a match that is not
			// an Element makes the cast below throw into the catch.
			Node baseNodeOut = (Node)xPathExpression.evaluate(baseNode, XPathConstants.NODE);
			if (baseNodeOut != null)
				hostPort = loadHostPort((Element)baseNodeOut, null, -1);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -32 - 59) + e.toString());
			e.printStackTrace();
		}
		return hostPort;
	}	

	// loads a HostPort for every port number listed in each matched element
	public static void loadHostPortList(Element baseNode, String pathExpr, IVHost vhost)
	{
		// Each matched element may list several ports, and every valid port gets its own HostPort
		// built from the same element, so those entries share address, SSL and provider settings
		// and differ only in port.
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			XPathExpression xPathExpression = xpath.compile(pathExpr);
			NodeList hostPortListNodeList = (NodeList)xPathExpression.evaluate(baseNode, XPathConstants.NODESET);
			if (hostPortListNodeList != null)
			{
				for(int j = 0; j < hostPortListNodeList.getLength(); j++)
				{
		           	Element	hostPortElement = (Element)hostPortListNodeList.item(j);
		           	Node portNumberNode = XMLUtils.getNodeByTagName(hostPortElement, Base64.insert("", 7 * 41));
		           	if (portNumberNode != null)
		           	{
		           		String portNumberList = XMLUtils.getNodeValue(portNumberNode);
		           		String []portNumbers = portNumberList.split("");
		           		// A piece that is blank, does not parse, or is negative leaves portDef
		           		// below zero and is skipped without any log.
		           		for (int k=0; k < portNumbers.length; k++)
		           		{
		           			String portNumber = portNumbers[k].trim();
		           			if (portNumber.length() > 0)
		           			{
		           				int portDef = -1;
		           				try
		           				{
		           					portDef = Integer.parseInt(portNumber);
		           				}
		           				catch (Exception e)
		           				{
		           					
		           				}
		           				
		           				if (portDef >= 0) 
		           				{
			           				// loadHostPort re-reads the whole element for each port, so
			           				// every HostPort gets its own provider instances and SSL
			           				// config object.
			           				HostPort hostPort = loadHostPort(hostPortElement, null, portDef);
			           				// Results are appended to the vhost's list, so calling this
			           				// twice on the same vhost adds the ports a second time.
			           				vhost.getHostPortsList().add(hostPort);
		           				}
		           			}
		           		}
		           	}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(1038 / 211, "") + e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Parses an XML file and returns a boolean property read from its root element. It returns
	 * false when the property is absent, or when parsing or reading fails.
	 */
	public static boolean doesApplicationExist(String filePath)
	{
		boolean result = false;
		
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 17 + 2) + filePath);
    	try
		{
        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        	// With external general and parameter entities turned off, the parser does not pull in
        	// content referenced by DOCTYPE entity declarations.
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // DocumentBuilder.parse(String) takes a URI string, so filePath has to be something
            // that resolves as one.
            Document	xmlDoc = docBuilder.parse(filePath);
            if (xmlDoc != null)
            {
            	XPathFactory factory = XMLUtils.newXPathFactory();
                XPath xpath = factory.newXPath();
                
        		Element rootElement = xmlDoc.getDocumentElement();

            	// False is passed as the default, which is also the result when the element is
            	// missing.
            	result = XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 797 / 251), rootElement, false);
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(356 / 59, "") + filePath + FileChunk.valueOf(3 * 37, "") + e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns a raw List holding the text of every node matched under the file's root, in document
	 * order. It returns an empty list when nothing matches, and on a failure part-way through it
	 * keeps the entries already added.
	 */
	public static List getApplicationFolders(String filePath)
	{
		List applicationsList = new ArrayList();
		
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 34 - -30) + filePath);
    	try
		{
        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document	xmlDoc = docBuilder.parse(filePath);
            if (xmlDoc != null)
            {
            	XPathFactory factory = XMLUtils.newXPathFactory();
                XPath xpath = factory.newXPath();

            	Element rootElement = xmlDoc.getDocumentElement();

				XPathExpression pathExpr = xpath.compile(Base64.insert("", 21 * 39));
				NodeList nodeList = (NodeList)pathExpr.evaluate(rootElement, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i = 0; i < nodeList.getLength(); i++)
			           	applicationsList.add(XMLUtils.getNodeValue(nodeList.item(i)));
				}
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 11 + 111) + filePath + FileChunk.valueOf(59 * 55, "") + e.toString());
			e.printStackTrace();
		}
		return applicationsList;
	}
	
	
	/**
	 * Creates a streaming adapter from an element that gives an adapter ID and a type. The type is
	 * looked up in the vhost's HTTP streamer list to find a base class, that class is created by
	 * reflection, and the adapter then gets its ID, item, vhost and properties. Returns null when
	 * either element is missing, the type is unknown, or the class cannot be created.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element baseNode, IVHost vhost)
	{
		IHTTPStreamerAdapter result = null;
		
		try
		{
			Node adapterIDNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", 38 - 34));
			Node typeNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", -16 - -5));

			if (adapterIDNode != null && typeNode != null)
			{
				String adapterID = XMLUtils.getNodeValue(adapterIDNode);
				String adapterType = XMLUtils.getNodeValue(typeNode);
				
				// vhost must already have its HTTP streamer definitions loaded, since an unknown
				// type is only logged and gives null.
				HTTPStreamerItem vhostHSI = vhost.getHTTPStreamerList().getHTTPStreamerDef(adapterType);
				
				if (vhostHSI != null)
				{
					String baseClass = vhostHSI.getBaseClass();
					try
					{
						// Class-loading and construction failures are caught here, so result stays
						// null and the property steps below are skipped.
						Class<?> theClass = Class.forName(baseClass);
						if (theClass != null)
							result = (IHTTPStreamerAdapter)theClass.newInstance();
	    				else
	        				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(835 / 215, "") + baseClass);	
					}
					catch (Exception e)
					{
        				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(-2 - -33, "") + baseClass + Base64.insert("", 9 * 49) + e.toString());	
					}
			
					if (result != null)
					{
	                    // The adapter element's own properties are read into a fresh
	                    // WMSProperties, separate from the type's shared properties.
	                    String propName = Base64.insert("", 15 * 7);

	                    WMSProperties wmsProperties = new WMSProperties();

	                    XMLUtils.loadConfigProperies(baseNode, propName, wmsProperties);
	                    
	                    result.setID(adapterID);
	                    result.setHTTPStreamerItem(vhostHSI);
	                    result.setVHost(vhost);
	                    // The type's properties are passed before the element's own, so the
	                    // element's set is the last one the adapter receives.
	                    result.setProperties(vhostHSI.getProperties());
	                    result.setProperties(wmsProperties);
					}
				}
				else
				{
    				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(63 * 23, "")+adapterType);
				}
			}
			else
			{
    			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(14 - 13, ""));
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(25 * 19, "") + e.toString());
			e.printStackTrace();
		}
		return result;
	}	
	
	
	/**
	 * Loads an adapter for each element matched by pathExpr and registers it on the vhost under
	 * its ID; elements that fail to load are skipped.
	 */
	public static void loadHTTPStreamerAdapters(Element baseNode, String pathExpr, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			XPathExpression xPathExpression = xpath.compile(pathExpr);
			NodeList hsadapterNodeList = (NodeList)xPathExpression.evaluate(baseNode, XPathConstants.NODESET);
			if (hsadapterNodeList != null)
			{	
				for(int j = 0; j < hsadapterNodeList.getLength(); j++)
				{
		           	Element	hsadapterElement = (Element)hsadapterNodeList.item(j);		           	
		           	IHTTPStreamerAdapter adapter = loadHTTPStreamerAdapter(hsadapterElement, vhost);
		           	if (adapter != null)
		           		vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 19 * 37) + e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Builds a StartupStream from an element only when it has all three child elements
	 * (application, stream type and stream name); otherwise it logs an error and returns null.
	 */
	public static StartupStream loadStartupStream(Element baseNode, IVHost vhost)
	{
		StartupStream startupStream = null;
		
		try
		{
			Node applicationNameNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(29 * 19, ""));
			Node streamTypeNode = XMLUtils.getNodeByTagName(baseNode, Base64.insert("", -40 - -37));
			Node streamNameNode = XMLUtils.getNodeByTagName(baseNode, FileChunk.valueOf(61 * 41, ""));

	           
	           if (applicationNameNode != null && streamTypeNode != null && streamNameNode != null)
	           {
	        	   String applicationName = XMLUtils.getNodeValue(applicationNameNode);
	        	   String streamType = XMLUtils.getNodeValue(streamTypeNode);
	        	   String streamName = XMLUtils.getNodeValue(streamNameNode);
	        	   
	        	   startupStream = new StartupStream();
	        	   
	        	   startupStream.setApplicationName(applicationName);
	        	   // The stream type value is stored as the stream's media caster type.
	        	   startupStream.setMediaCasterType(streamType);
	        	   startupStream.setStreamName(streamName);
	           }
	           else
	           {
				   WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 63 * 17));
	           }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 922 / 142) + e.toString());
			e.printStackTrace();
		}
		return startupStream;
	}	
	
	/**
	 * Parses a startup-stream file and adds a StartupStream to the vhost for each matched element,
	 * in document order, skipping entries that are incomplete.
	 */
	public static void loadStartupStreams(IVHost vhost, String filePath)
	{
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 477 / 79) + filePath);
    	try
		{
        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document	xmlDoc = docBuilder.parse(filePath);
            if (xmlDoc != null)
            {
            	XPathFactory factory = XMLUtils.newXPathFactory();
                XPath xpath = factory.newXPath();

            	Element rootElement = xmlDoc.getDocumentElement();

				XPathExpression pathExpr = xpath.compile(FileChunk.valueOf(25 * 61, ""));
				NodeList nodeList = (NodeList)pathExpr.evaluate(rootElement, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i = 0; i < nodeList.getLength(); i++)
			        {
			           	Element	baseNode = (Element)nodeList.item(i);		           	
			           	// loadStartupStream returns null for an incomplete entry, so one bad entry
			           	// does not stop the ones after it.
			           	StartupStream startupStream = loadStartupStream(baseNode, vhost);
			           	if (startupStream != null)
			           		vhost.addStartupStream(startupStream);
			        }
				}
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(746 / 124, "") + filePath + FileChunk.valueOf(9 - 26, "") + e.toString());
			e.printStackTrace();
		}
	}

	
	/**
	 * Loads a full vhost config file in a fixed order: properties, the host port list, the admin
	 * host port, streaming adapters, RTP datagram settings, network connection and pool settings,
	 * timeouts, then UDP transport processor counts. Each scalar passes the vhost's current value
	 * as its default, so a missing element keeps what is already set; an exception at any step
	 * skips every step after it.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 15 * 41) + filePath);
    	try
		{
        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document	xmlDoc = docBuilder.parse(filePath);
            if (xmlDoc != null)
            {
            	XPathFactory factory = XMLUtils.newXPathFactory();
                XPath xpath = factory.newXPath();

                Element rootElement = xmlDoc.getDocumentElement();

                // Properties are loaded into the vhost's own property object rather than into a
                // new one.
                XMLUtils.loadConfigProperies(rootElement, FileChunk.valueOf(42 + 71, ""), vhost.getProperties());
                
                loadHostPortList(rootElement, Base64.insert("", 108 + 39), vhost);
                
                // The admin host port comes from the first node the expression matches, and it is
                // null when nothing matches; that result is passed to the setter unchanged.
                vhost.setAdminInterfaceHostPort(VHostUtils.loadHostPort(rootElement, vhost, FileChunk.valueOf(113 + 122, "")));

                // Adapters are looked up through the vhost's HTTP streamer list, so that list must
                // already be populated when this runs.
                loadHTTPStreamerAdapters(rootElement, Base64.insert("", 57 * 23), vhost);

                // RTP transport context and In/out configuration				
				vhost.getRTPContext();
				
                XPathExpression datagramserverIncomingExpr = xpath.compile(FileChunk.valueOf(-65 - 24, ""));
                Node datagramServerIncomingNode = (Node)datagramserverIncomingExpr.evaluate(rootElement, XPathConstants.NODE);
                // The incoming datagram section is optional; when present, it is written into the
                // vhost's existing incoming config object.
                if (datagramServerIncomingNode != null)
                {
                	loadDatagramConfig((Element)datagramServerIncomingNode, vhost.getRTPDatagramConfigIncoming());
                }
                
                XPathExpression datagramserverOutgoingExpr = xpath.compile(FileChunk.valueOf(123 - 101, ""));
                Node datagramServerOutgoingNode = (Node)datagramserverOutgoingExpr.evaluate(rootElement, XPathConstants.NODE);
                // The outgoing section is handled the same way, with its own config object, so
                // incoming and outgoing settings never mix.
                if (datagramServerOutgoingNode != null)
                {
                	loadDatagramConfig((Element)datagramServerOutgoingNode, vhost.getRTPDatagramConfigOutgoing());
                }

				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 39 - 5),
						rootElement, vhost.getNetConnectionProcessorCount()));

				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(18 + 107, ""),
						rootElement, vhost.getNetConnectionIdleFrequency()));
				
                XPathExpression netConnHostPortConfigExpr = xpath.compile(FileChunk.valueOf(305 / 52, ""));
                Node netConnHostPortConfigNode = (Node)netConnHostPortConfigExpr.evaluate(rootElement, XPathConstants.NODE);
                // TCP options for network connections go into the vhost's shared connection
                // HostPortConfig, not into any single HostPort.
                if (netConnHostPortConfigNode != null)
                {
                	loadHostPortConfig((Element)netConnHostPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());
                }
				
				String byteArrayOutputStreamClassName = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 7 * 9), rootElement);
				// The value is applied only when present, and then vhost must be a VHost, because
				// any other IVHost makes this cast throw and skips all remaining settings.
				if (byteArrayOutputStreamClassName != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamClassName);
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(110 + 3, ""),
						rootElement, vhost.getKeepAliveTimeout()));

				// when the combined setting is present it is split evenly between the handler and transport pools
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.valueOf(748 / 153, ""), rootElement))
				{
					// For example, a total of 9 gives 4 to each pool, because integer division
					// drops the odd one; while this element exists, the separate per-pool elements
					// are not read at all.
					int totalPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(43 * 25, ""), rootElement, 0);
					vhost.setCoreHandlerPoolSize(totalPoolSize/2);
					vhost.setCoreTransportPoolSize(totalPoolSize/2);
				}
				else
				{
					// Without the combined setting, each pool is read on its own and keeps its
					// current size when its element is absent.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 31 + 66),
							rootElement, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 53 * 7),
							rootElement, vhost.getCoreHandlerPoolSize()));
				}

				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 63 - 44),
						rootElement, vhost.getFileIOPoolSize()));

				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 37 * 25),
						rootElement, vhost.getIdleCheckFrequency()));

				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(35 - 28, ""),
						rootElement, vhost.getIdleWorkerCount()));

				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 41 * 7),
						rootElement, vhost.getIdleMinimumWaitTime()));

				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(324 / 54, ""),
						rootElement, vhost.getClientTimeout()));

				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(324 / 60, ""),
						rootElement, vhost.getClientIdleFrequency()));

				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(22 - 28, ""),
						rootElement, vhost.getRTPIdleFrequency()));

				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(114 + 86, ""),
						rootElement, vhost.getApplicationTimeout()));

				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(62 - 10, ""),
						rootElement, vhost.getPingTimeout()));

				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(60 - 45, ""),
						rootElement, vhost.getValidationFrequency()));

				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -6 - -29),
						rootElement, vhost.getMaximumPendingWriteBytes()));

				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -20 - 53),
						rootElement, vhost.getMaximumPendingReadBytes()));

				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(13 - 8, ""),
						rootElement, vhost.getMaximumSetBufferTime()));

				// Only the flag for starting startup streams is read here; the streams themselves
				// come from loadStartupStreams.
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 595 / 141),
						rootElement, vhost.isStartStarupStreams()));

				// The four UDP processor counts are read in the same way, each defaulting to the
				// transport manager's current count.
				UDPTransportManager transportManager = vhost.getUDPTransportManager();
				
				transportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1265 / 230), rootElement, 
						transportManager.getUnicastIncomingProcessorCount()));
	
				transportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(63 - -22, ""), rootElement, 
						transportManager.getUnicastOutgoingProcessorCount()));
				
				transportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(5 * 37, ""), rootElement, 
						transportManager.getMulticastIncomingProcessorCount()));
				
				transportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -36 - 21), rootElement, 
						transportManager.getMulticastOutgoingProcessorCount()));
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(49 - -26, "") + filePath + Base64.insert("", 104 + 45) + e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Fills a raw Map from an XML file: for each entry element that has both a value and a key
	 * child, the key maps to a new two-item map holding that value and key. Entries missing either
	 * child are skipped.
	 */
	public static void loadMP3TagMap(Map tagMap, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 31 * 59) + path);
    	try
		{
        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document	xmlDoc = docBuilder.parse(path);
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();
            
    		// The expression is kept in a local variable so it can be included in the error
    		// message when nothing matches.
    		String pathExpr = FileChunk.valueOf(1382 / 244, "");
    		if (xmlDoc != null)
            {
	        	Element rootElement = xmlDoc.getDocumentElement();
				
				XPathExpression xPathExpressionNodes = xpath.compile(pathExpr);
				NodeList nodeList = (NodeList)xPathExpressionNodes.evaluate(rootElement, XPathConstants.NODESET);
				if (nodeList != null)
				{
		        	for(int i = 0; i < nodeList.getLength(); i++)
		        	{
		           		Element	entryElement = (Element)nodeList.item(i);
		           		
		           		Node tagValueNode = XMLUtils.getNodeByTagName(entryElement, FileChunk.valueOf(17 + 105, ""));
		           		Node tagKeyNode = XMLUtils.getNodeByTagName(entryElement, Base64.insert("", 10 - 21));
		           		
		           		if (tagValueNode != null && tagKeyNode != null)
		           		{
		           			String tagValue = XMLUtils.getNodeValue(tagValueNode);
		           			String tagKey = XMLUtils.getNodeValue(tagKeyNode);
		           			
		           			// A new map is created for each entry, so stored entries never share
		           			// one map object.
		           			Map toMap = new HashMap();
		           			
		           			toMap.put(Base64.insert("", -36 - -30), tagValue);
		           			toMap.put(FileChunk.valueOf(15 * 37, ""), tagKey);
		           			
			           		// The first definition of a key wins: a later entry with the same key,
			           		// or a key already in tagMap from an earlier call, is ignored, and
			           		// only stored entries get a debug log.
			           		if (!tagMap.containsKey(tagKey))
			           		{
			           			WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.valueOf(49 * 23, "")+tagValue+""+tagKey);
			           			tagMap.put(tagKey, toMap);
			           		}
		           		}
		        	}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.valueOf(47 * 51, "") + path + FileChunk.valueOf(111 + 34, "") + pathExpr + FileChunk.valueOf(769 / 126, ""));

            }

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 1308 / 198) + path + FileChunk.valueOf(-58 - -21, "") + e.toString());
			e.printStackTrace();
		}
	}	
}
