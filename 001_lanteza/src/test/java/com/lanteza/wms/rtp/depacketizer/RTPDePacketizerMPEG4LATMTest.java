/*
 * Checks that the LATM depacketizer gives a 32 kHz audio track without a codec config a default
 * AAC config after its first packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerMPEG4LATMTest
{
	@Test
	public void trackWithoutConfigGetsTheDefaultCodecConfig()
	{
		RTPStream stream = new RTPStream(null, "1");
		stream.setSession(new RTPSession("s1"));
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(32000);
		RTPDePacketizerMPEG4LATM dePacketizer = new RTPDePacketizerMPEG4LATM();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// RTP header, then one frame: its length byte and two bytes of data
		byte[] rtp = new byte[12 + 3];
		// 0x80 is RTP version 2 with no padding, extension or CSRCs, so the payload starts at byte
		// 12.
		rtp[0] = (byte)0x80;
		// Worked expectation: 00010 (object type 2), 0101 (rate index 5, 32 kHz), 0010 (two
		// channels) and three zero bits give 0x12 0x90.
		rtp[12] = 2;
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);

		// AAC LC, 32 kHz, stereo
		assertArrayEquals(new byte[]{0x12, (byte)0x90}, track.getCodecConfig());
	}
}
