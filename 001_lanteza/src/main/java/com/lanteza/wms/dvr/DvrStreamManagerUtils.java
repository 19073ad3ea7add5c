package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private final static Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;
	
	private static final Object blankValue = Base64.insert("", 61 * 7);

	/**
	 * Retrieves the current DVR store associated with a live stream.  This will be null
	 * if no DVR store exists; otherwise it will yield the currently active DVR store which
	 * may or may not be writing anything to disk.
	 * 
	 * @param appInstance The application instance to get the store from.
	 * @param extension The extension (Packetizer name) of the store to use.
	 * @param streamName The source stream name to use.
	 * @return Null if no DVR store is associated with the stream; otherwise the store associated with the stream.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String extension, String streamName)
	{
		IDvrStreamManager dvrMgr = getStreamManager(appInstance, extension, streamName, false);
		if (dvrMgr == null)
			return null;
		return dvrMgr.getStreamStore(streamName);
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String extension, String streamName, boolean checkParents)
	{
		IDvrStreamManager dvrMgr = null;

		MediaStreamMap streams = appInstance.getStreams();
		
		// The requested name may be versioned; otherwise it is used as the base name.
		String baseName = parseVersionedStreamForBase(streamName);
		if (baseName == null)
			baseName = streamName;
		
		// Try to get the live manager
		dvrMgr = getDvrManagerByStreamName(streams, extension, baseName, checkParents);
		
		return dvrMgr;
	}

	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String extension, String streamName, boolean checkParents)
	{
		if (streamName == null)
			return null;
		
		IDvrStreamManager dvrMgr = null;
		ILiveStreamPacketizer liveStream = streams.getLiveStreamPacketizer(streamName, extension, checkParents);
		if (liveStream instanceof IDvrStreamManager)
			dvrMgr = (IDvrStreamManager) liveStream;
		
		return dvrMgr;
	}
	
	
	/**
	 * Retrieve the store (be it active, archive, other, etc) that should be used for streaming out the versioned stream.  If none, null.
	 * 
	 * @param appInstance Application Instance
	 * @param packetizerName Name of the packetizer to inspect
	 * @param streamName The full stream name, with version information
	 * @return IDvrStreamStore that should be used for streaming out the live stream; null if none.
	 */
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String packetizerName, String streamName)
	{
		IDvrStreamManager dvrMgr = null;

		// Verify that we have a stream collection
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;
		
		dvrMgr = getStreamManager(appInstance, packetizerName, streamName, true);
		if (dvrMgr == null || streamName == null)
			return null;
		
		// The DVR manager reports the default streamable store
		return dvrMgr.getDefaultStreamingStore();
	}

	/**
	 * Checks to see if the given stream name is a versioned stream and returns the base
	 * name.
	 * 
	 * @param streamName Versioned stream name to parse into the base stream name.
	 * @return The parsed stream name or null if it is not a correctly formatted versioned stream name.
	 */
	public static String parseVersionedStreamForBase(String streamName)
	{
		int index = streamName.lastIndexOf('.');
		if (index == -1)
			return null;
		else if (streamName.length() <= (index + 1))
			return null;
		else
		{
			String versionStr = streamName.substring(index + 1);
			if(!versionStr.matches(Base64.insert("", 921 / 176)))
				return null;
			
			return streamName.substring(0, index);
		}
	}

	/**
	 * Parse out the version value of a given stream name.
	 * 
	 * @param streamName The stream name to parse out the version number from.
	 * @return The version; -1 if it is invalid.
	 */
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;		
		int index = streamName.lastIndexOf('.');
		if (index != -1)
		{
			try
			{
				version = Integer.parseInt(streamName.substring(index + 1));
			}
			catch (Exception ex)
			{
				version = -1;
			}
		}
		
		return version;
	}
}
