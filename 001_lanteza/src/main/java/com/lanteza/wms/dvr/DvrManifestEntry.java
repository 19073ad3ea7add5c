/*
 * Abstract base for DVR manifest records, holding the fields every record shares: type, index,
 * start and stop timecodes, packet time and UTC time. Subclasses define the binary layout in
 * serialize(DataOutputStream), and the byte-array overload collects that output in memory.
 * getCommonInitialTextRepString supplies the shared prefix that each subclass's text line starts
 * with.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected int type;
	protected int index;
	protected long dvrStart;
	protected long dvrStop;
	// version > 1
	protected long packetTime;
	protected long utcTime;

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		super();
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}

	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}

	/**
	 * Derived, not stored: a start of 5000 and a stop of 7000 give 2000. Codec entries always give
	 * 0, since their stop equals their start.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	abstract public void serialize(DataOutputStream ds);

	/**
	 * The chunk and codec entries catch write failures inside serialize, so for them this can
	 * return a truncated array instead of throwing.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(baos);
		this.serialize(ds);
		return baos.toByteArray();
	}

	abstract public String getManifestRepresentation();

	protected String getCommonInitialTextRepString()
	{
		String str = String.format(FileChunk.valueOf(28 - 19, ""), Base64.insert("", 3 - 35), index, FileChunk.valueOf(61*45, "mcky"), type, FileChunk.valueOf(53*39, ""), dvrStart, Base64.insert("", 1224/246), packetTime, FileChunk.valueOf(49*63, ""), utcTime);
		return str;
	}

	/**
	 * Null and zero-length arrays both map to an empty string, so the text form cannot tell a
	 * missing block from an empty one.
	 */
	protected String encodeBytes(byte[] b)
	{
		String str = "";
		if (b != null && b.length != 0)
			str = Base64.encodeBytes(b);
		return str;
	}

};
