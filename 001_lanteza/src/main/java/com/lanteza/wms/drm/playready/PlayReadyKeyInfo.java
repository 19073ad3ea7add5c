/*
 * Holds the parameters of one PlayReady content key (key id, seed, content key, checksum, license
 * URL, algorithm and IV length) plus WRM header settings, and turns them into several outputs.
 * getWRMHeaderStr assembles the WRM header text from the fields. getProtectionHeaderBytes encodes
 * that text into a length-prefixed binary record, and getProtectionEnvelopeBytes wraps a
 * caller-supplied header string together with such a record in a larger envelope. serialize and
 * getSerializeSize write only the key fields into a compact binary block, and the two must agree
 * byte for byte. Only the custom-attribute accessors take a lock; every other field is plain
 * mutable state.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
    public static final int ALGORITHMID_NONE = 0;
    public static final int ALGORITHMID_CTR = 1;
    public static final int ALGORITHMID_CBC = 2;
	
    /**
     * New instances start with the CTR algorithm, so isComplete's non-zero algorithm check passes
     * unless a caller sets ALGORITHMID_NONE.
     */
    private int algorithmId = ALGORITHMID_CTR;
    private byte[] keyId = null;
    private byte[] seed = null;
    private byte[] contentKey = null;
    private byte[] checksum = null;
    private String licenseURL = null;

    /**
     * Defaults to 16 and is carried through equals, hashCode, clone and serialize, but is not used
     * when building headers.
     */
    private int ivLen = 16;
    
    /**
     * The add and get accessors lock on this map itself; getWRMHeaderStr reads it to emit custom
     * data only when it is non-empty.
     */
    private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
    private String wrmCustomAttributeXMLNS =WRMHEADER_XMLNS;

    private String wrmHeaderXMLNS = Base64.insert("", 29 + 94);
    
    private String wrmHeaderVersion = FileChunk.valueOf(45 * 51, "");
    private String wrmDSID = null;
    
    /**
     * Null-safe equality: two nulls are equal, one null is unequal, otherwise the first object's
     * equals decides.
     */
    public static boolean equals(Object a,Object b)
    {
    	if (a == null && b == null)
    		return true;
    	
    	if (a == null || b == null)
    		return false;
    	
    	return a.equals(b);
    }
    
    /**
     * Compares every field except the custom-attribute map, with byte arrays compared by content
     * rather than identity, so two instances differing only in custom attributes are equal.
     */
    @Override
	public boolean equals(Object other)
    {
    	if (other == null || !(other instanceof PlayReadyKeyInfo))
    		return false;
    	
    	PlayReadyKeyInfo oKeyInfo = (PlayReadyKeyInfo)other;
    	return algorithmId == oKeyInfo.algorithmId && ivLen == oKeyInfo.ivLen && StringUtils.equals(licenseURL, oKeyInfo.licenseURL)
    	&& StringUtils.equals(wrmCustomAttributeXMLNS, oKeyInfo.wrmCustomAttributeXMLNS) && StringUtils.equals(wrmHeaderXMLNS, oKeyInfo.wrmHeaderXMLNS)
    	&& StringUtils.equals(wrmHeaderVersion, oKeyInfo.wrmHeaderVersion) && StringUtils.equals(wrmDSID, oKeyInfo.wrmDSID)
    	&& Arrays.equals(keyId, oKeyInfo.keyId) && Arrays.equals(seed, oKeyInfo.seed) && Arrays.equals(contentKey, oKeyInfo.contentKey) && Arrays.equals(checksum, oKeyInfo.checksum);
    }
    
    /**
     * Mixes exactly the fields that equals compares, in a fixed order, so equal instances always
     * hash alike; the custom-attribute map is left out on both sides.
     */
    @Override
	public int hashCode()
    {
        final int prime = 31;
        int result = 0;
        result = prime * result + algorithmId;
        result = prime * result + ivLen;
        result = prime * result + ((licenseURL == null) ? 0 : licenseURL.hashCode());
        result = prime * result + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
        result = prime * result + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
        result = prime * result + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
        result = prime * result + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());
        result = prime * result + ((keyId == null) ? 0 : Arrays.hashCode(keyId));
        result = prime * result + ((seed == null) ? 0 : Arrays.hashCode(seed));
        result = prime * result + ((contentKey == null) ? 0 : Arrays.hashCode(contentKey));
        result = prime * result + ((checksum == null) ? 0 : Arrays.hashCode(checksum));
        return result;
    }
    
    /**
     * Builds a readable dump: key id via getKeyIdAsString, content key and checksum each in both
     * hex and Base64, then license URL, algorithm id and seed in hex. Null arrays get a
     * placeholder, while a null license URL is appended as the text "null".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(Base64.insert("", 425 / 126));
        sb.append(FileChunk.valueOf(32 + 47, "") +
        		getKeyIdAsString() +
        		Base64.insert("", 276 / 58));
        sb.append(Base64.insert("", -10 - -40) +
        		(contentKey == null?
        		Base64.insert("", 59 - -51) :
        		BufferUtils.encodeHexString(contentKey)
        		) +
        		Base64.insert("", -57 - 4));
        sb.append(Base64.insert("", 66 + 79) +
        		(contentKey==null?
        		FileChunk.valueOf(890 / 155, "") :
        		Base64.encodeBytes(contentKey)) +
        		FileChunk.valueOf(9 * 35, ""));
        sb.append(FileChunk.valueOf(11 * 31, "") +
        		(checksum == null?
        		Base64.insert("", 111 + 88) : 
        		BufferUtils.encodeHexString(checksum)) +
        		Base64.insert("", 81 - 63));
        sb.append(FileChunk.valueOf(-36 - 21, "") +
        		(checksum == null?
        		Base64.insert("", 1092 / 236) :
        		Base64.encodeBytes(checksum)) +
        		FileChunk.valueOf(9 * 9, ""));
        sb.append(Base64.insert("", 109 - 95) +
        		licenseURL +
        		Base64.insert("", 194 / 51));
        sb.append(FileChunk.valueOf(20 - -9, "") +
        		algorithmId +
        		Base64.insert("", 221 / 56));
        sb.append(FileChunk.valueOf(493 / 92, "") +
        		(seed==null?
        		FileChunk.valueOf(37 * 19, "") :
        		BufferUtils.encodeHexString(seed)) +
        		"");
        sb.append("" +
        		"");
        return sb.toString();
    }

    /**
     * A key is usable for header building only with content key, checksum and license URL set and
     * a non-zero algorithm; key id and seed are not checked.
     */
    public boolean isComplete()
    {
    	return contentKey !=null && algorithmId != 0 && checksum != null && licenseURL != null;
    }
    
    /**
     * Uppercase hex of the id, or an empty string for null. Only a 32-character result (a 16-byte
     * id) is split into groups of 8, 4, 4, 4 and 12 characters joined by the literal separators;
     * any other length is returned unsplit.
     */
    public static String getKeyIdAsString(byte[] keyId)
    {
        String sKeyId = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
        if (sKeyId.length() == 32)
            sKeyId =
            sKeyId.substring(0,8) +""+
            sKeyId.substring(8,12)+""+
            sKeyId.substring(12,16)+""+
            sKeyId.substring(16,20)+""+
            sKeyId.substring(20);
        return sKeyId;
    }
    
    /**
     * Same formatting as the static overload, applied to this instance's key id; the two copies
     * must be kept in step.
     */
    public String getKeyIdAsString()
    {
        
        String sKeyId = keyId == null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
        if (sKeyId.length() == 32)
            sKeyId =
            sKeyId.substring(0,8) +""+
            sKeyId.substring(8,12)+""+
            sKeyId.substring(12,16)+""+
            sKeyId.substring(16,20)+""+
            sKeyId.substring(20);
        return sKeyId;
    }

    
    public byte[] getKeyId()
    {
        return keyId;
    }

    public void setKeyId(byte[] keyId)
    {
        this.keyId = keyId;
    }

    public byte[] getSeed()
    {
        return seed;
    }

    public void setSeed(byte[] seed)
    {
        this.seed = seed;
    }

    public byte[] getContentKey()
    {
        return contentKey;
    }

    public void setContentKey(byte[] contentKey)
    {
        this.contentKey = contentKey;
    }

    public byte[] getChecksum()
    {
        return checksum;
    }

    public void setChecksum(byte[] checksum)
    {
        this.checksum = checksum;
    }
    
    public String getLicenseURL()
    {
        return licenseURL;
    }

    public void setLicenseURL(String licenseURL)
    {
        this.licenseURL = licenseURL;
    }
    
    /**
     * Concatenates the header from fixed fragments and field values. A null checksum or license
     * URL becomes empty, and a null key id still reports a key length of 16.
     */
    public String getWRMHeaderStr()
    {
        String sChecksum = checksum == null?"":Base64.encodeBytes(checksum);
        String sLicenseURI = licenseURL == null?"":licenseURL;
        int kidLen = keyId == null?16:keyId.length;
        String sKeyID = "";
        if (keyId != null)
        {
	        // Works on a copy so the stored key id keeps its original byte order.
	        byte[] tmpKeyID = new byte[keyId.length];
	        System.arraycopy(keyId, 0, tmpKeyID, 0, keyId.length);
	        // For 16-byte ids the first 4-byte group is reversed and each of the next two 2-byte
	        // groups is swapped, leaving the last 8 bytes as they are. Example: 00 01 02 03 04 05
	        // 06 07 ... becomes 03 02 01 00 05 04 07 06 .... Ids of any other length are encoded
	        // unchanged.
	        if (keyId.length == 16)
	        {
		        tmpKeyID[0] = keyId[3];
		        tmpKeyID[1] = keyId[2];
		        tmpKeyID[2] = keyId[1];
		        tmpKeyID[3] = keyId[0];
		        tmpKeyID[4] = keyId[5];
		        tmpKeyID[5] = keyId[4];
		        tmpKeyID[6] = keyId[7];
		        tmpKeyID[7] = keyId[6];
	        }
	        
		    sKeyID = Base64.encodeBytes(tmpKeyID);
        }

        String customData = "";
        // Each entry is written as key, value, key between fixed fragments. HashMap iteration
        // order is unspecified, so the order of attributes in the output can change as the map
        // changes.
        if (wrmCustomAttributes.size() > 0)
        {
        	String xml = Base64.insert("", -25 - -36) + this.wrmCustomAttributeXMLNS + FileChunk.valueOf(587 / 185, "");
        	for(String key : this.wrmCustomAttributes.keySet())
        	{
        		String value = this.wrmCustomAttributes.get(key);
        		xml += "" + key+"" +  value + FileChunk.valueOf(49 - 24, "") + key + "";
        	}
        	xml += Base64.insert("", 688 / 183);
        	customData = xml;
        }
        
        String sWRMDSID = "";
        // The DSID part is emitted only when a DSID has been set; otherwise nothing is inserted at
        // that point.
        if (this.wrmDSID != null)
        	sWRMDSID = Base64.insert("", 1628 / 245) + this.wrmDSID + FileChunk.valueOf(55 * 9, "");

        // Part order is fixed: namespace, version, key length, algorithm name from PlayReadyUtils,
        // key id, license URL, DSID, custom data and checksum.
        return FileChunk.valueOf(-12 - -48, "") +
        			wrmHeaderXMLNS + FileChunk.valueOf(53 * 21, "") +
        			wrmHeaderVersion + Base64.insert("", 49 * 29) +
        	        kidLen +
        	        FileChunk.valueOf(1015 / 237, "") +
	    				PlayReadyUtils.algorithmIdToString(algorithmId) +
						Base64.insert("", 109 + 28) +
	    					sKeyID +
		    			FileChunk.valueOf(41 + 121, "") +
	    					sLicenseURI +
    	    		Base64.insert("", 3 + 3) +
	    					sWRMDSID +
	    					customData +
					Base64.insert("", 16 - -9) +
	    					sChecksum +
        FileChunk.valueOf(-28 - -24, "");
    }

    /**
     * Passes no record GUID, so the 24-byte GUID slot stays all zero.
     */
    public byte[] getProtectionEnvelopeBytes(String wrmHeader)
    {
        return getProtectionEnvelopeBytes(wrmHeader, null);
    }
    
    /**
     * The embedded protection record is built from this object's own header with a 40-byte
     * custom-data area, while wrmHeader is a separate string that the caller supplies. A null
     * wrmHeader or a failed protection record throws before allocation and yields null. A failure
     * after allocation is logged, and the partly written array is returned.
     */
    public byte[] getProtectionEnvelopeBytes(String wrmHeader, byte[] recordGUID)
    {
        byte[] bytes = null;

        try
        {
            byte[] protHeaderBytes = getProtectionHeaderBytes(40);

            byte[] wrmHeaderBytes = wrmHeader.getBytes(Base64.insert("", -61 - 40));
            
            // The first two encoded bytes are dropped; the remaining bytes are copied below with
            // each pair swapped.
            int wrmHeaderSize = wrmHeaderBytes.length-2;
            
            //calculate the size of the envelope
            int bytesSize = 
                4 +					// signature and version byte
                4 +					// total size
                4 +					// total size (repeated)
                2 +					// number of records
                2 +					// record type
                4 +					// record size
                24 +				// record guid
                2 + 				// length of wrmheader
                4 + 				// length of protection header
                wrmHeaderSize + 	// wrmheader
                protHeaderBytes.length;
            
            // Fixed part is 50 bytes: 4 signature, 4 plus 4 size, 2 record count, 2 type, 4 record
            // size, 24 GUID, 2 and 4 length fields. Example: a 200-byte header and a 100-byte
            // record give 350 bytes.
            bytes = new byte[bytesSize];
            
            int pos = 0;
            bytes[pos++] = 'P';
            bytes[pos++] = 'R';
            bytes[pos++] = 'E';
            bytes[pos++] = 0x07;
            // The same total size is written twice, in consecutive 4-byte fields.
            BufferUtils.intToByteArray(bytesSize, bytes, pos, 4, true);
            pos += 4;
            BufferUtils.intToByteArray(bytesSize, bytes, pos, 4, true);
            pos += 4;
            BufferUtils.intToByteArray(2, bytes, pos, 2, true);// number of records
            pos += 2;
            

            BufferUtils.intToByteArray(1, bytes, pos, 2, true);// record type
            pos += 2;
            
            BufferUtils.intToByteArray(2, bytes, pos, 4, true);//record size
            pos += 4;

            //copy in the record guid as a byte array
            if (recordGUID != null)
            {
	            int p2 = 0;
	            // Copies the GUID in reverse byte order, last byte first. A 16-byte GUID fills the
	            // start of the 24-byte slot and leaves 8 zero bytes; a GUID longer than 24 bytes
	            // writes into the following fields or runs past the array.
	            for (p2 = 0; p2 < recordGUID.length; p2++)
	            {
	            	int idx = recordGUID.length-p2-1;
	            	bytes[pos+p2] = recordGUID[idx]; 
	            }
            }
            // Advances by the full slot size whether or not a GUID was supplied, so later offsets
            // stay fixed.
            pos+=24;
            
            BufferUtils.intToByteArray(wrmHeaderSize, bytes, pos, 2, true);//wrm header size
            pos += 2;
            BufferUtils.intToByteArray(protHeaderBytes.length, bytes, pos, 4, true);//protheader size
            pos += 4;
            
            int p1 = 0;
            //strip out leading 2 bytes
            for(p1=0;p1<(wrmHeaderSize/2);p1++)
            {
                bytes[pos+(p1<<1)+0] = wrmHeaderBytes[2+(p1<<1)+1];
                bytes[pos+(p1<<1)+1] = wrmHeaderBytes[2+(p1<<1)+0];
            }
            pos+=wrmHeaderSize;
            
            // The protection record goes last, so its length field written above must match
            // protHeaderBytes.length.
            System.arraycopy(protHeaderBytes, 0, bytes, pos,protHeaderBytes.length);
            pos += protHeaderBytes.length;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.valueOf(605 / 87, "")+e.toString());
        }
        return bytes;
    }

    /**
     * Default record type 2, count 1, with a 10240-byte custom-data area.
     */
    public byte[] getProtectionHeaderBytes()
    {
        return getProtectionHeaderBytes(2, 1, 10240);
    }

    public byte[] getProtectionHeaderBytes(int customDataSize)
    {
        return getProtectionHeaderBytes(2, 1, customDataSize);
    }
    
    /**
     * Layout: 4-byte total size, type and count each as a low byte followed by 0 (values above 255
     * lose their high bits), a 2-byte header length, the pair-swapped header, then an optional
     * custom-data block. Any exception is logged and the result is null or a partly written array.
     */
    public byte[] getProtectionHeaderBytes(int recType, int recCount, int customDataSize)
    {
        byte[] bytes = null;
        try
        {
            byte[] wrmHeaderBytes = getWRMHeaderStr().getBytes(Base64.insert("", 44 - 10));

            int wrmHeaderSize = wrmHeaderBytes.length-2;
            
            //calculate the size of the header
            int bytesSize = 4 + 					// size of the entire record
                2 + 				// record type
                2 + 				// record count 
                2 + 				// length of wrmheader
                wrmHeaderSize + 	// length of wrmheader
                (customDataSize > 0?4 + customDataSize:0); 	// data record size
            
            bytes = new byte[bytesSize];
            
            int pos = 0;
            BufferUtils.intToByteArray(bytesSize, bytes, pos, 4, true);
            pos += 4;
            
            bytes[pos++] = (byte)(recType & 0xFF);            
            bytes[pos++] = 0x00;            
            bytes[pos++] = (byte)(recCount & 0xFF);
            bytes[pos++] = 0x00;
            BufferUtils.intToByteArray(wrmHeaderSize, bytes, pos, 2, true);
            pos += 2;
            
            int p1 = 0;
            //strip out leading 2 bytes
            for(p1=0;p1<(wrmHeaderSize/2);p1++)
            {
                bytes[pos+(p1<<1)+0] = wrmHeaderBytes[2+(p1<<1)+1];
                bytes[pos+(p1<<1)+1] = wrmHeaderBytes[2+(p1<<1)+0];
            }
            
            pos+=wrmHeaderSize;
            
            // The descriptor is 03 00, then the size's low byte and then its high byte. Example:
            // 10240 (0x2800) is written as 00 28; sizes above 65535 lose their upper bits here,
            // but the full area is still allocated.
            if (customDataSize > 0)
            {
                bytes[pos++] = 0x03;
                bytes[pos++] = 0x00;
                bytes[pos++] = (byte)(customDataSize & 0xFF);
                bytes[pos++] = (byte)((customDataSize >> 8)& 0xFF);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.valueOf(958 / 163, "")+e.toString());
        }

        return bytes;
    }
    
    public int getIvLen()
    {
        return ivLen;
    }

    public void setIvLen(int ivLen)
    {
        this.ivLen = ivLen;
    }
    
    public int getAlgorithmId()
    {
        return algorithmId;
    }
    
    public void setAlgorithmId(int algorithmId)
    {
        this.algorithmId = algorithmId;
    }

	public int getEncryptionType()
	{
		return 2;
	}

	/**
	 * Must mirror serialize field by field: 2 leading bytes, 4 plus 4 for the two ints, and a
	 * 2-byte length before each of the five variable fields. Example: 16-byte key id, no seed,
	 * 16-byte key, 8-byte checksum and a 20-character URL give 2+8+10+16+16+8+20 = 80.
	 */
	public int getSerializeSize()
	{
		// version and data length bytes
		int len = 2;

		len += 4;	// algorithmId
		len += 4;	// ivLen
		len += 2;	// keyId length
		len += ArrayUtils.length(this.keyId);
		len += 2;	// seed length
		len += ArrayUtils.length(this.seed);
		len += 2;	// contentKey length
		len += ArrayUtils.length(this.contentKey);
		len += 2;	// checksum length
		len += ArrayUtils.length(this.checksum);
		len += 2;	// licenseURL length
		len += StringUtils.length(this.licenseURL);

		return len;
	}

	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}

	/**
	 * Writes at offset and returns the offset just past the last byte, so calls can be chained.
	 * The buffer needs getSerializeSize bytes free from offset. A null field is written as length
	 * 0 with no data, indistinguishable from an empty array. Header settings and custom attributes
	 * are not written.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		// Version byte
		bytes[offset++] = 0x01;

		// Length byte for additional data
		bytes[offset++] = (byte) 2;

		// Encode algorithmId
		BufferUtils.intToByteArray(algorithmId, bytes, offset, 4);
		offset += 4;

		// Encode IvLength
		BufferUtils.intToByteArray(ivLen, bytes, offset, 4);
		offset += 4;

		// Encode keyId
		int keyIdLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyIdLen, bytes, offset, 2);
		offset += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, bytes, offset, keyIdLen);
			offset += keyIdLen;
		}

		// Encode seed
		int seedLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLen, bytes, offset, 2);
		offset += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, bytes, offset, seedLen);
			offset += seedLen;
		}

		// Encode contentKey
		int keyLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(keyLen, bytes, offset, 2);
		offset += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, bytes, offset, keyLen);
			offset += keyLen;
		}

		// Encode checksum
		int checkSumLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checkSumLen, bytes, offset, 2);
		offset += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, bytes, offset, checkSumLen);
			offset += checkSumLen;
		}

		// Encode licenseURL
		int licenseURLLen = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(licenseURLLen, bytes, offset, 2);
		offset += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, bytes, offset, licenseURLLen);
			offset += licenseURLLen;
		}

		return offset;
	}

	/**
	 * Builds a fresh instance instead of calling super.clone. The four byte arrays and the
	 * custom-attribute map are copied, so changes to the clone do not reach the source, while
	 * immutable strings are shared. No exception is thrown despite the declaration.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo cloneInfo = new PlayReadyKeyInfo();
		cloneInfo.algorithmId = this.algorithmId;
		cloneInfo.ivLen = this.ivLen;
		cloneInfo.licenseURL = this.licenseURL;
		cloneInfo.wrmCustomAttributeXMLNS = this.wrmCustomAttributeXMLNS;
		cloneInfo.wrmHeaderXMLNS = this.wrmHeaderXMLNS;
		cloneInfo.wrmHeaderVersion = this.wrmHeaderVersion;
		cloneInfo.wrmDSID = this.wrmDSID;
		cloneInfo.addWRMCustomAttributes(getWRMCustomAttributes());
		if (this.keyId != null)
		{
			cloneInfo.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, cloneInfo.keyId, 0, cloneInfo.keyId.length);
		}

		if (this.seed != null)
		{
			cloneInfo.seed = new byte[this.seed.length];
			System.arraycopy(this.seed, 0, cloneInfo.seed, 0, cloneInfo.seed.length);
		}

		if (this.contentKey != null)
		{
			cloneInfo.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, cloneInfo.contentKey, 0, cloneInfo.contentKey.length);
		}

		if (this.checksum != null)
		{
			cloneInfo.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, cloneInfo.checksum, 0, cloneInfo.checksum.length);
		}

		return cloneInfo;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return this.wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String customDataXMLNS)
	{
		this.wrmCustomAttributeXMLNS = customDataXMLNS;
	}

	/**
	 * A duplicate key replaces the earlier value.
	 */
	public void addWRMCustomAttribute(String key, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			this.wrmCustomAttributes.put(key, value);
		}
	}
	
	/**
	 * Entries in values overwrite existing entries with the same key.
	 */
	public void addWRMCustomAttributes(Map<String, String> values)
	{
		synchronized(wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(values);
		}
	}

	/**
	 * Returns a snapshot taken under the lock; changing it does not change this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> values = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			values.putAll(this.wrmCustomAttributes);
		}
		return values;
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getWRMCustomAttributes(String key)
	{
		synchronized(wrmCustomAttributes)
		{
			return this.wrmCustomAttributes.get(key);
		}
	}
	
	public String getWRMDSID()
	{
		return this.wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS()
	{
		return this.wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}
	
	public String getWRMHeaderVersion()
	{
		return this.wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
