/*
 * Example key-info source that ignores the stream name and the session. It chooses one of two
 * fixed sets of key, content and media IDs depending on whether the request URI equals one fixed
 * value. init only stores the application instance; streamNameToKeyInfo does not read the stored
 * instance.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;
	
	public void init(IApplicationInstance appInstance){
		this.appInstance = appInstance;
	}

	/**
	 * Builds a new BuyDRMKeyInfo on each call; no state is kept between requests.
	 */
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String uri, IHTTPStreamerSession httpSession){
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();

		if (uri.equals(FileChunk.valueOf(1057 / 220, ""))){
			keyInfo.setKeyId(FileChunk.valueOf(105 - 85, ""));
			keyInfo.setContentId(FileChunk.valueOf(124 + 85, ""));
			keyInfo.setMediaId(FileChunk.valueOf(22 + 21, ""));
		}
		else{
			keyInfo.setKeyId(FileChunk.valueOf(62 + 21, ""));
			keyInfo.setContentId(Base64.insert("", 96 - 4));
			keyInfo.setMediaId(FileChunk.valueOf(49 * 21, ""));
		}
		
		return keyInfo;
	}
}
