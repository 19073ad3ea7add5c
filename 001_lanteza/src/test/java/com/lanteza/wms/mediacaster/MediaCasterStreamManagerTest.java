/*
 * Tests starting and stopping a stream through the media caster stream manager of an application
 * instance built on a stub vhost. The vhost's caster list names TestCaster by class name, so the
 * manager creates the caster itself. TestCaster and a listener record events into lists that the
 * test compares. Static state, the sinfo map and casterEvents, is cleared after each test so that
 * runs do not affect one another.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaCasterStreamManagerTest
{
	/**
	 * The list is static because the manager creates the caster from its class name, leaving the
	 * test no reference to it; entries appear in call order.
	 */
	static final List<String> casterEvents = new ArrayList<String>();

	// the media caster class named in the vhost's definition (the real ones connect to a source in init)
	public static class TestCaster extends MediaCaster
	{
		/**
		 * Records the init only after the parent's init returns.
		 */
		public void init(MediaCasterStreamItem item, MediaCasterItem def, com.lanteza.wms.application.IApplicationInstance appInstance, String id, String ext)
		{
			super.init(item, def, appInstance, id, ext);
			casterEvents.add("init " + id);
		}

		/**
		 * Records the shutdown and does nothing more; the parent's shutdown is not called.
		 */
		public void shutdown(boolean restart)
		{
			casterEvents.add("shutdown " + getMediaCasterId());
		}

		/**
		 * This hook and the ones below do nothing, so the caster does no work beyond what it
		 * records.
		 */
		public void resetStreamTimecodes()
		{
		}

		public void registerPlayer(IMediaStreamPlay player)
		{
		}

		public void unregisterPlayer(IMediaStreamPlay player)
		{
		}

		public void sessionOpened(org.apache.mina.common.IoSession session)
		{
		}

		public void sessionClosed(org.apache.mina.common.IoSession session)
		{
		}
	}

	/**
	 * Its root serves as the vhost's home path and is fresh for each test.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void clear()
	{
		// Both are static, so clearing them keeps one test's state from reaching the next.
		MediaStreamBase.sinfo.clear();
		casterEvents.clear();
	}

	private IVHost vhost(final MediaCasterList mediaCasters)
	{
		// One lock is made per stub, so every getApplicationLock call returns the same lock.
		final WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
		// A separator is appended so the home path ends with one.
		final String homePath = home.getRoot().getPath() + File.separator;
		return (IVHost) Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] { IVHost.class },
			(proxy, method, args) -> {
				if (method.getName().equals("getApplicationLock"))
					return lock;
				if (method.getName().equals("getHomePath"))
					return homePath;
				if (method.getName().equals("getMediaCasterList"))
					return mediaCasters;
				if (method.getName().equals("getName"))
					return "v11";
				Class<?> type = method.getReturnType();
				// Any other method returns false, 0 or 0L for those primitive types and null
				// otherwise.
				return type == int.class ? Integer.valueOf(0) : type == long.class ? Long.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
			});
	}

	@Test
	public void streamIsStartedOnceAndStoppedByName()
	{
		// what a decoded licence would leave in sinfo (tests only)
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));
		MediaCasterList mediaCasters = new MediaCasterList();
		// The definition maps the name testcaster to TestCaster's class name, which is what
		// startStream builds a caster from.
		mediaCasters.getMediaCasterDefs().put("testcaster", new MediaCasterItem("testcaster", "live", TestCaster.class.getName()));
		// The default instance of a new application on the stub vhost; the manager works on its
		// media caster stream map.
		ApplicationInstance appInstance = (ApplicationInstance) new Application("mcapp", vhost(mediaCasters)).getAppInstance("_definst_");

		final List<String> told = new ArrayList<String>();
		// Records create and destroy events by caster id, so they can be compared with the
		// caster's own log.
		appInstance.addMediaCasterListener(new IMediaCasterNotify()
		{
			public void onMediaCasterCreate(IMediaCaster mediaCaster)
			{
				told.add("create " + mediaCaster.getMediaCasterId());
			}

			public void onMediaCasterDestroy(IMediaCaster mediaCaster)
			{
				told.add("destroy " + mediaCaster.getMediaCasterId());
			}

			public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
			{
			}

			public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
			{
			}

			public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
			{
			}
		});

		MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();
		MediaCasterStreamManager manager = streamMap.getStreamManager();
		// There is no caster definition under that name, so nothing starts.
		assertFalse(manager.startStream("camera", "nosuchcaster"));
		assertTrue(manager.startStream("camera", "testcaster"));
		assertFalse(manager.startStream("camera", "testcaster")); // already started: the second hold is let go
		assertTrue(manager.streamExists("camera"));
		// After both starts, the stream's caster holds one lock count.
		assertEquals(1, streamMap.getMediaCaster("camera").getLockCount());
		assertEquals("[camera]", manager.getStreamList().toString());

		// The first stop removes the stream, so a second stop finds nothing to stop.
		assertTrue(manager.stopStream("camera"));
		assertFalse(manager.stopStream("camera"));
		assertFalse(manager.streamExists("camera"));
		assertEquals(0, streamMap.getMediaCasterCount());
		// The caster was built once and shut down once, and the listener saw one create and one
		// destroy, in that order.
		assertEquals("[init camera, shutdown camera]", casterEvents.toString());
		assertEquals("[create camera, destroy camera]", told.toString());
	}
}
