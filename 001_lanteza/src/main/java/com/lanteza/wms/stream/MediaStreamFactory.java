/*
 * Finds the stream type in the virtual host's stream types and instantiates its base class. It
 * then sets the type and initialises the stream with the map, source id and properties. Finally it
 * attaches a player when the type names a play class. A missing type or any reflection failure is
 * logged and returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Creates a stream of a stream type: the type's base class is the stream, its play class (when
 * it names one) becomes the stream's player.
 */
public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int src)
	{
		IMediaStream stream = null;
		try
		{
			// A null stream map throws here; the catch turns that into a null result.
			IVHost vhost = streams.getVHost();
			StreamItem streamItem = vhost == null ? null : vhost.getStreamTypes().getStreamDef(streamType);
			if (streamItem == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: stream type not found: " + streamType);
				return null;
			}

			stream = (IMediaStream) Class.forName(streamItem.getBaseClass()).newInstance();
			stream.setStreamType(streamType);

			WMSProperties properties = streamItem.getProperties();
			// The type is set before init, and init runs before the player is built, so the
			// player's init sees a ready stream. Null properties become an empty set.
			stream.init(streams, src, properties == null ? new WMSProperties() : properties);

			String playClass = streamItem.getPlayClass();
			if (playClass != null && playClass.length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay) Class.forName(playClass).newInstance();
				player.init(stream, streams);
				stream.setPlayer(player);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
			// Discards a stream already created when a later step, such as loading the play class,
			// fails.
			stream = null;
		}

		return stream;
	}
}
