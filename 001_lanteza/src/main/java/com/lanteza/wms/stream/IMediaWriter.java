/*
 * Contract for a writer that stores a stream's packets. It is given its item and parent stream,
 * then receives per-type packet and timecode lists with init and stop flags. It may also receive
 * metadata entries and report a duration.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List amfPackets, boolean init, boolean isStop);
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData value);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
