/*
 * Holds the shared state of media list readers. Subclasses open by stream name and query string,
 * report whether they are open, and build a MediaList. For this they use the application instance,
 * stream, base path, split media name and extension, list name and HTTP session that init stores,
 * and the properties that setProperties sets.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Base of the readers that build a media list (the renditions of a stream) from a file.
 */
public abstract class MediaListReaderBase
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected String listName = null;
	protected IHTTPStreamerSession httpSession = null;
	/**
	 * Starts as an empty set. setProperties replaces this object with the caller's instead of
	 * filling it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected Object lock = new Object();

	/**
	 * fileName may end with the file's extension; it is then kept apart in mediaExtension.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String filePath, String fileName, String listName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = filePath;
		this.mediaName = fileName;
		this.listName = listName;
		this.httpSession = httpSession;

		// A null name skips the split. A dot at index 0 or before the last slash also does not
		// split, and mediaExtension keeps its current value. Example: "dir/clip.mp4" gives
		// mediaName "dir/clip" and extension "mp4", while "a.b/clip" stays whole.
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot > 0 && dot > fileName.lastIndexOf('/'))
		{
			this.mediaName = fileName.substring(0, dot);
			this.mediaExtension = fileName.substring(dot + 1);
		}
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public abstract void open(String streamName, String queryString);

	public abstract void close();

	public abstract boolean isOpen();

	public abstract MediaList getMediaList();
}
