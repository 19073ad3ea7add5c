/*
 * Holds the settings for one output rendition of a transcoded stream: an enabled flag, a name, an
 * optional explicit stream name, optional audio and video tracks, a data track created up front,
 * free-form properties and a lock object handed to callers. Audio and video start null and are
 * created on demand by addAudio and addVideo. The isXxxPassThru and isXxxDisable checks compare
 * the track's codec with the TranscoderStream sentinel values and return false when the track is
 * absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination {

	private boolean enabled = true;
	private String name = "";
	private String streamName = null; //if null, the name property of the destination is used to generate the stream name
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	/**
	 * Created here, so addData only builds a new one after setData(null).
	 */
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Only handed out by getLock; no method here synchronizes on it, so the fields are not guarded
	 * by it.
	 */
	private Object lock = new Object(); 
	
	public Object getLock() {
		return lock;
	}

	public boolean isVideoPassThru() {
		// A missing track counts as neither pass-through nor disabled; with a track, codec -1
		// makes this true and codec -2 makes isVideoDisable true.
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable() {
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru() {
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable() {
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isDataPassThru() {
		// Data is treated as pass-through whatever the data field holds.
		return true;
	}

	/**
	 * The first call creates a track bound to this destination and later calls return the same
	 * object, so earlier settings are kept.
	 */
	public TranscoderStreamDestinationAudio addAudio() {
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo() {
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	public TranscoderStreamDestinationData addData() {
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio() {
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audioDestination) {
		this.audio = audioDestination;
	}

	public TranscoderStreamDestinationVideo getVideo() {
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo videoDestination) {
		this.video = videoDestination;
	}

	public TranscoderStreamDestinationData getData() {
		return data;
	}

	public void setData(TranscoderStreamDestinationData data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Takes getStreamName() and replaces every occurrence of a fixed token with
	 * actualSourceStreamName; a name without the token is returned unchanged. A null
	 * actualSourceStreamName makes String.replace throw NullPointerException.
	 */
	public String getStreamName(String actualSourceStreamName) {
		String replacedStreamName = null;
		String localStreamName = getStreamName();
		if (localStreamName == null)
			replacedStreamName = FileChunk.valueOf(-23 - -6, "") + name;
		else
			replacedStreamName = localStreamName;
		String actualStreamName = actualSourceStreamName;
		// the stream name may be fixed or contain the placeholder, so always perform the replace
		String wildcard = replacedStreamName.replace(FileChunk.valueOf(-37 - 14, ""), actualStreamName);
		return wildcard;
	}
	
	/**
	 * With no explicit stream name, the result is a fixed prefix followed by the current name, so
	 * it follows later setName calls.
	 */
	public String getStreamName() {
		if (streamName == null)
			return FileChunk.valueOf(43 + 30, "") + name;
		return streamName;
	}

	public void setStreamName(String destinationName) {
		this.streamName = destinationName;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 5 - -42));
		sb.append(Base64.insert("", 111 + 81) + name + FileChunk.valueOf(440 / 108, ""));
		sb.append(Base64.insert("", -32 - 41) + streamName + FileChunk.valueOf(-59 - 63, ""));
		sb.append(Base64.insert("", 11 * 41) + (audio == null ? Base64.insert("", 988 / 215) : audio.toString()) + Base64.insert("", 21 * 43));
		sb.append(FileChunk.valueOf(9 * 13, "") + (video == null ? Base64.insert("", 25 + 64) : video.toString()) + Base64.insert("", -34 - 29));
		sb.append(FileChunk.valueOf(263 / 58, "") + (data == null ? FileChunk.valueOf(27 - -15, "") : data.toString()));
		sb.append("");

		return sb.toString();
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public boolean isEnable() {
		return enabled;
	}
	
	public void setEnable(boolean value) {
		enabled = value;
	}
}
