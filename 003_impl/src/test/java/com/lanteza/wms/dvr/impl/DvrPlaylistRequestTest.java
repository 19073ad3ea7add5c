/*
 * Checks the start-duration playlist delegate against a store faked with a dynamic proxy around an
 * in-memory manifest. The video chunks start later than the audio, so the test shows that the
 * playlist range follows the video.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DvrPlaylistRequestTest
{
	/** a store holding 2 s video chunks from 4 s to 12 s of DVR time, and audio from 0 s */
	private static IDvrStreamStore store(final boolean live)
	{
		final DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Four video chunks: 4000 to 6000, 6000 to 8000, 8000 to 10000 and 10000 to 12000.
		for (long dvr = 4000; dvr < 12000; dvr += 2000)
			entries.add(new DvrManifestChunkEntry(9, manifest.getNextChunkIndex(), dvr, dvr + 2000, dvr, 0, new DvrChunkArtifact("c", "v" + dvr, 10)));
		// One audio chunk from 0 to 2000, earlier than all the video.
		entries.add(new DvrManifestChunkEntry(8, manifest.getNextChunkIndex(), 0, 2000, 0, 0, new DvrChunkArtifact("c", "a0", 10)));
		manifest.addToManifest(entries);
		// Every other store method returns null, so calling one with a primitive return type would
		// throw a NullPointerException.
		return (IDvrStreamStore)Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getManifest"))
					return manifest;
				if (name.equals("isLive"))
					return live;
				if (name.equals("hasVideo") || name.equals("hasAudio"))
					return true;
				return null;
			}
		});
	}

	// a recorded store is played from its first to its last video chunk; a live one has no end
	@Test
	public void playlistSpansTheRecordedVideoOrStaysOpenWhileLive()
	{
		DvrStartDurationPlaylistRequestDelegate delegate = new DvrStartDurationPlaylistRequestDelegate();

		DvrPlaylistRequest recorded = delegate.getDvrPlaylistRequest(null, store(false), new HashMap<String, String>());
		// The start is 4000, not the audio's 0, and the end is 12000, the end of the last video
		// chunk.
		assertEquals(4000, recorded.getPlaylistStart());
		assertEquals(12000, recorded.getPlaylistEnd());

		DvrPlaylistRequest live = delegate.getDvrPlaylistRequest(null, store(true), new HashMap<String, String>());
		assertEquals(4000, live.getPlaylistStart());
		assertFalse(live.hasSpecifiedEnd());
	}
}
