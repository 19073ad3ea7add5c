/*
 * Feeds a SHOUTcast response to a ShoutCastReceiver in two reads and checks what reaches its
 * listener and its media stream. The receiver's stream is a dynamic proxy whose handler,
 * RecordingStream, keeps every audio packet and timecode. Listener records which notification
 * callbacks fire. mp3Frame builds the frames that the packets are compared against, byte for byte.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * A SHOUTcast response read by the receiver: the ICY header block is found and skipped and the MP3 frames after it
 * become FLV audio packets of four frames each. The header text (and with it icy-metaint, the ICY metadata blocks
 * and the AAC content type) is decoded with the receiver's character encoding, a hidden string (empty): no header
 * or metadata reaches the listeners, and metadata blocks would not be told from audio.
 */
public class ShoutCastReceiverTest
{
	/**
	 * Turns each notification into a string in events, so one list comparison checks which
	 * callbacks fired and in what order. The MP3 entry also carries the frequency, channel count
	 * and samples per frame.
	 */
	static class Listener implements IShoutCastMetaDataNotify
	{
		List<String> events = new ArrayList<String>();

		public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headers)
		{
			events.add("header");
		}

		public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData)
		{
			events.add("metadata");
		}

		public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame)
		{
			events.add("aac");
		}

		public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame)
		{
			events.add("mp3 " + frequency + " " + channels + " " + samplesPerFrame);
		}
	}

	// the caster's stream: keeps the audio packets it is handed
	static class RecordingStream implements InvocationHandler
	{
		/**
		 * Holds one entry per startAudioPacket call. Each addAudioData call replaces that entry
		 * with all bytes gathered so far, so a packet that never receives data stays null.
		 */
		List<byte[]> packets = new ArrayList<byte[]>();
		List<Long> timecodes = new ArrayList<Long>();
		ByteArrayOutputStream current = null;
		IOPerformanceCounter ioPerformance = new IOPerformanceCounter();

		/**
		 * Answers every IMediaStream call made through the proxy. The three audio calls are
		 * recorded, and getMediaIOPerformance gets a real counter. Every other method returns
		 * false, 0 or null to match its return type, because a proxy handler that returns null for
		 * a primitive result makes the call throw.
		 */
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("setAudioTC"))
				timecodes.add((Long) args[0]);
			else if (name.equals("startAudioPacket"))
			{
				current = new ByteArrayOutputStream();
				packets.add(null);
			}
			else if (name.equals("addAudioData"))
			{
				// Takes the arguments as bytes, offset and length. It relies on startAudioPacket
				// having come first; otherwise current is null.
				current.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
				packets.set(packets.size() - 1, current.toByteArray());
			}
			else if (name.equals("getMediaIOPerformance"))
				return ioPerformance;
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

	// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, stereo: 417 bytes
	private static byte[] mp3Frame(int n)
	{
		// Only the header bytes matter to the receiver. At 128 kbit/s and 44.1 kHz with the
		// padding bit clear, 144 × 128000 / 44100 rounds down to 417 bytes. Byte 3 stays 0.
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		// Body bytes are (n + i) % 100, so none of them is ever 0xff, and frames with different n
		// differ.
		for (int i = 4; i < frame.length; i++)
			frame[i] = (byte)((n + i) % 100);
		return frame;
	}

	@Test
	public void icyResponseBecomesFourFrameMP3Packets()
	{
		RecordingStream recorder = new RecordingStream();
		final IMediaStream recordingStream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, recorder);
		// init() takes the stream from the application's stream map (and setStream tells the ApplicationInstance)
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			{
				// The anonymous subclass's initializer assigns the inherited stream field, so
				// packets go to the recording proxy from the very first frame.
				this.stream = recordingStream;
			}
		};
		Listener listener = new Listener();
		receiver.addMetaDataListener(listener);

		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// The header block is 12 + 15 + 25 + 2 = 54 bytes up to and including the blank line, so
		// the first 20-byte read ends inside it.
		byte[] header = "ICY 200 OK\r\nicy-name:test\r\ncontent-type:audio/mpeg\r\n\r\n".getBytes();
		response.write(header, 0, header.length);
		// Thirty frames of 417 bytes make 12510 bytes of audio after the header.
		for (int n = 0; n < 30; n++)
			response.write(mp3Frame(n), 0, 417);
		byte[] bytes = response.toByteArray();
		// in two reads, the first ending inside the header block
		receiver.onData(ByteBuffer.wrap(bytes, 0, 20));
		receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 20, bytes.length)));

		// Only the MP3 encode info arrives, once, as 44100 Hz, 2 channels and 1152 samples per
		// frame.
		assertEquals(Arrays.asList("mp3 44100 2 1152"), listener.events);
		// 29 whole frames seen (the last waits for the next header): 7 packets, FLV byte 0x2f then the frames
		assertEquals(7, recorder.packets.size());
		// Packet 1 is the second packet and so holds frames 4 to 7. Its first byte 0x2f is the FLV
		// audio tag byte: high nibble 2 for MP3, low nibble 0xf for 44 kHz, 16-bit, stereo.
		byte[] expected = new byte[1 + 4 * 417];
		expected[0] = 0x2f;
		for (int n = 0; n < 4; n++)
			System.arraycopy(mp3Frame(4 + n), 0, expected, 1 + n * 417, 417);
		assertArrayEquals(expected, recorder.packets.get(1));
		assertEquals(Long.valueOf(0), recorder.timecodes.get(0));
		// Each packet spans 4 × 1152 = 4608 samples. 4608000 / 44100 is 104 ms after integer
		// division, so the second packet is stamped 104.
		assertEquals(Long.valueOf(4 * 1152 * 1000 / 44100), recorder.timecodes.get(1));
		// Only a lower bound is checked for the third packet, so any rounding the receiver carries
		// forward still passes.
		assertTrue(recorder.timecodes.get(2) >= 104);
	}
}
