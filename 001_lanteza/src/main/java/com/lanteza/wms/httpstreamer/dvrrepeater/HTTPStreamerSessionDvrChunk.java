/*
 * Represents one HTTP session for DVR chunk streaming. It sets fixed connection type, session
 * protocol and timeout values when created, and adds one global log value on top of the base
 * session's logging values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> loggerClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(41 + 83, ""), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
