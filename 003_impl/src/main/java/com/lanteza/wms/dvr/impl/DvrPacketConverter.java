/*
 * Turns DVR packet holders into DvrChunk objects whose bytes are a moof box header followed by the
 * media payloads. Each create method first converts the holder, or each sub-holder of a group,
 * into SmoothStreamingMediaPacket payloads through convertPacket. It then copies timing and codec
 * info onto the chunk, computes an average bitrate and copies the encryption entries. Finally
 * buildMoofHeader writes the header boxes through DvrChunkCreator, and buildChunkBytes appends
 * every payload fragment after that header. Millisecond timecodes are multiplied by 10000 into
 * ticks for the fragment writer. Metadata chunks take a separate path that writes only a moof
 * holding a metadata UUID box.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{
	/**
	 * Builds an audio chunk; the holder's codec info must be a MediaCodecInfoAudio or the cast
	 * below throws. chunkStart and chunkDurationMilliSec are stored on the chunk unchanged and are
	 * scaled to ticks only inside buildMoofHeader.
	 */
	public DvrChunk createDvrAudioChunk(long chunkStart, int chunkIndex, int chunkDurationMilliSec, DvrPacketHolder packetHolder)
	{
		DvrChunk result = new DvrChunk();

		// Get list of media packets
		List<DvrMediaPacket> mediaPackets = getMediaPackets(packetHolder);

		long packetStart 	= packetHolder.getPacketTimecode();
		long packetStart90 	= packetHolder.getPacketTimecode90();
		long utcTimecode   	= packetHolder.getUtcTimecode();

		result.setDvrStart(chunkStart);
		result.setDuration(chunkDurationMilliSec);
		result.setUtcStart(utcTimecode);
		result.setPacketStart(packetStart);
		result.setPacketStart90(packetStart90);
		MediaCodecInfoAudio mediaInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
		result.setMediaInfoAudio(mediaInfoAudio);

		int avgBitRate = calculateBitrate(chunkDurationMilliSec, mediaPackets);
		result.setBitrate(avgBitRate);

		// Cipher data if needed
		DvrEncryptionInfoHolder enc = packetHolder.getEncryptions();

		// Entries are copied into a fresh holder, so the chunk never shares the packet holder's
		// own encryption holder; with no source entries the chunk gets an empty holder rather than
		// null.
		DvrEncryptionInfoHolder encryptionInfos = new DvrEncryptionInfoHolder();
		if (enc != null && !CollectionUtils.isEmpty(enc.getEncrypts()))
		{
			for (IDvrEncryptionInfo info : enc.getEncrypts())
			{
				encryptionInfos.addEncryption(info);
			}
		}

		result.setEncrypts(encryptionInfos);


		// Build header
		DvrChunkHeader  chunkHeader = buildMoofHeader(chunkStart, chunkIndex, chunkDurationMilliSec, avgBitRate, packetHolder);

		// The header is built before this call because buildChunkBytes places its fragment ahead
		// of every payload fragment.
		byte[] resultBytes = buildChunkBytes(mediaPackets, chunkHeader);

		result.setBytes(resultBytes);

		return result;
	}

	/**
	 * Concatenates the header fragment and then each payload fragment of each packet, in list
	 * order, into one array. The payload order follows the same getMediaPackets order that
	 * buildMoofHeader used, since both lists come from the same holder.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> mediaPackets, DvrChunkHeader  chunkHeader)
	{
		// Convert to byte array
		PacketFragmentList packetFragmentList = new PacketFragmentList();
		IPacketFragment header = chunkHeader.getHeaderData(); // moof and other boxes
		packetFragmentList.addPacketFragment(header);

		for (DvrMediaPacket mediaPacket : mediaPackets)
		{
			SmoothStreamingMediaPacket smoothMediaPacket = mediaPacket.getSmoothMediaPacket();
			List<IPacketFragment> rawFragments = smoothMediaPacket.getFragmentList().getFragments();
			for (IPacketFragment rawFragment : rawFragments)
			{
				packetFragmentList.addPacketFragment(rawFragment);
			}
		}

		return packetFragmentList.toByteArray();
	}

	/**
	 * Same steps as createDvrAudioChunk, except that the codec info must be a MediaCodecInfoVideo
	 * and is stored as the chunk's video info.
	 */
	public DvrChunk createDvrVideoChunk(long chunkStart, int chunkIndex, int chunkDurationMilliSec, DvrPacketHolder packetHolder)
	{
		// Get list of media packets
		List<DvrMediaPacket> mediaPackets = getMediaPackets(packetHolder);
		DvrChunk result = new DvrChunk();

		long packetStart 	= packetHolder.getPacketTimecode();
		long packetStart90 	= packetHolder.getPacketTimecode90();
		long utcTimecode   	= packetHolder.getUtcTimecode();

		result.setDvrStart(chunkStart);
		result.setDuration(chunkDurationMilliSec);
		result.setUtcStart(utcTimecode);
		result.setPacketStart(packetStart);
		result.setPacketStart90(packetStart90);
		MediaCodecInfoVideo mediaInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
		result.setMediaInfoVideo(mediaInfoVideo);

		int avgBitRate = calculateBitrate(chunkDurationMilliSec, mediaPackets);
		result.setBitrate(avgBitRate);

		// Cipher data if needed
		DvrEncryptionInfoHolder enc = packetHolder.getEncryptions();

		DvrEncryptionInfoHolder encryptionInfos = new DvrEncryptionInfoHolder();
		if (enc != null && !CollectionUtils.isEmpty(enc.getEncrypts()))
		{
			for (IDvrEncryptionInfo info : enc.getEncrypts())
			{
				encryptionInfos.addEncryption(info);
			}
		}

		result.setEncrypts(encryptionInfos);


		// Build header
		DvrChunkHeader  chunkHeader = buildMoofHeader(chunkStart, chunkIndex, chunkDurationMilliSec, avgBitRate, packetHolder);

		byte[] resultBytes = buildChunkBytes(mediaPackets, chunkHeader);

		result.setBytes(resultBytes);

		return result;
	}


	/**
	 * Writes the moof box tree and the mdat box header into one array sized by
	 * DvrChunkCreator.getFragmentSize. Each writer takes the current offset and returns the offset
	 * just past what it wrote, so the call order below fixes the byte layout. Any exception is
	 * logged and null is returned; an empty packet list, for example, fails at get(0).
	 */
	private final DvrChunkHeader buildMoofHeader(long chunkStart, int chunkIndex, int chunkDurationMilliSec, int avgBitRate, DvrPacketHolder packetHolder)
	{
		DvrChunkHeader 		dvrChunkHeader 		= null;

		try
		{
			// Get list of media packets
			List<DvrMediaPacket> mediaPackets = getMediaPackets(packetHolder);

			List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>(mediaPackets.size());

			Iterator<DvrMediaPacket> packetIterator = mediaPackets.iterator();
			while(packetIterator.hasNext())
			{
				DvrMediaPacket dvrMediaPacket = packetIterator.next();
				SmoothStreamingMediaPacket smoothStreamingMediaPacket = dvrMediaPacket.getSmoothMediaPacket();
				packets.add(smoothStreamingMediaPacket);
			}

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

			// The writer reads this list directly, not a copy of it.
			media.packets = packets; // This is ByRef
			// Millisecond values are multiplied by 10000 to match packet timecodes in ticks; a
			// first packet at 5,000,000 ticks and a 2000 ms chunk give lastTimecode 5,000,000 +
			// 20,000,000 = 25,000,000.
			media.lastTimecode = packets.get(0).getTimecode() + chunkDurationMilliSec * 10000;
			media.timescaleAdjust = 1;
			media.sequenceNumber = chunkIndex;
			media.startTimecode = chunkStart * 10000;
			media.duration = chunkDurationMilliSec * 10000;

			IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();

			// fragmentSize covers only the header bytes written here; mediaSize counts the payload
			// bytes that the mdat header announces but that buildChunkBytes appends afterwards.
			int fragmentSize = DvrChunkCreator.getFragmentSize(media, packetHolder, false);
			int mediaSize = DvrChunkCreator.getMediaSize(media);
			byte[] 	 fragmentData = new byte[fragmentSize];

			int offset = 0;

			// Box order: moof opens, then two UUID boxes carry the DVR chunk header and the codec
			// info, then mfhd with the sequence number. A traf follows holding tfhd, trun, sdtp
			// and a UUID box, after which traf and moof close.
			offset = DvrChunkCreator.writeStartMOOF(fragmentData, offset, context);

			int codec = packetHolder.getCodec();

			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(fragmentData, offset, context, packetHolder, chunkStart, chunkDurationMilliSec, avgBitRate);

			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(fragmentData, offset, context, codecInfo, packetHolder.getType(), codec);

			offset = DvrChunkCreator.writeAtomMFHD(fragmentData, offset, context, media);

			offset = DvrChunkCreator.writeStartTRAF(fragmentData, offset, context);

			offset = DvrChunkCreator.writeAtomTFHD(fragmentData, offset, context, media);

			offset = DvrChunkCreator.writeAtomTRUN(fragmentData, offset, context, media);

			offset = DvrChunkCreator.writeAtomSDTP(fragmentData, offset, context, media);

			offset = DvrChunkCreator.writeAtomUUID(fragmentData, offset, context, media);

			offset = DvrChunkCreator.writeStopTRAF(fragmentData, offset, context);

			offset = DvrChunkCreator.writeStopMOOF(fragmentData, offset, context);

			// Only the mdat header is written, sized from mediaSize; the payload bytes follow this
			// header fragment in buildChunkBytes.
			offset = DvrChunkCreator.writeStartMDAT(fragmentData, offset, context);

			offset = DvrChunkCreator.writeStopMDAT(fragmentData, offset, context, mediaSize);

			// Wrap the fragment data in a chunk header
			dvrChunkHeader = new DvrChunkHeader();
			dvrChunkHeader.setHeaderData(new PacketFragment(fragmentData,0, fragmentSize));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.valueOf(29 * 15, "")+e.toString());
			e.printStackTrace();
		}

		return dvrChunkHeader;
	}


	/**
	 * Writes a moof containing only a metadata UUID box for the AMF packet; the dvrStart and
	 * timecode arguments are not used. Returns null, after logging, if any writer throws.
	 */
	private final DvrChunkHeader buildMetadataHeader(long dvrStart, long timecode, AMFPacket packet)
	{
		DvrChunkHeader result = null;

		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			int fragmentSize = DvrOnMetadataChunkWriter.getFragmentSize(packet);
			byte[] 	 fragmentData = new byte[fragmentSize];
			 int offset = 0;

			offset = DvrOnMetadataChunkWriter.writeStartMOOF(fragmentData, offset, context);
			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(fragmentData, offset, context, packet);
			offset = DvrOnMetadataChunkWriter.writeStopMOOF(fragmentData, offset, context);

			// Wrap the fragment data in a chunk header
			result = new DvrChunkHeader();
			result.setHeaderData(new PacketFragment(fragmentData,0, fragmentSize));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.valueOf(58 + 22, "")+e.toString());
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * A group holder yields one entry per sub-holder in list order, and a group with a null or
	 * empty list yields an empty list; a plain holder yields a single entry. An entry is null when
	 * convertPacket handles none of its packet types.
	 */
	private final List<DvrMediaPacket> getMediaPackets(DvrPacketHolder packetHolder)
	{
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();

		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> subHolders = packetHolder.getHolders();
			if (subHolders != null && !subHolders.isEmpty())
			{
				for (DvrPacketHolder subHolder : subHolders)
				{
					DvrMediaPacket mediaPacket = toMediaPacket(subHolder);
					mediaPackets.add(mediaPacket);
				}
			}
		}
		else
		{
			DvrMediaPacket mediaPacket = toMediaPacket(packetHolder);
			mediaPackets.add(mediaPacket);
		}

		return mediaPackets;
	}

	/**
	 * Group holders give null here, because getMediaPackets expands groups before calling this.
	 * The holder's timecode90 value is copied onto the media packet.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder)
	{
		DvrMediaPacket result = null;

		if (!holder.isGroup())
		{
			AMFPacket packet = holder.getPacket();
			SmoothStreamingMediaPacket smoothMediaPacket = convertPacket(packet);
			long packetTimecode90 = holder.getPacketTimecode90();
			if (smoothMediaPacket != null)
			{
				result = new DvrMediaPacket(smoothMediaPacket);
				result.setTimecode90(packetTimecode90);
			}
		}

		return result;
	}

	/**
	 * Drops the tag header bytes from the AMF packet data and wraps the remaining range as a
	 * payload fragment, with the absolute timecode scaled to ticks; 1500 ms becomes 15,000,000.
	 * Type 9 also records frame type and composition offset, type 8 skips one or two header bytes,
	 * and type 18 keeps every byte. Any other type returns null.
	 */
	private final SmoothStreamingMediaPacket convertPacket (AMFPacket amfPacket)
	{
		SmoothStreamingMediaPacket result = null;

		int 	packetType 			    = amfPacket.getType();
		int 	packetDataSize			= amfPacket.getSize();
		long 	packetAbsTimecode   	= amfPacket.getAbsTimecode();
		long 	packetAbsTimecodeInTicks= packetAbsTimecode * 10000;


		byte[]  packetData = amfPacket.getData();


		// The first data byte holds the bits that FLVUtils reads for codec and frame type; empty
		// data makes this index throw.
		int packetAudioOrVideoType = packetData[0] & 0xff;

		if (packetType == 9)
		{
			int frameType = FLVUtils.getFrameType(packetAudioOrVideoType);
			int videoCodec = FLVUtils.getVideoCodec(packetAudioOrVideoType);
			int cTTSOffsetInTicks = 0;

			// Only codec 7 carries a composition time offset, and it is read only when the packet
			// has at least the 5 header bytes; an offset of 40 ms becomes 400,000 ticks.
			if (videoCodec == 7 && packetDataSize >= 5)
			{
				// Retrieve the composition time offset
				int cTTSOffsetInMillisecs = FLVUtils.getVideoTimecodeOffset(packetData);
				cTTSOffsetInTicks = cTTSOffsetInMillisecs * 10000;
			}

			// Create separate packet.
			byte[] tag = null;
			// Every video packet skips 5 header bytes whatever its codec, so a 1005-byte packet
			// gives a 1000-byte payload.
			IPacketFragment        payloadFragmentCopy	= new PacketFragment(packetData, 5,
						packetDataSize - 5);
			PacketFragmentList payloadFragmentListCopy	= new PacketFragmentList();
			payloadFragmentListCopy.addPacketFragment(payloadFragmentCopy);

			result = new SmoothStreamingMediaPacket();
			result.setType(9);
			result.getFragmentList().addPacketFragments(payloadFragmentListCopy);
			result.setTimecode(packetAbsTimecodeInTicks);
			result.setCTTS(cTTSOffsetInTicks);
			result.setFrameType(frameType);

		}
		else if (packetType == 8)
		{
			int codec = FLVUtils.getAudioCodec(packetAudioOrVideoType);
			int mB = 1; // audio header bytes to skip
			// Codec 10 has a second header byte, so 2 bytes are skipped instead of 1; a 300-byte
			// packet then yields 298 payload bytes.
			if (codec == 10) mB = 2;

			result	= new SmoothStreamingMediaPacket();
			result.setType(8);
			result.setTimecode(packetAbsTimecodeInTicks);
			IPacketFragment        payloadFragmentCopy	= new PacketFragment(packetData, mB, packetDataSize - mB);
			result.getFragmentList().addPacketFragment(payloadFragmentCopy);
		}
		else if (packetType == 18)
		{
			IPacketFragment        payloadFragmentCopy	= new PacketFragment(packetData, 0, packetDataSize);
			result	= new SmoothStreamingMediaPacket();
			result.setType(18);
			result.setTimecode(packetAbsTimecodeInTicks);
			result.getFragmentList().addPacketFragment(payloadFragmentCopy);
		}

		return result;
	}

	/**
	 * Same steps as the audio and video builders, but no codec info is stored, so no cast is made.
	 */
	public DvrChunk createDvrDataChunk(long chunkStart, int chunkIndex, int chunkDurationMilliSec, DvrPacketHolder packetHolder)
	{
		long packetStart 	= packetHolder.getPacketTimecode();
		long packetStart90 	= packetHolder.getPacketTimecode90();
		long utcTimecode   	= packetHolder.getUtcTimecode();


		// Get list of media packets
		List<DvrMediaPacket> mediaPackets = getMediaPackets(packetHolder);
		DvrChunk result = new DvrChunk();
		result.setDvrStart(chunkStart);
		result.setDuration(chunkDurationMilliSec);
		result.setUtcStart(utcTimecode);
		result.setPacketStart(packetStart);
		result.setPacketStart90(packetStart90);

		int avgBitRate = calculateBitrate(chunkDurationMilliSec, mediaPackets);
		result.setBitrate(avgBitRate);

		// Cipher data if needed
		DvrEncryptionInfoHolder enc = packetHolder.getEncryptions();

		DvrEncryptionInfoHolder encryptionInfos = new DvrEncryptionInfoHolder();
		if (enc != null && !CollectionUtils.isEmpty(enc.getEncrypts()))
		{
			for (IDvrEncryptionInfo info : enc.getEncrypts())
			{
				encryptionInfos.addEncryption(info);
			}
		}

		result.setEncrypts(encryptionInfos);

		// Build header
		DvrChunkHeader  chunkHeader = buildMoofHeader(chunkStart, chunkIndex, chunkDurationMilliSec, avgBitRate, packetHolder);

		byte[] resultBytes = buildChunkBytes(mediaPackets, chunkHeader);

		result.setBytes(resultBytes);

		return result;
	}

	/**
	 * Builds a zero-duration chunk from the AMF packet alone; no bitrate, UTC start or encryption
	 * entries are set.
	 */
	public DvrChunk createDvrOnMetadataChunk(long timecode, long dvrStart, AMFPacket packet)
	{
		DvrChunk result = new DvrChunk();

		result.setPacketStart(dvrStart);
		// dvrStart is multiplied by 90 to fill the 90-based start, so 1000 gives 90000.
		result.setPacketStart90(dvrStart * 90);
		result.setDvrStart(timecode);
		result.setDuration(0); //Metadata chunks currently have no duration.

		// Build header
		DvrChunkHeader chunkHeader = buildMetadataHeader(timecode, dvrStart, packet);

		// The array was allocated at exactly fragmentSize and written from offset 0, so the whole
		// buffer is the header.
		byte[] resultBytes = chunkHeader.getHeaderData().getBuffer();

		result.setBytes(resultBytes);

		return result;
	}

	/**
	 * Sums the payload sizes and turns bytes per millisecond into bits per second: 250,000 bytes
	 * over 2000 ms gives 250000*8*1000/2000 = 1,000,000 bps. A zero or negative duration gives 0,
	 * and the result is truncated to int.
	 */
	private final int calculateBitrate(long chunkDuration, List<DvrMediaPacket> mediaPackets)
	{
		long sumSize = 0;
		int  avgBitRate = 0;

		for (DvrMediaPacket mediaPacket : mediaPackets)
		{
			sumSize += mediaPacket.getSmoothMediaPacket().getSize();
		}

		if (chunkDuration > 0)
		{
			avgBitRate = (int) (sumSize * 8 * 1000 / chunkDuration); // bps
		}

		return avgBitRate;
	}
}
