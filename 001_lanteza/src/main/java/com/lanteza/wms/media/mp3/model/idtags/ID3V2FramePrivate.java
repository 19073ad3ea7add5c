/*
 * Models a frame whose body is a zero-terminated owner identifier followed by opaque data that
 * runs to the end of the body. getBodySize adds the terminated string length to the data length,
 * so the header size matches serializeBody.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FramePrivate()
	{
		super(FileChunk.valueOf(-35 - -7, ""), 0);
	}

	public int serializeBody(byte[] bs, int pos)
	{
		int n = 0;
		
		try
		{
			n += ID3V2FrameBase.serializeString(ownerIdentifier, bs, pos+n);
			
			if (data != null)
			{
				System.arraycopy(data, 0, bs, pos+n, data.length);
				n += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 126 + 85) + e.toString());
		}
		
		return n;
	}

	/**
	 * There is no minimum length check. If no zero byte is found before totallen, neither field is
	 * changed.
	 */
	public void deserializeBody(byte[] bs, int pos, int totallen)
	{
		try
		{
			String str = ID3V2FrameBase.deserializeString(bs, pos, totallen);
			if (str != null)
			{
				ownerIdentifier = str;
				// Advances by the identifier's character count plus one terminator, so data starts
				// right after the zero byte when each character decoded from one byte.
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
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 506 / 153) + e.toString());
		}
	}
	
	public int getBodySize()
	{
		// A null owner still counts 1, for the lone terminator that serializeString writes.
		return ID3V2FrameBase.serializeStringLen(ownerIdentifier) + (data==null?0:data.length);
	}
	
	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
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
