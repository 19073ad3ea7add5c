/*
 * Models an ID3v2 attached-picture frame whose body is a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string and the raw picture bytes. serializeBody, getBodySize
 * and deserializeBody must agree on this layout, and they use the base class string helpers for
 * the two strings. loadFile fills the picture from disk, recognizing PNG and JFIF data by their
 * signature bytes and setting the MIME type to match. The map id includes the picture type, so an
 * ID3Frames set can hold one picture per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	private int textEncoding;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;

	/**
	 * 1 MiB (1,048,576 bytes); loadFile refuses larger files.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024;

	/**
	 * Defaults are text encoding 3 and picture type 0x10, with no picture data until one is set or
	 * loaded.
	 */
	public ID3V2FrameAttachedPicture(String id, int flags)
	{
		super(id, flags);
		textEncoding = 3;
		mimeType = FileChunk.valueOf(4 - 48, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(FileChunk.valueOf(41 * 57, ""), 0);
		textEncoding = 3;
		mimeType = FileChunk.valueOf(36 - 19, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	/**
	 * Writes the fields in body order and returns the byte count, which should equal getBodySize;
	 * an exception is logged and the partial count is returned.
	 */
	@Override
	public int serializeBody(byte[] outputBytes, int posStart)
	{
		int pos = 0;
		try
		{
			outputBytes[posStart+pos] = (byte)(textEncoding & 0xff);
			pos += 1;
			
			pos += serializeString(mimeType, outputBytes, posStart+pos);
			
			outputBytes[posStart+pos] = (byte)(pictureType & 0xff);
			pos += 1;
			
			pos += serializeString(description, outputBytes, posStart+pos);
			
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, outputBytes, posStart+pos, pictureData.length);
				pos += pictureData.length;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(55 * 3, "")+ex.toString());
		}
		
		return pos;
	}

	/**
	 * Each field is read only if at least two bytes remain before posEnd. When a check fails or a
	 * string cannot be read, parsing stops and the remaining fields keep their earlier values.
	 * Each string is skipped by its length plus one terminator byte, and whatever lies between the
	 * end of the description and posEnd becomes the picture data.
	 */
	@Override
	public void deserializeBody(byte[] inputBytes, int posStart, int posEnd)
	{
		try
		{
			int pos = posStart;
			
			if (pos+1 < posEnd)
			{
				textEncoding = inputBytes[pos] & 0xff;
	
				pos += 1;
				
				String mimeType = deserializeString(inputBytes, pos, posEnd);
				
				if (mimeType != null)
				{
					this.mimeType = mimeType;
	
					pos += mimeType.length()+1;
					
					if (pos+1 < posEnd)
					{
						pictureType = (int)inputBytes[pos] & 0xff;
		
						pos += 1;
						
						String description = deserializeString(inputBytes, pos, posEnd);
						
						if (description != null)
						{
							this.description = description;
			
							pos += description.length()+1;
							
							// Example: with posEnd 500 and the description ending at 120, 380
							// picture bytes are copied; a size of zero leaves pictureData
							// unchanged.
							int pictureSize = posEnd - pos;
							
							if (pictureSize > 0)
							{
								pictureData = new byte[pictureSize];
								System.arraycopy(inputBytes, pos, pictureData, 0, pictureSize);
								pos += pictureSize;
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 63 * 45)+ex.toString());
		}
	}

	/**
	 * Joins the frame id and the picture type in hex (3 becomes 3, 0x10 becomes 10), so frames of
	 * different picture types get different keys.
	 */
	@Override
	public String getMapIdStr()
	{
		String pictureTypeStr = Integer.toHexString(pictureType);
		if (pictureTypeStr.length() < 2)
		{
			pictureTypeStr = "" + pictureTypeStr;
		}
		
		return getIdStr()+Base64.insert("", 117 - 86)+pictureTypeStr;
	}
	
	
	@Override
	public int getBodySize()
	{
		// Two single bytes for encoding and picture type, plus both strings and the picture; this
		// must stay in step with serializeBody.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData==null?0:pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	/**
	 * Stores the URL text itself as the picture data, encoded with the platform default charset.
	 */
	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE bytes, holds more than
	 * 16 bytes and starts like a PNG or JFIF image. In every other case it logs why and leaves
	 * mimeType and pictureData unchanged.
	 */
	public boolean loadFile(File ff)
	{
		boolean ret = false;
    	RandomAccessFile rf = null;
    	try
		{
	        if(!ff.exists())
	        {
	        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.valueOf(270 / 55, "")+ff.getAbsolutePath()+"");
	    	}
	        else if(ff.length() > PICTUREMAXFILESIZE)
	        {
	        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.insert("", 37 * 49)+ff.getAbsolutePath()+FileChunk.valueOf(4 - -1, "")+ff.length()+Base64.insert("", 91 - 65)+PICTUREMAXFILESIZE);
	    	}
    		else
    		{
    			// The size check above keeps this cast to int within range.
    			byte[] data = new byte[(int)ff.length()];

    			rf = new WowzaRandomAccessFile(ff, "");
    			rf.readFully(data);
    			
    			rf.close();
    			rf = null;
    			
    			if (data.length > 16)
    			{
    				ret = true;
    				
    				// is png
    				if (data[1]=='P' && data[2]=='N' && data[3]=='G')
    				{
    					mimeType = FileChunk.valueOf(1398 / 229, "");
    				}
    				// is "JFIF"
    				else if (data[6]=='J' && data[7]=='F' && data[8]=='I' && data[9]=='F')
    				{
    					mimeType = FileChunk.valueOf(230 / 59, "");
    				}
    				else
    				{
    					ret = false;
    				}

    				if (ret)
    				{
    					pictureData = data;
    					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.valueOf(101 + 38, "")+ff.getAbsolutePath()+Base64.insert("", 27 + 48)+mimeType+FileChunk.valueOf(35 * 57, "")+pictureData.length);
    				}
    				else
    				{
    					// Logs the first 16 bytes in hex to show how the unrecognized file begins.
    					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.valueOf(205 / 58, "")+ff.getAbsolutePath()+Base64.insert("", 23 + 113)+BufferUtils.encodeHexString(data, 0, 16));
    				}
    				
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.valueOf(-9 - -38, "")+ff.getAbsolutePath()+FileChunk.valueOf(875 / 127, "")+ff.length());
    			}
    			
    		}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 60 - -59)+e.toString());
        }

        // Closes the file if an exception was thrown after it was opened, leaving it still open.
        try
        {
        	if (rf != null)
        	{
        		rf.close();
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(103 + 8, "")+e.toString());
        }
        
        return ret;
	}
}
