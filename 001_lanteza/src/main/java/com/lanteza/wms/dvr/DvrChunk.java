/*
 * Holds one DVR chunk: its media payload, start times on the DVR, UTC and packet scales, a
 * duration, a bitrate, optional audio and video codec info, and an encryption holder. serialize
 * writes these in a fixed binary order and deserialize reads them back in the same order, so the
 * two must change together. deepCopy, equals and hashCode cover every field. The binary form
 * carries every field except bitrate.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> logClass  = DvrChunk.class;
	private byte[] bytes = null;
	/**
	 * -1 marks a start time that has not been set; deserialize overwrites all four start fields
	 * from the record.
	 */
	private long dvrStart = -1L;
	private long utcStart = -1L;
	private long packetStart = -1L;
	private long packetStart90 = -1L;
	private int duration = 0;
	private int bitrate = 0;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder rather than null, which toString relies on when it calls size().
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();


	public long getDvrStart()
	{
		return dvrStart;
	}
	public void setDvrStart(long startTime)
	{
		this.dvrStart = startTime;
	}
	public long getUtcStart()
	{
		return utcStart;
	}
	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	public long getPacketStart()
	{
		return packetStart;
	}
	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}
	public long getPacketStart90()
	{
		return packetStart90;
	}
	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}
	public byte[] getBytes()
	{
		return bytes;
	}
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	public int getBitrate()
	{
		return bitrate;
	}
	public void setEncrypts(DvrEncryptionInfoHolder holder)
	{
		this.encryptionHolder = holder;
	}
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * The record is one byte of value 1, dvrStart in 8 bytes, duration in 4, then utcStart,
	 * packetStart and packetStart90 in 8 each. Four blocks follow: audio info, video info,
	 * encryptions and payload. Each block is a 4-byte length and then the bytes, with length 0
	 * meaning absent. DataOutputStream writes big-endian, matching the default order of the
	 * ByteBuffer read in deserialize. Exceptions are logged, not thrown, so a failure can leave a
	 * partial record in dout.
	 */
	public void serialize(DataOutputStream dout, boolean includeEnryptions)
	{
		byte[] b = null;

		try
		{
			dout.writeByte(1);
			dout.writeLong(dvrStart);
			dout.writeInt(duration);
			dout.writeLong(utcStart);
			dout.writeLong(packetStart);
			dout.writeLong(packetStart90);

			b = null; 
			if (mediaInfoAudio != null)
			{				
				b = mediaInfoAudio.serialize();
			}
			if (b != null)
			{
				dout.writeInt(b.length);
				dout.write(b);
				b = null;
			}
			else
				dout.writeInt(0);

			b = null;
			if (mediaInfoVideo != null)
			{
				b = mediaInfoVideo.serialize();
			}
			if (b != null)
			{
				dout.writeInt(b.length);
				dout.write(b);
				b = null;
			}
			else
				dout.writeInt(0);
			
			b = null;
			// Encryptions are written only when requested and when the holder serializes to at
			// least one byte. Otherwise a zero length is written and the reader sees no
			// encryptions.
			if (includeEnryptions && encryptionHolder != null)
				b = encryptionHolder.serialize();
			if (b != null && b.length > 0)
			{
				dout.writeInt(b.length);
				dout.write(b);
				b = null;
			}
			else
				dout.writeInt(0);
			
			b = null;
			if (bytes != null)
			{
				dout.writeInt(bytes.length);
				dout.write(bytes);
			}
			else
				dout.writeInt(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(51 - -20, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * With no codec info, encryptions or payload, the record is 1 + 8 + 4 + 3 × 8 + 4 × 4 = 53
	 * bytes.
	 */
	public byte[] serialize(boolean includeEncryptions)
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		serialize(dout, includeEncryptions);
		return bout.toByteArray();  
	}
	
	public void deserialize(byte[] buffer)
	{
		deserialize(ByteBuffer.wrap(buffer));
	}
	
	/**
	 * Skips the leading byte without checking it. A zero length leaves the matching field as it
	 * was, so reading into a used chunk can keep its earlier codec info, encryptions or payload. A
	 * buffer that ends early throws, which is logged, and the fields already read stay updated.
	 */
	public void deserialize(ByteBuffer in)
	{
		try
		{
			in.get();
			dvrStart = in.getLong();
			duration = in.getInt();

			utcStart = in.getLong();
			packetStart = in.getLong();
			packetStart90 = in.getLong();
			
			int l = in.getInt();
			if (l > 0)
			{
				byte[] buf = new byte[l];
				in.get(buf, 0, l);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(buf, 0, buf.length);
				buf = null;
			}			
			
			l = in.getInt();
			if (l > 0)
			{
				byte[] buf = new byte[l];
				in.get(buf, 0, l);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(buf, 0, buf.length);
				buf = null;
			}
			
			l = in.getInt();
			if (l > 0)
			{
				byte[] buf = new byte[l];
				in.get(buf, 0, l);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(buf);
				buf = null;
			}
			
			l = in.getInt();
			if (l > 0)
			{
				byte[] buf = new byte[l];
				in.get(buf, 0, l);
				bytes = buf;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(21 * 11, "") + in.capacity() + "" + in.position() + Base64.insert("", 90 + 5) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies the scalars and builds new codec-info objects, a new encryption holder filled with
	 * clones of each entry, and a new payload array, so later changes to from do not reach this
	 * chunk. Fields that are null in from are left as they are here, not cleared. An entry whose
	 * clone fails is skipped after its stack trace is printed.
	 */
	public void deepCopy(DvrChunk from)
	{
		if (from == null)
			return;
		
		this.dvrStart = from.dvrStart;
		this.utcStart = from.utcStart;
		this.packetStart = from.packetStart;
		this.packetStart90 = from.packetStart90;
		this.duration = from.duration;
		this.bitrate = from.bitrate;
		
		if (from.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(from.mediaInfoVideo);
		}
		if (from.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(from.mediaInfoAudio);
		}
		DvrEncryptionInfoHolder eh = from.getEncryptionHolder();
		if (eh != null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> eList = eh.getEncrypts();
			if (!CollectionUtils.isEmpty(eList))
			{
				for (IDvrEncryptionInfo ei : eList)
				{
					try
					{
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo) ei.clone());
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		if (from.bytes != null)
		{
			this.bytes = new byte[from.bytes.length];
			System.arraycopy(from.bytes, 0, this.bytes, 0, this.bytes.length);
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof DvrChunk))
			return false;
		DvrChunk other = (DvrChunk) o;
		// Payload arrays are compared by content, and nullable members are equal when both are
		// null.
		return this.dvrStart == other.dvrStart
			&& this.duration == other.duration
			&& this.packetStart == other.packetStart
			&& this.packetStart90 == other.packetStart90
			&& this.utcStart == other.utcStart
			&& this.bitrate == other.bitrate
			&& (this.mediaInfoAudio == null ? (other.mediaInfoAudio == null) : this.mediaInfoAudio.equals(other.mediaInfoAudio))
			&& (this.mediaInfoVideo == null ? (other.mediaInfoVideo == null) : this.mediaInfoVideo.equals(other.mediaInfoVideo))
			&& (this.encryptionHolder == null ? (other.encryptionHolder == null) : this.encryptionHolder.equals(other.encryptionHolder))
			&& Arrays.equals(this.bytes, other.bytes)
		;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Each long is cast to int, keeping only its low 32 bits, before mixing with 31. Equal
		// fields still give equal hashes, so this agrees with equals.
		result = prime*result + (int) dvrStart;
		result = prime*result + duration;
		result = prime*result + (int) packetStart;
		result = prime*result + (int) packetStart90;
		result = prime*result + (int) utcStart;
		result = prime*result + bitrate;
		result = prime*result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		result = prime*result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		result = prime*result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = prime*result + Arrays.hashCode(bytes);
		return result;
	}
	
	@Override
	public String toString()
	{
		// The payload appears only as its length and the encryptions only as their count.
		return String.format(Base64.insert("", -28 - 53)
				, dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, bytes == null ? 0 : bytes.length
				, mediaInfoAudio
				, mediaInfoVideo
				, encryptionHolder.size()
			)	;
	}
	
}
