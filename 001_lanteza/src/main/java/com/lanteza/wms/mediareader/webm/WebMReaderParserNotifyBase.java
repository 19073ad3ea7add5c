package com.lanteza.wms.mediareader.webm;

/**
 * Receives what WebMReaderParser finds; the methods do nothing, a listener overrides those it wants.
 */
public class WebMReaderParserNotifyBase
{
	/**
	 * At the end of a TrackEntry. minCache carries the track's DefaultDuration (nanoseconds a frame) when it has one, else its MinCache.
	 */
	public void onTrack(long trackNumber, long trackType, byte[] uid, long minCache, String language, String codecID, byte[] codecPrivate)
	{
	}

	/**
	 * At the end of the Video element of a track; colour holds the pixel crop values (bottom, top, left, right).
	 */
	public void onTrackVideo(long width, long height, long displayWidth, long displayHeight, long[] colour, double frameRate, boolean interlaced)
	{
	}

	/**
	 * At the end of the Audio element of a track.
	 */
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
