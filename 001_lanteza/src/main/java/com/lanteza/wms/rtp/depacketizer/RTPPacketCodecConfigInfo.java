/*
 * Plain public fields. The numeric fields start at -1, and sps and ppss start at null until
 * assigned.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
	public int profileIDC = -1;
	public int levelIDC = -1;
	public int width = -1;
	public int height = -1;
	public int displayWidth = -1;
	public int displayHeight = -1;
	public double frameRate = -1;
}
