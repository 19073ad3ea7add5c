/*
 * Tests how multi-bitrate renditions choose a common time scale and which rendition starts
 * earliest. Each rendition is a stub store whose manifest has back-to-back 4000 ms segments with
 * given packet start times. DvrMbrUtils checks whether packet time only rises across segments to
 * pick packet or UTC alignment, then ranks the stores on that scale.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DvrMbrAlignmentTest
{
	/** a rendition whose segments start at the given packet times, with UTC times from utcStart; 2 s video chunks */
	private static IDvrStreamStore rendition(long utcStart, long... segmentPacketTimes)
	{
		// Segment s covers DVR s×4000 to s×4000+4000, and its UTC is utcStart plus that DVR time.
		// Packet time starts again from the given value in each segment, so a smaller later value
		// models packet time going back.
		final DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int s = 0; s < segmentPacketTimes.length; s++)
		{
			long dvr = s * 4000L;
			long utc = utcStart + dvr;
			entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), 0, dvr, segmentPacketTimes[s], utc, new TimeMapRecord(dvr, segmentPacketTimes[s], utc)));
			for (long off = 0; off < 4000; off += 2000)
				entries.add(new DvrManifestChunkEntry(9, manifest.getNextChunkIndex(), dvr + off, dvr + off + 2000, segmentPacketTimes[s] + off, utc + off, new DvrChunkArtifact("c", "v" + (dvr + off), 10)));
		}
		manifest.addToManifest(entries);
		// Only getManifest answers; every other method returns null, so the code under test may
		// call no other method that has a primitive return.
		return (IDvrStreamStore)Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getManifest") ? manifest : null;
			}
		});
	}

	// renditions align on packet time while it only grows; a publisher restart (packet time going back) moves them to UTC
	@Test
	public void restartedRenditionMovesAlignmentToUtcTime()
	{
		IDvrStreamStore high = rendition(1000000, 70000, 74000);
		IDvrStreamStore low = rendition(1000500, 69000, 73000);
		// Both renditions' segment packet times rise (70000 then 74000, and 69000 then 73000), so
		// packet time is chosen; the null entry in the list is tolerated.
		assertEquals(IDvrConstants.DvrTimeScale.PACKET_TIME, DvrMbrUtils.chooseAlignmentTimeScale(Arrays.asList(high, null, low)));
		// low starts at packet 69000, before high's 70000, even though its UTC start of 1000500 is
		// the later one.
		assertSame(low, DvrMbrUtils.getEarliestStore(IDvrConstants.DvrTimeScale.PACKET_TIME, Arrays.asList(high, low)));

		// Packet time drops from 72000 to 1000 between the two segments.
		IDvrStreamStore restarted = rendition(999000, 72000, 1000);
		List<IDvrStreamStore> stores = Arrays.asList(high, restarted);
		IDvrConstants.DvrTimeScale timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		assertEquals(IDvrConstants.DvrTimeScale.UTC_TIME, timeScale);
		// On UTC, restarted begins at 999000, before high's 1000000, and that value is reported as
		// its earliest start.
		assertSame(restarted, DvrMbrUtils.getEarliestStore(timeScale, stores));
		assertEquals(999000, DvrMbrUtils.getEarliestStartTime(timeScale, restarted));
	}
}
