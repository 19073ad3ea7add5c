/*
 * Models a URL frame body made only of the URL's encoded bytes, with no encoding byte and no
 * terminator. serializeBody writes those bytes, getBodySize returns byteStringLen of the same URL,
 * and deserializeBody takes every byte from offset to end as the URL. textEncoding is stored and
 * exposed but is not part of the body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;

	public ID3V2FrameURLLink(String tagName, int flags)
	{
		super(tagName, flags);
	}

	public ID3V2FrameURLLink(String tagName)
	{
		super(tagName, 0);
	}

	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int ofs = 0;

		try
		{
			// set value
			if (url != null)
			{
				// A null URL skips this branch, so the body is empty and 0 is returned.
				byte bytes[] = url.getBytes(FileChunk.valueOf(116, ""));
				System.arraycopy(bytes, 0, b, offset + ofs, bytes.length);
				ofs += bytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(116 + 114, "") + e.toString());
		}

		return ofs;
	}

	@Override
	public void deserializeBody(byte[] b, int offset, int end)
	{
		try
		{
			int valueSize = end - offset;
			// When end is not past offset, the URL keeps its previous value, which is null for a
			// new frame.
			if (valueSize > 0)
			{
				url = BufferUtils.byteArrayToString(b, offset, valueSize);
				offset += valueSize;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(49 * 49, "") + e.toString());
		}

	}

	@Override
	public int getBodySize()
	{
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

}
