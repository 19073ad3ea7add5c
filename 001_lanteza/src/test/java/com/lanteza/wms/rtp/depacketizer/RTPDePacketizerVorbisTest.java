/*
 * Checks that the Vorbis depacketizer sets the stream's audio codec id to 9 on a packet, by
 * logging every setPublish call with its first argument.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerVorbisTest
{
	@Test
	public void vorbisPacketSetsTheAudioCodecOfTheStream() throws Exception
	{
		final List<String> codecCalls = new ArrayList<String>();
		RecordingStream recorder = new RecordingStream()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().startsWith("setPublish"))
					codecCalls.add(method.getName() + "=" + args[0]);
				return super.invoke(proxy, method, args);
			}
		};
		RTPTrack track = recorder.videoTrack();
		// Reuses the video track helper; type 8 makes it an audio track.
		track.setTrackType(8);

		RTPDePacketizerVorbis dePacketizer = new RTPDePacketizerVorbis();
		dePacketizer.init(null, null);
		// A 12-byte RTP header (version 2, payload type 96, sequence 1, timestamp 0, SSRC 1), then
		// three payload bytes.
		byte[] packet = {(byte)0x80, 0x60, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0x01, 0x02};
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(Arrays.asList("setPublishAudioCodecId=9"), codecCalls);
	}
}
