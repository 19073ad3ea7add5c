/*
 * Checks MP4 writing at two levels: a QTWriterContext whose video and audio tracks take packets
 * one by one and build their sample tables, and a MediaWriterH264 starting a recording for a
 * stream. Both get the stream from stream(), a dynamic proxy that answers four IMediaStream calls,
 * so the H.264 width and height come from CONFIG. The first test reads the written bytes back and
 * then the tables row by row through row(); the second reads the writer's private context by
 * reflection.
 */
package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveTestApp;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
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
 * MP4 recording. The writer opens its output and temporary files with hidden file modes, and every atom type it
 * writes is a hidden string: the test drives the steps before, the codec config taken from the stream and the track
 * tables with the media data written into a file the test opens.
 */
public class MediaWriterH264Test
{
	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so the out, tmp and rec
	 * files never outlive a test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// AVCC of a baseline SPS for 320x240 (20x15 macroblocks, level 3.0) and a PPS, after the 5 FLV video header bytes
	private static final byte[] CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8,
		0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x38, (byte)0x80};

	/**
	 * Returns a proxy on which getStreamFileForWrite gives file, which is null where the test has
	 * no file for the writer. Every other call not named here returns false if it returns boolean
	 * and null otherwise, since a null returned for a primitive result makes the proxy call throw
	 * NullPointerException.
	 */
	private IMediaStream stream(final File file)
	{
		final LiveTestApp app = new LiveTestApp();
		return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getStreamFileForWrite"))
					return file;
				if (name.equals("getStreams"))
					return app.streams;
				if (name.equals("getProperties"))
					return new WMSProperties();
				if (name.equals("getVideoCodecConfigPacket"))
				{
					// A new packet is built on each call, so nothing that reads or moves through
					// one packet affects the next call.
					AMFPacket packet = new AMFPacket(9, 0, CONFIG.length);
					packet.addData(CONFIG, 0, CONFIG.length);
					return packet;
				}
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	/**
	 * Reads size bytes starting at byte row*bytesPerRow+offset of a table block; row(stts, 0, 8,
	 * 4, 4), for example, reads bytes 4 to 7, the second field of the first 8-byte row.
	 */
	private static long row(byte[] block, int row, int bytesPerRow, int offset, int size)
	{
		return BufferUtils.byteArrayToLong(block, row*bytesPerRow+offset, size);
	}

	@Test
	public void tracksWriteTheirChunksAndKeepTheirTables() throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		RandomAccessFile out = new RandomAccessFile(new File(folder.getRoot(), "out.mp4"), "rw");
		context.setTmpOut(new RandomAccessFile(new File(folder.getRoot(), "out.tmp"), "rw"));

		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterUtils.extractH264CodecInfoFromStream(stream(null), video, 0);
		assertEquals(320, video.getWidth());
		assertEquals(240, video.getHeight());

		// FLV video packets: the 5 header bytes are not written
		video.setTimescale(1000);
		// Each call passes the whole FLV packet with the payload offset after the header and the
		// payload length, so only 10, 11, 12 reach the file; the key frame flag puts sample 1 into
		// the sync sample table.
		video.addPacket(out, new byte[]{0x17, 1, 0, 0, 0, 10, 11, 12}, 5, 3, true, 0, 0);
		// The 80 here is the only nonzero value in the last argument of the three video packets,
		// and the test expects the CTTS table not to be all zero.
		video.addPacket(out, new byte[]{0x27, 1, 0, 0, 0, 20}, 5, 1, false, 40, 80);
		video.addPacket(out, new byte[]{0x27, 1, 0, 0, 0, 30, 31}, 5, 2, false, 80, 0);
		QTWriterContextTrack audio = context.getAudioTrack();
		audio.setTimescale(1000);
		// Audio packets skip a 2-byte header, so 40 and 41 are written, and later 50.
		audio.addPacket(out, new byte[]{(byte)0xAF, 1, 40, 41}, 2, 2, false, 0);
		// a packet a second after the first writes the chunks of all tracks, itself included
		audio.addPacket(out, new byte[]{(byte)0xAF, 1, 50}, 2, 1, false, 1000);
		// The expected file holds the video chunk's 6 bytes (10 to 31) and then the audio chunk's
		// 3 bytes (40, 41, 50), which is why the audio chunk offset is 6.
		context.flush(out);

		out.seek(0);
		byte[] data = new byte[(int)out.length()];
		out.readFully(data);
		out.close();
		assertArrayEquals(new byte[]{10, 11, 12, 20, 30, 31, 40, 41, 50}, data);

		assertEquals(3, video.getTotalSampleCount());
		// Timecodes 0, 40 and 80 give deltas of 40; the duration of 120 is 3 samples × 40 ms, so
		// the last sample also counts 40.
		assertEquals(120, video.getDuration());
		assertEquals(3, video.getSTSZ().getItemCount());
		byte[] sizes = video.getSTSZ().getBlock(0);
		// Sample sizes are 3, 1 and 2 bytes; rows 1 and 2 hold the sizes of the second and third
		// samples.
		assertEquals(1, row(sizes, 1, 4, 0, 4));
		assertEquals(2, row(sizes, 2, 4, 0, 4));
		// Sync sample numbers start at 1, so the key frame at timecode 0 is sample 1.
		assertEquals(1, row(video.getSTSS().getBlock(0), 0, 4, 0, 4));
		// one time to sample row: 3 samples of 40
		byte[] stts = video.getSTTS().getBlock(0);
		assertEquals(1, video.getSTTS().getItemCount());
		assertEquals(3, row(stts, 0, 8, 0, 4));
		assertEquals(40, row(stts, 0, 8, 4, 4));
		// one chunk a track: video at 0, audio at 6
		assertEquals(0, row(video.getSTCO().getBlock(0), 0, 8, 0, 8));
		assertEquals(1, audio.getSTCO().getItemCount());
		assertEquals(6, row(audio.getSTCO().getBlock(0), 0, 8, 0, 8));
		assertFalse(video.getCTTS().isAllZero());
	}

	/**
	 * Starts a recording with one key frame at timecode 0 and empty lists for everything else; the
	 * two trailing true flags are what this call passes for a recording that starts new.
	 */
	@Test
	public void writerTakesCodecConfigThenStopsAtItsFileMode() throws Exception
	{
		File file = folder.newFile("rec.mp4");
		MediaWriterH264 writer = new MediaWriterH264();
		writer.setParent(stream(file));

		List<ByteBuffer> video = new ArrayList<ByteBuffer>();
		video.add(ByteBuffer.wrap(new byte[]{0x17, 1, 0, 0, 0, 10}));
		List<Long> videoTimes = new ArrayList<Long>();
		videoTimes.add(0L);
		writer.writePackets(new ArrayList(), video, new ArrayList(), new ArrayList(), videoTimes, new ArrayList(), new ArrayList(), true, true);

		// a new recording removes the old file and takes the codec config the stream has
		assertFalse(file.exists());
		// The context is private, so it is read by reflection; its width of 320 can only come from
		// CONFIG through getVideoCodecConfigPacket.
		Field context = MediaWriterH264.class.getDeclaredField("context");
		context.setAccessible(true);
		assertEquals(320, ((QTWriterContext)context.get(writer)).getVideoTrack().getWidth());
	}
}
