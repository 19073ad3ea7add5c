/*
 * Creates a live stream transcoder for a stream from the class named in its definition item. The
 * class is loaded and instantiated by reflection, the application instance's listeners are told of
 * the creation, the transcoder is initialised with the stream's name, type and application, and
 * the listeners are told again. Any failure along the way is logged and gives null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			Class<?> classTranscoder = Class.forName(liveStreamTranscoderItem.getBaseClass());
			liveStreamTranscoder = (ILiveStreamTranscoder)classTranscoder.newInstance();

			// Create listeners run before init and init listeners after it, so only the second
			// callback sees an initialised transcoder.
			appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
			liveStreamTranscoder.init(stream.getName(), stream, stream.getStreamType(), appInstance, liveStreamTranscoderItem);
			appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
		catch(Throwable e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance: " + liveStreamTranscoderItem.getBaseClass() + ": " + e.toString());
			// Any throwable gives null, including a failed class load, a failed cast, or a failure
			// in init or in a listener, so callers must check for null.
			liveStreamTranscoder = null;
		}
		return liveStreamTranscoder;
	}
}
