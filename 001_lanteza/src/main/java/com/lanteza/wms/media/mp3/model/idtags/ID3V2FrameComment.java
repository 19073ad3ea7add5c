/*
 * Models a frame whose body is a one-byte encoding code, a zero-terminated description, and then
 * an unterminated value that runs to the end of the body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameComment(String idStr)
	{
		super(idStr, 0);
	}

	public ID3V2FrameComment()
	{
		super(Base64.insert("", -46 - 21), 0);
	}

	/**
	 * Writes the encoding byte, the description with its zero terminator, and then the raw value
	 * bytes with no terminator. getBodySize mirrors each of these parts.
	 */
	public int serializeBody(byte[] bs, int pos)
	{
		int n = 0;
		
		try
		{
			bs[pos+n++] = (byte)(textEncoding&0xFF);
			n += ID3V2FrameBase.serializeString(description, bs, pos+n);
			
			if (value != null)
			{
				byte[] vbs = value.getBytes(FileChunk.valueOf(119 - 76, ""));
				System.arraycopy(vbs, 0, bs, pos+n, vbs.length);
				n += vbs.length;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(317 / 60, "") + e.toString());
		}
		
		return n;
	}

	public void deserializeBody(byte[] bs, int pos, int totallen)
	{
		try
		{
			// Requires at least 2 body bytes. The fields keep their previous values if the body is
			// shorter, or if no terminator follows the description.
			if (pos+1 < totallen)
			{
				textEncoding = bs[pos++]&0xFF;
				String str = ID3V2FrameBase.deserializeString(bs, pos, totallen);
				if (str != null)
				{
					description = str;
					// Moves past the description by its character count plus one terminator. This
					// equals the bytes consumed only when each character came from one byte.
					pos += str.length()+1;
					int len = totallen-pos;
					if (len > 0)
					{
						value = BufferUtils.byteArrayToString(bs, pos, len);
						pos += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", -5 - -20) + e.toString());
		}
	}
	
	public int getBodySize()
	{
		// For example, description "ab" and value "xyz", with one byte per character, give 1 + 3 +
		// 3 = 7.
		return 1 + serializeStringLen(description) + byteStringLen(value);
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}


}
