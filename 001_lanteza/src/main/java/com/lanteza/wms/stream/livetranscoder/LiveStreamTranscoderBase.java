/*
 * Holds the state shared by every live stream transcoder. init stores the stream name, stream
 * type, application instance and definition item, then fills the transcoder's own properties from
 * the item and then from the application. Subclasses read these protected fields, and each one
 * keeps its default until init runs. getStreamName returns the name that the factory passes in,
 * which is the stream's name.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String instanceName = null;
	protected String streamType = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(String instanceName, com.lanteza.wms.stream.IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.instanceName = instanceName;
		this.streamType = streamType;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// the transcoder's own settings, then the application's
		properties.putAll(liveStreamTranscoderItem.getProperties());
		// Because the application entries are put second, they replace item entries that share a
		// key.
		properties.putAll(appInstance.getTranscoderProperties());
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return instanceName;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
