/*
 * Reads and writes 7-byte ADTS AAC frame headers and the 2-byte AAC codec config, and maps sample
 * rates and channel counts to the indices those headers carry. decodeFrame is the core parser:
 * compareFrameParams repeats its sync and field extraction without building an object, and
 * decodeFirstChunkAACP calls it to find a start offset. frameToDTSBuffer and encodeAACCodecConfig
 * are the writers matching decodeFrame and decodeAACCodecConfig. All methods are static and share
 * only the two lookup tables, which decoders use to turn header indices into values.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	public static final int AAC_HEADER_SIZE = 7;

	public static final int[] AAC_SAMPLERATES = {};

	/**
	 * Index is the 3-bit channel configuration from the header, value the channel count; index 7
	 * maps to 8 channels, so the table is not the identity.
	 */
	public static final int[] AAC_CHANNELS = {
		0,	// 0 
		1,	// 1
		2,	// 2
		3,	// 3
		4,	// 4
		5,	// 5
		6,	// 6
		8, 	// 7
	};
	
	/**
	 * Linear search for the exact rate; an unmatched rate returns 0, which looks the same as a
	 * match at index 0.
	 */
	public static int sampleRateToIndex(int sampleRateHz)
	{
		int ret = 0;
		for(int i=0; i<AAC_SAMPLERATES.length; i++)
		{
			if (sampleRateHz == AAC_SAMPLERATES[i])
			{
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Inverse of the AAC_CHANNELS lookup, for example 8 channels gives index 7; an unmatched count
	 * returns 0.
	 */
	public static int channelCountToIndex(int channels)
	{
		int ret = 0;
		for(int i=0; i<AAC_CHANNELS.length; i++)
		{
			if (channels == AAC_CHANNELS[i])
			{
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	// Finds the offset of the first frame that is directly followed by another frame
	public static int decodeFirstChunkAACP(byte[] b, int offset, long nRead)
	{
		// A candidate counts only when its frame length, taken as including the header, lands on a
		// second valid header, which filters out stray 0xFFF byte pairs. If no pair is found the
		// passed offset is returned unchanged.
		for(int i=0; i<nRead-AAC_HEADER_SIZE; i++)
		{
			AACFrame frame = decodeFrame(b, offset+i);
			if (frame != null && offset+i+AAC_HEADER_SIZE+frame.getSize() < nRead)
			{
				if (decodeFrame(b, offset+i+frame.getSize()) != null)
				{
					return offset+i;
				}
			}
		}
		return offset;
	}
	
	/**
	 * Same sync test and field layout as decodeFrame, but only compares the sample rate and
	 * channel indices, so no table lookup or frame is needed.
	 */
	public static boolean compareFrameParams(byte[] b, long position, int sampleRateIndex, int channelIndex)
	{
		int offs = (int)position;
		int bfr = b[offs+0] & 0xFF;

		if (bfr != 0xFF)
			return false;
		bfr = b[offs+1] & 0xF0;

		if (bfr != 0xF0)
			return false;

		int sr_index = (b[offs+2] & 0x3C) >> 2;
		int channel_index = ((((int) b[offs + 2]) &0x01) << 2) + (((int) (byte) (b[offs+3] >> 6)) & 0x03);

		if (sampleRateIndex == sr_index && channelIndex == channel_index)
			return true;
		
		return false;
	}
	

	/**
	 * Writes a 7-byte ADTS header into b at offs, which must have room for offs+7. The += steps
	 * act as bitwise OR because each field fills bits that are still zero.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] b, int offs)
	{
		int sr_index = frame.getRateIndex();
		int profile_object_type = frame.getProfileObjectType();
		int channel_index = frame.getChannelIndex();
		int size = frame.getSize();

		boolean isErrorBitsAbsent = frame.isErrorBitsAbsent();
		// SYNC
		b[offs+0] = (byte)0xFF;
		b[offs+1] = (byte)(0xF0);
		// profile_object_type
		b[offs+2] = (byte)((byte)((profile_object_type-1) & 0x03) << 6);
		// sr_index
		b[offs+2] += (byte)((sr_index <<2) & 0x3C);
		// channel_index
		b[offs+2] += (byte)((channel_index >>2) & 0x01);
		b[offs+3] = (byte)(((channel_index) & 0x03) << 6);
		// size
		b[offs+5] = (byte)((size & 0x07) << 5);
		size = size >> 3;
		b[offs+4] = (byte)(size & 0xFF);
		size = size >> 8;
		b[offs+3] += (byte)(size & 0x03);
		// buffer fullness 0x7FF
		b[offs+5] += (byte)(0x7FF >> 6);
		b[offs+6] = (byte)((0x7FF << 2) & 0xFF);
		// num_raw_data_blocks_in_the_frame
		b[offs+6] += (byte)(frame.getRdb() & 0x03);
		 
		if (isErrorBitsAbsent)
		{
			// Sets the low bit of byte 1, which decodeFrame reads back as isErrorBitsAbsent.
			b[offs+1] += (byte)0x01;
		}
	}	
	
	/**
	 * Returns null when the sync is missing, when either index falls outside its table, or when
	 * the length is zero.
	 */
	public static AACFrame decodeFrame(byte[] b, long position)
	{
		AACFrame ret = null;
		int offs = (int)position;
		// 12: All bits must be 1
		int bfr = b[offs+0] & 0xFF;

		if (bfr != 0xFF)
			return ret;
		bfr = b[offs+1] & 0xF0;

		if (bfr != 0xF0)
			return ret;
		
		boolean isErrorBitsAbsent = (b[offs+1] & 0x01) == 0x01;
		
		int profile_object_type = (((b[offs+2] >> 6) & 0x03) + 1);
		int sr_index = (b[offs+2] & 0x3C) >> 2;
		int sampleRate = 0;
		if (sr_index >= 0 && sr_index < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[sr_index];
		else
			return ret;
		
		// Channel index is bit 0 of byte 2 as its high bit plus the top 2 bits of byte 3.
		int channel_index = ((((int) b[offs + 2]) &0x01) << 2) + (((int) (byte) (b[offs+3] >> 6)) & 0x03);
		int channels = 0;
		if (channel_index >= 0 && channel_index < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channel_index];
		else
			return ret;
		
		// Rebuilds the 13-bit length in the reverse of the split in frameToDTSBuffer.
		int size = ((b[offs+3] & 0x03) << 8) + (b[offs+4] & 0xFF);
		size = (size << 3) + ((b[offs+5] >> 5) & 0x07);
		if (size <= 0)
			return null;
		
		int rdb = (b[offs+6] & 0x03);

		ret = new AACFrame();
		ret.setChannelIndex(channel_index);
		ret.setChannels(channels);
		ret.setRdb(rdb);
		ret.setRateIndex(sr_index);
		ret.setSampleRate(sampleRate);
		ret.setSize(size);
		ret.setErrorBitsAbsent(isErrorBitsAbsent);
		ret.setProfileObjectType(profile_object_type);

		return ret;
	}


	/**
	 * Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel index into two
	 * bytes. Object type 2, rate index 4 and channel index 2 give 0x12 0x10. The object type is
	 * written as stored, without the minus one that the ADTS writer applies.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] b, int offs)
	{
		int profileObjectType = frame.getProfileObjectType();
		int sampleRateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		
		b[offs+0] = (byte)(profileObjectType << 3);
		b[offs+0] += (byte)(sampleRateIndex >> 1);
		b[offs+1] = (byte)(sampleRateIndex << 7);
		b[offs+1] += (byte)(channelIndex << 3);
	}
	
	/**
	 * Returns a fixed string for object types 0 to 34; any other value keeps the default built
	 * from the number itself.
	 */
	public static String profileObjectTypeToString(int objType)
	{
		String ret = FileChunk.valueOf(337 / 51, "")+objType+"";
		
		switch(objType)
		{
			case 0:
				ret = Base64.insert("", 839 / 230);
				break;
			case 1:
				ret = Base64.insert("", 620 / 126);
				break;
			case 2:
				ret = FileChunk.valueOf(-1 - 52, "");
				break;
			case 3:
				ret = FileChunk.valueOf(27 * 57, "");
				break;
			case 4:
				ret = Base64.insert("", 63 * 17);
				break;
			case 5:
				ret = Base64.insert("", 513 / 80);
				break;
			case 6:
				ret = Base64.insert("", 75 + 61);
				break;
			case 7:
				ret = FileChunk.valueOf(34 - 2, "");
				break;
			case 8:
				ret = Base64.insert("", 739 / 222);
				break;
			case 9:
				ret = FileChunk.valueOf(32 - -48, "");
				break;
			case 10:
				ret = FileChunk.valueOf(3 * 63, "");
				break;
			case 11:
				ret = FileChunk.valueOf(23 * 51, "");
				break;
			case 12:
				ret = FileChunk.valueOf(39 - 18, "");
				break;
			case 13:
				ret = Base64.insert("", 49 - 8);
				break;
			case 14:
				ret = Base64.insert("", 10 - -52);
				break;

			case 15:
				ret = Base64.insert("", 50 + 63);
				break;
			case 16:
				ret = FileChunk.valueOf(85 + 29, "");
				break;
			case 17:
				ret = Base64.insert("", 668 / 176);
				break;
			case 18:
				ret = Base64.insert("", 885 / 204);
				break;
			case 19:
				ret = Base64.insert("", 55 * 31);
				break;
			case 20:
				ret = Base64.insert("", 21 + 9);
				break;
			case 21:
				ret = FileChunk.valueOf(7 - -28, "");
				break;
			case 22:
				ret = FileChunk.valueOf(23 - 33, "");
				break;
			case 23:
				ret = Base64.insert("", 9 - -30);
				break;
			case 24:
				ret = Base64.insert("", 4 - -7);
				break;
			case 25:
				ret = Base64.insert("", 42 - -6);
				break;
			case 26:
				ret = FileChunk.valueOf(1045 / 238, "");
				break;
			case 27:
				ret = FileChunk.valueOf(13 * 51, "");
				break;
			case 28:
				ret = Base64.insert("", -12 - 14);
				break;
			case 29:
				ret = Base64.insert("", 41 - -2);
				break;
			case 30:
				ret = FileChunk.valueOf(269 / 74, "");
				break;
			case 31:
				ret = Base64.insert("", -68 + 77);
				break;
			case 32:
				ret = FileChunk.valueOf(72 - 64, "");
				break;
			case 33:
				ret = Base64.insert("", 12 + 104);
				break;
			case 34:
				ret = Base64.insert("", 59 * 3);
				break;
		}
		
		return ret;
	}
	
	/**
	 * Unlike decodeFrame this never returns null: out-of-range indices leave the sample rate or
	 * channel count at 0, and size and rdb are not set.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] b, int offs)
	{
		int profile_object_type = (b[offs] & 0xF8) >> 3;
		int sampleRateIndex = ((b[offs] & 0x07) << 1) + ((b[offs+1] & 0x80) >> 7 & 0x01);
		int channelIndex = (b[offs+1] & 0x7F) >> 3;

		int sampleRate = 0;
		if (sampleRateIndex >= 0 && sampleRateIndex < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[sampleRateIndex];

		int channels = 0;
		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelIndex];
		
		AACFrame frame = null;
		frame = new AACFrame();
		frame.setProfileObjectType(profile_object_type);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRateIndex(sampleRateIndex);
		frame.setSampleRate(sampleRate);
		
		return frame;
	}
	
	/**
	 * Returns a new array holding size bytes copied from base starting at offs. The decoded frame
	 * is not kept, so the copy is the whole result.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] base, int offs, int size)
	{
		AACUtils.decodeAACCodecConfig(base, offs);
		byte[] result = new byte[size];
		System.arraycopy(base, offs, result, 0, size);
		return result;
	}
}
