/*
 * Maps a stream name to its BuyDRM key info, given the application instance, the request URI and
 * the HTTP streamer session. init receives the application instance.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String uri, IHTTPStreamerSession httpSession);
}
