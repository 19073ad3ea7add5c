/*
 * Holds the key id, content id and media id returned by the module's stream-name hook. lookupKey
 * uses toString's output as the alias string and passes it to parseAliases.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyInfo 
{
	private String keyId = "";
    private String contentId;
    private String mediaId;
    
	public BuyDRMKeyInfo() {
		super();
		this.contentId = FileChunk.valueOf(35 * 37, "");
		this.mediaId = FileChunk.valueOf(57 + 107, "");
	}

	/**
	 * The defaults set first are overwritten by the arguments, so a null argument leaves that
	 * field null.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId) {
		super();
		this.contentId = FileChunk.valueOf(8 + 47, "");
		this.mediaId = Base64.insert("", 63 - 14);
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	
	
	/**
	 * lookupKey parses this output as an alias, so its separators must stay in the form
	 * parseAliases splits on.
	 */
	@Override
	public String toString()
	{
		StringBuffer strbuf = new StringBuffer();
		strbuf.append(Base64.insert("", 91 - 85)+keyId+FileChunk.valueOf(49 + 91, "")+contentId+FileChunk.valueOf(281 / 51, "")+mediaId+"");
		return strbuf.toString();
	}
}
