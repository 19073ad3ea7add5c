/*
 * Carries one media packet with its type, codec and two timecodes, or acts as a group of such
 * holders. dataLen sums the measured packet sizes, skipping codec-config packets. A group takes
 * its packet and timecodes from its first member and its duration from the latest member's
 * timecode minus that first timecode.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder{
	
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	/**
	 * Held beside timecode and set on its own; addHolder copies both from the first member.
	 */
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	/**
	 * Stays -1 until setSample is called.
	 */
	private long sample = -1;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Running byte total grown by the constructors and addHolder, or replaced through setDataLen.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public CupertinoPacketHolder()
	{
		super();
	}
	
	public CupertinoPacketHolder(AMFPacket packet,long timecode90)
	{
		super();
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null) {
			// This constructor measures any non-null packet, including codec config, since no
			// codec flag is given.
			dataLen += measurePacket(packet);
		}
	}
	
	public CupertinoPacketHolder(AMFPacket packet,int type,int codec,boolean codecConfig, long timecode, long timecode90)
	{
		super();
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec-config packets are kept but add nothing to dataLen.
		if (packet != null && !codecConfig) {
			dataLen += measurePacket(packet);
		}
	}
	
	/**
	 * A packet of type 8 whose FLVUtils audio codec is 10 counts 5 bytes more than its size, so
	 * 200 becomes 205.
	 */
	private final int measurePacket(AMFPacket packet) {
		int packetSize = packet.getSize();
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10) {
			packetSize += 5;
		}
		return packetSize;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}
	
	public void setTimecode90(long timecode90) {
		this.timecode90 = timecode90;
	}
	
	public long getTimecode() {
		return timecode;
	}

	public long getTimecode90() {
		return timecode90;
	}
	
	/**
	 * Codec-config members are stored but add to neither packetCount nor dataLen. With first
	 * member timecode 1000 and a later one at 1066, duration becomes 66.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
		if (!holder.isCodecConfig()) {
			packetCount++;
			dataLen += measurePacket(holder.getPacket());
		}
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			duration = (int)(holder.timecode - timecode);
		}
	}
	
	/**
	 * True once addHolder has been called, because holders is created only there.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public List<CupertinoPacketHolder> getHolders() {
		return holders;
	}
	
	public int getPacketCount() {
		return packetCount;
	}

	public int getCodec() {
		return codec;
	}
	
	public void setCodec(int codec) {
		this.codec = codec;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public boolean isCodecConfig() {
		return codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey() {
		return key;
	}
	
	public void setKey(boolean key) {
		this.key = key;
	}
	
	public boolean isForceFlush() {
		return forceFlush;
	}
	
	public void setForceFlush(boolean forceFlush) {
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen() {
		return dataLen;
	}
	
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}
	
	public String toString() {
		// Formats ten of the fields in a fixed order for logging; packet, sample and codecInfo are
		// not included.
		return String.format(Base64.insert("", 21 * 55),
				type,codec,codecConfig,key,timecode,timecode90,duration,packetCount,forceFlush,dataLen);
	}

	public long getSample() {
		return sample;
	}

	public void setSample(long sample) {
		this.sample = sample;
	}
}
