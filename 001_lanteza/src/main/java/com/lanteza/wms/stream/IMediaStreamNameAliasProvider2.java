/*
 * Extends alias resolution with the context of the request. Play names can be resolved per
 * connected client, HTTP streaming session, RTP session or live packetizer, and stream names per
 * media caster.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	/**
	 * These overloads differ only in the type of the last argument. A bare null there is ambiguous
	 * to the compiler and must be cast to choose one.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}
