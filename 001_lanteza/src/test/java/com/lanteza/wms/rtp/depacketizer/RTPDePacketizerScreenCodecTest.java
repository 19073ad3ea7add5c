package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerScreenCodecTest
{
	// the publish stream the depacketizer writes to: keeps each video packet and its timecode
	static class RecordingStream implements InvocationHandler
	{
		final List<ByteArrayOutputStream> packets = new ArrayList<ByteArrayOutputStream>();
		final List<Long> timecodes = new ArrayList<Long>();
		final WMSProperties properties = new WMSProperties();
		final IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, this);

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("setVideoTC"))
				timecodes.add((Long) args[0]);
			else if (name.equals("startVideoPacket"))
				packets.add(new ByteArrayOutputStream());
			else if (name.equals("addVideoData"))
				packets.get(packets.size() - 1).write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
			else if (name.equals("getProperties"))
				return properties;
			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == int.class)
				return Integer.valueOf(0);
			if (type == long.class)
				return Long.valueOf(0);
			return null;
		}
	}

	private static RTPTrack track(IMediaStream mediaStream) throws Exception
	{
		RTPStream stream = new RTPStream(null, "1");
		Field field = RTPStream.class.getDeclaredField("stream");
		field.setAccessible(true);
		field.set(stream, mediaStream);
		stream.setSession(new RTPSession("s1"));
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		return track;
	}

	// RTP header, the start/end flags byte, a byte the depacketizer skips, then the payload
	private static byte[] rtp(int seq, long timestamp, int flags, byte[] payload)
	{
		byte[] b = new byte[12 + 2 + payload.length];
		b[0] = (byte)0x80;
		b[3] = (byte)seq;
		BufferUtils.longToByteArray(timestamp, b, 4, 4);
		b[12] = (byte)flags;
		System.arraycopy(payload, 0, b, 14, payload.length);
		return b;
	}

	@Test
	public void frameAfterALostEndPacketIsWrittenAlone() throws Exception
	{
		RecordingStream recorder = new RecordingStream();
		RTPTrack track = track(recorder.stream);
		RTPDePacketizerScreenCodec dePacketizer = new RTPDePacketizerScreenCodec();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// frame one starts in packet 1 and goes on in 2; its end packet 3 is lost; packet 4 is all of frame two
		byte[][] packets = { rtp(1, 0, 0x40, new byte[]{1, 1}), rtp(2, 0, 0x00, new byte[]{2, 2}), rtp(4, 9000, 0x60, new byte[]{4, 4}) };
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(1, recorder.packets.size());
		assertEquals(100L, (long) recorder.timecodes.get(0));
		byte[] written = recorder.packets.get(0).toByteArray();
		assertArrayEquals(new byte[]{4, 4}, Arrays.copyOfRange(written, 1, written.length));
	}
}
