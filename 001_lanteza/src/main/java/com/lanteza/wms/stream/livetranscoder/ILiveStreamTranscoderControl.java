/*
 * Decides, for a transcoder name and a stream, whether that live stream is transcoded.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String transcoder, IMediaStream stream);
}
