/*
 * Builds a DvrRecordableStreamStore on proxy manager and application-instance objects that return
 * null for nearly everything, then starts recording. It checks that storeChunks returns -1 when
 * the length passed with the video holder is 6000 against 2000 for the audio holder.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class DvrStreamStoreBaseTest
{
	// a video chunk far longer than its audio chunk is refused, as an audio chunk far longer than its video chunk is
	@Test
	public void chunkWithVideoFarLongerThanAudioIsNotStored()
	{
		final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return null;
			}
		});
		IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(IDvrStreamManager.class.getClassLoader(), new Class<?>[] {IDvrStreamManager.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getApplicationInstance") ? appInstance : null;
			}
		});
		DvrRecordableStreamStore store = new DvrRecordableStreamStore(manager, "cam1");
		// Recording is started first, so storeChunks is called on a store that is recording.
		store.startRecording();

		// The holders carry no packets; only the two lengths differ, 6000 being three times 2000.
		assertEquals(-1, store.storeChunks(6000, new DvrPacketHolder(), 2000, new DvrPacketHolder(), 0, null));
	}
}
