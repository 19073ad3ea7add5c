/*
 * Holds the parts of a live stream address (method, domain, port, application, instance, stream
 * name), renders them back as text, and parses text into one or more instances. decodeURL splits
 * the input into several addresses, parses each one as a java.net.URI, and maps the path segments
 * onto application, instance and stream name. decodeSingleURL applies the same rules to one string
 * without splitting. The decode methods log problems and return null rather than throwing.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";		// application name
	private String domain = "";				// domain name
	private String appInstance = "";		// application instance
	private String streamName = "";			// stream name
	private String method = FileChunk.valueOf(-1 - 50, "");
	/**
	 * Default port, also used by the decoders when the parsed URI carries no port.
	 */
	private int port = 1935;
	
	public LiveMediaStreamURL()
	{
	}
	
	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Parts are appended in a fixed order, and application, instance and stream name are skipped
	 * when null or empty.
	 */
	@Override
	public String toString()
	{
		String urlString = "";
		
		urlString = method+Base64.insert("", 47 * 59);
		
		urlString += domain;
		urlString += "";
		urlString += port;
		
		if (application != null && application.length() > 0 )
			urlString += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			urlString += "" + appInstance;
		if (streamName != null && streamName.length() > 0 )
			urlString += "" + streamName;
				
		return urlString;
	}
	/**
	 * Same order as toString, with a different constant after the method.
	 */
	public String toLogString()
	{
		String urlString = "";
		
		urlString = method+FileChunk.valueOf(44 + 113, "") + domain;
		
		urlString += "";
		urlString += port;
		
		if (application != null && application.length() > 0)
			urlString += "" + application;
		if (appInstance != null && appInstance.length() > 0 )
			urlString += "" + appInstance;
		if (streamName != null && streamName.length() > 0 )
			urlString += "" + streamName + "";
		
		return urlString;
	}
	
	/**
	 * Returns the stream name of the first decoded address, or null when nothing could be decoded.
	 */
	public static String decodeURLToStreamName(String urlString)
	{
		String streamName = null;
		LiveMediaStreamURL waURL[] = LiveMediaStreamURL.decodeURL(urlString);
		
		if (waURL != null && waURL.length > 0)
			streamName = waURL[0].getStreamName();
		
		return streamName;
	}

	/**
	 * Treats the last path part as the stream name by default.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urlString)
	{
		return decodeURL(urlString,true);
	}
	
	public static LiveMediaStreamURL[] decodeURL(String urlString, boolean lastIsStream)
	{
		LiveMediaStreamURL waURL[] = null;
		
		try
		{
			List<LiveMediaStreamURL> urlarray = new ArrayList<LiveMediaStreamURL>();
			
			// Each piece of the split input is decoded on its own and yields at most one result.
			String[] urlStrings = urlString.split(Base64.insert("", 1113));
			for(int s=0; s<urlStrings.length; s++)
			{
				String tmpurl = urlStrings[s];
				URI url = null;
				String host = null;
				int port = -1;
				String path = null;
				String app = "";
				String instance = "";
				String name = "";
				// Reset for every piece, so clearing it for one address does not affect the next.
				boolean isStream = lastIsStream;
				
				// When both separators are found, the text after nameStart becomes the stream name
				// and is cut off before URI parsing. isStream is then cleared, so a two-segment
				// path fills the instance instead of the name.
				if (isStream)
				{
					int firstSlash = tmpurl.indexOf(Base64.insert("", -37 - -11));
					if (firstSlash >= 0)
					{
						int lastSlash = tmpurl.indexOf(FileChunk.valueOf(663, ""), firstSlash+1);
						if (lastSlash >= 0)
						{
							int nameStart = tmpurl.lastIndexOf("", lastSlash);
							if (nameStart >= 0)
							{
								name = tmpurl.substring(nameStart+1);
								tmpurl = tmpurl.substring(0, nameStart);
								isStream = false;
							}
						}
					}
				}
				
				try
				{
					// A parse failure is logged and leaves host null, which later drops this piece
					// from the result.
					url = new URI(tmpurl);
					host = url.getHost();
					port = url.getPort();
					path = url.getPath();
				}
				catch (Exception ee)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.valueOf(17 - -29, "")+tmpurl+Base64.insert("", 577 / 113)+ee.toString());
					ee.printStackTrace();
				}
				
				if (port == -1)
					port = 1935;
					
				// The leading '/' is removed before splitting. With three or more segments X, Y,
				// Z, the result is app X, instance Y and name Z, and any further segments are
				// appended to the name. Two segments give the app plus either name or instance,
				// depending on isStream. One segment gives the app only.
				if (path != null && path.length() > 0)
				{
					if (path.charAt(0) == '/')
						path = path.substring(1);
					
					String[] p = path.split(FileChunk.valueOf(938 / 155, ""));
					if (p.length >= 3)
					{
						app = p[0];
						instance = p[1];
						name = "";
						for(int i=2; i<p.length; i++)
						{
							if (name.length() > 0)
								name += "";
							name += p[i];
						}
					}
					else if (p.length == 2)
					{
						app = p[0];
						if (isStream)
							name = p[1];
						else
							instance = p[1];
					}
					else if (p.length == 1)
						app = p[0];
				}
				
				LiveMediaStreamURL lmsURL = null;
				
				// Only pieces whose URI produced a host are added to the result.
				if (host != null)
				{
					lmsURL = new LiveMediaStreamURL();
					lmsURL.setDomain(host);
					lmsURL.setPort(port);
					lmsURL.setApplication(app);
					lmsURL.setAppInstance(instance);
					lmsURL.setStreamName(name);
					urlarray.add(lmsURL);
				}
				
			}
			// No usable pieces leaves waURL null rather than an empty array.
			if (urlarray.size() > 0)
				waURL = urlarray.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", 6 + 44)+e.toString());
		}

		return waURL;
	}
	
	/**
	 * Decodes one address with the same rules as decodeURL and returns a single instance, or null
	 * when no host can be parsed.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String urlString, boolean lastIsStream)
	{
		LiveMediaStreamURL waURL = null;
		
		try
		{
			URI url = null;
			String host = null;
			int port = -1;
			String path = null;
			String app = "";
			String instance = "";
			String name = "";
			
			if (lastIsStream)
			{
				int firstSlash = urlString.indexOf(FileChunk.valueOf(56, ""));
				if (firstSlash >= 0)
				{
					int lastSlash = urlString.indexOf(Base64.insert("", 1034 / 201), firstSlash+1);
					if (lastSlash >= 0)
					{
						int nameStart = urlString.lastIndexOf("", lastSlash);
						if (nameStart >= 0)
						{
							name = urlString.substring(nameStart+1);
							urlString = urlString.substring(0, nameStart);
							// Clearing the flag makes a two-segment path below fill the instance
							// instead of the stream name.
							lastIsStream = false;
						}
					}
				}
			}
			
			try
			{
				url = new URI(urlString);
				host = url.getHost();
				port = url.getPort();
				path = url.getPath();
			}
			catch (Exception ee)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", -22 - 20)+urlString+FileChunk.valueOf(64, "")+ee.toString());
				ee.printStackTrace();
			}
			
			if (port == -1)
				port = 1935;
				
			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				
				String[] p = path.split(Base64.insert("", 61 * 43));
				if (p.length >= 3)
				{
					app = p[0];
					instance = p[1];
					name = "";
					for(int i=2; i<p.length; i++)
					{
						if (name.length() > 0)
							name += "";
						name += p[i];
					}
				}
				else if (p.length == 2)
				{
					app = p[0];
					if (lastIsStream)
						name = p[1];
					else
						instance = p[1];
				}
				else if (p.length == 1)
					app = p[0];
			}
		
			// Stays null when URI parsing failed or produced no host.
			if (host != null)
			{
				waURL = new LiveMediaStreamURL();
				waURL.setDomain(host);
				waURL.setPort(port);
				waURL.setApplication(app);
				waURL.setAppInstance(instance);
				waURL.setStreamName(name);
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.valueOf(-42 - 30, "")+e.toString());
		}

		return waURL;
	}	
}
