/*
 * Describes one output stream of a group: its destination name, whether its audio and video tracks
 * count, and the media list rendition that advertises it. The codec getters resolve the codec a
 * destination will produce, and fall back to the session's source codec when the destination
 * passes the source through. checkRediness fills the rendition's name, bitrates, codec ids and
 * size from the destination settings, the session's source data or the encoder, and reports
 * anything still unknown into a shared readiness object. Once a pass finds nothing missing, the
 * member is marked ready and later passes return at once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Replaced by the group's lock in addMember, so name, isAllReady and the track flags then
	 * share the group's monitor.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Latches true after a pass in which every checked value was found; nothing here resets it.
	 */
	protected boolean isAllReady = false;
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcodingStream)
	{
		// Returns -1 when audio is off, when the destination or its session is missing, or when
		// the destination has no audio settings. A destination codec of -1 means the source codec
		// is used: for example, destination -1 with source codec 10 returns 10.
		int codec = -1;
		if (isAudio)
		{
			TranscoderStreamDestination dst = transcodingStream.getDestination(name);
			TranscoderSession liveStreamTranscoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination dstSession = liveStreamTranscoderSession.getSessionDestination(name);
			if (dst != null && dstSession != null)
			{
				TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
				if (dstAudio != null)
				{
					codec = dstAudio.getCodec();
					if (codec == -1)
						codec = liveStreamTranscoderSession.getSourceAudioCodec();
				}
			}
		}
		return codec;
	}

	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcodingStream)
	{
		// Resolves the video codec the same way getAudioCodec does for audio. The source video
		// codec replaces a destination codec of -1, and -1 is returned if the source codec is also
		// unknown.
		int codec = -1;
		if (isVideo)
		{
			TranscoderStreamDestination dst = transcodingStream.getDestination(name);
			TranscoderSession liveStreamTranscoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination dstSession = liveStreamTranscoderSession.getSessionDestination(name);
			if (dst != null && dstSession != null)
			{
				TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
				if(dstVideo != null)
				{
					codec = dstVideo.getCodec();
					if (codec == -1)
						codec = liveStreamTranscoderSession.getSourceVideoCodec();
				}
			}
		}
		return codec;
	}
	
	public void checkRediness(TranscoderStreamNameGroupRediness redyness,LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcodingStream)
	{
		synchronized(lock)
		{
			if (isAllReady)
				return;
		}
		
		// Without a destination or session, the pass stops before setting or flagging anything.
		// isAllReady stays false, so a later pass tries again.
		TranscoderStreamDestination dst = transcodingStream.getDestination(name);
		TranscoderSession liveStreamTranscoderSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination dstSession = liveStreamTranscoderSession.getSessionDestination(name);
		if (dst == null || dstSession == null)
			return;
		
		// The rendition is named by the session's destination stream extension followed by its
		// destination stream name.
		String streamName = dstSession.getDstStreamExt()+dstSession.getDstStreamName();
		mediaListRendition.setName(streamName);
		
		boolean audioBitrateMissing = false;
		boolean audioCodecIdMissing = false;
		boolean videoBitrateMissing = false;
		boolean videoCodecIdMissing = false;
		boolean sizeMissing = false;
		
		// for each enabled audio member validate bitrate and codec id values
		if (dst.isEnable() && isAudio)
		{
			TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
			if (dstAudio != null)
			{
				int codec = dstAudio.getCodec();
				
				// taken from source
				if (codec == -1)
				{
					// A destination codec of -1 passes the source through, so the bitrate comes
					// from the source stream once the session reports it as available.
					boolean isSourceAvailable = liveStreamTranscoderSession.isSourceAudioBitrateAvailable();
					if (isSourceAvailable)
						mediaListRendition.setBitrateAudio((int) liveStreamTranscoderSession.getSourceAudioBitrate());
					else
						audioBitrateMissing = true;
					
					int sourceCodec = liveStreamTranscoderSession.getSourceAudioCodec();
					if (sourceCodec != -1)
					{
						// For source codec 10 or 2, the codec id needs the session's audio codec
						// info, which may still be null. Any other source codec gets an id built
						// from the number alone.
						if (sourceCodec == 10)
						{
							MediaCodecInfoAudio codecInfoAudio = liveStreamTranscoderSession.getSessionAudio().getCodecInfo();
							if (codecInfoAudio != null)
								mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
							else
								audioCodecIdMissing = true;
						}
						else if (sourceCodec == 2)
						{
							MediaCodecInfoAudio codecInfoAudio = liveStreamTranscoderSession.getSessionAudio().getCodecInfo();
							if (codecInfoAudio != null)
								mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
							else
								audioCodecIdMissing = true;
						}
						else
						{
							MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(sourceCodec);
							mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
						}
					}
					else
						audioCodecIdMissing = true;
				}
				// codec id taken from the encoder
				else if (codec == 10 || codec == 9)
				{
					// For destination codec 10 or 9, the bitrate is the configured one, and a
					// value of 0 or less counts as missing. The codec id comes from this member's
					// encoder, looked up by member name, once that encoder has codec info.
					int bitrate = dstAudio.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						audioBitrateMissing = true;
					
					MediaCodecInfoAudio codecInfoAudio = null;
					TranscoderSessionAudioEncode encodeSession = liveStreamTranscoderSession.getSessionAudio().getEncode(this.name);
					if (encodeSession != null)
						codecInfoAudio = encodeSession.getCodecInfo();
					
					if (codecInfoAudio != null)
						mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
					else
						audioCodecIdMissing = true;
				}
				else
				{
					// Any other codec takes the configured bitrate and an id built from the codec
					// number, without waiting on the encoder.
					int bitrate = dstAudio.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						audioBitrateMissing = true;
					
					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(codec);
					mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
				}
			}
		}

		// for each enabled video member validate bitrate and codec id values
		if (dst.isEnable() && isVideo)
		{
			TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
			if (dstVideo != null)
			{
				int codec = dstVideo.getCodec();
				
				// taken from source
				if (codec == -1)
				{
					boolean isSourceAvailable = liveStreamTranscoderSession.isSourceVideoBitrateAvailable();
					if (isSourceAvailable)
						mediaListRendition.setBitrateVideo((int)liveStreamTranscoderSession.getSourceVideoBitrate());
					else
						videoBitrateMissing = true;
					
					int sourceCodec = liveStreamTranscoderSession.getSourceVideoCodec();
					if (sourceCodec != -1)
					{
						// Source codec 7 takes both the codec id and the display size from the
						// session's video codec info. Other source codecs get an id from the
						// number alone, and their size is neither set nor flagged.
						if (sourceCodec == 7)
						{
							MediaCodecInfoVideo codecInfoVideo = liveStreamTranscoderSession.getSessionVideo().getCodecInfo();
							if (codecInfoVideo != null)
							{
								mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
								mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(),codecInfoVideo.getDisplayHeight());
							}
							else
							{
								videoCodecIdMissing = true;
								sizeMissing = true;
							}
						}
						else
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
							codecInfoVideo.setCodecId(sourceCodec);
							mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
						}
					}
					else
					{
						videoCodecIdMissing = true;
						sizeMissing = true;
					}
				}
				// codec id and size taken from the encoder
				else if (codec == 7 || codec == 8)
				{
					// Destination codec 7 or 8 needs this member's encoder codec info for both the
					// codec id and the size; until that info exists, both are flagged missing.
					int bitrate = dstVideo.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateVideo(bitrate);
					else
						videoBitrateMissing = true;
					
					MediaCodecInfoVideo codecInfoVideo = null;
					TranscoderSessionVideoEncode encodeSession = liveStreamTranscoderSession.getSessionVideo().getEncode(this.name);
					if (encodeSession != null)
						codecInfoVideo = encodeSession.getCodecInfo();
					
					if (codecInfoVideo != null)
					{
						mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
						mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(),codecInfoVideo.getDisplayHeight());
					}
					else
					{
						videoCodecIdMissing = true;
						sizeMissing = true;
					}
				}
				else
				{
					// Other video codecs set the bitrate and the id but neither set nor flag a
					// size.
					int bitrate = dstVideo.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateVideo(bitrate);
					else
						videoBitrateMissing = true;
					
					MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
					codecInfoVideo.setCodecId(codec);
					mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
				}
			}
			else
			{
				// An enabled video track with no video settings flags bitrate, codec id and size
				// as missing.
				videoBitrateMissing = true;
				videoCodecIdMissing = true;
				sizeMissing = true;
			}
		}

		// Flags are only set here, never cleared, so the shared object ends up with the union over
		// all members: one member lacking a bitrate makes the whole group not ready.
		if (audioBitrateMissing || videoBitrateMissing)
			redyness.bitrateMissing = true;
		if (audioCodecIdMissing)
			redyness.audioCodecIdMissing = true;
		if (videoCodecIdMissing)
			redyness.videoCodecIdMissing = true;
		if (sizeMissing)
			redyness.sizeMissing = true;
		
		synchronized(lock)
		{
			// Audio and video bitrates are checked separately here, although the shared object
			// merges them, so this member is ready only when both are known.
			if (!audioBitrateMissing && !audioCodecIdMissing && !videoBitrateMissing && !videoCodecIdMissing && !sizeMissing)
				isAllReady = true;
		}
	}
	

	/**
	 * Replaces each occurrence of a fixed token in the member name with the given postfix.
	 */
	public String getName(String renditionPostfix)
	{
		String name = getName();
		if (name == null)
			name = FileChunk.valueOf(20 + 55, "") + this.name;
		
		return name.replace(Base64.insert("", 1070 / 250), renditionPostfix);
	}
	

	public String getName()
	{
		String name = "";
		synchronized(lock)
		{
			name = this.name;
		}
		return name;
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the member's own rendition, the same object the group passes to addRendition and
	 * removeRendition.
	 */
	public MediaListRendition getMediaListRendition()
	{
		MediaListRendition mediaListRendition;
		synchronized(lock)
		{
			mediaListRendition = this.mediaListRendition;
		}
		return mediaListRendition;
	}
	
}
