/*
 * Stands in for the IMediaStream a depacketizer publishes into, as a dynamic proxy with this
 * object as its handler. setVideoTC, startVideoPacket and addVideoData are recorded, so each
 * started packet gathers its data in order; getProperties returns one shared map, other calls
 * zero, false or null. videoTrack puts the proxy into a new RTPStream by reflection.
 */
package com.lanteza.wms.rtp.depacketizer;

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

// the publish stream the depacketizer writes to: keeps each video packet and its timecode
class RecordingStream implements InvocationHandler
{
	/**
	 * One buffer per startVideoPacket; addVideoData appends to the last, so a packet must be
	 * started before data arrives.
	 */
	final List<ByteArrayOutputStream> packets = new ArrayList<ByteArrayOutputStream>();
	/**
	 * One entry per setVideoTC call, in call order.
	 */
	final List<Long> timecodes = new ArrayList<Long>();
	final WMSProperties properties = new WMSProperties();
	/**
	 * Field initializers run in order, so the lists and properties exist before the proxy can call
	 * back.
	 */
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
		// Primitive returns need a value: a proxy returning null for them throws
		// NullPointerException.
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == long.class)
			return Long.valueOf(0);
		return null;
	}

	// a 90 kHz video track of an RTP stream that publishes to this stream
	RTPTrack videoTrack() throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "1");
		// The private stream field is set by reflection to this proxy.
		Field field = RTPStream.class.getDeclaredField("stream");
		field.setAccessible(true);
		field.set(rtpStream, stream);
		rtpStream.setSession(new RTPSession("s1"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		// 90000 ticks per second: an RTP timestamp of 9000 is 100 ms.
		track.setTimescale(90000);
		return track;
	}
}
