/*
 * Checks that CupertinoPacketHandler keeps data packets across resetStream and a second
 * startStream, even when timecodes go backwards. The test class is itself the chunk writer: it
 * accepts all three packet kinds, ignores the other chunk calls, and records the timecode of each
 * type 18 holder added to a chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestApp;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CupertinoPacketHandlerTest implements ICupertinoChunkWriter
{
	// the timecodes of the data holders added to chunks
	final List<Long> data = new ArrayList<Long>();

	public void startChunk(int streamMode, int videoCodecType, MediaCodecInfoVideo codecInfoVideo, int audioCodecType, MediaCodecInfoAudio codecInfoAudio, long timecode, long timecode90) {}
	public void endChunk(long timecode) {}
	/**
	 * Only type 18 holders are recorded, so any other packets the handler writes do not disturb
	 * the list.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		if (packetHolder.getType() == 18)
			data.add(packetHolder.getTimecode());
	}
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {}
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {}
	public boolean isPacketizeVideo() { return true; }
	public boolean isPacketizeAudio() { return true; }
	public boolean isPacketizeData() { return true; }

	@Test
	public void dataPacketsOfARestartedStreamAreKept()
	{
		CupertinoTestApp app = new CupertinoTestApp();
		CupertinoPacketHandler handler = new CupertinoPacketHandler();
		handler.setChunkWriter(this);
		handler.startStream(app.stream);
		// the handler starts once the codec wait time has passed
		handler.handlePacket(app.stream, CupertinoTSPacketizerTest.packet(18, 0, new byte[4]));
		// 20000 ms is the highest timecode before the reset.
		handler.handlePacket(app.stream, CupertinoTSPacketizerTest.packet(18, 20000, new byte[4]));
		// After the reset the next data packet arrives at 10000, below the 20000 seen earlier.
		handler.resetStream(app.stream);
		handler.handlePacket(app.stream, CupertinoTSPacketizerTest.packet(18, 10000, new byte[4]));
		// A restart followed by timecode 0 drops below every earlier value.
		handler.startStream(app.stream);
		handler.handlePacket(app.stream, CupertinoTSPacketizerTest.packet(18, 0, new byte[4]));
		// All four packets are kept, in arrival order.
		assertEquals(Arrays.asList(0L, 20000L, 10000L, 0L), data);
	}
}
