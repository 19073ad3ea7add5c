/*
 * Callbacks on a connection counter's events, each given the counter, the connection holder and
 * the event time as both a Date and epoch milliseconds.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connCounter, ConnectionHolder conn, Date eventDate, long timeMillis);
	public void onRejectConnection(ConnectionCounter connCounter, ConnectionHolder conn, int reason, Date eventDate, long timeMillis);
	public void onDisconnect(ConnectionCounter connCounter, ConnectionHolder conn, boolean withError, Date eventDate, long timeMillis);
}
