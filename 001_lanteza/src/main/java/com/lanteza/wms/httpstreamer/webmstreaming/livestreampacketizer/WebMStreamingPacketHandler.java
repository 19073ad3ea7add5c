package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * The packet handler of WebM live streaming. Of it the tree uses only its name, as the logger of WebMUtils.getWebMHeader;
 * no class of the tree creates one.
 */
public class WebMStreamingPacketHandler
{
}
