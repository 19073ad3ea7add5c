/*
 * Runnable that hands one native video frame to the grab result held by a
 * TranscoderFrameGrabHolder. It does nothing when the frame or the holder's grab result is null,
 * and it logs any exception from the callback instead of letting it leave run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame videoFrame = null;
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.grabHolder = grabHolder;
		this.videoFrame = videoFrame;
	}
	
	public void run()
	{
		if (videoFrame != null && grabHolder.grabResult != null)
		{
			try
			{
				grabHolder.grabResult.onGrabFrame(videoFrame);
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(100 + 103, "") + e.toString());
			}
		}
	}
}
