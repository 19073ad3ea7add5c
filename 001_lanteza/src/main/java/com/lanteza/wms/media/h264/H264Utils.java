/*
 * Parses and rewrites H.264 elementary stream data. SPS fields (profile, level, cropped size,
 * sample aspect and frame rate) are read through BitStream after the RBSP is unescaped. AVC
 * decoder configuration records are split into parameter sets and built from them. Frames are
 * reshaped between length-prefixed NAL units and Annex B start codes. findNALUnits is the shared
 * way to walk a frame: it uses isAnnexB to choose between length fields and start codes, and
 * extractCodecConfigFromFrame, extractFrameType and breakH264PacketIntoDelimitedNALUnits all
 * iterate its offset and length pairs. Every method is static and keeps no state between calls.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

/**
 * H.264 helpers: parameter sets (ISO/IEC 14496-10) and the AVC decoder configuration record (ISO/IEC 14496-15).
 */
public class H264Utils
{
	/**
	 * NAL unit type values, as found in the low five bits of the NAL header byte.
	 */
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	/**
	 * Indexed by NAL unit type 0 to 21; nalUnitTypeToStr covers higher types with an unknown
	 * label.
	 */
	private static final String[] NALTYPE_NAMES = {"unspecified", "coded slice", "slice data partition A", "slice data partition B",
		"slice data partition C", "IDR slice", "SEI", "SPS", "PPS", "access unit delimiter", "end of sequence", "end of stream",
		"filler data", "SPS extension", "prefix NAL unit", "subset SPS", "reserved", "reserved", "reserved", "auxiliary slice",
		"slice extension", "depth slice extension"};

	/**
	 * Reads bits most significant first, with the exp-Golomb codes of 14496-10 9.1.
	 */
	static class BitStream
	{
		private byte[] data;
		/**
		 * pos and limit count bits, not bytes, from the start of data; limit is exclusive.
		 */
		private int pos;
		private int limit;

		BitStream(byte[] data, int offset, int len)
		{
			this.data = data;
			// Byte offsets become bit positions: offset 2 and len 3 give bits 16 up to 40.
			this.pos = offset*8;
			this.limit = (offset+len)*8;
		}

		int bit()
		{
			// A read past limit throws; decodeSPS catches it as a RuntimeException and returns
			// null for a truncated SPS.
			if (pos >= limit)
				throw new IndexOutOfBoundsException("H.264 bit stream ended");
			// pos>>3 picks the byte and 7-(pos&7) the bit inside it, so the first bit read is the
			// top bit of the first byte.
			int b = (data[pos>>3] >> (7-(pos&7))) & 1;
			pos++;
			return b;
		}

		int bits(int n)
		{
			int v = 0;
			// Bits accumulate most significant first, so bits(8) on 0xA5 returns 165.
			for(int i=0;i<n;i++)
				v = (v<<1) | bit();
			return v;
		}

		/**
		 * Unsigned exp-Golomb: count the zeros before the first 1, then read that many suffix
		 * bits. Example: 00111 has two zeros and suffix 11, giving (1<<2)-1+3 = 6.
		 */
		int ue()
		{
			int zeros = 0;
			while(bit() == 0)
			{
				zeros++;
				// More than 31 leading zeros can't describe an int-sized value, so the code is
				// rejected.
				if (zeros > 31)
					throw new IllegalStateException("bad exp-Golomb code");
			}
			if (zeros == 0)
				return 0;
			// The shift is done in long so 1<<31 stays positive before the suffix is added.
			return (int)((1L<<zeros) - 1 + bits(zeros));
		}

		int se()
		{
			int k = ue();
			// Maps codeNum to a signed value: 0→0, 1→1, 2→-1, 3→2, 4→-2.
			return ((k & 1) == 1) ? (k+1)/2 : -(k/2);
		}

		boolean more()
		{
			return pos < limit;
		}
	}

	/**
	 * The raw byte sequence payload: the NAL unit without its emulation prevention bytes (00 00 03).
	 */
	public static byte[] unescapeRBSP(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for(int i=offset;i<offset+len;i++)
		{
			int b = data[i] & 0xFF;
			// A 03 after two or more zero bytes is an emulation prevention byte and is dropped.
			// Resetting the count means 00 00 03 00 00 03 loses both 03s. Example: 00 00 03 01
			// becomes 00 00 01.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			// Counts the consecutive zero bytes just written; any nonzero byte, including a 03
			// that was kept, resets it.
			zeros = (b == 0) ? zeros+1 : 0;
		}
		return out.toByteArray();
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return decodeAVCC(data, 0);
	}

	/**
	 * Decodes the AVCDecoderConfigurationRecord at offset: NAL length size and the first SPS. Null when the bytes are no such record.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null)
			return null;
		// The record is taken to run to the end of data.
		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length-offset);
		// A record without an SPS can't give a picture size, so it yields null.
		if (parts == null || parts.sps == null)
			return null;
		H264CodecConfigInfo info = decodeSPS(parts.sps, 0, parts.sps.length);
		if (info != null)
			info.nalUnitLen = (data[offset+4] & 0x03)+1;
		return info;
	}

	/**
	 * Decodes a sequence parameter set NAL unit (with its one byte NAL header). Null when it is none.
	 */
	public static H264CodecConfigInfo decodeSPS(byte[] nal, int offset, int len)
	{
		// Needs the header byte plus the profile, constraint and level bytes, and the low five
		// bits of the first byte must be type 7.
		if (nal == null || len < 4 || (nal[offset] & 0x1F) != NALTYPE_SPS)
			return null;
		// Any bit read can throw on a short or malformed SPS; the catch turns that into null
		// rather than a partly filled info.
		try
		{
			// The one byte NAL header is skipped and emulation prevention bytes are removed before
			// bit parsing, so field positions match the SPS syntax.
			byte[] rbsp = unescapeRBSP(nal, offset+1, len-1);
			BitStream bs = new BitStream(rbsp, 0, rbsp.length);
			H264CodecConfigInfo info = new H264CodecConfigInfo();
			info.profileIDC = bs.bits(8);
			bs.bits(8); // constraint flags
			info.levelIDC = bs.bits(8);
			bs.ue(); // seq_parameter_set_id
			// These are the defaults for profiles whose SPS has no chroma_format_idc: 4:2:0 with
			// no separate colour planes. The cropping units below rely on them.
			int chromaFormatIdc = 1;
			boolean separateColourPlane = false;
			int p = info.profileIDC;
			// Only these profiles carry chroma format, bit depth and scaling matrix fields in the
			// SPS. For all other profiles those bits are absent and must not be read.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				chromaFormatIdc = bs.ue();
				if (chromaFormatIdc == 3)
					separateColourPlane = bs.bit() == 1;
				bs.ue(); // bit_depth_luma_minus8
				bs.ue(); // bit_depth_chroma_minus8
				bs.bit(); // qpprime_y_zero_transform_bypass_flag
				if (bs.bit() == 1) // seq_scaling_matrix_present_flag
				{
					// There are eight scaling lists, or twelve for 4:4:4. The first six are 4x4
					// lists of 16 coefficients and the rest are 8x8 lists of 64.
					int count = (chromaFormatIdc != 3) ? 8 : 12;
					for(int i=0;i<count;i++)
					{
						// Each list present is only parsed to move past it; its values are not
						// kept.
						if (bs.bit() == 1)
							skipScalingList(bs, i < 6 ? 16 : 64);
					}
				}
			}
			bs.ue(); // log2_max_frame_num_minus4
			int picOrderCntType = bs.ue();
			// Type 2 has no further fields here.
			if (picOrderCntType == 0)
				bs.ue(); // log2_max_pic_order_cnt_lsb_minus4
			else if (picOrderCntType == 1)
			{
				bs.bit(); // delta_pic_order_always_zero_flag
				bs.se(); // offset_for_non_ref_pic
				bs.se(); // offset_for_top_to_bottom_field
				int cycle = bs.ue();
				// One signed offset is read per reference frame in the cycle.
				for(int i=0;i<cycle;i++)
					bs.se();
			}
			bs.ue(); // max_num_ref_frames
			bs.bit(); // gaps_in_frame_num_value_allowed_flag
			// Both sizes are coded minus one, in macroblock units.
			int widthInMbs = bs.ue()+1;
			int heightInMapUnits = bs.ue()+1;
			int frameMbsOnly = bs.bit();
			if (frameMbsOnly == 0)
				bs.bit(); // mb_adaptive_frame_field_flag
			bs.bit(); // direct_8x8_inference_flag
			int width = widthInMbs*16;
			// Without frame_mbs_only the height is counted in field map units and doubles: 34 map
			// units, interlaced, give 2*34*16 = 1088.
			int height = (2-frameMbsOnly)*heightInMapUnits*16;
			if (bs.bit() == 1) // frame_cropping_flag
			{
				int left = bs.ue();
				int right = bs.ue();
				int top = bs.ue();
				int bottom = bs.ue();
				// ChromaArrayType is 0 when colour planes are separate. Crop units then stay 1
				// horizontally, and 1 or 2 vertically by frame_mbs_only.
				int chromaArrayType = separateColourPlane ? 0 : chromaFormatIdc;
				int cropUnitX = 1;
				int cropUnitY = 2-frameMbsOnly;
				if (chromaArrayType != 0)
				{
					// Crop offsets count in chroma sample units. Example: a 1088 high progressive
					// 4:2:0 picture with bottom crop 4 has cropUnitY 2, giving 1088-8 = 1080.
					cropUnitX = (chromaFormatIdc == 3) ? 1 : 2;
					cropUnitY = ((chromaFormatIdc == 1) ? 2 : 1)*(2-frameMbsOnly);
				}
				width -= (left+right)*cropUnitX;
				height -= (top+bottom)*cropUnitY;
			}
			info.width = width;
			info.height = height;
			// Display size starts as the cropped size. Only a non-square sample aspect below
			// changes displayWidth; displayHeight is never scaled.
			info.displayWidth = width;
			info.displayHeight = height;

			// more() is checked first, so an SPS that ends right after the cropping fields still
			// decodes, with no VUI.
			if (bs.more() && bs.bit() == 1) // vui_parameters_present_flag
			{
				int sarWidth = 1;
				int sarHeight = 1;
				if (bs.bit() == 1) // aspect_ratio_info_present_flag
				{
					int idc = bs.bits(8);
					// Code 255 is an extended SAR with explicit 16 bit width and height. Codes
					// past the table, and 0, keep 1:1.
					if (idc == 255)
					{
						sarWidth = bs.bits(16);
						sarHeight = bs.bits(16);
					}
					else if (idc > 0 && idc < SAR_TABLE.length)
					{
						sarWidth = SAR_TABLE[idc][0];
						sarHeight = SAR_TABLE[idc][1];
					}
				}
				if (sarWidth > 0 && sarHeight > 0 && sarWidth != sarHeight)
					info.displayWidth = (int)(((long)width*sarWidth + sarHeight/2)/sarHeight);
				// Overscan, video signal type and chroma location are read only to reach the
				// timing fields, and their values are dropped.
				if (bs.bit() == 1) // overscan_info_present_flag
					bs.bit();
				if (bs.bit() == 1) // video_signal_type_present_flag
				{
					bs.bits(4);
					if (bs.bit() == 1)
						bs.bits(24);
				}
				if (bs.bit() == 1) // chroma_loc_info_present_flag
				{
					bs.ue();
					bs.ue();
				}
				if (bs.bit() == 1) // timing_info_present_flag
				{
					// The 32 bit fields are read as two 16 bit halves because bits() returns an
					// int; the long keeps values at or above 2^31 positive.
					long numUnitsInTick = ((long)bs.bits(16)<<16) | bs.bits(16);
					long timeScale = ((long)bs.bits(16)<<16) | bs.bits(16);
					if (numUnitsInTick > 0)
						info.frameRate = (double)timeScale/(2.0*numUnitsInTick);
				}
			}
			return info;
		}
		catch(RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * Sample aspect ratios indexed by aspect_ratio_idc 0 to 16; entry 0 is never read because
	 * decodeSPS requires idc > 0.
	 */
	private static final int[][] SAR_TABLE = {{0,0}, {1,1}, {12,11}, {10,11}, {16,11}, {40,33}, {24,11}, {20,11}, {32,11},
		{80,33}, {18,11}, {15,11}, {64,33}, {160,99}, {4,3}, {3,2}, {2,1}};

	/**
	 * Consumes the delta coded values of one scaling list so the later SPS fields line up. Once
	 * next becomes 0, no more bits are read for that list.
	 */
	private static void skipScalingList(BitStream bs, int size)
	{
		int last = 8;
		int next = 8;
		for(int j=0;j<size;j++)
		{
			if (next != 0)
				next = (last + bs.se() + 256) % 256;
			last = (next == 0) ? last : next;
		}
	}

	/**
	 * Splits an AVCDecoderConfigurationRecord into its SPS and PPSs. Null when the bytes are no such record.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		// Requires configurationVersion 1 and at least seven bytes: the five header bytes, the SPS
		// count and one more.
		if (data == null || len < 7 || offset+len > data.length || data[offset] != 1)
			return null;
		int end = offset+len;
		// Byte 5 holds the SPS count in its low five bits, with the three reserved bits masked
		// off; the SPSs follow it.
		int pos = offset+5;
		List<byte[]> spss = new ArrayList<byte[]>();
		pos = readParameterSets(data, pos+1, end, data[pos] & 0x1F, spss);
		if (pos < 0)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		// Only the first SPS is kept; any further ones are read only to find where the PPS count
		// sits.
		if (spss.size() > 0)
			parts.sps = spss.get(0);
		// The PPS count is a full byte. A record that ends right after the SPSs yields parts with
		// no PPSs added.
		if (pos < end && readParameterSets(data, pos+1, end, data[pos] & 0xFF, parts.ppss) < 0)
			return null;
		return parts;
	}

	/**
	 * Reads count parameter sets with 2 byte lengths into sets; the position after them, or -1 when they overrun end.
	 */
	private static int readParameterSets(byte[] data, int pos, int end, int count, List<byte[]> sets)
	{
		for(int i=0;i<count;i++)
		{
			if (pos+2 > end)
				return -1;
			// Each set is preceded by a two byte length.
			int l = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			// A length that runs past end makes the whole record invalid (-1) rather than
			// truncating the set.
			if (pos+l > end)
				return -1;
			sets.add(java.util.Arrays.copyOfRange(data, pos, pos+l));
			pos += l;
		}
		return pos;
	}

	/**
	 * Builds an AVCDecoderConfigurationRecord with 4 byte NAL lengths from an SPS and its PPSs.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo configInfo)
	{
		// The SPS needs its header byte plus the profile, constraint and level bytes, because
		// those three are copied into the record header.
		if (configInfo == null || configInfo.sps == null || configInfo.sps.length < 4)
			return null;
		byte[] sps = configInfo.sps;
		List<byte[]> ppss = configInfo.ppss;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		// SPS bytes 1 to 3 are profile_idc, the constraint flags and level_idc, which become
		// AVCProfileIndication, profile_compatibility and AVCLevelIndication.
		out.write(sps[1] & 0xFF);
		out.write(sps[2] & 0xFF);
		out.write(sps[3] & 0xFF);
		// 0xFF sets the reserved bits with lengthSizeMinusOne 3, so readers expect 4 byte NAL
		// lengths. 0xE1 is the reserved bits with an SPS count of one.
		out.write(0xFF);
		out.write(0xE1);
		// Parameter set lengths are written high byte first, in two bytes.
		out.write((sps.length>>8) & 0xFF);
		out.write(sps.length & 0xFF);
		out.write(sps, 0, sps.length);
		int count = ppss == null ? 0 : ppss.size();
		// Only the low eight bits of the PPS count are written.
		out.write(count & 0xFF);
		for(int i=0;i<count;i++)
		{
			byte[] pps = ppss.get(i);
			out.write((pps.length>>8) & 0xFF);
			out.write(pps.length & 0xFF);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * True when data[pos..end) is exactly a sequence of NAL units with lengths of nalLen bytes.
	 */
	private static boolean lengthsParseToEnd(byte[] data, int pos, int end, int nalLen)
	{
		// An empty range never counts as parsing.
		if (pos >= end)
			return false;
		while(pos < end)
		{
			if (pos+nalLen > end)
				return false;
			int l = BufferUtils.byteArrayToInt(data, pos, nalLen);
			pos += nalLen;
			// Zero lengths are rejected, so zero padding or the zeros of a start code can't pass
			// as a run of length fields.
			if (l <= 0 || l > end-pos)
				return false;
			pos += l;
		}
		return true;
	}

	/**
	 * True when a frame is in Annex B form: it starts with a start code and doesn't parse as NAL units with lengths of nalLen bytes.
	 */
	private static boolean isAnnexB(byte[] data, int offset, int len, int nalLen)
	{
		// A 4 byte start code can also read as a valid length, so the start code alone can't
		// decide. The frame is Annex B only when the length fields fail to cover it exactly.
		return startCodeLen(data, offset, offset+len) > 0 && !lengthsParseToEnd(data, offset, offset+len, nalLen);
	}

	static void writeLen(ByteArrayOutputStream out, int len, int nalLen)
	{
		// Writes len high byte first in nalLen bytes: 300 with nalLen 2 gives 01 2C, and bits
		// above nalLen bytes are dropped.
		for(int i=nalLen-1;i>=0;i--)
			out.write((len >> (8*i)) & 0xFF);
	}

	/**
	 * Offsets and lengths of the NAL units of a frame: NAL units with lengths of nalLen bytes, or Annex B start codes
	 * when the frame begins with one and doesn't parse as lengths.
	 */
	private static List<int[]> findNALUnits(byte[] data, int offset, int len, int nalLen)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int end = offset+len;
		if (isAnnexB(data, offset, len, nalLen))
		{
			// Both 00 00 01 and 00 00 00 01 end a unit, and a unit keeps any trailing zero bytes
			// that come before a start code.
			splitStartCodes(data, offset, end, 3, nals);
			return nals;
		}
		int pos = offset;
		while(pos+nalLen <= end)
		{
			int l = BufferUtils.byteArrayToInt(data, pos, nalLen);
			pos += nalLen;
			// The walk stops quietly at the first length that overruns the frame, keeping the
			// units found before it.
			if (l < 0 || pos+l > end)
				break;
			// Zero length units are skipped, but the walk goes on past them.
			if (l > 0)
				nals.add(new int[]{pos, l});
			pos += l;
		}
		return nals;
	}

	private static int startCodeLen(byte[] data, int pos, int end)
	{
		// Looks only at pos itself: 3 for 00 00 01, 4 for 00 00 00 01, otherwise 0.
		if (pos+3 <= end && data[pos] == 0 && data[pos+1] == 0)
		{
			if (data[pos+2] == 1)
				return 3;
			if (pos+4 <= end && data[pos+2] == 0 && data[pos+3] == 1)
				return 4;
		}
		return 0;
	}

	/**
	 * Splits data into the NAL units between start codes of at least minStartCode bytes (3: 00 00 01, 4: 00 00 00 01).
	 */
	private static void splitStartCodes(byte[] data, int start, int end, int minStartCode, List<int[]> nals)
	{
		int nalStart = start;
		int pos = start;
		while(pos < end)
		{
			int sc = startCodeLen(data, pos, end);
			if (sc >= minStartCode)
			{
				// Bytes before the first start code, if any, become a unit of their own; empty
				// units between adjacent start codes are dropped.
				if (pos > nalStart)
					nals.add(new int[]{nalStart, pos-nalStart});
				// Scanning resumes after the start code, so its bytes never land in a unit. With
				// minStartCode 4, a 00 00 01 is stepped over one byte at a time and stays inside
				// the unit.
				pos += sc;
				nalStart = pos;
			}
			else
				pos++;
		}
		if (end > nalStart)
			nals.add(new int[]{nalStart, end-nalStart});
	}

	/**
	 * Finds the SPS and PPSs in a frame (start codes or 4 byte lengths). Null when it has no SPS.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		RTPPacketCodecConfigInfo configInfo = null;
		// The frame is walked with 4 byte lengths unless it parses as Annex B.
		for(int[] nal : findNALUnits(data, offset, len, 4))
		{
			// Every unit from findNALUnits has at least one byte, so its header byte is always
			// present.
			int type = data[nal[0]] & 0x1F;
			if (type != NALTYPE_SPS && type != NALTYPE_PPS)
				continue;
			byte[] bytes = new byte[nal[1]];
			System.arraycopy(data, nal[0], bytes, 0, nal[1]);
			if (configInfo == null)
				configInfo = new RTPPacketCodecConfigInfo();
			if (type == NALTYPE_SPS)
				configInfo.sps = bytes;
			else
			{
				if (configInfo.ppss == null)
					configInfo.ppss = new ArrayList<byte[]>();
				configInfo.ppss.add(bytes);
			}
		}
		// PPSs found without any SPS count as no config.
		if (configInfo != null && configInfo.sps == null)
			return null;
		return configInfo;
	}

	/**
	 * The FLV frame type of a frame of NAL units: 1 key frame (IDR), 2 inter frame, 3 disposable inter frame (nal_ref_idc 0); -1 when it has no slice.
	 */
	public static int extractFrameType(byte[] data, int offset, int len, int nalLen)
	{
		for(int[] nal : findNALUnits(data, offset, len, nalLen))
		{
			int header = data[nal[0]] & 0xFF;
			int type = header & 0x1F;
			// Non-slice units such as SEI and parameter sets are passed over; the first slice unit
			// decides the result.
			if (type == NALTYPE_IDR)
				return 1;
			// Types 1 to 4 are non-IDR slices and partitions. A nal_ref_idc (bits 5 and 6) of 0
			// means the picture is unreferenced, hence disposable.
			if (type >= 1 && type <= 4)
				return ((header >> 5) & 0x03) == 0 ? 3 : 2;
		}
		return -1;
	}

	/**
	 * Rewrites a frame from nal unit lengths of fromLen bytes to ones of toLen bytes. Null when the frame doesn't parse.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int fromLen, int toLen)
	{
		if (fromLen < 1 || fromLen > 4 || toLen < 1 || toLen > 4)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		int end = offset+len;
		int pos = offset;
		// Length fields must cover the frame exactly; a short tail returns null.
		while(pos < end)
		{
			if (pos+fromLen > end)
				return null;
			int l = BufferUtils.byteArrayToInt(data, pos, fromLen);
			pos += fromLen;
			// A length that doesn't fit in toLen bytes fails: with toLen 2, 65536 or more returns
			// null. With toLen 4 no size check is needed.
			if (l < 0 || pos+l > end || (toLen < 4 && l >= (1<<(8*toLen))))
				return null;
			writeLen(out, l, toLen);
			out.write(data, pos, l);
			pos += l;
		}
		return out.toByteArray();
	}

	/**
	 * Mends a frame that mixes 4 byte NAL lengths with Annex B start codes: start codes in place of lengths, or
	 * inside a length-prefixed NAL unit, split it into NAL units that all get a 4 byte length. A NAL unit never holds
	 * 00 00 01 (emulation prevention), so such bytes are start codes. nalFixValue is the shortest start code
	 * taken (3: 00 00 01 and 00 00 00 01; 4: only 00 00 00 01). Returns data[0..offset) followed by the mended NAL units.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int nalFixValue)
	{
		// Values of 4 and up accept only 4 byte start codes; anything lower accepts both kinds.
		int minStartCode = nalFixValue >= 4 ? 4 : 3;
		List<int[]> nals = new ArrayList<int[]>();
		int end = offset+len;
		int pos = offset;
		while(pos < end)
		{
			int l = -1;
			if (pos+4 <= end)
				l = BufferUtils.byteArrayToInt(data, pos, 4);
			// A length is usable when it is positive and fits in the bytes after its own four.
			boolean lengthValid = l > 0 && l <= end-pos-4;
			// a start code here, unless the rest reads as lengths, or no valid length: the rest is in start code form
			if (!lengthValid || (startCodeLen(data, pos, end) > 0 && !lengthsParseToEnd(data, pos, end, 4)))
			{
				// the rest is in start code form
				splitStartCodes(data, pos, end, minStartCode, nals);
				break;
			}
			pos += 4;
			// Start codes inside a length-prefixed unit split it into several units; a unit
			// without any stays whole.
			splitStartCodes(data, pos, pos+l, minStartCode, nals);
			pos += l;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(len+offset+16);
		// The bytes before offset are copied through unchanged, ahead of the rebuilt units.
		out.write(data, 0, offset);
		for(int[] nal : nals)
		{
			int l = nal[1];
			// trailing zero bytes before a start code belong to no NAL unit
			while(l > 0 && data[nal[0]+l-1] == 0)
				l--;
			// Units that were all zeros are dropped, so the output never holds a zero-length unit.
			if (l <= 0)
				continue;
			// Example: a 5 byte unit is written as 00 00 00 05 followed by its bytes.
			writeLen(out, l, 4);
			out.write(data, nal[0], l);
		}
		return out.toByteArray();
	}

	/**
	 * A frame of 4 byte length NAL units as an access unit that starts with an access unit delimiter, with the SPS and PPSs
	 * put before key frames (frameType 1).
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts configParts)
	{
		List<int[]> nals = findNALUnits(data, offset, len, 4);
		if (nals.size() == 0)
			return null;
		// Annex B units have no length field in front to reuse, so they are copied behind a new 4
		// byte length. Length-prefixed units are referenced together with their existing field at
		// nal[0]-4.
		boolean annexB = isAnnexB(data, offset, len, 4);
		PacketFragmentList list = new PacketFragmentList();
		int firstType = data[nals.get(0)[0]] & 0x1F;
		if (firstType != NALTYPE_AUD)
		{
			int primaryPicType = frameType == 1 ? 0 : 1; // I, else I/P
			list.addPacketFragment(new PacketFragment(new byte[]{0, 0, 0, 2, NALTYPE_AUD, (byte)((primaryPicType<<5) | 0x10)}, 0, 6));
		}
		boolean hasSPS = false;
		for(int[] nal : nals)
		{
			if ((data[nal[0]] & 0x1F) == NALTYPE_SPS)
				hasSPS = true;
		}
		// Parameter sets are added only for key frames that carry no SPS of their own, and only
		// when an SPS is known.
		boolean configDone = hasSPS || frameType != 1 || configParts == null || configParts.sps == null;
		for(int[] nal : nals)
		{
			int type = data[nal[0]] & 0x1F;
			// They go after a leading delimiter and before the first other unit, once.
			if (!configDone && type != NALTYPE_AUD)
			{
				addLengthPrefixed(list, configParts.sps);
				if (configParts.ppss != null)
				{
					for(byte[] pps : configParts.ppss)
						addLengthPrefixed(list, pps);
				}
				configDone = true;
			}
			if (annexB)
				addLengthPrefixed(list, java.util.Arrays.copyOfRange(data, nal[0], nal[0]+nal[1]));
			else
				list.addPacketFragment(new PacketFragment(data, nal[0]-4, nal[1]+4));
		}
		return list;
	}

	private static void addLengthPrefixed(PacketFragmentList list, byte[] nal)
	{
		byte[] buf = new byte[nal.length+4];
		BufferUtils.intToByteArray(nal.length, buf, 0, 4);
		System.arraycopy(nal, 0, buf, 4, nal.length);
		list.addPacketFragment(new PacketFragment(buf, 0, buf.length));
	}

	/**
	 * Smooth Streaming CodecPrivateData of H.264: each parameter set after a 00 00 00 01 start code, SPS first.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts configParts)
	{
		// configParts is dereferenced, so it can't be null; with neither an SPS nor PPSs the
		// result is empty.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] startCode = {0, 0, 0, 1};
		if (configParts.sps != null)
		{
			out.write(startCode, 0, 4);
			out.write(configParts.sps, 0, configParts.sps.length);
		}
		if (configParts.ppss != null)
		{
			for(byte[] pps : configParts.ppss)
			{
				out.write(startCode, 0, 4);
				out.write(pps, 0, pps.length);
			}
		}
		return out.toByteArray();
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch(profileIDC)
		{
		case 44: return "CAVLC 4:4:4 Intra";
		case 66: return "Baseline";
		case 77: return "Main";
		case 88: return "Extended";
		case 100: return "High";
		case 110: return "High 10";
		case 122: return "High 4:2:2";
		case 244: return "High 4:4:4";
		}
		return profileIDC+"";
	}

	public static String levelIDCToString(int levelIDC)
	{
		// Level 9 is level 1b; other values are tenths, so 31 gives 3.1 and 40 gives 4.
		if (levelIDC == 9)
			return "1b";
		if (levelIDC % 10 == 0)
			return (levelIDC/10)+"";
		return (levelIDC/10)+"."+(levelIDC%10);
	}

	public static String nalUnitTypeToStr(int nalType)
	{
		if (nalType >= 0 && nalType < NALTYPE_NAMES.length)
			return NALTYPE_NAMES[nalType];
		return "unknown("+nalType+")";
	}

	/**
	 * True when the bytes hold 00 00 0x with x of 0 to 3, which an escaped NAL unit payload can't hold.
	 */
	public static boolean needsNALEscape(byte[] data, int offset, int len)
	{
		int zeros = 0;
		for(int i=offset;i<offset+len;i++)
		{
			int b = data[i] & 0xFF;
			// Uses the same zero counting as nalEscape, so it is true exactly when nalEscape would
			// insert a byte. For example, 00 00 01 gives true and 00 00 04 gives false.
			if (zeros >= 2 && b <= 3)
				return true;
			zeros = (b == 0) ? zeros+1 : 0;
		}
		return false;
	}

	/**
	 * Puts an emulation prevention byte (03) after each 00 00 that precedes a byte of 0 to 3.
	 */
	public static byte[] nalEscape(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len+len/64+4);
		int zeros = 0;
		for(int i=offset;i<offset+len;i++)
		{
			int b = data[i] & 0xFF;
			// After an inserted 03 the zero count restarts, so 00 00 00 00 becomes 00 00 03 00 00.
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros+1 : 0;
		}
		return out.toByteArray();
	}
}
