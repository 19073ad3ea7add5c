/*
 * Checks H264Cursor against two small in-memory tracks built from hand-made sample tables:
 * time-ordered interleaving, key frame search, and saving and restoring a position. ints packs
 * values big-endian for the fast buffers, and track wraps a sample table in the trak, mdia and
 * minf chain. Cursor sample numbers count from zero; sync sample values count from one.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264CursorTest
{
	private static byte[] ints(int... values)
	{
		byte[] b = new byte[values.length*4];
		for(int i=0;i<values.length;i++)
		{
			b[i*4] = (byte)(values[i] >> 24);
			b[i*4+1] = (byte)(values[i] >> 16);
			b[i*4+2] = (byte)(values[i] >> 8);
			b[i*4+3] = (byte)values[i];
		}
		return b;
	}

	private static IFastIntBuffer intTable(int entrySize, int... values)
	{
		IFastIntBuffer t = new FastIntDirect();
		// Bytes per row: 8 for two-value rows, 12 for chunk rows, 4 for sizes.
		t.setEntrySize(entrySize);
		t.setDataSize(4);
		t.setData(ints(values));
		return t;
	}

	private static IFastLongBuffer longTable(int... values)
	{
		IFastLongBuffer t = new FastLongDirect();
		t.setEntrySize(4);
		t.setDataSize(4);
		t.setData(ints(values));
		return t;
	}

	private static QTAtomtrak track(long timescale, QTAtomstbl stbl)
	{
		QTAtom atom = new QTAtom("", 0, 8, 8);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(timescale);
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(atom);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// video: 6 samples of 1000/30000 s (30 fps) in two chunks of 3 at 1000 and 5000, key frames 1 and 4 (1 based)
	private static QTAtomtrak video()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 8, 8));
		stbl.setTimeToSample(intTable(8, 6, 1000));
		stbl.setSampleToChunk(intTable(12, 1, 3, 1));
		stbl.setSampleSizes(intTable(4, 100, 10, 20, 110, 30, 40));
		stbl.setChunkOffsets(longTable(1000, 5000));
		stbl.setSyncSamples(longTable(1, 4));
		// 2000 ticks at 30000 per second is 66.7 ms, seen as 66 below.
		stbl.setCttsValues(intTable(8, 6, 2000));
		return track(30000, stbl);
	}

	// audio: 3 samples of 1024 at 48 kHz (21.33 ms), all 50 bytes in one chunk at 3000
	private static QTAtomtrak audio()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 8, 8));
		stbl.setTimeToSample(intTable(8, 3, 1024));
		stbl.setSampleToChunk(intTable(12, 1, 3, 1));
		// One size for all samples, so sample n lies at 3000 + 50 * n.
		stbl.setSampleSize(50);
		stbl.setChunkOffsets(longTable(3000));
		return track(48000, stbl);
	}

	@Test
	public void samplesComeInTimeOrderWithTheirFilePlaces()
	{
		H264Cursor cursor = new H264Cursor(video(), audio(), null);
		assertEquals(6, cursor.getVideoSampleCount());
		StringBuilder order = new StringBuilder();
		while(!cursor.isAtEnd())
		{
			order.append(cursor.getCurrentType()).append('@').append(cursor.getTimeMillis()).append(':').append(cursor.getFileLoc()).append(' ');
			cursor.moveNextSample();
		}
		// Video sample 1 sits at 1000 + 100 and 1000 / 30 = 33 ms, audio sample 1 at 3050 and 1024
		// / 48 = 21 ms; video sample 3 opens the second chunk at 5000 and 100 ms. Type 9 is video,
		// 8 audio.
		assertEquals("9@0:1000 8@0:3000 8@21:3050 9@33:1100 8@42:3100 9@66:1110 9@100:5000 9@133:5110 9@166:5140 ", order.toString());
	}

	@Test
	public void seekFindsKeyFrames()
	{
		H264Cursor cursor = new H264Cursor(video(), audio(), null);
		// 140 ms is 4200 ticks, inside sample 4, which covers 4000 to 4999.
		long sample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(140));
		assertEquals(4, sample);
		// Key frames are samples 0 and 3: with 1, both 4 and 5 give 3; from sample 1, a second
		// argument of 2 gives 3 and of 3 gives 0.
		assertEquals(3, cursor.videoFindKeySample(sample, 1));
		assertEquals(3, cursor.videoFindKeySample(5, 1));
		assertEquals(3, cursor.videoFindKeySample(1, 2));
		assertEquals(0, cursor.videoFindKeySample(1, 3));
		assertEquals(2, cursor.getVideoKeyFrameCount());
		assertEquals(3, cursor.getVideoKeyFrameSample(1));
	}

	@Test
	public void positionIsSavedAndRestored()
	{
		H264Cursor cursor = new H264Cursor(video(), audio(), null);
		cursor.setVideoSample(3);
		// Audio at 3 of its 3 samples leaves only video to step: 3, 4, then 5.
		cursor.setAudioSample(3);
		assertTrue(cursor.isKeyFrame());
		assertEquals(66, cursor.getCTTSMillis());
		H264CursorPosition pos = cursor.getCurrentPosition();
		cursor.moveNextSample();
		cursor.moveNextSample();
		assertEquals(5, cursor.getVideoSample());
		assertFalse(cursor.isKeyFrame());
		cursor.setCurrentPosition(pos);
		// Sample 3 opens the second chunk, so it lies at 5000 with size 110.
		assertEquals(3, cursor.getSample());
		assertEquals(5000, cursor.getFileLoc());
		assertEquals(110, cursor.getSize());
	}
}
