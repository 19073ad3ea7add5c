package com.lanteza.wms.stream.live;

/**
 * The smallest concrete live stream: what is published to it goes to a LiveReceiver.
 * The stream types name it as base class with MediaStreamLivePlay as play class.
 */
public class MediaStreamLive extends MediaStreamLiveAbstract
{
}
