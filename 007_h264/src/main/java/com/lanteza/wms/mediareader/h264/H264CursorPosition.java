/*
 * Saved cursor place: one sample number per track plus an at-end flag per track, with every flag
 * true until set otherwise.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * A saved place of an H264Cursor: the sample of each track and which tracks are at their end.
 */
public class H264CursorPosition
{
	long audioSample = 0;
	long videoSample = 0;
	long dataSample = 0;
	boolean audioAtEnd = true;
	boolean videoAtEnd = true;
	boolean dataAtEnd = true;
}
