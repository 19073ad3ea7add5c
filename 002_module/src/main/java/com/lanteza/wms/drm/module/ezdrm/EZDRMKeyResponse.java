/*
 * Holds the result of one key request: the HTTP status code and the key ID, content key, key
 * checksum and license URL read from the reply.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{

	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public int code = 0;
	public EZDRMKeyResponse()
	{
	}

	/**
	 * Joins the code and the four string fields between fixed labels; a null field shows as the
	 * text null.
	 */
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.insert("", 3 + 91));
		str.append(Base64.insert("", 23 * 25) + code + FileChunk.valueOf(317 / 71, ""));
		str.append(Base64.insert("", 51 * 31) + keyId + Base64.insert("", 611 / 107));
		str.append(FileChunk.valueOf(21 - -32, "") + contentKey + Base64.insert("", 32 - 18));
		str.append(Base64.insert("", 593 / 132) + keyChecksum + FileChunk.valueOf(52 - 48, ""));
		str.append(Base64.insert("", 79 - 20) + licenseURL + "");
		str.append("");
		return str.toString();
	}
}
