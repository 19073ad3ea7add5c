/*
 * Registers a recording handler on channels 0 and 1 of one session, then passes three interleaved
 * frames to RTSPRequestAdapter.service in three reads that split a frame. Each handler call
 * records channel, length, and first and last byte, so the list shows which frames arrived and
 * where they were cut.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * RTP and RTCP interleaved on the RTSP connection ('$', channel, length) are cut out of the reads by
 * RTSPRequestAdapter and handed to the handler SETUP registered for their channel; a frame split over two reads
 * waits as a leftover for its rest.
 */
public class RTSPInterleavedTest
{
	private static byte[] frame(int channel, int length, int fill)
	{
		// Only the low length byte is set, so length must be under 256; every body byte is the
		// fill value.
		byte[] frame = new byte[4 + length];
		frame[0] = '$';
		frame[1] = (byte)channel;
		frame[3] = (byte)length;
		for (int i = 4; i < frame.length; i++)
			frame[i] = (byte)fill;
		return frame;
	}

	private static void read(RtmpSessionInfo sessionInfo, byte[] data, int from, int to)
	{
		// Each read carries only its own slice, in a fresh array.
		byte[] body = new byte[to - from];
		System.arraycopy(data, from, body, 0, body.length);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 0, false);
		request.setType(2);
		request.setBody(ByteBuffer.wrap(body));
		RTSPRequestAdapter.service(null, request, new RtmpResponseMessage("_defaultVHost_"));
	}

	@Test
	public void interleavedFramesReachTheirChannelHandlers()
	{
		final List<String> received = new ArrayList<String>();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		for (int channel = 0; channel < 2; channel++)
		{
			final int c = channel;
			sessionInfo.addRTPInterleaveHandler(channel, new IRTPMessageHandler()
			{
				public void handleMessage(SocketAddress sockAddr, byte[] packet, int offset, int len)
				{
					// Recording the first and last byte shows whether the handler got exactly the
					// frame's bounds.
					received.add(c + ":" + len + ":" + packet[offset] + ":" + packet[offset + len - 1]);
				}
			});
		}

		// The three frames are 4+12, 4+8 and 4+20 bytes, ending at 16, 28 and 52.
		byte[] data = new byte[16 + 12 + 24];
		System.arraycopy(frame(0, 12, 1), 0, data, 0, 16);
		System.arraycopy(frame(1, 8, 2), 0, data, 16, 12);
		System.arraycopy(frame(0, 20, 3), 0, data, 28, 24);

		read(sessionInfo, data, 0, 30); // ends two bytes into the third frame's header
		assertEquals("[0:12:1:1, 1:8:2:2]", received.toString());
		// After byte 40 the third frame, which starts at 28, still lacks 12 of its 24 bytes, so
		// nothing new is handed on.
		read(sessionInfo, data, 30, 40);
		assertEquals(2, received.size());
		read(sessionInfo, data, 40, data.length);
		assertEquals("[0:12:1:1, 1:8:2:2, 0:20:3:3]", received.toString());
		// Once a read ends on a frame boundary, the session holds no leftover.
		assertFalse(sessionInfo.isLeftover());
	}
}
