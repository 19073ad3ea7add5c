/*
 * Checks that a DVR manifest built at an origin survives the trip to an edge. Each holder is
 * serialized to header bytes, parsed back, and handed to an edge DvrLiveStreamManager the way the
 * repeater receiver dispatches by holder type. The edge manager runs over dynamic proxies that
 * answer only by method name. Holders go out in a fixed order: the initial manifest, its entries
 * per id, the end marker, then a purge. The assertions read the edge store to confirm that its
 * chunk list, the removed entry and the time map match the origin.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DvrRepeaterManifestTransferTest
{
	/**
	 * Only the header region (getHoffset for getHlen bytes) is copied, so everything the holder
	 * carries must fit in that region for deserialize to rebuild it. The copy starts at index 0
	 * whatever the sender's offset, so deserialize always gets offset 0 and the array length.
	 */
	private static DvrRepeaterHolder sendAndReceive(DvrRepeaterHolder holder)
	{
		DvrRepeaterHolderSerialized sent = holder.serialize(null);
		byte[] wire = new byte[sent.getHlen()];
		System.arraycopy(sent.getHeader(), sent.getHoffset(), wire, 0, sent.getHlen());
		return DvrRepeaterHolder.deserialize(wire, 0, wire.length);
	}

	/**
	 * Methods are looked up by name only, so overloads share one answer and arguments are ignored.
	 * An unlisted method returns false, 0 or 0L for a boolean, int or long return, and null for
	 * anything else, so an unlisted method with another primitive return type would fail when that
	 * null is unboxed.
	 */
	private static Object proxy(Class<?> type, final Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// The map is read on every call, so entries put after the proxy is made are still
				// seen.
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> rt = method.getReturnType();
				return rt == boolean.class ? Boolean.FALSE : rt == int.class ? (Object)Integer.valueOf(0) : rt == long.class ? (Object)Long.valueOf(0) : null;
			}
		});
	}

	/** the edge: a DVR manager of an application with no DVR store, so its stores are repeater stores */
	private static DvrLiveStreamManager edgeManager()
	{
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getLiveStreamPacketizerList", new LiveStreamPacketizerList());
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", proxy(IVHost.class, vhostAnswers));
		appAnswers.put("getDvrProperties", new WMSProperties());
		appAnswers.put("getContextStr", "live/_definst_");
		appAnswers.put("getModFunctions", new ModuleFunctions());
		// getApplication returns a second proxy over the same appAnswers map, so the application
		// and its instance give identical answers by name.
		appAnswers.put("getApplication", proxy(IApplication.class, appAnswers));
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, appAnswers);
		// This is put only after the instance exists because the context is built from it; the
		// proxies read the map lazily, so init below still finds it.
		appAnswers.put("getDvrApplicationContext", new DvrApplicationContext(appInstance));
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		// Init runs with no DVR store in the properties; the assertions expect the manifest calls
		// below to leave a store under s.0 that is also the default streaming store.
		manager.init("s", "dvrchunkstreaming", appInstance, null);
		return manager;
	}

	@Test
	public void originManifestIsRebuiltAtTheEdge()
	{
		// origin: a named time map record and four video chunks, sent as the origin's manager sends a manifest
		DvrInternalManifest origin = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// DVR time 0 starts at packet time 70000 and UTC 5000000 under the name seg1; the name is
		// checked on the edge to show that the record's fields crossed the wire.
		entries.add(new DvrManifestTimeMapEntry(origin.getNextTimeMapIndex(), 0, 0, 70000, 5000000, new TimeMapRecord(0, 70000, 5000000, "seg1")));
		// Four 2000 ms chunks on track 9, from DVR 0-2000 to 6000-8000, with packet and UTC times
		// offset by the same DVR amount and artifact paths v0 to v6000.
		for (long dvr = 0; dvr < 8000; dvr += 2000)
			entries.add(new DvrManifestChunkEntry(9, origin.getNextChunkIndex(), dvr, dvr + 2000, 70000 + dvr, 5000000 + dvr, new DvrChunkArtifact("c0", "v" + dvr, 100)));
		origin.addToManifest(entries);

		List<DvrRepeaterHolder> outgoing = new ArrayList<DvrRepeaterHolder>();
		// The first holder carries the whole origin manifest object; everything up to the end
		// marker is given 1 as its second argument.
		outgoing.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, 1, "s.0", origin));
		// Entries are added id by id, 998 first and then track 9, into the holders of outgoing, so
		// the loop below sends them in list order.
		DvrRepeaterHolder.addEntriesToRepeaterHolders("s.0", 1, outgoing, origin.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders("s.0", 1, outgoing, origin.getRecordedEntries(9));
		outgoing.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, 1, "s.0"));
		// The purge covers track 9 from index 0 to 0 and goes after the end marker with 2 where
		// the others use 1. It must remove only the chunk at index 0, which spans DVR 0-2000.
		DvrManifestEntryRangeGroup purge = new DvrManifestEntryRangeGroup();
		purge.addRange(new DvrManifestEntryRange(9, 0, 0));
		outgoing.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, 2, "s.0", purge));

		// edge: apply what arrives the way DvrLiveRepeaterReceiver hands it to its manager
		DvrLiveStreamManager edgeManager = edgeManager();
		// Each holder is serialized and parsed before it is applied, so the edge sees only what
		// the bytes carry; a type not listed in the switch is skipped.
		for (DvrRepeaterHolder out : outgoing)
		{
			DvrRepeaterHolder in = sendAndReceive(out);
			assertNotNull(in);
			String name = in.getVersionedStreamName();
			switch (in.getRepeaterType())
			{
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
				edgeManager.initialManifest(name, in.getManifest());
				break;
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
				edgeManager.initialManifestEnd(name);
				break;
			case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
				edgeManager.addManifestEntries(name, in.getManifestEntries());
				break;
			case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
				edgeManager.purgeManifestEntries(name, in.getEntryRanges());
				break;
			}
		}

		IDvrStreamStore edgeStore = edgeManager.getStreamStore("s.0");
		assertNotNull(edgeStore);
		// The store found under the versioned name must also be the one the manager streams from
		// by default.
		assertEquals(edgeStore, edgeManager.getDefaultStreamingStore());
		IDvrManifest edge = edgeStore.getManifest();
		// Index 0 was purged, which leaves chunks 1 to 3: three entries, the last one starting at
		// 6000.
		assertNull(edge.getRecordedEntryByIndex(9, 0));
		assertEquals(3, edge.getRecordedEntries(9).size());
		DvrManifestChunkEntry last = (DvrManifestChunkEntry)edge.getLastRecordedEntry(9);
		assertEquals(6000, last.getStartTimecode());
		assertEquals(8000, last.getStopTimecode());
		// Only the last five characters are compared because the edge store may give the artifact
		// a longer path; the origin's v6000 must end it.
		assertEquals("v6000", last.getDvrArtifact().getPath().substring(last.getDvrArtifact().getPath().length() - 5));
		assertEquals("seg1", edge.getTimeMap().getTimeMap().get(0).name);
		// Packet time 75000 is 5000 ms into the segment that starts at packet 70000. Both maps
		// must convert it to the same DVR time, which shows that the record's packet and DVR
		// anchors arrived intact.
		assertEquals(origin.getTimeMap().toDvr(75000, IDvrConstants.DvrTimeScale.PACKET_TIME), edge.getTimeMap().toDvr(75000, IDvrConstants.DvrTimeScale.PACKET_TIME));
	}
}
