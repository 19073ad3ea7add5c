/*
 * Builds a MINA demuxing codec factory that logs its creation and registers MediaCasterDecoder and
 * MediaCasterEncoder as the decoder and encoder classes to use.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.valueOf(6, ""));
	    super.register(MediaCasterDecoder.class);
	    super.register(MediaCasterEncoder.class);
	}
}
