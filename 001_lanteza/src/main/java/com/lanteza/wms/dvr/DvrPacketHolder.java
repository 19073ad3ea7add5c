/*
 * Wraps one AMF packet with its timing, codec and key flags, or acts as a group of other holders.
 * A single holder built with a non-config packet counts that packet's adjusted size and takes the
 * packet's timecode as its duration. A group, usually built with the no-arg constructor and then
 * addHolder, takes its packet, timecodes and metadata packet from its first child, sums the
 * adjusted sizes and count of its non-config children, and stretches its duration to the end of
 * the latest child. getFirstPacket and getLastPacket walk down nested groups to reach a leaf
 * packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;

	/**
	 * Timecodes start at -1, which marks them as not yet set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;

	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;

	// fields for grouping
	private int packetCount = 0;
	private int dataLen = 0;

	// codec info
	private IMediaCodecInfo codecInfo = null;

	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	// ctors
	public DvrPacketHolder()
	{
		super();
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		super();
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		if (packet != null && !codecConfig)
		{
			this.dataLen += getAdjustedSize(packet);
			// The duration is taken from the packet's own timecode value, cast to int.
			this.duration = (int) packet.getTimecode();
		}
	}

	private final int getAdjustedSize(AMFPacket packet)
	{
		int packetLen = packet.getSize();
		// Audio packets (type 8) whose codec value is 10 count 5 extra bytes; for example, a
		// 200-byte packet of this kind counts as 205.
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			packetLen += 5;
		return packetLen;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder packetHolder)
	{
		// The list is created on the first add, and its presence is what isGroup checks, so a
		// created list is never empty.
		if (this.holders == null)
			this.holders = new ArrayList<DvrPacketHolder>();
		this.holders.add(packetHolder);

		// Codec config children are stored in the list but are not counted in packetCount or
		// dataLen.
		if (!packetHolder.isCodecConfig())
		{
			this.packetCount++;
			this.dataLen += getAdjustedSize(packetHolder.getPacket());
		}

		// Only the first child sets the group's packet and timecodes; codec, type, key and config
		// flags are not copied from it.
		if (this.holders.size() == 1)
		{
			packet = packetHolder.packet;
			packetTimecode = packetHolder.packetTimecode;
			packetTimecode90 = packetHolder.packetTimecode90;
			metaDataPacket = packetHolder.metaDataPacket;
		}
		else if (this.holders.size() > 1)
		{
			// Example: a group whose first child is at 1000 gains a child at 1040 with a duration
			// of 20, giving a duration of 1040 - 1000 + 20 = 60. With only one child the group
			// keeps its earlier duration, which is 0 for the no-arg constructor.
			this.duration = (int) (packetHolder.packetTimecode - this.packetTimecode + packetHolder.duration);
		}
	}

	public boolean isGroup()
	{
		return this.holders != null ? true : false;
	}

	public List<DvrPacketHolder> getHolders()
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

	public int getDuration()
	{
		return duration;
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

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Recurses through the last child until it reaches a non-group holder; get(size - 1) is valid
	 * because a group's list always has at least one element.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder packetHolder)
	{
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			DvrPacketHolder lastHolder = holders.get(holders.size() - 1);
			return getLastPacket(lastHolder);
		}

		return packetHolder.getPacket();
	}

	/**
	 * Mirrors getLastPacket but always follows the first child down to its leaf.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder packetHolder)
	{
		if (packetHolder.isGroup())
		{
			DvrPacketHolder firstHolder = packetHolder.getHolders().get(0);
			return getFirstPacket(firstHolder);
		}

		return packetHolder.getPacket();
	}
	
	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		// The field is set when the object is created, so this check only matters if the holder is
		// set to null elsewhere; it is then recreated.
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encryptionInfo);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> info)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(info);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public String toString()
	{
		String isKey = key ? Base64.insert("", 21 * 19) : "";
		String isCodecConfig = codecConfig ? Base64.insert("", 11 * 37) : "";
		String keyString = String.format(Base64.insert("", -3 + 118), isKey, isCodecConfig);
		String packetTag = type == 8 ? "" : (type == 9 ? "" : "");
		// toString reports how many encryptions are held rather than their contents.
		return String.format(Base64.insert("", 61 * 43), packetTag, packetTimecode, utcTimecode, duration, keyString, codec, packetCount, dataLen, encryptions.size(), packet);
	}
}
