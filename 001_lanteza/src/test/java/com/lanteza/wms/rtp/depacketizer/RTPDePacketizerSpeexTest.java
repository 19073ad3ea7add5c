package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerSpeexTest
{
	@Test
	public void adjustedTimecodeFollowsTheReceivedPackets()
	{
		RTPStream stream = new RTPStream(null, "1");
		stream.setSession(new RTPSession("s1"));
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(16000);
		RTPDePacketizerSpeex dePacketizer = new RTPDePacketizerSpeex();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// one packet of 40 bytes at RTP time 32000 (two seconds at 16 kHz)
		byte[] rtp = new byte[12 + 40];
		rtp[0] = (byte)0x80;
		BufferUtils.longToByteArray(32000, rtp, 4, 4);
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}
}
