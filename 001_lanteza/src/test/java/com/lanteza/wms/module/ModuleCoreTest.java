/*
 * Checks that getStreamLength, given a mixed array of names, inits one media reader per name.
 * NamesReader records the name passed to init instead of opening anything. It is the only reader
 * def, served by a vhost proxy that answers getMediaReaders and getStreamTypes itself and forwards
 * every other call to a real test vhost on a temporary folder. The After hook empties the static
 * sinfo map the test fills.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationLifeCycleTest;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleCoreTest
{
	// a media reader that notes the names it is asked to probe
	public static class NamesReader extends MediaReaderMP3
	{
		/**
		 * Static, because the module creates readers itself by class name; the test clears it
		 * before the call.
		 */
		static final List<String> names = new ArrayList<String>();

		/**
		 * Records the name only; the reader stays unopened.
		 */
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
		{
			names.add(mediaName);
		}

		public void close()
		{
		}
	}

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void clear()
	{
		// sinfo is static, so its entry must not leak into later tests.
		MediaStreamBase.sinfo.clear();
	}

	@Test
	public void eachNameOfAListIsProbedForItsLength()
	{
		// what a decoded licence would leave in sinfo (tests only)
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));
		// the default stream extension is a hidden string: the reader is found under ""
		final MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("", new MediaReaderItem("names", NamesReader.class.getName()));
		final StreamList streamTypes = new StreamList();
		final IVHost home = ApplicationLifeCycleTest.vhost(this.home.getRoot());
		// Any method other than the two overrides is invoked on the real vhost, so the Application
		// below gets working paths under the temporary folder.
		final IVHost vhost = (IVHost) Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] { IVHost.class },
			(proxy, method, args) -> method.getName().equals("getMediaReaders") ? readers
				: method.getName().equals("getStreamTypes") ? streamTypes : method.invoke(home, args));
		final IApplicationInstance appInstance = new Application("v6app", vhost).getAppInstance("_definst_");
		// Answers only getAppInstance and getVHost; every other call returns null.
		IClient client = (IClient) Proxy.newProxyInstance(IClient.class.getClassLoader(), new Class<?>[] { IClient.class },
			(proxy, method, args) -> method.getName().equals("getAppInstance") ? appInstance
				: method.getName().equals("getVHost") ? vhost : null);

		AMFDataMixedArray streamNames = new AMFDataMixedArray();
		streamNames.put("0", "first");
		streamNames.put("1", "second");
		// Call layout: method name, transaction id, an empty third item, then the arguments; the
		// mixed array, keyed 0 and 1, is the first argument.
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("getStreamLength"));
		params.add(new AMFDataItem(0.0));
		params.add(new AMFDataItem());
		params.add(streamNames);
		NamesReader.names.clear();
		ModuleCore.getStreamLength(client, null, params);

		// The string comparison also checks order: first is probed before second.
		assertEquals("[first, second]", NamesReader.names.toString());
	}
}
