/*
 * Loads, by reflection, the reader class registered on the vhost for the extension. It opens the
 * named list through a disconnected stream of its own under the application's storage path, and
 * takes the list from the reader only if it opened. The reader is closed before returning, whether
 * or not reading succeeded.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;

public class MediaListUtils
{
	/**
	 * Reads a media list (e.g. a SMIL file) with the list reader of the media reader
	 * registered for streamExt.
	 * @return the list, or null when there is no such reader or the list can't be read
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		MediaListReaderBase reader = null;
		try
		{
			// The extension is matched lower-cased, so "SMIL" finds a "smil" entry; a null
			// extension ends in the catch and gives null.
			MediaReaderItem item = appInstance.getVHost().getMediaReaders().getMediaReaderDef(streamExt.toLowerCase());
			if (item == null || item.getBaseClass() == null)
				return null;

			// A registered class that is not a MediaListReaderBase fails the cast, which is caught
			// and gives null.
			reader = (MediaListReaderBase) Class.forName(item.getBaseClass()).getDeclaredConstructor().newInstance();
			reader.setProperties(item.getProperties());
			// the list file is read through a stream of its own, as the media readers are
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(appInstance.getStreams(), 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, "", 0, -1, 1);
			reader.init(appInstance, stream, appInstance.getStreamStoragePath(), streamName, streamName, httpSession);
			reader.open(streamName, null);
			if (reader.isOpen())
				mediaList = reader.getMediaList();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList[" + streamExt + ":" + streamName + "]: " + e.toString());
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		// The list was taken from the reader before the reader was closed.
		return mediaList;
	}
}
