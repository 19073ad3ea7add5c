/*
 * Passing separate arrays with the same contents counts as the same config, and only a change in
 * contents makes it count as new.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void codecConfigIsSentOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] { 1, 2 }));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] { 1, 2 }));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] { 1, 3 }));
	}
}
