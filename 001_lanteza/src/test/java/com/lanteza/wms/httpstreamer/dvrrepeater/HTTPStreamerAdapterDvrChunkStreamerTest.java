/*
 * Calls the private loadChunks through reflection with a manager whose store returns an empty
 * DvrChunk for any index. The returned holder should have one block per requested type, each block
 * keeping the type at its position in the list.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	@Test
	public void loadedChunksKeepTheRequestedType() throws Exception
	{
		final IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrStreamStore.class },
			(proxy, method, args) -> method.getName().equals("getDvrChunkByIndex") ? new DvrChunk() : null);
		IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrStreamManager.class },
			(proxy, method, args) -> method.getName().equals("getStreamStore") ? store : null);

		Method loadChunks = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("loadChunks", IDvrStreamManager.class, String.class, ArrayList.class, int.class, int.class);
		loadChunks.setAccessible(true);
		// The type list 8, 18 should give two blocks typed 8 and 18. The second block's index is
		// expected to be 4, the value passed in both int arguments.
		DvrRawChunksHolder holder = (DvrRawChunksHolder)loadChunks.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), manager, "stream", new ArrayList<Integer>(Arrays.asList(8, 18)), 4, 4);

		assertEquals(2, holder.getNumberChunks());
		assertEquals(8, holder.getBlockList().get(0).getType());
		assertEquals(18, holder.getBlockList().get(1).getType());
		assertEquals(4, holder.getBlockList().get(1).getIndex());
	}
}
