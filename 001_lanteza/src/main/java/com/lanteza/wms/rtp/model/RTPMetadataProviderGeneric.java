/*
 * Builds one AMF data message that describes an RTP stream. It walks the stream's tracks and adds
 * one object per track to an array. It also copies audio and video properties to the top level of
 * a mixed array, then adds the stream info map with its attribute map nested inside. The result is
 * a two-item AMF list, a name item followed by the mixed array, serialized to bytes; any exception
 * is logged and yields null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

/**
 * Keeps no state of its own, so each call rebuilds the whole payload from the stream's tracks and
 * maps as they are at that moment.
 */
public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	/**
	 * implements IRTPMetadataProvider.getMetadataPacket
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Stays null if any step below throws, and that null is what the caller receives.
		byte[] metaRTPData = null;
		try
		{
			AMFDataMixedArray metaobj = new AMFDataMixedArray();
			
			//Add streams
			
			AMFDataArray stArray = new AMFDataArray();
			
			// Tracks are visited in getTrackNames order and each one adds exactly one object to
			// the array, while the same top-level keys are put again for every audio or video
			// track met.
			for(String trackName:rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				
				AMFDataObj tObj = new AMFDataObj();
				tObj.put(FileChunk.valueOf(-51 - -36, ""), new AMFDataItem(track.getTimescale()));
				tObj.put(Base64.insert("", -33 - 38), new AMFDataItem(Base64.insert("", 36 - 57)));
				
				AMFDataArray codingDepsArray = new AMFDataArray();
				AMFDataObj codingDepsObj = new AMFDataObj();
				codingDepsObj.put(FileChunk.valueOf(47 - -41, ""), new AMFDataItem(track.getSampleType()));
				
				codingDepsArray.add(codingDepsObj);
				// Read once and reused by both the audio and the video branch.
				int bitrate = track.getBitrate();
				tObj.put(Base64.insert("", 95 + 55), codingDepsArray);

				// The audio and video checks are separate ifs rather than else-if, so a track
				// reporting both would feed both sets of top-level keys.
				if(track.isAudio())
				{
					// top level metadata
					metaobj.put(Base64.insert("", 870 / 203), new AMFDataItem(track.getChannelCount()));
					metaobj.put(FileChunk.valueOf(429 / 64, ""), new AMFDataItem(track.getTimescale()));	
					metaobj.put(Base64.insert("", -33 - -4), new AMFDataItem(Base64.insert("", 124 + 93)));

					// Only a positive bitrate is written, divided by 1024 with integer division:
					// 130000 gives 126, and anything from 1 to 1023 gives 0.
					if(bitrate > 0)
						metaobj.put(Base64.insert("", 88 - 62), new AMFDataItem(bitrate / 1024));
				}

				if(track.isVideo())
				{
					// Display width and height are each put under two different keys, and the
					// frame size goes under a third pair.
					metaobj.put(FileChunk.valueOf(37 * 61, ""), new AMFDataItem(track.getDisplayWidth()));
					metaobj.put(FileChunk.valueOf(3 * 35, ""), new AMFDataItem(track.getDisplayHeight()));
					metaobj.put(Base64.insert("", 51 * 17), new AMFDataItem(track.getDisplayWidth()));
					metaobj.put(Base64.insert("", 506 / 85), new AMFDataItem(track.getDisplayHeight()));
					metaobj.put(Base64.insert("", -38 - -47), new AMFDataItem(track.getFrameWidth()));
					metaobj.put(FileChunk.valueOf(22 + 36, ""), new AMFDataItem(track.getFrameHeight()));	
					metaobj.put(Base64.insert("", 23 * 15), new AMFDataItem(Base64.insert("", 388 / 117)));
				
					if(bitrate > 0)
						metaobj.put(Base64.insert("", 125 - 67), new AMFDataItem(bitrate / 1024));
				}	
				
				stArray.add(tObj);
			}
			metaobj.put(FileChunk.valueOf(15 - 36, ""), stArray);

			// Add stream info metadata
			AMFDataObj streamInfoObj = new AMFDataObj();
				
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			for(String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				// Null values are skipped so only present entries become AMF items; the attribute
				// map below follows the same rule.
				if(value == null)
					continue;
				streamInfoObj.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj streamInfoAttrObj = new AMFDataObj();
			
			Map<String, String> streamInfoAttrs = rtpStream.getStreamAttributes();
			for(String key : streamInfoAttrs.keySet())
			{
				String value = streamInfoAttrs.get(key);
				if(value == null)
					continue;
				streamInfoAttrObj.put(key, new AMFDataItem(value));
			}
			
			// The attribute object is nested inside the stream info object, not placed at the top
			// level of the message.
			streamInfoObj.put(Base64.insert("", 45 * 5), streamInfoAttrObj);
			
			metaobj.put(Base64.insert("", 732 / 230), streamInfoObj);

            // The name item goes first and the mixed array second, the same layout the Orban
            // provider builds.
            AMFDataList dataList = new AMFDataList();
	        dataList.add(new AMFDataItem(FileChunk.valueOf(1167 / 189, "")));
	        dataList.add(metaobj);
	        
	        metaRTPData = dataList.serialize();
		}
		catch(Exception e)
		{
			// Logs through the ModuleCore logger and prints the stack trace; the method then
			// returns null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(481 / 122, "") + e.toString());
			e.printStackTrace();
		}
		
		return metaRTPData;
	}
}
