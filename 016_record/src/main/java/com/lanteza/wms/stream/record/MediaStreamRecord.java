/*
 * Records a media stream by forwarding incoming audio, video and data packets to a RecordReceiver
 * created in the constructor. init reads two boolean stream properties and passes them to the
 * receiver before calling its init. Each add method copies the current timecode and size fields
 * under lock, then calls the receiver outside the lock; the missing-bytes queries copy only the
 * size. trim, play, reset and resetNoLookup do nothing, and length and size come from the
 * superclass while isPlay is true, otherwise from the receiver.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver receiver = null;
		
	public MediaStreamRecord()
	{
		super();
		receiver=new RecordReceiver(this);
	}
	
	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties streamProperties)
	{
		super.init(mediaStreamMap, streamId, streamProperties);

		// Both flags default to false when the property is absent, and they are set on the
		// receiver before receiver.init runs.
		boolean versionFile = getProperties().getPropertyBoolean(Base64.insert(")%31*++\0.$,", 9 * 39), false);
		boolean waitForKeyFrame = getProperties().getPropertyBoolean(Base64.insert("wcdg{n\\mdzI\u007fcDzppy\\}`\\i}p{", 1079/190), false);
		receiver.setVersionFile(versionFile);
		receiver.setWaitForVideoKeyFrame(waitForKeyFrame);
		
		receiver.init();
	}
	
	public void resetRecord()
	{
		receiver.resetRecord();
	}
	
	public void addVideoData(byte[] buffer, int pos, int size)
	{
		long videoTime=0;
		int markerByte=0;
		// Reading timecode and size in one synchronized block gives a matching pair, and the
		// receiver call happens after the lock is released.
		synchronized(lock)
		{
			videoTime=this.videoTC;
			markerByte=this.videoSize;
		}
		receiver.addVideoData(buffer, pos, size, markerByte, videoTime);
	}
	
	public void addDataData(byte[] buffer, int pos, int size)
	{
		long dataTime=0;
		int markerByte=0;
		synchronized(lock)
		{
			dataTime=this.dataTC;
			markerByte=this.dataSize;
		}
		receiver.addDataData(buffer, pos, size, markerByte, dataTime);
	}
	
	public void addAudioData(byte[] buffer, int pos, int size)
	{
		long audioTime=0;
		int markerByte=0;
		synchronized(lock)
		{
			audioTime=this.audioTC;
			markerByte=this.audioSize;
		}
		receiver.addAudioData(buffer, pos, size, markerByte, audioTime);
	}
	
	public int getAudioMissing()
	{
		int markerByte=0;
		synchronized(lock)
		{
			markerByte=this.audioSize;
		}		
		return receiver.getAudioMissing(markerByte);
	}
	
	public int getVideoMissing()
	{
		int markerByte=0;
		synchronized(lock)
		{
			markerByte=this.videoSize;
		}		
		return receiver.getVideoMissing(markerByte);
	}
	
	public int getDataMissing()
	{
		int markerByte=0;
		synchronized(lock)
		{
			markerByte=this.dataSize;
		}		
		return receiver.getDataMissing(markerByte);
	}
	
	/**
	 * super.reset() is called directly because this class's own reset override is empty.
	 */
	public void publish()
	{
		receiver.publish();
		super.reset();
	}

	public void trim()
	{
	}

	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}

	/**
	 * Left empty, so a reset call on this object does not clear the parent's state.
	 */
	public void reset()
	{
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver logging values are refreshed only while recording, not during playback.
		if (!isPlay())
			receiver.updateLoggingValues();
	}
	
	public double length()
	{
		return isPlay() ? super.length() : receiver.length();
	}
	
	public long size()
	{
		return isPlay() ? super.size() : receiver.size();
	}
	
	public void startPublishing()
	{
		receiver.startPublishing();
	}

	public void stopPublishing()
	{
		receiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile)
	{
		receiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		receiver.startDataPacket();
	}

	
	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		receiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		receiver.setAudioCodecId(audioCodecId);
	}
}
