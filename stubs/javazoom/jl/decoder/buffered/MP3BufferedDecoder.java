/*
 * Stand-in for the MPEG audio decoder class of the same name, which no registry serves: written for this project from
 * its callers, with only the members they use. It parses MPEG audio frame headers (ISO/IEC 11172-3 2.4.2.3 and
 * ISO/IEC 13818-3, with the MPEG-2.5 extension); it decodes no audio.
 */
package javazoom.jl.decoder.buffered;

import com.lanteza.util.BufferUtils;

public class MP3BufferedDecoder
{
	// sample rates of MPEG-2 LSF, MPEG-1, MPEG-2.5 by sampling_frequency index
	private static final int[][] FREQUENCIES = {{22050, 24000, 16000}, {44100, 48000, 32000}, {11025, 12000, 8000}};

	// bit rates in kbit/s: [MPEG-1 ? 1 : 0][layer-1][bitrate_index]
	private static final int[][][] BITRATES = {
		{ // MPEG-2 LSF and MPEG-2.5
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}
		},
		{ // MPEG-1
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}
		}
	};

	/**
	 * Takes the first 4 bytes as a frame header. Returns them as a big-endian int when they hold the 11 bit sync word and
	 * allowed layer, bit rate and sample rate values, else 0. The header is kept in headerData.
	 */
	public static int syncHeader(byte syncmode, byte[] b, MP3HeaderData headerData)
	{
		if (b == null || b.length < 4)
			return 0;
		int header = BufferUtils.byteArrayToInt(b, 0, 4);
		if (!isSyncHeader(header))
			return 0;
		if (headerData != null)
			headerData.header = header;
		return header;
	}

	private static boolean isSyncHeader(int header)
	{
		if ((header & 0xFFE00000) != 0xFFE00000)
			return false;
		if (((header >>> 19) & 0x03) == 1) // reserved version
			return false;
		if (((header >>> 17) & 0x03) == 0) // reserved layer
			return false;
		if (((header >>> 12) & 0x0F) == 0x0F) // bad bit rate
			return false;
		if (((header >>> 10) & 0x03) == 0x03) // reserved sample rate
			return false;
		return true;
	}

	/**
	 * Fills headerData from the header int that syncHeader returned.
	 */
	public static void decodeHeader(int header, int syncmode, MP3HeaderData hd)
	{
		hd.header = header;
		int versionBits = (header >>> 19) & 0x03;
		if (versionBits == 3)
			hd.h_version = MP3HeaderData.MPEG1;
		else if (versionBits == 2)
			hd.h_version = MP3HeaderData.MPEG2_LSF;
		else
			hd.h_version = MP3HeaderData.MPEG25_LSF;
		hd.h_layer = 4 - ((header >>> 17) & 0x03);
		hd.h_protection_bit = (header >>> 16) & 0x01;
		hd.h_bitrate_index = (header >>> 12) & 0x0F;
		hd.h_sample_frequency = (header >>> 10) & 0x03;
		hd.h_padding_bit = (header >>> 9) & 0x01;
		hd.h_mode = (header >>> 6) & 0x03;
	}

	/**
	 * Sample rate in Hz.
	 */
	public static int frequency(MP3HeaderData hd)
	{
		if (hd.h_sample_frequency < 0 || hd.h_sample_frequency > 2 || hd.h_version < 0 || hd.h_version > 2)
			return 0;
		return FREQUENCIES[hd.h_version][hd.h_sample_frequency];
	}

	/**
	 * Bit rate in bits a second; 0 for the free format or a bad index.
	 */
	public static int bitrate(MP3HeaderData hd)
	{
		if (hd.h_layer < 1 || hd.h_layer > 3 || hd.h_bitrate_index < 0 || hd.h_bitrate_index > 15)
			return 0;
		return BITRATES[hd.h_version == MP3HeaderData.MPEG1 ? 1 : 0][hd.h_layer-1][hd.h_bitrate_index] * 1000;
	}

	/**
	 * Samples (per channel) a frame holds: 384 for layer I, 1152 for layer II and MPEG-1 layer III, 576 for layer III at the lower sample rates.
	 */
	public static int samples_per_frame(MP3HeaderData hd)
	{
		if (hd.h_layer == 1)
			return 384;
		if (hd.h_layer == 2)
			return 1152;
		if (hd.h_layer == 3)
			return hd.h_version == MP3HeaderData.MPEG1 ? 1152 : 576;
		return 0;
	}

	/**
	 * Bytes of the frame after its 4 byte header (with the padding slot); 0 when the bit rate or sample rate is unknown.
	 */
	public static int calculateFrameSize(MP3HeaderData hd)
	{
		int bitrate = bitrate(hd);
		int frequency = frequency(hd);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		int size;
		if (hd.h_layer == 1)
			size = ((12 * bitrate / frequency) + hd.h_padding_bit) * 4;
		else
		{
			int coefficient = (hd.h_layer == 3 && hd.h_version != MP3HeaderData.MPEG1) ? 72 : 144;
			size = (coefficient * bitrate / frequency) + hd.h_padding_bit;
		}
		return size - 4;
	}
}
