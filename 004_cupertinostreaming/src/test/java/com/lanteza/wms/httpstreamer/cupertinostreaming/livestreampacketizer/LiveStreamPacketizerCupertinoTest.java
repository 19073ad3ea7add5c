/*
 * Publishes synthetic streams into LiveStreamPacketizerCupertino and inspects the MPEG-TS chunks
 * it cuts. The publish helper feeds codec config packets, then interleaves key frames and audio
 * frames; bytes joins a chunk's blocks into one array; firstVideoPTS walks the 188-byte packets of
 * that array. The tests check chunk boundaries and counts, the PMT of a stream whose video is not
 * packetized, and that the repeater records, serialized and read back one at a time, rebuild a
 * chunk byte for byte.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestApp;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoTest
{
	/** A published H.264/AAC stream: a key frame every 2 s, an AAC frame every 100 ms, for 22 s. */
	static LiveStreamPacketizerCupertino publish(CupertinoTestApp app)
	{
		// The packetizer is created fresh and started on the test app's stream before any packet
		// is handled.
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", "cupertinostreamingpacketizer", app.appInstance, null);
		packetizer.startStream(app.stream);

		// Both codec config packets come before any frame.
		packetizer.handlePacket(app.stream, CupertinoTSPacketizerTest.avcConfig(CupertinoTSPacketizerTest.SPS));
		packetizer.handlePacket(app.stream, CupertinoTSPacketizerTest.packet(8, 0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }));
		// t runs from 0 to 22000 inclusive in 100 ms steps, giving 221 audio frames; a key frame
		// is added whenever t is a multiple of 2000, which gives 12 key frames.
		for (long t = 0; t <= 22000; t += 100)
		{
			if (t % 2000 == 0)
				packetizer.handlePacket(app.stream, CupertinoTSPacketizerTest.keyFrame(t, 300));
			// Two header bytes followed by 20 payload bytes.
			byte[] frame = new byte[2 + 20];
			frame[0] = (byte) 0xAF;
			frame[1] = 1;
			packetizer.handlePacket(app.stream, CupertinoTSPacketizerTest.packet(8, t, frame));
		}
		return packetizer;
	}

	/**
	 * The blocks are concatenated in list order, each contributing only its offset-to-length slice
	 * of a shared buffer.
	 */
	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/** The PTS of the first video PES of a chunk, checking sync bytes and continuity counters on the way. */
	static long firstVideoPTS(byte[] ts)
	{
		assertEquals(0, ts.length % 188);
		// Holds the last continuity counter seen on each PID.
		Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
		long pts = -1;
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p]);
			int pid = CupertinoTSPacketizerTest.pid(ts, p);
			int cc = ts[p + 3] & 0x0F;
			// put returns the previous counter, which must be one less modulo 16; for example, 15
			// is followed by 0.
			Integer prev = counters.put(pid, cc);
			if (prev != null)
				assertEquals((prev + 1) & 0x0F, cc);
			// Bit 0x40 of byte 1 is payload_unit_start, marking the first packet of a PES on the
			// video PID.
			if (pts < 0 && pid == CupertinoTSPacketizer.PID_VIDEO && (ts[p + 1] & 0x40) != 0)
			{
				// When the adaptation field flag 0x20 is set, the payload starts after the 4-byte
				// header, the length byte and that many bytes; an adaptation length of 7 puts it
				// at p + 12.
				int pes = (ts[p + 3] & 0x20) != 0 ? p + 5 + (ts[p + 4] & 0xFF) : p + 4;
				// The PTS sits 9 bytes into the PES header: a 3-byte start code, stream id, 2-byte
				// length, 2 flag bytes and the header length byte.
				pts = CupertinoTSPacketizerTest.timestamp(ts, pes + 9);
			}
		}
		// The result stays at -1 when no video PES start is found.
		return pts;
	}

	@Test
	public void publishedPacketsAreCutIntoTSChunks()
	{
		LiveStreamPacketizerCupertino packetizer = publish(new CupertinoTestApp());

		// The first chunk runs from 0 to the key frame at 10000, holding the key frames at 0,
		// 2000, 4000, 6000 and 8000.
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
		assertEquals(0, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(5, chunk.getVideoKeyCount());
		assertEquals(33, chunk.getAudioCount());
		byte[] ts = bytes(chunk);
		// getSize must match the number of bytes the blocks actually hold.
		assertEquals(ts.length, chunk.getSize());
		// PAT and PMT first, then the first key frame with its 40 ms composition offset
		assertEquals(CupertinoTSPacketizer.PID_PAT, CupertinoTSPacketizerTest.pid(ts, 0));
		assertEquals(CupertinoTSPacketizer.PID_PMT, CupertinoTSPacketizerTest.pid(ts, 188));
		// PTS is in 90 kHz ticks, so 40 ms gives 3600.
		assertEquals(40 * 90, firstVideoPTS(ts));

		chunk = packetizer.getChunkByFilename("media_2.ts");
		assertEquals(10000, chunk.getStartTimecode());
		// The second chunk starts at 10000, so its first PTS is 10040 × 90 = 903600.
		assertEquals((10000 + 40) * 90, firstVideoPTS(bytes(chunk)));
		// The stream ends at 22000 ms before a third chunk is closed.
		assertEquals(null, packetizer.getChunkByFilename("media_3.ts"));
	}

	@Test
	public void tsHeaderDeclaresTheStreamsOwnVideoCodec()
	{
		// a VP6/AAC stream: its video is not packetized, so the chunks carry the AAC alone
		CupertinoTestApp app = new CupertinoTestApp();
		// The test app's answer map makes the publish video codec id 4.
		app.answers.put("getPublishVideoCodecId", Integer.valueOf(4));
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", "cupertinostreamingpacketizer", app.appInstance, null);
		packetizer.startStream(app.stream);
		packetizer.handlePacket(app.stream, CupertinoTSPacketizerTest.packet(8, 0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }));
		for (long t = 0; t <= 22000; t += 100)
			packetizer.handlePacket(app.stream, CupertinoTSPacketizerTest.packet(8, t, new byte[] { (byte) 0xAF, 1, 0, 0 }));

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
		byte[] ts = bytes(chunk);
		// the PMT: PCR on the audio PID and the AAC as its only stream
		assertEquals(CupertinoTSPacketizer.PID_AUDIO, ((ts[188 + 13] & 0x1F) << 8) | (ts[188 + 14] & 0xFF));
		// 0x0F is the MPEG-2 stream type for AAC, read from the first stream entry.
		assertEquals(0x0F, ts[188 + 17] & 0xFF);
	}

	@Test
	public void repeaterRecordsCarryTheChunks()
	{
		CupertinoTestApp app = new CupertinoTestApp();
		LiveStreamPacketizerCupertino packetizer = publish(app);
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		// items is filled with the packetizer's repeater records, which the loop below replays.
		packetizer.getRepeaterItems(items, -1);

		// what an edge receives: the records, one by one, and the chunk they build
		ByteArrayOutputStream edgeChunk = new ByteArrayOutputStream();
		// Sequence numbers must rise by one from the first record's value.
		long sequence = items.get(0).getSequence();
		boolean started = false;
		boolean ended = false;
		for (CupertinoRepeaterHolder item : items)
		{
			byte[] record = item.serialize();
			// Each record goes through the same serialize and deserialize round trip an edge would
			// see.
			CupertinoRepeaterHolder read = CupertinoRepeaterHolder.deserialize(record, 0, record.length);
			assertEquals(sequence++, read.getSequence());
			assertEquals(item.getRepeaterType(), read.getRepeaterType());
			// Only records for chunk 2 are used to rebuild a chunk.
			if (read.getChunkId() != 2)
				continue;
			switch (read.getRepeaterType())
			{
			case CupertinoRepeaterHolder.REPEATER_START:
				started = true;
				// The start record carries the chunk's start timecode.
				assertEquals(10000, read.getTimecode());
				break;
			case CupertinoRepeaterHolder.REPEATER_ADD:
				CupertinoTSHolder holder = read.getHolder();
				// Each add record contributes its holder's slice of its block, in record order.
				edgeChunk.write(holder.getBlock(), holder.getOffset(), holder.getLen());
				break;
			case CupertinoRepeaterHolder.REPEATER_END:
				ended = true;
				break;
			}
		}
		assertTrue(started && ended);
		// The rebuilt chunk must equal media_2.ts byte for byte.
		assertArrayEquals(bytes(packetizer.getChunkByFilename("media_2.ts")), edgeChunk.toByteArray());
	}
}
