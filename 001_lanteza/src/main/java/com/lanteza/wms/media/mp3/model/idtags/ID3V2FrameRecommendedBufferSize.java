/*
 * Holds the three fields of a recommended-buffer-size frame body and converts them to and from a
 * fixed eight-byte layout: a three-byte buffer size, one flag byte and a four-byte offset to the
 * next tag. serializeBody writes the fields in that order and returns the number of bytes written.
 * deserializeBody reads them back in the same order. getBodySize always reports 8, so callers can
 * size the buffer before serializing.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Kept as the default until deserializeBody reads a buffer size or setBufferSize replaces it.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;
	
	public ID3V2FrameRecommendedBufferSize(String tagName, int flags)
	{
		super(tagName, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(FileChunk.valueOf(24 - -53, ""), 0);
	}

	@Override
	public int serializeBody(byte[] b, int offset)
	{
		// Counts the bytes written; if a write throws, the catch logs it and returns only the
		// bytes completed before that point, e.g. 3 when the flag byte falls outside the array.
		int ofs = 0;

		try
		{
			BufferUtils.intToByteArray(bufferSize, b, offset + ofs, 3);
			ofs += 3;

			b[offset + ofs] = (byte) (embeddedFlag & 0xff);
			ofs++;

			BufferUtils.longToByteArray(offsetToNextTag, b, offset + ofs, 4);
			ofs += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", -10 - 4) + e.toString());
		}

		return ofs;
	}

	@Override
	public void deserializeBody(byte[] b, int offset, int size)
	{
		try
		{
			// buffer size
			if (offset + 3 <= size)
			{
				// The third argument is compared as an end index against offset plus each field's
				// length, and each field is read only if the one before it was, so a truncated
				// body keeps the earlier values for the fields it lacks.
				bufferSize = BufferUtils.byteArrayToInt(b, offset, 3);
				offset += 3;

				// embedded flag
				if (offset + 1 <= size)
				{
					embeddedFlag = (byte) (((int) b[offset]) & 0xff);
					offset++;

					// offset to next tag
					if (offset + 4 <= size)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(b, offset, 4);
						offset += 4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(503 / 143, "") + e.toString());
		}

	}

	@Override
	public int getBodySize()
	{
		return 3 + 1 + 4;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
