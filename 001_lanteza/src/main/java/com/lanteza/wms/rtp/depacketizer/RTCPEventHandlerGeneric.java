/*
 * Turns RTCP source-description items into a data event inside the live media stream. When the
 * track's stream has SDES events switched on, onSDES copies each name/value pair into an AMF mixed
 * array, puts it after an event-name string in an AMF list, and serializes the list. It then
 * writes the bytes as one type-18 data packet, stamped with the stream's latest audio or video
 * timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify {

	private IRTPTimecodeProvider timecodeProvider = null;
	
	public RTCPEventHandlerGeneric() {}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	

	public void onSDES(RTPTrack track, long timecode, Map<String, String> items)
	{
		try
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray props = new AMFDataMixedArray();
				// Every item value is stored as an AMF string item, keyed by its SDES item name.
				for(String propName : items.keySet())
				{
					props.put(propName, new AMFDataItem(items.get(propName)));
				}
					
				AMFDataList eventData = new AMFDataList();
				eventData.add(new AMFDataItem(FileChunk.valueOf(15+62,"")));
				eventData.add(props);
				
				byte[] bytes = eventData.serialize();

				IMediaStream stream = track.getRTPStream().getStream();
				// Nothing is written while the RTP stream has no media stream attached.
				if (stream != null && bytes != null)
				{
					// The type, timecode, size, start and payload calls stay inside the stream
					// lock so that they form one packet; other writers that hold the same lock
					// cannot split them.
					synchronized(track.getRTPStream().getStreamLock())
					{
						// stamp the event with the latest audio/video timecode of the stream
						long maxTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
						
						// Events that arrive before any audio or video timecode is above zero are
						// dropped, not queued.
						if (maxTimecode > 0)
						{
							stream.setDataType(18);
							stream.setDataTC(maxTimecode, true);
							stream.setDataSize(bytes.length);
							stream.startDataPacket();
							stream.addDataData(bytes, 0, bytes.length);
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.valueOf(45*13,"")+e.toString());
			e.printStackTrace();
		}
	}

}
