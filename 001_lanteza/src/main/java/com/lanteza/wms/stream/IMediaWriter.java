package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List amfPackets, boolean init, boolean isStop);
	public Map getExtraMetadata();
	public void setExtraMetadata(Map extraMetadata);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData value);
	public boolean isWaitForVideoKeyFrame();
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
