package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream {

	/** Name of the placeholder that is replaced by the source stream name. */
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";

	/** Name of the placeholder that is replaced by the source audio bitrate. */
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";

	/** Name of the placeholder that is replaced by the source video bitrate. */
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	/** Placeholder that is replaced by the source stream name. */
	public static final String STREAMNAME_PLACEHOLDER = "${SourceStreamName}";

	/** Placeholder that is replaced by the source audio bitrate. */
	public static final String AUDIOBITRATE_PLACEHOLDER = "${SourceAudioBitrate}";

	/** Placeholder that is replaced by the source video bitrate. */
	public static final String VIDEOBITRATE_PLACEHOLDER = "${SourceVideoBitrate}";

	/** Codec value meaning the track is disabled. */
	public static final int TRANSCODING_DISABLE = -2;

	/** Codec value meaning the track is passed through without transcoding. */
	public static final int TRANSCODING_PASSTHROUGH = -1;

	/** No particular encoder optimization is requested */
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	
	/** No particular encoder optimization is requested for video */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	/** Use Intel's QuickSync encoder */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/** Use NVIDIA's CUDA encoder */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	/** Use OpenCL */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	
	/** Use Intel's QuickSync 2 encoder */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	/** Use NVIDIA's CUDA 2 encoder */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	
	/** No particular decoder optimization is requested */
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	/** Use Intel's QuickSync decoder */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/** Use Intel's QuickSync decoder (automatic mode) */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
	
	/** No particular encoder optimization is requested */
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	/** No particular decoder optimization is requested */
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	// Values for the frame size fit mode of TranscoderStreamDestinationVideo.
	
	/** Apply letterbox and pillarbox effect to destination stream(s). */
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	
	/** Fit the destination width. */
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;

	/** Fit the destination height. */
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;

	/** Apply crop effect to destination stream(s). */
	public static final int FRAMESIZE_FITMODE_CROP = 4;

	/** Apply stretch effect (ignore aspect ratio differences) to destination stream(s). */
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	
	/** Match the source frame size. */
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	public static final int FOURCC_YV12 = 842094169;
    public static final int FOURCC_I420 = 808596553;
    public static final int FOURCC_NV12 = 842094158;
    public static final int FOURCC_ARGB = 1111970369;
    public static final int FOURCC_BGRA = 1095911234;
    public static final int FOURCC_VUYA = 1096373590;

	private TranscoderStreamSource source = new TranscoderStreamSource();
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public TranscoderStream() {
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream) {
		nameGroups.init(transcoder, transcoderStream);
	}
	
	public boolean isEmpty() {
		return destinations.size() <= 0;
	}

	public void close(LiveStreamTranscoder transcoder) {
	}
	
	public void shutdown(LiveStreamTranscoder transcoder) {
		nameGroups.shutdown(transcoder);
	}

	public int getCountOfPassThroughAudioEncodes() {
		int audioPassThroughCount = 0;
		synchronized (destinations) {
			Iterator<TranscoderStreamDestination> it = destinations.values().iterator();
			while (it.hasNext()) {
				TranscoderStreamDestination ad = it.next();
				TranscoderStreamDestinationAudio dAudio = ad.getAudio();
				if (dAudio != null) {
					if (dAudio.isPassThrough())
						audioPassThroughCount++;
				}
			}
		}
		return audioPassThroughCount;
	}

	public int getCountOfTrueAudioEncodes() {
		int audioEncodeCount = 0;
		synchronized (destinations) {
			Iterator<TranscoderStreamDestination> it = destinations.values().iterator();
			while (it.hasNext()) {
				TranscoderStreamDestination ad = it.next();
				TranscoderStreamDestinationAudio dAudio = ad.getAudio();
				if (dAudio != null) {
					if (!dAudio.isPassThrough())
						audioEncodeCount++;
				}
			}
		}
		return audioEncodeCount;
	}

	public int getCountOfPassThroughVideoEncodes() {
		int videoPassThroughCount = 0;
		synchronized (destinations) {
			Iterator<TranscoderStreamDestination> it = destinations.values().iterator();
			while (it.hasNext()) {
				TranscoderStreamDestination ad = it.next();
				TranscoderStreamDestinationVideo dVideo = ad.getVideo();
				if (dVideo != null) {
					if (dVideo.isPassThrough())
						videoPassThroughCount++;
				}
			}
		}
		return videoPassThroughCount;
	}

	public int getCountOfTrueVideoEncodes() {
		int videoEncodeCount = 0;
		synchronized (destinations) {
			Iterator<TranscoderStreamDestination> it = destinations.values().iterator();
			while (it.hasNext()) {
				TranscoderStreamDestination ad = it.next();
				TranscoderStreamDestinationVideo dVideo = ad.getVideo();
				if (dVideo != null) {
					if (!dVideo.isPassThrough())
						videoEncodeCount++;
				}
			}
		}
		return videoEncodeCount;
	}
	
	public TranscoderStreamSource getSource() {
		return source;
	}

	public void putDestination(String destinationName, TranscoderStreamDestination transcoderStreamDestination) {
		synchronized (destinations) {
			this.destinations.put(destinationName, transcoderStreamDestination);
		}
	}

	public TranscoderStreamDestination getDestination(String destinationName) {
		synchronized (destinations) {
			return this.destinations.get(destinationName);
		}
	}

	public TranscoderStreamDestination removeDestination(String destinationName) {
		synchronized (destinations) {
			return this.destinations.remove(destinationName);
		}
	}
	
	public Set<String> getDestinationNames() {
		Set<String> streamNameSet = new HashSet<String>();
		synchronized (destinations) {
			streamNameSet.addAll(destinations.keySet());
		}
		return streamNameSet;
	}

	public List<TranscoderStreamDestination> getDestinations() {
		List<TranscoderStreamDestination> destinationList = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations) {
			destinationList.addAll(destinations.values());
		}
		return destinationList;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 87 + 97));
		sb.append(Base64.insert("", 303 / 64) + source.toString() + FileChunk.valueOf(-22 - -3, ""));
		sb.append(Base64.insert("", 13 - -29));
		int c = 0;
		Iterator<TranscoderStreamDestination> itd = getDestinations().iterator();
		while (itd.hasNext()) {
			if (c > 0)
				sb.append(FileChunk.valueOf(26 + 93, ""));
			TranscoderStreamDestination ad = itd.next();
			sb.append(ad.toString());
			c++;
		}
		sb.append("}");

		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups() {
		return nameGroups;
	}
}
