/*
 * Feeds LiveStreamPacketizerCupertinoChunker.fillChunk a list of packet holders and inspects the
 * chunk it fills. When video is present, the chunk is a series of transport stream blocks led by a
 * two-packet PAT/PMT header. Audio-only input, with the fourth argument true, becomes an ID3 tag
 * followed by ADTS-framed AAC.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexItemH264;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoChunkerTest
{
	@Test
	public void vodChunkIsTSOfTheItemPackets()
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		packets.add(new CupertinoPacketHolder(CupertinoTSPacketizerTest.avcConfig(CupertinoTSPacketizerTest.SPS), 0));
		// Byte 1 is 0 here, followed by the same two configuration bytes as AAC_CONFIG. The frames
		// below set byte 1 to 1.
		packets.add(new CupertinoPacketHolder(CupertinoTSPacketizerTest.packet(8, 0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }), 0));
		packets.add(new CupertinoPacketHolder(CupertinoTSPacketizerTest.keyFrame(0, 1000), 0));
		for (int i = 0; i < 4; i++)
		{
			byte[] frame = new byte[2 + 100];
			frame[0] = (byte) 0xAF;
			frame[1] = 1;
			// Four 100-byte frames at 0, 23, 46 and 69 ms.
			packets.add(new CupertinoPacketHolder(CupertinoTSPacketizerTest.packet(8, 23 * i, frame), 2070 * i));
		}

		HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
		item.setStartTimecode(0);
		item.setStopTimecode(10000);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);

		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		// Four frames in groups of three form 3 + 1, which gives two audio groups.
		chunker.setAudioGroupCount(3);
		chunker.fillChunk(null, null, item, false, chunk, packets, 7, 10, null, null, null);

		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
		assertEquals(1, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());
		// four audio frames in groups of three
		assertEquals(2, chunk.getAudioCount());

		List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
		// The first block is the PAT and PMT header.
		assertEquals(2 * 188, blocks.get(0).getLen());
		int size = 0;
		for (LiveStreamingSanJoseBlock block : blocks)
		{
			assertEquals(0, block.getLen() % 188);
			assertEquals(0x47, block.getBuffer()[block.getOffset()]);
			size += block.getLen();
		}
		// The chunk size equals the sum of its block lengths.
		assertEquals(size, chunk.getSize());
	}

	@Test
	public void audioOnlyChunkIsPackedAAC()
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		packets.add(new CupertinoPacketHolder(CupertinoTSPacketizerTest.packet(8, 0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }), 0));
		byte[] frame = new byte[2 + 50];
		frame[0] = (byte) 0xAF;
		frame[1] = 1;
		// 900000 is the value that must reappear in the ID3 PRIV timestamp.
		packets.add(new CupertinoPacketHolder(CupertinoTSPacketizerTest.packet(8, 0, frame), 900000));

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		new LiveStreamPacketizerCupertinoChunker().fillChunk(null, null, null, true, chunk, packets, 7, 10, null, null, null);

		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		// Reads the whole backing array from index 0 to its end, so the tag must fill exactly that
		// array.
		byte[] id3 = chunk.getBlockList().get(0).getBuffer();
		assertEquals('I', id3[0]);
		assertEquals('D', id3[1]);
		assertEquals('3', id3[2]);
		// the PRIV timestamp is the 90kHz time of the first frame
		assertEquals(900000, ((id3[id3.length - 4] & 0xFF) << 24) | ((id3[id3.length - 3] & 0xFF) << 16) | ((id3[id3.length - 2] & 0xFF) << 8) | (id3[id3.length - 1] & 0xFF));
		LiveStreamingSanJoseBlock aac = chunk.getBlockList().get(1);
		// A 7-byte ADTS header plus the 50 raw bytes, 57 in all.
		assertEquals(7 + 50, aac.getLen());
		assertEquals(0xFF, aac.getBuffer()[aac.getOffset()] & 0xFF);
	}
}
