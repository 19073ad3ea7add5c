/*
 * Adds to IMediaCasterNotify callbacks for the start, success and failure of a connection and for
 * a stream starting and stopping.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	public void onConnectStart(IMediaCaster mediaCaster);
	public void onConnectSuccess(IMediaCaster mediaCaster);
	public void onConnectFailure(IMediaCaster mediaCaster);
	public void onStreamStart(IMediaCaster mediaCaster);
	public void onStreamStop(IMediaCaster mediaCaster);
}
