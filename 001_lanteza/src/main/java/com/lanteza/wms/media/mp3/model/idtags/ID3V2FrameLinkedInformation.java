/*
 * Models a frame whose body is a 4-byte frame identifier, a zero-terminated URL, and optional
 * trailing data bytes. serializeBody and getBodySize count those same three parts, so the header
 * size matches what is written.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * Kept as a long so that all 4 bytes are held without sign loss.
	 */
	private long frameIdentifier = 0;			// 4 byte frame id
	private String url = null;	// url, required
	private byte[] data = null;	// optional, till end of frame
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameLinkedInformation()
	{
		super(FileChunk.valueOf(763 / 150, ""), 0);
	}

	public int serializeBody(byte[] bs, int pos)
	{
		int n = 0;
		
		try
		{
			BufferUtils.longToByteArray(frameIdentifier, bs, pos+n, 4);
			n += 4;
			
			n += ID3V2FrameBase.serializeString(url, bs, pos+n);
			
			if (data != null)
			{
				System.arraycopy(data, 0, bs, pos+n, data.length);
				n += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(-3 - 46, "") + e.toString());
		}
		
		return n;
	}

	public void deserializeBody(byte[] bs, int pos, int totallen)
	{
		try
		{
			// Requires at least 5 body bytes: 4 for the identifier plus at least one for the URL
			// terminator. Shorter bodies leave every field unchanged.
			if (pos+4 < totallen)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(bs, pos, 4);
				pos += 4;
				String str = ID3V2FrameBase.deserializeString(bs, pos, totallen);
				if (str != null)
				{
					url = str;
					// Skips the URL by its character count plus the terminator. Any bytes left
					// before totallen become data.
					pos += str.length()+1;
					int len = totallen-pos;
					if (len > 0)
					{
						data = new byte[len];
						System.arraycopy(bs, pos, data, 0, len);
						pos += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(61 - 45, "") + e.toString());
		}
	}
	
	public int getBodySize()
	{
		// For example, URL "ab" and 3 data bytes give 4 + 3 + 3 = 10.
		return 4 + ID3V2FrameBase.serializeStringLen(url) + (data==null?0:data.length);
	}
	
	/**
	 * This is the same field as getURL and setURL.
	 */
	public String getDescription()
	{
		return url;
	}

	public void setDescription(String description)
	{
		this.url = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

}
