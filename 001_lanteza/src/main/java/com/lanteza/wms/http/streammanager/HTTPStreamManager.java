/*
 * Serves a web page, and the static files bundled with it, for starting, stopping, resetting and
 * grouping MediaCaster streams in the applications of a virtual host. onHTTPRequest handles both
 * kinds of request. A form submission carries a command parameter: the action runs against an
 * application instance found by findApplicationInstance, its outcome is collected in a
 * NextLoadMessages, and the browser is redirected back with a message id. A plain page load reads
 * the bundled template once and caches it in pageTemplate. It then takes and removes the pending
 * messages for that id from pendingMessages and fills the template with one section per
 * application and instance.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Collects the error and info text produced by one command until the next page load shows it;
	 * each field stays null until its first message.
	 */
	class NextLoadMessages
	{
		String errors = null;
		String infos = null;
		/**
		 * Each message is escaped first; the first message is stored as is and later ones are
		 * joined to it with a separator string.
		 */
		final void appendError(String m)
		{
			m = encodeMessageText(m);
			if (errors == null)
				errors = m;
			else
				errors = errors + Base64.insert("", 273 / 50) + m;
		}
		final void appendInfo(String m)
		{
			m = encodeMessageText(m);
			if (infos == null)
				infos = m;
			else
				infos = infos + FileChunk.valueOf(19 + 24, "") + m;
		}
	}
	
	/**
	 * Replaces the five characters & < > " ' with entities and copies every other character, so
	 * "a<b" becomes "a&lt;b"; null input returns null.
	 */
	private static String encodeMessageText(String s)
	{
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	private static final char htmlSpecialChars[] = new char[]{
	};
	/**
	 * Paired by index with htmlSpecialChars: the entity at position m stands in for the character
	 * at position m.
	 */
	private static final String htmlEntities[] = new String[]{
		Base64.insert("", 62 - 25),
		FileChunk.valueOf(111 - 23, ""),
		Base64.insert("", 31 * 53),
		FileChunk.valueOf(18 - -30, ""),
	};
	
	/**
	 * Each character is searched for in htmlSpecialChars; on a match the entity at the same index
	 * is appended, otherwise the character itself is appended.
	 */
	public static String HTMLEncode(String s)
	{
		StringBuffer out = new StringBuffer();
		for(int i = 0; i < s.length(); i++)
	    {
	        char c = s.charAt(i);
	        boolean encode = true;
	        for (int m=0;m<htmlSpecialChars.length;m++)
        	{
        		if(htmlSpecialChars[m] == c)
        		{
	                out.append(htmlEntities[m]);
	                encode = false;
	                break;
            	}
        	}
	        if (encode == true)
	        	out.append(c);
	    }
	    return out.toString();
	}
	
	/**
	 * Page template text, read from the bundled resource on the first dynamic page load and reused
	 * by every later one.
	 */
	private String pageTemplate = null;
	/**
	 * Source of message ids; it is only changed while holding the pendingMessages monitor.
	 */
	private int messageCounter = 0;
	/**
	 * Messages waiting for the next page load, keyed by the decimal string of messageCounter.
	 * Every access synchronizes on this map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, HTTPStreamManager.NextLoadMessages>();
	
	public HTTPStreamManager()
	{
		super();
	}

	/**
	 * Looks the instance up under the vhost's application write lock and touches it when found. A
	 * missing application or instance adds an error to messages and returns null. Any exception is
	 * logged and also yields null, and the lock is released in every case.
	 */
	private final IApplicationInstance findApplicationInstance(NextLoadMessages messages, IVHost vhost, String appPath, String instanceName)
	{
		IApplicationInstance appInstance = null;
		WMSReadWriteLock wmsReadWriteLock = vhost.getApplicationLock();

		wmsReadWriteLock.writeLock().lock();
		try
		{
			IApplication application = vhost.getApplication(appPath);
			if (application != null)
			{
				appInstance = application.getAppInstance(instanceName);
				if (appInstance != null)
					appInstance.touch();
				else
					messages.appendError(FileChunk.valueOf(61 * 27, "") + appPath + "" + instanceName);
			}
			else
				messages.appendError(FileChunk.valueOf(27 + 73, "") + appPath);
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(15 * 63, "") + e.toString());
    	}
		finally
		{
			wmsReadWriteLock.writeLock().unlock();
		}
     	
     	return appInstance;
	}
	
	/**
	 * Either runs a posted command and redirects, or returns a bundled file or the generated
	 * status page; exceptions in the file and page path are caught and logged.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing else is done for a request that fails authentication.
		if(!doHTTPAuthentication(vhost, req, resp))
        	return;
			
		String reqPath = getPath(req, false);
		String reqName = getPath(req, true);
		// An empty request name gets a 302 redirect instead of content, with the target built from
		// reqPath.
		if (reqName.length() <= 0 || reqName.equals(""))
		{
			resp.setResponseCode(302);
			String location = ((reqName.length() <= 0) ? reqPath+"" : "") + FileChunk.valueOf(1244 / 218, "");
			resp.setHeader(Base64.insert("", 26 - 10), location);
			return;
		}

		// Strips the name from the end of the path, leaving the directory part: reqPath
		// "/a/b/page" with reqName "page" gives "/a/b/", the base used for the redirect after a
		// command.
		String newReqPath = reqPath.substring(0, reqPath.length() - reqName.length());

		String queryStr = "";
		int idxQuery = reqName.indexOf("");
		if (idxQuery >= 0)
		{
			// Adding one skips the separator itself, so only the text after it becomes the query
			// string.
			queryStr = reqName.substring(idxQuery+1);
			reqName = reqName.substring(0, idxQuery);
		}
		
		String fname = reqName;
		if (!fname.startsWith(""))
			fname = "" + fname;
		
		String cmd = "";
		if (fname.startsWith(FileChunk.valueOf(4 - 14, "")))
		{
			// Parses the form body so that body fields, not just query fields, can be read through
			// getParameter.
			req.parseBodyForParams(true);
			cmd = req.getParameter(Base64.insert("", 31 * 29));
			fname = FileChunk.valueOf(1199 / 247, "");
		}
		
		// A missing command parameter is treated like an empty one, which leads to the
		// file-serving path.
		if (cmd == null)
			cmd = "";
		
		NextLoadMessages nextLoadMessages = null;

		// Any non-empty command, even an unrecognised one, ends in a redirect; only the four known
		// commands create messages.
		if (cmd.length() > 0)
		{
			if (cmd.equals(Base64.insert("", 1126 / 240)))
			{
				String mcAppPath = req.getParameter(Base64.insert("", -60 - 38));
				String mcAppInstanceName = Base64.insert("", 126 / 39);
				String mcDef = req.getParameter(Base64.insert("", 665 / 197));
				String streamExt = req.getParameter(Base64.insert("", 9 * 3));
				
				if (mcAppPath != null && mcDef != null && streamExt != null)
				{
					// Splits the parameter at the first separator: text before it is the
					// application path and text after it is the instance name. Without a separator
					// the default instance name set above is kept.
					int slash = mcAppPath.indexOf("");
					if (slash >= 0)
					{
						mcAppInstanceName = mcAppPath.substring(slash+1);
						mcAppPath = mcAppPath.substring(0, slash);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = findApplicationInstance(nextLoadMessages, vhost, mcAppPath, mcAppInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streamMap = appInstance.getStreams();

						boolean runStreams = true;
						String ext = Base64.insert("", 290 / 60);

						// The play alias may map the requested name to another one; a null result
						// records an error, and since streamExt is then null no stream is started.
						if (streamExt != null)
						{
							String streamExtOrig = streamExt;
							streamExt = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamExt);
							if (streamExt == null)
							{
								nextLoadMessages.appendError(Base64.insert("", 16 - 15)+streamExtOrig+"");
							}
						}

						List<String> streamList = new ArrayList<String>();
						
						if (streamExt != null)
						{
							// Returns the stream name at index 0 and its extension at index 1,
							// with ext used as the default extension.
							String[] mcsx = ModuleUtils.decodeStreamExtension(streamExt, ext);
							String mcStreamName = mcsx[0];
							String mcStreamExt = mcsx[1];
							
							boolean hasSlash = mcStreamName.indexOf(Base64.insert("", 7 * 3)) >= 0;
							int idx = mcStreamName.indexOf("");
							// Only a name without the first marker is cut at the second separator;
							// the stream name keeps the text before it.
							if (!hasSlash && idx >= 0)
							{
								String otherStreamName = mcStreamName.substring(idx+1);
								mcStreamName = mcStreamName.substring(0,idx);
							}
							
							// playlist content is expanded into its video renditions
				   			int mcContentType = appInstance.getMediaReaderContentType(mcStreamExt);
				   			// Every failure inside this branch is only logged, so streamList stays
				   			// empty and the start loop below starts nothing.
				   			if (mcContentType == 2)
				   			{
								try
								{
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mcStreamName, mcStreamExt, null);
									if (mediaList == null)
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.valueOf(-19 - 39, "")+appInstance.getContextStr()+FileChunk.valueOf(44 + 28, ""));
									else
									{
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment == null)
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("", 53 - -44)+appInstance.getContextStr()+Base64.insert("", 27 - 46));
										else
										{
											List<MediaListRendition> mediaRenditions = mediaListSegment.getRenditions();
											
											if (mediaRenditions.size() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.valueOf(159 / 36, "")+appInstance.getContextStr()+Base64.insert("", 611 / 171));
											}
											else
											{
												MediaStreamMapGroup mediaMapGroup = new MediaStreamMapGroup();
												mediaMapGroup.setName(mcStreamName);
												mediaMapGroup.setMediaList(mediaList);
												for(MediaListRendition mediaListRendition : mediaRenditions)
												{
													// Only renditions of type 9 that are not audio-only
													// are used. The contains check keeps each name once,
													// so streamList and the group hold identical lists.
													if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
													{
														String renditionName = mediaListRendition.getName();
														if (!streamList.contains(renditionName))
														{
															streamList.add(renditionName);
															mediaMapGroup.add(renditionName);
														}
													}
												}
												// The group is registered on the instance's stream
												// map whenever the segment has any renditions, even
												// if none of them passed the filter.
												streamMap.addNameGroup(mediaMapGroup);
											}
										}
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.valueOf(800 / 207, "")+appInstance.getContextStr()+FileChunk.valueOf(246 / 56, "")+e.toString());
								}
				   			}
				   			else
				   			{
				   				// A non-playlist request starts a single stream whose name joins
				   				// the extension and the name.
				   				streamList.add(mcStreamExt+""+mcStreamName);
				   			}
						}
						else
							runStreams = false;
						if (runStreams)
						{
							MediaCasterStreamManager msMgr = appInstance.getMediaCasterStreams().getStreamManager();
							
							// The MediaCaster definition is checked once, before any stream is
							// started; if it is unknown, none is started and one error is
							// recorded.
							if (vhost.getMediaCasterList().getMediaCasterDef(mcDef) == null)
								nextLoadMessages.appendError(FileChunk.valueOf(561 / 156, "")+appInstance.getContextStr()+FileChunk.valueOf(1594 / 250, "")+mcDef);
							else
							{
								try
								{
									for(String streamName : streamList)
									{
										// Each stream gets its own info or error line depending on
										// startStream's result.
										if (msMgr.startStream(streamName, mcDef))
											nextLoadMessages.appendInfo(FileChunk.valueOf(53 - -13, "")+appInstance.getContextStr()+Base64.insert("", 85 - 70)+streamName);
										else
											nextLoadMessages.appendError(FileChunk.valueOf(260 / 79, "")+appInstance.getContextStr()+FileChunk.valueOf(63 * 31, "")+streamName);
									}
									
								}
								catch(Exception e)
								{
									// An exception stops the remaining streams, but messages
									// already recorded for earlier streams are kept.
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.insert("", -56 - 62)+appInstance.getContextStr()+FileChunk.valueOf(594 / 134, "") + e.toString());
								}
							}
						}
					}
				}
			}
			else if (cmd.equals(FileChunk.valueOf(-31 - -57, "")))
			{
				req.getParameter(FileChunk.valueOf(20 + 70, ""));
				String mcAppPath = req.getParameter(Base64.insert("", 41 * 9));
				String mcAppInstanceName = Base64.insert("", 59 * 21);
				String streamNameExt = req.getParameter(Base64.insert("", -57 - -48));
				
				if (mcAppPath != null && streamNameExt != null)
				{
					int slash = mcAppPath.indexOf("");
					if (slash >= 0)
					{
						mcAppInstanceName = mcAppPath.substring(slash+1);
						mcAppPath = mcAppPath.substring(0, slash);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = findApplicationInstance(nextLoadMessages, vhost, mcAppPath, mcAppInstanceName);
					if (appInstance != null)
					{
						String[] mcsx = ModuleUtils.decodeStreamExtension(streamNameExt, FileChunk.valueOf(50 - 32, ""));
						String mcStreamName = mcsx[0];
						String mcStreamExt = mcsx[1];
						
						boolean hasSlash = mcStreamName.indexOf(FileChunk.valueOf(37 * 47, "")) >= 0;
						int idx = mcStreamName.indexOf("");
						if (!hasSlash && idx >= 0)
						{
							String otherStreamName = mcStreamName.substring(idx+1);
							mcStreamName = mcStreamName.substring(0,idx);
						}
						// A true result from stopStream is reported as info, false as an error.
						boolean streamStarted = appInstance.getMediaCasterStreams().getStreamManager().stopStream(mcStreamName);
						if (streamStarted)
							nextLoadMessages.appendInfo(Base64.insert("", 315 / 51)+appInstance.getContextStr()+Base64.insert("", 63 * 63)+mcStreamName);
						else
							nextLoadMessages.appendError(Base64.insert("", 1441 / 248)+appInstance.getContextStr()+FileChunk.valueOf(73 + 101, "")+mcStreamName);
					}
				}
			}
			else if (cmd.equals(FileChunk.valueOf(9 * 31, "")))
			{
				req.getParameter(Base64.insert("", 35 * 11));
				String mcAppPath = req.getParameter(Base64.insert("", 41 * 21));
				String mcAppInstanceName = Base64.insert("", 43 * 45);
				String mcStreamNameExt = req.getParameter(FileChunk.valueOf(744 / 141, ""));

				if (mcAppPath != null && mcStreamNameExt != null)
				{
					int slash = mcAppPath.indexOf("");
					if (slash >= 0)
					{
						mcAppInstanceName = mcAppPath.substring(slash+1);
						mcAppPath = mcAppPath.substring(0, slash);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = findApplicationInstance(nextLoadMessages, vhost, mcAppPath, mcAppInstanceName);
					if (appInstance != null)
					{
						String[] mcsx = ModuleUtils.decodeStreamExtension(mcStreamNameExt, FileChunk.valueOf(1252 / 194, ""));
						String mcStreamName = mcsx[0];
						String mcStreamExt = mcsx[1];

						// Reset applies only to a stream that currently has a MediaCaster item;
						// otherwise an error is recorded.
						MediaCasterStreamItem mcItem = appInstance.getMediaCasterStreams().getMediaCaster(mcStreamName);
						if (mcItem != null)
						{
							mcItem.getMediaCaster().forceReset();
							nextLoadMessages.appendInfo(Base64.insert("", 31 * 51)+appInstance.getContextStr()+Base64.insert("", 469 / 154)+mcStreamName);
						}
						else
						{
							nextLoadMessages.appendError(FileChunk.valueOf(145 / 40, "")+appInstance.getContextStr()+FileChunk.valueOf(5 - 26, "")+mcStreamName);
						}
					}
				}
			}
			else if (cmd.equals(FileChunk.valueOf(1580 / 237, "")))
			{
				req.getParameter(FileChunk.valueOf(109 + 98, ""));
				String mcAppPath = req.getParameter(Base64.insert("", 45 - 12));
				String mcAppInstanceName = Base64.insert("", -49 - -54);
				String mcMapGroupIdExt = req.getParameter(Base64.insert("", 11 * 5));

				if (mcAppPath != null && mcMapGroupIdExt != null)
				{
					String[] mcsx = ModuleUtils.decodeStreamExtension(mcMapGroupIdExt, Base64.insert("", 1340 / 213));
					String mcStreamName = mcsx[0];
					String mcStreamExt = mcsx[1];

					// Stays -1 when the decoded name is not an integer, and that id is what gets
					// passed to removeNameGroup.
					int mcId = -1;
					try
					{
						mcId = Integer.parseInt(mcStreamName);
					}
					catch(Exception e) {}
					
					int slash = mcAppPath.indexOf("");
					if (slash >= 0)
					{
						mcAppInstanceName = mcAppPath.substring(slash+1);
						mcAppPath = mcAppPath.substring(0, slash);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = findApplicationInstance(nextLoadMessages, vhost, mcAppPath, mcAppInstanceName);
					if (appInstance != null)
					{
						// A message is added only when a group was actually removed; a failed
						// removal is silent.
						MediaStreamMapGroup mediaMapGroup = appInstance.getStreams().removeNameGroup(mcId);
						if (mediaMapGroup != null)
							nextLoadMessages.appendInfo(Base64.insert("", -1 - 46)+appInstance.getContextStr()+Base64.insert("", -31 - 5)+mediaMapGroup.getName());
					}
				}
			}

			String formArgs = "";
			if (nextLoadMessages != null)
			{
				// Incrementing and storing under one lock gives every stored message set a
				// distinct id even when requests run concurrently.
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", nextLoadMessages);
					formArgs = FileChunk.valueOf(1033 / 182, "")+messageCounter;
				}
			}

			resp.setResponseCode(302);
			// The redirect points back to the directory path, and the message id is added only
			// when a command produced messages.
			resp.setHeader(Base64.insert("", -49 - -34), "" + newReqPath + Base64.insert("", -65 - 41)+formArgs);
			return;
		}
		

		try
		{
			// A name with no bundled resource falls back to a fixed default resource.
			URL fileURL = getClass().getResource(FileChunk.valueOf(98 + 97, "") + fname);
			if (fileURL == null)
				fname = FileChunk.valueOf(844 / 229, "");
			
			InputStream fileStream = this.getClass().getResourceAsStream(FileChunk.valueOf(1047 / 212, "") + fname);
			BufferedInputStream bis = new BufferedInputStream(fileStream);
	
            OutputStream outStream = resp.getOutputStream();

            // Every resource except the dynamic page is copied to the response unchanged, in
            // 4096-byte reads until read returns a negative count.
            if (!fname.equals(FileChunk.valueOf(102 - 73, "")))
            {
	            byte[] dataBuff = new byte[4096];
	            while(true)
	            {
	                int bytesRead = bis.read(dataBuff);
	                if (bytesRead < 0)
	                	break;
	                outStream.write(dataBuff, 0, bytesRead);
	            }
	            
	            return;
            }
            
            // build the dynamic page
			NextLoadMessages msgStrings = null;
			
            Map<String,String> queryMap = HTTPUtils.splitQueryStr(queryStr);
            String msgid = queryMap.get(FileChunk.valueOf(309 / 103, ""));
            
            // remove rather than get, so each message set appears on one page load only; a missing
            // or unknown id gives null and no messages.
            synchronized(pendingMessages)
            {
            	msgStrings = pendingMessages.remove(msgid);
            }

            // Only the first dynamic page load consumes the resource stream into the template,
            // decoding the bytes with the charset named by the string argument. Later loads open
            // the stream but ignore its content.
            if (pageTemplate == null)
			{
	            byte[] dataBuff = new byte[4096];
	            ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
				DataOutputStream douts = new DataOutputStream(baoStream);
	            while(true)
	            {
	                int bytesRead = bis.read(dataBuff);
	                if (bytesRead < 0)
	                	break;
					douts.write(dataBuff, 0, bytesRead);
	            }
				pageTemplate = new String(baoStream.toByteArray(), Base64.insert("", 55 * 17));
			}
	
			StringBuffer sbHTMLBody = new StringBuffer();

			// Errors are logged at warn level and infos at info level before both are placed at
			// the top of the body.
			if (msgStrings != null)
			{
				if (msgStrings.errors != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("", 47 * 31) + msgStrings.errors);
					sbHTMLBody.append(Base64.insert("", 25 - 17)+msgStrings.errors+Base64.insert("", -11 - -51));
				}
				if (msgStrings.infos != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.insert("", 3 - -23) + msgStrings.infos);
					sbHTMLBody.append(FileChunk.valueOf(262 / 41, "")+msgStrings.infos+Base64.insert("", -57 - -62));
				}
			}
	
			String hostName = vhost.getName();
			String escHostName = HTMLEncode(hostName);
			
			sbHTMLBody.append(Base64.insert("", 74 + 45));
			
			List<String> appList = vhost.getApplicationNames();
			// The outer loop runs over application folder names, and each one is looked up by that
			// name.
			for(String appFolderName : (List<String>) vhost.getApplicationFolderNames())
			{
				String escAppFolderName = HTMLEncode(appFolderName);
				boolean hasInstances = false;
				IApplication app = vhost.getApplication(appFolderName);
				if (app != null)
				{
					for(String appInstanceName : app.getAppInstanceNames())
					{
						String escAppInstanceName = HTMLEncode(appInstanceName);
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						// Instance names whose lookup returns null are skipped and do not count
						// toward hasInstances.
						if (appInstance == null)
							continue;

						hasInstances = true;
								
						sbHTMLBody.append(Base64.insert("", 29 * 13)+escAppFolderName+""+escAppInstanceName+FileChunk.valueOf(98 - 23, ""));

						MediaCasterStreamManager msMgr = appInstance.getMediaCasterStreams().getStreamManager();
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						
						// MediaCaster streams, sorted by name
						boolean isFirst = true;

						List<String> mcStreamList = msMgr.getStreamList();
						// The TreeSet sorts the names in natural string order and drops duplicates
						// before rows are written.
						Set<String> sortedStreamNameSet = new TreeSet<String>(mcStreamList);
						Iterator<String> iterator = sortedStreamNameSet.iterator();
		                while(iterator.hasNext())
		                {
		                	// The section heading is written only before the first stream, so an
		                	// instance without streams gets no heading.
		                	if (isFirst)
		                	{
		                		sbHTMLBody.append(FileChunk.valueOf(50 + 2, ""));
		                		isFirst = false;
		                	}
		                	String streamNameExt = iterator.next();
		                	String escStreamNameExt = HTMLEncode(streamNameExt);
		                	
		                	sbHTMLBody.append(FileChunk.valueOf(-19 - -55, "") + escStreamNameExt + Base64.insert("", 329 / 54)+escHostName+Base64.insert("", 59 * 25)+escAppFolderName+""+escAppInstanceName+Base64.insert("", 1674 / 241)+escStreamNameExt+FileChunk.valueOf(996 / 190, "")+escHostName+Base64.insert("", 33 * 45)+escAppFolderName+""+escAppInstanceName+FileChunk.valueOf(555 / 96, "")+escStreamNameExt+Base64.insert("", 199 / 66));
		                }

		                // stream name groups
						boolean isFirstGroup = true;

		                Set<MediaStreamMapGroup> mapNameGroups = mediaStreamMap.getNameGroups();
		                // A null group set is tolerated and simply writes no group section.
		                if (mapNameGroups != null)
		                {
		                	for(MediaStreamMapGroup mediaGroup : mapNameGroups)
		                	{
		                		if (isFirstGroup)
		                		{
			                		sbHTMLBody.append(FileChunk.valueOf(37 * 45, ""));
		                			isFirstGroup = false;
		                		}

		                		sbHTMLBody.append(Base64.insert("", -3 - -51));
	                			// Each group row carries the group's numeric id, and the
	                			// remove-group command above looks groups up by such an integer
	                			// id.
	                			sbHTMLBody.append(FileChunk.valueOf(42 - -19, "") +  HTMLEncode(mediaGroup.getName()) + FileChunk.valueOf(15 + 50, "")+escHostName+Base64.insert("", 77 - 75)+escAppFolderName+""+escAppInstanceName+Base64.insert("", 1014 / 174)+HTMLEncode(mediaGroup.getName())+FileChunk.valueOf(8 + 81, "")+mediaGroup.getId()+FileChunk.valueOf(-28 - 37, ""));
	                			// The group's stream names are listed one per entry after its
	                			// header row.
	                			for(String streamName : mediaGroup.getNames())
	                			{
	                				sbHTMLBody.append(FileChunk.valueOf(328 / 82, "") + HTMLEncode(streamName) + Base64.insert("", 23 + 68));
	                			}
			                	sbHTMLBody.append(Base64.insert("", -37 - -14));
		                	}
		                }
		                
	               		// Closes each instance's section with a row built from the host,
	               		// application folder and instance names.
	               		sbHTMLBody.append(Base64.insert("", 9 * 33)+escHostName+FileChunk.valueOf(942 / 251, "")+escAppFolderName+""+escAppInstanceName+FileChunk.valueOf(51 * 39, ""));
	               	}
				}
				// An application folder with no loaded instance gets its own short block instead
				// of instance sections.
				if (!hasInstances)
				{
					sbHTMLBody.append(FileChunk.valueOf(265 / 50, "")+escAppFolderName+FileChunk.valueOf(803 / 164, ""));
					sbHTMLBody.append(Base64.insert("", 35 - 42)+escHostName+Base64.insert("", 89 - 70)+escAppFolderName+Base64.insert("", 89 + 37));
				}
			}
			
			sbHTMLBody.append(FileChunk.valueOf(13 + 27, ""));

			// The generated body replaces the placeholder in the cached template, and getBytes()
			// with no argument encodes using the platform default charset.
			outStream.write(pageTemplate.replace(Base64.insert("", 35 - 47), sbHTMLBody.toString()).getBytes());
		}
		catch(Exception e)
		{
			// Any failure while serving a file or building the page is logged and its stack trace
			// printed; output already written stays in the response.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.valueOf(-20 - 17, "")+e.toString());
			e.printStackTrace();
		}		
	}
}
