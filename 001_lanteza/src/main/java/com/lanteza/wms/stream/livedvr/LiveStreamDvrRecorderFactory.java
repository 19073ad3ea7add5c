/*
 * Creates a DVR recorder from a recorder item: loads the item's base class by name, builds it with
 * its no-argument constructor, then calls the application's create notification, the recorder's
 * init and the application's init notification, in that order. Any exception along the way,
 * including class lookup, the cast, a licensing failure in the constructor, or a failure inside
 * init, is logged and gives a null result.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
    public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
    {
    	ILiveStreamDvrRecorder dvrRecorder = null;
    	try
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String dvrRecorderClass = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class classDvrRecorder = Class.forName(dvrRecorderClass);
			if (classDvrRecorder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(64 - 44, "")+dvrRecorderClass);
				return null;
			}

			dvrRecorder = (ILiveStreamDvrRecorder)classDvrRecorder.newInstance();
			if (dvrRecorder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(88 + 49, "")+dvrRecorderClass);
				return null;
			}
			
			// Listeners are told of the recorder before init, so they see it before recording may
			// start and before it registers for idle callbacks.
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		}
		catch(Exception e)
		{
			// Only the exception's string form is logged, and the half-built recorder is discarded
			// by returning null.
			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(-31 - -7, "")+e.toString());
			dvrRecorder = null;
		}
		
		return dvrRecorder;
    }
    
}
