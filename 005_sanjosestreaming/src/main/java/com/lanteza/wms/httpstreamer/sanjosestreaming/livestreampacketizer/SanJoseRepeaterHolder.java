package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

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
 * SanJoseStreamerLiveRepeaterReceiver replays it on its own packetizer.
 * Types: 1 start chunk, 2 end chunk, 3 add to chunk, 4 reset, 5 video codec info, 6 audio codec info,
 * 7 metadata, 100 message. Record: int content length, byte version, then the content.
 */
public class SanJoseRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_ADD = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_CODECINFOVIDEO = 5;
	public static final int REPEATER_CODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	private static final int VERSION = 1;
	private static final int HEADERSIZE = 5;

	private int repeaterType = REPEATER_RESET;
	private long sequence = 0;
	private int chunkId = -1;
	private int streamMode = 0;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private long timecode = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private SanJoseTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	// videoCodec/audioCodec: the packetizer passes the media width/height here; the edge hands them back in the same places
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.repeaterType = REPEATER_START;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.repeaterType = REPEATER_END;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.repeaterType = REPEATER_ADD;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		if (holder != null)
			this.timecode = holder.getTimecode();
	}

	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeByte(repeaterType);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
			dos.writeLong(timecode);

			switch (repeaterType)
			{
			case REPEATER_START:
				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				writeString(dos, encUrl);
				writeBytes(dos, encRepeaterBytes);
				break;
			case REPEATER_ADD:
			case REPEATER_METADATA:
				dos.writeBoolean(holder != null);
				if (holder != null)
				{
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getCodec());
					dos.writeInt(holder.getDataLen());
					dos.writeBoolean(holder.isKey());
					dos.writeInt(holder.getLen());
					dos.write(holder.getBlock(), holder.getOffset(), holder.getLen());
				}
				break;
			case REPEATER_CODECINFOVIDEO:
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

			byte[] content = bos.toByteArray();
			byte[] record = new byte[HEADERSIZE + content.length];
			record[0] = (byte) ((content.length >> 24) & 0xFF);
			record[1] = (byte) ((content.length >> 16) & 0xFF);
			record[2] = (byte) ((content.length >> 8) & 0xFF);
			record[3] = (byte) (content.length & 0xFF);
			record[4] = (byte) VERSION;
			System.arraycopy(content, 0, record, HEADERSIZE, content.length);
			return record;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("SanJoseRepeaterHolder.serialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Reads a record written by serialize(); null when the bytes are short or not such a record.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data, int off, int len)
	{
		if (data == null || len < HEADERSIZE)
			return null;

		int contentLen = ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
		int version = data[off + 4] & 0xFF;
		if (contentLen < 0 || contentLen > len - HEADERSIZE || version != VERSION)
		{
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("SanJoseRepeaterHolder.deserialize: bad record: length: " + contentLen + " of " + len + " version: " + version);
			return null;
		}

		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, off + HEADERSIZE, contentLen));

			SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(0);
			holder.repeaterType = dis.readByte() & 0xFF;
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();
			holder.timecode = dis.readLong();

			switch (holder.repeaterType)
			{
			case REPEATER_START:
				holder.streamMode = dis.readInt();
				holder.videoCodec = dis.readInt();
				holder.audioCodec = dis.readInt();
				holder.encUrl = readString(dis);
				holder.encRepeaterBytes = readBytes(dis);
				break;
			case REPEATER_ADD:
			case REPEATER_METADATA:
				if (dis.readBoolean())
				{
					int type = dis.readByte() & 0xFF;
					int codec = dis.readInt();
					int dataLen = dis.readInt();
					boolean key = dis.readBoolean();
					int blockLen = dis.readInt();
					if (blockLen < 0 || blockLen > dis.available())
						return null;
					byte[] block = new byte[blockLen];
					dis.readFully(block);
					holder.holder = new SanJoseTSHolder(type, codec, block, 0, blockLen, holder.timecode);
					holder.holder.setDataLen(dataLen);
					holder.holder.setKey(key);
				}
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
			return holder;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("SanJoseRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	public static String repeaterTypeToString(int type)
	{
		switch (type)
		{
		case REPEATER_START:
			return "start";
		case REPEATER_END:
			return "end";
		case REPEATER_ADD:
			return "add";
		case REPEATER_RESET:
			return "reset";
		case REPEATER_CODECINFOVIDEO:
			return "codecinfo-video";
		case REPEATER_CODECINFOAUDIO:
			return "codecinfo-audio";
		case REPEATER_METADATA:
			return "metadata";
		case REPEATER_MSG:
			return "message";
		}
		return "unknown(" + type + ")";
	}

	private static void writeString(DataOutputStream dos, String str) throws IOException
	{
		dos.writeBoolean(str != null);
		if (str != null)
			dos.writeUTF(str);
	}

	private static String readString(DataInputStream dis) throws IOException
	{
		return dis.readBoolean() ? dis.readUTF() : null;
	}

	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws IOException
	{
		dos.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null)
			dos.write(bytes);
	}

	private static byte[] readBytes(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		if (len < 0)
			return null;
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

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public SanJoseTSHolder getHolder()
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

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
}
