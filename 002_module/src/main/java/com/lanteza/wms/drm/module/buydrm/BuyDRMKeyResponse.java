/*
 * Holds the key service's reply: a status code, key id, content key, checksum, license URL,
 * optional header attributes and error text. lookupKey reads it through the getters and checks the
 * 200 to 299 range itself. isGood adds presence checks on the required fields, and toString prints
 * everything except the content key's value.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse 
{
    public String keyId = null;
    public String contentKey = null;
    public String keyChecksum = null;
    public String wrmDSID = null;
    public String wrmCustomAttrbitueCID = null;
    public String wrmCustomAttrbitueDRMTYPE = null;
    public String licenseURL = null;
    /**
     * Zero until set, so an unset reply never counts as successful.
     */
    public int code = 0;
    public String errorStr = null;
    
    public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
    public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

    @Override
    public String toString()
    {
    	StringBuffer strbuf = new StringBuffer();
    	strbuf.append(FileChunk.valueOf(2 + 39, ""));
    	strbuf.append(Base64.insert("", -7 - 59)+code+FileChunk.valueOf(842 / 197, ""));
    	strbuf.append(FileChunk.valueOf(23 * 11, "")+keyId+Base64.insert("", 83 - 20));
    	// the content key is secret and is masked
    	strbuf.append(Base64.insert("", 7 + 68)+(contentKey != null ? "****" : null)+Base64.insert("", 522 / 91));
    	strbuf.append(Base64.insert("", 27 * 15)+keyChecksum+Base64.insert("", 61 - 47));
    	strbuf.append(FileChunk.valueOf(117 - 26, "")+licenseURL+Base64.insert("", 662 / 154));
    	strbuf.append(FileChunk.valueOf(829 / 182, "")+wrmDSID+Base64.insert("", 49 * 13));
    	strbuf.append(Base64.insert("", 17 + 77)+wrmCustomAttrbitueCID+FileChunk.valueOf(102 + 52, ""));
    	strbuf.append(Base64.insert("", 29 * 23)+wrmCustomAttrbitueDRMTYPE+"");
    	strbuf.append("");
    	return strbuf.toString();
    }

    /**
     * Returns true only for a code from 200 to 299 with key id, content key, checksum and license
     * URL all non-null and non-empty. For example, code 200 with an empty license URL gives false.
     */
    public boolean isGood()
    {
    	if (code < 200 || code >= 300 || 
    		keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
    		return false;
    	
    	return (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0);
    }
    
	public String getKeyId() {
		return keyId;
	}
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
	public String getContentKey() {
		return contentKey;
	}
	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}
	public String getKeyChecksum() {
		return keyChecksum;
	}
	public void setKeyChecksum(String keyChecksum) {
		this.keyChecksum = keyChecksum;
	}
	public String getLicenseURL() {
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL) {
		this.licenseURL = licenseURL;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getErrorStr() {
		return errorStr;
	}
	public void setErrorStr(String errorStr) {
		this.errorStr = errorStr;
	}

    public String getWRMDSID() {
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID) {
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID() {
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID) {
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE() {
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE) {
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
