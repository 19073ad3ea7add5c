/*
 * Plain holder for one key server answer. With its defaults (code -1 and no key) isGoodKey is
 * false, and an empty key array fails as well.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the key server: the HTTP status, the key file body and where the key lies.
 */
public class VerimatrixKeyResponse
{
	public int code = -1;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	// a 2xx answer that carries a key
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}
}
