/*
 * Drives LiveStreamPacketizerSmoothStreaming in two ways: directly, adding finished video
 * fragments as the packet handler and the repeater edge do, and through
 * SmoothStreamingPacketHandler with FLV audio packets. It checks the buffer-window trim, the
 * minimum fragment count, the tolerance when looking up a fragment start, and where audio
 * fragments are cut, as seen in the repeater list.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerSmoothStreamingTest
{
	static final long SECOND = 10000000L;

	// one video fragment as the packet handler and the repeater edge build it: start, sample, end, header
	static void addVideoFragment(LiveStreamPacketizerSmoothStreaming packetizer, long start, long duration)
	{
		packetizer.startFragmentVideo(start);
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(9);
		packet.setTimecode(start);
		packet.setFrameType(1);
		packet.getFragmentList().addPacketFragment(new PacketFragment(new byte[100], 0, 100));
		packetizer.addFragmentVideoMediaPacket(start, packet);
		packetizer.endFragmentVideo(start, start + duration);

		// The header comes last, after endFragmentVideo, and carries the bitrate that
		// getVideoBitrate later reports.
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new PacketFragment(new byte[40], 0, 40));
		SmoothStreamingMediaInfoVideo info = new SmoothStreamingMediaInfoVideo();
		info.setVideoBitrate(400000);
		packetizer.setFragmentVideoHeader(start, header, info);
	}

	@Test
	public void liveFragmentsAreKeptForTheBufferWindow()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		// Starts at 0, 2, …, 78 s, each fragment 2 s long, so the newest ends at 80 s.
		for (int i = 0; i < 40; i++)
			addVideoFragment(packetizer, i * 2 * SECOND, 2 * SECOND);

		// the buffer target is 50 s: fragments that end more than 50 s before the last start known
		// when the newest fragment came (76 s) are gone
		assertNull(packetizer.getVideoPacket(22 * SECOND, false));
		PacketFragmentList fragment = packetizer.getVideoPacket(24 * SECOND, false);
		assertNotNull(fragment);
		// 40 header bytes plus the 100-byte sample.
		assertEquals(40 + 100, fragment.size());
		// Starts 24 through 78 s remain, (78 - 24) / 2 + 1 = 28 fragments; the fragment at 22 s
		// ends 52 s before 76 s.
		assertEquals(28, packetizer.videoFragments.size());
		assertEquals(400000, packetizer.getVideoBitrate());
		// From the first kept start, 24 s, to the last end, 80 s: 56,000 ms.
		assertEquals((80 - 24) * 1000, packetizer.getPlaylistDuration());

		// a fragment info request gets the header without the 8 bytes of the mdat header
		assertEquals(40 - 8, packetizer.getVideoPacket(24 * SECOND, true).size());
	}

	@Test
	public void fewFragmentsAreNotTrimmed()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		// fragments of 60 s: all but the minimum count of 4 would be outside the window
		for (int i = 0; i < 6; i++)
			addVideoFragment(packetizer, i * 60 * SECOND, 60 * SECOND);

		// The last 4 of the 6 fragments remain, starts 120 through 300 s, so the fragment at 60 s
		// is gone.
		assertEquals(4, packetizer.videoFragments.size());
		assertNull(packetizer.getVideoPacket(60 * SECOND, false));
		assertNotNull(packetizer.getVideoPacket(120 * SECOND, false));
	}

	@Test
	public void alignmentToleranceFindsANearbyFragment()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		addVideoFragment(packetizer, 2 * SECOND, 2 * SECOND);

		// 50 ms past the only fragment start, 20,500,000 ticks. An exact match fails, 40 is below
		// the 50 ms gap, and 100 covers it.
		long request = 2 * SECOND + 50 * 10000L;
		assertNull(packetizer.getVideoPacket(request, false, 0));
		assertNull(packetizer.getVideoPacket(request, false, 40));
		assertNotNull(packetizer.getVideoPacket(request, false, 100));
	}

	static AMFPacket packet(int type, long timecode, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length, timecode, timecode);
		packet.addData(body, 0, body.length);
		return packet;
	}

	@Test
	public void liveAudioIsCutIntoFragmentsOfTheTargetDuration()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		SmoothStreamingPacketHandler handler = new SmoothStreamingPacketHandler();
		handler.init(packetizer);
		// An FLV AAC tag whose second byte is 0, the sequence header; the frames below use 1, raw
		// data.
		handler.handlePacket(0, null, packet(8, 0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }));
		// AAC frames every 23 ms; stops before the third fragment ends: the fragment headers
		// (written once more than readAheadSize fragments are pending) need MP4FragmentWriter's hidden box names
		for (long t = 0; t < 6000; t += 23)
		{
			byte[] frame = new byte[2 + 30];
			frame[0] = (byte) 0xAF;
			frame[1] = 1;
			handler.handlePacket(0, null, packet(8, t, frame));
		}

		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterAudioItems(items, -1);
		List<SmoothStreamingRepeaterHolder> starts = new ArrayList<SmoothStreamingRepeaterHolder>();
		List<SmoothStreamingRepeaterHolder> ends = new ArrayList<SmoothStreamingRepeaterHolder>();
		int adds = 0;
		for (SmoothStreamingRepeaterHolder item : items)
		{
			if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
				starts.add(item);
			else if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_END)
				ends.add(item);
			else if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_ADD && ends.isEmpty())
				adds++;
		}

		// a fragment ends with the first frame more than 2 s after its start: 87 frames of 23 ms
		assertEquals(3, starts.size());
		assertEquals(0, starts.get(0).getStartTime());
		// 87 × 23 = 2001 ms is the first timecode past 2000 ms after 0, in ticks 20,010,000; the
		// third start is 174 × 23 = 4002 ms.
		assertEquals(2001 * 10000L, starts.get(1).getStartTime());
		assertEquals(4002 * 10000L, starts.get(2).getStartTime());
		// The third fragment would end after 6002 ms, but the last frame is at 5980 ms, so only
		// two ends are recorded.
		assertEquals(2, ends.size());
		assertEquals(2001 * 10000L, ends.get(0).getEndTime());
		// The adds before the first end are frames 0 through 86, timecodes 0 to 1978 ms.
		assertEquals(87, adds);
		// Sequence numbers start at 0 and grow by one per record, so the last one is the record
		// count minus one.
		assertEquals(items.size() - 1, packetizer.getRepeaterAudioLastSeqence());
	}
}
