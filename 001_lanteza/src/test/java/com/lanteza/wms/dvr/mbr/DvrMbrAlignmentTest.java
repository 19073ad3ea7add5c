/*
 * Exercises the multi-bitrate DVR alignment code against in-memory manifests. It checks how
 * DvrMbrUtils picks packet or UTC time and the earliest store on that scale, and that
 * DvrMbrAlignmentManager shares one alignment between concurrent requests. It also checks that
 * both resolvers skip a bitrate with no store. rendition() fills a DvrInternalManifest,
 * namedStore() wraps one as a named video store with a listener-recording manager, and alignment()
 * fakes the alignment the resolvers read from and add entries to.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DvrMbrAlignmentTest
{
	/** a rendition whose segments start at the given packet times, with UTC times from utcStart; 2 s video chunks */
	private static IDvrStreamStore rendition(long utcStart, long... segmentPacketTimes)
	{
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
		// Both renditions' packet times only grow, so packet time is chosen, and the null in the
		// list does not stop the choice. low is the earliest store because its first packet time,
		// 69000, is below 70000.
		IDvrStreamStore high = rendition(1000000, 70000, 74000);
		IDvrStreamStore low = rendition(1000500, 69000, 73000);
		assertEquals(IDvrConstants.DvrTimeScale.PACKET_TIME, DvrMbrUtils.chooseAlignmentTimeScale(Arrays.asList(high, null, low)));
		assertSame(low, DvrMbrUtils.getEarliestStore(IDvrConstants.DvrTimeScale.PACKET_TIME, Arrays.asList(high, low)));

		// Packet time drops from 72000 to 1000 between segments, so alignment moves to UTC time.
		// On that scale restarted starts at 999000, ahead of high's 1000000.
		IDvrStreamStore restarted = rendition(999000, 72000, 1000);
		List<IDvrStreamStore> stores = Arrays.asList(high, restarted);
		IDvrConstants.DvrTimeScale timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		assertEquals(IDvrConstants.DvrTimeScale.UTC_TIME, timeScale);
		assertSame(restarted, DvrMbrUtils.getEarliestStore(timeScale, stores));
		assertEquals(999000, DvrMbrUtils.getEarliestStartTime(timeScale, restarted));
	}

	/** the rendition as a video store of the given name whose DVR manager records the store listeners added to it and, given a latch, holds an alignment being created up to 0.5 s for another */
	private static IDvrStreamStore namedStore(final String name, final IDvrStreamStore rendition, final List<IDvrStoreListener> storeListeners, final CountDownLatch creating)
	{
		final IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(IDvrStreamManager.class.getClassLoader(), new Class<?>[] {IDvrStreamManager.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception
			{
				if (method.getName().equals("addDvrStoreListener"))
					storeListeners.add((IDvrStoreListener)args[0]);
				// With a latch, a recording-listener registration counts down and then waits up to
				// 500 ms for a second count. This keeps one alignment's creation open long enough
				// for a competing request to overlap it.
				if (method.getName().equals("addDvrRecordingListener") && creating != null)
				{
					creating.countDown();
					creating.await(500, TimeUnit.MILLISECONDS);
				}
				return null;
			}
		});
		return (IDvrStreamStore)Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception
			{
				String methodName = method.getName();
				if (methodName.equals("getContextStr") || methodName.equals("getStreamName"))
					return name;
				if (methodName.equals("getDvrManager"))
					return manager;
				if (methodName.equals("hasVideo"))
					return true;
				return method.invoke(rendition, args);
			}
		});
	}

	// two requests for the same renditions at once share one alignment
	@Test
	public void concurrentRequestsCreateOneAlignment() throws Exception
	{
		// The list is synchronized because both request threads may add listeners at the same
		// time.
		List<IDvrStoreListener> storeListeners = Collections.synchronizedList(new ArrayList<IDvrStoreListener>());
		// Only the high store holds the latch, with a count of 2. A lone creation waits out the
		// full 500 ms, while two overlapping creations release each other.
		CountDownLatch creating = new CountDownLatch(2);
		final List<Long> bitrates = Arrays.asList(800000L, 400000L);
		final List<IDvrStreamStore> stores = Arrays.asList(namedStore("concurrentHigh", rendition(1000000, 70000, 74000), storeListeners, creating),
			namedStore("concurrentLow", rendition(1000000, 70000, 74000), storeListeners, null));
		Callable<IDvrMbrPlaylistAlignment> request = new Callable<IDvrMbrPlaylistAlignment>()
		{
			public IDvrMbrPlaylistAlignment call()
			{
				return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, bitrates, stores);
			}
		};
		ExecutorService executor = Executors.newFixedThreadPool(2);
		try
		{
			Future<IDvrMbrPlaylistAlignment> first = executor.submit(request);
			Future<IDvrMbrPlaylistAlignment> second = executor.submit(request);

			// Both futures must yield the same alignment. One store listener per store, 2 in all,
			// shows the alignment was built once.
			assertSame(first.get(), second.get());
			assertEquals(2, storeListeners.size());
		}
		finally
		{
			executor.shutdown();
		}
	}

	// an alignment over the given stores by bitrate, a null store standing for a bitrate without one
	private static IDvrMbrPlaylistAlignment alignment(final TreeMap<Long, IDvrStreamStore> stores, final List<DvrPlaylistAlignmentEntry> added)
	{
		return (IDvrMbrPlaylistAlignment)Proxy.newProxyInstance(IDvrMbrPlaylistAlignment.class.getClassLoader(), new Class<?>[] {IDvrMbrPlaylistAlignment.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getProperties"))
					return new WMSProperties();
				if (name.equals("getBitRates"))
					return stores.navigableKeySet();
				if (name.equals("getLowerBitRates"))
					return stores.headMap((Long)args[0]).keySet();
				if (name.equals("getHigherBitRates"))
					return stores.tailMap((Long)args[0], false).keySet();
				if (name.equals("getStore"))
					return stores.get(args[0]);
				if (name.equals("getTimeScale"))
					return IDvrConstants.DvrTimeScale.PACKET_TIME;
				if (name.equals("getMinimumGapSize"))
					return 100;
				if (name.equals("getAlignmentType"))
					return 9;
				if (name.equals("add"))
					added.add((DvrPlaylistAlignmentEntry)args[0]);
				return null;
			}
		});
	}

	// a bitrate without a store is skipped, and the next bitrate keeps its own spans
	@Test
	public void simpleResolverSkipsABitrateWithoutAStore()
	{
		// The 400000 bitrate maps to null, so one entry is expected, for 800000 with its store.
		final IDvrStreamStore high = namedStore("simpleHigh", rendition(1000000, 70000, 74000), new ArrayList<IDvrStoreListener>(), null);
		TreeMap<Long, IDvrStreamStore> stores = new TreeMap<Long, IDvrStreamStore>();
		stores.put(400000L, null);
		stores.put(800000L, high);
		List<DvrPlaylistAlignmentEntry> added = new ArrayList<DvrPlaylistAlignmentEntry>();

		new DvrMbrSimpleAlignmentResolver(alignment(stores, added)).createAlignment();

		assertEquals(1, added.size());
		assertEquals(Long.valueOf(800000L), added.get(0).getBitRate());
		assertSame(high, added.get(0).getStore());
	}

	// a bitrate without a store is skipped, and a gap in the next bitrate is filled from a higher one past it
	@Test
	public void resolverSkipsABitrateWithoutAStore()
	{
		// gapped has segments at packet times 70000 and 90000, leaving 74000 to 90000 uncovered.
		// full covers 70000 to 94000 in 4000 ms steps.
		TreeMap<Long, IDvrStreamStore> stores = new TreeMap<Long, IDvrStreamStore>();
		stores.put(400000L, null);
		stores.put(800000L, namedStore("gapped", rendition(1000000, 70000, 90000), new ArrayList<IDvrStoreListener>(), null));
		stores.put(1200000L, namedStore("full", rendition(1000000, 70000, 74000, 78000, 82000, 86000, 90000), new ArrayList<IDvrStoreListener>(), null));
		List<DvrPlaylistAlignmentEntry> added = new ArrayList<DvrPlaylistAlignmentEntry>();

		new DvrMbrAlignmentResolver(alignment(stores, added)).createAlignment();

		// Two entries are expected: the gapped 800000 store first, then the 1200000 store filling
		// its gap. The storeless 400000 bitrate adds nothing.
		assertEquals(2, added.size());
		assertSame(stores.get(800000L), added.get(0).getStore());
		assertEquals(12, added.get(0).getNextPlaylistIndex());
		assertSame(stores.get(1200000L), added.get(1).getStore());
	}
}
