/*
 * Models a text frame body: one encoding byte, then the value's bytes and, when addTrailingZero is
 * set, one terminating zero. getBodySize adds up the same three parts so the buffer passed to
 * serializeBody can be sized first. deserializeBody takes every byte after the encoding byte up to
 * end as the value and drops a trailing zero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	protected boolean addTrailingZero = false;

	public ID3V2FrameTextInformation(String tagName, int flags)
	{
		super(tagName, flags);
	}

	public ID3V2FrameTextInformation(String tagName)
	{
		super(tagName, 0);
	}

	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int ofs = 0;

		try
		{
			// set text encoding
			b[offset + ofs] = (byte) (textEncoding & 0xff);
			ofs++;

			// set value
			if (value != null)
			{
				byte bytes[] = value.getBytes(Base64.insert("", 1606 / 245));
				System.arraycopy(bytes, 0, b, offset + ofs, bytes.length);
				ofs += bytes.length;
			}

			// add trailing zero
			if (addTrailingZero)
			{
				b[offset + ofs] = (byte) (0);
				ofs++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(15 * 55, "") + e.toString());
		}

		return ofs;
	}

	@Override
	public void deserializeBody(byte[] b, int offset, int end)
	{
		try
		{
			// read text encoding
			if (offset + 1 < end)
			{
				textEncoding = (int) (b[offset]) & 0xff;
				offset++;

				int valueSize = end - offset;
				if (valueSize > 0)
				{
					value = BufferUtils.byteArrayToString(b, offset, valueSize);
					offset += valueSize;
					value = trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(43 * 23, "") + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// For example, a value that encodes to 5 bytes with the trailing zero enabled gives 1 + 5
		// + 1 = 7.
		return 1 + byteStringLen(value) + (addTrailingZero ? 1 : 0);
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
}
