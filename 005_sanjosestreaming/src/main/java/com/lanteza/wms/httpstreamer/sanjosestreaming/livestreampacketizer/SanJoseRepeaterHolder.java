/*
 * Packs one step of the live packetizer's output into a byte record and rebuilds it from one. Each
 * constructor fixes the type and fills the fields that type uses. serialize writes a fixed header
 * of type, sequence, chunk id and timecode, then a payload chosen by type. deserialize reads the
 * same fields in the same order, so the two switch statements must change together. END, RESET and
 * unknown types carry only the header. The outer framing comes from
 * CupertinoRepeaterHolder.toRecord and openRecord.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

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

	/**
	 * A holder built with the sequence-only constructor is a reset unless setRepeaterType changes
	 * it.
	 */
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

	/**
	 * The record header takes the packet's timecode. A null holder leaves the timecode at 0 and is
	 * written with the flag false. The same constructor serves METADATA records after
	 * setRepeaterType.
	 */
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

			// Every record starts with 1 + 8 + 4 + 8 = 21 header bytes. writeByte keeps only the
			// low 8 bits, so a type must lie within 0-255 to read back unchanged.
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
				CupertinoRepeaterHolder.writeString(dos, encUrl);
				CupertinoRepeaterHolder.writeBytes(dos, encRepeaterBytes);
				break;
			case REPEATER_ADD:
			case REPEATER_METADATA:
				// ADD and METADATA share one layout. Only len bytes starting at the holder's
				// offset are written, so the reader gets a block of exactly len bytes that starts
				// at 0.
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
				CupertinoRepeaterHolder.writeBytes(dos, codecInfoVideo == null ? null : codecInfoVideo.serialize());
				break;
			case REPEATER_CODECINFOAUDIO:
				CupertinoRepeaterHolder.writeBytes(dos, codecInfoAudio == null ? null : codecInfoAudio.serialize());
				break;
			case REPEATER_MSG:
				CupertinoRepeaterHolder.writeString(dos, repeaterMessage);
				break;
			}
			dos.flush();

			return CupertinoRepeaterHolder.toRecord(bos.toByteArray());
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
		DataInputStream dis = CupertinoRepeaterHolder.openRecord(data, off, len, SanJoseRepeaterHolder.class);
		if (dis == null)
			return null;

		try
		{
			SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(0);
			// The mask undoes sign extension, so type values above 127 also read back as written.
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
				holder.encUrl = CupertinoRepeaterHolder.readString(dis);
				holder.encRepeaterBytes = CupertinoRepeaterHolder.readBytes(dis);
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
					// The length is checked against the remaining bytes before the array is made.
					// A corrupt length returns null instead of allocating or failing in readFully.
					if (blockLen < 0 || blockLen > dis.available())
						return null;
					byte[] block = new byte[blockLen];
					dis.readFully(block);
					// The rebuilt packet takes the header's timecode, which the ADD constructor
					// copied from the original packet.
					holder.holder = new SanJoseTSHolder(type, codec, block, 0, blockLen, holder.timecode);
					holder.holder.setDataLen(dataLen);
					holder.holder.setKey(key);
				}
				break;
			case REPEATER_CODECINFOVIDEO:
				byte[] videoBytes = CupertinoRepeaterHolder.readBytes(dis);
				// When readBytes gives null, the codec info stays null.
				if (videoBytes != null)
				{
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					holder.codecInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
				}
				break;
			case REPEATER_CODECINFOAUDIO:
				byte[] audioBytes = CupertinoRepeaterHolder.readBytes(dis);
				if (audioBytes != null)
				{
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					holder.codecInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
				}
				break;
			case REPEATER_MSG:
				holder.repeaterMessage = CupertinoRepeaterHolder.readString(dis);
				break;
			}
			// Unknown types return with only the header fields set.
			return holder;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("SanJoseRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Gives the name used in logs. Unknown values read like unknown(42).
	 */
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
}
