/*
 * Models a synchronized-text frame body: an encoding byte, three language bytes, a
 * timestamp-format byte and a content-type byte, followed by a list of text-and-timecode pairs.
 * serializeBody writes these in that order. getBodySize adds the six fixed header bytes to
 * contentDescriptorsSize so the target buffer can be sized first. deserializeBody reads the same
 * layout back and rebuilds the list. An empty list is written as a single zero byte in place of
 * any pairs.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;

	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;
	
	/**
	 * These defaults apply to a frame that is built rather than read: text encoding 3, millisecond
	 * timestamps and content type other.
	 */
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	
	public ID3V2FrameSynchronizedText(String tagName, int flags)
	{
		super(tagName, flags);
		language = Base64.insert("", 734 / 242);
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.insert("", 45 - 29), 0);
		language = Base64.insert("", 59 * 61);
	}

	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int ofs = 0;

		try
		{
			b[offset + ofs] = (byte) (textEncoding & 0xff);
			ofs++;

			// Copies exactly three bytes, so language must encode to at least three bytes;
			// otherwise arraycopy throws and the catch returns 1, counting only the encoding byte.
			System.arraycopy(language.getBytes(), 0, b, offset + ofs, 3);
			ofs += 3;

			b[offset + ofs] = (byte) (timeStampFormat & 0xff);
			ofs++;

			b[offset + ofs] = (byte) (contentType & 0xff);
			ofs++;

			if (contentDescriptors.size() > 0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor val : contentDescriptors)
				{
					// The number of bytes serializeString writes must equal serializeStringLen for
					// the same text, because contentDescriptorsSize uses that length for
					// getBodySize.
					ofs += serializeString(val.getValue(), b, offset + ofs);

					BufferUtils.longToByteArray(val.getTimecode(), b, offset + ofs, 4);
					ofs += 4;
				}
			}
			else
			{
				// An empty list is still written as one zero byte, which matches the 1 counted by
				// contentDescriptorsSize.
				b[offset + ofs] = 0;
				ofs++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(109 + 118, "") + e.toString());
		}

		return ofs;
	}

	private final int contentDescriptorsSize()
	{
		int size = 0;
		if (contentDescriptors.size() > 0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor val : contentDescriptors)
			{
				size += serializeStringLen(val.getValue());
				size += 4;
			}
		}
		else
		{
			size += 1;
		}

		return size;
	}
	
	@Override
	public void deserializeBody(byte[] b, int offset, int end)
	{
		try
		{
			// read text encoding
			if (offset + 1 < end)
			{
				// Each header check uses a strict less-than, so a field is read only when at least
				// one byte remains after it; with offset 0 and end 1 nothing is read, and every
				// field keeps its earlier value.
				textEncoding = ((int) b[offset]) & 0xff;
				offset++;

				// language
				if (offset + 3 < end)
				{
					language = BufferUtils.byteArrayToString(b, offset, 3);
					offset += 3;

					// timestamp format
					if (offset + 1 < end)
					{
						timeStampFormat = (byte) (((int) b[offset]) & 0xff);
						offset++;

						// content type
						if (offset + 1 < end)
						{
							contentType = (byte) (((int) b[offset]) & 0xff);
							offset++;

							// The list is cleared only once the whole header is present, so a
							// truncated body leaves the earlier descriptors in place and does not
							// append to them.
							contentDescriptors.clear();

							// loop through the time stamps
							while (true)
							{
								// text value
								String value = deserializeString(b, offset, end);

								if (value != null && value.length() > 0)
								{
									// Advances by the character count plus one terminator byte,
									// which matches the bytes consumed only when each character
									// was stored as one byte; for example "la" advances 3, and
									// with its timecode the pair takes 7 bytes.
									offset += value.length() + 1;

									// A text without a complete four-byte timecode after it is
									// dropped and ends the loop, as does a null or empty text.
									if (offset + 4 <= end)
									{
										// timecode
										long timecode = BufferUtils.byteArrayToLong(b, offset, 4);
										offset += 4;

										contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
									}
									else
									{
										break;
									}
								}
								else
								{
									break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 670 / 145) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// The six fixed header bytes are the encoding, three language bytes, the timestamp format
		// and the content type.
		return 1 + 3 + 1 + 1 + contentDescriptorsSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		// Returns the live list, so changes made through it alter what serializeBody writes and
		// what getBodySize reports.
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor val)
	{
		contentDescriptors.add(val);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
