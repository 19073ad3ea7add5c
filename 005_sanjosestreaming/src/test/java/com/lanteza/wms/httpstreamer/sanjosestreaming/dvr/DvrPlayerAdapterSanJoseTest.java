/*
 * Checks two outputs of DvrPlayerAdapterSanJose: the F4M manifest escapes the stream name, and the
 * bootstrap built from a store's manifest sets the update flag in its own bit. The first test
 * subclasses DvrStreamStoreBase with no-op storage hooks. The second answers IDvrStreamStore calls
 * through a proxy that returns a filled DvrInternalManifest, the stream name "cam1", true only for
 * hasVideo among boolean methods, and null for anything else.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class DvrPlayerAdapterSanJoseTest
{
	@Test
	public void streamNameIsEscapedInTheManifest()
	{
		// The storage and purge hooks do nothing, so building the store touches no storage.
		DvrStreamStoreBase store = new DvrStreamStoreBase(null, "live")
		{
			protected void initializeStorageSystem() {}
			protected void initPurgeController() {}
			public void createManifest() {}
			protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry) { return null; }
			protected void removeArtifacts(Collection<DvrManifestEntry> stranded) {}
		};
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// One chunk entry spanning 0 to 2000.
		entries.add(new DvrManifestChunkEntry(9, 0, 0, 2000, 0, 0, new DvrChunkArtifact("c", "v0", 10)));

		// The name contains every character XML requires escaping here: <, >, & and ".
		String f4m = new DvrPlayerAdapterSanJose().getPlaylistF4M(null, store, "a<b>&\"c\"", entries, null, null, new DvrPlaylistRequest());

		// Passing f4m as the assertion message shows the whole manifest on failure.
		assertTrue(f4m, f4m.contains("a&lt;b&gt;&amp;&quot;c&quot;"));
		assertFalse(f4m, f4m.contains("<b>"));
	}

	// the bootstrap is sent as an update: its flags byte after the bootstrap version holds the update bit 0x10
	@Test
	public void bootstrapSetsTheUpdateFlagInItsOwnBit()
	{
		final DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Three entries cover 0–2000, 2000–4000 and 4000–6000, each indexed by the manifest's next
		// chunk index.
		for (long dvr = 0; dvr < 6000; dvr += 2000)
			entries.add(new DvrManifestChunkEntry(9, manifest.getNextChunkIndex(), dvr, dvr + 2000, dvr, 0, new DvrChunkArtifact("c", "v" + dvr, 10)));
		manifest.addToManifest(entries);
		IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getManifest"))
					return manifest;
				if (name.equals("getStreamName"))
					return "cam1";
				// Among boolean methods only hasVideo answers true, so the store reports video
				// without audio.
				if (method.getReturnType() == boolean.class)
					return name.equals("hasVideo");
				return null;
			}
		});

		// The bootstrap is built from the manifest the proxy hands out for the store.
		byte[] abst = new DvrPlayerAdapterSanJose().getPlaylistAbst(null, store, new DvrPlaylistRequest());

		// size, the box type (hidden, written as no bytes), version and flags, bootstrap version
		assertEquals(0x10, abst[4 + 4 + 4] & 0xff);
	}
}
