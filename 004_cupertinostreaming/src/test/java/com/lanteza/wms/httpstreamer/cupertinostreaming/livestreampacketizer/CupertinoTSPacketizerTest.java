/*
 * Drives CupertinoTSPacketizer with hand-built packet bodies and parses the transport stream bytes
 * it returns at fixed offsets. The helpers build a packet, an AVC configuration and a key frame,
 * and they read a PID or a 33-bit timestamp; other test classes in this package reuse them. The
 * tests cover three cases: the PAT/PMT header, one key frame packetized with its PES timing, and a
 * group of audio frames packed into a single PES. Every test calls getTSHeader before packetizing
 * anything.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CupertinoTSPacketizerTest
{
	static final byte[] SPS = { 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xD9, 0x00 };
	static final byte[] PPS = { 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };
	static final byte[] AAC_CONFIG = { 0x12, 0x10 }; // AAC LC, 44100 Hz, 2 channels

	public static AMFPacket packet(int type, long timecode, byte[] body)
	{
		// Both timecode arguments get the same value. addData copies the whole body in.
		AMFPacket packet = new AMFPacket(type, 1, body.length, timecode, timecode);
		packet.addData(body, 0, body.length);
		return packet;
	}

	public static AMFPacket avcConfig(byte[] sps)
	{
		// With the 6-byte SPS and 4-byte PPS this is 5 + 6 + 2 + 6 + 1 + 2 + 4 = 26 bytes.
		byte[] body = new byte[5 + 6 + 2 + sps.length + 1 + 2 + PPS.length];
		int p = 0;
		body[p++] = 0x17;
		// Skips four header bytes, which stay zero.
		p += 4;
		body[p++] = 1;
		// The record copies its next three bytes from SPS bytes 1 to 3. SPS and PPS then each
		// follow as a 16-bit big-endian length plus their bytes.
		body[p++] = sps[1];
		body[p++] = sps[2];
		body[p++] = sps[3];
		body[p++] = (byte) 0xFF;
		body[p++] = (byte) 0xE1;
		body[p++] = 0;
		body[p++] = (byte) sps.length;
		System.arraycopy(sps, 0, body, p, sps.length);
		p += sps.length;
		body[p++] = 1;
		body[p++] = 0;
		body[p++] = (byte) PPS.length;
		System.arraycopy(PPS, 0, body, p, PPS.length);
		return packet(9, 0, body);
	}

	/** An IDR frame of nalSize bytes with a composition offset of 40 ms. */
	static AMFPacket keyFrame(long timecode, int nalSize)
	{
		// A 5-byte header, a 4-byte NAL length prefix, then the NAL. For nalSize 400 the body is
		// 409 bytes.
		byte[] body = new byte[5 + 4 + nalSize];
		body[0] = 0x17;
		body[1] = 1;
		// Only the low byte of the composition offset is set, giving 40.
		body[4] = 40;
		// The big-endian NAL length fills bytes 5 to 8.
		body[5] = (byte) (nalSize >> 24);
		body[6] = (byte) (nalSize >> 16);
		body[7] = (byte) (nalSize >> 8);
		body[8] = (byte) nalSize;
		// Only the first NAL byte is set; the rest of the NAL stays zero.
		body[9] = 0x65;
		return packet(9, timecode, body);
	}

	static int pid(byte[] ts, int p)
	{
		// The 13-bit PID is the low 5 bits of byte 1 followed by byte 2.
		return ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF);
	}

	static long timestamp(byte[] b, int p)
	{
		// Rebuilds a 33-bit PES timestamp from five bytes, dropping the marker bits: 3 bits from
		// the first byte, 15 from the next two, and 15 from the last two.
		return (((long) (b[p] & 0x0E)) << 29) | ((b[p + 1] & 0xFF) << 22) | (((b[p + 2] & 0xFE)) << 14) | ((b[p + 3] & 0xFF) << 7) | ((b[p + 4] & 0xFE) >> 1);
	}

	@Test
	public void headerIsPATAndPMTWithValidCRC()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecConfig(AAC_CONFIG);
		byte[] header = packetizer.getTSHeader(7, null, 10, audio, false);

		assertEquals(2 * 188, header.length);
		assertEquals(0x47, header[0]);
		assertEquals(0x47, header[188]);
		assertEquals(0, pid(header, 0));
		assertEquals(CupertinoTSPacketizer.PID_PMT, pid(header, 188));

		// the CRC over a section and its CRC is 0
		int patLen = ((header[6] & 0x0F) << 8) | (header[7] & 0xFF);
		assertEquals(0, TransportStreamUtils.crc32(header, 5, 3 + patLen));
		int pmtLen = ((header[188 + 6] & 0x0F) << 8) | (header[188 + 7] & 0xFF);
		assertEquals(0, TransportStreamUtils.crc32(header, 188 + 5, 3 + pmtLen));

		// PCR PID is the video; streams: H.264 on 0x100, AAC on 0x101
		assertEquals(CupertinoTSPacketizer.PID_VIDEO, ((header[188 + 13] & 0x1F) << 8) | (header[188 + 14] & 0xFF));
		assertEquals(0x1B, header[188 + 17] & 0xFF);
		assertEquals(0x0F, header[188 + 22] & 0xFF);
	}

	@Test
	public void keyFrameIsPESWithTimingInWholePackets()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.getTSHeader(7, null, 10, null, false);
		packetizer.videoCodecConfigIngest(avcConfig(SPS));

		CupertinoPacketHolder holder = new CupertinoPacketHolder(keyFrame(1000, 400), 9, 7, false, 1000, 90000);
		holder.setKey(true);
		// The 400-byte NAL, the delimiter, SPS and PPS with their start codes, and the PES header
		// exceed two packets' payload, so at least three packets are needed.
		byte[] ts = packetizer.videoPacketToTS(holder);

		assertEquals(0, ts.length % 188);
		assertTrue(ts.length >= 3 * 188);
		for (int p = 0, cc = 0; p < ts.length; p += 188, cc++)
		{
			assertEquals(0x47, ts[p]);
			assertEquals(CupertinoTSPacketizer.PID_VIDEO, pid(ts, p));
			// Payload unit start is set on the first packet only.
			assertEquals(p == 0, (ts[p + 1] & 0x40) != 0);
			// The continuity counter starts at 0 and rises by one per packet, wrapping at 16.
			assertEquals(cc & 0x0F, ts[p + 3] & 0x0F);
		}

		// adaptation field: random access and PCR, then the PES
		assertEquals(0x30, ts[3] & 0x30);
		// Adaptation flags: random access (0x40) and PCR (0x10).
		assertEquals(0x50, ts[5] & 0x50);
		// The PES starts after the adaptation field length byte and the field itself.
		int pes = 4 + 1 + (ts[4] & 0xFF);
		assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xE0 }, new byte[] { ts[pes], ts[pes + 1], ts[pes + 2], ts[pes + 3] });
		// Both the PTS and DTS flags are set.
		assertEquals(0xC0, ts[pes + 7] & 0xC0);
		// The DTS is the holder's 90000. The PTS adds 40 ms × 90 = 3600, giving 93600.
		assertEquals(90000 + 40 * 90, timestamp(ts, pes + 9));
		assertEquals(90000, timestamp(ts, pes + 14));

		// access unit delimiter, then SPS from the configuration
		int es = pes + 9 + 10;
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x09 }, new byte[] { ts[es], ts[es + 1], ts[es + 2], ts[es + 3], ts[es + 4] });
		// The delimiter takes 6 bytes and the next start code 4, so es + 10 is the first SPS byte.
		assertEquals(0x67, ts[es + 10]);
	}

	@Test
	public void audioGroupIsOnePESOfADTSFrames()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecConfig(AAC_CONFIG);
		// Video codec -1 means no video stream, so the audio carries the PCR.
		packetizer.getTSHeader(-1, null, 10, audio, false);

		List<CupertinoPacketHolder> group = new ArrayList<CupertinoPacketHolder>();
		for (int i = 0; i < 3; i++)
		{
			byte[] body = new byte[2 + 20];
			body[0] = (byte) 0xAF;
			body[1] = 1;
			// Timecodes are 0, 23 and 46 ms, and the last arguments are 0, 2070 and 4140.
			group.add(new CupertinoPacketHolder(packet(8, 23 * i, body), 8, 10, false, 23 * i, 2070 * i));
		}
		byte[] ts = packetizer.audioPacketsToTS(group);

		assertEquals(188, ts.length);
		assertEquals(CupertinoTSPacketizer.PID_AUDIO, pid(ts, 0));
		// audio only: the PCR goes with the audio
		assertEquals(0x10, ts[5] & 0x10);
		int pes = 4 + 1 + (ts[4] & 0xFF);
		assertEquals(0xC0, ts[pes + 3] & 0xFF);
		// 89 = 3 bytes of flags and header length + a 5-byte PTS + three 27-byte ADTS frames
		// (7-byte header + 20 bytes).
		assertEquals(3 + 5 + 3 * 27, ((ts[pes + 4] & 0xFF) << 8) | (ts[pes + 5] & 0xFF));
		// Only a PTS, taken from the first frame's 0.
		assertEquals(0, timestamp(ts, pes + 9));
		// The first ADTS frame follows the 9-byte PES header and the 5-byte PTS.
		int adts = pes + 14;
		assertEquals(0xFF, ts[adts] & 0xFF);
		assertEquals(0xF1, ts[adts + 1] & 0xFF);
		// The 13-bit frame length spans bytes 3 to 5.
		assertEquals(27, ((ts[adts + 3] & 0x03) << 11) | ((ts[adts + 4] & 0xFF) << 3) | ((ts[adts + 5] & 0xE0) >> 5));
	}
}
