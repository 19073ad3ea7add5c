/*
 * Drives one server-side stream through create, publish, feed, unpublish and close. createStream
 * takes a fresh index from the instance's stream map and keeps the stream until close removes it.
 * publish names the stream and starts publishing, dropping any earlier name first. The add methods
 * stamp each packet's timecode and size and start it before the payload goes in, all under the
 * stream's monitor, and track the highest timecode seen. Feeding needs a created stream: the
 * stream field is null before createStream and after close.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

/**
 * Publishes a stream from the server side: creates a client-less stream of the application
 * instance's stream type and feeds it audio, video and data messages as a publishing client would.
 */
public class Publisher
{
	private IApplicationInstance appInstance = null;
	private IMediaStream stream = null;
	private String streamType = null;
	private String fileExtension = null;
	private String publishName = null;
	/**
	 * Index of the stream in the map, -1 until createStream; close needs it to remove the entry.
	 */
	private int src = -1;
	/**
	 * Highest timecode fed so far across audio, video and data; only ever raised, and unpublish
	 * does not reset it.
	 */
	private long maxTimecode = 0;

	public Publisher(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// The stream type defaults to the instance's; setStreamType only takes effect if called
		// before the stream is created.
		this.streamType = appInstance.getStreamType();
	}

	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		if (appInstance == null)
			return null;
		return new Publisher(appInstance);
	}

	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		// A null vhost or an unknown application name logs and returns null; a null app instance
		// then returns null from the other factory.
		IApplication application = vhost == null ? null : vhost.getApplication(appName);
		if (application == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error("Publisher.createInstance: application not found: " + appName);
			return null;
		}
		return createInstance(application.getAppInstance(appInstanceName));
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public long getMaxTimecode()
	{
		return maxTimecode;
	}

	/**
	 * Creates the stream (once) in the application instance's stream map.
	 */
	public IMediaStream createStream()
	{
		if (stream == null)
		{
			MediaStreamMap streams = appInstance.getStreams();
			src = streams.getNextStreamIndex();
			stream = streams.getStreamClientless(src, streamType);
			// If the map cannot build a stream of this type, the index is released again and the
			// next call retries.
			if (stream == null)
				streams.removeStream(src);
		}
		return stream;
	}

	/**
	 * Publishes the stream under name; null ends publishing.
	 */
	public void publish(String name)
	{
		if (name == null)
		{
			unpublish();
			return;
		}

		// Publishing a new name while published first unpublishes the old one, so the old name
		// stops resolving, as PublisherTest checks with "server" and "renamed".
		if (publishName != null)
			unpublish();

		if (createStream() == null)
			return;

		// Setup happens under the stream's monitor, which the packet methods also take, so no
		// packet starts while the stream is half set up.
		synchronized(stream)
		{
			stream.setOpen(true);
			stream.setRecord(false);
			stream.setName(name);
			if (fileExtension != null)
				stream.setExt(fileExtension);
			publishName = name;
			stream.startPublishing();
		}
		// Listeners are told after the lock is released.
		appInstance.getStreams().notifyPlayPublish(stream);
		stream.notifyActionPublish(name, false, false);
	}

	public void unpublish()
	{
		if (stream == null || publishName == null)
			return;

		// publishName is cleared before anything else, so a repeated unpublish returns at the
		// guard.
		String name = publishName;
		publishName = null;
		synchronized(stream)
		{
			stream.publish();
			stream.stopPublishing();
		}
		MediaStreamMap streams = appInstance.getStreams();
		streams.notifyPlayUnpublish(stream);
		stream.notifyActionUnPublish(name, false, false);
		// Releasing the name last makes getStream(name) return null afterwards.
		streams.clearStreamName(name, stream);
	}

	/**
	 * Ends publishing and removes the stream.
	 */
	public void close()
	{
		// The stream and its index are released only after unpublishing; a second close does
		// nothing since stream is then null.
		unpublish();
		if (stream != null)
		{
			stream.close();
			appInstance.getStreams().removeStream(src);
			stream = null;
		}
	}

	/**
	 * Example: timecodes 40, 80, 60 leave maxTimecode at 80.
	 */
	private final void touchTimecode(long timecode)
	{
		if (timecode > maxTimecode)
			maxTimecode = timecode;
	}

	/**
	 * Starts an audio packet of size bytes; the payload can then follow in several pieces through
	 * addAudioDataInc until size bytes have arrived.
	 */
	public void startAudioData(int size, long timecode)
	{
		synchronized(stream)
		{
			touchTimecode(timecode);
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
		}
	}

	/**
	 * Takes no lock: the packet must already be started with startAudioData, and the caller keeps
	 * other threads from feeding between pieces.
	 */
	public void addAudioDataInc(byte[] data, int offset, int len)
	{
		stream.addAudioData(data, offset, len);
	}

	public void addAudioData(byte[] data, int len, long timecode)
	{
		addAudioData(data, 0, len, timecode);
	}

	/**
	 * Starts and fills a whole packet in one step; holding the lock across both keeps another
	 * thread's packet from slipping in. Java monitors are reentrant, so the nested lock in
	 * startAudioData does not block.
	 */
	public void addAudioData(byte[] data, int offset, int len, long timecode)
	{
		synchronized(stream)
		{
			startAudioData(len, timecode);
			stream.addAudioData(data, offset, len);
		}
	}

	/**
	 * Same as the audio path, for video.
	 */
	public void startVideoData(int size, long timecode)
	{
		synchronized(stream)
		{
			touchTimecode(timecode);
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
		}
	}

	public void addVideoDataInc(byte[] data, int offset, int len)
	{
		stream.addVideoData(data, offset, len);
	}

	public void addVideoData(byte[] data, int len, long timecode)
	{
		addVideoData(data, 0, len, timecode);
	}

	public void addVideoData(byte[] data, int offset, int len, long timecode)
	{
		synchronized(stream)
		{
			startVideoData(len, timecode);
			stream.addVideoData(data, offset, len);
		}
	}

	/**
	 * Same as the audio path, for data packets.
	 */
	public void startDataData(int size, long timecode)
	{
		synchronized(stream)
		{
			touchTimecode(timecode);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			stream.startDataPacket();
		}
	}

	public void addDataDataInc(byte[] data, int offset, int len)
	{
		stream.addDataData(data, offset, len);
	}

	public void addDataData(byte[] data, int len, long timecode)
	{
		addDataData(data, 0, len, timecode);
	}

	public void addDataData(byte[] data, int offset, int len, long timecode)
	{
		synchronized(stream)
		{
			startDataData(len, timecode);
			stream.addDataData(data, offset, len);
		}
	}
}
