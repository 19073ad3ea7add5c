/*
 * Subclasses reach the session, vhost, client and idle callback through the holder passed to the
 * constructor. The constructor does not check it for null.
 */
package com.lanteza.wms.vhost;

/**
 * Base of the idle handlers of vhost sessions: holds the session they watch.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
