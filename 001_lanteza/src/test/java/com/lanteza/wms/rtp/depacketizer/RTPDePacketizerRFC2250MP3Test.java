package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerRFC2250MP3Test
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
		track.setTimescale(90000);
		RTPDePacketizerRFC2250MP3 dePacketizer = new RTPDePacketizerRFC2250MP3();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// one packet (4 byte MPEG audio-specific header) at RTP time 180000 (two seconds at 90 kHz)
		byte[] rtp = new byte[12 + 4 + 100];
		rtp[0] = (byte)0x80;
		BufferUtils.longToByteArray(180000, rtp, 4, 4);
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}
}
