/*
 * Builds an in-memory MP4 video track and file, then runs HTTPStreamerSanJoseIndexItem.indexFile
 * over a MediaReaderH264SanJose whose fields are set directly. It checks the fragment index and
 * the FLV blocks of one fragment. The helpers encode sample tables as big-endian 4-byte values,
 * the form given to the FastIntDirect and FastLongDirect tables here.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.util.FastBufferTest;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import org.junit.Test;

/**
 * The VOD index of an MP4 file and a fragment filled from it. Parsing a real file stops at the hidden atom
 * types (QTUtils) and the file reader at its hidden open mode (DirectRandomAccessReader), so the reader gets
 * what they would leave: a cursor over a video track of 100 samples of 40 ms, key frames each second,
 * and the file's bytes.
 */
public class HTTPStreamerSanJoseVodIndexTest
{
	static final int SAMPLES = 100;
	static final int SAMPLESIZE = 10;

	/**
	 * Each value takes dataSize 4 bytes and entrySize is the bytes per row, so an entry size of 8
	 * holds two values per row and 12 holds three.
	 */
	static IFastIntBuffer intTable(int entrySize, int... values)
	{
		IFastIntBuffer t = new FastIntDirect();
		t.setEntrySize(entrySize);
		t.setDataSize(4);
		t.setData(ints(values));
		return t;
	}

	/**
	 * Each offset or sync sample number is stored as one 4-byte value, with an entry size of 4.
	 */
	static IFastLongBuffer longTable(int... values)
	{
		IFastLongBuffer t = new FastLongDirect();
		t.setEntrySize(4);
		t.setDataSize(4);
		t.setData(ints(values));
		return t;
	}

	/**
	 * Big-endian packing: 258 becomes 0, 0, 1, 2.
	 */
	static byte[] ints(int... values)
	{
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
		{
			b[i * 4] = (byte) (values[i] >> 24);
			b[i * 4 + 1] = (byte) (values[i] >> 16);
			b[i * 4 + 2] = (byte) (values[i] >> 8);
			b[i * 4 + 3] = (byte) values[i];
		}
		return b;
	}

	// samples in one chunk at 0, each SAMPLESIZE bytes of its own number; timescale 1000
	public static QTAtomtrak videoTrack()
	{
		QTAtom atom = new QTAtom("", 0, 8, 8);
		QTAtomstbl stbl = new QTAtomstbl(atom);
		// The rows follow the MP4 sample tables. Time-to-sample: 100 samples of 40.
		// Sample-to-chunk: chunk 1 holds all 100 samples with description 1. One chunk sits at
		// offset 0. The 1-based sync samples 1, 26, 51 and 76 fall at 0, 1000, 2000 and 3000 ms.
		// Every sample has a composition offset of 80.
		stbl.setTimeToSample(intTable(8, SAMPLES, 40));
		stbl.setSampleToChunk(intTable(12, 1, SAMPLES, 1));
		stbl.setSampleSize(SAMPLESIZE);
		stbl.setChunkOffsets(longTable(0));
		stbl.setSyncSamples(longTable(1, 26, 51, 76));
		stbl.setCttsValues(intTable(8, SAMPLES, 80));
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(1000);
		mdia.setDuration(SAMPLES * 40);
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(atom);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	public static byte[] fileBytes()
	{
		byte[] file = new byte[SAMPLES * SAMPLESIZE];
		// Byte i is i / 10, so all 10 bytes of sample n equal n. For example, byte 503 is 50.
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) (i / SAMPLESIZE);
		return file;
	}

	@Test
	public void fragmentsStartOnKeyFramesAndAreFilledFromTheFile()
	{
		final QTAtomtrak trak = videoTrack();
		MediaReaderH264SanJose reader = new MediaReaderH264SanJose()
		{
			{
				// The instance initializer fills the reader's fields in place of opening a file.
				container = new QTMediaContainer("", 0, 10000, 0);
				container.setMoovAtom(new QTAtommoov(new QTAtom("", 0, 8, 8)));
				cursor = new H264Cursor(trak, null, null, 0);
				videoFileStream = new FastBufferTest.ArrayReader(fileBytes());
				duration = SAMPLES * 40;
			}
		};
		HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(new HTTPStreamerSanJoseIndex());
		item.mediaReader = reader;
		item.indexFile(null);

		// a fragment ends on the first key frame at least 2000 - 150 ms after its start
		assertEquals(2, item.getIndexCount());
		assertEquals(0, item.getIndexItem(0).getStartTimecode());
		// The key frame at 1000 ms is under 1850, so the first fragment runs to the key frame at
		// 2000. The second runs to the track end at 100 × 40 = 4000.
		assertEquals(2000, item.getIndexItem(0).getStopTimecode());
		HTTPStreamerSanJoseIndexItemH264 second = (HTTPStreamerSanJoseIndexItemH264) item.getIndexItem(1);
		assertEquals(2000, second.getStartTimecode());
		assertEquals(4000, second.getStopTimecode());
		// Sync sample 51, counted from 1, is sample index 50.
		assertEquals(50, second.getStartVideoSample());
		assertEquals(SAMPLES * 40, item.getTrimmedDuration());

		// Index 2 is the second fragment, the one that starts at 2000.
		LiveStreamPacketizerSanJoseChunk chunk = item.getChunk(2);
		assertNotNull(chunk);
		assertEquals(2000, chunk.getStartTimecode());
		assertEquals(2000, chunk.getDuration());
		// each sample as an FLV tag: header, video prefix, frame, footer; the mdat header that getChunk
		// puts in front stops at its hidden box name, so the first block is the first tag's header
		assertEquals(50 * 4, chunk.getBlockCount());
		LiveStreamingSanJoseBlock header = chunk.getBlockList().get(0);
		assertEquals(9, header.getBuffer()[0]);
		// In the FLV tag header, byte 0 is the tag type and bytes 4-6 the 24-bit timestamp. 2000
		// fits in bytes 5 and 6.
		assertEquals(2000, ((header.getBuffer()[5] & 0xff) << 8) | (header.getBuffer()[6] & 0xff));
		LiveStreamingSanJoseBlock prefix = chunk.getBlockList().get(1);
		// Byte 0 is the key frame marker and byte 1 the AVC packet type. Bytes 2-4 hold the
		// composition offset, whose low byte is 80 from the composition offset table.
		assertEquals(0x17, prefix.getBuffer()[0]);
		assertEquals(1, prefix.getBuffer()[1]);
		assertEquals(80, prefix.getBuffer()[4]);
		LiveStreamingSanJoseBlock frame = chunk.getBlockList().get(2);
		assertEquals(SAMPLESIZE, frame.getLen());
		// Sample 50's data is all 50s, from fileBytes.
		assertEquals(50, frame.getBuffer()[0]);
		// Block 5 is the second tag's prefix. Sample 51 is not a sync sample, so its prefix has
		// the non-key byte.
		assertEquals(0x27, chunk.getBlockList().get(5).getBuffer()[0]);
		// Block 49 × 4 + 2 is the frame of the fiftieth tag: sample 99, the last in the track.
		assertEquals(99, chunk.getBlockList().get(49 * 4 + 2).getBuffer()[0]);
	}
}
