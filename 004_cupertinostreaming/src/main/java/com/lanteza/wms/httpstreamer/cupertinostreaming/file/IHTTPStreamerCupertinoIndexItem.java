/*
 * Implemented by HTTPStreamerCupertinoIndexItemH264, which stores these values as plain fields;
 * setEncInfo lets encryption be set per item.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One chunk of a VOD index: its time range (milliseconds) and the encryption it is served with.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
	public CupertinoEncInfo getEncInfo();
	public void setEncInfo(CupertinoEncInfo encInfo);
}
