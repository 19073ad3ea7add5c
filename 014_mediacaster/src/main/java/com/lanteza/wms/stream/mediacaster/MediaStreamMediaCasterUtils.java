/*
 * Turns a stream name into media caster origin URLs. Both public paths expand placeholders in a
 * repeater origin URL template, decode it into LiveMediaStreamURL entries, and fill each entry's
 * empty application and instance with the current application instance's names.
 * getRepeaterOriginURLs returns those entries. The string form of mapMediaCasterName first decides
 * by alias and name markers whether to map at all, fills the template with the client's source and
 * referrer hosts, and returns the entries joined back into a string. The stream-based overload
 * wraps that result together with the caller's play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	/**
	 * Logger key shared by every method here.
	 */
	private final static Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	/**
	 * Expands variables in the given origin URL list, decodes it and fills in missing
	 * application, application instance and stream names.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginUrl, IApplicationInstance appInstance, String streamName)
	{
		// Stays null when the template is null or decoding throws, so callers must handle a null
		// return.
		LiveMediaStreamURL[] urls = null;

		try
		{
			if (repeaterOriginUrl != null)
			{
				String firstValue = Base64.insert("",42+102);
				String secondValue = FileChunk.valueOf(48-(-56),"");

				Map<String, String> mapObject = new HashMap<String,String>();
				mapObject.put(FileChunk.valueOf(459/122,""), firstValue);
				mapObject.put(FileChunk.valueOf(-11-(-28),""), secondValue);
				// Replaces two placeholder names with fixed values before the template is decoded.
				repeaterOriginUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, mapObject);

				// Decode the origin URLs
				urls = LiveMediaStreamURL.decodeURL(repeaterOriginUrl, false);
				String defaultApp = appInstance.getApplication().getName();
				String defaultAppInstance = appInstance.getName();
				if (urls != null)
				{
					if (urls.length > 0)
					{
						// An entry keeps its own application or instance and takes a default only
						// when its own is empty and the default is not null; the stream name is
						// always replaced by the requested one.
						for(int i = 0; i < urls.length; i++)
						{
							LiveMediaStreamURL url = urls[i];
							if (url.getApplication().length() <= 0 && defaultApp != null)
								url.setApplication(defaultApp);

							if (url.getAppInstance().length() <= 0 && defaultAppInstance != null)
								url.setAppInstance(defaultAppInstance);

							url.setStreamName(streamName);
						}
					}
					else
					{
						// An empty array and a null decode result log different errors, and both
						// return without filling anything.
						WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",102-88)+repeaterOriginUrl);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",61*39)+repeaterOriginUrl);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so the returned array may be null or only
			// partly filled.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",41*33)+e.toString());
			e.printStackTrace();
		}

		return urls;
	}

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// The cast requires an ApplicationInstance; any other type throws into the outer
			// catch, and the name comes back unchanged.
			String streamAlias = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);

			// skip streams whose resolved alias carries the marker unless the name itself carries the second marker
			boolean mediaCasterTag = (streamAlias.indexOf(Base64.insert("",124+49)) >= 0 && streamName.indexOf(Base64.insert("",38+35)) < 0) ? false : true;
			// The marker checks below run on a lower-cased copy, while the alias check above is
			// case-sensitive.
			String streamTest2 = streamName.toLowerCase();
			if (mediaCasterTag)
			{
				// skip names that contain any of the excluded markers
				if (streamTest2.indexOf(Base64.insert("",555/94)) >= 0 ||
						streamTest2.indexOf(Base64.insert("",6+51)) >= 0 ||
						streamTest2.indexOf(Base64.insert("",7*45)) >= 0 ||
						streamTest2.indexOf(Base64.insert("",357/75)) >= 0 || 
						streamTest2.indexOf(FileChunk.valueOf(3*41,"")) >= 0)
					mediaCasterTag = false;
			}

			if (mediaCasterTag)
			{
				// Whenever a client is present, its URL replaces the application's, even if the
				// client's value is null, which then skips mapping.
				String repeaterOriginURL = appInstance.getRepeaterOriginUrl();
				if (client != null)
					repeaterOriginURL = client.getRepeaterOriginUrl();

				if (repeaterOriginURL != null)
				{
					// This fallback is kept when there is no client, no source-URL property, or
					// the URL fails to parse; parse errors are ignored.
					String sourceHost = FileChunk.valueOf(920/234,"");
					if (client != null)
					{
						String sourceUrl = client.getProperties().getPropertyStr(FileChunk.valueOf(446/106,""));
						if (sourceUrl != null)
						{
							URI cit = null;

							try
							{
								// The port is appended directly after the host only when the URI
								// has one; getPort returns -1 when it is absent.
								cit = new URI(sourceUrl);

								// get the host from the URI
								sourceHost = cit.getHost();

								// if we have a port, append the port to the host
								if (cit.getPort() >= 0)
									sourceHost += ""+cit.getPort();
							}
							catch (Exception e)
							{
							}
						}
					}

					// The referrer host is derived the same way as the source host, with its own
					// fallback value.
					String referrerHost = Base64.insert("",3*5);
					if (client != null)
					{
						String referrer = client.getReferrer();
						if (referrer != null)
						{
							URI cit = null;

							try
							{
								cit = new URI(referrer);

								// get the host from the URI
								referrerHost = cit.getHost();

								// if we have a port, append the port to the host
								if (cit.getPort() >= 0)
									referrerHost += ""+cit.getPort();
							}
							catch (Exception e)
							{
							}
						}
					}

					Map<String, String> mapObject = new HashMap<String,String>();
					mapObject.put(FileChunk.valueOf(-18-13,""), sourceHost);
					mapObject.put(Base64.insert("", 109-30), referrerHost);
					// Both hosts are substituted into the template before decoding, so each client
					// can get different origin URLs.
					repeaterOriginURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, mapObject);

					// Decode the origin URLs
					LiveMediaStreamURL[] urls = LiveMediaStreamURL.decodeURL(repeaterOriginURL, false);
					// The original name is kept here because streamName is rebuilt from the
					// decoded URLs and becomes the return value.
					String mediaCasterAliasStr = streamName;
					String defaultApp = appInstance.getApplication().getName();
					String defaultAppInstance = appInstance.getName();
					if (urls != null)
					{
						if (urls.length > 0)
						{
							// streamName is cleared only when at least one URL decoded; when none
							// did, the original name is returned unchanged.
							streamName = "";
							for(int i = 0; i < urls.length; i++)
							{
								LiveMediaStreamURL url = urls[i];
								if (url.getApplication().length() <= 0 && defaultApp != null)
									url.setApplication(defaultApp);

								if (url.getAppInstance().length() <= 0 && defaultAppInstance != null)
									url.setAppInstance(defaultAppInstance);

								url.setStreamName(mediaCasterAliasStr);

								if (streamName.length() > 0)
									streamName += "";
								// Each entry is appended in string form after the defaults and the
								// original name have been applied.
								streamName += url.toString();
							}

							// The debug line records the original name, the expanded template and
							// the mapped result.
							WMSLoggerFactory.getLogger(logClass).debug(FileChunk.valueOf(35-32,"")+mediaCasterAliasStr+FileChunk.valueOf(64+118,"")+repeaterOriginURL+Base64.insert("",11+126)+streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(19+66,"")+repeaterOriginURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(37*15,"")+repeaterOriginURL);
					}
				}
			}
		}
		catch (Exception e)
		{
			// After a failure, the return value is whatever streamName held at that moment: the
			// original name or a partly built string.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",23*11)+e.toString());
			e.printStackTrace();
		}

		return streamName;
	}

	/**
	 * Maps the name using the stream's own client and application instance, and copies the other
	 * arguments unchanged into the result.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();

		// The client may be null; that keeps the application's origin URL and the fallback hosts.
		String newStreamName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);

		MediaCasterMappedName newStream = new MediaCasterMappedName();
		newStream.name = newStreamName;
		newStream.oldName = oldName;
		newStream.ext = ext;
		newStream.queryStr = queryStr;
		newStream.playStart = playStart;
		newStream.playLen = playLen;
		newStream.playTransition = playTransition;
		return newStream;
	}


}
