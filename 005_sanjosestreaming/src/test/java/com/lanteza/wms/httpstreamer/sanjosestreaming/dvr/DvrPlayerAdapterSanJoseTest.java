package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class DvrPlayerAdapterSanJoseTest
{
	@Test
	public void streamNameIsEscapedInTheManifest()
	{
		DvrStreamStoreBase store = new DvrStreamStoreBase(null, "live")
		{
			protected void initializeStorageSystem() {}
			protected void initPurgeController() {}
			public void createManifest() {}
			protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry) { return null; }
			protected void removeArtifacts(Collection<DvrManifestEntry> stranded) {}
		};
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestChunkEntry(9, 0, 0, 2000, 0, 0, new DvrChunkArtifact("c", "v0", 10)));

		String f4m = new DvrPlayerAdapterSanJose().getPlaylistF4M(null, store, "a<b>&\"c\"", entries, null, null, new DvrPlaylistRequest());

		assertTrue(f4m, f4m.contains("a&lt;b&gt;&amp;&quot;c&quot;"));
		assertFalse(f4m, f4m.contains("<b>"));
	}
}
