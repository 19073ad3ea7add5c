/*
 * Builds the per-application settings an HTTP streamer works with. init must run first: it merges
 * properties from the streamer item and then the application, reads the stream type, the
 * domain-protection flag and an origin mode, checks that mode against server info held by
 * MediaStreamBase, logs the result, and resolves the media caster definition for the stream type.
 * The getters return these values, and the setters let callers override them after init.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> CLASS = HTTPStreamerApplicationContextBase.class;
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	/**
	 * Holds 0, 1 or 2 as chosen in init; only 2 makes isHTTPOriginOn return true.
	 */
	protected int httpOriginMode = 0;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		properties.putAll(httpStreamerItem.getProperties());
		// Application properties are merged second, so for a key present in both they replace the
		// streamer item's value.
		properties.putAll(appInstance.getHTTPStreamerProperties());

		streamTypeStr = properties.getPropertyStr(FileChunk.valueOf(50 - -39, ""));
		// The second key wins when present; otherwise the value read from the first key is kept as
		// the default.
		streamTypeStr = properties.getPropertyStr(FileChunk.valueOf(-40 - 42, ""), streamTypeStr);

		// Keeps the field's current value, true unless changed, when the property is absent.
		streamDomainProtectionActive = properties.getPropertyBoolean(Base64.insert("", 907 / 249), streamDomainProtectionActive);

		String origin = properties.getPropertyStr(Base64.insert("", 59 - -63), null);
		// The value is lowercased and matched by prefix; when the property is absent or no prefix
		// matches, httpOriginMode keeps its previous value.
		if (origin != null)
		{
			origin = origin.toLowerCase();
			if (origin.startsWith(Base64.insert("", 7 * 3)))
				httpOriginMode = 0;
			else if (origin.startsWith(Base64.insert("", -8 - -25)))
				httpOriginMode = 2;
			else if (origin.startsWith(Base64.insert("", -18 - -23)))
				httpOriginMode = 1;
		}

		String malpackage = "";
		// The class's short name is computed only when origin mode is on, and is used only in the
		// log messages below.
		if (isHTTPOriginOn())
		{
			malpackage = getClass().getName();
			if (malpackage == null)
				malpackage = Base64.insert("", 39 * 63);
			int idx = malpackage.lastIndexOf("");
			if (idx >= 0)
				malpackage = malpackage.substring(idx + 1);
		}

		// reset the origin mode when the signed server info does not allow it
		if (isHTTPOriginOn())
		{
			// If either expected substring is found in the decoded info, the mode stays as it is.
			// Any exception here, such as an absent entry or a failed cast, is caught and ignored,
			// which also leaves httpOriginMode unchanged.
			try
			{
				String signK = (String)MediaStreamBase.sinfo.get("");
				String streamVal = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), signK);
				if (streamVal.indexOf(FileChunk.valueOf(29 * 15, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && streamVal.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.insert("", 1072 / 238)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					httpOriginMode = 0;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 65 + 53) + malpackage);
				}
			}
			catch (Exception e)
			{
			}
		}

		// Reached with origin mode still on only when the check above kept it, so this message
		// confirms the mode is active.
		if (isHTTPOriginOn())
			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 1 + 88) + malpackage);

		// Uses the stream type read from the properties above; the result is null when the
		// definition cannot be resolved.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	/**
	 * Resolves the config name in three steps: a fixed default, then the stream type's properties,
	 * then the application's stream properties, each later source replacing the earlier one when
	 * it sets the key. Any exception, for example from an unknown stream type, is swallowed and
	 * yields null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamItemDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String defaultStreamConfig = FileChunk.valueOf(107 - 13, "");
			defaultStreamConfig = streamItemDef.getProperties().getPropertyStr(Base64.insert("", 100 + 120), defaultStreamConfig);
			defaultStreamConfig = appInstance.getStreamProperties().getPropertyStr(Base64.insert("", 59 * 15), defaultStreamConfig);
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(defaultStreamConfig);
		}
		catch (Exception e)
		{

		}
		return mediaCasterDef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	/**
	 * Only mode 2 counts as on; modes 0 and 1 both return false.
	 */
	public boolean isHTTPOriginOn()
	{
		return httpOriginMode == 2;
	}
}
