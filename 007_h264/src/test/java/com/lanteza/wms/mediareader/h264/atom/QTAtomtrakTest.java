/*
 * Builds a moov holding one trak whose minf carries the first video minf type, then checks that
 * looking that type list up at index 0 yields a track that reports video.
 */
package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QTAtomtrakTest
{
	@Test
	public void theVideoTrackIsVideo()
	{
		QTAtom header = new QTAtom("", 0, 8, 8);
		QTAtomtrak trak = new QTAtomtrak(header);
		QTAtommdia mdia = new QTAtommdia(header);
		QTAtomminf minf = new QTAtomminf(header);
		minf.setMinfType(QTAtommoov.MINFTYPES_VIDEO[0]);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		QTAtommoov moov = new QTAtommoov(header);
		moov.addTrak(trak);

		assertTrue(moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, 0).isVideo());
	}
}
