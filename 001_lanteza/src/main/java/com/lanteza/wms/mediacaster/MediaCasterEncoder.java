/*
 * Passes outgoing ByteBuffer messages to the session unchanged, logging each call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Holds only ByteBuffer and is wrapped unmodifiable, so the demuxing codec routes only
	 * ByteBuffer messages to this encoder.
	 */
	private static final Set messageTypes;
	static
	{
		Set set = new HashSet();
		set.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(set);
	}
	public MediaCasterEncoder()
	{	
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 52));
	}
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.valueOf(182, ""));
    	// The cast matches the one type in messageTypes, and any other object would throw
    	// ClassCastException.
    	ByteBuffer buffer = (ByteBuffer) message;
    	out.write(buffer);
    }

    public Set getMessageTypes()
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 3843));
        return messageTypes;
    }
}
