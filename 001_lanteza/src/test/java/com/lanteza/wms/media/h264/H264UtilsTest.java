/*
 * Tests the H.264 helpers used on encoded frames and AVC configuration records. They pull
 * parameter sets out of a start-code frame, build and decode an AVCC record, escape NAL payloads,
 * read frame types and rewrite NAL length fields. The sps helper assembles a parameter set from
 * bit strings, so each decoded value can be traced to a known field.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H264UtilsTest
{
	private static final byte[] PPS = {0x68, (byte)0xCE, 0x38, (byte)0x80};
	private static final byte[] IDR = {0x65, (byte)0x88, (byte)0x84, 0x00, 0x33};

	// bits of a baseline SPS: 320x240 (20x15 macroblocks), level 3.0, VUI with timing info for 25 fps
	private static byte[] sps()
	{
		// Each field is appended as a string of 0 and 1 characters; the string is then packed into
		// bytes eight characters at a time, most significant bit first.
		StringBuilder b = new StringBuilder();
		b.append("01100111"); // NAL header, type 7
		b.append("01000010").append("11000000").append("00011110"); // profile 66, constraints, level 30
		b.append("1").append("1").append("011").append("010").append("0"); // sps id 0, frame num, poc type 2, 1 ref frame, no gaps
		// Sizes are in 16-pixel macroblocks: (19 + 1) × 16 = 320 wide and (14 + 1) × 16 = 240
		// high, since with frame mbs only each map unit is one macroblock row.
		b.append("000010100").append("0001111"); // width in mbs - 1 = 19, height in map units - 1 = 14
		b.append("1").append("1").append("0"); // frame mbs only, direct 8x8, no cropping
		b.append("1").append("0000").append("1"); // VUI: no aspect, overscan, signal, chroma loc; timing info
		// num_units_in_tick is 1 and time_scale is 50, each a 32-bit field; the decoded frame rate
		// is 50 / (2 × 1) = 25.
		b.append(String.format("%32s", Integer.toBinaryString(1)).replace(' ', '0'));
		b.append(String.format("%32s", Integer.toBinaryString(50)).replace(' ', '0'));
		b.append("1"); // fixed frame rate
		b.append("1");
		// Zero bits pad the string to a whole byte so the packing loop covers every bit.
		while(b.length() % 8 != 0)
			b.append("0");
		byte[] out = new byte[b.length()/8];
		for(int i=0;i<out.length;i++)
			out[i] = (byte)Integer.parseInt(b.substring(i*8, i*8+8), 2);
		return out;
	}

	/**
	 * Writes one NAL unit after the given prefix, here a four-byte start code.
	 */
	private static void write(ByteArrayOutputStream out, byte[] prefix, byte[] nal)
	{
		out.write(prefix, 0, prefix.length);
		out.write(nal, 0, nal.length);
	}

	@Test
	public void idrFrameToAVCCAndBack()
	{
		// the transcoder path: parameter sets taken from an encoded key frame, made into an AVCC and decoded
		byte[] startCode = {0, 0, 0, 1};
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		write(frame, startCode, sps());
		write(frame, startCode, PPS);
		write(frame, startCode, IDR);
		byte[] data = frame.toByteArray();

		// The SPS and PPS in front of the IDR slice are taken from the frame and become the
		// record's parameter sets.
		RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(data, 0, data.length);
		assertNotNull(configInfo);
		byte[] avcc = H264Utils.codecConfigInfoToAVCC(configInfo);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc, 0);

		assertEquals(66, info.profileIDC);
		assertEquals(30, info.levelIDC);
		assertEquals(320, info.width);
		assertEquals(240, info.height);
		assertEquals(25.0, info.frameRate, 0.001);
		assertEquals(4, info.nalUnitLen);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps(), parts.sps);
		assertArrayEquals(PPS, parts.ppss.get(0));
		// Profile, constraint byte and level in hex: 66 = 0x42, 11000000 = 0xc0 and 30 = 0x1e.
		assertEquals("42c01e", parts.getProfileLevelIdStr());
	}

	@Test
	public void noRecordGivesNull()
	{
		// These bytes do not form a configuration record, so decoding gives null; a frame holding
		// only a slice yields no config either.
		assertNull(H264Utils.decodeAVCC(new byte[]{0x17, 0, 0, 0, 0, 0x02}, 0));
		assertNull(H264Utils.extractCodecConfigFromFrame(IDR, 0, IDR.length));
	}

	@Test
	public void escapeAddsEmulationPreventionBytes()
	{
		byte[] raw = {0x11, 0, 0, 1, 0, 0, 0, 0x22};
		// Two zero bytes followed by a byte of 3 or less need escaping.
		assertTrue(H264Utils.needsNALEscape(raw, 0, raw.length));
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		// A 3 is inserted after each 0 0 pair that is followed by 1 or 0: once before the 1 and
		// once before the third 0.
		assertArrayEquals(new byte[]{0x11, 0, 0, 3, 1, 0, 0, 3, 0, 0x22}, escaped);
	}

	@Test
	public void frameTypeFromNalUnits()
	{
		byte[] key = {0, 0, 0, 5, 0x65, 1, 2, 3, 4};
		byte[] disposable = {0, 0, 0, 3, 0x01, 1, 2};
		byte[] inter = {0, 0, 0, 3, 0x41, 1, 2};
		// The type comes from the NAL header byte. 0x65 is an IDR slice (1), 0x01 is a slice with
		// nal_ref_idc 0 (3, disposable) and 0x41 is a referenced slice (2).
		assertEquals(1, H264Utils.extractFrameType(key, 0, key.length, 4));
		assertEquals(3, H264Utils.extractFrameType(disposable, 0, disposable.length, 4));
		assertEquals(2, H264Utils.extractFrameType(inter, 0, inter.length, 4));

		// a 256 byte NAL unit: its length 00 00 01 00 is no start code
		byte[] longKey = new byte[4+256];
		// The length 256 is written as 0 0 1 0, whose first three bytes look like a start code; it
		// must still be read as a length.
		longKey[2] = 1;
		longKey[4] = 0x65;
		assertEquals(1, H264Utils.extractFrameType(longKey, 0, longKey.length, 4));
	}

	@Test
	public void nalLengthsRewritten()
	{
		byte[] twoByteLengths = {0, 2, 0x41, 0x01, 0, 1, 0x06};
		// Each 2-byte length becomes a 4-byte one, which adds two bytes per NAL unit and leaves
		// the payloads unchanged.
		assertArrayEquals(new byte[]{0, 0, 0, 2, 0x41, 0x01, 0, 0, 0, 1, 0x06},
			H264Utils.fixNALUnitSizeLen(twoByteLengths, 0, twoByteLengths.length, 2, 4));
		// With the last byte cut off, the second unit's length of 1 runs past the end, so null
		// comes back.
		assertNull(H264Utils.fixNALUnitSizeLen(twoByteLengths, 0, twoByteLengths.length-1, 2, 4));
	}

	@Test
	public void startCodeInsideLengthPrefixedNalIsSplit()
	{
		// FLV header byte kept, one 4 byte length NAL unit that holds a second one after a start code
		byte[] data = {0x17, 0, 0, 0, 8, 0x06, 0x05, 0, 0, 0, 1, 0x65, 0x07};
		// From offset 1, the 8-byte unit 06 05 00 00 00 01 65 07 holds a start code. It becomes
		// two units of length 2, with the start-code bytes overwritten by the second length, so
		// the total stays 13 bytes.
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(data, 1, data.length-1, 3);
		assertArrayEquals(new byte[]{0x17, 0, 0, 0, 2, 0x06, 0x05, 0, 0, 0, 2, 0x65, 0x07}, fixed);
	}
}
