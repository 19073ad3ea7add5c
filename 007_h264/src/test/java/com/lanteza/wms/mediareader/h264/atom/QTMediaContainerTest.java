/*
 * Builds a one-track moov by hand, feeds two fragments' worth of runs into the container through
 * run, flushes, and reads the result with a QTMediaCursor. Each run adds its samples and one chunk
 * to the track's fragment data, and either records its own file offset or marks the fragment to
 * get one from its mdat.
 */
package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A fragmented file: the track runs that QTUtils gathers from two movie fragments become the sample tables of the track.
 */
public class QTMediaContainerTest
{
	// what QTUtils.parseAtomtraf records for one track fragment of one run
	private static void run(QTMediaContainer mc, QTAtommoof moof, int[] sizes, int duration, boolean key, long dataOffset)
	{
		QTFragmentMfhdData mfhd = moof.getFragmentTrakData(1);
		QTFragmentTrakData trakData = mc.getFragmentTrakData(1);
		// Taken before the count grows, so the second fragment starts at sample 2.
		mfhd.startSampleOffset = trakData.getCurrentSample();
		trakData.incCurrentSample(sizes.length);
		for(int i=0;i<sizes.length;i++)
		{
			trakData.addTimeToSample(duration);
			trakData.addSampleSize(sizes[i]);
			if (key && i == 0)
				trakData.addSyncSample(mfhd.startSampleOffset + i);
			trakData.addCTTS(0);
		}
		mfhd.trunSampleOffset += sizes.length;
		trakData.addChunk(sizes.length, mfhd.sample_description_index);
		if (dataOffset > 0)
			trakData.addChunkFileOffset(dataOffset);
		else
			mfhd.doFileoffset = true;
	}

	@Test
	public void fragmentsBecomeSampleTables()
	{
		QTAtom header = new QTAtom("", 0, 8, 8);
		QTAtomtrak trak = new QTAtomtrak(header);
		QTAtommdia mdia = new QTAtommdia(header);
		mdia.setTimescale(1000);
		QTAtomminf minf = new QTAtomminf(header);
		minf.setStblAtom(new QTAtomstbl(header));
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		QTAtommoov moov = new QTAtommoov(header);
		moov.putTrack(1, trak);

		QTMediaContainer mc = new QTMediaContainer("", 0, 10000, 0);
		mc.setMoovAtom(moov);
		mc.setFragmented(true);

		QTAtommoof moof1 = new QTAtommoof(header);
		run(mc, moof1, new int[]{10, 20}, 40, true, -1);
		moof1.setMdatFileOffset(1000, mc); // the run had no data offset: its samples start the mdat after the moof
		QTAtommoof moof2 = new QTAtommoof(header);
		run(mc, moof2, new int[]{30}, 40, false, 5000);
		mc.flush();

		QTMediaCursor cursor = new QTMediaCursor(trak);
		assertEquals(3, cursor.getSampleCount());
		assertTrue(cursor.moveToSample(1));
		// Sample 0 takes 10 bytes of the chunk at 1000, so sample 1 is at 1010.
		assertEquals(1010, cursor.getFileLoc());
		assertEquals(20, cursor.getSize());
		assertTrue(cursor.moveToSample(2));
		assertEquals(5000, cursor.getFileLoc());
		// Two earlier samples of duration 40: 2 * 40 = 80.
		assertEquals(80, cursor.sampleToTimecode(2));
		assertTrue(cursor.isKeyFrame(0));
		assertFalse(cursor.isKeyFrame(2));
		// Only three samples exist, so moving to number 3 fails.
		assertFalse(cursor.moveToSample(3));
	}
}
