/*
 * Key it once with setKey, then pass byte ranges through encrypt, which changes them in place.
 */
package com.lanteza.wms.request;

/**
 * A stream cipher over RTMP bytes: the same call encrypts and decrypts in place.
 */
public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);
	public void encrypt(byte[] data, int offset, int len);
}
