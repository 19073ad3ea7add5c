/*
 * Describes one packetizer choice by content type, codec id and class name, and creates a
 * configured packetizer from it by reflection. getInstance loads the class and builds a property
 * key from a prefix chosen by content type plus the codec's name. It applies an SDP type id from
 * the application's RTP properties when that value is above zero, then initializes the packetizer.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance ai,RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			Class<?> packetizerClass = Class.forName(className);
			if (packetizerClass != null)
			{
				packetizer = (IRTPPacketizer) packetizerClass.newInstance();
				String confKey = FileChunk.valueOf(11 * 15, "");
				String codecName = FileChunk.valueOf(17 * 19, "");
				
				// Content type 8 uses the audio codec name with its own prefix and 9 the video
				// one; any other value keeps the default prefix and uses the stream codec name.
				switch (contentType)
				{
					case 8: 
						confKey = FileChunk.valueOf(-6 + 79, "");	
						codecName = FLVUtils.audioCodecToString(codecId);
						break;
					case 9: 
						confKey = Base64.insert("", 31 - 28);	
						codecName = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						codecName = FLVUtils.streamCodecToString(codecId);
						break;
				}
				
				int typeId = ai.getRTPProperties().getPropertyInt(confKey + codecName  + FileChunk.valueOf(19 + 42, ""),-1);
				// A missing property yields -1, and then setSDPTypeId isn't called.
				if (typeId > 0)
					packetizer.setSDPTypeId(typeId);
				packetizer.init(ai, rtpSession);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.insert("", 45 - 14) + e.toString());
		} 

		// Null only when loading or creating the class fails. If a later step throws, the instance
		// already created is returned as it stands after the error is logged.
		return packetizer;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}	
}
