/*
 * Exercises conversion between packet, UTC and DVR time over a manifest of two recorded segments,
 * and the live mapper that assigns DVR times to incoming packet times. twoSegmentManifest supplies
 * the time map. DvrTimeScaleUtils turns a packet-time playlist request into DVR time, and the
 * manifest then finds the chunk at that start. Further cases check where times outside every
 * segment land.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrTimeMapTest
{
	/**
	 * Two recorded segments: DVR 0-10000 from packet time 50000, then (after a publisher restart)
	 * DVR 10000-16000 from packet time 2000. Video chunks of 2000 ms.
	 */
	private static DvrInternalManifest twoSegmentManifest()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), 0, 0, 50000, 1000000, new TimeMapRecord(0, 50000, 1000000)));
		// The second segment starts at DVR 10000, packet 2000 and UTC 1020000. UTC jumps 20000
		// past the first segment's start, while DVR time carries straight on.
		entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), 5, 10000, 2000, 1020000, new TimeMapRecord(10000, 2000, 1020000)));
		for (int i = 0; i < 8; i++)
		{
			long dvr = i * 2000L;
			// Chunks 0 to 4 belong to the first segment and 5 to 7 to the second. For example,
			// chunk 5 at DVR 10000 gets packet 2000, and chunk 7 at DVR 14000 gets packet 6000.
			long packet = i < 5 ? 50000 + dvr : 2000 + (dvr - 10000);
			entries.add(new DvrManifestChunkEntry(9, manifest.getNextChunkIndex(), dvr, dvr + 2000, packet, 0, new DvrChunkArtifact("c", "v" + i, 10)));
		}
		manifest.addToManifest(entries);
		return manifest;
	}

	@Test
	public void packetTimeRequestIsAnsweredInDvrTime()
	{
		IDvrManifest manifest = twoSegmentManifest();
		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(54000);
		// The end, 5000, is below the start, 54000, in packet time because of the restart; each is
		// converted through its own segment.
		request.setPlaylistEnd(5000);

		DvrPlaylistRequest converted = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, converted.getTimeScale());
		// 54000 is 4000 past the first segment's packet 50000, which gives DVR 4000. 5000 is 3000
		// past the second segment's packet 2000, which gives 10000 + 3000 = 13000.
		assertEquals(4000, converted.getPlaylistStart());
		assertEquals(13000, converted.getPlaylistEnd());
		DvrManifestEntry first = manifest.getRecordedEntryByTimeKey(9, manifest.getClosestStartTime(9, converted.getPlaylistStart()));
		// DVR 4000 is where chunk 2 starts (2 × 2000).
		assertEquals(2, first.getIndex());
	}

	@Test
	public void dvrTimeRequestIsLeftAlone()
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setPlaylistStart(1234);
		// A default request is already in DVR time, so the same object comes back rather than a
		// copy.
		assertSame(request, DvrTimeScaleUtils.convertToDvrTimeScale(twoSegmentManifest().getTimeMap(), request));
	}

	@Test
	public void timesOutsideTheRecordingMapToItsEdges()
	{
		IDvrTimeMap timeMap = twoSegmentManifest().getTimeMap();
		// UTC 1005000 lies 5000 into the first segment. The second segment's chunks cover UTC
		// 1020000 to 1026000, so 1030000 is past the recording.
		assertTrue(timeMap.containsTime(1005000, IDvrConstants.DvrTimeScale.UTC_TIME));
		assertFalse(timeMap.containsTime(1030000, IDvrConstants.DvrTimeScale.UTC_TIME));
		// in no segment: start of the next segment, or the end of the recording
		assertEquals(10000, timeMap.toDvr(1000, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertEquals(16000, timeMap.toDvr(90000, IDvrConstants.DvrTimeScale.PACKET_TIME));
	}

	@Test
	public void mapperFollowsItsMappingAndAnchorsAfterAReset()
	{
		DvrTimeMapper mapper = new DvrTimeMapper(0);
		mapper.setMapping(1000, 50000);
		// setMapping pins DVR 1000 to packet 50000, so packet 52000, which is 2000 later, maps to
		// 3000.
		assertEquals(3000, mapper.getDvrTime(52000));

		// After the reset, the next packet time given becomes the anchor at DVR 7000 whatever its
		// value. Later packets count from it: 90500 is 500 after 90000, so it maps to 7500.
		mapper.resetNextDvrTime(7000);
		assertEquals(7000, mapper.getDvrTime(90000));
		assertEquals(7500, mapper.getDvrTime(90500));
	}
}
