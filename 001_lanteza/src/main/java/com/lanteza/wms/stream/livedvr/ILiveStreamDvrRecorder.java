/*
 * Contract for a recorder that captures a live stream for DVR. It is initialised with the stream
 * and recorder names, application instance and definition. startRecording returns a stream
 * manager, and the recorder then receives each packet of the stream. Stop, pause and resume each
 * return a boolean. It also exposes its stream, properties, context string and licence holder, and
 * it accepts an id.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String inStreamName, String inRecorderName, IApplicationInstance inAppInstance, DvrRecorderItem inDvrRecorderItem);
	public IDvrStreamManager startRecording();
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public String getContextStr();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public void setDvrRecorderId(int id);
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public LicenseHolder getLicenseHolder();
}
