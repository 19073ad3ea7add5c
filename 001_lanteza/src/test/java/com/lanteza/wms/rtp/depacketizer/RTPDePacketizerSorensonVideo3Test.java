package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerSorensonVideo3Test
{
	@Test
	public void adjustedTimecodeFollowsTheReceivedPackets()
	{
		RTPStream stream = new RTPStream(null, "1");
		stream.setSession(new RTPSession("s1"));
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		RTPDePacketizerSorensonVideo3 dePacketizer = new RTPDePacketizerSorensonVideo3();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// one packet at RTP time 180000 (two seconds at 90 kHz)
		byte[] rtp = new byte[12 + 100];
		rtp[0] = (byte)0x80;
		BufferUtils.longToByteArray(180000, rtp, 4, 4);
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}
}
