/*
 * Wraps a javax.crypto Cipher that encrypts a chunk in pieces: init builds the key and IV,
 * encryptChunk is called for each piece, and close drops both. The IV depends on the sequence
 * number passed to init, so each chunk needs its own init call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static flag, so provider registration is tried once per class loader; it is cleared even if
	 * registration threw.
	 */
	public static boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public SanJoseEncryptor()
	{
	}

	public void init(SanJoseEncInfo encObj, int seqNum)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{ 
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.valueOf(6 - -6,"")+e.toString());
			}
			
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encObj.getEncKeyBytes(), Base64.insert("", 43 * 35));
		byte iv[] = new byte[16];
		// The sequence number fills the last eight bytes of the 16-byte IV; the first eight stay
		// zero.
		BufferUtils.longToByteArray(seqNum, iv, 8, 8);
		
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		try {
            cipher = Cipher.getInstance(FileChunk.valueOf(-14 - 3, ""), "");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch (Exception e)
		{
			// On failure the error is only logged, and cipher keeps whatever value it had before.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 75 + 38)+e.toString());
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Uses update for middle pieces and doFinal for the last one. update may return null or fewer
	 * bytes than it was given while the cipher holds back input, and any exception also returns
	 * null.
	 */
	public byte[] encryptChunk(byte[] bytes, int offset, int len, boolean done)
	{
		byte[] encryptedBytes = null;
		
		try
		{
            if (done)
            {
            	encryptedBytes = cipher.doFinal(bytes, offset, len);
            }
            else
            {
            	encryptedBytes = cipher.update(bytes, offset, len);
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.valueOf(40 - 17, "")+e.toString());
		}
		
		return encryptedBytes;
	}

}
