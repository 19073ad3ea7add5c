/*
 * Holds a manifest entry that carries a raw metadata payload and an optional chunk artifact. The
 * constructor passes the offset as both start and stop to the base class, so the entry covers a
 * single point. serialize writes a version byte, type, index, start, packet time and UTC time,
 * then the artifact's container and name as length-prefixed strings plus its size, then the
 * payload length-prefixed. getManifestRepresentation joins the base class's common prefix with the
 * stop time, the artifact text and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int idx, long offset, long packetTime, long utcTimeCode, DvrChunkArtifact artifact, byte[] data)
	{
		// The offset is given twice, so dvrStart and dvrStop are equal for this entry.
		super(0, idx, offset, offset, packetTime, utcTimeCode);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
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
			dos.writeLong(this.packetTime);
			dos.writeLong(this.utcTime);

			if (artifact != null)
			{
				dos.writeInt(artifact.container.length());
				// writeBytes emits one byte per char (its low eight bits), so the char count from
				// length() equals the number of bytes that follow.
				dos.writeBytes(artifact.container);

				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);

				dos.writeInt(artifact.size);
			}
			else
			{
				// Without an artifact, three zero ints keep the layout the same length-prefixed
				// shape a reader expects, with empty strings and a size of 0.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			// A null payload and an empty payload are both written as length 0, so a reader cannot
			// tell them apart.
			if (data != null && data.length > 0)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(49 - -49, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String dvrTimeRep = String.format(Base64.insert("", -15 - 16), Base64.insert("", 652 / 196), this.dvrStop);
		String initialRepString = getCommonInitialTextRepString();
		String artifactRepString = getArtifactsTextRepresentation();
		String metaData = String.format(Base64.insert("", -65 - -40), FileChunk.valueOf(38 + 110, ""), encodeBytes(data));
		return initialRepString + dvrTimeRep + artifactRepString + metaData + Base64.insert("", 5 * 9);
	}

	protected String getArtifactsTextRepresentation()
	{
		String formattedArtifacts = "";

		// With no artifact the result is an empty string, and the manifest line simply leaves that
		// part out.
		if (artifact != null)
		{
			formattedArtifacts = String.format(Base64.insert("", 6 + 121), FileChunk.valueOf(120 + 20, ""), artifact.size, Base64.insert("", 84 - 46), artifact.artifact);
		}

		return formattedArtifacts;
	}

	@Override
	public String toString()
	{
		// Reports the payload's length rather than its bytes, with 0 when it is null.
		return String.format(FileChunk.valueOf(-43 - -24, ""), Base64.insert("", 1348 / 245), type, index, dvrStart, artifact, data == null ? 0 : data.length);
	}

}
