/*
 * serialize writes a fixed prefix (both type codes, the sequence, the fragment id and the two
 * times), then only the body the repeater type needs, and wraps the result with
 * CupertinoRepeaterHolder.toRecord. deserialize unwraps with openRecord and reads the same fields
 * back purely by position, so the two switch statements must list the same fields in the same
 * order. Byte arrays and strings go through CupertinoRepeaterHolder's write and read helpers. Both
 * directions log an IOException and return null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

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

	/**
	 * SmoothStreamingRepeaterList sets sequence when the record is added, and serialize writes it
	 * into the record's prefix.
	 */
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

			// The prefix is two bytes and four longs, 34 bytes in all. writeByte keeps only the
			// low 8 bits, so repeater and track types must lie in 0 to 255; 1 to 6, 100, 8 and 9
			// all do.
			dos.writeByte(repeaterType);
			dos.writeByte(type);
			dos.writeLong(sequence);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);
			dos.writeLong(endTime);

			// Repeater types 1, 4 and 5 carry no body, and any type without a case here is just
			// the prefix, on both sides.
			switch (repeaterType)
			{
			case REPEATER_ADD:
				// The presence flag lets a null packet come back as null instead of as an empty
				// packet.
				dos.writeBoolean(mediaPacket != null);
				if (mediaPacket != null)
				{
					dos.writeByte(mediaPacket.getType());
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeLong(mediaPacket.getCTTS());
					dos.writeInt(mediaPacket.getFrameType());
					// The payload is flattened into one array, so several fragments arrive at the
					// edge as a single PacketFragment.
					CupertinoRepeaterHolder.writeBytes(dos, mediaPacket.getFragmentList() == null ? null : mediaPacket.getFragmentList().toByteArray());
				}
				break;
			case REPEATER_HEADER:
				IPacketFragment header = (fragmentHeader == null) ? null : fragmentHeader.getHeaderData();
				if (header == null)
					CupertinoRepeaterHolder.writeBytes(dos, null);
				else
				{
					// Only the slice from offset for len bytes is written, as an int length
					// followed by the bytes, the form readBytes reads back. With offset 2 and
					// length 3 of {1, 2, 3, 4, 5, 6}, the edge gets {3, 4, 5}.
					dos.writeInt(header.getLen());
					dos.write(header.getBuffer(), header.getOffset(), header.getLen());
				}
				// Audio info goes before video info, the order deserialize reads them in.
				CupertinoRepeaterHolder.writeBytes(dos, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
				CupertinoRepeaterHolder.writeBytes(dos, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
				break;
			case REPEATER_KEYINFO:
				dos.writeBoolean(playReadyKeyInfo != null);
				if (playReadyKeyInfo != null)
				{
					dos.writeInt(playReadyKeyInfo.getAlgorithmId());
					dos.writeInt(playReadyKeyInfo.getIvLen());
					CupertinoRepeaterHolder.writeBytes(dos, playReadyKeyInfo.getKeyId());
					CupertinoRepeaterHolder.writeBytes(dos, playReadyKeyInfo.getSeed());
					CupertinoRepeaterHolder.writeBytes(dos, playReadyKeyInfo.getContentKey());
					CupertinoRepeaterHolder.writeBytes(dos, playReadyKeyInfo.getChecksum());
					CupertinoRepeaterHolder.writeString(dos, playReadyKeyInfo.getLicenseURL());
				}
				break;
			case REPEATER_MSG:
				CupertinoRepeaterHolder.writeString(dos, repeaterMessage);
				break;
			}
			// Flushes the DataOutputStream into the byte array before the array is copied out.
			dos.flush();

			return CupertinoRepeaterHolder.toRecord(bos.toByteArray());
		}
		catch (IOException e)
		{
			// The exception is logged and null is returned, so callers must handle a null record.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Reads a record written by serialize(); null when the bytes are short or not such a record.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int off, int len)
	{
		DataInputStream dis = CupertinoRepeaterHolder.openRecord(data, off, len, SmoothStreamingRepeaterHolder.class);
		if (dis == null)
			return null;

		try
		{
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			// The mask turns the signed byte back into 0 to 255, so type 100 and the track types
			// compare equal to the values that were written.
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
					byte[] bytes = CupertinoRepeaterHolder.readBytes(dis);
					// Without payload bytes the packet keeps its empty fragment list.
					if (bytes != null)
						mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(bytes, 0, bytes.length));
					holder.mediaPacket = mediaPacket;
				}
				break;
			case REPEATER_HEADER:
				byte[] headerBytes = CupertinoRepeaterHolder.readBytes(dis);
				if (headerBytes != null)
				{
					// A header object exists only when header bytes were present; otherwise
					// getFragmentHeader stays null.
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(headerBytes, 0, headerBytes.length));
				}
				byte[] audioBytes = CupertinoRepeaterHolder.readBytes(dis);
				if (audioBytes != null)
					holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
				byte[] videoBytes = CupertinoRepeaterHolder.readBytes(dis);
				if (videoBytes != null)
					holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
				break;
			case REPEATER_KEYINFO:
				if (dis.readBoolean())
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					// The fields are read in exactly the order serialize writes them.
					keyInfo.setAlgorithmId(dis.readInt());
					keyInfo.setIvLen(dis.readInt());
					keyInfo.setKeyId(CupertinoRepeaterHolder.readBytes(dis));
					keyInfo.setSeed(CupertinoRepeaterHolder.readBytes(dis));
					keyInfo.setContentKey(CupertinoRepeaterHolder.readBytes(dis));
					keyInfo.setChecksum(CupertinoRepeaterHolder.readBytes(dis));
					keyInfo.setLicenseURL(CupertinoRepeaterHolder.readString(dis));
					holder.playReadyKeyInfo = keyInfo;
				}
				break;
			case REPEATER_MSG:
				holder.repeaterMessage = CupertinoRepeaterHolder.readString(dis);
				break;
			}
			return holder;
		}
		catch (IOException e)
		{
			// A truncated body ends in an EOFException, which is an IOException, and gives null
			// like an unreadable record.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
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

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
