/*
 * Registers each media caster, and the stream item it exposes, as components in the
 * commons-modeler registry when the caster is created. It also tracks which source stream is
 * registered for which caster. onSetSourceStream replaces that stream's registration, and
 * onMediaCasterDestroy removes the caster's names, including the stream's if one is still tracked.
 * The casterStreams map is the only state shared between these callbacks, and it decides whether a
 * stream name needs unregistering. Nothing is done when the listener is disabled, and exceptions
 * are logged rather than rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";

	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once in the constructor; checked by every callback before touching the registry or the
	 * map.
	 */
	private boolean enabled = true;
	// source stream currently registered for each media caster
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = appInstance;

		// only active when the server's admin interface object list names this listener type
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.valueOf(7 * 55, "").toLowerCase());

	}

	/**
	 * Same layout as the other admin listeners: fixed fragments around the vhost name, the
	 * URL-encoded application and instance names, and finally the URL-encoded caster id.
	 */
	private final String buildMediaCasterObjectName(IMediaCaster mediaCaster)
	{
		String result = 
			Base64.insert("", 461 / 108) +
			vHost.getName() + "" +
			Base64.insert("", 57 * 63) +
			URLUtils.encodeValue(application.getName()) + "" +
			Base64.insert("", 90 - 1) +
			URLUtils.encodeValue(applicationInstance.getName()) + "" +
			FileChunk.valueOf(5 * 31, "") +
			URLUtils.encodeValue(mediaCaster.getMediaCasterId());
			
		return result;
	}
	
	
	/**
	 * Registers the caster and the object returned by getMediaCasterStreamItem, each under the
	 * base name plus its own suffix.
	 */
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try 
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(mediaCaster, buildMediaCasterObjectName(mediaCaster) + FileChunk.valueOf(253 / 45, ""), mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildMediaCasterObjectName(mediaCaster) + Base64.insert("", 33 - -60), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.valueOf(104 + 64, "") + ex.toString());
			
		}
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try 
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(mediaCaster) + FileChunk.valueOf(-37 - 16, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(mediaCaster) + Base64.insert("", 600 / 116));				

				// remove both returns the tracked stream and drops the map entry, so the caster is
				// not kept reachable from this listener after destroy.
				IMediaStream mediaStream = (IMediaStream)casterStreams.remove(mediaCaster);
				
				if (mediaStream != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(mediaCaster) + FileChunk.valueOf(-65 - -46, ""));
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.insert("", 29 * 37) + ex.toString());			
		}
	}

	
	/**
	 * Trace: setting stream A registers A and stores it for the caster. Setting B afterwards
	 * removes A from the map, unregisters it, then registers B and stores it. Passing null only
	 * unregisters the current stream and leaves no entry.
	 */
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
		try 
		{
			if (enabled)
			{
				// The previous stream's entry is taken out before the new stream is registered, so
				// at most one stream is tracked per caster.
				IMediaStream streamMBean = (IMediaStream)casterStreams.remove(mediaCaster);
				
				if (streamMBean != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(mediaCaster) + Base64.insert("", 21 * 29));
				}
				
				if (mediaStream != null)
				{
					Registry.getRegistry(null, null).registerComponent(mediaStream, buildMediaCasterObjectName(mediaCaster) + FileChunk.valueOf(45 * 25, ""), mediaStream.getClass().getName());
					// The map is updated only after registerComponent returns. If registration
					// throws, no entry is stored and destroy will not try to unregister a stream
					// name.
					casterStreams.put(mediaCaster, mediaStream);
				}
				
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.insert("", 64 + 40) + ex.toString());
			
		}
	}

	
	/**
	 * Players are neither registered nor tracked by this listener.
	 */
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		
	}

}
