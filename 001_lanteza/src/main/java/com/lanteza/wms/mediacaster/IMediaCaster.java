/*
 * Declares a media caster. init sets it up with its stream item, definition, application instance,
 * id and stream extension, and getters return those along with its stream, properties and idle
 * timeout. It also registers and unregisters players, takes MINA session open and close events,
 * and offers a boolean watchdog check, resets and a shutdown with a restart flag.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public IVHost getVHost();
	public IApplicationInstance getAppInstance();
	public String getMediaCasterId();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public int getMediaCasterType();
	public IMediaStream getStream();
	public WMSProperties getProperties();
	public int getIdleTimeout();
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public boolean doWatchdog();
	public void forceReset();
	public void resetStreamTimecodes();
	public void shutdown(boolean restart);
}
