/*
 * Listener for a live DVR recorder's create, init and destroy events. Create and init also carry
 * the recorder's context string.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String contextStr);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String contextStr);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder);
}
