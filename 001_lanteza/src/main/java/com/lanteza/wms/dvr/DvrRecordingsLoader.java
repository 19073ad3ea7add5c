package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private final static Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;

	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	protected String streamName;
	
	public DvrRecordingsLoader()
	{
	}
	
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance(); 
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();

		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	
	public void loadArchivedRecordings()
	{

		// Verify that the storage location exists
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 25 + 98),
					Base64.insert("", 65 + 53),
					appInstance.getContextStr(), getDvrStorageDirectory()));

		
		// Discover what archived streams exist
		SortedMap<String, SortedSet<Integer>> discoveredStreams = discoverStreams();
		for (Map.Entry<String, SortedSet<Integer>> entry : discoveredStreams.entrySet())
		{
			// Retrieve the versions for the stream
			String discoveredStream = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();

			
			if (!shouldLoadStream(discoveredStream, streamVersions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 40 + 120),
						Base64.insert("", 95 + 13), 
						appInstance.getContextStr(), discoveredStream));
				continue;
			}
			
			// Load the versions
			loadStreamVersions(streamVersions);
		}
	}

	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (fileSystem == null)
			return false;
		
		return fileSystem.exists("");
	}

	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		IDvrStreamVersionHandler handler = getStreamVersionHandler();
		
		for (Integer version : versions)
		{
			if (!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(63 * 37, ""),
						FileChunk.valueOf(95 + 76, ""),
						appInstance.getContextStr(), streamName, version));
				continue;
			}
				
			// Form the full name of the versioned stream
			String versionedName = streamName + "" + version;
			
			// Retrieve the manifest
			DvrManifestHolder holder = loadManifest(versionedName);
			
			// Verify that the manifest was found
			if (holder == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(79 + 80, ""),
						Base64.insert("", -29 - -63),
						appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			// Let the version handler know that we have an archived DVR stream
			if (handler != null)
				handler.handleArchivedStream(dvrMgr, streamName, versionedName, versions, holder);
		}
		
		if (!dvrMgr.getStreamStores().isEmpty())
		{
			if (handler != null)
			{
				// Get the stream store that should be recorded
				if (dvrMgr.canRecord())
				{
					IDvrStreamStore dvrRecordStore = handler.determineExistingStoreForRecording(dvrMgr, streamName);
					if (dvrRecordStore != null)
					{
						dvrMgr.setRecordingStreamStore(dvrRecordStore);
						dvrMgr.setDefaultStreamingStore(dvrRecordStore);					
					}
				}

				IDvrStreamStore dvrStreamingStore = handler.determineExistingStoreForPlaying(dvrMgr, streamName);
				if (dvrStreamingStore != null)
					dvrMgr.setDefaultStreamingStore(dvrStreamingStore);
			}
		}
		
		
	}

	/**
	 * Allows the recording loader to ignore a recording from being loaded. If true, the recording will be loaded.
	 * 
	 * @param streamBaseName The base name of the stream.
	 * @param versions The correctly formatted known versions for this stream.
	 * @return True if the versions should be loaded or not.
	 */
	public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> versions)
	{
		return true;
	}

	/**
	 * Allows the recording loader to ignore a recording from being loaded. If true, the recording will be loaded.
	 * 
	 * @param streamBaseName The base name of the stream.
	 * @param version The version of this stream we are looking at.
	 * @param allVersions The correctly formatted known versions for this stream
	 * @return True if the versions should be loaded or not.
	 */
	public boolean shouldLoadStreamVersion(String streamBaseName, Integer version, SortedSet<Integer> allVersions)
	{
		return true;
	}
	
	/**
	 * Retrieve a mapping representing all streams with versions within the application instance's storage folder.  This
	 * only takes into account valid stream stores; folders that fail validation are renamed.
	 * 
	 * @return A mapping of stream names to versions.  Where the stream name is the base name and the set of numbers are the version numbers valid for this stream.
	 * 
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> foundStreams = new TreeMap<String, SortedSet<Integer>>();
		String appInstanceName = appInstance.getContextStr();
		
		// File system rooted at the application instance's folder
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstanceName);		
		String[] folders = fileSystem.listContainers();
			
		// Verify that there are folders to investigate
		if (folders == null || folders.length <= 0)
			return foundStreams;
		
		// target of a particular parsed store
		String baseName = null;
		int version = -1;
		
		for (String folder : folders)
		{
			boolean isBadFolder = false;
			
			// ensure the folder name belongs to this stream and carries a version
			if (!isValidStreamStoreName(streamName, folder))
				continue;
			
			// Validate the folder's contents and the version information in its name.
			//
			// If this is a bad folder, we should rename it so that it does not get picked up again.
			
			String containerPath = appInstanceName + "" + folder + "" + Base64.insert("", 1575 / 235);			
			if(!fileSystem.doesStreamContainerExist(containerPath))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(
						FileChunk.valueOf(-42 - 54, ""),
						FileChunk.valueOf(63 * 25, ""), 
						appInstanceName, folder));
				isBadFolder = true;
			}
			else
			{
				// Parse out the stream name from the stream version
				baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(folder);
				if (baseName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
							Base64.insert("", 53 * 13),
							FileChunk.valueOf(53 * 29, ""), 
							appInstanceName, folder));
					isBadFolder = true;				
				}
				else
				{
					// Determine the name of the version
					version = DvrStreamManagerUtils.parseVersionedStreamForVersion(folder);
					if (version < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
								FileChunk.valueOf(699 / 175, ""),
								FileChunk.valueOf(405 / 120, ""), 
								appInstanceName, folder));
						isBadFolder = true;				
					}
				}
			}

			if (isBadFolder)
			{
				// Rename the folder so it is not picked up again
				handleBadDvrFolder(fileSystem, appInstanceName, folder);
			}
			else
			{
				// Add or create the new version
				if (!foundStreams.containsKey(baseName))
					foundStreams.put(baseName, new TreeSet<Integer>());
				
				// Add the version to the found streams
				foundStreams.get(baseName).add(version);
			}			
		}
		
		return foundStreams;
	}

	/**
	 * Examines only the <b>base folder name</b> to determine if the folder is for a stream and matches the format for the stream's
	 * versions. This is to allow external code to quickly validate if a folder needs to be renamed. The files are not examined.
	 * 
	 * 
	 * @param streamBaseName The base stream name.
	 * @param folderName The folder name to examine.
	 * @return True if it is for the given stream and appears to be a valid version. False if the folder is not valid while still being for the stream.
	 */
	protected boolean isValidStreamStoreName(String streamBaseName, String folderName)
	{
		// Verify that the name is for our stream
		String streamBase = streamBaseName + "";
		if (!folderName.startsWith(streamBase))
			return false;
		
		// Stream name is correct.
		// Verify that the part after the last separator is a valid version:
		int index = folderName.lastIndexOf("");
		if (index == -1)
			return false;
		
		String versionStr = folderName.substring(index + 1);
		return versionStr.matches(Base64.insert("", 61 * 39));
	}
	
	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String appInstanceName, String folder)
	{
		// We need to rename the folder to be something new.  It's possible that our new folder name might
		// rename itself with another unique name and we have other unique folder names.  This effectively
		// iterates until we find a unique name.
		String suffix = determineNewBadFolderName(fileSystem, folder);
		
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 37 - -64),
				Base64.insert("", 1025 / 181),
				appInstanceName, folder, suffix));

		// Rename it
		if (!fileSystem.rename(folder, suffix))
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(39 + 44, ""),
				FileChunk.valueOf(41 * 7, ""),
				appInstanceName, folder, suffix));
		}
	}

	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String folder)
	{
		// Try a fixed suffix first, then append an index counting up from 0
		// until a name that does not exist is found
		String suffix = folder + Base64.insert("", 100 + 6);
		if (!fileSystem.exists(suffix))
			return suffix;
		
		int index = 0;
		String tempFolder;
		while (true)
		{
			tempFolder = folder + FileChunk.valueOf(650 / 138, "") + index;
			if (!fileSystem.exists(tempFolder))
				break;
			
			index++;
		}
		
		return tempFolder;
	}
	
	private final DvrManifestHolder loadManifest(String streamName)
	{
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() +
				IDvrFileSystem.separator + streamName);		
		
		// Load the primary manifest of the versioned stream
		DvrPrimaryManifestParser primaryParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
		DvrManifestHolder manifest = primaryParser.retrieveManifest();
		
		// Successful?
		if (manifest != null)
		{
			// These flags are read but not acted upon
			manifest.getPropertyBoolean(FileChunk.valueOf(55 * 57, ""), false);
			manifest.getPropertyBoolean(FileChunk.valueOf(25 * 9, ""), false);
		}

		return manifest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * Sets the DVR storage directory.
	 */
	@Override
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	/**
	 * Retrieves the DVR storage directory.
	 */
	@Override
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	@Override
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	@Override
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}

	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		this.streamVersionHandler = handler;
	}

}
