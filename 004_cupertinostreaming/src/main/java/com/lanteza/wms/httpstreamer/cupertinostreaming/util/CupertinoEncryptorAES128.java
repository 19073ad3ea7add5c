/*
 * Encrypts whole chunks with a cipher keyed from CupertinoEncInfo's key bytes. init builds the key
 * and IV and prepares the cipher, encryptChunk runs data through it, and close drops both. The
 * cipher field carries state between encryptChunk calls, so init has to run before the first
 * chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends CupertinoEncryptorBase
{
	private SecretKeySpec 	key 		= null;
	private Cipher 			cipher 		= null;

    /**
     * Uses the configured IV, copying at most 16 bytes and leaving any shorter IV zero-padded.
     * With no IV set, the chunk number goes into bytes 8 to 15 and bytes 0 to 7 stay zero; for
     * example, chunk 5 gives eight zero bytes followed by the 8-byte form of 5. streamId is not
     * used.
     */
    public void init(CupertinoEncInfo encInfo, int chunkNum, int streamId)
    {
    	key = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.insert("", 43 * 55));  					
        byte[] ivBytes = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
        
        if (encInfo.getEncIVBytes() != null)
        	System.arraycopy(encInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encInfo.getEncIVBytes().length, ivBytes.length));	
        else
        	BufferUtils.longToByteArray(chunkNum, ivBytes, 8, 8);    
        
	    IvParameterSpec aps = new IvParameterSpec(ivBytes);           
		
	    try
	    {
			cipher = Cipher.getInstance(FileChunk.valueOf(-46 - -45, ""), "");
		    cipher.init(Cipher.ENCRYPT_MODE, key, aps);
	    }
	    catch (Exception e)
	    {	
	    	// If creating or starting the cipher fails, the error is only logged, so the cipher
	    	// may be left null.
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(-35 - 8, "") + e.toString());
	    }
    }
	
	public void close()
	{
		key = null;
		cipher = null;
	}
	
	@Override
	public byte[] encryptChunk(byte[] origChunkBytes, int origOffset, int origLength, boolean dvr)
	{
        byte[] encryptedChunkBytes = null;
        
        try
        {
        	if (dvr)
        		encryptedChunkBytes = cipher.doFinal(origChunkBytes, origOffset, origLength);
        	else
        		encryptedChunkBytes = cipher.update(origChunkBytes, origOffset, origLength);
        }
        catch (Exception e)
        {	
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(41 * 15, "") + e.toString());
        }
        
    	return encryptedChunkBytes;
	}

	@Override
	public boolean isChunkEncryptor()
	{
		return true;
	}

	@Override
	public boolean isSampleEncryptor()
	{
		return false;
	}
}
