/*
 * Feeds data packets to LiveStreamPacketizerPacketHandler, with the test class itself acting as
 * the chunk writer that records each added holder's timecode. It checks that a data packet whose
 * timecode falls back to 0 after resetStream is still added, in order.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Only codecs 10 and 7 are accepted, while the stream reports -1, so no audio or video codec
 * counts as valid.
 */
public class LiveStreamPacketizerPacketHandlerTest implements ILiveStreamPacketizerChunkWriter
{
	// the timecodes of the holders added to chunks
	final List<Long> added = new ArrayList<Long>();

	/**
	 * Chunk starts and ends are ignored; only addToChunk is observed.
	 */
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode) {}
	public void endChunk(long timecode) {}
	public void addToChunk(LiveStreamPacketizerPacketHolder holder) { added.add(holder.getTimecode()); }
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {}
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {}
	public boolean isPacketizeAudio() { return true; }
	public boolean isPacketizeVideo() { return true; }
	public boolean isPacketizeData() { return true; }
	public boolean isValidAudioCodec(int codec) { return codec == 10; }
	public boolean isValidVideoCodec(int codec) { return codec == 7; }

	/**
	 * A data packet carrying four zero bytes at the given timecode.
	 */
	static AMFPacket data(long timecode)
	{
		AMFPacket packet = new AMFPacket(18, 1, 4, timecode, timecode);
		packet.addData(new byte[4], 0, 4);
		return packet;
	}

	@Test
	public void dataPacketsOfARestartedStreamAreKept()
	{
		// a stream that publishes no audio or video codec: every int it is asked is -1
		IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getReturnType() == int.class ? Integer.valueOf(-1) : null;
			}
		});
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler();
		handler.setChunkWriter(this);
		handler.handlePacket(stream, data(20000));
		handler.handlePacket(stream, data(30000));
		// After the reset the timecode falls from 30000 to 0. The expected list 20000, 30000, 0
		// requires that packet to be added rather than dropped.
		handler.resetStream(stream);
		handler.handlePacket(stream, data(0));
		assertEquals(Arrays.asList(20000L, 30000L, 0L), added);
	}
}
