/*
 * Listener told, together with the ShoutCastReceiver the data came from, of stream headers,
 * metadata updates, and the frequency, channel count and samples per frame of AAC or MP3 audio.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headers);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
}
