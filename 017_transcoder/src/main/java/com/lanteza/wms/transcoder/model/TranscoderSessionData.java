/*
 * Keeps one TranscoderSessionDataEncode per destination name in insertion order; every access to
 * the map takes the session's lock.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data side of a transcoding session: the data encodes of the destinations and the lock their workers share.
 */
public class TranscoderSessionData
{
	protected Object lock = new Object();
	protected Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Adding a name already present replaces its encode with a new one.
	 */
	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionDataEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Returns a copy of the values, so the caller can walk it after the lock is released.
			return new ArrayList<TranscoderSessionDataEncode>(encodes.values());
		}
	}
}
