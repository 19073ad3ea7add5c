/*
 * Overrides publish, trim and resetNoLookup with empty bodies and makes play return false. As a
 * result, this stream never publishes or plays by itself.
 */
package com.lanteza.wms.stream;

/**
 * A stream without a client or a player, used to read media (probing a file, building an HTTP
 * streaming index). It counts as a play stream so that naming it never registers a publisher.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
		isPlay = true;
	}

	public void publish()
	{
	}

	public void trim()
	{
	}

	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}
}
