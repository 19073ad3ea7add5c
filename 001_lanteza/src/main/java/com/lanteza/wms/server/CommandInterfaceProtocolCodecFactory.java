/*
 * Registers the command interface's request decoder and encoder classes with MINA's demuxing codec
 * factory, which dispatches between them.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Codec of the command interface: CommandInterfaceRequestDecoder and CommandInterfaceRequestEncoder.
 */
public class CommandInterfaceProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public CommandInterfaceProtocolCodecFactory()
	{
		super.register(CommandInterfaceRequestDecoder.class);
		super.register(CommandInterfaceRequestEncoder.class);
	}
}
