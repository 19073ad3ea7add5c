/*
 * Parses a single Overlay element and checks that loading it into a video source leaves an overlay
 * available.
 */
package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class TranscoderStreamUtilsTest
{
	// an overlay without an alignment is still handed to its provider
	@Test
	public void overlayWithoutAlignmentIsAdded() throws Exception
	{
		// The element holds only an index and an image path, with no alignment child.
		Element eConfig = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream("<Overlay><Index>1</Index><ImagePath>logo.png</ImagePath></Overlay>".getBytes("UTF-8"))).getDocumentElement();
		TranscoderStreamSourceVideo sourceVideo = new TranscoderStreamSourceVideo();

		TranscoderStreamUtils.loadConfigOverlay(eConfig, sourceVideo, new HashSet<Integer>());

		assertTrue(sourceVideo.isOverlayAvailable());
	}
}
