/*
 * Holds one stream's encryption settings: a method code, the key as a string and as bytes, the key
 * URL, the key format and version, the IV, a repeater key and optional PlayReady key info. Static
 * helpers decide which method codes show up in a playlist and under which header. Callers fill an
 * instance through the constructors and setters, check it with isValid, and pass it to an
 * encryptor's init. serialize writes the settings as a versioned record of length-prefixed fields.
 * The two static key helpers wrap and unwrap key bytes under a key that is derived from the key
 * URL.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	
	public final static String KEYPARAMPREFIX = "";
	public final static String KEYPARAMPREFIX_PLAYREADY = "";
	
	public final static int		METHOD_NONE					= 0;
	public final static int		METHOD_AES_128				= 1;
	public final static int		METHOD_SAMPLE_AES			= 2;
	public final static int		METHOD_ENVELOPE_PLAYREADY	= 100;
	public final static int		METHOD_CHUNK_PLAYREADY		= 101;
	
	public final static int		ENCKEYBITLENGTH				= 128;
	public final static int		ENCKEYBYTELENGTH			= (ENCKEYBITLENGTH / 8);
	public final static String	HASH_ALGO					= "";
	public final static String	ENCRYPT_ALGO				= "";
	
	/**
	 * True for AES-128, SAMPLE-AES and chunk PlayReady. METHOD_NONE and envelope PlayReady are
	 * never reported in a playlist.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		switch (encMethod)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
			case METHOD_CHUNK_PLAYREADY:
				return true;
		}
		
		return false;
	}

	/**
	 * Only the two AES methods use the plain key header. Chunk PlayReady is reported with the
	 * PlayReady header instead, so for any code at most one of these two predicates is true.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		switch (encMethod)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
				return true;
		}
		
		return false;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		switch (encMethod)
		{
			case METHOD_CHUNK_PLAYREADY:
				return true;
		}
		
		return false;
	}

	/**
	 * The value set before the switch is the label returned for any code outside the five
	 * constants.
	 */
	public static String encMethodToString(int encMethod)
	{
		String encMethodStr = FileChunk.valueOf(46 - -60, "");
		switch (encMethod)
		{
			case METHOD_NONE:
				encMethodStr = FileChunk.valueOf(1 + 32, "");
				break;
			case METHOD_AES_128:
				encMethodStr = FileChunk.valueOf(41 + 122, "");
				break;
			case METHOD_SAMPLE_AES:
				encMethodStr = FileChunk.valueOf(79 + 95, "");
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				encMethodStr = FileChunk.valueOf(33 - -36, "");
				break;
			case METHOD_CHUNK_PLAYREADY:
				encMethodStr = FileChunk.valueOf(55 * 23, "");
				break;
		}
		
		return encMethodStr;
	}

    /**
     * Created on the first getProperties call. clone copies it into a new WMSProperties, and
     * equals and hashCode ignore it.
     */
    private WMSProperties		properties = null;
    
    public WMSProperties getProperties()
    {
    	if (properties == null)
    		properties = new WMSProperties();
    	return properties;
    }

	private int		encMethod				= METHOD_NONE;
	private String	encKeyFormat			= null;
	private String	encKeyFormatVersion 	= null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	private boolean encIVRandom				= false;
	private String encKey					= null;
	private String encUrl					= null;
	private byte[] encKeyBytes				= null;
	private byte[] encIVBytes			    = null;
    /**
     * Set only through its setter. It counts in equals, hashCode and clone but is not written by
     * serialize.
     */
    private byte[] encRepeaterBytes         = null;
    /**
     * Counts in equality and cloning but is not part of the serialized record.
     */
    private boolean internal        		= false;

	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}

	/**
	 * Has no method argument, so the method is fixed at AES-128.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
	    this.encKey = encKey;
	    this.encUrl = encUrl;
	    this.encKeyBytes = encKeyBytes;
	    this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
    	this.encMethod 	= encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * The IV is generated here only when encIVRandom is true. Otherwise encIVBytes stays null, and
	 * the encryptors then build the IV from the chunk number.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
    {
    	this.encMethod 	= encMethod;
    	this.encKey = encKey;
        this.encUrl = encUrl;
        this.encKeyBytes = encKeyBytes;
        this.encKeyFormat = encKeyFormat;
        this.encKeyFormatVersion = encKeyFormatVersion;
        this.encIVRandom = encIVRandom;
        if (this.encIVRandom)
        	randomizeIV();
    } 
	
	/**
	 * Fills a new 16-byte IV (ENCKEYBYTELENGTH = 128 / 8) from SecureRandom and replaces any
	 * earlier IV.
	 */
	private final void randomizeIV()
	{
		SecureRandom ivrandom = new SecureRandom();
		encIVBytes = new byte[ENCKEYBYTELENGTH];
		ivrandom.nextBytes(encIVBytes);
	}

	/**
	 * A null-safe equality check: two nulls are equal, one null is not, and two non-null values
	 * are compared with a.equals(b).
	 */
	public static boolean equals(Object a, Object b)
	{
		if (a == null && b == null)
			return true;
		else if (a != null && b != null)
			return a.equals(b);

		return false;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Compares every field except properties. Arrays are compared by content, so two instances
		// with equal key bytes are equal even when the arrays are distinct.
		if (obj == null || obj instanceof CupertinoEncInfo == false)
			return false;
		CupertinoEncInfo b = (CupertinoEncInfo)obj;
		return 	encMethod == b.encMethod && internal == b.internal &&
				StringUtils.equals(encKey, b.encKey) &&
				StringUtils.equals(encUrl, b.encUrl) &&
				StringUtils.equals(encKeyFormat, b.encKeyFormat) &&
				StringUtils.equals(encKeyFormatVersion, b.encKeyFormatVersion) &&
				encIVRandom == b.encIVRandom &&
				Arrays.equals(encKeyBytes, b.encKeyBytes)  &&
				Arrays.equals(encRepeaterBytes, b.encRepeaterBytes)  &&
				Arrays.equals(encIVBytes, b.encIVBytes) &&
				PlayReadyKeyInfo.equals(playReadyKeyInfo, b.playReadyKeyInfo);
	}

	@Override
	public int hashCode()
	{
		// Mixes the same fields that equals compares, in the same order, and leaves out
		// properties, so equal objects give equal hashes.
		final int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal?1:0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	/**
	 * Copies each byte array into a new array, so changing the clone's arrays does not touch this
	 * instance. String fields are shared, since they are immutable.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo o = new CupertinoEncInfo();
		o.encMethod 			= encMethod;
		o.encKeyFormat 			= encKeyFormat;
		o.encKeyFormatVersion 	= encKeyFormatVersion;
		o.encIVRandom			= encIVRandom;
		o.encKey 				= encKey;
		o.encUrl 				= encUrl;
		o.internal 				= internal;
		
		// If cloning the PlayReady info throws, the exception is swallowed and the clone's
		// PlayReady info stays null.
		try{o.playReadyKeyInfo = (PlayReadyKeyInfo) (playReadyKeyInfo != null ? playReadyKeyInfo.clone() : null);}catch(Exception e){}

	    if (encKeyBytes != null)
	    {
	        o.encKeyBytes = new byte[encKeyBytes.length];
	        System.arraycopy(encKeyBytes, 0, o.encKeyBytes, 0, o.encKeyBytes.length);
	    }

	    if (encRepeaterBytes != null)
	    {
	        o.encRepeaterBytes = new byte[encRepeaterBytes.length];
	        System.arraycopy(encRepeaterBytes, 0, o.encRepeaterBytes, 0, o.encRepeaterBytes.length);
	    }

	    if (encIVBytes != null)
	    {
	        o.encIVBytes = new byte[encIVBytes.length];
	        System.arraycopy(encIVBytes, 0, o.encIVBytes, 0, o.encIVBytes.length);
	    }  

	    if (properties != null) 
	    {
	    	o.properties = new WMSProperties();
	    	o.properties.putAll(properties);
	    }
		
		return o;
	}
	
    /**
     * PlayReady methods are valid only when the key info exists and reports isComplete(). Every
     * other method, METHOD_NONE included, needs key bytes and a URL.
     */
    public boolean isValid()
    {
        if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
        	return playReadyKeyInfo != null ? playReadyKeyInfo.isComplete() : false;
        return encKeyBytes != null && encUrl != null;
    }

	// Defaults to AES-128 when no method is set but a key and URL are present
	public void setEncMethodIfNotSet()
	{
		// A method that was set explicitly is left as it is, even if the key or URL is missing.
		if (encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			encMethod = METHOD_AES_128;
	}
			
	/**
	 * Derives a cipher key by digesting the URL plus fixed suffixes, then encrypts the key bytes
	 * with it. The derived key depends only on the URL, so the same URL always gives the same
	 * wrapping key.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKeyBytes, String encryptionUrl)
	{
	    byte[] encryptionRepeaterBytes = null; 
	    try
	    {
	        String encUrlFix = encryptionUrl + KEYPARAMPREFIX + Base64.insert("", -30 - -11);
	        MessageDigest sha = MessageDigest.getInstance(FileChunk.valueOf(688 / 117, ""));
	        // String.getBytes() uses the platform default charset, so the digest of a non-ASCII
	        // URL can differ between platforms.
	        byte[] encUrlFixBytes = sha.digest(encUrlFix.getBytes());
	        KeyGenerator keygen = KeyGenerator.getInstance(FileChunk.valueOf(1620 / 254, ""));
	        keygen.init(ENCKEYBITLENGTH);

	        SecretKeySpec krue = new SecretKeySpec(encUrlFixBytes, FileChunk.valueOf(47 * 27, "")); 
	        Cipher cipher = Cipher.getInstance(Base64.insert("", 15 * 5));
	        cipher.init(Cipher.ENCRYPT_MODE, krue);
	        encryptionRepeaterBytes = cipher.doFinal(encryptionKeyBytes);
	    }
	    catch (Exception e)
	    {
	        // Any failure is logged and the method returns null rather than throwing.
	        WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.valueOf(66 - 20, "") + e.toString());
	    }
	    
	    return encryptionRepeaterBytes;
	}
	
	/**
	 * Goes through the same steps as encryptionKeyToRepeaterKey but runs the cipher in decrypt
	 * mode. Failures are logged and return null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encryptionRepeaterBytes, String encryptionUrl)
	{
	    byte[] encryptionKeyBytes = null;
	    try
	    {
	        String encUrlFix = encryptionUrl + KEYPARAMPREFIX + Base64.insert("", 72 - 30);
	        MessageDigest sha = MessageDigest.getInstance(Base64.insert("", -22 - -26));

	        byte[] encUrlFixBytes = sha.digest(encUrlFix.getBytes());
	        KeyGenerator keygen = KeyGenerator.getInstance(FileChunk.valueOf(39 + 73, ""));
	        keygen.init(ENCKEYBITLENGTH);

	        SecretKeySpec krue = new SecretKeySpec(encUrlFixBytes, FileChunk.valueOf(73 + 113, ""));
	        Cipher cipher = Cipher.getInstance(FileChunk.valueOf(42 - 23, ""));
	        cipher.init(Cipher.DECRYPT_MODE, krue);
	        encryptionKeyBytes = cipher.doFinal(encryptionRepeaterBytes);
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.valueOf(377 / 85, "") + e.toString());
	    }
	    
	    return encryptionKeyBytes;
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

	/**
	 * Keeps encKey in step with the bytes by setting it to the BufferUtils.encodeHexString form,
	 * or to null. setEncKey does not update the bytes in the same way.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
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
    
	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
	@Override
	public int getEncryptionType() 
	{
		return 1;
	}

	@Override
	public int getSerializeSize()
	{
		// The fixed 20 bytes are the 2 version bytes, the 2-byte IV flag, the 2-byte method and
		// seven 2-byte length prefixes. Example: a 32-char key, a 20-char URL, 16 key bytes, a
		// 10-char format, a 1-char version, a 16-byte IV and no PlayReady info give
		// 20+32+20+16+10+1+16 = 115.
		return 20 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes) + StringUtils.length(encKeyFormat) + StringUtils.length(encKeyFormatVersion) + ArrayUtils.length(encIVBytes) + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getSerializeSize());
	}

	@Override
	public byte[] serialize()
	{
		byte[] serBuffer = new byte[getSerializeSize()];
		serialize(serBuffer, 0);
		return serBuffer;
	}

	/**
	 * Writes from offset and returns the position just past the last byte written. The caller must
	 * provide room for getSerializeSize() bytes from offset. Fields appear in a fixed order that a
	 * reader has to follow, and the repeater bytes and internal are left out.
	 */
	@Override
	public int serialize(byte[] serBuffer, int offset)
	{
		int i = offset;
		int len = 0;

		// Major version
		serBuffer[i++] = (byte)2;
		// Minor version
		serBuffer[i++] = (byte)1;
		
		// IV Random
		BufferUtils.intToByteArray(encIVRandom ? 1 : 0, serBuffer, i, 2);
		i += 2;
	
		// AES-128 encKey
		len = StringUtils.length(encKey);
		BufferUtils.intToByteArray(len, serBuffer, i, 2);
		i += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, serBuffer, i, len);
			i += len;
		}
		// AES-128 encUrl
		len = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(len, serBuffer, i, 2);
		i += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, serBuffer, i, len);
			i += len;
		}
		// AES-128 encKeyBytes
		len = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(len, serBuffer, i, 2);
		i += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, serBuffer, i, len);
			i += len;
		}
		
		// Encryption method
		BufferUtils.intToByteArray(encMethod, serBuffer, i, 2);
		i += 2;

		// Encryption key format
		len = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(len, serBuffer, i, 2);
		i += 2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, serBuffer, i, len);
			i += len;
		}
		
		// Encryption key format version
		len = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(len, serBuffer, i, 2);
		i += 2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, serBuffer, i, len);
			i += len;
		}
		
		// Encryption IV
		len = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(len, serBuffer, i, 2);
		i += 2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, serBuffer, i, len);
			i += len;
		}
		
		// PlayReady key info
		len = 0;
		byte[] playReadyKeyInfoBytes = null;
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfoBytes 	= playReadyKeyInfo.serialize();
			len						= playReadyKeyInfoBytes.length;
		}
		BufferUtils.intToByteArray(len, serBuffer, i, 2);
		i += 2;
		if (playReadyKeyInfoBytes != null)
		{
			System.arraycopy(playReadyKeyInfoBytes, 0, serBuffer, i, len);
			i += len;
		}		
		
		
		return i;
	}
	
	public boolean isEncIVRandom() 
	{
		return encIVRandom;
	}

	/**
	 * Setting the flag to true creates a new random IV at once. Setting it to false keeps the
	 * current IV.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			randomizeIV();
	}

	
	/**
	 * Adds two custom attributes to the shared PlayReady key info before building the header
	 * bytes, so the change stays on that object. Returns null when there is no key info or no
	 * header bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(FileChunk.valueOf(611 / 142, ""), "");
			playReadyKeyInfo.addWRMCustomAttribute(Base64.insert("", 47 * 63), "");
			byte[] eventRightsBytes = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			
			if (eventRightsBytes != null)
				return Base64.encodeBytes(eventRightsBytes, 8);
		}
		
		return null;
	}
	
	@Override
	public String toString()
	{
		// Shows byte arrays as hex and puts a placeholder in place of each null field.
		return String.format(
			FileChunk.valueOf(28 - -16, "")
			,encMethod
			,encMethodToString(encMethod)
			,encKey == null ? FileChunk.valueOf(31 * 47, "") : encKey
			,encKeyBytes == null ? Base64.insert("", 13 - 7) : BufferUtils.encodeHexString(encKeyBytes)
			,encUrl == null ? FileChunk.valueOf(-22 - 33, "") : encUrl
			,encRepeaterBytes == null ? Base64.insert("", -19 - -46) : BufferUtils.encodeHexString(encRepeaterBytes)
			,encKeyFormat == null ? Base64.insert("", -22 - -12) : encKeyFormat
			,encKeyFormatVersion == null ? FileChunk.valueOf(-32 - -1, "") : encKeyFormatVersion
			,encIVRandom
			,encIVBytes == null ? Base64.insert("", 61 * 51) : BufferUtils.encodeHexString(encIVBytes)
			,playReadyKeyInfo == null ? Base64.insert("", 607 / 152) : playReadyKeyInfo
		);
	}	
	
}
