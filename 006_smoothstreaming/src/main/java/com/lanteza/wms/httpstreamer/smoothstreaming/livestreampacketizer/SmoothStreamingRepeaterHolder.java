package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One record of a live Smooth packetizer's repeater list, sent from origin to edge, where
 * SmoothStreamerLiveRepeaterReceiver replays it. Track type 8 (audio) or 9 (video); repeater types:
 * 1 start fragment, 2 add sample, 3 fragment header, 4 end fragment, 5 clear, 6 PlayReady key info, 100 message.
 * Record: int content length, byte version, then the content.
 */
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_ADD = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_END = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_KEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	private static final int VERSION = 1;
	private static final int HEADERSIZE = 5;

	private long sequence = 0;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeByte(repeaterType);
			dos.writeByte(type);
			dos.writeLong(sequence);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);
			dos.writeLong(endTime);

			switch (repeaterType)
			{
			case REPEATER_ADD:
				dos.writeBoolean(mediaPacket != null);
				if (mediaPacket != null)
				{
					dos.writeByte(mediaPacket.getType());
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeLong(mediaPacket.getCTTS());
					dos.writeInt(mediaPacket.getFrameType());
					writeBytes(dos, mediaPacket.getFragmentList() == null ? null : mediaPacket.getFragmentList().toByteArray());
				}
				break;
			case REPEATER_HEADER:
				IPacketFragment header = (fragmentHeader == null) ? null : fragmentHeader.getHeaderData();
				if (header == null)
					writeBytes(dos, null);
				else
				{
					dos.writeInt(header.getLen());
					dos.write(header.getBuffer(), header.getOffset(), header.getLen());
				}
				writeBytes(dos, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
				writeBytes(dos, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
				break;
			case REPEATER_KEYINFO:
				dos.writeBoolean(playReadyKeyInfo != null);
				if (playReadyKeyInfo != null)
				{
					dos.writeInt(playReadyKeyInfo.getAlgorithmId());
					dos.writeInt(playReadyKeyInfo.getIvLen());
					writeBytes(dos, playReadyKeyInfo.getKeyId());
					writeBytes(dos, playReadyKeyInfo.getSeed());
					writeBytes(dos, playReadyKeyInfo.getContentKey());
					writeBytes(dos, playReadyKeyInfo.getChecksum());
					writeString(dos, playReadyKeyInfo.getLicenseURL());
				}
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
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Reads a record written by serialize(); null when the bytes are short or not such a record.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int off, int len)
	{
		if (data == null || len < HEADERSIZE)
			return null;

		int contentLen = ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
		int version = data[off + 4] & 0xFF;
		if (contentLen < 0 || contentLen > len - HEADERSIZE || version != VERSION)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: bad record: length: " + contentLen + " of " + len + " version: " + version);
			return null;
		}

		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, off + HEADERSIZE, contentLen));

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.repeaterType = dis.readByte() & 0xFF;
			holder.type = dis.readByte() & 0xFF;
			holder.sequence = dis.readLong();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();

			switch (holder.repeaterType)
			{
			case REPEATER_ADD:
				if (dis.readBoolean())
				{
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(dis.readByte() & 0xFF);
					mediaPacket.setTimecode(dis.readLong());
					mediaPacket.setCTTS(dis.readLong());
					mediaPacket.setFrameType(dis.readInt());
					byte[] bytes = readBytes(dis);
					if (bytes != null)
						mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(bytes, 0, bytes.length));
					holder.mediaPacket = mediaPacket;
				}
				break;
			case REPEATER_HEADER:
				byte[] headerBytes = readBytes(dis);
				if (headerBytes != null)
				{
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(headerBytes, 0, headerBytes.length));
				}
				byte[] audioBytes = readBytes(dis);
				if (audioBytes != null)
					holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
				byte[] videoBytes = readBytes(dis);
				if (videoBytes != null)
					holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
				break;
			case REPEATER_KEYINFO:
				if (dis.readBoolean())
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					keyInfo.setAlgorithmId(dis.readInt());
					keyInfo.setIvLen(dis.readInt());
					keyInfo.setKeyId(readBytes(dis));
					keyInfo.setSeed(readBytes(dis));
					keyInfo.setContentKey(readBytes(dis));
					keyInfo.setChecksum(readBytes(dis));
					keyInfo.setLicenseURL(readString(dis));
					holder.playReadyKeyInfo = keyInfo;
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
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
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

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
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
