/*
 * Exposes the bounds of a fragment as read-only values; the interface declares no setters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of a VOD index: its start/stop timecodes (milliseconds).
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
}
