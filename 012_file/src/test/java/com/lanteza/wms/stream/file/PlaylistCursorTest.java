package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.FastPlaySettings;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void interruptStopsOnlyAReaderAtWork()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());

		cursor.setSeeking(true);
		assertTrue(cursor.isBreakLoop());
	}

	@Test
	public void fastPlayShortensTheTimeFromTheStartInBothDirections()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setStartTC(1000);
		assertEquals(9000, cursor.calcTCAdj(9000));

		cursor.setFastPlaySettings(new FastPlaySettings(4.0, -1, 30.0));
		assertEquals(3000, cursor.calcTCAdj(9000));
		assertEquals(1250, cursor.calcTCAdj(0));
	}

	@Test
	public void codecConfigIsSentOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] { 1, 2 }));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] { 1, 2 }));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] { 1, 3 }));
	}

	@Test
	public void videoFilterPassesFrameTypesByBit()
	{
		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		assertTrue(writeControl.testVideoFrame(0x37));
		writeControl.setVideoFilter(3);
		assertTrue(writeControl.testVideoFrame(0x17));
		assertTrue(writeControl.testVideoFrame(0x27));
		assertFalse(writeControl.testVideoFrame(0x37));
		writeControl.setVideoFilter(1);
		assertFalse(writeControl.testVideoFrame(0x27));
		writeControl.reset();
		assertTrue(writeControl.testVideoFrame(0x27));
	}
}
