/*
 * Wraps an existing AMFPacket and pairs it with a UTC time. Every overridden accessor and mutator
 * forwards to the wrapped packet, so reads and writes through the wrapper act on that packet.
 * utcTime belongs to the wrapper alone and is kept by clone and shown by toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	/**
	 * The target of every forwarding method. The constructor does not check it, so a null packet
	 * makes those methods throw NullPointerException.
	 */
	private AMFPacket packet;
	/**
	 * The UTC time is changed only by the constructor and setUtcTime; it is never passed to the
	 * wrapped packet.
	 */
	private long utcTime = 0;
	
	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}

	/**
	 * The result wraps the wrapped packet's own clone and keeps the same utcTime. How deep the
	 * copy goes depends on AMFPacket.clone.
	 */
	public AMFPacket clone()
	{
		return new DvrAMFPacket(packet.clone(), utcTime);
	}
	
	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getSize()
	{
		return packet.getSize();
	}

	public void setSize(int size)
	{
		packet.setSize(size);
	}

	public void truncatePacket(int newSize)
	{
		packet.truncatePacket(newSize);
	}

	public int getMissing()
	{
		return packet.getMissing();
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		packet.setDataBuffer(buffer);
	}

	public void setDataBuffer(byte[] data)
	{
		packet.setDataBuffer(data);
	}

	public int addData(byte[] src, int srcIndex, int size)
	{
		return packet.addData(src, srcIndex, size);
	}

	public int getType()
	{
		return packet.getType();
	}

	public void setType(int type)
	{
		packet.setType(type);
	}

	public int getSrc()
	{
		return packet.getSrc();
	}

	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	public long getTimecode()
	{
		return packet.getTimecode();
	}

	public void setTimecodes(long timecode, long absCurrTimecode)
	{
		packet.setTimecodes(timecode, absCurrTimecode);
	}

	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	public void setAbsTimecode(long absCurrTimecode)
	{
		packet.setAbsTimecode(absCurrTimecode);
	}

	public long getSeq()
	{
		return packet.getSeq();
	}

	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	public boolean isAudio()
	{
		return packet.isAudio();
	}

	public boolean isVideo()
	{
		return packet.isVideo();
	}

	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	public byte[] getData()
	{
		return packet.getData();
	}

	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	public int addDataEx(byte[] src, int len, int growSize, int capacity)
	{
		return packet.addDataEx(src, len, growSize, capacity);
	}

    /**
     * The output comes from the wrapped packet's size, type, src, seq, absolute timecode and
     * timecode, followed by the wrapper's utcTime.
     */
    public String toString()
    {
		return String.format(Base64.insert("", 244 / 51), packet.getSize(), packet.getType(), 
				packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
    }
}
