/*
 * Callbacks fired when an acceptor for a host port is created or destroyed.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map info);

	public void onAcceptorDestroy(HostPort hostPort, Map info);
}
