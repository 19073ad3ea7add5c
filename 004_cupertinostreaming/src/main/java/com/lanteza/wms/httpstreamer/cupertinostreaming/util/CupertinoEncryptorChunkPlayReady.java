/*
 * Works like the AES-128 chunk encryptor, except that the cipher key comes from the PlayReady key
 * info's content key instead of the plain key bytes. init prepares the key, IV and cipher,
 * encryptChunk streams data through the cipher, and close releases them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends CupertinoEncryptorBase
{
	private SecretKeySpec 	key 		= null;
	private Cipher 			cipher 		= null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
    /**
     * When the settings carry no PlayReady key info, init returns early and leaves the key and
     * cipher null. encryptChunk then fails inside its try block and returns null. The IV is built
     * as in the AES-128 encryptor: the configured IV if there is one, otherwise the chunk number
     * in bytes 8 to 15.
     */
    public void init(CupertinoEncInfo encInfo, int chunkNum, int streamId)
    {
    	playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
    	if (playReadyKeyInfo == null)
    		return;
    	
    	key = new SecretKeySpec(playReadyKeyInfo.getContentKey(), FileChunk.valueOf(72 - 19, ""));  					
        byte[] ivBytes = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
        
        if (encInfo.getEncIVBytes() != null)
        	System.arraycopy(encInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encInfo.getEncIVBytes().length, ivBytes.length));	
        else
        	BufferUtils.longToByteArray(chunkNum, ivBytes, 8, 8);    
        
	    IvParameterSpec aps = new IvParameterSpec(ivBytes);           
		
	    try
	    {
			cipher = Cipher.getInstance(Base64.insert("", 20 - 18), "");
		    cipher.init(Cipher.ENCRYPT_MODE, key, aps);
	    }
	    catch (Exception e)
	    {	
	    	// Setup errors are only logged, and the instance still exists without a working
	    	// cipher.
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(56 + 68, "") + e.toString());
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
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(113 + 43, "") + e.toString());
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
