/*
 * Keeps a list of DvrManifestEntryRange objects and answers whether a type and index fall inside
 * any of them, and whether any range holds entries. serialize and deserialize convert the list to
 * and from bytes: a one-byte version, an int count, then each range as an int length followed by
 * that range's own serialized bytes. Both DataOutputStream and a wrapped ByteBuffer default to
 * big-endian, so the two sides agree. deserialize appends to the current list rather than
 * replacing it. On any failure the error is logged and swallowed, so a truncated buffer keeps
 * whatever ranges were read before it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;

	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * A match needs both the type to be equal and the index to lie inside that same range; the
	 * first hit returns true, and an empty list gives false.
	 */
	public boolean isInRange(int type, int idx)
	{
		for(DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == type && range.isInRange(idx))
				return true;
		}
		return false;
	}
	
	/**
	 * An empty list counts as empty, and so does a list whose ranges all report empty; a single
	 * non-empty range makes this false.
	 */
	public boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;
		for (DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
				return false;
		}
		return true;
	}

	private final void writeTo(DataOutputStream do1)
	{
		try
		{
			// readFrom reads this version byte and discards it without checking its value.
			do1.writeByte(1); // version
			do1.writeInt(ranges.size());
			for(DvrManifestEntryRange range : ranges)
			{
				byte[] bytes = range.serialize();
				do1.writeInt(bytes.length);
				do1.write(bytes);
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 15 + 62) + exception.toString());
			exception.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
		DataOutputStream do1 = new DataOutputStream(baos1);
		writeTo(do1);
		return baos1.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		readFrom(bb);
	}

	private final void readFrom(ByteBuffer bb)
	{
		try
		{
			// The version byte is only skipped, so its value has no effect on how the rest is
			// parsed.
			bb.get(); // version
			int itemCount = bb.getInt();
			if (itemCount > 0)
			{
				for (int i = 0; i < itemCount; i++)
				{
					int len = bb.getInt();
					// An item with length zero or below is skipped without being added; for
					// example, a count of 2 with lengths 0 and 12 adds one range.
					if (len > 0)
					{
						byte[] itemData = new byte[len];
						bb.get(itemData, 0, len);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(itemData);
						ranges.add(range);
					}
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(49 * 53, "") + bb.capacity() + "" + bb.position() + Base64.insert("", 5 - 41) + exception.toString());
			exception.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		String rangesString = "";
		// Builds the text by concatenating one formatted piece per range, in list order.
		for (DvrManifestEntryRange range : ranges)
		{
			rangesString += String.format(FileChunk.valueOf(49 * 43, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		
		return String.format(FileChunk.valueOf(17 * 55, ""), rangesString + "");
	}

}
