/*
 * Registers a record stream type and an FLV writer on a test app, then publishes a named record
 * stream. It feeds one video packet in two pieces and checks the codec taken from the packet and
 * the file the stream would write to.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.live.LiveTestApp;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;

import org.junit.Test;

// The recording stops in MediaStreamRecordWriter, whose queue map keys are hidden strings:
// this test covers the steps before, up to the record writer being fed.
public class MediaStreamRecordTest
{
	@Test
	public void recordStreamTakesPublishedPacketsForItsFile()
	{
		LiveTestApp app = new LiveTestApp();
		app.streamTypes.getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), MediaStreamFilePlay.class.getName()));
		app.mediaWriters.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", "com.lanteza.wms.mediawriter.flv.MediaWriterFLV"));

		IMediaStream stream = app.streams.getStreamClientless(1, "record");
		assertTrue(stream instanceof MediaStreamRecord);
		stream.setName("recording");
		stream.setExt("flv");
		stream.startPublishing();

		byte[] keyFrame = { 0x17, 0, 0, 0, 0, 1, 2, 3 };
		stream.setVideoTC(40, true);
		stream.setVideoSize(keyFrame.length);
		stream.startVideoPacket();
		// Five of the eight announced bytes arrive first, so 3 stay missing until the next piece
		// completes the packet.
		stream.addVideoData(keyFrame, 0, 5);
		assertEquals(3, stream.getVideoMissing());
		stream.addVideoData(keyFrame, 5, 3);

		// The codec id is the low nibble of the packet's first byte: 0x17 gives 7.
		assertEquals(7, stream.getPublishVideoCodecId());
		assertEquals(new File(System.getProperty("java.io.tmpdir"), "recording.flv"), stream.getStreamFileForWrite());
	}
}
