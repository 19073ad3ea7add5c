/*
 * Round-trips an add-sample record and a fragment-header record through serialize and deserialize.
 * It checks that every written field, the joined payload and the header slice come back.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.PacketFragment;

import org.junit.Test;

public class SmoothStreamingRepeaterHolderTest
{
	@Test
	public void fragmentRecordsSurviveTheTripToTheEdge()
	{
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(9);
		packet.setTimecode(20000000L);
		packet.setCTTS(400000L);
		packet.setFrameType(1);
		packet.getFragmentList().addPacketFragment(new PacketFragment(new byte[] { 0, 0, 0, 1, 0x65 }, 0, 5));
		// Offset 1, length 2 of {7, 8, 9} contributes {8, 9}, so the joined payload is seven
		// bytes.
		packet.getFragmentList().addPacketFragment(new PacketFragment(new byte[] { 7, 8, 9 }, 1, 2));

		SmoothStreamingRepeaterHolder add = new SmoothStreamingRepeaterHolder();
		add.setType(9);
		add.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADD);
		add.setFragmentId(3);
		add.setStartTime(20000000L);
		add.setMediaPacket(packet);
		byte[] record = add.serialize();
		SmoothStreamingRepeaterHolder read = SmoothStreamingRepeaterHolder.deserialize(record, 0, record.length);

		assertEquals(9, read.getType());
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_ADD, read.getRepeaterType());
		assertEquals(3, read.getFragmentId());
		assertEquals(20000000L, read.getStartTime());
		SmoothStreamingMediaPacket readPacket = read.getMediaPacket();
		assertEquals(20000000L, readPacket.getTimecode());
		assertEquals(400000L, readPacket.getCTTS());
		assertEquals(1, readPacket.getFrameType());
		// The two fragments come back as one array, since serialize flattens the list with
		// toByteArray.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x65, 8, 9 }, readPacket.getFragmentList().toByteArray());

		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		// Offset 2, length 3 selects {3, 4, 5}. Only that slice is written, so the read header
		// starts at index 0 with 3.
		header.setHeaderData(new PacketFragment(new byte[] { 1, 2, 3, 4, 5, 6 }, 2, 3));
		SmoothStreamingMediaInfoAudio audioInfo = new SmoothStreamingMediaInfoAudio();
		audioInfo.setAudioSamplingRate(44100);
		audioInfo.setAudioChannels(2);
		SmoothStreamingRepeaterHolder headerItem = new SmoothStreamingRepeaterHolder();
		headerItem.setType(8);
		headerItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_HEADER);
		headerItem.setFragmentHeader(header);
		headerItem.setMediaInfoAudio(audioInfo);
		record = headerItem.serialize();
		read = SmoothStreamingRepeaterHolder.deserialize(record, 0, record.length);

		assertEquals(8, read.getType());
		assertEquals(3, read.getFragmentHeader().getHeaderData().getLen());
		assertEquals(3, read.getFragmentHeader().getHeaderData().getBuffer()[0]);
		// The audio info passes through its own serialize and deserialize inside the header
		// record.
		assertEquals(44100, read.getMediaInfoAudio().getAudioSamplingRate());
		assertEquals(2, read.getMediaInfoAudio().getAudioChannels());
		// No video info was set, so none is rebuilt.
		assertNull(read.getMediaInfoVideo());
	}
}
