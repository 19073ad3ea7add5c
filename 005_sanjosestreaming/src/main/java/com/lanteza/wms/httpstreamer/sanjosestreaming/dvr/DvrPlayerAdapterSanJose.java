/*
 * Turns recorded DVR stream data into three kinds of HTTP streaming output: a binary bootstrap box
 * that lists fragments and their times, XML manifest text for one stream or for several bitrates,
 * and media chunks built from stored audio, video and data packets. The bootstrap path runs from
 * getPlaylistAbst or getMultiBitratePlaylistAbst through buildABST, which calls
 * buildFragmentEntries to compress the fragment list. The manifest path runs through the
 * getPlaylistF4M overloads and getMultibitratePlaylistF4M, which use createMetaBlockHolder and
 * parseDimensions for metadata and picture size. The chunk path runs from convertDvrChunks through
 * createPacketHolder, addPacketHolder, encryptAndAddHolder and addHolderToChunk. Two fields are
 * shared across calls: packetCounter, which every bootstrap build advances, and encryptor, which
 * is applied to each chunk block when it is non-null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;
import org.apache.commons.lang.StringEscapeUtils;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Passed to WMSLoggerFactory for every log call in this class.
	 */
	private final static Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;
	public final static String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * Starts from the base class debug flag. When a context is given, a boolean property in its
	 * properties can override that flag, and the base value is the default when the property is
	 * absent. A null context returns the base value unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		boolean debug = super.isDebug(httpContext);
		
		if(httpContext!=null)
		{
			WMSProperties props = httpContext.getProperties();
			debug = props.getPropertyBoolean(FileChunk.valueOf(55 * 41, ""), debug);
		}
		return debug;
	}

	private SanJoseEncryptor encryptor = null;
	/**
	 * Post-incremented in buildABST and written as the bootstrap info version, so the first box
	 * this adapter builds carries 0, the next carries 1, and so on.
	 */
	private int packetCounter = 0;

	/**
	 * Turns a packet holder into a tagged block with holderToRTMPBlock and wraps it in a
	 * SanJoseTSHolder. The wrapper keeps the type, codec, timecode and original payload length. A
	 * null block is dropped. Audio (type 8) and video (type 9) holders flagged as codec config are
	 * also dropped here, which is why the config holders built in convertDvrChunks are created
	 * with that flag set to false. Any other type, such as data, always passes through when its
	 * block is non-null.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk packetChunk, SanJosePacketHolder packet)
	{
		SanJoseTSHolder outPacket = null;
		if(packet.getType() == 8)
		{
			if (!packet.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packet);
				if (block != null)
				{
					outPacket = new SanJoseTSHolder(packet.getType(), packet.getCodec(), block, 0, block.length, packet.getTimecode());
					outPacket.setDataLen(packet.getDataLen());
					encryptAndAddHolder(packetChunk, outPacket);
				}
			}
		}
		else if(packet.getType() == 9)
		{
			if(!packet.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packet);
				if (block != null)
				{
					outPacket = new SanJoseTSHolder(packet.getType(), packet.getCodec(), block, 0, block.length, packet.getTimecode());
					outPacket.setDataLen(packet.getDataLen());
					// Only video holders carry the key-frame flag, which addHolderToChunk later
					// counts through incVideoKeyCount.
					if(packet.getType() == 9)
						outPacket.setKey(packet.isKey());
					encryptAndAddHolder(packetChunk, outPacket);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packet);
			if(block!=null)
			{
				outPacket = new SanJoseTSHolder(packet.getType(), packet.getCodec(), block, 0, block.length, packet.getTimecode());
				outPacket.setDataLen(packet.getDataLen());
				encryptAndAddHolder(packetChunk, outPacket);
			}
		}
	}
	
	/**
	 * Accepts a null holder and does nothing with it. When an encryptor is set and returns
	 * non-null bytes, the holder's block is replaced by them; a null result keeps the plain bytes.
	 * The holder is added to the chunk in either case.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk packetChunk, SanJoseTSHolder packet)
	{
		if(packet!=null)
		{
			if(this.encryptor != null)
			{
				byte[] crypt = encryptor.encryptChunk(packet.getBlock(), packet.getOffset(), packet.getLen(), true);
				if(crypt!=null)
				{
					// Offset is reset to 0 and length to the encrypted array's length, so the
					// holder now covers the whole new array. dataLen is not touched, so the
					// chunk's data size still counts the payload length from before encryption.
					packet.setBlock(crypt);
					packet.setOffset(0);
					packet.setLen(crypt.length);
				}
			}
			
			addHolderToChunk(packetChunk, packet);
		}
	}

	/**
	 * Raises the chunk's audio or video counters by holder type, and the key-frame counter for key
	 * video frames. Other types only add their block. A null chunk is ignored.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk packetChunk, SanJoseTSHolder packet)
	{
		if (packetChunk != null)
		{
			byte[] block = packet.getBlock();
			switch (packet.getType())
			{
			case 8:
				packetChunk.incAudioCount();
				break;
			case 9:
				packetChunk.incVideoCount();
				if (packet.isKey())
					packetChunk.incVideoKeyCount();
				break;
			}
			packetChunk.addBlock(block, packet.getOffset(), packet.getLen());
			// Adds the holder's dataLen, not its block length, so the tagged header bytes are not
			// counted in the data size.
			packetChunk.incDataSize(packet.getDataLen());
		}
	}

	/**
	 * Finds this stream's alignment entry by stream name when an alignment list is given. It then
	 * converts the request into the DVR time scale through the manifest's time map, fetches
	 * entries with the last argument false (the single-stream path passes true), and hands
	 * everything to buildABST. It returns null when the store, manifest or entries are missing, or
	 * when any exception is thrown, which is logged.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentList)
	{
		try
		{
			if (dvrStreamStore == null)
				return null;

			DvrPlaylistAlignmentEntry alignment = null;
			if (alignmentList != null)
				alignment = alignmentList.get(dvrStreamStore.getStreamName());

			IDvrManifest manifest = dvrStreamStore.getManifest();

			if (manifest == null)
				return null;

			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest), false);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;

			String streamName = dvrStreamStore.getStreamName();
			
			byte[] abstData = buildABST(httpContext, dvrStreamStore, dvrEntries, streamName, playlistRequest, alignment);

			return abstData;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(56 + 1, ""), Base64.insert("", 23 * 43), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Single-stream form of the bootstrap request. It uses the same time-scale conversion but
	 * passes no alignment entry, and it fetches entries with the last argument true. It returns
	 * null on a missing store, manifest or entries, and on any logged exception.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		try
		{
			if (dvrStreamStore == null)
				return null;

			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return null;

			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest), true);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;

			byte[] abstData = buildABST(httpContext, dvrStreamStore, dvrEntries, dvrStreamStore.getStreamName(), playlistRequest, null);
			return abstData;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 1 - 15), FileChunk.valueOf(3 * 19, ""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the bootstrap box into a buffer sized in advance. The outer box holds header fields,
	 * one segment run table box and one fragment run table box. Each nested box first writes a
	 * size placeholder, then its content, and its real size is patched afterwards with
	 * writeAtomSize. It returns null for empty entries, a null store, no shifted entries, or any
	 * exception during writing.
	 */
	private final byte[] buildABST(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry alignment)
	{
		boolean debug = isDebug(httpContext);
		
		if (CollectionUtils.isEmpty(dvrEntries) || dvrStore == null)
			return null;

		DvrPlayerAdapterContextSanJose ctx = createContext(httpContext);
		
		// Factor that converts entry times into the box time scale written below. For example,
		// maxEntries 1000 gives ratio 1.0. maxEntries 90000 gives 90, so an entry start of 2000
		// becomes 180000.
		double ratio = (1.0 * ctx.maxEntries) / 1000.0;

		// Shifted entries carry start, stop and index values after applying the alignment entry,
		// which is null on the single-stream path. Every later timing value is read from them.
		List<DvrMbrShiftedEntry> shiftedEntryList = dvrEntriesToShiftedEntries(httpContext, dvrStore, dvrEntries, playlistRequest, alignment);
		int entryCount = shiftedEntryList.size();
		if (entryCount <= 0)
			return null;

		// The live flag is set only when both the request and the store are live.
		boolean isLiveRequest = playlistRequest.isLiveRequest();
		if(dvrStore!=null)
			isLiveRequest = isLiveRequest && dvrStore.isLive();

		SanJoseRandomAccessBuffer abst = null;

		long firstTimecode = -1;
		long lastTimecode = -1;
		try
		{
			String qualityManifest = FileChunk.valueOf(449 / 82, "");
			String segmentRunTable = "";
			String fragRunTable = "";
			String drmData = "";
			String metaDataStr = "";

			// Running byte count for everything except the fragment run entries. The capacity
			// passed to the buffer adds 16 bytes per shifted entry: 4 for the id, 8 for the
			// timestamp and 4 for the duration, as written in the loop over fragment entries.
			// buildFragmentEntries never emits more entries than there are shifted entries, so
			// this is an upper bound.
			int dataSize = 0;
			
			// Number of segment run entries. The size estimate adds 8 bytes per entry and the loop
			// below writes two 4-byte fields each time, so the two must stay in step.
			int num = 1;

			// firstNode is used only for the debug log. lastNode's start sets the current media
			// time.
			DvrMbrShiftedEntry firstNode = shiftedEntryList.get(0);
			DvrMbrShiftedEntry lastNode = shiftedEntryList.get(entryCount - 1);

			if(debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 11 * 5), firstNode));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 5 * 27), lastNode));
			}
			
			dataSize += 8; // Box Size and Type
			dataSize += 4; // Version and Flags
			dataSize += 4; // Bootstrap Info Version

			dataSize += 1; // Profile - Live - Update
			dataSize += 4; // Time Scale
			dataSize += 8; // Current Media Time
			dataSize += 8; // SMPTE Time Code Offset

			dataSize += SanJoseUtilities.getABSTStringLength(streamName); // Movie Identifier

			dataSize += 1; // Server Entry Count
			dataSize += 1; // Server Entry
			dataSize += 1; // Quality Entry Count

			dataSize += SanJoseUtilities.getABSTStringLength(qualityManifest) + SanJoseUtilities.getABSTStringLength(drmData)
					+ SanJoseUtilities.getABSTStringLength(metaDataStr);

			dataSize += 1; // Number of Segment Run Tables

			// segment run table box
			dataSize += 8; // Box Size and Type
			dataSize += 4; // Version and Flags
			dataSize += 1; // Quality Entry Count
			dataSize += SanJoseUtilities.getABSTStringLength(segmentRunTable);
			dataSize += 4; // Segment Run Entry Count
			dataSize += (num << 3); // (FirstSegment, FragmentsPerSegment) per entry

			dataSize += 1; // Number of Fragment Run Tables

			// fragment run table box
			dataSize += 8; // Box Size and Type
			dataSize += 4; // Version and Flags
			dataSize += 4; // Time Scale
			dataSize += 1; // Quality Entry Count
			dataSize += SanJoseUtilities.getABSTStringLength(fragRunTable);
			dataSize += 4; // Fragment Run Entry Count

			// 16 bytes for each shifted entry
			abst = new SanJoseRandomAccessBuffer(dataSize + (entryCount << 4));
			byte[] a4Buffer = new byte[4];
			byte[] a8Buffer = new byte[8];
			
			// size placeholder, filled in by writeAtomSize
			long abstBoxSize = abst.getFilePointer();
			abst.write(a4Buffer);
			abst.write(Base64.insert("", 303 / 67).getBytes());

			// Version
			BufferUtils.longToByteArray(1, a4Buffer, 0, 1);
			abst.write(a4Buffer, 0, 1);

			// 3 bytes boolean flags
			BufferUtils.longToByteArray(0, a4Buffer, 0, 3);
			abst.write(a4Buffer, 0, 3);

			// Bootstrap Info Version
			BufferUtils.intToByteArray(packetCounter++, a4Buffer, 0, 4);
			abst.write(a4Buffer);

			// Profile, Live and Update flags
			boolean isUpdate = true;
			int profile = 0;
			
			// Packs the flags into one byte: profile in the top two bits, 0x20 for live and 0x10
			// for update. A live request gives 0 + 32 + 16 = 48 (0x30); a non-live one gives 16
			// (0x10).
			int temp = (profile << 6) + (isLiveRequest ? 32 : 0) + (isUpdate ? 16 : 0);
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 3 * 7), profile, isLiveRequest, isUpdate, temp));
			
			BufferUtils.intToByteArray(temp, a4Buffer, 0, 1);
			abst.write(a4Buffer, 0, 1);

			// Time Scale
			BufferUtils.longToByteArray(ctx.maxEntries, a8Buffer, 0, 4);
			abst.write(a8Buffer, 0, 4);

			// CurrentMediaTime
			long currentMediaTime = Math.round(lastNode.start * ratio);
			BufferUtils.longToByteArray(currentMediaTime, a8Buffer, 0, 8);
			abst.write(a8Buffer);

			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 41 - -9), currentMediaTime));
			
			// Offset in milliseconds.
			long smmpteCode = 0;
			BufferUtils.longToByteArray(smmpteCode, a8Buffer, 0, 8);
			abst.write(a8Buffer);

			// Movie Identifier
			abst.write(streamName.getBytes());
			abst.write(0);

			// Server Entry Count
			abst.write(1);

			// A lone zero byte after the count of 1 forms one empty server entry, matching the
			// single byte counted for it in dataSize.
			abst.write(0);

			// Quality Entry Count
			abst.write(1);
			// The quality string is the one quality entry announced by the count of 1 just
			// written.
			abst.write(qualityManifest.getBytes());
			abst.write(0);

			// Drm Data
			abst.write(drmData.getBytes());
			abst.write(0);

			// Meta Data
			abst.write(metaDataStr.getBytes());
			abst.write(0);

			// Segment Run Table Count
			abst.write(1);

			// segment run table box, size placeholder
			long segmentBoxSize = abst.getFilePointer();
			abst.write(a4Buffer);
			abst.write(Base64.insert("", 1403 / 222).getBytes());

			// 1 byte version
			BufferUtils.longToByteArray(1, a4Buffer, 0, 1);
			abst.write(a4Buffer, 0, 1);

			// 3 byte flags, set when updating
			BufferUtils.longToByteArray(isUpdate ? 1 : 0, a4Buffer, 0, 3);
			abst.write(a4Buffer, 0, 3);

			// Quality Entry Count
			abst.write(1);

			abst.write(segmentRunTable.getBytes());
			abst.write(0);

			// Segment Run Entry Count
			BufferUtils.longToByteArray(num, a4Buffer, 0, 4);
			abst.write(a4Buffer);

			// With num at 1, the loop writes one entry: first segment 1, holding entryCount
			// fragments. Every fragment is therefore described as part of segment 1.
			int FirstSegmentFragmentCount = 1;
			for (int i = 0; i < num; i++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 38 - 10), i, FirstSegmentFragmentCount, entryCount));
				
				BufferUtils.longToByteArray(FirstSegmentFragmentCount, a4Buffer, 0, 4);
				abst.write(a4Buffer);

				BufferUtils.longToByteArray(entryCount, a4Buffer, 0, 4);
				abst.write(a4Buffer);

				FirstSegmentFragmentCount++;
			}

			// Must run after the last segment run entry and before anything of the next box is
			// written; the fragment table size and the outer size are patched in the same way
			// further down.
			abst.writeAtomSize(segmentBoxSize);

			// Fragment Run Table Count
			abst.write(1);

			// fragment run table box, size placeholder
			long fragmentBoxSize = abst.getFilePointer();
			abst.write(a4Buffer);
			abst.write(FileChunk.valueOf(33 * 23, "").getBytes());

			// Version
			BufferUtils.longToByteArray(1, a4Buffer, 0, 1);
			abst.write(a4Buffer, 0, 1);

			// 3 byte flags, set when updating
			BufferUtils.longToByteArray(isUpdate ? 1 : 0, a4Buffer, 0, 3);
			abst.write(a4Buffer, 0, 3);

			// Time Scale
			BufferUtils.intToByteArray(ctx.maxEntries, a4Buffer, 0, 4);
			abst.write(a4Buffer);

			// Quality Entry Count
			abst.write(1);

			abst.write(fragRunTable.getBytes());
			abst.write(0);

			// ctx.entryCount is the duration tolerance: a new fragment run entry is emitted only
			// when a fragment's duration differs from the last emitted duration by more than it.
			FragmentEntries fentries = buildFragmentEntries(shiftedEntryList, ctx.entryCount);

			// Fragment Run Entry Count
			BufferUtils.longToByteArray(fentries.entries.size(), a4Buffer, 0, 4);
			abst.write(a4Buffer);

			for (FragmentEntry node : fentries.entries)
			{
				// FirstFragment
				BufferUtils.longToByteArray(node.id, a4Buffer, 0, 4);
				abst.write(a4Buffer);

				// FirstFragmentTimeStamp
				long fragmentStartTime = Math.round(node.startTime * ratio);
				
				// FirstFragmentDuration
				int fragmentDuration = (int) Math.round(node.duration * ratio);

				if (debug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(435 / 107, ""), node.id, node.startTime, fragmentStartTime, node.duration, fragmentDuration));
				
				BufferUtils.longToByteArray(fragmentStartTime, a8Buffer, 0, 8);
				abst.write(a8Buffer);
				BufferUtils.intToByteArray(fragmentDuration, a4Buffer, 0, 4);
				abst.write(a4Buffer);
			}

			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(83 + 99, ""), fentries.totalDuration));
			
			// The inner box is closed before the outer one, because the outer size must include
			// the finished fragment table.
			abst.writeAtomSize(fragmentBoxSize);

			abst.writeAtomSize(abstBoxSize);

			// Closed before toArray is read for the return value.
			abst.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 9 + 55), Base64.insert("", 46 - -54), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (abst != null)
		{
			ABSTData abstInfo = new ABSTData();
			abstInfo.data = abst.toArray();
			abstInfo.firstTimecode = firstTimecode;
			abstInfo.lastTimecode = lastTimecode;
		}

		return abst.toArray();
	}
	
	/**
	 * Walks the shifted entries in order and emits an entry for the first one and for each one
	 * whose duration differs from the last emitted duration by more than threshold. A reader takes
	 * later fragments to keep the last announced duration. The comparison is against the last
	 * emitted duration, not the previous entry. With threshold 20, durations 4000, 4015, 4030 emit
	 * 4000 and then 4030 (30 > 20). Durations 4000, 4000, 4010, 6000 emit 4000 and then 6000.
	 * totalDuration sums every entry, emitted or not: 18010 in the second case.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntryList, int threshold)
	{
		FragmentEntries fentries = new FragmentEntries();
		
		long totalDuration = 0;
		long duration0 = -1;
		
		for(DvrMbrShiftedEntry shiftedEntry : shiftedEntryList)
		{
			long duration = shiftedEntry.stop - shiftedEntry.start;
			totalDuration += duration;
			
			if(duration0 == -1 || Math.abs(duration - duration0) > threshold)
			{
				long startTime = shiftedEntry.start;
				
				// Entry start time and duration stay in the shifted entry units; buildABST scales
				// them.
				FragmentEntry fentry = new FragmentEntry(shiftedEntry.index+1L, startTime, duration);
				
				fentries.entries.add(fentry);

				duration0 = duration;
			}
		}
		
		fentries.totalDuration = totalDuration;
		
		return fentries;
	}

	/**
	 * Builds one chunk from the stored video, audio and data chunks. It returns null when the
	 * store is missing or when neither a complete video pair nor a complete audio pair is present.
	 * Start and stop come from the video entry when video is found, otherwise from audio. Blocks
	 * are added in a fixed order: an 8-byte header, the video config, the audio config, the
	 * remaining video packets, the remaining audio packets, then all data packets. The header's
	 * first four bytes are then patched with the chunk size. Media are grouped by kind, not
	 * interleaved by time.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, int currentChunkIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk,
			DvrManifestEntry dataEntry, DvrChunk dataChunk, long timecodeOffset)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(httpContext);
		
		if(debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 759 / 145), Base64.insert("", -8 - -13), dvrStreamStore.getContextStr(), currentChunkIndex, videoEntry, audioEntry, dataEntry, timecodeOffset));
		
		boolean foundVideo = false;
		boolean foundAudio = false;
		boolean foundData = false;

		if(videoEntry != null && videoChunk != null)
			foundVideo = true;
		if(audioEntry != null && audioChunk != null)
			foundAudio = true;

		if (!foundAudio && !foundVideo)
			return null;

		if (dataEntry != null && dataChunk != null)
			foundData = true;
		
		// Single value passed to setStreamMode.
		int streamCount = 1;

		long duration = 0;

		long timecodeStart = 0;
		long timecodeEnd = 0;
		
		if(foundVideo)
		{
			if (videoEntry != null)
			{
				timecodeStart = videoEntry.getStartTimecode();
				timecodeEnd = videoEntry.getStopTimecode();
			}
		}
		else if (foundAudio)
		{
			if (audioEntry != null)
			{
				timecodeStart = audioEntry.getStartTimecode();
				timecodeEnd = audioEntry.getStopTimecode();
			}
		}
		
		LiveStreamPacketizerSanJoseChunk packetChunk = new LiveStreamPacketizerSanJoseChunk(currentChunkIndex);
		
		// Duration of the chosen entry in its own timecode units; the offset applies only to the
		// start time.
		duration = timecodeEnd - timecodeStart;
		
		packetChunk.setStartTimecode(timecodeStart + timecodeOffset);
		packetChunk.setCacheable(false);
		packetChunk.setEncUrl(null);
		packetChunk.setEncRepeaterBytes(null);
		packetChunk.setStreamMode(streamCount);
		packetChunk.setDuration(duration);

		if (audioChunk != null)
			packetChunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());

		if (videoChunk != null)
			packetChunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// header block; its size field is filled in once all packets are added
		byte[] data = new byte[8];

		// The encoded string fills bytes 4 to 7 of the header. The arraycopy throws if it is
		// shorter than four bytes. Bytes 0 to 3 stay zero until the size is patched in at the end.
		String meta = Base64.insert("", 123 - 117);
		byte[] block = meta.getBytes();
		System.arraycopy(block, 0, data, 4, 4);

		// The header goes through encryptAndAddHolder directly, skipping addPacketHolder, so it is
		// added as raw bytes. Because it is added before anything else, it is always block 0.
		SanJoseTSHolder pmt = new SanJoseTSHolder(18, -1, data, 0, data.length, timecodeStart + timecodeOffset);
		encryptAndAddHolder(packetChunk, pmt);
		
		// Empty defaults keep the loops below safe when a stored chunk is absent.
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		
		if(videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);
		
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);
		
		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		
		if (dataChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timecodeOffset);
		
		if(videoPackets!=null && !videoPackets.isEmpty())
		{
			// The first video packet is used only to build a config holder at the chunk start
			// time. It is never added as media, because the loop below starts at index 1.
			SanJosePacketHolder cfgVideo = generateVideoConfigHolder(timecodeStart + timecodeOffset, videoPackets.get(0));
			if(cfgVideo!=null)
			{
				addPacketHolder(packetChunk, cfgVideo);
			}
		}

		// Same pattern as video: the first audio packet feeds the config holder, and audio media
		// starts at index 1.
		if(audioPackets!=null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder cfgAudio = generateAudioConfigHolder(timecodeStart + timecodeOffset, audioPackets.get(0));
			if(cfgAudio!=null)
			{
				addPacketHolder(packetChunk, cfgAudio);
			}
		}
		
		if(videoPackets!=null && !videoPackets.isEmpty())
		{
			for(int i=1; i<videoPackets.size(); i++)
			{
				addPacketHolder(packetChunk, createPacketHolder(videoPackets.get(i), 0));
			}
		}
		
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			for (int i = 1; i < audioPackets.size(); i++)
			{
				addPacketHolder(packetChunk, createPacketHolder(audioPackets.get(i), 0));
			}
		}

		if (dataPackets != null && !dataPackets.isEmpty())
		{
			// Data packets start at index 0, since no config holder is derived from them.
			for (int i = 0; i < dataPackets.size(); i++)
			{
				addPacketHolder(packetChunk, createPacketHolder(dataPackets.get(i), 0));
			}
		}

		// Block 0 is the header added first. Its first four bytes receive the chunk size reported
		// after all blocks are in.
		LiveStreamingSanJoseBlock pmtBlock = packetChunk.getBlockList().get(0);
		
		BufferUtils.longToByteArray(packetChunk.getSize(), pmtBlock.getBuffer(), pmtBlock.getOffset(), 4);
		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(97 - 19, ""), Base64.insert("", 545 / 106), dvrStreamStore.getContextStr(), packetChunk.getAudioCount(), packetChunk.getVideoCount(), packetChunk.getBlockCount(), packetChunk.getDataSize()));
		
		return packetChunk;
	}
	
	/**
	 * Produces a video config holder only when the first packet is H.264 (FLV codec id 7) and
	 * createPacketHolder attached codec info. That happens only when the packet itself was a
	 * codec-config packet. The new tag body is a 5-byte FLV video header followed by the stored
	 * config: 0x17 means key frame plus codec 7, 0x00 marks a sequence header, and the three
	 * composition-time bytes stay zero. The holder is flagged as not codec config so
	 * addPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecodeStart, AMFPacket amfPacket)
	{
		SanJosePacketHolder holderOut = null;
		SanJosePacketHolder holderIn = createPacketHolder(amfPacket, 0);
		if(holderIn.getCodec() == 7)
		{
			MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holderIn.getCodecInfo();
			if (codecInfo != null)
			{
				byte[] config = codecInfo.getCodecConfig();
				if (config != null)
				{
					// Five header bytes plus the config; a 40-byte config gives a 45-byte tag
					// body.
					byte[] tmp = new byte[config.length + 5];
					tmp[0] = 0x17;
					tmp[1] = 0x00;
	
					System.arraycopy(config, 0, tmp, 5, config.length);
	
					AMFPacket amfPacketConfig = new AMFPacket(9, 0, tmp.length);
					amfPacketConfig.setAbsTimecode(timecodeStart);
					amfPacketConfig.addData(tmp, 0, tmp.length);
					holderOut = new SanJosePacketHolder(amfPacketConfig, 9, 7, false, timecodeStart);
				}
			}
		}

		return holderOut;
	}
	
	/**
	 * Audio version of the video config builder, for AAC (FLV sound format 10) only. It returns
	 * null for other codecs or when no codec info was attached. 0xAF is the FLV audio header byte
	 * for AAC, and 0x00 marks an AAC sequence header, so the body is 2 header bytes plus the
	 * config.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecodeStart, AMFPacket amfPacket)
	{
		SanJosePacketHolder holderOut = null;
		SanJosePacketHolder holderIn = createPacketHolder(amfPacket, 0);
		if(holderIn.getCodec() == 10)
		{
			MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio) holderIn.getCodecInfo();
			if (codecInfo != null)
			{
				byte[] config = codecInfo.getCodecConfig();
				if (config != null)
				{
					byte[] tmp = new byte[config.length + 2];
					tmp[0] = (byte) 0xAF;
					tmp[1] = 0x00;
	
					System.arraycopy(config, 0, tmp, 2, config.length);
	
					AMFPacket amfPacketConfig = new AMFPacket(8, 0, tmp.length);
					amfPacketConfig.setAbsTimecode(timecodeStart);
					amfPacketConfig.addData(tmp, 0, tmp.length);
					holderOut = new SanJosePacketHolder(amfPacketConfig, 8, 10, false, timecodeStart);
				}
			}
		}

		return holderOut;
	}
	
	/**
	 * Wraps an AMF packet as a holder. It records the absolute timecode plus timecodeOffset, the
	 * codec-config and key-frame flags, and a codec read from the FLV header for audio or video;
	 * other types keep codec 0. For codec-config packets it also decodes stream parameters: H.264
	 * from byte 5, AAC from byte 2, and an MP3 frame header from bytes 1 to 4.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long timecodeOffset)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isKey = FLVUtils.isVideoKeyFrame(packet);

		int codec = 0;
		int type = packet.getType();
		if(type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if(type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder holder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, timecode + timecodeOffset);
		holder.setKey(isKey);

		if(isCodecConfig)
		{
			if(type == 9 && codec == 7)
			{
				H264CodecConfigInfo cfgInfo = null;
				// More than 5 bytes are needed for any AVC config to follow the 5-byte video
				// header. Shorter packets leave cfgInfo null, so no codec info is attached.
				if(packet.getSize()>5)
				{
					cfgInfo = H264Utils.decodeAVCC(packet.getData(), 5);
				}
				
				if(cfgInfo!=null)
				{
					// The stored config is everything after the 5-byte header; a 45-byte packet
					// yields 40 bytes.
					byte[] codecConfig = new byte[packet.getSize()-5];
					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

					MediaCodecInfoVideo mediaInfo = new MediaCodecInfoVideo();
					mediaInfo.setCodecId(7);
					mediaInfo.setVideoLevel(cfgInfo.levelIDC);
					mediaInfo.setVideoProfile(cfgInfo.profileIDC);
					mediaInfo.setVideoWidth(cfgInfo.width);
					mediaInfo.setVideoHeight(cfgInfo.height);
					mediaInfo.setDisplayWidth(cfgInfo.displayWidth);
					mediaInfo.setDisplayHeight(cfgInfo.displayHeight);
					mediaInfo.setFrameRate(cfgInfo.frameRate);
					mediaInfo.setCodecConfig(codecConfig);
					
					holder.setCodecInfo(mediaInfo);
				}
			}
			else if(type == 8)
			{
				if(codec == 10)
				{
					AACFrame aacFrame = null;
					// At least 4 bytes are required: the 2-byte audio header plus a 2-byte AAC
					// config.
					if(packet.getSize()>=4)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					}
					
					if(aacFrame!=null)
					{
						// The stored AAC config is everything after the 2-byte audio header.
						byte[] codecConfig = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

						MediaCodecInfoAudio mediaInfo = new MediaCodecInfoAudio();
						mediaInfo.setCodecId(10);
						mediaInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						mediaInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						mediaInfo.setAudioChannels(aacFrame.getChannels());
						mediaInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						mediaInfo.setCodecConfig(codecConfig);
						
						holder.setCodecInfo(mediaInfo);
					}
				}
				else if(codec == 2 && packet.getSize()>=5)
				{
					byte[] header = new byte[4];
					MP3HeaderData mp3HeaderData = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, header, 0, 4);
					// syncHeader returns 0 when the four bytes after the 1-byte audio header are
					// not a valid MP3 frame header; no codec info is derived in that case.
					int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, header, mp3HeaderData);
					if(mp3Header!=0)
					{
						//init_syncword,ID,layer,protection_bit,bitrate_index,sampling_frequency,padding_bit,private_bit,mode,mode_extension,copyright,original_or_copy,emphasis,protection_bit,frame_size,length_in_bytes, mpeg25_freq, force_mono
						MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
						// Only mode 3 (single channel) gives 1 channel; the three stereo modes and
						// any unmatched value keep 2.
						int channels = 2;
						
						switch(mp3HeaderData.h_mode)
						{
							case 0: //Stereo
								channels = 2;
								break;
							case 1: //Joint Stereo
								channels = 2;
								break;
							case 2: //Dual Channel (Stereo)
								channels = 2;
								break;
							case 3: //Single Channel (Mono)
								channels = 1;
								break;
						}
						
						MediaCodecInfoAudio mediaInfo = new MediaCodecInfoAudio();
						mediaInfo.setCodecId(2);
						mediaInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						mediaInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						mediaInfo.setAudioChannels(channels);
						mediaInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
					}
				}
			}
		}
		
		return holder;
	}

	/**
	 * Fetches entries with the request as given, not converted, and finds the codec and metadata
	 * manifest entries in effect at the first entry's start. It passes them to the longer
	 * overload. It returns null, logging a warning, when there are no entries, and null after
	 * logging any exception. In debug mode the result is also printed to standard output.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpContext);

		try
		{
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, playlistRequest, true);

			if (dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(1101 / 224, ""), Base64.insert("", 15 * 7), dvrStreamStore.getContextStr()));
				return null;
			}

			long timecodeOfInterest = dvrEntries.get(0).getStartTimecode();
			IDvrManifest manifest = dvrStreamStore.getManifest();
			DvrManifestEntry videoManifestEntry = null;
			DvrManifestEntry manifestEntry = manifest.getCodecEntryForTime(timecodeOfInterest);
			
			// instanceof is false for null, so the null test adds nothing. A non-codec entry
			// leaves videoManifestEntry null.
			if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
				videoManifestEntry = (DvrManifestCodecEntry) manifestEntry;

			DvrManifestOnMetadataEntry metaManifestEntry = null;
			manifestEntry = manifest.getMetadataEntryForTime(timecodeOfInterest);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestOnMetadataEntry)
				metaManifestEntry = (DvrManifestOnMetadataEntry) manifestEntry;

			String playlistF4M = getPlaylistF4M(httpContext, dvrStreamStore, dvrStreamStore.getStreamName(), dvrEntries, (DvrManifestCodecEntry) videoManifestEntry, metaManifestEntry, playlistRequest);
			if (debug)
				System.out.println(FileChunk.valueOf(77 + 15, "") + playlistF4M);
			
			return playlistF4M;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 13 + 102), FileChunk.valueOf(100 + 57, ""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the entry's stored bytes into a new array, so the packet does not share the
	 * manifest's array. Null or empty data gives a packet with no data buffer set. The entry
	 * itself must be non-null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry manifestEntry)
	{
		byte[] byteArray = null;

		AMFPacket amfPacket = new AMFPacket();
		byte[] srcByteArray = manifestEntry.getData();

		if (srcByteArray != null)
		{
			int len = srcByteArray.length;
			if (len > 0)
			{
				byteArray = new byte[len];
				System.arraycopy(srcByteArray, 0, byteArray, 0, len);
				amfPacket.setDataBuffer(byteArray);
			}
		}

		return amfPacket;
	}

	/**
	 * Returns null for a null entry. Otherwise it converts the metadata into a type-18 tagged
	 * block. The AMF body starts at byte 11, after the 11-byte FLV tag header, and excludes the
	 * 4-byte trailing size field, so bsize is block length minus 15. For example, a 211-byte block
	 * gives 196 bytes from offset 11.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metaManifestEntry, long timecodeOfInterest)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();

		if (metaManifestEntry == null)
			return null;
		AMFPacket metaAmfPacket = createAMFPacketFromMetadataRecord(metaManifestEntry);

		if (metaAmfPacket == null)
			return null;

		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(metaAmfPacket, 18, -1, false, timecodeOfInterest));
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length - 15;

		int skipCount = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset + skipCount] == 0)
		{
			skipCount++;
		}

		return metaBlockHolder;
	}

	/**
	 * Returns 0 by 0 when there is no block or when AMF parsing throws, since the exception is
	 * swallowed. Element 0 of the list is skipped and element 1 is read by key, either as an AMF
	 * object (0x03) or as an ECMA array (0x08). Any other type leaves the zeros.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensionHolder = new DimensionHolder(0, 0);

		if (metaBlockHolder == null || metaBlockHolder.block == null)
			return dimensionHolder;

		// get dimension from metadata
		AMFDataList dataList = null;
		try
		{
			dataList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch (Exception e)
		{
		}

		if (dataList != null && dataList.size() >= 2)
		{
			int dataType = dataList.getType(1);
			if (dataType == 0x03)
			{
				AMFDataObj dataObj = (AMFDataObj) dataList.get(1);
				dimensionHolder.width = dataObj.getInt(Base64.insert("", -52 + 63));
				dimensionHolder.height = dataObj.getInt(Base64.insert("", 57 - -24));
			}
			else if (dataType == 0x08)
			{
				AMFDataMixedArray dataArray = (AMFDataMixedArray) dataList.get(1);
				dimensionHolder.width = dataArray.getInt(FileChunk.valueOf(57 * 9, ""));
				dimensionHolder.height = dataArray.getInt(FileChunk.valueOf(5 * 59, ""));
			}
		}
		
		return dimensionHolder;
	}
	
	/**
	 * Builds the manifest text for one stream. The request is live only when both the store and
	 * the request are live, and liveness picks the storage path or the stream prefix. Start, stop
	 * and duration in seconds come from the first and last entries, and only when there is more
	 * than one entry; a single entry leaves them 0. Picture size comes from the codec entry,
	 * falling back to metadata. A live request writes the segment line; otherwise the duration
	 * line is written. It returns null for empty entries or any logged exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, String mediaName, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry videoManifestEntry, DvrManifestOnMetadataEntry metaManifestEntry, DvrPlaylistRequest playlistRequest)
	{
		if(CollectionUtils.isEmpty(dvrEntries))
			return null;

		boolean debug = false;
		
		if(httpContext != null)
			debug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose ctx = createContext(httpContext);
		
		try
		{
			long timecodeOfInterest = 0;

			boolean isLiveRequest = false;
			if (dvrStreamStore.isLive() && playlistRequest.isLiveRequest())
				isLiveRequest = true;
			
			if(playlistRequest != null)
				timecodeOfInterest = playlistRequest.getPlaylistStart();
			
			String prefix = isLiveRequest?ctx.storagePath:ctx.streamPrefix;

			long startTime = 0;
			long stopTime = 0;
			int duration = 0;

			int entryCount = dvrEntries.size();
			if (entryCount > 1)
			{
				DvrManifestEntry firstNode = dvrEntries.get(0);
				// Each value is truncated on its own. A start of 120500 becomes 120 and a stop of
				// 180999 becomes 180, giving a duration of 60.
				startTime = firstNode.getStartTimecode() / 1000l;
				DvrManifestEntry lastNode = dvrEntries.get(entryCount - 1);
				stopTime = lastNode.getStopTimecode() / 1000l;

				duration = (int) (stopTime - startTime);
				if (debug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(54 + 53, ""), firstNode));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 11 * 31), lastNode));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(-22 - -13, ""), startTime, stopTime, duration));
				}
			}

			StringBuffer buf = new StringBuffer();

			DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
			
			String xmlData = Base64.insert("", 7 * 31);

			if (videoManifestEntry != null)
			{
				MediaCodecInfoVideo videoCodec = videoManifestEntry.getVideoCodec();
				if (videoCodec!=null && videoCodec.isVideo())
				{
					dimensionHolder.width = videoCodec.getVideoWidth();
					dimensionHolder.height = videoCodec.getVideoHeight();					
				}
			}
			
			// getting metadata and converting to binary
			if(playlistRequest != null)
			{
				// The converted start replaces the raw playlist start as the timecode for the
				// metadata holder, but only when conversion returns a request.
				DvrPlaylistRequest extendedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				if (extendedPlaylistRequest != null)
				{
					timecodeOfInterest = extendedPlaylistRequest.getPlaylistStart();
				}
			}
			
			MetaBlockHolder metaBlockHolder = createMetaBlockHolder(metaManifestEntry, timecodeOfInterest);

			// Metadata is parsed for size only when the codec entry did not give both a positive
			// width and a positive height. hasBlock also requires a non-empty body.
			if ((dimensionHolder.height <= 0 || dimensionHolder.width <= 0) && hasBlock(metaBlockHolder))
			{
				dimensionHolder = parseDimensions(metaBlockHolder);
			}

			String metadata = null;
			
			if (hasBlock(metaBlockHolder))
			{
				metadata = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			}

			buf.append(Base64.insert("", 430 / 91));
			buf.append(Base64.insert("", 719 / 237) + ctx.indexFileName + Base64.insert("", 532 / 92) + "\n");

			if (mediaName != null)
			{
				buf.append(FileChunk.valueOf(298 / 44, "") + StringEscapeUtils.escapeXml(mediaName) + FileChunk.valueOf(1250 / 210, "") + "\n");
			}
			
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				buf.append(Base64.insert("", -30 - -31) + dimensionHolder.width + FileChunk.valueOf(7 * 31, "") + "\n");
				buf.append(FileChunk.valueOf(61 - -7, "") + dimensionHolder.height + FileChunk.valueOf(127 - 39, "") + "\n");
			}

			buf.append(Base64.insert("", 111 - 70) + ctx.recordingPath + Base64.insert("", 277 / 76) + "\n");
			buf.append(FileChunk.valueOf(388 / 85, "") + prefix + FileChunk.valueOf(203 / 45, "") + "\n");
			buf.append(FileChunk.valueOf(57 - 37, "") + ctx.playlistName + FileChunk.valueOf(-28 - -38, "") + "\n");

			String segmentDuration = Base64.insert("", 15 * 5);
			if (!FileChunk.valueOf(33 + 73, "").equals(ctx.indexFileName))
			{
				int segmentCount = 0;
				segmentCount = dvrStreamStore.getDvrStorageWindowSeconds();
				// A storage window of zero or less is written as -1.
				if (segmentCount <= 0)
					segmentCount = -1;

				segmentDuration = String.format(Base64.insert("", -35 - 36), segmentCount);
			}
			
			if (isLiveRequest)
			{
				buf.append("\t" + segmentDuration + "\n");
			}
			else
			{
				buf.append(Base64.insert("", 740 / 163) + duration + Base64.insert("", 19 * 41) + "\n");
			}

			// Fixed value passed as the time scale to both token replacements in this manifest. It
			// is independent of ctx.maxEntries, which the bootstrap box uses.
			int maxEntries = 125000;
			
			String bootStrapInfo = "";
			String resolution = "";
			
			if(dimensionHolder.width>0 && dimensionHolder.height>0)
				resolution = Base64.insert("", 283 / 76) + dimensionHolder.width + FileChunk.valueOf(-28 - 36, "") + dimensionHolder.height + Base64.insert("", 902 / 222);
			
			buf.append(FileChunk.valueOf(59 * 41, "") + resolution + bootStrapInfo + Base64.insert("", 78 + 58) + replaceTokenWithTime(Base64.insert("", -59 - -26).replace("", getRandomString(dvrStreamStore)), maxEntries) + FileChunk.valueOf(33 * 35, "") + "\n");

			if (metadata != null)
				buf.append(FileChunk.valueOf(853 / 124, "") + metadata + Base64.insert("", 13 - 14) + "\n");
			
			buf.append(FileChunk.valueOf(15 * 55, ""));
			// replaceTimeToken substitutes only maxEntries into the header string; startTime is
			// passed but not written.
			buf.append(Base64.insert("", 93 + 22) + xmlData + Base64.insert("", 357 / 71) + replaceTimeToken(Base64.insert("", 430 / 99), startTime, maxEntries) + FileChunk.valueOf(-42 - 2, "") + "\n");
			buf.append(Base64.insert("", 3 - 46));
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 35 + 10), buf.toString()));
		
			return buf.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 1002 / 146), FileChunk.valueOf(61 * 21, ""), mediaName), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a manifest covering every stream listed in the index, paired by position with its
	 * bitrate list. Each stream's media text goes into mediaBuf inside the loop. The header is
	 * written only after the loop, because it depends on totals from all streams: the largest
	 * width and height, whether every store is live, the smallest positive storage window and the
	 * shortest duration. Any missing store, empty entry list or empty shifted list aborts with
	 * null, and so does any logged exception.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpContext, String requestStr, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String mediaName, IHTTPStreamerSanJoseIndex manifest, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		boolean isLiveRequest = true;
		if (playlistRequest != null)
			isLiveRequest = playlistRequest.isLiveRequest();
		
		boolean debug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose ctx = createContext(httpContext);
		StringBuffer buf = new StringBuffer();

		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 76 - 41), FileChunk.valueOf(793 / 186, ""), playlistRequest, appInstance.getName(), sessionInfo, mediaName));
		
		long minDuration = -1;
				
		try
		{
			DimensionHolder dimensionHolder = new DimensionHolder(0, 0);

			List<Long> requestBitrateList = manifest.getBitrates();
			List<String> requestStreamNames = manifest.getStreamNames();
			int segementCount = 0;
			StringBuffer mediaBuf = new StringBuffer();
			
			// loop through the requested streams
			for (int index = 0; index < requestStreamNames.size(); index++)
			{
				DimensionHolder dimensionHolderStream = new DimensionHolder(0, 0);
				
				String requestStreamName = requestStreamNames.get(index);
				String streamVersionName = sessionInfo.getStreamVersionName(requestStreamName, true);

				IDvrStreamStore dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), streamVersionName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -3 - 24), Base64.insert("", 520 / 80), requestStreamName));
					return null;
				}

				// One non-live store makes the whole manifest non-live, which changes both the
				// prefix and the duration line.
				if (!dvrStreamStore.isLive())
					isLiveRequest = false;
				
				DvrPlaylistAlignmentEntry wavePlaylistAlignmentEntry = null;
				if (dvrMbrPlaylistAlignment != null)
				{
					wavePlaylistAlignmentEntry = dvrMbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
				}
				
				IDvrManifest dvrStreamManifest = dvrStreamStore.getManifest();
				// Converted request used both to select entries and to look up the codec and
				// metadata entries at its start.
				DvrPlaylistRequest extendedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamManifest.getTimeMap(), playlistRequest);
				List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, extendedPlaylistRequest, true);
				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 5 * 19), Base64.insert("", 163 / 45), dvrStreamStore.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> shiftedDvrEntries = dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, dvrEntries, playlistRequest, wavePlaylistAlignmentEntry);
				if(CollectionUtils.isEmpty(shiftedDvrEntries))
					return null;
				
				DvrManifestCodecEntry avcBlockHolder = null;
				DvrManifestEntry manifestEntry = dvrStreamManifest.getCodecEntryForTime(extendedPlaylistRequest.getPlaylistStart());
				if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
					avcBlockHolder = (DvrManifestCodecEntry) manifestEntry;

				DvrManifestOnMetadataEntry metaManifestEntry = null;
				manifestEntry = dvrStreamManifest.getMetadataEntryForTime(extendedPlaylistRequest.getPlaylistStart());
				if (manifestEntry != null && manifestEntry instanceof DvrManifestOnMetadataEntry)
					metaManifestEntry = (DvrManifestOnMetadataEntry) manifestEntry;

				String xmlData = Base64.insert("", 294 / 75);
				String metadata = null;
				
				if (dvrStreamStore.hasVideo() && avcBlockHolder != null)
				{
					MediaCodecInfoVideo videoCodec = avcBlockHolder.getVideoCodec();
					if (videoCodec != null && videoCodec.isVideo())
					{
						dimensionHolderStream.width = videoCodec.getVideoWidth();
						dimensionHolderStream.height = videoCodec.getVideoHeight();
					}
				}

				MetaBlockHolder metaBlockHolder = createMetaBlockHolder(metaManifestEntry, extendedPlaylistRequest.getPlaylistStart());
				// Metadata is parsed only for streams with video and no positive size from the
				// codec entry. Its size is adopted only when its width exceeds the current width.
				if (dvrStreamStore.hasVideo() && (dimensionHolderStream.width <= 0 || dimensionHolderStream.height <= 0) && hasBlock(metaBlockHolder))
				{
					DimensionHolder dimensionHolderMetadata = parseDimensions(metaBlockHolder);
					if(dimensionHolderMetadata.width > dimensionHolderStream.width)
					{
						dimensionHolderStream.width = dimensionHolderMetadata.width;
						dimensionHolderStream.height = dimensionHolderMetadata.height;
					}
				}

				if(hasBlock(metaBlockHolder))
					metadata = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

				long timecodeStart = 0;
				int duration = 0;

				int fragmentCount = shiftedDvrEntries.size();
				if (fragmentCount > 1)
				{
					DvrMbrShiftedEntry firstNode = shiftedDvrEntries.get(0);
					long startTime = firstNode.start;

					DvrMbrShiftedEntry lastNode = shiftedDvrEntries.get(fragmentCount - 1);
					long stopTime = lastNode.stop;

					// Start in whole seconds, and duration in whole seconds truncated by the long
					// division. A start of 30000 and a stop of 90500 give 30 and 60. Both stay 0
					// when there is only one fragment.
					timecodeStart = (Math.round(startTime) / 1000);
					duration = Math.round((stopTime - startTime) / 1000L);
				}

				// The first stream sets minDuration. After that it is lowered only while it is
				// positive, so durations 60, 58, 61 give 58, while a first duration of 0 keeps it
				// at 0.
				if (minDuration == -1)
					minDuration = duration;
				if (minDuration > 0)
					minDuration = Math.min(minDuration, duration);

				// The bitrate list must be at least as long as the stream name list. A shorter
				// list throws inside the try, and the method returns null.
				long bitRate = requestBitrateList.get(index);
				// Kilobit value for the media text, floored at 1. 800000 gives 781, and 500 gives
				// 0, which becomes 1.
				long bitRateK = (bitRate / 1024l);
				if (bitRateK <= 0)
					bitRateK = 1;

				String streamName = bitRate + "";
				String streamNameK = bitRateK + "";

				String resolution = "";
				if (dimensionHolderStream.width > 0 && dimensionHolderStream.height > 0)
				{
					resolution = FileChunk.valueOf(23 * 13, "") + dimensionHolderStream.width + Base64.insert("", 61 * 9) + dimensionHolderStream.height + Base64.insert("", 40 + 61);
					// Width and height are maximised separately across streams, so the header size
					// may combine two different streams.
					if(dimensionHolderStream.width > dimensionHolder.width)
						dimensionHolder.width = dimensionHolderStream.width;
					if (dimensionHolderStream.height > dimensionHolder.height)
						dimensionHolder.height = dimensionHolderStream.height;
				}

				// Keeps the smallest positive storage window among the streams; windows of 3600, 0
				// and 1800 give 1800. If no window is positive, it stays 0 and becomes -1 below.
				int count = dvrStreamStore.getDvrStorageWindowSeconds();
				if (count > 0)
				{
					if (segementCount == 0)
						segementCount = count;
					else
						segementCount = Math.min(segementCount, count);
				}

				String streamPath = Base64.insert("", 15 * 23) + streamName;

				mediaBuf.append(Base64.insert("", 51 * 33) + streamPath + FileChunk.valueOf(70 - 46, "") + xmlData + FileChunk.valueOf(64 + 66, "") + replaceTimeToken(Base64.insert("", 43 - 7), timecodeStart, bitRate) + FileChunk.valueOf(-25 - 62, "") + "\n");
				mediaBuf.append(String.format(FileChunk.valueOf(-35 - 52, ""), streamPath, resolution, streamNameK, replaceTokenWithTime(Base64.insert("", 694 / 140).replace("", getRandomString(dvrStreamStore)), bitRate)) + "\n");

				if (metadata != null)
					mediaBuf.append(Base64.insert("", 396 / 69) + metadata + FileChunk.valueOf(1264 / 185, "") + "\n");

				mediaBuf.append(FileChunk.valueOf(314 / 58, ""));
			}

			// build header
			buf.append(Base64.insert("", -7 - 59));
			buf.append(FileChunk.valueOf(60 - 11, "") + ctx.indexFileName + Base64.insert("", 33 - -60) + "\n");

			if (mediaName != null)
			{
				buf.append(FileChunk.valueOf(79 + 77, "") + StringEscapeUtils.escapeXml(mediaName) + Base64.insert("", 59 * 35) + "\n");
			}
			
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				buf.append(Base64.insert("", 685 / 142) + dimensionHolder.width + FileChunk.valueOf(93 - 53, "") + "\n");
				buf.append(FileChunk.valueOf(15 * 13, "") + dimensionHolder.height + Base64.insert("", 16 - 8) + "\n");
			}
			
			buf.append(Base64.insert("", 1099 / 178) + ctx.recordingPath + Base64.insert("", 449 / 77) + "\n");
			
			// Chosen after the loop because any non-live store clears isLiveRequest.
			String prefix = isLiveRequest?ctx.storagePath:ctx.streamPrefix;
			buf.append(Base64.insert("", 668 / 102) + prefix + FileChunk.valueOf(38 - 44, "") + "\n");
			buf.append(FileChunk.valueOf(2 + 108, "") + ctx.playlistName + Base64.insert("", 380 / 114) + "\n");

			String segmentDuration = FileChunk.valueOf(53 * 9, "");
			if (!Base64.insert("", 4 + 106).equals(ctx.indexFileName))
			{
				if (segementCount <= 0)
					segementCount = -1;

				segmentDuration = String.format(FileChunk.valueOf(-61 - -32, ""), segementCount);
			}
			
			if (isLiveRequest)
			{
				buf.append("\t" + segmentDuration + "\n");
			}
			else
			{
				// Non-live manifests report the shortest stream duration, in seconds.
				buf.append(FileChunk.valueOf(-40 - 50, "") + minDuration + Base64.insert("", -14 - 51) + "\n");
			}

			// Per-stream media text follows the header, in index order.
			buf.append(mediaBuf);

			buf.append(Base64.insert("", 46 - 29));
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", -35 - -55), buf.toString()));
		
			return buf.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 727 / 108), FileChunk.valueOf(-24 + 40, ""), requestStr), e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds a new context from the DVR properties and the HTTP context on each call; nothing is
	 * cached between calls.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties props = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextSanJose(props, httpContext);
	}
	
	/**
	 * Only timeScale is substituted, replacing a token in the header; time takes no part in the
	 * result.
	 */
	private final String replaceTimeToken(String header, long time, long timeScale)
	{
		header = header.replace(FileChunk.valueOf(1442 / 207, ""), "" + timeScale);
		return header;
	}
	
	/**
	 * Substitutes timeScale for one token and deletes a second token from the header.
	 */
	private final String replaceTokenWithTime(String header, long timeScale)
	{
		header = header.replace(FileChunk.valueOf(29 * 19, ""), "" + timeScale);
		header = header.replace(Base64.insert("", 11 * 39), "");
		return header;
	}
	
	// returns the name unchanged
	private final String passThrough(String str)
	{
		return str;
	}

	/**
	 * Holds a tagged metadata block together with the offset and length of its AMF body inside it.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	/**
	 * The constructor takes height first, then width. All shown callers pass (0, 0), so the order
	 * has no effect there.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;
		
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}
	
	/**
	 * Result holder whose timecodes use -1 to mean unset.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	}
	
	/**
	 * One fragment run entry. id is the 1-based fragment number, and the start and duration are in
	 * shifted entry units before scaling.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 63 + 118), id, startTime, duration);
		}
	}
	
	/**
	 * totalDuration covers every shifted entry, including those folded into an earlier entry.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries;
		public long totalDuration;
		
		public FragmentEntries()
		{
			entries = new ArrayList<FragmentEntry>();
		}
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.valueOf(1340 / 219, ""), entries.size(), totalDuration);
		}
	}
		
	/**
	 * A body length of 0 or less counts as no block, so a tagged block shorter than 15 bytes is
	 * treated as absent.
	 */
	private final boolean hasBlock(MetaBlockHolder metaBlockHolder)
	{
		return metaBlockHolder != null && metaBlockHolder.block!=null && metaBlockHolder.bsize>0;
	}

	/**
	 * Returns the store's random string, or the empty string for a null store. The cast requires
	 * the store to extend DvrStreamStoreBase; any other implementation throws ClassCastException.
	 */
	private final String getRandomString(IDvrStreamStore dvrStreamStore)
	{
		String randomString = "";
		if(dvrStreamStore != null)
		{
			randomString = ((DvrStreamStoreBase)dvrStreamStore).getSanJoseRandomString();
		}
		
		return randomString;
	}
}
