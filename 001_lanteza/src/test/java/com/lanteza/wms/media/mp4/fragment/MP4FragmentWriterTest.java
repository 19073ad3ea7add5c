/*
 * Checks that getTKHDSize and getMDHDSize match the byte counts returned by writeAtomTKHD and
 * writeAtomMDHD. The first round has both atoms at version 1. The second has both at version 0
 * while the movie header is at version 1, so each atom's size must follow its own version.
 */
package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MP4FragmentWriterTest
{
	@Test
	public void headerSizesFollowTheirOwnVersion()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		// Writing at offset 0 makes the returned value equal the number of bytes written.
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(new byte[256], 0, new MP4FragmentWriterContext(), media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(new byte[256], 0, new MP4FragmentWriterContext(), media));

		media.mvhdVersion = 1;
		media.tkhdVersion = 0;
		media.mdhdVersion = 0;
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(new byte[256], 0, new MP4FragmentWriterContext(), media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(new byte[256], 0, new MP4FragmentWriterContext(), media));
	}
}
