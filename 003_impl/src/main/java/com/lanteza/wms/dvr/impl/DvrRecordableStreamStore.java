/*
 * Stream store that both records and plays back, adding four things to DvrStreamStoreBase. An
 * interceptor delegate, created in init from a configured class name, can refuse each set of
 * chunks before the base stores them. Storage setup is lazy: file system and manifest writer are
 * created once under a per-stream container path built in the constructor. Recording stops once
 * its length passes the configured maximum by more than 10 percent, and removeArtifacts deletes
 * chunk files and then purges the manifests of each container touched.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;

	protected boolean              storageSystemInitialized;
	protected String               streamContainer;

	/**
	 * Stays null unless init finds a configured class name; while null, every call to storeChunks
	 * goes straight to the base store.
	 */
	private IDvrChunkInterceptorDelegate interceptorDelegate = null;

	public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
	{
		super(dvrStreamManager, streamName);

		// this is a recordable store. It can record and play its recordings back
		super.canRecord = true;
		super.canPlay   = true;

		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	@Override
	public long storeChunks(int videoMsgInvoke, DvrPacketHolder videoPacket, int audioMsgInvoke, DvrPacketHolder audioPacket, int dataMsgInvoke, DvrPacketHolder dataPacket)
	{
		// When the delegate declines, -1 is returned and the base store is never called for these
		// packets.
		if (interceptorDelegate != null && !interceptorDelegate.shouldStoreChunk(videoMsgInvoke, videoPacket, audioMsgInvoke, audioPacket, dataMsgInvoke, dataPacket))
		{
			return -1;
		}

		return super.storeChunks(videoMsgInvoke, videoPacket, audioMsgInvoke, audioPacket, dataMsgInvoke, dataPacket);
	}

	@Override
	public void init()
	{
		super.init();

		// The empty default means no delegate is created.
		String interceptorDelegateClass = super.properties.getPropertyStr(FileChunk.valueOf(25 * 53, ""),"");
		if (!StringUtils.isEmpty(interceptorDelegateClass))
		{
			interceptorDelegate = DvrChunkInterceptorFactory.createInstance(this, interceptorDelegateClass);			
		}
	}



	protected void initializeStorageSystem()
	{
		if (!storageSystemInitialized)
		{
	        IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();

	        super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), 
	        													   super.dvrManager.getDvrStorageDir(), streamContainer);

	        // The manifest writer is created after the file system because it is handed that file
	        // system.
	        super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);


	        // make sure the storage system exists
			if (!super.fileSystem.doesFileSystemExist())
			{
				if (!super.fileSystem.createFileSystem())
				{
					String emsg = String.format(Base64.insert("",48 - -12), FileChunk.valueOf(-65 - 4, ""), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(loggerClass).error(emsg);
				}
			}
			// Set even when creating the file system failed, so later calls neither retry nor log
			// the error again.
			storageSystemInitialized = true;
		}
	}

	// stops the recording if the maximum recording duration has been exceeded
	protected void stopIfMaximumRecordingReached()
	{
		// Type 9 is used when the stream has video and 8 otherwise, choosing whose recorded
		// duration is measured.
		int recordingType = 8;
		if (hasVideo())
		{
			recordingType = 9;
		}

		if (super.manifest == null)
			return;

		// find the duration of the recording
		long recordedDuration   = super.manifest.getRecordedDuration(recordingType);

		// stop the recording if the predefined recording duration has been exceeded
		if (super.maxRecordingLengthSeconds > 0 && recordedDuration > (super.maxRecordingLengthSeconds*1000) * 1.10)
		{
			String msg = String.format(FileChunk.valueOf(31 * 43, ""), getContextStr(), super.maxRecordingLengthSeconds);
			WMSLoggerFactory.getLogger(loggerClass).warn(msg);
			stopRecording();
		}
	}



	protected void initPurgeController()
	{
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		String normalizedName = normalizeStreamName(streamName);
		// The container path is the application instance's context string, the file-system
		// separator and the normalized stream name, so each stream gets its own container.
		String result = appInstance.getContextStr() + IDvrFileSystem.separator + normalizedName;
		return result;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk result = null;

		DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();

		// The chunk is read back by the path stored on the manifest entry's artifact.
		result = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), chunkArtifact.getPath());
		return result;
	}

	public void createManifest()
	{
		// The manifest receives the current manifestWriter, which initializeStorageSystem sets,
		// and is marked loaded only after initialize returns.
		super.manifest =  new DvrPersistedManifest(this, super.manifestWriter);
    	super.manifest.initialize();
    	super.isManifestLoaded = true;
	}



	/**
	 * A null collection leaves results unchanged; each entry goes through addUniqueContainer.
	 */
	protected void getUniqueContainerSet(SortedSet<String> results, Collection<DvrManifestEntry> entries)
	{
		if (entries == null)
		{
			return;
		}

		for(DvrManifestEntry entry : entries)
		{
			addUniqueContainer(results, entry);
		}
	}

	/**
	 * Only chunk entries that have an artifact contribute, and the sorted set keeps each container
	 * name once.
	 */
	protected void addUniqueContainer(SortedSet<String> results, DvrManifestEntry dvrManifestEntry)
	{
		if (dvrManifestEntry == null || !(dvrManifestEntry instanceof DvrManifestChunkEntry))
		{
			return;
		}

		DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
		DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
		if (chunkArtifact != null)
		{
			results.add(chunkArtifact.container);
		}
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> manifestEntries)
	{
		// Nothing is done for a null or empty list or before a file system has been created.
		if (manifestEntries == null || manifestEntries.isEmpty() || super.fileSystem == null)
		{
			return;
		}

		// Containers are gathered before the deletes so that each container touched can have its
		// manifests purged once afterwards.
		SortedSet<String> containers = new TreeSet<String>();
		getUniqueContainerSet(containers, manifestEntries);

		for(DvrManifestEntry dvrManifestEntry : manifestEntries)
		{
			if ( dvrManifestEntry == null || !(dvrManifestEntry instanceof DvrManifestChunkEntry))
			{
				continue;
			}

			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
			DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
			super.fileSystem.delete(chunkArtifact.getPath());
		}

		// Runs once after all deletes, with the sorted, duplicate-free container names.
		super.manifestWriter.purgeIndividualManifests(containers);
	}
}
