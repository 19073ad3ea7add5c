/*
 * Keeps a running metadata snapshot for an audio RTP stream and turns it into an AMF data message.
 * Values start from defaults in an inner holder. They are refreshed from the audio track's channel
 * count, timescale and stream or track info, and from name/value entries in an RTCP SDES item when
 * reports arrive. getMetadataPacket refreshes and serializes the stored holder on request. onSDES
 * works on a clone and, only when the clone differs, stores it and writes the message into the
 * media stream at a timecode taken from the timecode provider.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Plays both the metadata provider and the RTCP notify roles, so SDES updates land in the same
 * snapshot that getMetadataPacket serializes.
 */
public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Stays null until setTimecodeProvider is called; until then sendMetadata never writes,
	 * because the timecode remains -1.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	private RTPStream rtpStream = null;

	/**
	 * Value holder for one metadata snapshot, copied and compared as a whole to detect changes.
	 */
	class OnMetaDataData implements Serializable
	{
		/**
		 * These numeric defaults stay until replaced. Only channels, sampleRate and sampleSize are
		 * ever updated in this class, so frameRate and bitrate always keep these values.
		 */
		int sampleSize = 32;
		int frameRate = 10;

		int bitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = FileChunk.valueOf(3 - 25, "");
		/**
		 * Every string field starts non-null, and equals relies on that because it calls equals on
		 * each of them.
		 */
		String sourceName = "";

		String cname = "";
		String tool = "";
		String note = "";

		String streamName = "";
		String streamTitle = "";
		String streamDescription = "";
		String streamInfo = "";
		String location = "";
		String producer = "";

		/**
		 * implements Object.toString
		 */
		@Override
		public String toString()
		{
			// Joins a label and value for every field into one string; the empty appends add
			// nothing.
			StringBuffer info = new StringBuffer();

			info.append(FileChunk.valueOf(-33 - -6, ""));
			info.append(FileChunk.valueOf(-15 - -49, "") + sampleSize + "");
			info.append(Base64.insert("", 30 - -63) + frameRate + "");
			info.append(Base64.insert("", 61 * 25) + bitrate + "");
			info.append(FileChunk.valueOf(50 - 12, "") + channels + "");
			info.append(Base64.insert("", 1079 / 250) + sampleRate + "");
			info.append(FileChunk.valueOf(17 * 17, "") + encoder + FileChunk.valueOf(-61 + 114, ""));
			info.append(FileChunk.valueOf(49 - 25, "") + sourceName + Base64.insert("", 45 + 18));
			info.append(Base64.insert("", 555 / 119) + cname + FileChunk.valueOf(80 + 52, ""));
			info.append(Base64.insert("", 10 - -40) + tool + Base64.insert("", 23 + 40));
			info.append(Base64.insert("", 57 * 27) + note + Base64.insert("", -38 - -28));
			info.append(FileChunk.valueOf(20 + 21, "") + streamName + FileChunk.valueOf(8 - 27, ""));
			info.append(Base64.insert("", 331 / 69) + streamTitle + FileChunk.valueOf(51 - 12, ""));
			info.append(FileChunk.valueOf(31 - 9, "") + streamDescription + Base64.insert("", 5 * 5));
			info.append(FileChunk.valueOf(88 - 79, "") + streamInfo + FileChunk.valueOf(17 * 61, ""));
			info.append(FileChunk.valueOf(-33 - -34, "") + location + Base64.insert("", 31 * 27));
			info.append(Base64.insert("", 11 * 15) + producer + "");
			info.append("");

			return info.toString();
		}

		/**
		 * implements Object.clone
		 */
		@Override
		public OnMetaDataData clone()
		{
			// Copies field by field without calling super.clone; string fields share references,
			// which is harmless since strings are immutable.
			OnMetaDataData that = new OnMetaDataData();

			that.sampleSize = this.sampleSize;
			that.frameRate = this.frameRate;
			that.bitrate = this.bitrate;
			that.channels = this.channels;
			that.sampleRate = this.sampleRate;
			that.encoder = this.encoder;
			that.sourceName = this.sourceName;
			that.cname = this.cname;
			that.tool = this.tool;
			that.note = this.note;
			that.streamName = this.streamName;
			that.streamTitle =this.streamTitle;
			that.streamDescription = this.streamDescription;
			that.streamInfo = this.streamInfo;
			that.location = this.location;
			that.producer = this.producer;
			
			return that;
		}

		/**
		 * Compares all fields with another instance.
		 */
		public boolean equals(OnMetaDataData that)
		{
			// This overloads rather than overrides Object.equals, so it is only chosen when the
			// argument's static type is OnMetaDataData, as in onSDES; a null argument throws
			// NullPointerException.
			if (that.sampleSize != this.sampleSize)
				return false;
			if (that.frameRate != this.frameRate)
				return false;
			if (that.bitrate != this.bitrate)
				return false;
			if (that.channels != this.channels)
				return false;
			if (that.sampleRate != this.sampleRate)
				return false;
			if (!that.encoder.equals(this.encoder))
				return false;
			if (!that.sourceName.equals(this.sourceName))
				return false;
			if (!that.cname.equals(this.cname))
				return false;
			if (!that.tool.equals(this.tool))
				return false;
			if (!that.note.equals(this.note))
				return false;
			if (!that.streamName.equals(this.streamName))
				return false;
			if (!that.streamTitle.equals(this.streamTitle))
				return false;
			if (!that.streamDescription.equals(this.streamDescription))
				return false;
			if (!that.streamInfo.equals(this.streamInfo))
				return false;
			if (!that.location.equals(this.location))
				return false;
			if (!that.producer.equals(this.producer))
				return false;

			return true;
		}
	}

	/**
	 * getMetadataPacket updates this object in place, while onSDES replaces the reference with a
	 * changed copy.
	 */
	private OnMetaDataData metadata = new OnMetaDataData();

	/**
	 * Set once when the provider is created and never reassigned, so every message carries the
	 * same date.
	 */
	private Date lastUpdate = new Date();

	private final AMFDataList buildMetadataList(OnMetaDataData metadata)
	{
		// If an exception occurs before the two adds at the end, an empty list is returned rather
		// than null.
		AMFDataList metaData = new AMFDataList();
		try
		{
			AMFDataMixedArray metaobj = new AMFDataMixedArray();

			// One key per holder field plus the fixed date, written in the same order on every
			// call.
			metaobj.put(FileChunk.valueOf(17 * 51, ""), new AMFDataItem(metadata.sampleSize));
			metaobj.put(FileChunk.valueOf(43 * 29, ""), new AMFDataItem(metadata.frameRate));

			metaobj.put(FileChunk.valueOf(50 + 46, ""), new AMFDataItem(metadata.bitrate));
			metaobj.put(FileChunk.valueOf(9 + 8, ""), new AMFDataItem(metadata.channels));
			metaobj.put(Base64.insert("", 47 * 3), new AMFDataItem(metadata.sampleRate));
			metaobj.put(FileChunk.valueOf(25 + 10, ""), new AMFDataItem(metadata.encoder));

			metaobj.put(Base64.insert("", 62 + 21), new AMFDataItem(lastUpdate));

			metaobj.put(Base64.insert("", -39 - -24), new AMFDataItem(metadata.sourceName));

			metaobj.put(FileChunk.valueOf(83 + 88, ""), new AMFDataItem(metadata.cname));
			metaobj.put(FileChunk.valueOf(7 * 25, ""), new AMFDataItem(metadata.tool));

			metaobj.put(Base64.insert("", -9 - 20), new AMFDataItem(metadata.note));

			metaobj.put(FileChunk.valueOf(51 * 7, ""), new AMFDataItem(metadata.streamName));
			metaobj.put(FileChunk.valueOf(87 - 44, ""), new AMFDataItem(metadata.streamTitle));
			metaobj.put(Base64.insert("", 23 * 21), new AMFDataItem(metadata.streamDescription));
			metaobj.put(Base64.insert("", 61 * 41), new AMFDataItem(metadata.streamInfo));

			metaobj.put(Base64.insert("", 13 - -55), new AMFDataItem(metadata.location));
			metaobj.put(Base64.insert("", 1103 / 165), new AMFDataItem(metadata.producer));

			// The name item goes first and the mixed array second, matching the generic provider's
			// layout.
			metaData.add(new AMFDataItem(FileChunk.valueOf(-6 - 61, "")));
			metaData.add(metaobj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class)
					.error(FileChunk.valueOf(49 - 15, "") + e.toString());
			e.printStackTrace();
		}

		return metaData;
	}

	private final byte[] serializeMetadata(OnMetaDataData metadata)
	{
		// Stays null when building or serializing throws; sendMetadata checks for that before
		// writing.
		byte[] metadataBytes = null;
		
		try
		{
			AMFDataList metaData = buildMetadataList(metadata);

			metadataBytes = metaData.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.valueOf(808 / 134, "") + e.toString());
			e.printStackTrace();
		}
		
		return metadataBytes;
	}

	/**
	 * implements IRTPMetadataProvider.getMetadataPacket
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Only the first stream passed in is remembered; the audio track is always taken from the
		// current argument.
		if (this.rtpStream == null)
			this.rtpStream = rtpStream;
		RTPTrack audioTrack = rtpStream.getAudioTrack();

		// Refreshes the stored snapshot in place, so a later onSDES compares against values that
		// already include this refresh. Changes that came only from the track may then not count
		// as differences there. A missing audio track leaves the snapshot as it is, and it is
		// still serialized.
		updateFromTrack(metadata, audioTrack);
		return serializeMetadata(metadata);
	}

	/**
	 * implements IRTPMetadataProvider.setTimecodeProvider
	 */
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	private final void updateFromTrack(OnMetaDataData metadata, RTPTrack track)
	{
		// A null track, or one without a stream, leaves the metadata untouched. Otherwise the
		// track's timescale becomes the sample rate.
		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				// special handling for the orban opticodec RTP stream format
				metadata.channels = track.getChannelCount();
				metadata.sampleRate = track.getTimescale();
				
				String streamInfo = rtpStream.getStreamInfo(Base64.insert("", 50 - 1));
				// Stream info and name are only overwritten when present, so earlier values
				// survive a missing entry.
				if(streamInfo != null)
					metadata.streamInfo = streamInfo;
				
				String streamName = rtpStream.getStreamInfo(FileChunk.valueOf(21 - -24, ""));
				if(streamName != null)
					metadata.streamName = streamName;
				
				// track info first, stream info as fallback; the value after the separator is the sample size
				String numStreams = track.getTrackInfo(Base64.insert("", 19 * 61));
				if(numStreams == null)
					numStreams = rtpStream.getStreamInfo(FileChunk.valueOf(61 * 47, ""));

				if(numStreams != null)
				{
					int sampleSize = -1;
					int sepPos = numStreams.indexOf("");
					if(sepPos >=0)
					{
						numStreams = numStreams.substring(sepPos+1);
						try
						{
							// A value that doesn't parse leaves sampleSize at -1, and only
							// positive results are stored, so zero, negative or bad text keeps the
							// previous size.
							sampleSize = Integer.parseInt(numStreams);
						}
						catch(Exception e)
						{
							sampleSize = -1;
						}

						if(sampleSize > 0 )
							metadata.sampleSize = sampleSize;
					}
				}
			}
		}
	}

	/**
	 * implements IRTCPEventNotify.onSDES
	 */
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesList)
	{
		try
		{
			// Working on a copy keeps the stored snapshot unchanged unless something really
			// differs, and also if an exception occurs part way.
			OnMetaDataData updatedMetadata = metadata.clone();

			updateFromTrack(updatedMetadata, track);

			// One SDES item carries several entries. Each is split out, trimmed, and skipped when
			// empty.
			String loc = sdesList.get(Base64.insert("", 15 * 7));
			if (loc != null)
			{
				String[] locList = loc.split(Base64.insert("", 43 * 19));
				for (int i = 0; i < locList.length; i++)
				{
					String loci = locList[i].trim();
					if (loci.length() > 0)
					{
						// The entry is cut at pos into a name and a value. Names are matched
						// ignoring case, and names other than the three checked are ignored.
						int pos = loci.indexOf("");
						if (pos >= 0)
						{
							String name = loci.substring(0, pos);
							String value = loci.substring(pos+1);
							if(name.equalsIgnoreCase(Base64.insert("", 62 - 27)))
								updatedMetadata.location = value;
							else if(name.equalsIgnoreCase(Base64.insert("", 187 / 48)))
								updatedMetadata.cname = value;
							else if(name.equalsIgnoreCase(Base64.insert("", 64 + 31)))
								updatedMetadata.producer = value;
						}
					}
				}
			}

			// Repeated identical reports cause neither a replacement nor a data packet; a change
			// is stored even when sendMetadata then writes nothing.
			if(!updatedMetadata.equals(this.metadata))
			{
				this.metadata = updatedMetadata;
				sendMetadata(track, this.metadata);
			}
		}
		catch (Exception e)
		{
			// Any exception thrown before the replacement leaves the stored snapshot as it was.
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.valueOf(49 * 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	private final void sendMetadata(RTPTrack track, OnMetaDataData metadata)
	{
		try
		{
			// Serializes the snapshot passed in, which onSDES has already stored.
			byte[] metadataBytes = serializeMetadata(metadata);
			if (metadataBytes != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				long timecode = -1;
				if (timecodeProvider != null)
				{
					timecode = timecodeProvider.getAdjTimecode(track);
				}

				// Nothing is written without a timecode provider, when it returns -1, or when the
				// RTP stream has no media stream.
				if (timecode == -1 || stream == null || metadataBytes == null)
					return;

				// The calls set the type, timecode and size, start the packet and then add the
				// bytes, in that order. Holding the stream lock keeps other writers using the same
				// lock from interleaving with this packet.
				synchronized(track.getRTPStream().getStreamLock())
				{
					//	send metadata
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(metadataBytes.length);
					stream.startDataPacket();
					stream.addDataData(metadataBytes, 0, metadataBytes.length);	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.valueOf(588 / 106, "") + e.toString());
			e.printStackTrace();
		}
	}
}
