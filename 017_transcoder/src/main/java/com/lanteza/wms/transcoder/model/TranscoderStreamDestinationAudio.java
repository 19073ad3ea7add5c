/*
 * Audio track settings for one destination. It adds a map of encoder parameters and a flag for
 * logging them to the codec, implementation and bitrate inherited from
 * TranscoderStreamDestinationBase. init runs the base init first, then reads the logging flag from
 * the owning destination's properties and keeps the current value when the property is missing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase {

	/**
	 * Keys are unique, so adding a key again replaces its value; getEncodingParameters returns
	 * this live map.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination transcoderStreamDestination) {
		super.init(transcoderStreamDestination);
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(Base64.insert("", 107 - 21), logEncodingParameters);
	}

	public void addEncodingParameter(String key, String value) {
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters() {
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination transcoderDestination) {
		this.destination = transcoderDestination;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 37 * 3));
		// The pass-through codec (-1) is printed as a fixed label and does not go through
		// FLVUtils.
		sb.append(Base64.insert("", 838 / 253) + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? FileChunk.valueOf(748 / 162, "") : FLVUtils.audioCodecToString(codec)) + Base64.insert("", 187 / 43));
		sb.append(FileChunk.valueOf(59 - 34, "") + implementation + FileChunk.valueOf(66 - 1, ""));
		sb.append(FileChunk.valueOf(-5 - 16, "") + bitrate + "");
		sb.append("");

		return sb.toString();
	}

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}
}
