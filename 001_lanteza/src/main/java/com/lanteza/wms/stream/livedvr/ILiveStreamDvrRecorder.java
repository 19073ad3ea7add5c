package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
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
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long timeNow);
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public int getStreamStartupTimeout();
	public void setStreamStartupTimeout(int streamStartupTimeout);
	public int getDvrRecorderId();
	public void setDvrRecorderId(int id);
	public boolean canRecordAudio();
	public void setRecordAudio(boolean canRecordAudio);
	public boolean canRecordVideo();
	public void setRecordVideo(boolean canRecordVideo);
	public boolean canRecordData();
	public void setRecordData(boolean canRecordData);
	public boolean shouldStartRecordingOnStartup();
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup);
	public void setRecordingName(String recordingStreamName);
	public String getRecordingName();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public LicenseHolder getLicenseHolder();
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);
	public void internalStartStream(IMediaStream stream);
	public void internalResetStream(IMediaStream stream);
}
