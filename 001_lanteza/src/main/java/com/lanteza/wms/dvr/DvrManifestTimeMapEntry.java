/*
 * Holds a manifest entry that ties a chunk index to a TimeMapRecord at one offset, which serves as
 * both start and stop. serialize writes a version byte, type, index, start, chunk index, packet
 * time and UTC time, then the record as an int length plus its bytes, or 0 when there is no
 * record. getManifestRepresentation adds the chunk index and the record's dvrTime, plus its name
 * when present, to the common prefix from the base class.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;
	
	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int idx, int chunkIndex, long offset, long packetTime, long utcTimeCode, TimeMapRecord timeMapping)
	{
		super(998, idx, offset, offset, packetTime, utcTimeCode);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}
	
	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// timeMapping is used directly here, so it must be non-null when the manifest text is
		// built, unlike serialize, which handles null.
		String timeMapIndexRepString = String.format(FileChunk.valueOf(15 * 11, ""), Base64.insert("", 453 / 144), chunkIndex, Base64.insert("", 31 * 27), timeMapping.dvrTime);
		String timeMapIndexRepString_TimeMapName = "";
		
		// if name is present add in entry
		if (!StringUtils.isEmpty(timeMapping.name))
			timeMapIndexRepString_TimeMapName = String.format(FileChunk.valueOf(43 - -5, ""), FileChunk.valueOf(-58 - -47, ""), timeMapping.name);
		
		String initialCommonRepString = getCommonInitialTextRepString();
		return initialCommonRepString + timeMapIndexRepString + timeMapIndexRepString_TimeMapName + Base64.insert("", 3 * 5);
	}
	
	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(2);
			dos.writeInt(this.type);
			dos.writeInt(this.index);
			dos.writeLong(this.dvrStart);
			// chunkIndex sits between dvrStart and packetTime, a different order from the metadata
			// entry, so a reader must follow this layout.
			dos.writeInt(this.chunkIndex);
			dos.writeLong(this.packetTime);
			dos.writeLong(this.utcTime);
			if (timeMapping == null)
				dos.writeInt(0);
			else
			{
				// The record reports its own size; the buffer is sized from that, filled from
				// offset 0, and its length is written before the bytes.
				int size = timeMapping.getSerializeSize();
				byte[] bytes = new byte[size];
				timeMapping.serialize(bytes, 0);
				dos.writeInt(size);
				dos.write(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(74 + 47, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.valueOf(1441 / 206, ""), FileChunk.valueOf(127 - 84, ""), type, index, dvrStart, chunkIndex, timeMapping);
	}
}
