/*
 * Runs DVR window purging over a real in-memory manifest of 2 s chunks and two codec entries. The
 * store is a proxy that gives a 10 s window and forwards purges to the manifest. One test builds
 * the controller through the factory and checks what a purge at 30 s removes. The other checks
 * that a later time update removes nothing more, and that a controller with no store never purges.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrPurgeControllerFactory;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrPurgeControllerTest
{
	/** a store with a 10 s DVR window over the given manifest; purgeEntries goes to the manifest */
	private static IDvrStreamStore storeOver(final IDvrManifest manifest, final List<DvrManifestEntry> purged)
	{
		// Any method of the store other than the four named returns null.
		return (IDvrStreamStore)Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getManifest"))
					return manifest;
				if (name.equals("getDvrStorageWindowSeconds"))
					return 10;
				if (name.equals("getContextStr"))
					return "test";
				// The purge is carried out on the real manifest, and the removed entries are
				// recorded for the asserts.
				if (name.equals("purgeEntries"))
					purged.addAll(manifest.purgeEntries((DvrManifestEntryRangeGroup)args[0]));
				return null;
			}
		});
	}

	/** video chunks of 2 s from 0 to 30 s, codec entries at 0 and 12 s */
	private static DvrInternalManifest recording()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Codec entries at 0 and 12000 take their indexes from the manifest's counter.
		entries.add(new DvrManifestCodecEntry(manifest.getNextCodecIndex(), 0, 0, 0, null, null));
		entries.add(new DvrManifestCodecEntry(manifest.getNextCodecIndex(), 12000, 12000, 0, null, null));
		// 15 chunks start at 0, 2000, ..., 28000, each 2000 long. Their first argument, 9, is the
		// value that getFirstEntry looks up later.
		for (long dvr = 0; dvr < 30000; dvr += 2000)
			entries.add(new DvrManifestChunkEntry(9, manifest.getNextChunkIndex(), dvr, dvr + 2000, dvr, 0, new DvrChunkArtifact("c", "v" + dvr, 10)));
		manifest.addToManifest(entries);
		return manifest;
	}

	@Test
	public void windowPurgeDropsWhatLiesBehindTheWindow()
	{
		DvrInternalManifest manifest = recording();
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		// the store creates its purge controller through the factory from the configured class name
		IDvrPurgeController controller = DvrPurgeControllerFactory.createInstance(storeOver(manifest, purged), DvrPurgeController.class.getName());

		// At 30000 with a 10 s window, the purge point is 30000 - 10 * 1000 = 20000.
		controller.setCurrentDvrTime(30000);

		assertEquals(20000, controller.getLastPurgeTime());
		// chunks ending before 20 s: 0..16 s (9 chunks), and the codec entry the one at 12 s replaced
		assertEquals(10, purged.size());
		// The chunk from 18000 ends exactly at 20000, so it is kept and becomes the first.
		assertEquals(18000, manifest.getFirstEntry(9).getStartTimecode());
		// The codec entry at 12000 still covers time 20000, so it survives and only the one at 0
		// goes.
		assertEquals(12000, manifest.getCodecEntryForTime(20000).getStartTimecode());
		// An unknown index returns null rather than throwing.
		assertNull(manifest.getRecordedEntryByIndex(999, 0));
	}

	@Test
	public void noPurgeWithinTheIntervalOrWithoutAWindow()
	{
		DvrInternalManifest manifest = recording();
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		// The base controller is used directly here, not through the factory.
		DvrPurgeControllerBase controller = new DvrPurgeControllerBase();
		controller.init(storeOver(manifest, purged));
		controller.setCurrentDvrTime(12000);
		int first = purged.size();
		// Moving on to 20000 purges nothing more, although a 10 s window would now reach 10000. A
		// purge therefore does not happen on every time update.
		controller.setCurrentDvrTime(20000);
		assertEquals(first, purged.size());

		DvrPurgeControllerBase noWindow = new DvrPurgeControllerBase();
		// Without init there is no store and so no window: the call does not fail, and the last
		// purge time stays 0.
		noWindow.setCurrentDvrTime(30000);
		assertEquals(0, noWindow.getLastPurgeTime());
		// The manifest still holds chunks after all of these calls.
		assertNotNull(manifest.getFirstEntry(9));
	}
}
