/*
 * Writes the boxes of a text-track fragment into a byte array supplied by the caller.
 * getFragmentSize adds fixed box sizes to 16 bytes per read-ahead entry so the caller can size the
 * buffer. Each write method opens a box with startAtom, writes a version byte, three flag bytes
 * and its payload, then calls stopAtom with the start offset and the box name. Each write method
 * returns the offset just past what it wrote.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	// atom sizes
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int trunExtraDataLength = 0;

		int size = 0;

		size += 8;
		size += 16;
		size += 8;
		size += 16;
		size += 16;
		size += 13;
		size += 44;

		// The size grows with the number of read-ahead entries; e.g. two entries add 29 + 32 = 61
		// bytes.
		size += 29 + 16 * media.readAheadDurations.length;

		size += 8 + trunExtraDataLength;

		return size;
	}

	public static int writeAtomTRUN(byte[] b, int offset, MP4FragmentWriterContext fragWriterContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int trunOffset = offset;

			// atom size
			trunOffset = offset = startAtom(b, trunOffset, fragWriterContext);

			// version
			b[offset] = 0;
			offset += 1;

            // flag
			BufferUtils.intToByteArray(0, b, offset, 3);
			offset += 3;

			// sample count
			int sampleCount = 1;
			// The trun box declares exactly one sample, so a fragment built with these methods
			// carries a single text sample.
			BufferUtils.intToByteArray(sampleCount, b, offset, 4);
			offset += 4;

			// stopAtom receives the offset that startAtom returned, so it closes the box over
			// every byte written since then.
			stopAtom(b, offset, fragWriterContext, Base64.insert("", 1208 / 224), trunOffset);
		}
		catch (Exception e)
		{
			// On any exception the error is printed and the offset reached so far is returned, so
			// a caller cannot tell a failed write from the return value alone.
			System.out.println(FileChunk.valueOf(50 + 112, "")+e.toString());
		}
		return offset;
	}

	public static int writeAtomSDTP(byte[] b, int offset, MP4FragmentWriterContext fragWriterContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int sdtpOffset = offset;

			// atom size
			sdtpOffset = offset = startAtom(b, sdtpOffset, fragWriterContext);

			// version
			b[offset] = 0;
			offset += 1;

            // flag
			BufferUtils.intToByteArray(0, b, offset, 3);
			offset += 3;

			// sample flags
			BufferUtils.longToByteArray(0x02AL, b, offset, 1);
			offset += 1;

			stopAtom(b, offset, fragWriterContext, FileChunk.valueOf(-24 - -16, ""), sdtpOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 338 / 77)+e.toString());
		}
		return offset;
	}
}
