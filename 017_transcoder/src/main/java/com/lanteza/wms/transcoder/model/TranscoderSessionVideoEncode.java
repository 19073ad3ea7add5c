/*
 * Holds the video encode state of one destination; TranscoderSessionVideo creates one per name in
 * addEncodeSession. It only stores values and has no logic of its own. The skip fields form a
 * pair: skipFrameCount is how many frames to drop between encoded ones, and framesSkipped is the
 * running count that its caller reads and sets.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The state of the video encode of one destination: set up or not, its codec info, its frame size and rate,
 * and the frame skipping the session's behind filter asks of it.
 */
public class TranscoderSessionVideoEncode
{
	protected String name = null;
	/**
	 * Null until setLock is called; this class never synchronizes on it itself.
	 */
	protected Object lock = null;
	protected boolean setup = false;
	protected MediaCodecInfoVideo codecInfo = null;
	protected int encoderWidth = 0;
	protected int encoderHeight = 0;
	protected double encoderFrameRate = 0.0;
	protected int skipFrameCount = 0;
	protected int framesSkipped = 0;
	/**
	 * There is no setter, so this stays false unless a subclass changes it.
	 */
	protected boolean keyFramesOnly = false;

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	// frames to skip between two encoded frames (0: none)
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	// frame hooks around each encoded frame
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}

	/**
	 * Both hooks are empty here and do nothing unless a subclass overrides them.
	 */
	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}
}
