/*
 * Holds a destination name and a lock that stays null until setLock; it must be set before anyone
 * synchronizes on it.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The data (pass-through) encode of one destination.
 */
public class TranscoderSessionDataEncode
{
	protected String name = null;
	protected Object lock = null;

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
