/*
 * Turns every incoming buffer into one MediaCasterMessage holding its raw bytes, logging each
 * call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{

	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 3));
	}
	
    /**
     * Always answers OK, so this decoder accepts any data without waiting for more bytes.
     */
    public MessageDecoderResult decodable(IoSession session, ByteBuffer msg)
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 4));
        return MessageDecoderResult.OK;
    }

    public MessageDecoderResult decode(IoSession session, ByteBuffer msg, ProtocolDecoderOutput out) throws Exception
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.valueOf(71, ""));
        MediaCasterMessage message = new MediaCasterMessage();
        // The array is sized to the buffer limit and filled from the buffer. It is then wrapped
        // unchanged and handed to the output, with no framing or parsing.
        byte[] message_data = new byte[msg.limit()];
        msg.get(message_data);
        message.setMessage(message_data);
        out.write(message);
        return MessageDecoderResult.OK;
    }    
}
