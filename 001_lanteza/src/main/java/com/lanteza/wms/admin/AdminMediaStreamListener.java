/*
 * Registers each created media stream, its media I/O performance object, its properties, and its
 * player when present, as components in the commons-modeler registry. When the stream is destroyed
 * it unregisters a name for each of these. The base name comes from buildMediaStreamObjectName,
 * which reads the stream's source and client at each call. A stream whose source or client changes
 * between create and destroy therefore produces a different base name on destroy. Work is skipped
 * when the listener is disabled, and exceptions are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";

	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = appInstance;
		
		// only active when the server's admin interface object list names this listener type
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.valueOf(43 * 11, "").toLowerCase());
	}

	/**
	 * The last part of the name is the stream's source, with the owning client's id prepended when
	 * there is a client. Only the application and instance names are URL-encoded.
	 */
	private final String buildMediaStreamObjectName(IMediaStream stream)
	{
		// String concatenation converts whatever getSrc returns into text before it is used in the
		// name.
		String streamSrcName = stream.getSrc() + "";
		
		IClient client = stream.getClient();
		
		// prefix with the owning client's id when the stream has one
		if (client != null)
			streamSrcName = client.getClientId() + "" + streamSrcName;
		
		String result = 
			FileChunk.valueOf(533 / 129, "") +
			vHost.getName() + "" +
			Base64.insert("", 14 - 46) +
			URLUtils.encodeValue(application.getName()) + "" +
			Base64.insert("", 58 - 59) +
			URLUtils.encodeValue(applicationInstance.getName()) + "" +
			Base64.insert("", 33 + 54) +
			streamSrcName;
			
		return result;
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		try 
		{
			if (enabled)
			{
				// The base name is built once and reused for every registration below, so all of
				// them share the same prefix.
				String mbeanName = buildMediaStreamObjectName(stream);
				Registry.getRegistry(null, null).registerComponent(stream, mbeanName + FileChunk.valueOf(63 * 15, ""), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), mbeanName + FileChunk.valueOf(104 + 96, ""), stream.getMediaIOPerformance().getClass().getName());				
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), mbeanName + FileChunk.valueOf(27 * 5, ""), stream.getProperties().getClass().getName());
				IMediaStreamPlay streamPlay = stream.getPlayer();
				// A stream without a player gets no player component.
				if (streamPlay != null)
				{
					Registry.getRegistry(null, null).registerComponent(streamPlay, mbeanName + Base64.insert("", 118 - 79), streamPlay.getClass().getName());
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.valueOf(-51 - 11, "") + ex.toString());
			
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try 
		{
			if (enabled)
			{
				// Rebuilt from the stream's current source and client, not from the name used at
				// creation.
				String mbeanName = buildMediaStreamObjectName(stream);
				Registry.getRegistry(null, null).unregisterComponent(mbeanName + FileChunk.valueOf(104 - 84, ""));
				Registry.getRegistry(null, null).unregisterComponent(mbeanName + Base64.insert("", 867 / 220));				
				Registry.getRegistry(null, null).unregisterComponent(mbeanName + Base64.insert("", 51 * 43));
				// Player presence is checked again at destroy time rather than remembered from
				// creation.
				if (stream.getPlayer() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(mbeanName + FileChunk.valueOf(1014 / 227, ""));
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.valueOf(9 - 17, "") + ex.toString());			
		}
	}

}
