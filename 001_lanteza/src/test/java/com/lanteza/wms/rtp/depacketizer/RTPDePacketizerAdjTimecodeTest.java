package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

// each depacketizer that is a timecode provider gives the adjusted timecode of the last packet it received
public class RTPDePacketizerAdjTimecodeTest
{
	// one RTP packet with a payload of payloadLength zero bytes, stamped at two seconds of the timescale
	private static long adjTimecodeAfterOnePacket(IRTPDePacketizer dePacketizer, int trackType, int timescale, int payloadLength)
	{
		RTPStream stream = new RTPStream(null, "1");
		stream.setSession(new RTPSession("s1"));
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		dePacketizer.init(null, null);
		dePacketizer.startup(track);
		assertEquals(-1, ((IRTPTimecodeProvider) dePacketizer).getAdjTimecode(track));

		byte[] rtp = new byte[12 + payloadLength];
		rtp[0] = (byte)0x80;
		BufferUtils.longToByteArray(2L * timescale, rtp, 4, 4);
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		return ((IRTPTimecodeProvider) dePacketizer).getAdjTimecode(track);
	}

	@Test
	public void audioDePacketizers()
	{
		assertEquals(2000, adjTimecodeAfterOnePacket(new RTPDePacketizerG711ALaw(), 8, 8000, 160));
		assertEquals(2000, adjTimecodeAfterOnePacket(new RTPDePacketizerADPCM(), 8, 8000, 160));
		assertEquals(2000, adjTimecodeAfterOnePacket(new RTPDePacketizerSpeex(), 8, 16000, 40));
		// after its 4 byte MPEG audio-specific header
		assertEquals(2000, adjTimecodeAfterOnePacket(new RTPDePacketizerRFC2250MP3(), 8, 90000, 4 + 100));
	}

	@Test
	public void videoDePacketizers()
	{
		assertEquals(2000, adjTimecodeAfterOnePacket(new RTPDePacketizerRFC2190H263(), 9, 90000, 4 + 100));
		// after its 4 byte MPEG video-specific header
		assertEquals(2000, adjTimecodeAfterOnePacket(new RTPDePacketizerRFC2250MPEG2(), 9, 90000, 4 + 100));
		assertEquals(2000, adjTimecodeAfterOnePacket(new RTPDePacketizerRFC3106MPEG4(), 9, 90000, 100));
		assertEquals(2000, adjTimecodeAfterOnePacket(new RTPDePacketizerSorensonVideo3(), 9, 90000, 100));
		assertEquals(2000, adjTimecodeAfterOnePacket(new RTPDePacketizerScreenCodec(), 9, 90000, 2 + 100));
	}
}
