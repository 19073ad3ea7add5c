/*
 * Receives what a ShoutCast stream yields: metadata and header maps, AAC codec configuration with
 * a timecode, AAC frames with an offset, MP3 frames with header and data split out, and a trim
 * call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> map);
	public void onHeaderData(Map<String, String> map);
	public void onCodecConfigAAC(AACFrame frame, byte frameData[], long timecode);
	public void onFrameAAC(AACFrame frame, byte frameData[], long offset);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte mp3Packet[], byte mp3Header[], byte mp3Data[]);
	public void onTrim();
}
