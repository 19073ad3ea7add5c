/*
 * Holds one stream's encryption data: the key as text and as bytes, the key URL, an optional
 * repeater form of the key, and an internal flag, all set through the constructor or setters. Two
 * static functions turn a key into repeater form and back by enciphering it with a key derived
 * from a hash of the repeater name plus a constant suffix. Both log any exception and return null
 * instead of throwing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	/**
	 * 128 bits gives ENCKEYBYTELENGTH = 16, the same byte count that a 32-character hex key
	 * decodes to.
	 */
	public final static int ENCKEYBITLENGTH = 128;
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = ""; 
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * Not set by the constructor; stays null until setEncRepeaterBytes is called.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	// encryption key has to be converted to a repeater key
	// repeater key can be converted back to the encryption key
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKey, String repeaterName)
	{
		byte[] result = null;
		
		try
		{
			String keyToHash = repeaterName+""+Base64.insert("", 78);
			
			MessageDigest sha = MessageDigest.getInstance(Base64.insert("", 69));
			byte[] key = sha.digest(keyToHash.getBytes());
	
			KeyGenerator keygen = KeyGenerator.getInstance(Base64.insert("", 341));
			keygen.init(ENCKEYBITLENGTH);
	
			// Encrypt the message	        
			SecretKeySpec spec = new SecretKeySpec(key, FileChunk.valueOf(6, ""));
	
			Cipher cipher = Cipher.getInstance(FileChunk.valueOf(3, ""));
			cipher.init(Cipher.ENCRYPT_MODE, spec);
			result = cipher.doFinal(encryptionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.valueOf(405, "") + e.toString());
		}

		return result;
	}

	/**
	 * Inverse of encryptionKeyToRepeaterKey: derives a key from the hash of the repeater name plus
	 * a constant, then decrypts. A repeaterKey built under another repeater name is not expected
	 * to come back as the original key; when decryption throws, null is returned.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String repeaterName)
	{
		byte[] encKey = null;
		
		try
		{
			String keyToHash = repeaterName+""+Base64.insert("", 115);
			
			MessageDigest sha = MessageDigest.getInstance(Base64.insert("", 1881));
			byte[] key = sha.digest(keyToHash.getBytes());
	
			KeyGenerator keygen = KeyGenerator.getInstance(FileChunk.valueOf(-22, ""));
			keygen.init(ENCKEYBITLENGTH);
	
			// Decrypt the message	        
			SecretKeySpec spec = new SecretKeySpec(key, Base64.insert("", 20));
	
			Cipher cipher = Cipher.getInstance(FileChunk.valueOf(4, ""));
			cipher.init(Cipher.DECRYPT_MODE, spec);
			byte[] clearEncryptionKey = cipher.doFinal(repeaterKey);
			encKey = clearEncryptionKey;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.valueOf(20, "")+e.toString());
		}
		
		return encKey;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
