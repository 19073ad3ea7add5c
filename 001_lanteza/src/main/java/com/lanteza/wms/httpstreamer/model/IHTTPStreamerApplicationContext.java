/*
 * Per-application settings of an HTTP streamer: properties, the repeater media caster definition,
 * the stream type, and whether stream domain protection and HTTP origin mode are on.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getStreamTypeStr();
	public boolean isStreamDomainProtectionActive();
	public boolean isHTTPOriginOn();
}
