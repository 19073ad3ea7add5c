/*
 * Turns one MP4 file into a video-on-demand Smooth Streaming index, then serves that index's
 * fragments on request. indexEntry runs under the reader's inherited lock and fills the entry in
 * two parts: the media info for each enabled track, then a map of fragments keyed by start tick.
 * The video info step also stores the H.264 config parts and sets the source PlayReady flags, and
 * readFragment later relies on both. getVideoFragment and getAudioFragment find a fragment by its
 * exact key and open a fresh cursor on the track under the same lock. buildFragment then has
 * readFragment load the samples, decrypt or re-encrypt them when asked, and place a moof/mdat
 * header in front.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The MP4 reader of the VOD Smooth streamer. indexEntry() cuts the entry's track into fragments
 * (video on key frames about every FRAGMENTDURATION ms, audio every FRAGMENTDURATION ms), keyed by
 * start time in 100ns units; getVideoFragment()/getAudioFragment() read a fragment's samples and
 * write it with MP4FragmentWriter, PlayReady-encrypted when the index has an encryptor.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Fragment times are in these 100ns ticks, so 1 ms is 10,000 ticks, the factor used for every
	 * millisecond conversion below.
	 */
	public static final long TICKSPERSECOND = 10000000L;
	public static final int FRAGMENTDURATION = 2000;
	/**
	 * Lets a video fragment close on a key frame up to 150 ms early, so a new fragment starts once
	 * 1850 ms (18,500,000 ticks) have passed.
	 */
	public static final int FRAGMENTSLACK = 150;
	/**
	 * The number of leading bytes of each video sample that PlayReadyUtils.encryptVideo is given
	 * as the clear size.
	 */
	public static final int PLAYREADYH264CLEARSIZE = 5;

	/**
	 * indexEntry indexes a track only when its flag is set, and both flags start false.
	 */
	private boolean smoothVideo = false;
	private boolean smoothAudio = false;
	private int smoothStreamingMediaMajorVersion = 2;
	private int smoothStreamingMediaMinorVersion = 1;
	/**
	 * When set, indexEntry registers the file's length and duration with this session.
	 */
	private IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Set from the avcC by indexVideoInfo. While it stays null, readFragment leaves unencrypted
	 * video samples as raw bytes.
	 */
	private H264CodecConfigParts h264CodecConfigParts = null;

	public void setSmoothVideo(boolean smoothVideo)
	{
		this.smoothVideo = smoothVideo;
	}

	public void setSmoothAudio(boolean smoothAudio)
	{
		this.smoothAudio = smoothAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		this.smoothStreamingMediaMajorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
		this.smoothStreamingMediaMinorVersion = minorVersion;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	private static long toTicks(long timecode, long timescale)
	{
		// Multiplies before dividing to keep precision, so 90,000 units at a timescale of 90,000
		// gives 10,000,000 ticks. A zero or negative timescale gives 0 rather than a division by
		// zero.
		return timescale <= 0 ? 0 : (timecode * TICKSPERSECOND) / timescale;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		synchronized(lock)
		{
			try
			{
				// With no container, both tracks are marked absent and nothing else is indexed.
				if (container == null)
				{
					entry.setVideo(false);
					entry.setAudio(false);
					return;
				}

				// Play start and duration are in milliseconds. A start of 5000 and a duration of
				// 10000 give 50,000,000 to 150,000,000 ticks, and a duration of zero or less makes
				// the end -1, meaning open-ended.
				long playStartTicks = entry.getPlayStart() * 10000L;
				long playEndTicks = entry.getPlayDuration() > 0 ? (entry.getPlayStart() + entry.getPlayDuration()) * 10000L : -1;

				if (smoothVideo)
				{
					// A missing track clears the entry's video flag. Otherwise the media info is
					// filled first and then the fragment map.
					QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
					if (videoTrak == null)
						entry.setVideo(false);
					else
					{
						indexVideoInfo(entry.getMediaInfoVideo(), videoTrak);
						entry.setVideoFrags(indexVideoFrags(videoTrak, playStartTicks, playEndTicks));
					}
				}

				if (smoothAudio)
				{
					// Same as for video: a missing audio track clears the flag, otherwise the info
					// and fragments are filled.
					QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
					if (audioTrak == null)
						entry.setAudio(false);
					else
					{
						indexAudioInfo(entry.getMediaInfoAudio(), audioTrak);
						entry.setAudioFrags(indexAudioFrags(audioTrak, playStartTicks, playEndTicks));
					}
				}

				// Registers the inherited file length and the duration divided by 1000.0.
				if (httpStreamerSession != null)
					httpStreamerSession.putFileInfo(entry.getStreamName(), new HTTPStreamerFileInfo(entry.getStreamName(), length, (double)duration/1000.0));
			}
			catch(Exception e)
			{
				// Any exception is logged and swallowed, and the entry keeps whatever was set
				// before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.indexEntry: " + e.toString());
			}
		}
	}

	private final void indexVideoInfo(SmoothStreamingMediaInfoVideo info, QTAtomtrak videoTrak)
	{
		long timescale = videoTrak.getMdiaAtom().getTimescale();
		long trackTicks = toTicks(videoTrak.getMdiaAtom().getDuration(), timescale);
		info.setVideoTrackDuration(trackTicks);
		// The average bitrate is total sample bytes times 8 over the track length. For example,
		// 2,500,000 bytes over 100,000,000 ticks (10 s) gives 2,000,000. The guard skips tracks
		// with no duration.
		if (trackTicks > 0)
			info.setVideoBitrate((int)((cursor.videoGetTotalTrackSize() * 8L * TICKSPERSECOND) / trackTicks));

		QTAtomstbl stbl = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			info.setVideoWidth(stbl.getFrameWidth());
			info.setVideoHeight(stbl.getFrameHeight());
			info.setDisplayWidth(stbl.getDisplayWidth());
			info.setDisplayHeight(stbl.getDisplayHeight());
			AVCCData avcC = stbl.getAVCCData();
			byte[] avccBytes = avcC == null ? null : avcC.getAvccBytes();
			if (avccBytes != null)
			{
				// Also kept in h264CodecConfigParts, so a failed split (null) turns off NAL
				// rewriting in readFragment.
				h264CodecConfigParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
				if (h264CodecConfigParts != null)
					info.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(h264CodecConfigParts));
			}
		}
		// readFragment checks this flag together with the entry's decrypt setting.
		isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
	}

	private final void indexAudioInfo(SmoothStreamingMediaInfoAudio info, QTAtomtrak audioTrak)
	{
		long timescale = audioTrak.getMdiaAtom().getTimescale();
		long trackTicks = toTicks(audioTrak.getMdiaAtom().getDuration(), timescale);
		info.setAudioTrackDuration(trackTicks);
		if (trackTicks > 0)
			info.setAudioBitrate((int)((cursor.audioGetTotalTrackSize() * 8L * TICKSPERSECOND) / trackTicks));

		QTAtomstbl stbl = audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		ESDSData esds = stbl == null ? null : stbl.getESDSData();
		byte[] specData = esds == null ? null : esds.getSpecData();
		// At least two bytes of AAC config are required. The WaveFormatEx is set even when the
		// decode returns null.
		if (specData != null && specData.length >= 2)
		{
			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(specData, 0);
			if (aacFrame != null)
			{
				info.setAudioSamplingRate(aacFrame.getSampleRate());
				info.setAudioChannels(aacFrame.getChannels());
				info.setAudioBitsPerSample(16);
				// Bytes per 16-bit sample across all channels, so stereo gives 4.
				info.setAudioPacketSize(aacFrame.getChannels() << 1);
			}
			info.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(specData, 0, specData.length));
		}
		isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
	}

	/**
	 * A fragment is dropped only if it ends at or before a positive play start, or starts at or
	 * after a set play end, so one that only partly overlaps is kept. With a range of 50M to 150M
	 * ticks, [40M, 50M) is dropped, [140M, 160M) is kept and [150M, ...) is dropped.
	 */
	private static boolean inPlayRange(long start, long end, long playStartTicks, long playEndTicks)
	{
		if (end <= playStartTicks && playStartTicks > 0)
			return false;
		if (playEndTicks >= 0 && start >= playEndTicks)
			return false;
		return true;
	}

	// video fragments start on key frames, at least FRAGMENTDURATION-FRAGMENTSLACK ms apart
	final SortedMap<Long, SmoothStreamerIndexBaseFrag> indexVideoFrags(QTAtomtrak videoTrak, long playStartTicks, long playEndTicks)
	{
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		H264Cursor videoCursor = new H264Cursor(videoTrak, null, null);
		long timescale = videoTrak.getMdiaAtom().getTimescale();
		long sampleCount = videoCursor.getVideoSampleCount();
		long trackTicks = toTicks(videoTrak.getMdiaAtom().getDuration(), timescale);

		List<Long> keySamples = new ArrayList<Long>();
		// Negative key frame sample numbers are skipped.
		int keyCount = videoCursor.getVideoKeyFrameCount();
		for (int i = 0; i < keyCount; i++)
		{
			long sample = videoCursor.getVideoKeyFrameSample(i);
			if (sample >= 0)
				keySamples.add(Long.valueOf(sample));
		}
		// With no usable key frames, every sample becomes a possible fragment start.
		if (keySamples.isEmpty())
		{
			for (long sample = 0; sample < sampleCount; sample++)
				keySamples.add(Long.valueOf(sample));
		}
		if (keySamples.isEmpty())
			return frags;

		// (2000 - 150) ms times 10,000 gives 18,500,000 ticks.
		long minTicks = ((long)(FRAGMENTDURATION - FRAGMENTSLACK)) * 10000L;
		long segSample = keySamples.get(0).longValue();
		long segStart = toTicks(videoCursor.videoSampleToTimecode(segSample), timescale);
		for (int i = 1; i < keySamples.size(); i++)
		{
			long sample = keySamples.get(i).longValue();
			long ticks = toTicks(videoCursor.videoSampleToTimecode(sample), timescale);
			// With key frames at 0, 1, 2, 3 and 4 s, the frame at 1 s is too soon. The one at 2 s
			// closes [0, 2 s) and the one at 4 s closes [2 s, 4 s). Each fragment ends where the
			// next begins.
			if (ticks - segStart >= minTicks)
			{
				addFrag(frags, segStart, ticks, segSample, sample, playStartTicks, playEndTicks);
				segStart = ticks;
				segSample = sample;
			}
		}
		// The last fragment runs to the track duration, or has zero length if the duration is
		// before its start, and takes every sample up to sampleCount.
		addFrag(frags, segStart, Math.max(trackTicks, segStart), segSample, sampleCount, playStartTicks, playEndTicks);
		return frags;
	}

	// audio fragments of FRAGMENTDURATION ms
	final SortedMap<Long, SmoothStreamerIndexBaseFrag> indexAudioFrags(QTAtomtrak audioTrak, long playStartTicks, long playEndTicks)
	{
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		H264Cursor audioCursor = new H264Cursor(null, audioTrak, null);
		long timescale = audioTrak.getMdiaAtom().getTimescale();
		long sampleCount = audioCursor.getAudioSampleCount();
		long trackTicks = toTicks(audioTrak.getMdiaAtom().getDuration(), timescale);
		if (sampleCount <= 0)
			return frags;

		// A fragment closes on the first sample at or past 2000 ms. With AAC frames of about 23.2
		// ms (1024 samples at 44100 Hz), sample 87 lands at about 2020 ms, so the first fragment
		// holds samples 0 to 86.
		long fragTicks = ((long)FRAGMENTDURATION) * 10000L;
		long segSample = 0;
		long segStart = toTicks(audioCursor.audioSampleToTimecode(0), timescale);
		for (long sample = 1; sample < sampleCount; sample++)
		{
			long ticks = toTicks(audioCursor.audioSampleToTimecode(sample), timescale);
			if (ticks - segStart >= fragTicks)
			{
				addFrag(frags, segStart, ticks, segSample, sample, playStartTicks, playEndTicks);
				segStart = ticks;
				segSample = sample;
			}
		}
		// The last fragment always takes the remaining samples and ends at the track duration, as
		// for video.
		addFrag(frags, segStart, Math.max(trackTicks, segStart), segSample, sampleCount, playStartTicks, playEndTicks);
		return frags;
	}

	private static void addFrag(SortedMap<Long, SmoothStreamerIndexBaseFrag> frags, long start, long end, long firstSample, long lastSample, long playStartTicks, long playEndTicks)
	{
		// lastSample is exclusive. Empty sample ranges and fragments outside the play range are
		// never added, and a repeated start key replaces the earlier fragment.
		if (lastSample <= firstSample || !inPlayRange(start, end, playStartTicks, playEndTicks))
			return;
		SmoothStreamerIndexBaseFrag frag = new SmoothStreamerIndexBaseFrag(start, end);
		frag.firstSample = firstSample;
		frag.lastSample = lastSample;
		frags.put(Long.valueOf(start), frag);
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTime)
	{
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = entry.getVideoFrags();
		// Only exact keys match, so fragTime must be a start tick produced by indexVideoFrags.
		SmoothStreamerIndexBaseFrag frag = frags == null ? null : frags.get(Long.valueOf(fragTime));
		if (frag == null)
			return null;

		// A null encryptor means the output is clear.
		PlayReadyEncryptor encryptor = entry.getStreamerIndex() == null ? null : entry.getStreamerIndex().getPlayReadyEncryptorVideo();
		synchronized(lock)
		{
			// Each request gets its own H264Cursor, so the reader's inherited cursor is not moved.
			QTAtomtrak videoTrak = container == null ? null : container.getMoovAtom().getVideoTrack(trackIndexVideo);
			if (videoTrak == null)
				return null;
			// Type 9 selects video handling in readFragment and type 8 selects audio.
			return buildFragment(new H264Cursor(videoTrak, null, null), 9, frag, encryptor, entry.isPlayReadyDecrypt());
		}
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTime)
	{
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = entry.getAudioFrags();
		SmoothStreamerIndexBaseFrag frag = frags == null ? null : frags.get(Long.valueOf(fragTime));
		if (frag == null)
			return null;

		// The audio encryptor comes from the streamer index, as for video.
		PlayReadyEncryptor encryptor = entry.getStreamerIndex() == null ? null : entry.getStreamerIndex().getPlayReadyEncryptorAudio();
		synchronized(lock)
		{
			QTAtomtrak audioTrak = container == null ? null : container.getMoovAtom().getAudioTrack(trackIndexAudio);
			if (audioTrak == null)
				return null;
			return buildFragment(new H264Cursor(null, audioTrak, null), 8, frag, encryptor, entry.isPlayReadyDecrypt());
		}
	}

	/**
	 * Reads the samples [firstSample, lastSample) of the track of trackCursor and writes them as one fragment:
	 * the moof/mdat header, then the sample bytes (video as start-code delimited NAL units unless encrypted).
	 */
	protected PacketFragmentList buildFragment(H264Cursor trackCursor, int type, SmoothStreamerIndexBaseFrag frag, PlayReadyEncryptor encryptor, boolean decryptSource)
	{
		try
		{
			// Present only when encrypting, and readFragment fills it with one result per sample.
			PlayReadySampleData sampleData = encryptor == null ? null : new PlayReadySampleData();
			List<IMP4MediaPacket> mediaPackets = readFragment(trackCursor, type, frag, encryptor, decryptSource, sampleData);

			MP4FragmentWriterContext params = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = mediaPackets;
			media.lastTimecode = frag.endTimecode;
			// Timecodes are already in ticks, so no timescale adjustment is applied.
			media.timescaleAdjust = 1;
			media.startTimecode = frag.timecode;
			media.duration = frag.endTimecode - frag.timecode;
			media.playReadySampleData = sampleData;
			// Flushed before the header is sized, since the PlayReady box is written from this
			// data.
			if (sampleData != null)
				sampleData.flush();

			// The header buffer holds only moof and the mdat header. mediaSize goes to
			// writeStopMDAT so the mdat size covers the sample bytes appended after it.
			int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
			int mediaSize = MP4FragmentWriter.getMediaSize(media);

			byte[] outBuf = new byte[headerSize];
			int offset = 0;
			// These writes run in the same order that getFragmentSize sizes, and each returns the
			// next offset.
			offset = MP4FragmentWriter.writeStartMOOF(outBuf, offset, params);
			offset = MP4FragmentWriter.writeAtomMFHD(outBuf, offset, params, media);
			offset = MP4FragmentWriter.writeStartTRAF(outBuf, offset, params);
			offset = MP4FragmentWriter.writeAtomTFHD(outBuf, offset, params, media);
			offset = MP4FragmentWriter.writeAtomTRUN(outBuf, offset, params, media);
			offset = MP4FragmentWriter.writeAtomSDTP(outBuf, offset, params, media);
			if (media.playReadySampleData != null)
				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(outBuf, offset, params, media);
			offset = MP4FragmentWriter.writeAtomUUID(outBuf, offset, params, media);
			offset = MP4FragmentWriter.writeStopTRAF(outBuf, offset, params);
			offset = MP4FragmentWriter.writeStopMOOF(outBuf, offset, params);
			offset = MP4FragmentWriter.writeStartMDAT(outBuf, offset, params);
			offset = MP4FragmentWriter.writeStopMDAT(outBuf, offset, params, mediaSize);

			PacketFragmentList ret = new PacketFragmentList();
			ret.addPacketFragment(new PacketFragment(outBuf, 0, headerSize));
			// The sample bytes follow the header in packet order.
			for (IMP4MediaPacket mediaPacket : mediaPackets)
			{
				for (IPacketFragment fragment : mediaPacket.getFragmentList().getFragments())
					ret.addPacketFragment(fragment);
			}
			return ret;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.buildFragment: " + e.toString());
		}
		// Any failure yields null, which the request methods pass on.
		return null;
	}

	/**
	 * The samples [firstSample, lastSample) of the track of trackCursor as media packets (timecodes in 100ns units),
	 * each encrypted into sampleData when there is an encryptor.
	 */
	final List<IMP4MediaPacket> readFragment(H264Cursor trackCursor, int type, SmoothStreamerIndexBaseFrag frag, PlayReadyEncryptor encryptor, boolean decryptSource, PlayReadySampleData sampleData)
	{
		// Positions the cursor on the fragment's first sample, inclusive.
		if (type == 9)
			trackCursor.setVideoSample(frag.firstSample);
		else
			trackCursor.setAudioSample(frag.firstSample);

		List<byte[]> frames = new ArrayList<byte[]>();
		List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>();
		List<IHTTPCryptoHolder> cryptoHolders = new ArrayList<IHTTPCryptoHolder>();
		// Reads until lastSample, which is exclusive, or the end of the track.
		while (!trackCursor.isAtEnd() && trackCursor.getSample() < frag.lastSample)
		{
			long sample = trackCursor.getSample();
			long filePosition = trackCursor.getFileLoc();
			int size = (int)trackCursor.getSize();
			byte[] frame = new byte[Math.max(size, 0)];
			int readLen = 0;
			// Seek and read stay under one lock so no other read can move the stream position
			// between them.
			synchronized(videoFileStream)
			{
				videoFileStream.seek(filePosition);
				readLen = videoFileStream.read(frame, 0, frame.length);
			}
			// A short read leaves the sample out entirely, but the cursor still advances.
			if (readLen == frame.length)
			{
				SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
				packet.setType(type);
				// Timecode in ticks. For video, the composition offset is converted from
				// milliseconds and the frame type is 1 for a key frame, otherwise 2.
				packet.setTimecode(trackCursor.getTimeScaled(TICKSPERSECOND));
				if (type == 9)
				{
					packet.setCTTS(((long)trackCursor.getCTTSMillis()) * 10000L);
					packet.setFrameType(trackCursor.isKeyFrame() ? 1 : 2);
				}
				frames.add(frame);
				packets.add(packet);
				cryptoHolders.add(new HTTPCryptoHolder(sample, type, frame, 0, frame.length));
			}
			trackCursor.moveNextSample();
		}

		// Source PlayReady decryption runs only on request for a track flagged as encrypted, and
		// before re-encryption or NAL rewriting.
		if (decryptSource && (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo))
			decryptPlayReady(cryptoHolders);

		List<IMP4MediaPacket> mediaPackets = new ArrayList<IMP4MediaPacket>();
		for (int i = 0; i < packets.size(); i++)
		{
			SmoothStreamingMediaPacket packet = packets.get(i);
			byte[] frame = frames.get(i);
			PacketFragmentList fragmentList = null;
			if (encryptor != null)
			{
				// Video keeps its first PLAYREADYH264CLEARSIZE bytes clear. A null result falls
				// through to the raw bytes and adds nothing to sampleData.
				PlayReadyEncryptionResult result = (type == 9) ?
					PlayReadyUtils.encryptVideo(encryptor, frame, 0, frame.length, PLAYREADYH264CLEARSIZE) :
					PlayReadyUtils.encryptAudio(encryptor, frame, 0, frame.length);
				if (result != null)
				{
					fragmentList = result.getFragments();
					sampleData.add(result);
				}
			}
			else if (type == 9 && h264CodecConfigParts != null)
				fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(frame, 0, frame.length, packet.getFrameType(), h264CodecConfigParts);

			// Otherwise the packet carries the frame bytes unchanged.
			if (fragmentList == null)
			{
				fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(frame, 0, frame.length));
			}
			packet.setFragmentList(fragmentList);
			mediaPackets.add(packet);
		}
		return mediaPackets;
	}
}
