/*
 * Callback for a media caster's incoming MINA buffers, plus stream and connection resets and a
 * redirect given as a URL string.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer data);
	public void resetStream();
	public void resetConnection();
	public void doRedirect(String redirectUrlStr);
}
