/*
 * Static helpers that fill an application instance from an XML config file and manage a key file.
 * loadConfigFile parses the file with external entities and external DTD loading turned off and
 * copies property groups into the instance's containers. It then calls loadModules and
 * loadAccessRules on the root element, and finally reads single instance, RTP, RTSP, transcoder
 * and DVR settings by XPath. The two private loaders write straight into the instance, so the call
 * order in loadConfigFile decides which entry wins when two entries set the same field. gs is
 * independent of the loaders: it reads keys from standard input until Server.decodeSS accepts one,
 * then writes it below the server home. isGood reports whether MediaStreamBase.sinfo holds an
 * entry for its lookup key.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils 
{
	/**
	 * Returns true only when MediaStreamBase.sinfo yields a non-null value for the lookup key; no
	 * other state is read.
	 */
	public static boolean isGood()
	{
		if (MediaStreamBase.sinfo.get("") == null)
			return false;

		return true;
	}
	
	
    // 
	// Prompts on the console for a key until Server.decodeSS accepts it, then saves it below the server home
    //
	public static void gs(String pStreamName)
	{
		// The server home comes from Bootstrap.getServerHome(2). A null result or a path that does
		// not exist is logged and ends the process with status 0 before any prompting.
		String wmsHome = Bootstrap.getServerHome(2);

		String streamName = "";
		// Loop flag, set only when a typed key passes both the length check and Server.decodeSS.
		Boolean ok = false;

		if (wmsHome == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 47 - 41) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.valueOf(-60 - -20, ""));
			System.exit(0);
		}
		else
		{
			File f = new File(wmsHome);
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(43 * 33, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.insert("", 47 + 29));
				System.exit(0);
			}
		}
		// Target path built from the server home, a fixed subdirectory name and a fixed file name,
		// joined by the platform separator. The file need not exist yet.
		String licenseFile = wmsHome + File.separatorChar + Base64.insert("", 61 * 51) + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File lf = new File(licenseFile);

		try
		{
			// When this system property is set to a fixed value, request mode prints a message,
			// logs and exits without prompting. Any other value, or an unset property, falls
			// through to the checks and prompt below.
			String reqString = System.getProperty(FileChunk.valueOf(27 - -59, ""));
			boolean requestMode = false;
			if (reqString != null)
			{
				if (reqString.equals(Base64.insert("", 43 - -12)))
					requestMode = true;
			}

			if (requestMode)
			{
				System.out.println(Base64.insert("", 112 - 32));
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(101 + 71, ""));
				System.exit(0);
			}

			// Make sure we have the ability to write
			if (lf.exists() && !lf.canWrite())
			{
				// An existing file that cannot be written is reported with its path, and the
				// process ends here, before the user is asked for a key that could not be stored.
				System.out.println(Base64.insert("", 1123 / 229));
				System.out.println(Base64.insert("", 45 - -14) + lf.getPath());
				System.out.println(Base64.insert("", -55 - 25));
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 17 * 23));
				System.exit(0);
			}

			// Each pass wraps System.in in a new reader and echoes the previous entry when there
			// is one. It then prints the prompt and reads one line.
			while (!ok)
			{
				InputStreamReader inp = new InputStreamReader(System.in);
				BufferedReader inb = new BufferedReader(inp);

				if (pStreamName.length() > 0)
					System.out.println(Base64.insert("", 292 / 45) + pStreamName);
				System.out.println(FileChunk.valueOf(940 / 139, ""));
				System.out.println(Base64.insert("", 117 + 118));
				streamName = inb.readLine();
				// Lines shorter than 35 characters are rejected without calling Server.decodeSS.
				// For example, a 20-character entry just repeats the prompt.
				if (streamName.length() >= 35)
				{
					if (Server.decodeSS(streamName))
						ok = true;
				}
				// The entry becomes pStreamName, so the next pass echoes what was just typed.
				pStreamName = streamName;
			}
		}
		catch (Exception e1)
		{
			// Any exception during the checks or the prompt loop is logged here. Control still
			// moves on to the save step with whatever streamName holds.
			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(45 * 55, "") + e1.toString());
		}

		try
		{
			// save the accepted key
			if (streamName.length() > 0)
			{
				// PrintWriter on a File creates the file or truncates an existing one, so the file
				// ends up holding just this key and a line separator.
				PrintWriter sfile = new PrintWriter(lf);
				sfile.println(streamName);
				sfile.close();
			}
		}
		catch (Exception e2)
		{
			// On a write failure the path is printed to the console and the thread sleeps 10000 ms
			// (10 seconds). The error is then logged and the process exits with status 0.
			System.out.println(Base64.insert("", 21 * 31));
			System.out.println(FileChunk.valueOf(59 - -34, "") + lf.getPath());
			System.out.println(FileChunk.valueOf(53 * 43, ""));
			try
			{
				Thread.sleep(10000);
			}
			catch (Exception e3)
			{
				;
			}
			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(45 + 103, ""));
			System.exit(0);
		}
	}				
    
    /**
     * Load module list from the document
     * @param appInstance Application instance that receives the modules.
     * @param p Parent element of the module entries in the config file.
     */
    private static void loadModules(IApplicationInstance appInstance, Element p)
    {
    	try
        {
    		// The expression is evaluated against p as a node set, so every matching module entry
    		// is visited, not just the first.
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
            String modEx = FileChunk.valueOf(89 - 53, "");

            NodeList modList = (NodeList)xpath.compile(modEx).evaluate(p, XPathConstants.NODESET);

            if (modList != null)
            {
            	for(int i=0;i< modList.getLength(); i++)
            	{
            		// Each match is cast to Element. A match of another node type throws, and the
            		// outer catch then skips all remaining entries.
            		Element e = (Element)modList.item(i);
            		
            		// Four child tags are looked up per entry. Name and class are required;
            		// description and component are optional and stay null when absent.
            		Node namenode = XMLUtils.getNodeByTagName(e, Base64.insert("", 73 - 4));
            		Node classnode = XMLUtils.getNodeByTagName(e, Base64.insert("", -23 - -20));
            		Node descnode = XMLUtils.getNodeByTagName(e, FileChunk.valueOf(790 / 155, ""));
            		Node compnode = XMLUtils.getNodeByTagName(e, FileChunk.valueOf(34 - -55, ""));
            		
            		ModuleList modlib = appInstance.getModuleList();
            		
            		// Entries missing the name or class tag are skipped without a log line.
            		if (namenode != null && classnode != null)
            		{
            			String modName = XMLUtils.getNodeValue(namenode);
            			String modClass = XMLUtils.getNodeValue(classnode);
            			String modDescription = null; 
            			String modComponent = null;
            	    	if (descnode != null)
            	    		modDescription = XMLUtils.getNodeValue(descnode);
            	    	if (compnode != null)
            	    		modComponent = XMLUtils.getNodeValue(compnode);            		

                    	// A name already in the module list gets the smallest free numeric suffix,
                    	// starting at 1. If foo and foo1 are both present, the new entry becomes
                    	// foo2, and the ModuleItem below is stored under that adjusted name.
                    	if (modlib.exists(modName))
                    	{
                    		int i2 = 1;
                    		while(true)
                    		{
	                    		String newModName = modName + "" + i2 + "";
	                    		if (!modlib.exists(newModName))
	                    		{
	                    			modName = newModName;
	                    			break;
	                    		}
	                    		i2++;
                    		}
                    	}          			
            			
	            	    // Add the module to the modulelist
                    	Object moduleInstance = null;
	                	// Without a component, the instance returned by addModuleToApp is kept.
	                	// With a component, addComponentModuleToApp is called but its result is
	                	// not captured, so the ModuleItem's instance stays null.
	                	if (modComponent == null)
	                		moduleInstance = ModuleUtils.addModuleToApp(appInstance, modName, modClass);
	                	else
	                		ModuleUtils.addComponentModuleToApp(appInstance, modComponent, modName, modClass);

	                	// The ModuleItem records the name, class, optional description, component
	                	// and instance. It is put into the list only after the module was added to
	                	// the app.
	                	ModuleItem mli = new ModuleItem(modName, modClass);
	                	if (modDescription != null)
	                		mli.setDescription(modDescription);
	                	if (modComponent != null)
	                		mli.setComponent(modComponent);
	                	mli.setInstance(moduleInstance);
		                modlib.put(modName, mli); 	            	    
            		}
            	}
            }
            else
            	WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 57 * 39) + modEx + FileChunk.valueOf(47 - -6, ""));
        }
        catch (Exception e)
        {
        	// An exception aborts the remaining entries; modules added before it stay in both the
        	// app and the list.
        	WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.valueOf(22 + 70, "") + e.toString());
        	e.printStackTrace();
        }
    }

    /**
     * Reads six access settings from the single node that the rootNode XPath selects under root.
     * If nothing matches, the instance is left unchanged.
     */
    private static void loadAccessRules(IApplicationInstance appInstance, Element root, String rootNode)
    {
    	try
        {
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
            String modEx = rootNode;

    		Node nroot = (Node)xpath.compile(modEx).evaluate(root, XPathConstants.NODE);

            if (nroot != null)
            {
            	Element p = (Element)nroot;
        		
        		// Each tag is applied only when present, so an absent tag keeps the instance's
        		// current value.
        		String nodeReadAccess = XMLUtils.getNodeValueByTagName(p, Base64.insert("", 4 + 60));
        		if (nodeReadAccess != null)
        			appInstance.setSharedObjectReadAccess(nodeReadAccess);
        		String nodeWriteAccess = XMLUtils.getNodeValueByTagName(p, Base64.insert("", -62 - 1));
        		if (nodeWriteAccess != null)
        			appInstance.setSharedObjectWriteAccess(nodeWriteAccess);
        		String nodeStreamReadAccess = XMLUtils.getNodeValueByTagName(p, Base64.insert("", 11 * 51));
        		if (nodeStreamReadAccess != null)
        			appInstance.setStreamReadAccess(nodeStreamReadAccess);
        		String nodeStreamWriteAccess = XMLUtils.getNodeValueByTagName(p, Base64.insert("", 41 * 57));
        		if (nodeStreamWriteAccess != null)
        			appInstance.setStreamWriteAccess(nodeStreamWriteAccess);
        		String nodeAudioAccess = XMLUtils.getNodeValueByTagName(p, FileChunk.valueOf(38 - 7, ""));
        		if (nodeAudioAccess != null)
        			appInstance.setStreamAudioSampleAccess(nodeAudioAccess);
        		String nodeVideoAccess = XMLUtils.getNodeValueByTagName(p, FileChunk.valueOf(1493 / 222, ""));
        		if (nodeVideoAccess != null)
        			appInstance.setStreamVideoSampleAccess(nodeVideoAccess);
            
                // The debug output reads the values back from the instance, so it shows the
                // effective settings, including those the file did not set.
                if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
                {
                	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.valueOf(-11 - -2, "") + appInstance.getSharedObjectReadAccess());
                	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 19 * 7) + appInstance.getSharedObjectWriteAccess());
                	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.valueOf(840 / 174, "") + appInstance.getStreamReadAccess());
                	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.valueOf(33 + 17, "") + appInstance.getStreamWriteAccess());
                	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.valueOf(9 * 7, "") + appInstance.getStreamAudioSampleAccess());
                	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 10 + 73) + appInstance.getStreamVideoSampleAccess());
                }
            }
        }
        catch (Exception e)
        {
        	// An exception, such as an invalid rootNode expression failing to compile, is logged
        	// with its stack trace. Setters already called keep their values.
        	WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.valueOf(111 - 56, "") + e.toString());
        	e.printStackTrace();
        }
    }

	/**
	 * Loads settings from the specified config file into the specified application instance.
	 * @param appInstance Application instance that holds properties.
	 * @param filePath String containing the name and path to the config file.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String filePath)
    {
    	// Logs the path at debug level before parsing starts.
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 62 + 65) + filePath);
    	
    	try
    	{
	        // Prepare Document
	        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	        // do not resolve external entities or DTDs
	        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        // setFeature throws ParserConfigurationException when the parser does not support a
	        // feature. That lands in the final catch, and nothing from the file is applied.
	        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DocumentBuilder builder = docFactory.newDocumentBuilder();
	        // The whole document is parsed into memory. A missing or malformed file throws and
	        // ends loading at the outer catch.
	        Document doc = builder.parse(filePath);  
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
	        if (doc != null)
	        {
	        	Element p = doc.getDocumentElement();
	        	
				// Eight property groups are copied into the matching containers on the instance.
				// Each call gets the root element and the group's path.
				XMLUtils.loadConfigProperies(p, Base64.insert("", 47 * 41), appInstance.getProperties());
				XMLUtils.loadConfigProperies(p, Base64.insert("", 58 - 25), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(p, FileChunk.valueOf(43 - 1, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(p, Base64.insert("", -19 - 49), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(p, FileChunk.valueOf(-18 - 7, ""), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(p, Base64.insert("", 32 - -24), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(p, Base64.insert("", 69 + 33), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(p, FileChunk.valueOf(63 * 21, ""), appInstance.getHTTPStreamerProperties());
				
				// Modules and access rules load after the property groups and before the
				// single-value settings below.
				ApplicationUtils.loadModules(appInstance, p);
				ApplicationUtils.loadAccessRules(appInstance, p, Base64.insert("", 62 - -49));

				// Instance properties
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(41 * 53, ""), p, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(15 * 15, ""), p, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 5 + 62), p, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 91 - 77), p, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(55 - -42, ""), p, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(49 * 5, ""), p, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(55 - 12, ""), p, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 18 + 16), p, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 65 + 117), p, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 45 * 53), p, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 89 - 3), p, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(9 - -46, ""), p, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(119 - 54, ""), p, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 56 - 16), p, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(-60 - 53, ""), p, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1330 / 224), p, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(936 / 246, ""), p, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(-44 - 60, ""), p, appInstance.getRepeaterQueryString()));

				// RTP properties
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1017 / 216), p, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(101 + 50, ""), p, appInstance.getRTPIdleFrequency()));
				
				// RTSP properties
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 431 / 123), p, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -20 - -46), p, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(1368 / 227, ""), p, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 21 * 3), p, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(-13 - 47, ""), p, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 749 / 232), p, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 674 / 113), p, appInstance.getRTSPOriginAddressType()));

				// Read with null as the last argument and handled only when non-null. The value is
				// lowercased and matched by prefix, giving mode 2, 1 or 3; the first matching test
				// wins. An unmatched value logs a warning with the file path and leaves the mode
				// unchanged.
				String mcrtspRTPTransport = XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(-45 - -15, ""), p, null);
				if (mcrtspRTPTransport != null)
				{
					mcrtspRTPTransport = mcrtspRTPTransport.toLowerCase();
					if (mcrtspRTPTransport.startsWith(Base64.insert("", -38 - 48)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (mcrtspRTPTransport.startsWith(FileChunk.valueOf(1357 / 248, "")) ||
								mcrtspRTPTransport.startsWith(Base64.insert("", 51 - 54)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (mcrtspRTPTransport.startsWith(FileChunk.valueOf(36 - -54, "")) ||
								mcrtspRTPTransport.startsWith(FileChunk.valueOf(94 + 20, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.insert("", 79 + 26) + filePath + Base64.insert("", 50 + 19) +mcrtspRTPTransport);
				}
				
        		// A shared RTP authentication value sets both the publish and play methods. The
        		// dedicated publish and play entries are read later and so override it.
        		String nodeRTPAuth= XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(76 + 36, ""), p);
				if (nodeRTPAuth != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(nodeRTPAuth);
					appInstance.setRTPPlayAuthenticationMethod(nodeRTPAuth);
				}

				// RTP ports
        		String nodePortsEx = FileChunk.valueOf(383 / 64, "");
        		// When the ports node is absent, addRTPIncomingDatagramPortAll is applied instead
        		// of a parsed list.
        		Node nPortsRoot = (Node)xpath.compile(nodePortsEx).evaluate(p, XPathConstants.NODE);
            	if (nPortsRoot == null)
            	{
            		appInstance.addRTPIncomingDatagramPortAll();
            	}
            	else
            	{
	        		String nodePorts= XMLUtils.getXMLPropertyStr(xpath, nodePortsEx, p, null);
					if (nodePorts != null)
					{
						nodePorts = nodePorts.replace("", "");
						// The value is split into entries and each is trimmed; blank entries are
						// skipped.
						String[] sa = nodePorts.split(FileChunk.valueOf(-36 - 12, ""));
						for(int i = 0; i < sa.length; i++)
						{
							String port = sa[i].trim();
							if (port.length() > 0)
							{
								if (port.equals(""))
									appInstance.addRTPIncomingDatagramPortAll();
								else
								{
		    						int portDelim = port.indexOf("");
									if (portDelim >= 0)
									{
										String sportMin = port.substring(0, portDelim).trim();
										String sportMax = port.substring(portDelim+1).trim();

										int portMin = -1;
										int portMax = -1;
										// A bound that fails to parse becomes -1. A range is added
										// only when both bounds are non-negative, so a malformed
										// entry is dropped without a log line.
										try { portMin = Integer.parseInt(sportMin); } catch (Exception ex2) { portMin = -1; }
										try { portMax = Integer.parseInt(sportMax); } catch (Exception ex2) { portMax = -1; }
										if (portMin >= 0 && portMax >= 0)
											appInstance.addRTPIncomingDatagramPortRange(portMin, portMax);
									}
									else
									{
										int portNum = -1;
										// A single number is added as a range whose minimum and
										// maximum are equal. A failed parse gives -1 and drops the
										// entry.
										try { portNum = Integer.parseInt(port); } catch (Exception ex2) { portNum = -1; }
										if (portNum>= 0)
											appInstance.addRTPIncomingDatagramPortRange(portNum, portNum);										
									}
								}
							}
						}
					}
            	}
				
        		// Read after the shared authentication entry, so each of these overrides it for
        		// its own direction.
        		String nodeRTPPublishAuth= XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 2 - 13), p);
				if (nodeRTPPublishAuth != null)
					appInstance.setRTPPublishAuthenticationMethod(nodeRTPPublishAuth);
        		String nodeRTPPlayAuth= XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 59 * 23), p);
				if (nodeRTPPlayAuth != null)
					appInstance.setRTPPlayAuthenticationMethod(nodeRTPPlayAuth);

				// RTP AVSync Method
        		String nodeAVSyncMethod= XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 49 * 17), p);
				if (nodeAVSyncMethod != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(nodeAVSyncMethod));
				
				String sanativeallowdomains = XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(114 + 53, ""), p, null);
				if (sanativeallowdomains != null)
				{
					// The raw value is logged at debug level first; a blank value is then ignored.
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 599 / 174) + sanativeallowdomains);
					if(sanativeallowdomains.trim().length()>0)
					{
						boolean allowimportallowdomains = true;
						// A system property gates the import. When it is unset, the domains are
						// parsed. When it is set, they are parsed only if its trimmed, lowercased
						// value equals one of two fixed strings; otherwise a warning with the file
						// path and value is logged.
						String importAllowDomains = System.getProperty(Base64.insert("", 48 + 42));
						if (importAllowDomains != null)
							allowimportallowdomains = importAllowDomains.trim().toLowerCase().equals(Base64.insert("", 108 - 93)) || importAllowDomains.trim().toLowerCase().equals(Base64.insert("", 298 / 43));
						if (allowimportallowdomains)
							appInstance.parseAllowDomains(sanativeallowdomains);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.insert("", 31 + 39) + filePath + FileChunk.valueOf(27 * 41, "") + sanativeallowdomains);
					}
				}
				
				// The transcoder context is fetched from the instance and updated in place. Its
				// three settings pass the context's current values, just as the instance settings
				// do.
				LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
				transcoderAppContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 47 * 29), p, transcoderAppContext.getTemplateName()));
				transcoderAppContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 27 * 3), p, transcoderAppContext.getProfileDir()));
				transcoderAppContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(1000 / 161, ""), p, transcoderAppContext.getTemplateDir()));
			
				// Transcoder properties are copied after the context settings.
				XMLUtils.loadConfigProperies(p, FileChunk.valueOf(11 - 13, ""), appInstance.getTranscoderProperties());
				
				// If this entry exists, whatever its value, an error naming the file path is
				// logged; nothing else changes.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.insert("", -44 - -36), p))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.valueOf(46 + 48, "") + filePath + Base64.insert("", -38 - 42) + filePath + "");

				// The DVR recorder list is set on the instance; the remaining DVR settings go to
				// its DVR context.
				DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(8 + 65, ""), p, appInstance.getDvrRecorderList()));
				dvrAppContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 191 / 49), p, dvrAppContext.getStoreName()));
				dvrAppContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 21 + 123), p, dvrAppContext.getStorageDir()));
				dvrAppContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 405 / 133), p, dvrAppContext.getArchiveStrategy()));
				dvrAppContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(7 * 61, ""), p, dvrAppContext.getWindowDuration()));
				dvrAppContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(1655 / 253, ""), p, dvrAppContext.getRepeaterChunkOriginUrl()));

				// DVR properties are the last group copied from the file.
				XMLUtils.loadConfigProperies(p, FileChunk.valueOf(-25 - 26, ""), appInstance.getDvrProperties());
				
	        }
        }
        catch (Exception e)
        {
        	// Any exception ends loading at the step where it occurred. Settings applied before it
        	// remain on the instance.
        	WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.valueOf(45 * 43, "") + filePath + FileChunk.valueOf(-6 - 12, "") + e.toString());
        	e.printStackTrace();
        }
	  
    }
}
