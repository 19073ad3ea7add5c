/*
 * Stand-in for the MPEG audio decoder class of the same name, which no registry serves: written for this project from
 * its callers, with only the members they use. The fields of an MPEG audio frame header (ISO/IEC 11172-3 2.4.2.3,
 * ISO/IEC 13818-3 for the lower sample rates), filled by MP3BufferedDecoder.decodeHeader.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	/** 0 MPEG-2 LSF, 1 MPEG-1, 2 MPEG-2.5 */
	public int h_version = 0;
	/** 1, 2 or 3 */
	public int h_layer = 0;
	/** 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel */
	public int h_mode = 0;
	public int h_sample_frequency = 0;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	/** 1 when no CRC follows the header */
	public int h_protection_bit = 0;
	public int header = 0;

	/**
	 * The bit rate of this frame in bits a second; 0 for the free format.
	 */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
