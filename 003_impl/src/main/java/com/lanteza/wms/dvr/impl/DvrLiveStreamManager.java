/*
 * Live-stream DVR manager that runs the base init and then loads archived recordings when the
 * stream has storage. The same hasStorage flag chooses the stream store it builds: a recordable
 * store with storage, a repeater store without.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager
    extends DvrStreamManagerBase
    implements IDvrStreamManager
{

	/**
	 * Class whose logger receives this manager's warnings.
	 */
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
	public void init(String streamName, String streamStoragePathStub, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, streamStoragePathStub, appInstance, packetizerItem);
		// init calls loadRecordings only when hasStorage is set, so the guard inside
		// loadRecordings comes into play only when the method is called directly.
		if (hasStorage)
			loadRecordings();
	}
	
	/**
	 *  Load any existing recordings discoverable by the IDvrRecordingsLoader
	 */
	public void loadRecordings()
	{
		if(!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(901 / 254, ""), Base64.insert("", 123 + 9), getContextStr()));
			// Without storage there is nothing to load, so the method returns right after the
			// warning.
			return;
		}
		// The loader class named by the inherited dvrRecordingsLoaderClass is built through the
		// factory; if the factory returns null, loading is skipped without a message.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if(loader != null)
			loader.loadArchivedRecordings();
	}

	
	/**
	 *  Constructs the correct IDvrStreamStore based on {@link #hasStorage}
	 */
	protected IDvrStreamStore constructStreamStore(String version)
	{
		// The version is passed unchanged to whichever store is built.
		if(hasStorage)
			return new DvrRecordableStreamStore(this, version);
		else
			return new DvrRepeaterStreamStore(this, version);
	}
	
	@Override
	public String toString()
	{
		// After the leading string argument, the format receives the fields in a fixed order, so
		// any change to the format string must keep that order.
		return String.format(Base64.insert("", 1412 / 220), FileChunk.valueOf(63 + 84, ""),
									 streamName,
									 streamingStore,
									 recordingStore,
									 hasStorage,
									 isRepeater,
									 isRecorder,
									 streams,
									 nextVersion);
	}
	
}
