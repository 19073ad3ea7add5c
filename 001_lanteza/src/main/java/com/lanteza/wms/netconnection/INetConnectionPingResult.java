/*
 * Callback told a connection's ping outcome, with its id and result.
 */
package com.lanteza.wms.netconnection;


public interface INetConnectionPingResult
{
	public void onResult(INetConnection connection, long pingId, int pingResult, boolean isRunning);
}
