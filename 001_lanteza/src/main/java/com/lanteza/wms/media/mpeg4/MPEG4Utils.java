/*
 * Scans MPEG-4 Part 2 video bytes for 00 00 01 start codes and reads the code byte after each one.
 * decodeConfigBytes takes profile and level from a visual object sequence header, and size, aspect
 * and frame rate from the first video object layer header that decodes. extractCodecBytes cuts the
 * config headers off the front of an RTP packet. formatPacket sets a packet's frame type from its
 * first VOP and replaces its fragments with one covering the whole packet. All methods are static
 * and keep no state.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 video (ISO/IEC 14496-2): the video object layer header and the frame type of a VOP.
 */
public class MPEG4Utils
{
	// pixel aspect ratios of aspect_ratio_info (14496-2 table 6-12)
	private static final int[][] PIXEL_ASPECT = {{0,0}, {1,1}, {12,11}, {10,11}, {16,11}, {40,33}};

	private static boolean isStartCode(byte[] b, int i, int end)
	{
		// Also requires the fourth byte, the start code value, to lie before end.
		return i+3 < end && b[i] == 0 && b[i+1] == 0 && b[i+2] == 1;
	}

	/**
	 * Decodes the visual object sequence (profile and level) and video object layer headers found in the bytes.
	 * Null when the bytes hold no video object layer header.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int len)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		boolean foundVOL = false;
		// end is clamped to the array, so an overlong len can't read past it.
		int end = Math.min(buffer.length, offset+len);
		// Stops short of end, so buffer[i+4] after a start code is always inside the range.
		for(int i=offset;i<end-4;i++)
		{
			if (!isStartCode(buffer, i, end))
				continue;
			int code = buffer[i+3] & 0xFF;
			if (code == 0xB0) // visual_object_sequence_start_code
			{
				info.profile_and_level_indication = buffer[i+4] & 0xFF;
				// The top nibble is the profile and the low nibble the level: 0xF5 gives 15 and 5.
				info.profile = (info.profile_and_level_indication >> 4) & 0x0F;
				info.level = info.profile_and_level_indication & 0x0F;
			}
			else if (code >= 0x20 && code <= 0x2F && !foundVOL) // video_object_layer_start_code
			{
				// The bit reader starts right after the four start code bytes. Once one layer
				// header decodes, later ones are ignored.
				if (decodeVOL(info, new BitReaderFast(buffer, i+4, end-(i+4))))
					foundVOL = true;
			}
		}
		if (!foundVOL)
			return null;
		return info;
	}

	private static boolean decodeVOL(MPEG4CodecConfigInfo info, BitReaderFast br)
	{
		br.skip(1); // random_accessible_vol
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		// vo_ver_id stays 1 unless a layer identifier is present.
		if (br.getInt(1) == 1) // is_object_layer_identifier
		{
			info.vo_ver_id = br.getInt(4);
			br.skip(3);
		}
		info.aspect_ratio_info = br.getInt(4);
		// 0x0F is an extended PAR with an explicit 8 bit numerator and denominator; other codes
		// past the table leave num and den untouched.
		if (info.aspect_ratio_info == 0x0F)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			br.skip(2+1); // chroma_format, low_delay
			if (br.getInt(1) == 1) // vbv_parameters
				br.skip(15+1+15+1+15+1+3+11+1+15+1);
		}
		info.shape = br.getInt(2);
		// Grayscale shape (3) with an object layer version other than 1 adds four extension bits.
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.skip(4);
		br.skip(1); // marker
		info.time_base_den = br.getInt(16);
		br.skip(1); // marker
		info.fixed_vop_rate = br.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			int bits = 1;
			// The increment field takes as many bits as the resolution needs: 30000 needs 15,
			// since 2^15 = 32768.
			while((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = br.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = ((double)info.time_base_den)/((double)info.time_base_num);
		}
		if (info.shape == 0) // rectangular
		{
			br.skip(1);
			info.frameWidth = br.getInt(13);
			br.skip(1);
			info.frameHeight = br.getInt(13);
			br.skip(1);
			// The bit read is the interlaced flag, so progressive_frame holds its inverse.
			info.progressive_frame = br.getInt(1) == 1 ? 0 : 1; // interlaced
		}
		// A reader overrun or a non-positive size rejects the header, so decodeConfigBytes keeps
		// scanning for another layer header.
		if (br.remaining() < 0 || info.frameWidth <= 0 || info.frameHeight <= 0)
			return false;
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
		return true;
	}

	/**
	 * The configuration headers (visual object sequence, visual object, video object layer) that come before the first VOP
	 * of the packet; null when the packet has no video object layer header.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int packetLen = packet.getSize();
		byte[] packetBuffer = packet.toArray();
		if (packetBuffer == null)
			return null;
		boolean hasVOL = false;
		int end = packetLen;
		// The scan stops at the first VOP start code (0xB6); headers after it are ignored.
		for(int i=0;i<packetLen-3;i++)
		{
			if (!isStartCode(packetBuffer, i, packetLen))
				continue;
			int code = packetBuffer[i+3] & 0xFF;
			// A layer start code anywhere before the first VOP marks the packet as carrying
			// config.
			if (code >= 0x20 && code <= 0x2F)
				hasVOL = true;
			else if (code == 0xB6) // vop_start_code
			{
				end = i;
				break;
			}
		}
		if (!hasVOL)
			return null;
		int start = 0;
		// Bytes before the first start code are dropped, so the result begins with 00 00 01.
		while(start < end && !isStartCode(packetBuffer, start, end))
			start++;
		byte[] codecBytes = new byte[end-start];
		System.arraycopy(packetBuffer, start, codecBytes, 0, codecBytes.length);
		return codecBytes;
	}

	/**
	 * Sets the FLV frame type of the packet from the vop_coding_type of its first VOP: I is key (1), B is disposable (3), P and S are inter (2).
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] codecBytes)
	{
		int packetLen = packet.getSize();
		byte[] packetBuffer = packet.toArray();
		if (packetBuffer == null)
			return false;
		// The type stays inter (2) when no VOP start code is found.
		int frameType = 2;
		for(int i=0;i<packetLen-4;i++)
		{
			if (isStartCode(packetBuffer, i, packetLen) && (packetBuffer[i+3] & 0xFF) == 0xB6)
			{
				// vop_coding_type is the top two bits of the byte after the start code: 0 is I, 1
				// P, 2 B and 3 S.
				int vopCodingType = (packetBuffer[i+4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = 1;
				else if (vopCodingType == 2)
					frameType = 3;
				break;
			}
		}
		packet.setFrameType(frameType);
		// The packet's fragments are replaced by one fragment over the whole array returned by
		// toArray.
		packet.clearFragments();
		packet.addFragment(new PacketFragment(packetBuffer, 0, packetLen));
		return true;
	}
}
