/*
 * Contract for a transcoder attached to a live stream. It is initialised with an instance name,
 * the source stream, its type, the application instance and a definition. It then receives each
 * packet, plus metadata packets with a timecode and a drop flag. It is reset, closed or shut down
 * per stream. It reports whether its template loaded and exposes its stream, names, properties and
 * licence holder.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String instanceName, IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public boolean isTemplateLoaded();
	public String getContextStr();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean dropPacket);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public LicenseHolder getLicenseHolder();
	public IMediaStream getStream();
	public IApplicationInstance getAppInstance();
	public String getStreamName();
	public String getStreamType();
	public WMSProperties getProperties();
}
