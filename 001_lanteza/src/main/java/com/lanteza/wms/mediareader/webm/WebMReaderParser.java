/*
 * Decodes EBML variable length ids and sizes and the primitive value types, then walks a Tracks
 * element recursively. parseTracks finds TrackEntry elements, and parseTrackEntry collects each
 * track's fields and goes down into its Video and Audio children. Every loop ends each child by
 * seeking to the child's end, so unread or unknown children are skipped. Sizes that are unknown,
 * missing or run past their parent are cut to the parent's end. For each track the context's
 * listener gets onTrackVideo or onTrackAudio while the entry is still being read, and onTrack once
 * the entry ends, so the media details arrive before the track they belong to.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Reads EBML elements (RFC 8794) of the Matroska/WebM track description.
 */
public class WebMReaderParser
{
	/**
	 * Reads an element id: the first byte's leading zeros give its length; the length marker stays in the value. -1 at the end.
	 */
	public static long readId(WebMRandomAccessReaderBuffer reader)
	{
		int first = reader.read();
		// A 0 byte would put the marker beyond the first 8 bits, and -1 is the end of data; both
		// stop the caller's loop.
		if (first <= 0)
			return -1;
		// A byte sits after 24 leading zeros in an int, so len is 1 plus the byte's own leading
		// zeros. 0x42 has 25, which gives a 2 byte id.
		int len = Integer.numberOfLeadingZeros(first) - 24 + 1;
		// Ids longer than 4 bytes are treated like the end of data.
		if (len > 4)
			return -1;
		long id = first;
		for(int i=1;i<len;i++)
		{
			int b = reader.read();
			// A truncated id also counts as the end.
			if (b < 0)
				return -1;
			id = (id << 8) | b;
		}
		return id;
	}

	/**
	 * Reads a variable length size: the length marker is removed. -1 for an unknown size or at the end.
	 */
	public static long readSize(WebMRandomAccessReaderBuffer reader)
	{
		int first = reader.read();
		if (first <= 0)
			return -1;
		int len = Integer.numberOfLeadingZeros(first) - 24 + 1;
		// 0xFF >> len masks off the marker and the zeros before it. The first byte 0x82 has len 1
		// and mask 0x7F, giving value 2.
		long value = first & (0xFF >> len);
		// A size whose value bits are all ones is the reserved unknown size: 0xFF alone gives 0x7F
		// and so -1. With len 8 the first byte holds no value bits, so the 7 bytes after it
		// decide.
		boolean allOnes = value == (0xFF >> len);
		for(int i=1;i<len;i++)
		{
			int b = reader.read();
			if (b < 0)
				return -1;
			if (b != 0xFF)
				allOnes = false;
			value = (value << 8) | b;
		}
		// Callers can't tell -1 for an unknown size from -1 for the end; both make them run the
		// element to the end of its parent.
		return allOnes ? -1 : value;
	}

	public static long readUnsigned(WebMRandomAccessReaderBuffer reader, long size)
	{
		long value = 0;
		for(int i=0;i<size;i++)
			value = (value << 8) | Math.max(0, reader.read());
		return value;
	}

	public static double readFloat(WebMRandomAccessReaderBuffer reader, long size)
	{
		long bits = readUnsigned(reader, size);
		// Only 4 byte floats and 8 byte doubles are decoded; any other size, 0 included, yields 0
		// after its bytes have been read.
		if (size == 4)
			return Float.intBitsToFloat((int)bits);
		if (size == 8)
			return Double.longBitsToDouble(bits);
		return 0;
	}

	public static byte[] readBytes(WebMRandomAccessReaderBuffer reader, long size)
	{
		// The length is capped at the bytes left and floored at 0, so an oversized or negative
		// size can't allocate more than the data holds.
		byte[] data = new byte[(int)Math.max(0, Math.min(size, reader.remaining()))];
		if (data.length > 0)
			reader.read(data, 0, data.length);
		return data;
	}

	public static String readString(WebMRandomAccessReaderBuffer reader, long size)
	{
		byte[] data = readBytes(reader, size);
		int len = data.length;
		// Trailing NUL bytes are dropped, so zero-padded strings come out the same as unpadded
		// ones.
		while(len > 0 && data[len-1] == 0)
			len--;
		return new String(data, 0, len, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Reads the elements of the next length bytes: a Tracks element or TrackEntry elements. Each track is told to the
	 * context's listener; other elements are skipped.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long length)
	{
		// length is measured from the current position; end is a file pointer capped at the
		// reader's length.
		long end = Math.min(reader.length(), reader.getFilePointer() + Math.max(0, length));
		// A length of 0 or less means parse to the end of the data, so a caller can pass 0 to read
		// everything.
		if (length <= 0)
			end = reader.length();
		while(reader.getFilePointer() < end)
		{
			long id = readId(reader);
			if (id < 0)
				break;
			long size = readSize(reader);
			long dataStart = reader.getFilePointer();
			// An unknown size, or one running past the data, is cut to the rest of the reader.
			if (size < 0 || dataStart + size > reader.length())
				size = reader.length() - dataStart;
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
				parseTracks(reader, context, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(reader, context, dataStart + size);
			// Seeking to the element's end keeps the loop in step whatever the child parser
			// consumed, and skips other ids entirely. Each pass consumes at least the id byte, so
			// the loop always ends.
			reader.seek(dataStart + size);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long end)
	{
		// Fields the entry lacks reach onTrack as 0 or null; onTrack is called even for an entry
		// with no children.
		long trackNumber = 0;
		long trackType = 0;
		byte[] uid = null;
		long minCache = 0;
		long defaultDuration = 0;
		String language = null;
		String codecID = null;
		byte[] codecPrivate = null;
		WebMReaderParserNotifyBase listener = context.getParserListener();
		while(reader.getFilePointer() < end)
		{
			long id = readId(reader);
			if (id < 0)
				break;
			long size = readSize(reader);
			long dataStart = reader.getFilePointer();
			// Here sizes are cut to the entry's end, so a child can't read into the next entry.
			if (size < 0 || dataStart + size > end)
				size = end - dataStart;
			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				trackNumber = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKTYPE)
				trackType = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				uid = readBytes(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKMINCACHE)
				minCache = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				defaultDuration = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKLANGUAGE)
				language = readString(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				codecID = readString(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecPrivate = readBytes(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
				parseVideo(reader, listener, dataStart + size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
				parseAudio(reader, listener, dataStart + size);
			// Seeks past every child, including Video and Audio, whose parsers have already
			// reported to the listener.
			reader.seek(dataStart + size);
		}
		// This runs after any onTrackVideo or onTrackAudio of the same entry. A DefaultDuration
		// above 0 replaces MinCache: DefaultDuration 40000000 with MinCache 1 reports 40000000.
		listener.onTrack(trackNumber, trackType, uid, defaultDuration > 0 ? defaultDuration : minCache, language, codecID, codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer reader, WebMReaderParserNotifyBase listener, long end)
	{
		long width = 0;
		long height = 0;
		// -1 marks a display size that was not given, because 0 could be a stated value.
		long displayWidth = -1;
		long displayHeight = -1;
		// Crop values default to 0 and are stored at the WebMConstants PIXELCROP positions.
		long[] crop = new long[WebMConstants.PIXELCROP_TOTAL];
		double frameRate = 0;
		boolean interlaced = false;
		while(reader.getFilePointer() < end)
		{
			long id = readId(reader);
			if (id < 0)
				break;
			long size = readSize(reader);
			long dataStart = reader.getFilePointer();
			if (size < 0 || dataStart + size > end)
				size = end - dataStart;
			if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				width = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				height = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH)
				displayWidth = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT)
				displayHeight = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPB)
				crop[WebMConstants.PIXELCROP_BOTTOM] = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPT)
				crop[WebMConstants.PIXELCROP_TOP] = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPL)
				crop[WebMConstants.PIXELCROP_LEFT] = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPR)
				crop[WebMConstants.PIXELCROP_RIGHT] = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				frameRate = readFloat(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFLAGINTERLACED)
				interlaced = readUnsigned(reader, size) == 1;
			reader.seek(dataStart + size);
		}
		// the display size defaults to the pixel size less the crop
		if (displayWidth < 0)
			displayWidth = width - crop[WebMConstants.PIXELCROP_LEFT] - crop[WebMConstants.PIXELCROP_RIGHT];
		// Example: height 1088 with crop top 0 and bottom 8 gives a display height of 1080.
		if (displayHeight < 0)
			displayHeight = height - crop[WebMConstants.PIXELCROP_TOP] - crop[WebMConstants.PIXELCROP_BOTTOM];
		// A new crop array is made on each call and handed over as it is, so a listener may keep
		// it.
		listener.onTrackVideo(width, height, displayWidth, displayHeight, crop, frameRate, interlaced);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer reader, WebMReaderParserNotifyBase listener, long end)
	{
		// Defaults for an Audio element that omits them: 8000 Hz and one channel. A bitDepth of 0
		// means it was not given.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = -1;
		long channels = 1;
		long bitDepth = 0;
		while(reader.getFilePointer() < end)
		{
			long id = readId(reader);
			if (id < 0)
				break;
			long size = readSize(reader);
			long dataStart = reader.getFilePointer();
			if (size < 0 || dataStart + size > end)
				size = end - dataStart;
			if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				samplingFrequency = readFloat(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
				outputSamplingFrequency = readFloat(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				channels = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				bitDepth = readUnsigned(reader, size);
			reader.seek(dataStart + size);
		}
		// An absent output frequency takes the sampling frequency, so SamplingFrequency 24000 on
		// its own reports 24000 twice.
		if (outputSamplingFrequency < 0)
			outputSamplingFrequency = samplingFrequency;
		listener.onTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
	}
}
