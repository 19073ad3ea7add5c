/*
 * Holds one DVR chunk with its index and type, and converts it to and from a binary form. That
 * form is a version byte, the index and type as ints, a length int, then the chunk's own
 * serialized bytes. DvrRawChunksHolder embeds these bytes as length-prefixed blocks.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;
	
	/**
	 * -1 marks an unset index or type; serialize writes nothing while either is negative.
	 */
	int index = -1;
	int type = -1;
	
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return this.index;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public DvrChunk getChunk()
	{
		return this.chunk;
	}
	
	public DvrRawChunkBlock()
	{

	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// An invalid block writes no bytes at all, so serialize() returns an empty array and
			// the holder records it as length 0.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 1668 / 251) + index + Base64.insert("", 336 / 55) + type + FileChunk.valueOf(43 * 43, "") + chunk);
				return;
			}
			
			// DvrRawChunkBlock - version 1
			dos.writeByte(1);
			dos.writeInt(index);
			dos.writeInt(type);

			// An empty chunk is written with length 0, and deserialize then leaves chunk null. A
			// 10-byte chunk gives 1 + 4 + 4 + 4 + 10 = 23 bytes in total.
			byte[] chunkData = chunk.serialize(false);
			
			if (chunkData == null || chunkData.length <= 0)
			{
				dos.writeInt(0);
				return;
			}
			dos.writeInt(chunkData.length);
			dos.write(chunkData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 27 * 11) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		this.serialize(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] bA)
	{
		this.deserialize(ByteBuffer.wrap(bA));
	}

	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			// Version 1 DvrRawChunkBlock serialization
			byteBuffer.get(); // ver 1
			
			index = byteBuffer.getInt();
			type = byteBuffer.getInt();
			
			int chunkDataLen = byteBuffer.getInt();
			
			if (chunkDataLen > 0)
			{
				// The length is checked against the remaining bytes before allocating. On a short
				// buffer the error is logged, and the index and type already read stay set.
				if (chunkDataLen > byteBuffer.remaining())
					throw new BufferUnderflowException();

				byte[] chunkData = new byte[chunkDataLen];
				byteBuffer.get(chunkData, 0, chunkDataLen);

				chunk = new DvrChunk();
				chunk.deserialize(chunkData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -43 - 46) + byteBuffer.capacity() + "" + byteBuffer.position() + FileChunk.valueOf(910 / 132, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.valueOf(491 / 163, ""), index, type, chunk);
	}
}
