/*
 * Called by a response message when writing it starts and stops.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage rtmpMsg);

	public void onResponseWriteStop(RtmpResponseMessage rtmpMsg);
}
