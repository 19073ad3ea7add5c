/*
 * Builds, writes and reads repeater records. Each constructor presets the type (start, end or
 * add), and the sequence-only one leaves it at reset; codec info records are made from that one
 * with setRepeaterType and the codec setters. serialize writes a fixed prefix (type byte,
 * sequence, chunk id and timecode), then the fields of that type, and frames the result with
 * toRecord. deserialize checks the frame with openRecord and reads the same fields back in the
 * same order. Types the switch does not list carry the prefix alone, and the framing and string
 * and byte helpers are public statics so other holders can share the format.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One record of the live packetizer's repeater list, sent from origin to edge: the edge's
 * CupertinoStreamerLiveRepeaterReceiver replays it on its own packetizer.
 * Types: 1 start chunk, 2 end chunk, 3 add to chunk, 4 reset, 5 video codec info, 6 audio codec info,
 * 11/12/13 the same as 1/2/3 for the audio-only chunk, 100 message.
 * Record: int content length, byte version, then the content.
 */
public class CupertinoRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_ADD = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_CODECINFOVIDEO = 5;
	public static final int REPEATER_CODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_ADD = 13;
	public static final int REPEATER_MSG = 100;

	/**
	 * Written as the fifth record byte; openRecord rejects a record with any other value.
	 */
	private static final int VERSION = 1;
	/**
	 * Four length bytes plus one version byte.
	 */
	private static final int HEADERSIZE = 5;

	/**
	 * Reset is the type a holder keeps when built from the sequence alone, as deserialize does
	 * before it reads the real type.
	 */
	private int repeaterType = REPEATER_RESET;
	private long sequence = 0;
	private int chunkId = -1;
	private int streamMode = 0;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private long timecode = 0;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl,
			byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.repeaterType = REPEATER_START;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.repeaterType = REPEATER_END;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.repeaterType = REPEATER_ADD;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		// timecode is copied from the holder when there is one, and deserialize rebuilds the
		// holder from that same prefix timecode.
		if (holder != null)
			this.timecode = holder.getTimecode();
	}

	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// One byte holds the type; every constant is below 256, and deserialize masks with
			// 0xFF so types up to 255 read back unsigned.
			dos.writeByte(repeaterType);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
			dos.writeLong(timecode);

			// The fields written here and their order must match the switch in deserialize
			// exactly, or every later field is read from the wrong offset.
			switch (repeaterType)
			{
			case REPEATER_START:
			case REPEATER_AUDIO_START:
				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				dos.writeInt(encMethod);
				writeString(dos, encUrl);
				writeBytes(dos, encRepeaterBytes);
				writeBytes(dos, encIVBytes);
				writeString(dos, encKeyFormat);
				writeString(dos, encKeyFormatVersion);
				writeString(dos, encPlayReadyHeader);
				break;
			case REPEATER_ADD:
			case REPEATER_AUDIO_ADD:
				dos.writeByte(holder.getType());
				dos.writeInt(holder.getCodec());
				dos.writeLong(holder.getTimecode90());
				// dataLen is written separately from the block length; deserialize restores it
				// with setDataLen on a holder whose block holds only the copied bytes.
				dos.writeInt(holder.getDataLen());
				dos.writeBoolean(holder.isKey());
				dos.writeInt(holder.getLen());
				// Only getLen bytes from getOffset are written, so the rebuilt block starts at 0.
				dos.write(holder.getBlock(), holder.getOffset(), holder.getLen());
				break;
			case REPEATER_CODECINFOVIDEO:
				// Missing codec info is written as length -1, and deserialize then leaves the
				// field null.
				writeBytes(dos, codecInfoVideo == null ? null : codecInfoVideo.serialize());
				break;
			case REPEATER_CODECINFOAUDIO:
				writeBytes(dos, codecInfoAudio == null ? null : codecInfoAudio.serialize());
				break;
			case REPEATER_MSG:
				writeString(dos, repeaterMessage);
				break;
			}
			dos.flush();

			// Example: an end record has 21 content bytes (1+8+4+8), framed as 26 bytes starting
			// 00 00 00 15 01.
			return toRecord(bos.toByteArray());
		}
		catch (IOException e)
		{
			// A write failure, such as a string over writeUTF's 65535-byte limit, is logged, and
			// serialize then returns null.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Reads a record written by serialize(); null when the bytes are short or not such a record.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] data, int off, int len)
	{
		DataInputStream dis = openRecord(data, off, len, CupertinoRepeaterHolder.class);
		if (dis == null)
			return null;

		try
		{
			// Starts as a reset holder, and the fields below overwrite it in the order serialize
			// wrote them.
			CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(0);
			holder.repeaterType = dis.readByte() & 0xFF;
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();
			holder.timecode = dis.readLong();

			switch (holder.repeaterType)
			{
			case REPEATER_START:
			case REPEATER_AUDIO_START:
				holder.streamMode = dis.readInt();
				holder.videoCodec = dis.readInt();
				holder.audioCodec = dis.readInt();
				holder.encMethod = dis.readInt();
				holder.encUrl = readString(dis);
				holder.encRepeaterBytes = readBytes(dis);
				holder.encIVBytes = readBytes(dis);
				holder.encKeyFormat = readString(dis);
				holder.encKeyFormatVersion = readString(dis);
				holder.encPlayReadyHeader = readString(dis);
				break;
			case REPEATER_ADD:
			case REPEATER_AUDIO_ADD:
				int type = dis.readByte() & 0xFF;
				int codec = dis.readInt();
				long timecode90 = dis.readLong();
				int dataLen = dis.readInt();
				boolean key = dis.readBoolean();
				int blockLen = dis.readInt();
				// Rejects a negative length, or one past the remaining content, before allocating,
				// so a corrupt length can't force a huge array.
				if (blockLen < 0 || blockLen > dis.available())
					return null;
				byte[] block = new byte[blockLen];
				dis.readFully(block);
				// The holder's timecode is the prefix timecode, which the add constructor took
				// from the original holder.
				holder.holder = new CupertinoTSHolder(type, codec, block, 0, blockLen, holder.timecode, timecode90);
				holder.holder.setDataLen(dataLen);
				holder.holder.setKey(key);
				break;
			case REPEATER_CODECINFOVIDEO:
				byte[] videoBytes = readBytes(dis);
				if (videoBytes != null)
				{
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					holder.codecInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
				}
				break;
			case REPEATER_CODECINFOAUDIO:
				byte[] audioBytes = readBytes(dis);
				if (audioBytes != null)
				{
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					holder.codecInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
				}
				break;
			case REPEATER_MSG:
				holder.repeaterMessage = readString(dis);
				break;
			}
			// Reset, end and unknown types come back with only the prefix fields set.
			return holder;
		}
		catch (IOException e)
		{
			// A record cut short inside the content ends with EOFException, which is caught here
			// and gives null.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Frames a record's content (also for SanJoseRepeaterHolder and SmoothStreamingRepeaterHolder):
	 * int content length, byte version, then the content.
	 */
	public static byte[] toRecord(byte[] content)
	{
		// The length is written big-endian, e.g. 300 content bytes give 00 00 01 2C, followed by
		// the version byte.
		byte[] record = new byte[HEADERSIZE + content.length];
		record[0] = (byte) ((content.length >> 24) & 0xFF);
		record[1] = (byte) ((content.length >> 16) & 0xFF);
		record[2] = (byte) ((content.length >> 8) & 0xFF);
		record[3] = (byte) (content.length & 0xFF);
		record[4] = (byte) VERSION;
		System.arraycopy(content, 0, record, HEADERSIZE, content.length);
		return record;
	}

	/**
	 * The content of a record framed by toRecord(); null (logged for holderClass) when the bytes are short or not such a record.
	 */
	public static DataInputStream openRecord(byte[] data, int off, int len, Class<?> holderClass)
	{
		// Fewer than five bytes cannot hold even the header.
		if (data == null || len < HEADERSIZE)
			return null;

		int contentLen = ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
		int version = data[off + 4] & 0xFF;
		// Trailing bytes past contentLen are ignored, and a length with the top bit set reads as
		// negative and is refused.
		if (contentLen < 0 || contentLen > len - HEADERSIZE || version != VERSION)
		{
			WMSLoggerFactory.getLogger(holderClass).error(holderClass.getSimpleName() + ".deserialize: bad record: length: " + contentLen + " of " + len + " version: " + version);
			return null;
		}
		// The stream ends where the content ends, so a read past it fails rather than reading into
		// the following bytes.
		return new DataInputStream(new ByteArrayInputStream(data, off + HEADERSIZE, contentLen));
	}

	public static void writeString(DataOutputStream dos, String str) throws IOException
	{
		// The presence flag lets null survive the round trip, since writeUTF does not take null.
		dos.writeBoolean(str != null);
		if (str != null)
			dos.writeUTF(str);
	}

	public static String readString(DataInputStream dis) throws IOException
	{
		return dis.readBoolean() ? dis.readUTF() : null;
	}

	public static void writeBytes(DataOutputStream dos, byte[] bytes) throws IOException
	{
		// -1 marks null, so an empty array of length 0 stays distinct from null.
		dos.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null)
			dos.write(bytes);
	}

	public static byte[] readBytes(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		if (len < 0)
			return null;
		// Checked before allocating, like the add block length in deserialize.
		if (len > dis.available())
			throw new IOException("block length " + len + " beyond the record");
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * This is how codec info records, which no constructor builds, get their type.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
