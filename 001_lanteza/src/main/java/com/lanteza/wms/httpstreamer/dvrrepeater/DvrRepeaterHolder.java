/*
 * Carries one DVR repeater message and converts it to and from bytes. The message is a typed
 * record with a sequence, a timecode and a versioned stream name, plus at most one payload: a text
 * message, a full manifest, added entries, removed entry ranges or the store state. serialize
 * writes the record body with DataOutputStream and passes it through encrypt when a key is given.
 * It then puts a four-byte header in front: a two-byte body length, a version byte and a flags
 * byte. deserialize reads that header, passes the body through decrypt with the same key, reads
 * the fields in the same order, and branches on the type byte to read the payload.
 * sniffForEncryption reads the header's flag bit without decoding anything.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> loggerClass = DvrRepeaterHolder.class;

	// These values are serialized!
	public static final int REPEATER_START             = 1;
	public static final int REPEATER_END               = 2;
	public static final int REPEATER_RESET             = 3;
	public static final int REPEATER_INITIAL_MANIFEST  = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES  = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES  = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	
	public static final int REPEATER_MSG               = 100;
	
	public static final String PING_MSG                = "";
	
	/**
	 * Only deserialize fills timecode; holders built by the constructors or factory methods here
	 * carry 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	
	private String repeaterMessage = null;
	
	/**
	 * These are the payload fields. serialize writes only the one that matches repeaterType, so
	 * the others may stay null.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	
	private List<DvrManifestEntry> manifestEntries;
	
	private DvrManifestEntryRangeGroup entryRanges;
	
	private DvrStreamStoreState state;
	
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}
	
	/**
	 * Builds a holder with no payload, for types such as start, end or reset, whose record carries
	 * only the common fields.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Looks only at bit 0 of the fourth byte, which is the flags byte of the header serialize
	 * writes. Fewer than four bytes yields false. An index past the array end is caught, logged
	 * and also yields false. Example: header bytes 00 20 01 01 give true.
	 */
	public static boolean sniffForEncryption(byte[] data, int off, int len)
    {
		boolean encryption = false;
    	try
        {
            if (len >= 4)
            {
	           	encryption = (data[off+3] & 0x01) == 1;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(126 + 38, "")+e.toString());
            e.printStackTrace();
            encryption = false;
        }
		
		return encryption;
    }
	
	/**
	 * Returns null when any read fails, such as a short body, bad UTF or a block longer than the
	 * bytes left. When the header's length exceeds the buffer, it returns a default holder of type
	 * 0 instead. Whether the body is decrypted depends only on encryptionKey, which must match the
	 * key given to serialize.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int off, int len, String encryptionKey)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
        int bytesRead = 0;
        try
        {
            // Fewer than four bytes cannot hold the header, so the default holder is returned
            // unchanged.
            if (len >= (4))
            {
            	int hoff = 0;
            	
            	// get the content length
            	int contentLen = BufferUtils.byteArrayToInt(data, off+hoff, 2);
            	hoff += 2;
            	
        	   	// Rejects a body length larger than the bytes after the length field; the values
        	   	// are logged and the default holder is returned, not null.
        	   	if (contentLen > len-hoff)
                {
            	   	WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(27 * 9, "")+contentLen+""+len);
                }
            	else
            	{
    	           	int contentVersion = BufferUtils.byteArrayToInt(data, off+hoff, 1);
    	           	hoff += 1;
            		
    	           	byte flags = data[off+hoff];
    	           	hoff += 1;
    	           	
    	           	boolean encryption = (flags & 0x01) == 1;
    	           	
    	           	// The body starts after the four header bytes. If the array is too short for
    	           	// the copy, it throws, and the result is null.
    	           	byte[] contentData = new byte[contentLen];
    	           	System.arraycopy(data, off+hoff, contentData, 0, contentLen);
    	           	byte[] repeaterData = decrypt(contentData, encryptionKey);
    	           	ByteArrayInputStream bis = new ByteArrayInputStream(repeaterData);
    	           	DataInputStream dis = new DataInputStream(bis);
    	           	
    	           	// The field order here must match serialize exactly: type byte, timecode,
    	           	// sequence, then the stream name in modified UTF-8.
    	           	holder.repeaterType = dis.readByte();
    				
    				holder.timecode = dis.readLong();
    				holder.sequence = dis.readLong();
    				holder.versionedStreamName = dis.readUTF();
    				
    				// Start, end, reset, manifest end and any type without a case carry no
    				// payload. Any bytes left after the stream name are ignored.
    				switch(holder.repeaterType)
    				{
    					case DvrRepeaterHolder.REPEATER_START:
    						break;
    					case DvrRepeaterHolder.REPEATER_END:
    						break;
    					case DvrRepeaterHolder.REPEATER_RESET:
    						break;
    					case DvrRepeaterHolder.REPEATER_MSG:
    						holder.repeaterMessage = dis.readUTF();
    						break;
    					case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
    						// A zero or negative length leaves manifest null; serialize writes 0
    						// when it has no manifest.
    						int manifestLen = dis.readInt();
    						if (manifestLen > 0)
    						{
    							byte[] manifestData = readBlock(dis, manifestLen);
    							holder.manifest = new DvrInternalManifest();
    							holder.manifest.deserialize(manifestData);
    						}
    						break;
            				
    					case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
    						// A count of 0 leaves manifestEntries null, so an empty list sent by
    						// serialize comes back as null. Entries with a zero length are
    						// skipped, so the list can hold fewer items than the count.
    						int entryCount = dis.readInt();
    						if (entryCount > 0)
    						{
    							List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>(); 
    							
    							for(int i=0;i<entryCount;i++)
    							{
    								int entryLen = dis.readInt();
    								if (entryLen > 0)
    								{
    									byte[] entryData = readBlock(dis, entryLen);
    									DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryData);
    									entries.add(entry);
    								}
    							}
	            				
    							holder.manifestEntries = entries;
    						}
    						break;
    						
    					case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
    						// Same length-prefixed layout as the manifest case; the block is
    						// handed to the range group's own deserialize.
    						manifestLen = dis.readInt();
    						if (manifestLen > 0)
    						{
    							byte[] manifestData = readBlock(dis, manifestLen);
    							holder.entryRanges = new DvrManifestEntryRangeGroup();
    							holder.entryRanges.deserialize(manifestData);
    						}
    						break;
    						
    					case DvrRepeaterHolder.REPEATER_STATE_INFO:
    						manifestLen = dis.readInt();
    						if (manifestLen > 0)
    						{
    							byte[] manifestData = readBlock(dis, manifestLen);
    							// The state object is rebuilt by DvrStreamStoreState's static
    							// deserialize rather than filled in place.
    							holder.state = DvrStreamStoreState.deserialize(manifestData);
    						}
    						break;
    						
    					case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
    						break;
    				}
            	}
           	}
       }
      	catch (Exception e)
       {
           WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 41 - 12)+e.toString());
           // Any exception discards the partly filled holder, so callers must handle a null
           // result.
           holder = null;
       }

       return holder;
	}
	
	/**
	 * Checks the remaining bytes before allocating, so a corrupt length throws EOFException
	 * instead of allocating a large array or reading a short block. Over a ByteArrayInputStream,
	 * available() is the exact count of bytes left.
	 */
	private static byte[] readBlock(DataInputStream dis, int blockLen) throws IOException
	{
		if (blockLen > dis.available())
			throw new EOFException();
		byte[] block = new byte[blockLen];
		dis.read(block);
		return block;
	}
	
	/**
	 * Handles records written without a key: the body passes through decrypt with no key and is
	 * read unchanged.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int off, int len)
	{
		return DvrRepeaterHolder.deserialize(data, off, len, null);
	}
	
	/**
	 * Builds a text message holder; sequence stays 0 and the stream name keeps the no-argument
	 * constructor's default.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(repeaterMessage);
		
		return holder;
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String repeaterMessage)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(repeaterMessage);
		holder.sequence = sequence;
		
		return holder;
	}
	
	/**
	 * Splits entriesList into REPEATER_ADD_MANIFEST_ENTRIES holders of at most maxEntries entries
	 * each, appending them to holderList in order. Null or empty input adds nothing. Example: 250
	 * entries give holders for indexes 0-99, 100-199 and 200-249.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> holderList, List<DvrManifestEntry> entriesList)
	{
		if (entriesList == null || entriesList.isEmpty())
			return;
		
		final int maxEntries = 100;
		
		int size = entriesList.size();
				
		for(int i=0;i<size;i+=maxEntries)
		{
			int end = Math.min(i+maxEntries, size);
			// subList is a view of entriesList, so that list must not be structurally changed
			// until these holders have been serialized.
			DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, entriesList.subList(i, end));
			holderList.add(holder);
		}
	}
	
	/**
	 * Returns a holder whose header array holds the whole record. If writing fails, the error is
	 * logged, and the result has timecode and type set but no header from this method.
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionKey)
	{					
		DvrRepeaterHolderSerialized holderSerialized = new DvrRepeaterHolderSerialized();
		holderSerialized.timecode = timecode;
		// type starts as repeaterType, and each case below replaces it with 9. Types with no case,
		// such as REPEATER_RESET, keep their own value, for example 3.
		holderSerialized.type = repeaterType;
	
        try
        {
        	byte flags = (byte)(StringUtils.isEmpty(encryptionKey) ? 0 : 1); //0x01 flag bit 1 indicates encryption
        	
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
        	// Writes the common fields in the order deserialize reads them. The type goes out as a
        	// single byte, so type values must fit in one byte.
        	dos.writeByte(repeaterType);
            dos.writeLong(timecode);
            dos.writeLong(sequence);
            dos.writeUTF(versionedStreamName);
	          
	        switch(repeaterType)
	        {
				case DvrRepeaterHolder.REPEATER_START:
		           	holderSerialized.type=9;
					break;
				case DvrRepeaterHolder.REPEATER_END:
		           	holderSerialized.type=9;
					break;
				case DvrRepeaterHolder.REPEATER_MSG:
		           	holderSerialized.type=9;
		            // repeaterMessage must not be null here: writeUTF throws on null, and
		            // serialize then returns without a header.
		            dos.writeUTF(repeaterMessage);
					break;
				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
		           	holderSerialized.type=9;
		            if (manifest == null)
		            {
		            	dos.writeInt(0);
		            }
		            else
		            {
		            	byte data[] = manifest.serialize(true);
		            	dos.writeInt(data.length);
			            dos.write(data);
		            }
					break;
					
				case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
		           	holderSerialized.type=9;
		            if (manifestEntries == null || manifestEntries.isEmpty())
		            {
		            	dos.writeInt(0);
		            }
		            else
		            {
	            		// Each entry is prefixed by its own length, which lets deserialize cut the
	            		// stream into separate entries.
	            		dos.writeInt(manifestEntries.size());
		            	for(DvrManifestEntry entry : manifestEntries)
		            	{
		            		byte entryData[] = entry.serialize();
			            	dos.writeInt(entryData.length);
				            dos.write(entryData);
		            	}
		            }
					break;
					
				case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
		           	holderSerialized.type=9;
		            if (entryRanges == null)
		            {
		            	dos.writeInt(0);
		            }
		            else
		            {
		            	byte data[] = entryRanges.serialize();
		            	dos.writeInt(data.length);
			            dos.write(data);
		            }
					break;
					
				case DvrRepeaterHolder.REPEATER_STATE_INFO:
		           	holderSerialized.type=9;
		           	// When state is null, nothing follows the common fields for this type.
		           	if (state != null)
		           	{
		            	byte data[] = state.serialize();
		            	dos.writeInt(data.length);
			            dos.write(data);
		           	}
					break;
					
				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
		           	holderSerialized.type=9;
					break;
	        }
	          	
		    // Encryption runs only after all fields are written, so the header's length is the
		    // length of the encrypted bytes.
		    byte[] contentData = encrypt(bos, encryptionKey);
		    
			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
		    DataOutputStream dos2 = new DataOutputStream(bos2);
	        // The length field is two bytes. writeShort keeps only the low 16 bits, so bodies must
	        // stay under 65536 bytes.
	        dos2.writeShort(contentData.length);
	        // A version byte fixed at 1, then the flags byte whose bit 0 sniffForEncryption tests.
	        dos2.writeByte(1);
	        dos2.writeByte(flags);
	        dos2.write(contentData);
	       	byte[] serializedData = bos2.toByteArray();
		  		       
            int serializedLen = serializedData.length;
           	// hoffset and hlen cover the whole array, header and body together.
           	holderSerialized.header = serializedData;
           	holderSerialized.hoffset = 0;
           	holderSerialized.hlen = serializedLen;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(-66 - -12, "")+e.toString());
            e.printStackTrace();
        }
        
        return holderSerialized;
	}
	
	/**
	 * Returns the raw buffer bytes when the key is null or empty; otherwise returns the
	 * CupertinoEncInfo transform of those bytes with that key.
	 */
	private static byte[] encrypt(ByteArrayOutputStream bos, String encryptionKey)
	{
		byte[] data = null;
		
		if (!StringUtils.isEmpty(encryptionKey))
		{
			data = CupertinoEncInfo.repeaterKeyToEncryptionKey(bos.toByteArray(), encryptionKey);		
		}
		else
		{		
			data = bos.toByteArray();
		}
		
		return data;
	}
	
	/**
	 * Mirror of encrypt. With no key, it returns the same array it was given, not a copy.
	 */
	private static byte[] decrypt(byte[] data, String encryptionKey)
	{
		byte[] data2 = null;
		
		if (!StringUtils.isEmpty(encryptionKey))
		{
			data2 = CupertinoEncInfo.encryptionKeyToRepeaterKey(data, encryptionKey);
		}
		else
		{		
			data2 = data;
		}
		
		return data2;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName() 
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	/**
	 * Maps each known type constant to its label. Any other value, including 0 from a default
	 * holder, gets the label set before the switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String str = Base64.insert("", 75 + 86);

		switch(type)
		{
			case REPEATER_START:
				str = FileChunk.valueOf(115 - 97, "");
				break;
			case REPEATER_END:
				str = Base64.insert("", 199 / 44);
				break;
			case REPEATER_RESET:
				str = FileChunk.valueOf(-27 - -63, "");
				break;
			case REPEATER_INITIAL_MANIFEST:
				str = Base64.insert("", 53 * 61);
				break;	
			case REPEATER_ADD_MANIFEST_ENTRIES:
				str = FileChunk.valueOf(41 * 57, "");
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				str = FileChunk.valueOf(17 * 9, "");
				break;
			case REPEATER_STATE_INFO:
				str = Base64.insert("", 39 * 59);
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				str = Base64.insert("", -13 - -2);
				break;
			case REPEATER_MSG:
				str = FileChunk.valueOf(843 / 134, "");
				break;
		}
		
		return str;
	}
	
	@Override
	public String toString()
	{
		// The last argument is the entry count, 0 when manifestEntries is null.
		return String.format(Base64.insert("", 594 / 97), sequence, timecode, repeaterTypeToString(repeaterType),repeaterMessage,versionedStreamName, manifestEntries==null ? 0 : manifestEntries.size());
	}
}
