package com.lanteza.wms.plugin.test.serverlistener;

/**
 * Named as the logger of the WebM demo publisher (TranscoderStreamUtils).
 */
public class ServerListenerWebMDemoPublisher
{
}
