/*
 * Groups raw chunk blocks into one list and converts it to and from a binary form: a version byte,
 * a block count, then each block as a length int followed by that block's bytes. Deserializing
 * appends the decoded blocks to the current list through addChunk.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;
	
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();
	
	public DvrRawChunksHolder()
	{

	}
	
	public void addChunk(DvrRawChunkBlock chunk)
	{
		blocks.add(chunk);
	}
	
	public List<DvrRawChunkBlock> getBlockList()
	{
		return this.blocks;
	}
	
	/**
	 * Replaces the list reference itself; a null list is allowed, and getNumberChunks and
	 * serialize treat it as empty.
	 */
	public void setBlockList(List<DvrRawChunkBlock> chunks)
	{
		this.blocks = chunks;
	}
	
	public int getNumberChunks()
	{
		if (blocks == null)
			return 0;
		
		return blocks.size();
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// A null or empty list still writes a valid header with count 0, so the reader gets a
			// holder with no blocks.
			if (blocks == null || blocks.isEmpty())
			{
				// DvrRawChunksHolder - version 1
				dos.writeByte(1);
				dos.writeInt(0); // no items
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", -53 - -55) + blocks);
				return;
			}

			// DvrRawChunksHolder - version 1
			dos.writeByte(1);
			dos.writeInt(blocks.size());
			
			for (DvrRawChunkBlock item : blocks)
			{
				byte[] byteArray = item.serialize();
				
				// A block that serialized to nothing is written as length 0, keeping the count
				// matched to the entries. Two 23-byte blocks give 1 + 4 + 2 × (4 + 23) = 59 bytes.
				if (byteArray == null || byteArray.length <= 0)
				{
					dos.writeInt(0);
					continue;
				}
				dos.writeInt(byteArray.length);
				dos.write(byteArray);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(-23 - -57, "") + e.toString());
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
			// Version 1 of RawChunkHolder serialization
			byteBuffer.get( ); // ver 1
			// A count of zero or less reads no entries.
			int numItems = byteBuffer.getInt();
			
			if (numItems > 0)
			{
				for (int lc = 0; lc < numItems; lc++)
				{
					int byteArrayLen = byteBuffer.getInt();
					
					// Zero-length entries are skipped, so the list can end up shorter than the
					// count.
					if (byteArrayLen > 0)
					{
						// On truncated input the error is logged and any blocks decoded before it
						// remain in the list.
						if (byteArrayLen > byteBuffer.remaining())
							throw new BufferUnderflowException();

						byte[] rawBlock = new byte[byteArrayLen];
						byteBuffer.get(rawBlock, 0, byteArrayLen);
						
						DvrRawChunkBlock rawChunkBlock = new DvrRawChunkBlock();
						rawChunkBlock.deserialize(rawBlock);
						// Appends to the existing list, so deserializing into a holder that
						// already has blocks adds to them rather than replacing them.
						addChunk(rawChunkBlock);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(21 - 14, "") + byteBuffer.capacity() + "" + byteBuffer.position() + FileChunk.valueOf(10 - 56, "") + e.toString());
			e.printStackTrace();
		}
	}

}
