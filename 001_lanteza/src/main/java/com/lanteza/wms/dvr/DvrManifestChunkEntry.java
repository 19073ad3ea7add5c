/*
 * Manifest entry for one media chunk. It adds a storage artifact (container, name, size) and an
 * optional encryption holder to the base entry fields. serialize writes the version-2 record that
 * DvrManifestEntryFactory reads back for types 8, 9 and 18. getManifestRepresentation builds a
 * text line from the common base prefix, the stop timecode, the artifact and the Base64-encoded
 * encryption envelope.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;
	/**
	 * May be null. serialize then writes three zero ints, which the factory reads back as no
	 * artifact.
	 */
	protected DvrChunkArtifact artifact;
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, (DvrEncryptionInfoHolder) null);
	}

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact,
			DvrEncryptionInfoHolder encryption)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryption;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	/**
	 * The write order must match the factory's chunk branch exactly: version, type, index, start,
	 * stop, packet time, UTC time, container, artifact name, artifact size, then the encryption
	 * length and bytes. Reordering any write breaks reading.
	 */
	@Override
	public void serialize(DataOutputStream ds)
	{
		try
		{
			// version
			ds.writeByte(2);
			ds.writeInt(type);
			ds.writeInt(index);
			ds.writeLong(dvrStart);
			ds.writeLong(dvrStop);

			// version > 1
			ds.writeLong(packetTime);
			ds.writeLong(utcTime);

			if (artifact != null)
			{
				ds.writeInt(artifact.container.length());
				// writeBytes emits one byte per char (its low eight bits), so the char count
				// written before it equals the number of bytes that follow.
				ds.writeBytes(artifact.container);
				ds.writeInt(artifact.artifact.length());
				ds.writeBytes(artifact.artifact);
				ds.writeInt(artifact.size);
			}
			else
			{
				ds.writeInt(0);
				ds.writeInt(0);
				ds.writeInt(0);
			}
			// add the encryptions
			if (encryptions != null)
			{
				// A non-null holder always yields at least its 5-byte header. Even an empty holder
				// is therefore read back as a non-null, empty holder.
				byte[] encryptionBytes = encryptions.serialize();
				ds.writeInt(encryptionBytes.length);
				ds.write(encryptionBytes);
			}
			else
			{
				ds.writeInt(0);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(31*33, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	public String getManifestRepresentation()
	{
		String dvrStopTimecode = String.format(Base64.insert("", -2 - 46), Base64.insert("", 643/133), dvrStop);
		String artifactStr = getArtifactsTextRepresentation();
		String encryptionStr = getEncryptionsTextRepresentation();

		return (getCommonInitialTextRepString()
				+ dvrStopTimecode // the stop dvr timecode
		        + artifactStr + encryptionStr + FileChunk.valueOf(1127/201, ""));
	}

	protected String getEncryptionsTextRepresentation()
	{
		String encryptionsStr = "";
		// An absent or empty holder adds nothing to the text line.
		if (encryptions != null && !encryptions.isEmpty())
		{
			encryptionsStr = String.format(FileChunk.valueOf(25*17, ""), FileChunk.valueOf(75 + 39, ""), Base64.encodeBytes(encryptions.serialize()));
		}

		return encryptionsStr;
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactStr = "";
		if (artifact != null)
		{
			artifactStr = String.format(FileChunk.valueOf(12 - 62, ""), FileChunk.valueOf(-21 - 38, ""), artifact.size, Base64.insert("", 62 - 36), artifact.artifact);
		}

		return artifactStr;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 39 + 22), Base64.insert("", 57*57), type, index, 
				dvrStart, dvrStop, (dvrStop - dvrStart), packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));

	}
}
