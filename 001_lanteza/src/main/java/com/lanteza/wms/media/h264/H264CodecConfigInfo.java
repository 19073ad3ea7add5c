/*
 * Plain record of values decoded from an SPS; toString prints profile and level by name through
 * H264Utils.
 */
package com.lanteza.wms.media.h264;

/**
 * What the sequence parameter set of an AVCDecoderConfigurationRecord tells (ISO/IEC 14496-10 7.3.2.1, 14496-15 5.2.4.1).
 */
public class H264CodecConfigInfo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;
	/**
	 * Size in bytes of each NAL unit's length prefix, 4 unless a decoder sets another.
	 */
	public int nalUnitLen = 4;

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:"+H264Utils.profileIDCToString(profileIDC)+" level:"+H264Utils.levelIDCToString(levelIDC)+" frameSize:"+width+"x"+height+" displaySize:"+displayWidth+"x"+displayHeight+" frameRate:"+frameRate+" nalUnitLen:"+nalUnitLen+"}";
	}
}
