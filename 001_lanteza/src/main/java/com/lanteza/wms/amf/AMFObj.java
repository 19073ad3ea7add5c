/*
 * Keeps, for each chunk stream, the header values of the current message and the chunks of its
 * body. The level counter is separate from the chunk list, so a caller must raise it by each
 * chunk's length for isByteContainerFull to report a complete body. Once the body is complete,
 * getChunks hands the list over and clearByteContainer starts the next message.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream: the last message header and the chunks of the message being reassembled
 */
public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	/**
	 * Sets the full absolute timecode
	 */
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the low 24 bits of the absolute timecode (the value of a full chunk header), keeping the bits above
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Only the low 24 bits of the argument are used; for example, absTimecode 0x01000005 with
		// timecode 0x10 becomes 0x01000010.
		this.absTimecode = (this.absTimecode & ~0xFFFFFFL) | (timecode & 0xFFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		// Adds without any 24-bit wrap, unlike setAbsTimecodeShort.
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public void addChunk(byte[] data, int offset, int len)
	{
		// The chunk refers to the caller's array, so later writes to that array change the chunk.
		chunks.add(new AMFObjChunk(data, offset, len));
	}

	/**
	 * The chunks of the message: a message body that came in one chunk is one entry
	 */
	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		// Not checked against size; because isByteContainerFull uses >=, an overshoot still counts
		// as full.
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 the container is full at once, as for an empty message.
		return byteContainerLevel >= size;
	}

	/**
	 * Starts a new message; the chunk list handed out by getChunks stays with its taker
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// An empty list is kept as it is, which avoids an allocation.
		if (!chunks.isEmpty())
			chunks = new ArrayList<AMFObjChunk>();
	}

	@Override
	public String toString()
	{
		return "AMFObj{id:" + id + ", type:" + type + ", src:" + src + ", size:" + size + ", timecode:" + timecode + ", absTimecode:" + absTimecode + ", level:" + byteContainerLevel + "}";
	}
}
