/*
 * Turns recorded DVR manifest entries into segment playlists and recorded chunks into packetized
 * media segments for HTTP streaming. Playlist requests pass through a timescale conversion and
 * entry lookup, get turned into shifted entries, and come out as text: a header with the version,
 * a caching choice, the target duration and the start index, then a duration line and a URI line
 * per segment, with a key line whenever the key changes. Chunk conversion takes the video, audio
 * and data chunks for one index and sets up an encryptor if needed. It then writes a stream
 * header, merges and sorts the audio and video packets by time, evens out audio timestamps, groups
 * audio frames and packetizes everything into a LiveStreamPacketizerCupertinoChunk. The
 * packetizer, the pending holder and the encryptor are instance state that convertDvrChunks resets
 * or flushes on each call, so calls on one instance must not overlap.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * DVR player adapter that answers playlist and segment requests by reading from an IDvrStreamStore
 * and using the base class for entry lookup, entry shifting, properties and encryption delegates.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	private static final Object logTag = FileChunk.valueOf(112 + 98, ""); 	

	/**
	 * Kept for the life of the adapter, so its counters carry from one converted chunk to the next
	 * unless the context asks for a reset at chunk start.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();       // instance of cupertinoTS packetizer 
	/**
	 * Holds back one packetized holder so the chunk encryptor can be told which block is the final
	 * one when the next holder, or null, arrives.
	 */
	private CupertinoTSHolder     pendingHolder = null;                           // pending cupertino media holder

	/**
	 * Guards encryptor set-up in convertDvrChunks and its use in queueHolder; a new object is
	 * assigned at the start of every chunk conversion.
	 */
	private Object lock = new Object();			// synchronize encryption methods
	/**
	 * Set per chunk in convertDvrChunks; a sample encryptor is also handed to the packetizer,
	 * while any other kind is applied to whole blocks in queueHolder.
	 */
	private ICupertinoEncryptor encryptor;			// cupertino encryptor
	
	/**
	 * Static, so it is shared by every adapter instance: only the first 8 encryption failures
	 * across the process are logged, and later ones are silently ignored.
	 */
	private static int encryptErrorCount = 0;
	/**
	 * A boolean property from the HTTP context overrides the base class setting; with a null
	 * context the base value is used as is.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext) 
	{
		boolean isDebug = super.isDebug(httpContext);
		if (httpContext != null) {
			isDebug = httpContext.getProperties().getPropertyBoolean(FileChunk.valueOf(28 - 46, ""), isDebug);
		}
		return isDebug;
	}
	
	/**
	 * Entry point for a single-rendition playlist: converts the request into the manifest's
	 * timescale, fetches entries with the final flag true, and hands them to the list-based
	 * overload. Returns null on a null store, a null request, no entries or any exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, boolean isMultitrackStreamStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		if (store == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 126 / 42), logTag, store));
			return null;
		}

		if (isDebug(httpContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(30 - 3, ""), logTag, store.getContextStr(), playlistRequest));

		if (playlistRequest == null)
			return null;

		IDvrManifest xmanifest = store.getManifest();
		// Entry lookup runs on the converted request, but the original request is passed on, so
		// later code that reads playlistStart still sees the caller's timescale.
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(xmanifest.getTimeMap(), playlistRequest);

		try
		{
			
			List<DvrManifestEntry> entries = getEntries(store, dvrPlaylistRequest, true);
			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(httpContext, store, isMultitrackStreamStore, entries, playlistRequest, mbrAlignment);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 105 - 14), logTag, store.getContextStr()), ex);
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Multibitrate variant of the playlist entry point: the same flow with the entry lookup's
	 * final flag false. A multitrack store is looked up through the overload that takes 8 as its
	 * first argument. Unlike the single-rendition method, a null request is not rejected here and
	 * reaches the timescale conversion.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, boolean isMultitrackStreamStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		if (store == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(294 / 93, ""), logTag, store));
			return null;
		}

		if (isDebug(httpContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 27 * 49), logTag, store.getContextStr(), playlistRequest));

		IDvrManifest xmanifest = store.getManifest();
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(xmanifest.getTimeMap(), playlistRequest);

		try
		{
			if (isMultitrackStreamStore)
			{
				List<DvrManifestEntry> entries = getEntries(8, store, dvrPlaylistRequest, false);
				if (entries == null || entries.isEmpty())
					return null;

				return getAbsolutePlaylist(httpContext, store, isMultitrackStreamStore, entries, playlistRequest, mbrAlignment);
			} 
			else
			{
				List<DvrManifestEntry> entries = getEntries(store, dvrPlaylistRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(httpContext, store, isMultitrackStreamStore, entries, playlistRequest, mbrAlignment);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 37 * 47), logTag, store.getContextStr()), ex);
			ex.printStackTrace();
		}
		
		return null;
	}


	/**
	 * Builds the playlist bytes from manifest entries. A request counts as live only while the
	 * store is live, unless the context forces it one way; forcing live takes precedence over
	 * forcing non-live. Entries are shifted for multibitrate alignment through the store's
	 * alignment set, then the header is written from the shifted list and the segment lines
	 * follow. Returns null when the entries, the request or the shifted list are empty, or on any
	 * exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, boolean isMultitrackStreamStore, List<DvrManifestEntry> origEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		try
		{
			if (origEntries == null || origEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).warn(String.format(Base64.insert("", 17 + 76), logTag));
				return null;
			}

			if (playlistRequest == null)
				return null;

			boolean liveRequest = playlistRequest.isLiveRequest();
			
			DvrPlaylistAlignmentEntry mbrSet = null;
			
			if (store != null)
			{
				// With a null store, the request's own live flag stands and no alignment set is
				// used.
				liveRequest = liveRequest && store.isLive();	// make sure the stream is still live
				if (mbrAlignment != null) 
					mbrSet = mbrAlignment.get(store.getStreamName());
			}

			// Built fresh from the current DVR properties on every call, so the forcing and
			// caching flags follow property changes.
			DvrPlayerAdapterContextCupertino ctx = getDvrAdapterContext(httpContext);
			if (ctx.forceLivePlaylist)
				liveRequest = true;
			else if (ctx.forceNonLivePlaylist)
				liveRequest = false;

			List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(httpContext, store, origEntries, playlistRequest, mbrSet);
			if (CollectionUtils.isEmpty(entries))
				return null;
	
			int maxTargetDuration = 0;
			int startIndex = 0;
			// The first shifted entry's index becomes the start index in the header, so the index
			// lines must be in playlist order; a null first entry leaves it at 0.
			DvrMbrShiftedEntry si = entries.get(0);
			if (si != null)
				startIndex = (int)si.index;
	
			// Compute target duration
			maxTargetDuration = computeTargetDuration(entries);
			
			// Default version 3 applies for any context that isn't the Cupertino streamer context;
			// a version of 0 or less leaves the version line out entirely.
			int extXVersion = 3;

			if (httpContext != null && httpContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
			
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.valueOf(13 * 25, ""));
			
			if (extXVersion > 0)
				sb.append(Base64.insert("", 950 / 227).replace("", ""+extXVersion) + "\n");
			
			// The caching line's value is picked by ctx.allowCaching, so one playlist says either
			// allow or disallow and never both.
			sb.append(Base64.insert("", 14 - 36) + (ctx.allowCaching ? Base64.insert("", 40 - 27) : Base64.insert("", 10 + 5)) + "\n");
			sb.append(FileChunk.valueOf(5 * 5, "") + maxTargetDuration + "\n");
			sb.append(Base64.insert("", 566 / 106) + startIndex + "\n");
	
	
			// Only non-live playlists get this extra closing line, which is why liveRequest has to
			// be settled, including the forced overrides, before this point.
			if (!liveRequest)
				sb.append(Base64.insert("", 55 * 47));
	
			String segmentParam = Base64.insert("", 33 * 33);
			String outputFull = null;
	
			// Multitrack stores use their own segment parameter, which changes again when the
			// audio codec of the codec entry at playlist start has id 2. The codec lookup uses the
			// request's playlistStart as given.
			if (isMultitrackStreamStore)
			{
				String multitrackParam = FileChunk.valueOf(126 + 49, "");
				if (store != null)
				{
					IDvrManifest manifest = store.getManifest();
					if (manifest != null)
					{
						DvrManifestCodecEntry manifestEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
						if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
						{
							if (manifestEntry.getAudioCodec().getCodecId() == 2) {
								multitrackParam = Base64.insert("", 60 - 11);
							}
						}
					}
				}
				
				outputFull = buildSegmentEntries(multitrackParam, httpContext, store, entries, mbrSet);
				sb.append(outputFull);
			} 
			else
			{
				outputFull = buildSegmentEntries(segmentParam, httpContext, store, entries, mbrSet);
				sb.append(outputFull);
			}
	
			if (isDebug(httpContext))
				WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).info(String.format(FileChunk.valueOf(69 - 16, ""), logTag, (store == null ? FileChunk.valueOf(19 * 55, "") : store.getContextStr()), sb.toString()));
	
			// Uses the platform default charset to turn the text into bytes.
			return sb.toString().getBytes();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).error(String.format(Base64.insert("", 973 / 218), logTag, (store == null ? FileChunk.valueOf(1299 / 212, "") : store.getContextStr())), ex);
			ex.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns 2 for an empty list; otherwise takes the longest stop minus start in milliseconds.
	 * For example, 4200 ms gives round(4.2 + 0.5) = round(4.7) = 5, and exactly 4000 ms gives
	 * round(4.5) = 5 as well.
	 */
	private final int computeTargetDuration(List<DvrMbrShiftedEntry> entries)
	{
		int targetduration = 2;

		// Target duration is the longest entry, rounded up to whole seconds
		if (!entries.isEmpty())
		{
			long maxduration = 0;
			for (DvrMbrShiftedEntry chunk : entries)
			{
				long duration = chunk.stop - chunk.start;
				if (duration > maxduration)
					maxduration = duration;
			}
			targetduration = (int)Math.round((double)maxduration / 1000.0 + 0.5);
		}

		return targetduration;
	}
	
	
	/**
	 * Writes a duration line and a URI line for each shifted entry, in list order, and puts a key
	 * line first when that entry's key line differs from the last one written. Consecutive
	 * segments that share a key therefore emit a single key line. An empty list returns an empty
	 * string.
	 */
	private final String buildSegmentEntries(String segmentParam, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, List<DvrMbrShiftedEntry> entries, DvrPlaylistAlignmentEntry mbrSet)
	{
		StringBuffer output = new StringBuffer();
		String prevUrl = "";
		String seg = "";

		int totalSegmentCount = entries.size();
		String mediaPrefix = resolveMediaName(store);

		int currentIdx = 0;
		
		// Fetched once per playlist; when the store has no delegate, no key lines are produced at
		// all.
		DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(store);
		
		if (totalSegmentCount > 0)
		{
			for (; currentIdx < totalSegmentCount; currentIdx++)
			{
				DvrMbrShiftedEntry shiftedEntry = entries.get(currentIdx);
				
				DvrManifestEntry entry = shiftedEntry.entry;
				
				long duration = shiftedEntry.stop - shiftedEntry.start;

				// per-chunk encryption info
				CupertinoEncInfo encInfo = null;
				
				long aidx = entry.getIndex();
				// Only chunk entries are asked for encryption info. A non-Cupertino result is
				// logged and ignored, so that segment just repeats no key line.
				if (encDelegate != null && (Object)entry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo mbrEncInfo = encDelegate.getEncryptionInfo(1, (int)aidx, entry, httpContext, store);
					if (mbrEncInfo != null)
					{
						if (mbrEncInfo instanceof CupertinoEncInfo) {
							encInfo = (CupertinoEncInfo)mbrEncInfo;
						} else
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 37 * 25), logTag, mbrEncInfo));
					}
				}
						
				if (encInfo != null && encInfo.isValid())
				{
					String expectedUrl = buildKeyTag(encInfo);
					 
					if (expectedUrl != null)
					{
						// prevUrl starts as empty, so the first valid key line is always written;
						// an invalid or null key line neither writes nor resets the last one.
						if (!expectedUrl.equals(prevUrl))
						{
							output.append(expectedUrl);
							prevUrl = expectedUrl;
						}
					}
				}
				
				// time in seconds
				output.append(Base64.insert("", -12 - -7) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "" + "\n");
				// The segment URI comes from a template filled with the store's media name, the
				// shifted index, which can differ from the manifest index after alignment, and the
				// chosen segment parameter.
				seg = Base64.insert("", 29 + 101).replace("", mediaPrefix).replace(FileChunk.valueOf(25 + 43, ""), "" + shiftedEntry.index).replace(Base64.insert("", 101 + 49), segmentParam);
				output.append(String.format(FileChunk.valueOf(47 * 17, ""), FileChunk.valueOf(31 * 13, ""), Base64.insert("", 21 * 47)).replace(Base64.insert("", 37 * 27), seg)).append("\n");
			}
		}
		
		return output.toString();
	}

	/**
	 * Returns null when the method isn't reported in the playlist, or when it uses a key header
	 * but has no URL. The IV is added as hex, and the key format and its version are added only
	 * when non-null. When the method also reports a PlayReady header and one is present, that
	 * output replaces the key-header output.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
			
		String output = null;

		int encMethod = encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = encInfo.getEncUrl();
				if (encUrl == null)
					return output;
				
				String ivString = "";
				byte[] encIV = encInfo.getEncIVBytes();
				if (encIV != null)
					ivString = ivString + FileChunk.valueOf(29 * 61, "") + BufferUtils.encodeHexString(encIV);

				if (encInfo.getEncKeyFormat() != null)
					ivString += Base64.insert("", 607 / 106) + encInfo.getEncKeyFormat() + ("");
				
				if (encInfo.getEncKeyFormatVersion() != null)
					ivString += FileChunk.valueOf(9 + 75, "") + encInfo.getEncKeyFormatVersion() + ("");
				
				output = Base64.insert("", 653 / 129).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + ivString + "\n";		
				String urlParam = "";
				// The key URL is placed into the line's template after the method, IV and format
				// fields are appended, so the URL never passes through the method-name
				// substitution.
				if (encUrl.indexOf("") >= 0)
					urlParam = "";
				output = output.replace(FileChunk.valueOf(35 * 23, ""), encUrl + urlParam + FileChunk.valueOf(52 + 16, ""));
			}

			// encryption using playready method, header reported in the playlist
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String ivString = "";
					byte[] encIV = encInfo.getEncIVBytes();
					if (encIV != null)
					{
						ivString = ivString + Base64.insert("", 51 * 59) + BufferUtils.encodeHexString(encIV) + "\n";
					}

					// In this branch the IV, if any, goes on its own line ahead of the header line
					// instead of being appended to it.
					output = ivString + Base64.insert("", -47 - -49).replace("", encPlayReadyHeader) + "\n";
				}
			}
		}

		return output;
	}

	/**
	 * Falls back to a fixed default name for a null store. Any non-null store must be a
	 * DvrStreamStoreBase, or the cast throws.
	 */
	private final String resolveMediaName(IDvrStreamStore store)
	{
		String mediaPrefix = FileChunk.valueOf(945 / 167, "");
		if (store != null)
		{
			DvrStreamStoreBase sBase = (DvrStreamStoreBase)store;
			mediaPrefix = sBase.getCupertinoMediaName();
		}
		return mediaPrefix;
	}

	/**
	 * Builds one media segment from the entries and chunks of a single index. Video is used only
	 * when chunkOutputType is 1; types 2 and 3 carry audio alone. The data entry and data chunk
	 * are not read. Returns null when there is neither usable video nor audio, or on any
	 * exception. The pending holder is flushed at the end, so no state leaks into the next call
	 * except the packetizer's counters and the encryptor.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore mbrStreamStore, int chunkOutputType, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long playlistOffset)
	{
		try
		{

			boolean isDebug = isDebug(httpContext);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(-10 - -21, ""), logTag, mbrStreamStore.getContextStr(), chunkOutputType, videoEntry, audioEntry, playlistOffset));

			boolean hasVideo = false;
			// Video counts only with both entry and chunk present and output type 1, so a type 2
			// or 3 request always falls back to audio timing.
			if ((videoEntry != null && videoChunk != null) && chunkOutputType == 1)
				hasVideo = true;
	
			boolean hasAudio = false;
			if (audioEntry != null && audioChunk != null)
				hasAudio = true;
	
			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 866 / 150), logTag, mbrStreamStore.getContextStr(), audioEntry, videoEntry));
				return null;
			}
	
			DvrPlayerAdapterContextCupertino ctx = getDvrAdapterContext(httpContext);

			
			// Frames per audio group, from a store property with a default of 3. If it is 0 or
			// less, the size check below never matches and all audio is written as one group after
			// the loop.
			int audioAccumFrameCount = 3;
			if (mbrStreamStore != null)
			{
				audioAccumFrameCount = mbrStreamStore.getProperties().getPropertyInt(FileChunk.valueOf(-38 - -63, ""), audioAccumFrameCount);
			}
			
			long startTimecode = 0;
			long stopTimecode = 0;
			int chunkIndex = 0;
			
			// Video timing wins when present; with only audio, the audio entry supplies the start,
			// stop and index. playlistOffset is added to the start only, so the duration set below
			// is stop minus the shifted start.
			if (hasVideo)
			{
				if (videoEntry != null)
				{
					startTimecode = videoEntry.getStartTimecode();
					stopTimecode = videoEntry.getStopTimecode();
					chunkIndex = videoEntry.getIndex();
				}
			}
			else if (audioEntry != null)
			{
				startTimecode = audioEntry.getStartTimecode();
				stopTimecode = audioEntry.getStopTimecode();
				chunkIndex = audioEntry.getIndex();
			}

			startTimecode += playlistOffset;
			// timecode in ms
			long absTimecode = startTimecode;

			MediaCodecInfoAudio audioInfo = null;
			MediaCodecInfoVideo videoInfo = null;
	
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleFrequency = -1;
			
			if (hasAudio)
			{
				// Defaults of 10 for audio and 7 for video are used when the chunk carries no
				// codec info. Frequency and frame size stay -1 until they are filled from the info
				// or from the first audio packet.
				audioCodecId = 10;
				audioInfo = audioChunk.getMediaInfoAudio();
				if (audioInfo != null)
				{
					audioCodecId = audioInfo.getCodecId();
					audioSampleFrequency = audioInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioInfo.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo)
			{
				videoCodecId = 7;
				videoInfo = videoChunk.getMediaInfoVideo();
				if (videoInfo != null)
					videoCodecId = videoInfo.getCodecId();
			}
			
			// Millisecond timecodes times 90 give ticks of the 90 kHz clock used below (90000 per
			// second); for example, 1000 ms becomes 90000.
			long absTimecode90 = absTimecode * 90;

			// Encryption set-up must finish before buildChunkHeader, which reads the encryptor to
			// decide whether the header is marked as encrypted.
			encryptor = null; // encryptor is created below if the chunk is encrypted
			lock = new Object();
	
			CupertinoEncInfo cupertinoEncInfo = null;
	
			DvrBaseEncryptionInfoDelegate tmpEncInfoDelegate = getChunkEncryptionDelegate(mbrStreamStore);
			if (tmpEncInfoDelegate != null)
			{
				IDvrEncryptionInfo tempEncEntry = null;
	
				// Encryption info is requested with the chunk index from the video entry when
				// video is used, and from the audio entry otherwise, and only for chunk entries.
				if (hasVideo && ((Object)videoEntry instanceof DvrManifestChunkEntry))
					tempEncEntry = tmpEncInfoDelegate.getEncryptionInfo(1, chunkIndex, videoEntry, httpContext, mbrStreamStore);
				else if (hasAudio && ((Object)audioEntry instanceof DvrManifestChunkEntry))
					tempEncEntry = tmpEncInfoDelegate.getEncryptionInfo(1, chunkIndex, audioEntry, httpContext, mbrStreamStore);
	
				if (tempEncEntry != null && !(tempEncEntry instanceof CupertinoEncInfo)) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1202 / 197), logTag, tempEncEntry));
					tempEncEntry = null;
				}
				
				if (tempEncEntry != null && tempEncEntry instanceof CupertinoEncInfo)
				{
	
					cupertinoEncInfo = (CupertinoEncInfo) tempEncEntry;
					// An invalid info is dropped, so the chunk goes out unencrypted and without
					// encryption fields.
					if (cupertinoEncInfo.isValid())
					{
						synchronized (this.lock)
						{
							cupertinoEncInfo.setEncMethodIfNotSet();
							try
							{
								this.encryptor = CupertinoEncryptorFactory.createEncryptor(cupertinoEncInfo);
								this.encryptor.init(cupertinoEncInfo, chunkIndex, chunkOutputType);
								// A sample encryptor is given to the packetizer to encrypt per
								// sample; otherwise the packetizer's encryptor is cleared and
								// queueHolder encrypts whole blocks. If creation or init throws,
								// the packetizer keeps whatever encryptor it had from before.
								if (this.encryptor.isSampleEncryptor())
									this.packetizer.setEncryptor(this.encryptor);
								else
									this.packetizer.setEncryptor(null);
							}
							catch (Exception ex)
							{
								if(encryptErrorCount < 8) {
									
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 33 * 27), logTag, mbrStreamStore.getContextStr(), chunkIndex, cupertinoEncInfo, ex.getMessage(), videoEntry, audioEntry), ex);
									encryptErrorCount++;
									ex.printStackTrace();
								}
							}
						}
					}
					else
						cupertinoEncInfo = null;
				}
			}
	
			// Never cacheable. The duration is stop minus the playlist-shifted start, so a
			// non-zero offset makes it shorter than the entry's own span.
			LiveStreamPacketizerCupertinoChunk rvalLiveStreamPacketizerChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			rvalLiveStreamPacketizerChunk.setStartTimecode(startTimecode);
			rvalLiveStreamPacketizerChunk.setCacheable(false);
			rvalLiveStreamPacketizerChunk.setStreamMode(chunkOutputType);
			rvalLiveStreamPacketizerChunk.setDuration(stopTimecode - startTimecode);
			
			if (cupertinoEncInfo != null)
			{
				rvalLiveStreamPacketizerChunk.setEncUrl(cupertinoEncInfo.getEncUrl());
				rvalLiveStreamPacketizerChunk.setEncRepeaterBytes(cupertinoEncInfo.getEncRepeaterBytes());
				rvalLiveStreamPacketizerChunk.setEncMethod(cupertinoEncInfo.getEncMethod());
				rvalLiveStreamPacketizerChunk.setEncIVBytes(cupertinoEncInfo.getEncIVBytes());
				rvalLiveStreamPacketizerChunk.setEncKeyFormat(cupertinoEncInfo.getEncKeyFormat());
				rvalLiveStreamPacketizerChunk.setEncKeyFormatVersion(cupertinoEncInfo.getEncKeyFormatVersion());
				rvalLiveStreamPacketizerChunk.setEncPlayReadyHeader(cupertinoEncInfo.getEncPlayReadyHeader());
			}
			
			if (hasAudio)
				rvalLiveStreamPacketizerChunk.setCodecInfoAudio(audioInfo);
	
			if (hasVideo)
				rvalLiveStreamPacketizerChunk.setCodecInfoVideo(videoInfo);
	
			int audioCount = 0;
			
			// The header is queued first as a type 18 holder with codec -1, so it comes before
			// every media block and is counted as neither audio nor video.
			byte[] tsHeader = buildChunkHeader(ctx, chunkOutputType, videoCodecId, videoInfo, audioCodecId, audioInfo, absTimecode);
			if(tsHeader != null )
				queueHolder(rvalLiveStreamPacketizerChunk, new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, absTimecode, absTimecode * 90), false);
			
			DvrChunkToAMFPacketParser chunkParser = new DvrChunkToAMFPacketParser();
	
			List<AMFPacket> videoPackets = null;
			if (hasVideo) 
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, playlistOffset);
	
			long audioOffset90 = 0;
			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, playlistOffset);
				
				// The 90 kHz start stored in the chunk header, minus the millisecond start times
				// 90, is the sub-millisecond audio offset. Anything beyond 180 ticks (2 ms) either
				// way is treated as bogus and reset to 0.
				UUIDDvrHeaderData tmpHeaderInfo = chunkParser.extractHeaderInfo(audioChunk);
				if (tmpHeaderInfo != null) {
					audioOffset90 = tmpHeaderInfo.packetStart90 - tmpHeaderInfo.packetStart * 90;
					if (Math.abs(audioOffset90) > 90 * 2)
						audioOffset90 = 0;
				}
			}
			
			// Fills in a missing sample rate or frame size from the first audio packet. Without
			// both, the audio packets are not handled by the timestamp and grouping branch below
			// and do not reach the segment.
			if (hasAudio && audioPackets != null && (audioSampleFrequency == -1 || audioSamplesPerFrame == -1))
			{
				MediaCodecInfoAudio tmpAudioInfo = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
				if (tmpAudioInfo != null)
				{
					audioSampleFrequency = tmpAudioInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = tmpAudioInfo.getAudioSamplesPerFrame();
				}
			}
			
			// Audio is added before video and Collections.sort is stable, so packets with equal
			// timecodes keep audio ahead of video.
			List<AMFPacket> mediaPackets = new ArrayList<AMFPacket>();
	
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For codec id 2, the first audio packet is taken out of the list before merging.
				if (audioCodecId == 2)
				{
					AMFPacket audioFirstPacket = audioPackets.remove(0);
				}
				
				mediaPackets.addAll(audioPackets);
			}
	
			if (videoPackets != null && !videoPackets.isEmpty())
				mediaPackets.addAll(videoPackets);

			// sort packets
			Collections.sort(mediaPackets, new PacketTimeComparator());
	
			CupertinoPacketHolder tmpAudioPacketHolder = null;
	
			int lastSampleRate = -1;
			long samplesGenerated = 0;
			
			for (AMFPacket packet : mediaPackets)
			{
				int type = packet.getType();
				CupertinoPacketHolder packetHolder = packetToHolder(packet);
				packet.setAbsTimecode(packetHolder.getTimecode());
				
				// For codec 2 or 10, audio timestamps are rebuilt from a running sample count. At
				// 44100 Hz with 1024 samples per frame, a first packet at 1000 ms sets the count
				// to 44100. The next packet at 1023 ms predicts 45124 samples, which is
				// round(1023.2) = 1023 ms. That is within 1 ms, so its 90 kHz time becomes
				// round(45124 * 90000 / 44100) = 92090 rather than 92070.
				if (type == 8 && audioSampleFrequency > 0 && audioSamplesPerFrame > 0)
				{
					long pktTime = packetHolder.getTimecode();
					long pktTime90 = pktTime * 90;
					pktTime90 += audioOffset90;
					if (audioCodecId == 2 || audioCodecId == 10)
					{
						// Seeds the sample count from the first packet, and again whenever the
						// rate changes.
						if (lastSampleRate == -1 || lastSampleRate != audioSampleFrequency)
						{
							lastSampleRate = audioSampleFrequency;
							samplesGenerated = Math.round((double)(pktTime90) * lastSampleRate / 90000.0);
						}
						else
						{
							long nextSamplesGenerated = samplesGenerated + audioSamplesPerFrame;
							long nextSamplesTime = Math.round(nextSamplesGenerated * 1000.0 / lastSampleRate);

							// A gap of more than 1 ms from the prediction, for example a packet at
							// 1100 ms, resyncs the count to round(99000 * 44100 / 90000) = 48510
							// and keeps the packet's own time plus the offset.
							if ((int) Math.abs(nextSamplesTime - pktTime) <= 1 )
							{	
								samplesGenerated = nextSamplesGenerated;
								pktTime90 = Math.round((double) (samplesGenerated) * 90000 / lastSampleRate);
							}
							else
							{
								samplesGenerated = Math.round((double) (pktTime90) * lastSampleRate / 90000.0);
								pktTime90 = pktTime * 90 + audioOffset90;
							}
						} 
					}

					packetHolder.setTimecode90(pktTime90);

					CupertinoPacketHolder tmpHolder;

					// A new group takes its timecodes and codec info from its first frame, and
					// those values stand for the whole packetized group.
					if (tmpAudioPacketHolder == null)
					{
						tmpAudioPacketHolder = new CupertinoPacketHolder();
						tmpAudioPacketHolder.setType(8);
						tmpAudioPacketHolder.setCodecInfo(audioInfo);
						tmpAudioPacketHolder.setTimecode(pktTime);
						tmpAudioPacketHolder.setTimecode90(pktTime90);
					}

					tmpAudioPacketHolder.addHolder(packetHolder);

					// A group is written as soon as it reaches the configured frame count;
					// audioCount counts groups, not frames.
					if (tmpAudioPacketHolder.getHolders().size() == audioAccumFrameCount)
					{
						tmpHolder = tmpAudioPacketHolder;
						writePacketHolder(rvalLiveStreamPacketizerChunk, tmpHolder, chunkOutputType);
						audioCount++;
						tmpAudioPacketHolder = null;
					}
				}
				else if (type == 9)
				{
					// Video packets are written one by one with the chunk's video info. Codec
					// config packets are fed to the packetizer instead of the output.
					packetHolder.setCodecInfo(videoInfo);
					writePacketHolder(rvalLiveStreamPacketizerChunk, packetHolder, chunkOutputType);
				}
			}
	
			// Flushes the last partial group so trailing frames are not lost.
			if (tmpAudioPacketHolder != null)
			{
				writePacketHolder(rvalLiveStreamPacketizerChunk, tmpAudioPacketHolder, chunkOutputType);
				audioCount++;
			}
	
			rvalLiveStreamPacketizerChunk.setAudioCount(audioCount);
			// The final null call flushes the held-back holder and tells a chunk encryptor it is
			// the final block; the pending holder is left null for the next conversion.
			queueHolder(rvalLiveStreamPacketizerChunk, null, true);
	
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(35 * 23, ""), logTag, (mbrStreamStore == null ? FileChunk.valueOf(936 / 188, "") : mbrStreamStore.getContextStr()), rvalLiveStreamPacketizerChunk.getAudioCount(), rvalLiveStreamPacketizerChunk.getVideoCount(), rvalLiveStreamPacketizerChunk.getBlockCount(), rvalLiveStreamPacketizerChunk.getDataSize()));
	
			return rvalLiveStreamPacketizerChunk;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-101 + 107, ""), logTag, (mbrStreamStore == null ? FileChunk.valueOf(378 / 60, "") : mbrStreamStore.getContextStr())), ex);
			ex.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Codec 10 reads an AAC codec config starting at byte 2, past the two bytes in front of it,
	 * and needs at least 4 bytes. Codec 2 reads a 4-byte MP3 frame header starting at byte 1 and
	 * needs at least 5 bytes. Returns null for any other codec, a short packet or an unparseable
	 * header.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio audioInfo = null;
		
		if (codecId == 10)
		{
			AACFrame aacPKConfig = null;
			
			if (packet.getSize() >=4)
				aacPKConfig = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			
			if (aacPKConfig != null)
			{
				// The stored codec config is everything after the first two bytes, not just the
				// part the decoder read.
				byte[] codecConfigData = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);

				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(10);
				audioInfo.setAudioObjectType(aacPKConfig.getProfileObjectType());
				audioInfo.setAudioSamplesPerFrame(aacPKConfig.getSampleCount());
				audioInfo.setAudioChannels(aacPKConfig.getChannels());
				audioInfo.setAudioSampleFrequency(aacPKConfig.getSampleRate());
				audioInfo.setCodecConfig(codecConfigData);
			}
		}
		else if (codecId == 2)
		{
			if (packet.getSize() >= 5)
			{
				byte[] header = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();
				System.arraycopy(packet.getData(), 1, header, 0, 4);
				
				// A zero result means no frame sync was found, and no info is returned.
				int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, header, headerData);
				if (syncHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
					int channelCount = 2;
					// Only mode 3 (single channel) gives mono; every other mode value, including
					// unexpected ones, leaves 2 channels.
					switch(headerData.h_mode)
					{
						case 0:	// 00 - Stereo
							channelCount = 2;
							break;
						case 1:	// 01 - joint Stereo (Stereo)
							channelCount = 2;
							break;
						case 2:	// 10 - dual channel (Stereo)
							channelCount = 2;
							break;
						case 3:	// 11 - single channel (Mono)
							channelCount = 1;
							break;
					}

					audioInfo = new MediaCodecInfoAudio();
					audioInfo.setCodecId(2);
					audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					audioInfo.setAudioChannels(channelCount);
					audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}

		return audioInfo;
	}
	
	/**
	 * Reads codec and config status according to the packet type (8 audio, 9 video). Other types
	 * keep codec 0, and only video gets a key flag. The 90 kHz time is simply the millisecond
	 * timecode times 90; the audio loop may overwrite it.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long tempticks = packet.getAbsTimecode();
		boolean isCodecConfig = (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet));
		
		int type = packet.getType();
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codec, isCodecConfig, tempticks, tempticks * 90);
		
		if (type == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		
		return holder;
	}


	/**
	 * Audio groups become MP3 payload for output type 2, AAC payload for type 3, and transport
	 * stream payload otherwise. When the packetizer returns null, a null holder is still queued,
	 * which flushes the pending one. Holders of type 18 produce nothing.
	 */
	private final void writePacketHolder(LiveStreamPacketizerCupertinoChunk rvalLiveStreamPacketizerChunk, CupertinoPacketHolder packetHolder, int chunkOutputType)
	{
		if (packetHolder.getType() == 8)
		{
			byte[] pesPayload = null;
			if (chunkOutputType == 2)
				pesPayload = packetizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (chunkOutputType == 3)
				pesPayload = packetizer.audioPacketsToAAC(packetHolder.getHolders());
			else
			{
				List<CupertinoPacketHolder> audioPackets = packetHolder.getHolders();

				pesPayload = packetizer.audioPacketsToTS(audioPackets);
			}

			CupertinoTSHolder tsHolder = null;
			
			if (pesPayload != null)
			{
				tsHolder = new CupertinoTSHolder(
						8, 
						packetHolder.getCodec(), 
						pesPayload, 
						0, pesPayload.length, 
						packetHolder.getTimecode(), 
						packetHolder.getTimecode90());
				
				// dataLen carries the source media size into the chunk's data-size total, separate
				// from the packetized byte length.
				tsHolder.setDataLen(packetHolder.getDataLen());
			}

			queueHolder(rvalLiveStreamPacketizerChunk, tsHolder, false);
		}
		else if (packetHolder.getType() == 9)
		{
			if (packetHolder.isCodecConfig())
			{
				packetizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] pesPayload = packetizer.videoPacketToTS(packetHolder);
				
				CupertinoTSHolder tsHolder = null;
				
				if (pesPayload != null)
				{
					tsHolder = new CupertinoTSHolder(
							9, 
							packetHolder.getCodec(), 
							pesPayload, 
							0, pesPayload.length, 
							packetHolder.getTimecode(), 
							packetHolder.getTimecode90());				
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
				
				queueHolder(rvalLiveStreamPacketizerChunk, tsHolder, false);
			}
		}
		else if (packetHolder.getType() == 18)
		{
	
		}
	}

	/**
	 * Output type 1 gets a transport stream header, with counters reset first only when the
	 * context asks. Types 2 and 3 get a tag header stamped with the start in 90 kHz ticks. Any
	 * other type gets null, and no header holder is queued.
	 */
	private final byte[] buildChunkHeader(DvrPlayerAdapterContextCupertino ctx, int chunkOutputType, int videoCodecId, MediaCodecInfoVideo videoInfo, int audioCodecId, MediaCodecInfoAudio audioInfo, long tempticks)
	{
		byte[] tsHeader = null;
		boolean isEncrypted = encryptor != null && encryptor.isSampleEncryptor();
		
		if (chunkOutputType == 1)
		{
			if (ctx.onChunkStartResetCounter)
				packetizer.resetCounters();			
			tsHeader = packetizer.getTSHeader(videoCodecId, videoInfo, audioCodecId, audioInfo, isEncrypted);
		}
		else if (chunkOutputType == 3 || chunkOutputType == 2)
		{
			// don't reset counter
			tsHeader = CupertinoTSPacketizer.getAudioID3TagHeader(tempticks * 90, audioCodecId, audioInfo, isEncrypted);
		}
		
		return tsHeader;
	}

	/**
	 * Delays every holder by one call. The previous holder is encrypted, if a chunk encryptor is
	 * active, and added to the chunk only when the next one arrives. The final-block flag given to
	 * encryptChunk is whether the incoming holder is null, so any null holder queued midway also
	 * counts as final.
	 */
	private final void queueHolder(LiveStreamPacketizerCupertinoChunk rvalLiveStreamPacketizerChunk, CupertinoTSHolder tsHolder, boolean lastPacket)
	{
		if (pendingHolder != null)
		{
			synchronized (lock)
			{
				if (encryptor != null && encryptor.isChunkEncryptor())
				{
					byte[] bytes = pendingHolder.getBlock();
					int offset = pendingHolder.getOffset();
					int len = pendingHolder.getLen();

					byte[] encryptedBytes = null;
					try
					{
						encryptedBytes = encryptor.encryptChunk(bytes, offset, len, (tsHolder == null));						
					} catch(Exception ex)
					{
						if(encryptErrorCount < 8) {
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 12 - 1), logTag, offset, len, ex.getMessage()), ex);
							encryptErrorCount++;
							ex.printStackTrace();
						}
					}

					// When encryption fails or returns null, the original bytes are added
					// unencrypted.
					if (encryptedBytes != null)
					{
						pendingHolder.setBlock(encryptedBytes);
						pendingHolder.setOffset(0);
						pendingHolder.setLen(encryptedBytes.length);
					}
				}
			}

			addHolderToChunk(rvalLiveStreamPacketizerChunk, pendingHolder);
			pendingHolder = null;
		}

		pendingHolder = tsHolder;
	}
	
	/**
	 * Counts the holder as audio or video, with key frames counted separately; the type 18 header
	 * matches neither case. It then adds the block's current bytes, which are already encrypted if
	 * that applies, and adds the source dataLen to the data size. Nothing happens for a null
	 * chunk.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk rvalLiveStreamPacketizerChunk, CupertinoTSHolder previousHolder)
	{
		// add data to chunk
		if (rvalLiveStreamPacketizerChunk != null)
		{
			byte[] bytes = previousHolder.getBlock();
			
			switch(previousHolder.getType())
			{
			case 8:
				rvalLiveStreamPacketizerChunk.incAudioCount();
				break;
			case 9:
				rvalLiveStreamPacketizerChunk.incVideoCount();
				if(previousHolder.isKey())
					rvalLiveStreamPacketizerChunk.incVideoKeyCount();
				break;
			}

			rvalLiveStreamPacketizerChunk.addBlock(bytes, previousHolder.getOffset(), previousHolder.getLen());
			rvalLiveStreamPacketizerChunk.incDataSize(previousHolder.getDataLen());
		}
	}

	/**
	 * A new context is made on every call from the DVR properties of the given HTTP context, so
	 * nothing is cached between requests.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties props = getDvrProperties(httpContext);
		DvrPlayerAdapterContextCupertino ctx = new DvrPlayerAdapterContextCupertino(props, httpContext);
		return ctx;
	}
	
	/**
	 * Orders packets by absolute timecode, ascending.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			// Compares the long difference by sign instead of casting it to int, so large timecode
			// gaps cannot overflow into the wrong order.
			long t = p1.getAbsTimecode() - p2.getAbsTimecode();
			if (t < 0)
				return -1;
			if (t > 0)
				return 1;
			return 0;
		}
	}


	
}
