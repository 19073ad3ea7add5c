/*
 * Packetizes made-up media on a play-side track into one interleaved byte buffer, then splits that
 * buffer with feed and passes each packet to a depacketizer on a second, publish-side track. The
 * publish stream is a RecordingStream proxy set by reflection, so whatever the depacketizer emits
 * is kept as byte arrays with their timecodes and never reaches a live stream. The H.264 test
 * compares the frames that come back with those sent. The AAC test checks the RTP bytes themselves
 * and that nothing is recorded.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveTestApp;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Media packetized to interleaved RTP/RTCP by the play side and fed back through the publish side's depacketizer.
 * The packetizer and depacketizer class names are hidden strings (RTPContext), so the test makes them by class.
 */
public class RTPRoundTripTest
{
	// the test application instance, answering getRTPProperties (the RTCP sender factory reads it)
	private static IApplicationInstance rtpAppInstance(final LiveTestApp app)
	{
		// One WMSProperties instance is made per proxy and returned on every getRTPProperties
		// call, so every caller sees the same object.
		final WMSProperties rtpProperties = new WMSProperties();
		return (IApplicationInstance) Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] { IApplicationInstance.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				if (method.getName().equals("getRTPProperties"))
					return rtpProperties;
				// Every other call goes reflectively to the test application's real instance, so
				// an exception thrown there reaches the caller wrapped rather than as itself.
				return method.invoke(app.appInstance, args);
			}
		});
	}

	// the publish stream as the depacketizers feed it (a live stream would stop at the licence): keeps each packet
	static class RecordingStream implements InvocationHandler
	{
		/**
		 * packets and timecodes run in parallel: slot i of packets holds the bytes added after the
		 * i-th setVideoTC or setAudioTC call.
		 */
		final List<byte[]> packets = new ArrayList<byte[]>();
		final List<Long> timecodes = new ArrayList<Long>();
		final WMSProperties properties = new WMSProperties();
		final IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, this);
		/**
		 * current is null until the first start call, so an add call needs a start call before it.
		 */
		ByteArrayOutputStream current = null;

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("setVideoTC") || name.equals("setAudioTC"))
				timecodes.add((Long) args[0]);
			else if (name.equals("startVideoPacket") || name.equals("startAudioPacket"))
				current = new ByteArrayOutputStream();
			else if (name.equals("addVideoData") || name.equals("addAudioData"))
			{
				// The array, offset and length come straight from the call's three arguments.
				current.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
				// The first add after a new timecode opens a slot, and later adds overwrite that
				// slot with the grown buffer. Example: setVideoTC, startVideoPacket, then adds of
				// 5 and 7 bytes leave one 12-byte entry.
				if (packets.size() < timecodes.size())
					packets.add(null);
				packets.set(timecodes.size() - 1, current.toByteArray());
			}
			else if (name.equals("getProperties"))
				return properties;
			// Every call, including void ones and the calls handled above, falls through to a zero
			// default: false, 0, 0L or null. A primitive return therefore never has to unbox a
			// null.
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

	// RTPStream.createStream takes its stream from the application's stream map; here the recording stream is set
	private static RTPStream publishStream(IMediaStream stream) throws Exception
	{
		RTPStream publishStream = new RTPStream(null, "2");
		// The private stream field is written reflectively so that what the depacketizer emits
		// goes to the recorder.
		Field field = RTPStream.class.getDeclaredField("stream");
		field.setAccessible(true);
		field.set(publishStream, stream);
		// Sender-report A/V sync is chosen, which is why feed also hands on the interleaved RTCP
		// packets and not only the RTP ones.
		publishStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SENDERREPORT);
		return publishStream;
	}

	private static RTPTrack track(RTPStream stream, int trackType, int timescale)
	{
		// The session is named after the stream id, so the play and publish tracks get sessions
		// "s1" and "s2".
		stream.setSession(new RTPSession("s" + stream.getStreamId()));
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		// With interleaving on, the out port numbers act as channels: RTP on 0 and RTCP on 1,
		// which is the split feed tests for.
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	private static AMFPacket packet(int type, long timecode, byte[] data)
	{
		// The relative and absolute timecode arguments get the same value.
		AMFPacket packet = new AMFPacket(type, 1, 0, timecode, timecode);
		packet.setDataBuffer(data);
		return packet;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * Builds a NAL unit with a 4-byte big-endian length whose top two bytes stay zero, so length
	 * must be below 65536. The given head bytes come next, then filler where byte i holds i cut to
	 * 8 bits. Example: nal(4, 0x68, 0xce) gives 00 00 00 04 68 ce 06 07.
	 */
	private static byte[] nal(int length, int... head)
	{
		byte[] nal = new byte[4 + length];
		nal[2] = (byte)(length >> 8);
		nal[3] = (byte)length;
		for (int i = 4; i < nal.length; i++)
			nal[i] = (byte)(i < 4 + head.length ? head[i - 4] : i);
		return nal;
	}

	// splits the interleaved output ('$', channel, 16-bit length) and hands RTCP (channel 1) and RTP to the depacketizer
	private static int feed(byte[] interleaved, IRTPDePacketizer dePacketizer, RTPTrack track)
	{
		// Only RTP records are counted, so the result can be checked against the packetizer's own
		// packet count.
		int rtpPackets = 0;
		int pos = 0;
		while (pos < interleaved.length)
		{
			// If any earlier length is wrong, the next record is misaligned and fails here.
			assertEquals('$', interleaved[pos]);
			int len = ((interleaved[pos + 2] & 0xff) << 8) | (interleaved[pos + 3] & 0xff);
			// Each packet is copied into an array of its own, so the depacketizer always gets
			// offset 0.
			byte[] data = Arrays.copyOfRange(interleaved, pos + 4, pos + 4 + len);
			if (interleaved[pos + 1] == 1)
				dePacketizer.handleRTCPPacket(null, track, data, 0, len);
			else
			{
				dePacketizer.handleRTPPacket(null, track, data, 0, len);
				rtpPackets++;
			}
			pos += 4 + len;
		}
		return rtpPackets;
	}

	@Test
	public void h264FramesComeBackThroughRTPAndTheSenderReport() throws Exception
	{
		LiveTestApp app = new LiveTestApp();
		RTPStream playStream = new RTPStream(null, "1");
		RTPTrack playTrack = track(playStream, 9, 90000);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		// The packetizer is given the proxy instance, so the RTCP sender factory finds RTP
		// properties.
		packetizer.init(rtpAppInstance(app), playStream.getSession());

		// key frame: SPS, PPS and a 3000 byte IDR slice (FU-A); then frames of two P slices (STAP-A)
		byte[] sps = nal(8, 0x67, 0x42, 0xc0, 0x1e);
		byte[] pps = nal(4, 0x68, 0xce, 0x3c, 0x80);
		AMFPacket[] frames = new AMFPacket[4];
		frames[0] = packet(9, 0, concat(new byte[]{0x17, 1, 0, 0, 0}, sps, pps, nal(3000, 0x65, 0x88)));
		for (int i = 1; i < frames.length; i++)
			frames[i] = packet(9, 40 * i, concat(new byte[]{0x27, 1, 0, 0, 0}, nal(100 + i, 0x41, 0xc0), nal(50, 0x41, 0xc0)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (AMFPacket frame : frames)
			packetizer.handleAMFPacket(out, null, playTrack, frame, frame.getAbsTimecode());
		assertEquals(8, packetizer.getPacketCount()); // SPS, PPS, 3 FU-A, 3 STAP-A

		RecordingStream recorder = new RecordingStream();
		RTPTrack publishTrack = track(publishStream(recorder.stream), 9, 90000);
		publishTrack.setWaitForFirstEnd(false); // as SETUP does for interleaved RTSP
		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		// Nothing is passed to init; the track given to startup carries all the setup.
		dePacketizer.init(null, null);
		dePacketizer.startup(publishTrack);
		// Eight RTP packets are counted; sender reports are handed over but not counted.
		assertEquals(8, feed(out.toByteArray(), dePacketizer, publishTrack));

		// a frame leaves the depacketizer when the second frame after it starts: codec config, frames 0 and 1
		assertNotNull(publishTrack.getCodecConfig());
		assertEquals(3, recorder.packets.size());
		assertEquals(0x17, recorder.packets.get(0)[0]);
		assertEquals(0, recorder.packets.get(0)[1]);
		// Frames match byte for byte, prefix and length fields included, so the frame was rebuilt
		// exactly from the RTP payloads.
		assertArrayEquals(frames[0].getData(), recorder.packets.get(1));
		assertArrayEquals(frames[1].getData(), recorder.packets.get(2));
		// Index 0 holds the codec config, so indexes 1 and 2 are frames 0 and 1: 40 - 0 = 40 ms.
		assertEquals(40L, recorder.timecodes.get(2) - recorder.timecodes.get(1));
	}

	@Test
	public void aacFramesAreGroupedIntoRTPWithAUHeaders() throws Exception
	{
		LiveTestApp app = new LiveTestApp();
		RTPStream playStream = new RTPStream(null, "1");
		// The RTP clock is 44100, one tick per sample.
		RTPTrack playTrack = track(playStream, 8, 44100);
		RTPPacketizerMPEG4AAC packetizer = new RTPPacketizerMPEG4AAC();
		packetizer.init(rtpAppInstance(app), playStream.getSession());

		// DESCRIBE (RTPStream passes -1) reads the clock rate from the AAC config (LC, 44.1 kHz, stereo) through
		// AACUtils.AAC_SAMPLERATES, a table left empty: 0, and the packetizer then sends no audio. With a given clock rate:
		AMFPacket codecConfig = packet(8, 0, new byte[]{(byte)0xaf, 0, 0x12, 0x10});
		assertEquals(0, packetizer.getDescribeInfo(playTrack, null, null, codecConfig, 0, -1).getTimescale());
		RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(playTrack, null, null, codecConfig, 0, 44100);
		assertEquals(44100, describeInfo.getTimescale());
		assertEquals(2, describeInfo.getChannels());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 5; i++)
		{
			// Frame i is a 2-byte prefix followed by 20+i payload bytes, all set to i+1. That
			// gives payloads of 20 to 24 bytes whose first byte names the frame.
			byte[] frame = new byte[2 + 20 + i];
			frame[0] = (byte)0xaf;
			frame[1] = 1;
			Arrays.fill(frame, 2, frame.length, (byte)(i + 1));
			// The timecode is in whole milliseconds, done in long math: frame 4 gets
			// 4*1024*1000/44100 = 92, cut down from 92.87.
			packetizer.handleAMFPacket(out, null, playTrack, packet(8, i * 1024 * 1000L / 44100, frame), i * 1024 * 1000L / 44100);
		}
		// The flush sends the second packet, which holds only frame 4.
		packetizer.flushPackets(out, null, playTrack);
		assertEquals(2, packetizer.getPacketCount()); // four frames to a packet

		// after the interleaved sender report: RTP header, AU-headers-length, four 16 bit AU headers (size << 3), the frames
		byte[] b = out.toByteArray();
		// The offset is the 4-byte interleave header, the 28-byte sender report, then the RTP
		// packet's own 4-byte interleave header.
		int rtp = 4 + 28 + 4;
		// Masking with 0x7f drops the marker bit and leaves the payload type.
		assertEquals(96, b[rtp + 1] & 0x7f);
		assertEquals(0, BufferUtils.byteArrayToLong(b, rtp + 4, 4)); // RTP timestamp of frame 0
		// The AU-headers-length is in bits: four 16-bit headers make 64.
		assertEquals(64, ((b[rtp + 12] & 0xff) << 8) | (b[rtp + 13] & 0xff));
		for (int i = 0; i < 4; i++)
			assertEquals((20 + i) << 3, ((b[rtp + 14 + 2 * i] & 0xff) << 8) | (b[rtp + 15 + 2 * i] & 0xff));
		// Offset 22 is the 12-byte RTP header, 2 bytes of length and 8 bytes of AU headers; frame
		// 0's payload starts with 1.
		assertEquals(1, b[rtp + 22]);
		// Skipping frames 0 to 2 (20+21+22 bytes) lands on frame 3, whose fill is 4.
		assertEquals(4, b[rtp + 22 + 20 + 21 + 22]);
		// the fifth frame: its timestamp follows on by 1024 samples, not by its rounded millisecond time
		int second = rtp + 22 + 20 + 21 + 22 + 23 + 4;
		// 4 * 1024 = 4096, whereas converting 92 ms back would give about 4057.
		assertEquals(4096, BufferUtils.byteArrayToLong(b, second + 4, 4));

		// the depacketizer reads its AU header layout from SDP fmtp names that are hidden strings: no frame comes out
		RecordingStream recorder = new RecordingStream();
		RTPTrack publishTrack = track(publishStream(recorder.stream), 8, 44100);
		RTPDePacketizerMPEG4AAC dePacketizer = new RTPDePacketizerMPEG4AAC();
		dePacketizer.init(null, null);
		dePacketizer.startup(publishTrack);
		assertEquals(2, feed(b, dePacketizer, publishTrack));
		assertNull(publishTrack.getCodecConfig());
		assertEquals(0, recorder.packets.size());
	}
}
