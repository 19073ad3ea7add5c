/*
 * Checks three things: that indexVideoFrags cuts the video track into fragments starting on key
 * frames, that a play start drops earlier fragments, and that readFragment returns each sample
 * with a 100ns timecode, a composition offset and an FLV frame type.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.FastBufferTest;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseVodIndexTest;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.List;
import java.util.SortedMap;

import org.junit.Test;

/**
 * A VOD Smooth fragment read by the reader. A real file stops at the hidden atom types while it is parsed
 * (and the track lookup of indexEntry at the hidden track types), so the reader's index and fragment
 * reading get the track that parsing would build: 100 samples of 40 ms, key frames each second.
 */
public class MediaReaderH264SmoothStreamerTest
{
	/**
	 * Ten million 100ns ticks, one second in the units of the fragment map keys and packet
	 * timecodes.
	 */
	static final long SECOND = 10000000L;

	@Test
	public void videoFragmentIsReadFromItsKeyFrame()
	{
		QTAtomtrak trak = HTTPStreamerSanJoseVodIndexTest.videoTrack();
		// An anonymous subclass whose instance initializer points videoFileStream at in-memory
		// file bytes.
		MediaReaderH264SmoothStreamer reader = new MediaReaderH264SmoothStreamer()
		{
			{
				videoFileStream = new FastBufferTest.ArrayReader(HTTPStreamerSanJoseVodIndexTest.fileBytes());
			}
		};

		// fragments start on the first key frame at least 2000 - 150 ms after the last start
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = reader.indexVideoFrags(trak, 0, -1);
		// Key frames fall on samples 0, 25, 50 and 75 (0 to 3 s). After the start at 0, the key
		// frame at 1 s is too early and the one at 2 s is taken. No key frame lies at or after
		// 3.85 s, so there are only two fragments.
		assertArrayEquals(new Object[] { 0L, 2 * SECOND }, frags.keySet().toArray());
		SmoothStreamerIndexBaseFrag frag = frags.get(2 * SECOND);
		assertEquals(4 * SECOND, frag.endTimecode);
		// Sample 50 is at 50 × 40 ms = 2 s. lastSample 100 lies one past the last sample, 99, and
		// the end is 100 × 40 ms = 4 s.
		assertEquals(50, frag.firstSample);
		assertEquals(100, frag.lastSample);
		// a play start drops the fragments that end before it
		assertEquals(1, reader.indexVideoFrags(trak, 2 * SECOND, -1).size());

		List<IMP4MediaPacket> packets = reader.readFragment(new H264Cursor(trak, null, null), 9, frag, null, false, null);
		assertEquals(50, packets.size());
		SmoothStreamingMediaPacket first = (SmoothStreamingMediaPacket) packets.get(0);
		assertEquals(2 * SECOND, first.getTimecode());
		// 80 ms written in 100ns ticks: 80 × 10,000 = 800,000.
		assertEquals(80 * 10000L, first.getCTTS());
		// 1 marks the key frame at sample 50 and 2 the following non-key sample, the FLV
		// frame-type values.
		assertEquals(1, first.getFrameType());
		assertEquals(2, ((SmoothStreamingMediaPacket) packets.get(1)).getFrameType());
		// Each sample's bytes carry its own sample number, so sample 50 is ten bytes of 50 and the
		// last packet starts with 99.
		assertArrayEquals(new byte[] { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }, first.getFragmentList().toByteArray());
		assertEquals(99, packets.get(49).getFragmentList().toByteArray()[0]);
		assertEquals(2 * SECOND + 49 * 40 * 10000L, packets.get(49).getTimecode());

		// the moof/mdat header in front of them stops at MP4FragmentWriter's hidden box names
		assertNull(reader.buildFragment(new H264Cursor(trak, null, null), 9, frag, null, false));
	}
}
