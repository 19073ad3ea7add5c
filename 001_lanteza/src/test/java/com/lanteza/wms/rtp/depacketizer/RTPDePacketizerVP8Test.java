package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerVP8Test
{
	// the publish stream as the depacketizer feeds it: keeps each video packet (tag header and data)
	static class RecordingStream implements InvocationHandler
	{
		final List<ByteArrayOutputStream> packets = new ArrayList<ByteArrayOutputStream>();
		final WMSProperties properties = new WMSProperties();
		final IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, this);

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("startVideoPacket"))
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

	private static byte[] rtp(int seq, long timestamp, boolean isLast, int... payload)
	{
		byte[] b = new byte[12 + payload.length];
		b[0] = (byte)0x80;
		b[1] = (byte)(isLast ? 0xe0 : 0x60);
		b[2] = (byte)(seq >> 8);
		b[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
			b[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		b[11] = 1;
		for (int i = 0; i < payload.length; i++)
			b[12 + i] = (byte)payload[i];
		return b;
	}

	@Test
	public void keyFrameComesFromTheVP8HeaderOfItsFirstPacket() throws Exception
	{
		RecordingStream recorder = new RecordingStream();
		RTPStream stream = new RTPStream(null, "1");
		Field field = RTPStream.class.getDeclaredField("stream");
		field.setAccessible(true);
		field.set(stream, recorder.stream);
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		stream.setSession(new RTPSession("s1"));
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setWaitForFirstEnd(false);

		RTPDePacketizerVP8 dePacketizer = new RTPDePacketizerVP8();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// descriptors with X and a 7-bit picture ID; a key frame (VP8 header bit 0 clear) in two packets, then an inter frame
		byte[][] packets = {
			rtp(1, 0, false, 0x90, 0x80, 0x01, 0x50, 0x02, 0x00, 0x9d),
			rtp(2, 0, true, 0x80, 0x80, 0x01, 0x2a, 0x03),
			rtp(3, 3000, true, 0x90, 0x80, 0x02, 0x31, 0x04, 0x00),
		};
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(2, recorder.packets.size());
		assertArrayEquals(new byte[]{0x18, 1, 0, 0, 0, 0x50, 0x02, 0x00, (byte)0x9d, 0x2a, 0x03}, recorder.packets.get(0).toByteArray());
		assertArrayEquals(new byte[]{0x28, 1, 0, 0, 0, 0x31, 0x04, 0x00}, recorder.packets.get(1).toByteArray());
	}
}
