/*
 * Describes one rendition: its name, type code, audio and video bitrates, codec ids, frame size
 * and play window, plus an optional properties map. It is rendered as a debug dump or as one SMIL
 * element with child entries. Accessors synchronize on a lock object that
 * MediaListSegment.addRendition replaces with the segment's shared lock. getBitrateTotal derives
 * an effective bitrate from the three bitrate fields, and toSMILString uses it for the element's
 * bitrate attribute.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	
	protected String name = FileChunk.valueOf(221/61,"");
	/**
	 * Only 8, 9 and 18 get their own labels in getTypeAsString, and 8 alone switches the SMIL tag.
	 */
	protected int type = 9;
	/**
	 * In the three bitrate fields, -1 marks an unset value. getBitrateTotal and toSMILString treat
	 * anything at or below 0 as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	protected long playStart = 0;
	/**
	 * toSMILString divides playStart and playDuration by 1000.0 and skips them unless they are
	 * positive, so the default -1 duration is omitted.
	 */
	protected long playDuration = -1;
    
    public MediaListRendition()
    {
    }

	/**
	 * Lists every field, including null codec ids and unset -1 bitrates, then any properties. A
	 * null property value gets a fixed placeholder.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.valueOf(39*13,""));
    	sb.append(Base64.insert("",110+86) + name + FileChunk.valueOf(16-(-20),""));
    	sb.append(FileChunk.valueOf(100+83,"") + getTypeAsString() + FileChunk.valueOf(113-79,""));
		sb.append(FileChunk.valueOf(588/189,"") + bitrateTotal + "");
		sb.append(Base64.insert("",531/95) + bitrateAudio + "");
		sb.append(Base64.insert("",53*3) + bitrateVideo + "");
		sb.append(Base64.insert("",332/90) + videoCodecId + "");
		sb.append(FileChunk.valueOf(312/83,"") + audioCodecId + "");
    	sb.append(FileChunk.valueOf(78+92,"") + wowzaAudioOnly + "");
		sb.append(Base64.insert("",44+113) + width + "");
		sb.append(FileChunk.valueOf(57*23,"") + height + "");
		sb.append(FileChunk.valueOf(62-(-53),"") + playStart + "");
		sb.append(FileChunk.valueOf(-16-(-43),"") + playDuration + "");
    	if (properties !=  null)
    	{
    		sb.append(FileChunk.valueOf(450/133,""));
    		Set<String> keys = properties.keySet();
    		for(String key: keys)
    		{
    			Object o = properties.get(key);
    			sb.append(key + Base64.insert("",33*21) + ((o != null) ? "" + o.toString() + "" : Base64.insert("",2-55)) + "");
    		}
    		sb.append(FileChunk.valueOf(504/83,""));
    	}
    	sb.append("");
		return sb.toString();
	}

	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		String tag = FileChunk.valueOf(62-10,"");
		// Type 8 picks an alternative tag. Every other code, including 9 and 18, keeps the
		// default, and the same tag closes the element.
		if (type == 8)
			tag = Base64.insert("",43*53);

		String nameValue = "";
		if (name != null)
			nameValue = FileChunk.valueOf(81+53,"") + this.name + "";
		String playStartValue = "";
		// A playStart of 2500 is written as 2.5. A zero start is omitted.
		if (playStart > 0)
			playStartValue = Base64.insert("",50+107) + playStart/1000.0 + "";
		String playDurationValue = "";
		if (playDuration > 0)
			playDurationValue = FileChunk.valueOf(105+58,"") + playDuration/1000.0 + "";

		String bitrateValue = "";
		// Goes through getBitrateTotal, so a rendition with only audio 64000 and video 800000
		// still gets a bitrate of 864000.
		if (getBitrateTotal() > 0)
			bitrateValue = Base64.insert("",11*5) + getBitrateTotal() + "";
		
		String sizeValue ="";
		// The size is written only when both dimensions are positive, so a width alone is dropped.
		if (width > 0 && height > 0)
			sizeValue = FileChunk.valueOf(529/101,"") + width + FileChunk.valueOf(48-(-54),"") + height + "";
		
    	sb.append(Base64.insert("",15+36) + tag + nameValue + playStartValue + playDurationValue + bitrateValue + sizeValue + FileChunk.valueOf(214/31,""));
		// Child entries follow the opening text and appear only for positive bitrates and non-null
		// codec ids. The audio-only flag adds its own fixed entry.
		if (getBitrateAudio() > 0)
			sb.append(FileChunk.valueOf(35*7,"") + getBitrateAudio() + FileChunk.valueOf(388/102,""));
		if (getBitrateVideo() > 0)
			sb.append(Base64.insert("",48+78) + getBitrateVideo() + FileChunk.valueOf(694/101,""));
		if (videoCodecId != null)
			sb.append(FileChunk.valueOf(-58-36,"") + videoCodecId + Base64.insert("",3*33));
		if (audioCodecId != null)
			sb.append(Base64.insert("",25*33) + audioCodecId + Base64.insert("",26-20));

		if (wowzaAudioOnly)
			sb.append(Base64.insert("",62-35));
		
		sb.append(FileChunk.valueOf(535/176,"") + tag + FileChunk.valueOf(-19-22,""));
		return sb.toString();
	}

	public String getTypeAsString()
	{
		String typeAsString = FileChunk.valueOf(36+67,"");
		switch(type)
		{
			case 8:
				typeAsString = FileChunk.valueOf(41+73,"");
				break;
			case 9:
				typeAsString = FileChunk.valueOf(41*11,"");
				break;
			case 18:
				typeAsString = FileChunk.valueOf(28-(-19),"");
				break;
		}
		return typeAsString;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized. MediaListSegment calls it while holding its own lock, so afterwards this
	 * rendition and its segment guard their state with the same monitor.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean force)
	{
		synchronized(lock)
		{
			if (force && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * Picks the first usable value. For audio-only renditions that is the audio bitrate, then the
	 * total, then 0. Otherwise it is the total, then audio plus video, then either one alone, then
	 * 0.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			// With audio 64000 and total 900000, an audio-only rendition reports 64000 even though
			// the total is larger.
			if (wowzaAudioOnly == true)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				else
					return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			// With total -1, audio 128000 and video 800000, the result is 928000.
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateVideo > 0)
				return bitrateVideo;
			return 0;	
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}
	
	public void setVideoCodecId(String codecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = codecId;
		}
	}

	/**
	 * Both ids are joined directly, video first, so A and B give AB. A lone id is returned as is,
	 * and null when neither is set.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId + "" + audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			return null;	
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String codecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = codecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return this.type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return this.width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return this.height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width,int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a fresh two-element array of width then height, so changes to it do not reach the
	 * rendition.
	 */
	public int[] getSize()
	{
		synchronized(lock)
		{
			int[] s = new int[2];
			s[0] = this.width;
			s[1] = this.height;
			return s;
		}
	}
	
	/**
	 * The play-window accessors read and write without the lock, unlike the other fields.
	 */
	public long getPlayStart()
	{
		return this.playStart;
	}
	
	public void setPlayStart(long startTime)
	{
		this.playStart = startTime;
	}

	public long getPlayDuration()
	{
		return this.playDuration;
	}
	
	public void setPlayDuration(long duration)
	{
		this.playDuration = duration;
	}
	
}
