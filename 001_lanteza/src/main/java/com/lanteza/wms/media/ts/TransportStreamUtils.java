/*
 * Builds the two program tables a transport stream needs, each in one fixed 188 byte packet. The
 * caller passes a buffer, an offset and a continuity counter; fillPAT points program 1 at the PMT
 * PID, and fillPMT lists the video and audio PIDs with stream types from the two FLV codec
 * mappers. Both tables take the same three steps: startSection writes the 4 byte packet header and
 * a zero pointer field, the fill method writes the section fields, and endSection appends the
 * CRC-32 of the section and pads the packet with 0xFF. The caller keeps the counter; only its low
 * 4 bits are written.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.util.BufferUtils;

/**
 * MPEG-2 transport stream program tables (ISO/IEC 13818-1 2.4.4): a program association table and a program map table,
 * each in one 188 byte packet, for one program with one video and one audio elementary stream.
 */
public class TransportStreamUtils
{
	/**
	 * Every table fills exactly one packet of this length, and endSection pads up to it.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * The PID the PAT points to and fillPMT writes on; it fits the 13 bit PID field.
	 */
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_MPEG2VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG1AUDIO = 0x03;
	public static final int STREAMTYPE_AAC_ADTS = 0x0F;
	public static final int STREAMTYPE_MPEG4VIDEO = 0x10;
	public static final int STREAMTYPE_H264 = 0x1B;

	/**
	 * The stream_type of an FLV video codec id (7 H.264, 10 MPEG-4 Part 2, 11 MPEG-2); -1 for others.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		// FLV ids with no mapping fall through to -1.
		switch(videoCodec)
		{
		case 7: return STREAMTYPE_H264;
		case 10: return STREAMTYPE_MPEG4VIDEO;
		case 11: return STREAMTYPE_MPEG2VIDEO;
		}
		// -1 makes fillPMT leave the video stream out, because it lists only types above 0.
		return -1;
	}

	/**
	 * The stream_type of an FLV audio codec id (10 AAC, sent as ADTS whatever its object type; 2 and 14 MP3); -1 for others.
	 */
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch(audioCodec)
		{
		case 10: return STREAMTYPE_AAC_ADTS;
		case 2:
		// Both MP3 ids share the MPEG-1 audio stream type.
		case 14: return STREAMTYPE_MPEG1AUDIO;
		}
		return -1;
	}

	/**
	 * Writes the header of a packet whose section starts inside it and returns the offset of the
	 * table_id byte. The PID is cut to 13 bits and the counter to 4, so cc 17 is written as 1.
	 */
	private static int startSection(byte[] b, int offset, int pid, int cc)
	{
		b[offset] = (byte)TS_SYNCBYTE;
		b[offset+1] = (byte)(0x40 | ((pid >> 8) & 0x1F)); // payload unit start
		b[offset+2] = (byte)(pid & 0xFF);
		b[offset+3] = (byte)(0x10 | (cc & 0x0F)); // payload only
		b[offset+4] = 0; // pointer field
		return offset+5;
	}

	/**
	 * Appends the CRC over the section from table_id up to pos, then fills the rest of the packet
	 * with 0xFF stuffing.
	 */
	private static void endSection(byte[] b, int packetStart, int sectionStart, int pos)
	{
		// The CRC covers sectionStart up to pos, so it has to be written after every other section
		// byte.
		BufferUtils.longToByteArray(crc32(b, sectionStart, pos-sectionStart), b, pos, 4);
		pos += 4;
		while(pos < packetStart+TS_PACKETLEN)
			b[pos++] = (byte)0xFF;
	}

	/**
	 * Writes a PAT packet at offset: program 1 with its PMT on PMT_PID.
	 */
	public static void fillPAT(byte[] b, int offset, long cc)
	{
		// The PAT is always sent on PID 0.
		int pos = startSection(b, offset, 0, (int)cc);
		int sectionStart = pos;
		b[pos++] = 0x00; // table_id
		b[pos++] = (byte)0xB0; // section_syntax_indicator, section_length high bits
		// 13 counts everything after this field: 5 bytes of id, version and section numbers, 4 for
		// the program entry and 4 for the CRC.
		b[pos++] = 13; // section_length
		b[pos++] = 0x00; // transport_stream_id
		b[pos++] = 0x01;
		b[pos++] = (byte)0xC1; // version 0, current_next_indicator
		b[pos++] = 0x00; // section_number
		b[pos++] = 0x00; // last_section_number
		b[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		b[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		// The reserved bits are set to 1, followed by the 13 bit PMT PID.
		b[pos++] = (byte)(0xE0 | ((PMT_PID >> 8) & 0x1F));
		b[pos++] = (byte)(PMT_PID & 0xFF);
		endSection(b, offset, sectionStart, pos);
	}

	/**
	 * Writes a PMT packet at offset on PMT_PID. A stream with a stream type below 0 is left out; the PCR is on the
	 * video PID when there is video, else on the audio PID.
	 */
	public static void fillPMT(byte[] b, int offset, long cc, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pos = startSection(b, offset, PMT_PID, (int)cc);
		int sectionStart = pos;
		// A stream is listed only when its type is above 0, so both 0 and -1 drop it.
		int streams = (videoStreamType > 0 ? 1 : 0) + (audioStreamType > 0 ? 1 : 0);
		// 9 fixed bytes after section_length, plus 5 per stream, plus the CRC. Video and audio
		// together give 9 + 10 + 4 = 23.
		int sectionLength = 9 + (5 * streams) + 4;
		// With no video the PCR goes on the audio PID. If neither stream is listed, audioPID is
		// still written as the PCR PID.
		int pcrPID = videoStreamType > 0 ? videoPID : audioPID;
		b[pos++] = 0x02; // table_id
		b[pos++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		b[pos++] = (byte)(sectionLength & 0xFF);
		b[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		b[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		b[pos++] = (byte)0xC1; // version 0, current_next_indicator
		b[pos++] = 0x00; // section_number
		b[pos++] = 0x00; // last_section_number
		b[pos++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1F));
		b[pos++] = (byte)(pcrPID & 0xFF);
		b[pos++] = (byte)0xF0; // program_info_length 0
		b[pos++] = 0x00;
		if (videoStreamType > 0)
			pos = writeStream(b, pos, videoStreamType, videoPID);
		if (audioStreamType > 0)
			pos = writeStream(b, pos, audioStreamType, audioPID);
		endSection(b, offset, sectionStart, pos);
	}

	/**
	 * Writes one 5 byte elementary stream entry and returns the position after it. These 5 bytes
	 * per stream are what section_length counts.
	 */
	private static int writeStream(byte[] b, int pos, int streamType, int pid)
	{
		b[pos++] = (byte)streamType;
		b[pos++] = (byte)(0xE0 | ((pid >> 8) & 0x1F));
		b[pos++] = (byte)(pid & 0xFF);
		b[pos++] = (byte)0xF0; // ES_info_length 0
		b[pos++] = 0x00;
		return pos;
	}

	/**
	 * CRC-32 of the program specific information sections (polynomial 0x04C11DB7, initial value 0xFFFFFFFF, no reflection).
	 */
	public static long crc32(byte[] b, int offset, int len)
	{
		// Starts from all ones, feeds each byte into the top 8 bits and shifts most significant
		// bit first, with no final inversion.
		int crc = 0xFFFFFFFF;
		for(int i=offset;i<offset+len;i++)
		{
			crc ^= (b[i] & 0xFF) << 24;
			for(int k=0;k<8;k++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
		}
		// The int is widened to an unsigned long, so a CRC with the top bit set stays positive.
		return crc & 0xFFFFFFFFL;
	}
}
