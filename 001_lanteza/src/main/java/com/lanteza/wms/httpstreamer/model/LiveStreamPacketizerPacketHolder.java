/*
 * Holds either one media packet or a group of child holders, along with timing, codec flags and a
 * running byte total. A single holder is built from one packet. A group starts empty and grows
 * through addHolder, which takes its packet and timecodes from the first child and its duration
 * from the span to the latest child. Its count and size come only from children that are not codec
 * config.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;

	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	/**
	 * Returns the packet's size plus the audio adjustment below; p must be non-null because
	 * getSize is called on it.
	 */
	private final int getPacketDataSize(AMFPacket p)
	{
		int s = p.getSize();
		// audio packet (type 8) carrying AAC (codec 10) gets 5 extra bytes
		if (p.getType() == 8)
		{
			if (FLVUtils.getAudioCodec(p) == 10)
				s += 5;
		}
		return s;
	}

	public LiveStreamPacketizerPacketHolder()
	{
	}

	/**
	 * dataLen starts at zero, so it ends as this packet's data size, or stays 0 when packet is
	 * null.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
			this.dataLen += getPacketDataSize(packet);
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets add nothing to dataLen, so only media payload is counted.
		if (packet != null && !codecConfig)
			this.dataLen += getPacketDataSize(packet);
	}

	public AMFPacket getPacket()
	{
		return packet;
	}


	public void setTimecode(long t)
	{
		this.timecode = t;
	}

	public void setTimecode90(long t)
	{
		this.timecode90 = t;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);

		// Codec config children are stored but neither counted nor sized. For any other child, its
		// packet must be non-null, and that packet's size is added rather than the child's own
		// dataLen.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketDataSize(holder.getPacket());
		}

		// The first child, config or not, supplies the group's packet and timecodes. Each later
		// child sets duration to its timecode minus the first child's: children at 1000, 1033 and
		// 1066 leave duration 66, cast to int.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
			this.duration = (int) (holder.timecode - timecode);
	}

	/**
	 * True once addHolder has run, even if every child was codec config.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Formats the ten state fields, in this order, using a format string taken from FileChunk.
		return String.format(FileChunk.valueOf(60 - -47, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
}
