/*
 * Declares a body stream that collects written bytes and can run them through an RTMP encryptor
 * once they have been written.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;

/**
 * The output stream of an RTMP response body
 */
public interface IFasterByteArrayOutputStream
{
	public void write(byte[] b) throws IOException;

	/**
	 * Encrypts the bytes written so far; firstEncrypted tells whether an earlier part has already been encrypted
	 */
	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean firstEncrypted);
}
