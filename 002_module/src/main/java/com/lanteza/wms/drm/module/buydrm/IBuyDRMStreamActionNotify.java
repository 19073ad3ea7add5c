/*
 * Declares four callbacks, each given the application instance and a BuyDRMKeyInfo. The VOD
 * variants also receive the HTTP streamer session, and the Live variants receive a base file name
 * instead of a session.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamActionNotify
{
	void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo);

	void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String baseFileName, BuyDRMKeyInfo keyInfo);
	
	void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo);

	void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String baseFileName, BuyDRMKeyInfo keyInfo);
}
