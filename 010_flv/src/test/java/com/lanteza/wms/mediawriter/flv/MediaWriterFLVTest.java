/*
 * Drives MediaWriterFLV with hand-made AAC and AVC payloads through a proxy stream that points it
 * at a temporary file, then reads the file back with FLVUtils into a type@timecode:size string per
 * tag. One test checks ordering by absolute time and appending a second batch, the other dropping
 * everything before the first video key frame.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveTestApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The recorder hands the writer its queue as RecordReceiver fills it: audio, video and data buffers, then their
 * timecodes (each the time since the one before), then the data types. The file is read back tag by tag.
 * The duration is not written into the file: FLVUtils.writeDuration opens it with a hidden file mode.
 */
public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 0xAF: AAC, 44 kHz, 16 bit, stereo; 0x01 marks a raw AAC frame, followed by two data bytes.
	 */
	private static final byte[] AUDIO = {(byte)0xAF, 0x01, 1, 2};
	/**
	 * 0x17: key frame, AVC; second byte 0 is the sequence header, 1 a coded frame; three
	 * composition time bytes, then one data byte.
	 */
	private static final byte[] VIDEO_CONFIG = {0x17, 0x00, 0, 0, 0, 1};
	private static final byte[] VIDEO_KEY = {0x17, 0x01, 0, 0, 0, 5};
	private static final byte[] VIDEO_INTER = {0x27, 0x01, 0, 0, 0, 6};

	private IMediaStream stream(final File file)
	{
		final LiveTestApp app = new LiveTestApp();
		return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// The writer takes its target file from the stream.
				if (method.getName().equals("getStreamFileForWrite"))
					return file;
				if (method.getName().equals("getStreams"))
					return app.streams;
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	private static List<ByteBuffer> buffers(byte[]... packets)
	{
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		for(byte[] p : packets)
			list.add(ByteBuffer.wrap(p));
		return list;
	}

	private static List<Long> times(long... deltas)
	{
		List<Long> list = new ArrayList<Long>();
		for(long t : deltas)
			list.add(t);
		return list;
	}

	// type@timecode:size of each tag after the file header
	private static String readBack(File file) throws Exception
	{
		StringBuilder tags = new StringBuilder();
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try
		{
			assertTrue(FLVUtils.readHeader(in));
			AMFPacket packet;
			while((packet = FLVUtils.readChunk(in)) != null)
				tags.append(packet.getType()).append('@').append(packet.getTimecode()).append(':').append(packet.getSize()).append(' ');
		}
		finally
		{
			in.close();
		}
		return tags.toString();
	}

	private static String withoutMetadata(String tags)
	{
		// Metadata, type 18, must come first at time 0; dropping up to the first space keeps the
		// rest comparable whatever its size.
		assertTrue(tags, tags.startsWith("18@0:"));
		return tags.substring(tags.indexOf(' ')+1);
	}

	@Test
	public void packetsAreWrittenInTimeOrder() throws Exception
	{
		File file = new File(folder.getRoot(), "rec.flv");
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream(file));

		// Audio deltas 0, 23, 23 give 0, 23 and 46; video deltas 10, 30 give 10 and 40; in time
		// order that is 0, 10, 23, 40, 46.
		writer.writePackets(buffers(AUDIO, AUDIO, AUDIO), buffers(VIDEO_KEY, VIDEO_INTER), buffers(), times(0, 23, 23), times(10, 30), times(), new ArrayList<Integer>(), true, true);

		// the metadata tag, an empty audio tag carrying the start time, then audio and video by their absolute times
		assertEquals("8@0:0 8@0:4 9@10:6 8@23:4 9@40:6 8@46:4 ", withoutMetadata(readBack(file)));
		// Equals the latest timecode written, 46.
		assertEquals(46, writer.getDuration());

		// a later batch goes on from the times reached
		writer.writePackets(buffers(AUDIO), buffers(), buffers(), times(23), times(), times(), new ArrayList<Integer>(), false, false);
		// The new delta counts on from the last audio time: 46 + 23 = 69.
		assertTrue(readBack(file).endsWith("8@46:4 8@69:4 "));
	}

	@Test
	public void waitingForAKeyFrameDropsWhatComesBefore() throws Exception
	{
		File file = new File(folder.getRoot(), "key.flv");
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream(file));
		writer.setWaitForVideoKeyFrame(true);

		// Video times are 0, 0, 40, 80 and audio 20, 70; with the key frame at 40 as 0, audio 70
		// becomes 30 and the last inter frame 40, while audio at 20 is dropped.
		writer.writePackets(buffers(AUDIO, AUDIO), buffers(VIDEO_CONFIG, VIDEO_INTER, VIDEO_KEY, VIDEO_INTER), buffers(), times(20, 50), times(0, 0, 40, 40), times(), new ArrayList<Integer>(), true, true);

		// the inter frame and the audio before the key frame are dropped, the codec config goes just before the key frame,
		// and times start at the key frame
		assertEquals("8@0:0 9@0:6 9@0:6 8@30:4 9@40:6 ", withoutMetadata(readBack(file)));
		// The last video time 80 less the key frame's 40.
		assertEquals(40, writer.getDuration());
	}
}
