/*
 * Rebuilds encryption info from its serialized form. A record starts with a version byte and a
 * type byte, plus a 2-byte flags field from version 2 on. Type-specific fields follow, and each
 * string or byte array is preceded by a 2-byte length. Type 1 yields a CupertinoEncInfo, and
 * version 2 or later adds a key index, key file prefix and suffix, an encrypted IV and a nested
 * PlayReady record parsed recursively. Type 2 yields a PlayReadyKeyInfo, and any other type gives
 * null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
    private final static Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
    

	/**
	 * Wrapping the array starts reading at index 0 in ByteBuffer's default big-endian order.
	 */
	public static IDvrEncryptionInfo deserialize(byte buf[])
	{
		return deserialize(ByteBuffer.wrap(buf));
	}

	/**
	 * Reads from the buffer's current position and advances it, so on success the position ends
	 * just past this record.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer buf)
	{
		try
		{
			byte version = buf.get();
			byte encryptionInfoType = buf.get();

			short flags = 0;
			// Flags exist only from version 2 on; of them, only bit 0 is read, as the dynamic
			// flag.
			if(version >= 2)
				flags = buf.getShort();
	    	
	        IDvrEncryptionInfo encryptionInfo = null;
	    	switch(encryptionInfoType)
	    	{
				case 1: // cupertino
		        {
		        	String key = null;
		        	String keyFormat = null;
		        	
					// Lengths are signed shorts; a zero or negative length reads nothing and
					// leaves the field null. Strings are decoded with the platform default
					// charset.
					short keySize = buf.getShort();
					if(keySize > 0)
					{
						byte[] keyBytes = new byte[keySize];
						buf.get(keyBytes, 0, keySize);
						key = new String(keyBytes);
					}

					short keyFormatSize = buf.getShort();
					if(keyFormatSize > 0)
					{
						byte[] keyFormatBytes = new byte[keyFormatSize];
						buf.get(keyFormatBytes, 0, keyFormatSize);
						keyFormat = new String(keyFormatBytes);
					}
					
					short ivSize = buf.getShort();
					byte[] ivBytes = null;
					if(ivSize > 0)
					{
						ivBytes = new byte[ivSize];
						buf.get(ivBytes, 0, ivSize);
					}

			        if(version >= 2)
			        {
			        	boolean isDynamic = (flags & 0x0001) == 0x0001;
			        	// The key index is a 2-byte signed short widened to int.
			        	int keyIndex = buf.getShort();
			        	
			        	short encKeyFilePrefixSize = buf.getShort();
			        	String encKeyFilePrefix = null;
			        	if(encKeyFilePrefixSize > 0)
			        	{
				    		byte[] encKeyFilePrefixBytes = new byte[encKeyFilePrefixSize];
				    		buf.get(encKeyFilePrefixBytes, 0, encKeyFilePrefixSize);
				    		encKeyFilePrefix = new String(encKeyFilePrefixBytes);
			        	}
	
			        	short encKeyFileSuffixSize = buf.getShort();
			        	String encKeyFileSuffix = null;
			        	if(encKeyFileSuffixSize > 0)
			        	{
				    		byte[] encKeyFileSuffixBytes = new byte[encKeyFileSuffixSize];
				    		buf.get(encKeyFileSuffixBytes, 0, encKeyFileSuffixSize);
				    		encKeyFileSuffix = new String(encKeyFileSuffixBytes);
			        	}

			        	short encIVBytesSize = buf.getShort();
				    	byte[] encIVBytes = null;
			        	if(encIVBytesSize > 0)
			        	{
				    		encIVBytes = new byte[encIVBytesSize];
				    		buf.get(encIVBytes, 0, encIVBytesSize);
			        	}

			        	PlayReadyKeyInfo playReadyKeyInfo = null;

			        	// The nested bytes hold a full record with its own version and type
			        	// header, and it is parsed by a recursive call. The result is kept only if
			        	// it is a PlayReadyKeyInfo.
			        	short prKeyInfoBytesSize = buf.getShort();
				    	byte[] playReadyKeyInfoBytes = null;
			        	if(prKeyInfoBytesSize > 0)
			        	{
				    		playReadyKeyInfoBytes = new byte[prKeyInfoBytesSize];
				    		buf.get(playReadyKeyInfoBytes, 0, prKeyInfoBytesSize);
				    		IDvrEncryptionInfo prKeyInfo = deserialize(playReadyKeyInfoBytes);
				    		if(prKeyInfo != null && prKeyInfo instanceof PlayReadyKeyInfo)
				    			playReadyKeyInfo = (PlayReadyKeyInfo)prKeyInfo;
			        	}
			        	

			        	CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo(keyIndex, key, ivBytes, keyFormat, encKeyFilePrefix, encKeyFileSuffix, isDynamic);
			        	if(playReadyKeyInfo != null)
			        		cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			        	if(encIVBytes != null)
			        		cupertinoEncInfo.setEncIVBytes(encIVBytes);
			        	
			        	encryptionInfo = cupertinoEncInfo;
			        }
			        else
			        {
			        	// Records below version 2 carry no index or key-file fields, so the
			        	// three-argument constructor is used.
			        	encryptionInfo = new CupertinoEncInfo(key, ivBytes, keyFormat); 
			        }
		        	break;
		        }
				case 2: // playready
				{
					// Algorithm id and IV length are 4-byte ints; five short-length-prefixed
					// fields follow, in order.
					int algorithmId = buf.getInt();
					int ivLen = buf.getInt();
					
					short keyIdBytesSize = buf.getShort();
			    	byte[] keyIdBytes = null;
		        	if(keyIdBytesSize > 0)
		        	{
		        		keyIdBytes = new byte[keyIdBytesSize];
		        		buf.get(keyIdBytes, 0, keyIdBytesSize);
		        	}

					short seedBytesSize = buf.getShort();
			    	byte[] seedBytes = null;
		        	if(seedBytesSize > 0)
		        	{
		        		seedBytes = new byte[seedBytesSize];
		        		buf.get(seedBytes, 0, seedBytesSize);
		        	}

		        	short contentKeyBytesSize = buf.getShort();
			    	byte[] contentKeyBytes = null;
		        	if(contentKeyBytesSize > 0)
		        	{
		        		contentKeyBytes = new byte[contentKeyBytesSize];
		        		buf.get(contentKeyBytes, 0, contentKeyBytesSize);
		        	}
		        	
					short checksumBytesSize = buf.getShort();
			    	byte[] checksumBytes = null;
		        	if(checksumBytesSize > 0)
		        	{
		        		checksumBytes = new byte[checksumBytesSize];
		        		buf.get(checksumBytes, 0, checksumBytesSize);
		        	}
		        	
		        	short licenseServerURLSize = buf.getShort();
		        	String licenseServerURL = null;
		        	if(licenseServerURLSize > 0)
		        	{
		        		byte[] licenseServerURLBytes = new byte[licenseServerURLSize];
		        		buf.get(licenseServerURLBytes, 0, licenseServerURLSize); 
		        		licenseServerURL = new String(licenseServerURLBytes);
		        	}
		        	
		        	PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		        	keyInfo.setAlgorithmId(algorithmId);
		        	keyInfo.setIvLen(ivLen);
		        	keyInfo.setKeyId(keyIdBytes);
		        	keyInfo.setSeed(seedBytes);
		        	keyInfo.setContentKey(contentKeyBytes);
		        	keyInfo.setChecksum(checksumBytes);
		        	keyInfo.setLicenseURL(licenseServerURL);
		        	
		        	encryptionInfo = keyInfo;
		        	
		        	break;
				}	
	    	}

			// Null here means the type byte was neither 1 nor 2.
			return encryptionInfo;
		}
		catch(Exception e)
		{
			// Input shorter than its length fields claim throws while reading; the error is logged
			// and printed, and control falls through to return null.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 66 + 1)+e.toString());
			e.printStackTrace();
		}
		
		return null;
	}


}
