/*
 * Rebuilds a manifest entry from the bytes an entry's serialize produced. It reads a version byte
 * and a type int, then branches on the type. Type 0 gives a DvrManifestOnMetadataEntry; 8, 9 and
 * 18 give a DvrManifestChunkEntry; 998 gives a DvrManifestTimeMapEntry; 999 gives a
 * DvrManifestCodecEntry. Nested blocks (encryptions, time maps, codecs) are copied out by length
 * and handed to their own deserializers. Unknown types, a metadata record with an empty payload,
 * and any read failure all return null, so callers must check the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrManifestEntry deserialize(ByteBuffer recData)
	{
		int version = 0;
		int type = 0;
		int index = 0;
		int chunkIndex = 0;
		long dvrStart = 0;
		long dvrStop = 0;
		long packetTime = 0;
		long utcTime = 0;
		String cont = null;
		String art = null;
		int size = 0;
		int artSize = 0;
		byte[] baBlock = null;
		TimeMapRecord timeMapRecord = null;
		MediaCodecInfoVideo videoCodec = null;
		MediaCodecInfoAudio audioCodec = null;
		DvrEncryptionInfoHolder encryptions = null;

		try
		{
			// get version
			version = recData.get();
			// get return record type
			type = recData.getInt();

			switch (type)
			{
				case 0:
					// metadata entry
					// 4 bytes - index
					// 8 bytes - timecode
					index = recData.getInt();
					dvrStart = recData.getLong();

					if (version > 1)
					{
						packetTime = recData.getLong();
						utcTime = recData.getLong();
					}

					// 4 bytes - container (x number of bytes)
					artSize = recData.getInt();
					cont = null;
					// A zero length leaves the string null. The artifact is built only when both
					// container and name are present, so a record with just one of them loses its
					// artifact.
					if (artSize > 0)
					{
						baBlock = new byte[artSize];
						recData.get(baBlock, 0, artSize);
						// new String(byte[]) decodes with the platform default charset.
						cont = new String(baBlock);
					}

					// 4 bytes - artifact name (x number of bytes)
					artSize = recData.getInt();
					art = null;
					if (artSize > 0)
					{
						baBlock = new byte[artSize];
						recData.get(baBlock, 0, artSize);
						art = new String(baBlock);
					}

					// 4 bytes - index specific size
					size = recData.getInt();

					DvrChunkArtifact dvrArtifact = null;
					if (cont != null && art != null)
					{
						dvrArtifact = new DvrChunkArtifact(cont, art, size);
					}

					// Returns only when the metadata payload is non-empty. With size 0, control
					// reaches break and the method returns null.
					size = recData.getInt();
					if (size > 0)
					{
						baBlock = new byte[size];
						recData.get(baBlock, 0, size);

						return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, dvrArtifact, baBlock);

					}
					break;

				case 8:
				case 9:
				case 18:

					// get index, start, stop, packetTime, utcTime
					// 4 bytes - index
					// 8 bytes - start timecode
					// 8 bytes - stop timecode
					index = recData.getInt();
					dvrStart = recData.getLong();
					dvrStop = recData.getLong();

					if (version > 1)
					{
						packetTime = recData.getLong();
						utcTime = recData.getLong();
					}

					// 4 bytes - container (x number of bytes)
					artSize = recData.getInt();
					cont = null;
					if (artSize > 0)
					{
						baBlock = new byte[artSize];
						recData.get(baBlock, 0, artSize);
						cont = new String(baBlock);
					}

					// 4 bytes - artifact name (x number of bytes)
					artSize = recData.getInt();
					art = null;
					if (artSize > 0)
					{
						baBlock = new byte[artSize];
						recData.get(baBlock, 0, artSize);
						art = new String(baBlock);
					}

					// 4 bytes - index specific size
					size = recData.getInt();

					dvrArtifact = null;
					if (cont != null && art != null)
					{
						dvrArtifact = new DvrChunkArtifact(cont, art, size);
					}

					// Any positive length creates a holder even if it holds no records. A chunk
					// written with an empty holder therefore gets one back, while length 0 keeps
					// encryptions null.
					size = recData.getInt();
					if (size > 0)
					{
						encryptions = new DvrEncryptionInfoHolder();
						baBlock = new byte[size];
						recData.get(baBlock, 0, size);
						encryptions.deserialize(baBlock);
					}
					else
					{
						// keep it null, no encryptions
					}

					return new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, dvrArtifact, encryptions);

				case 998:
					// time map entry
					// 4 bytes - index
					// 8 bytes - timecode
					index = recData.getInt();
					dvrStart = recData.getLong();

					// In version 2 the chunk index sits between the start timecode and the packet
					// time.
					if (version > 1)
					{
						// chunk index
						chunkIndex = recData.getInt();
						packetTime = recData.getLong();
						utcTime = recData.getLong();
					}

					timeMapRecord = null;
					// time map
					size = recData.getInt();
					if (size > 0)
					{
						baBlock = new byte[size];
						recData.get(baBlock, 0, size);
						timeMapRecord = new TimeMapRecord();
						timeMapRecord.deserialize(baBlock, 0, size);

					}

					return new DvrManifestTimeMapEntry(index, chunkIndex, dvrStart, packetTime, utcTime, timeMapRecord);

				case 999:
					// codec entry
					// 4 bytes - index
					// 8 bytes - start timecode
					index = recData.getInt();
					dvrStart = recData.getLong();
					// Codec records carry no stop timecode, and setting it equal to start gives
					// them zero duration.
					dvrStop = dvrStart;

					if (version > 1)
					{
						packetTime = recData.getLong();
						utcTime = recData.getLong();
					}

					videoCodec = null;
					// video codec size
					size = recData.getInt();

					// Video is read before audio to match DvrManifestCodecEntry.serialize,
					// although the constructor call below takes audio first.
					if (size > 0)
					{
						baBlock = new byte[size];
						recData.get(baBlock, 0, size);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(baBlock, 0, size);
					}

					audioCodec = null;
					// audio codec size
					size = recData.getInt();

					if (size > 0)
					{
						baBlock = new byte[size];
						recData.get(baBlock, 0, size);

						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(baBlock, 0, size);
					}

					return new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodec, videoCodec);

			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 5 * 29) + ex.toString());
			ex.printStackTrace();
		}

		return null;
	}
}
