package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
