/*
 * Video track settings for one destination: pixel format, frame-size fit mode and sizes, key-frame
 * interval rules, encoder parameters, and crop, padding, source and destination rectangles. It
 * also queues work for the encoding side. Overlays are keyed by frame sequence id and frame-grab
 * requests are held in a list; producers add to them, and a consumer drains them with
 * getAndClearPendingOverlays and getAndClearPendingFrameGrabs. The private lock guards the
 * geometry, both queues and frameSizeIndex, while the other settings are plain fields. setPadding
 * and setDstRect raise change flags that a consumer reads and resets in one step.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider {

	/**
	 * Defaults to 3, fit height; valid values are the FRAMESIZE_FITMODE constants in
	 * TranscoderStream.
	 */
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Stays -1 until setFrameSizeIndex is called; reads and writes take the lock.
	 */
	private long frameSizeIndex = -1;

	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = FileChunk.valueOf(45 + 114, "");
	/**
	 * Defaults: follow the source, with a maximum of 90, a minimum of 8 and an interval of 90.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Starts as YV12; init recomputes it from codec and implementation, so setFourcc called before
	 * init is overwritten.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int skipFrameCount = 0;
	/**
	 * Each array is null when unset; a non-null array must hold at least four ints, because
	 * toString reads indexes 0 to 3. The setters store the caller's array itself.
	 */
	private int crop[] = null;
	private int srcRect[] = null;
	private int padding[] = null;
	/**
	 * The padding and destination-rectangle change flags are guarded by lock together with their
	 * arrays.
	 */
	private boolean didPaddingChange = false; // set by setPadding, cleared by checkAndClearDidPaddingChange
	private int dstRect[] = null;
	private boolean didDstRectChange = false; // set by setDstRect, cleared by checkAndClearDidDstRectChange
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	/**
	 * Keyed by frame sequence id; a null value marks an overlay that was cleared.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void addEncodingParameter(String key, String value) {
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters() {
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination transcoderDestination) {
		this.destination = transcoderDestination;
	}

	/**
	 * Codec 8 maps to I420 and any other codec maps to YV12; implementation does not affect the
	 * result.
	 */
	public static int encoderToFourcc(int codec, int implementation) {
		int fourcc = TranscoderStream.FOURCC_YV12;
		switch (codec) {
		case 8:
			fourcc = TranscoderStream.FOURCC_I420;
			break;
		default:
			break;
		}
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination transcoderStreamDestination) {
		super.init(transcoderStreamDestination);
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(FileChunk.valueOf(37 - -59, ""), logEncodingParameters);
		// Recomputed from the codec and implementation current at this point.
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.valueOf(7 * 35, ""));
		// The pass-through codec (-1) is printed as a fixed label instead of being named by
		// FLVUtils.
		sb.append(Base64.insert("", 3 + 26) + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.insert("", 767 / 194) : FLVUtils.videoCodecToString(codec)) + FileChunk.valueOf(8 - 57, ""));
		sb.append(FileChunk.valueOf(537 / 153, "") + implementation + FileChunk.valueOf(15 * 29, ""));
		sb.append(Base64.insert("", 18 + 47) + TranscoderStreamUtils.fourccToString(fourcc) + FileChunk.valueOf(631 / 91, ""));
		sb.append(FileChunk.valueOf(-5 - -23, "") + bitrate + FileChunk.valueOf(80 + 53, ""));
		sb.append(FileChunk.valueOf(1026 / 245, "") + profile + Base64.insert("", 49 - 6));
		sb.append(Base64.insert("", 1419 / 218) + this.keyFrameIntervalFollowSource + FileChunk.valueOf(346 / 59, ""));
		sb.append(FileChunk.valueOf(7 * 53, "") + this.keyFrameIntervalMaxInterval + Base64.insert("", 3 * 9));
		sb.append(FileChunk.valueOf(48 - -15, "") + this.keyFrameIntervalMinInterval + Base64.insert("", -51 - -10));
		sb.append(Base64.insert("", 5 - 51) + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.insert("", 7 * 49));
		sb.append(Base64.insert("", 19 - 32) + frameSizeWidth + "" + frameSizeHeight + Base64.insert("", 95 + 84));
		sb.append(Base64.insert("", 18 - 48) + displayWidth + "" + displayHeight + Base64.insert("", 28 + 41));
		sb.append(Base64.insert("", 37 * 35) + frameWidth + "" + frameHeight + "");
		if (crop != null)
			sb.append(Base64.insert("", 818 / 186) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (padding != null)
			sb.append(Base64.insert("", 584 / 108) + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		if (srcRect != null)
			sb.append(FileChunk.valueOf(3 - 55, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		if (dstRect != null)
			sb.append(FileChunk.valueOf(15 * 33, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		sb.append("");

		return sb.toString();
	}

	public int getFrameSizeFitMode() {
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode) {
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth() {
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth) {
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight() {
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight) {
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource() {
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource) {
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval() {
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval) {
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval() {
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval) {
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount() {
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount) {
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval() {
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval) {
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop() {
		synchronized (lock) {
			return crop != null;
		}
	}

	public int[] getCrop() {
		synchronized (lock) {
			return crop;
		}
	}

	public void setCrop(int[] crop) {
		synchronized (lock) {
			this.crop = crop;
		}
	}

	/**
	 * Reads and resets the flag in one locked step, so a single change is seen once: after
	 * setPadding, the first call returns true and the second returns false.
	 */
	public boolean checkAndClearDidPaddingChange() {
		synchronized (lock) {
			boolean value = didPaddingChange;
			didPaddingChange = false;
			return value;
		}
	}

	public boolean isPadding() {
		synchronized (lock) {
			return padding != null;
		}
	}

	public int[] getPadding() {
		synchronized (lock) {
			return padding;
		}
	}

	/**
	 * Raises the flag on every call, even when the array is null or the same as before.
	 */
	public void setPadding(int[] padding) {
		synchronized (lock) {
			this.padding = padding;
			didPaddingChange = true;
		}
	}

	public boolean isSrcRect() {
		synchronized (lock) {
			return srcRect != null;
		}
	}

	public int[] getSrcRect() {
		synchronized (lock) {
			return srcRect;
		}
	}

	/**
	 * Unlike padding and dstRect, changing srcRect or crop raises no change flag.
	 */
	public void setSrcRect(int[] cropRect) {
		synchronized (lock) {
			this.srcRect = cropRect;
		}
	}

	public boolean isDstRect() {
		synchronized (lock) {
			return dstRect != null;
		}
	}

	public int[] getDstRect() {
		synchronized (lock) {
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect) {
		synchronized (lock) {
			this.dstRect = dstRect;
			didDstRectChange = true;
		}
	}

	public boolean checkAndClearDidDstRectChange() {
		synchronized (lock) {
			boolean value = didDstRectChange;
			didDstRectChange = false;
			return value;
		}
	}

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}

	@Override
	public void addOverlay(int frameSeqId, TranscoderVideoOverlayFrame frame) {
		synchronized (lock) {
			// A later overlay for the same sequence id replaces the earlier one until the map is
			// drained.
			overlays.put(new Integer(frameSeqId), frame);
		}
	}

	@Override
	public void clearOverlay(int frameSeqId) {
		synchronized (lock) {
			// Stores a null entry instead of removing the key, so the clear is itself delivered by
			// getAndClearPendingOverlays and makes isOverlayAvailable return true.
			overlays.put(new Integer(frameSeqId), null);
		}
	}

	@Override
	public boolean isOverlayAvailable() {
		synchronized (lock) {
			return overlays.size() > 0;
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays() {
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock) {
			pendingOverlays.putAll(overlays);
			overlays.clear();
		}
		return pendingOverlays;
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult) {
		synchronized (lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height) {
		synchronized (lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}

	@Override
	public boolean isFrameGrabAvailable() {
		synchronized (lock) {
			return frameGrabs.size() > 0;
		}
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs() {
		List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock) {
			pendingFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return pendingFrameGrabs;
	}

	/**
	 * Unlike the other numeric settings, this one is read and written under lock.
	 */
	public long getFrameSizeIndex() {
		synchronized (lock) {
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex) {
		synchronized (lock) {
			this.frameSizeIndex = frameSizeIndex;
		}
	}
}
