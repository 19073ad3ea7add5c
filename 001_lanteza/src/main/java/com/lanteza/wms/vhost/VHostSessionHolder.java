/*
 * A plain mutable record that ties an I/O session to its vhost, client, protocol number and idle
 * callback. All fields are public and start null or 0.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * A session of a vhost with what its idle handling needs.
 */
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public Client client = null;
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
