/*
 * Turns a video codec config into frame size, display size, profile, level and frame rate by
 * dispatching on the codec id. Id 7 is decoded as an AVC decoder configuration record and copied
 * field by field into a MediaCodecInfoVideo. Ids 10 and 11 go to the MPEG-4 Part 2 and MPEG-2
 * decoders, which return their own info objects. Any other id, a null config or a config that
 * fails to decode gives null.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

/**
 * Decodes the codec config of a video codec (FLV codec ids: 7 H.264 AVCC, 10 MPEG-4 Part 2, 11 MPEG-2) to its frame sizes.
 */
public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		switch(codecId)
		{
		case 7:
			H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(codecConfig, 0);
			if (h264Info == null)
				return null;
			MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
			videoInfo.setCodecId(codecId);
			// The raw record is kept alongside the decoded fields.
			videoInfo.setCodecConfig(codecConfig);
			videoInfo.setVideoWidth(h264Info.width);
			videoInfo.setVideoHeight(h264Info.height);
			videoInfo.setDisplayWidth(h264Info.displayWidth);
			videoInfo.setDisplayHeight(h264Info.displayHeight);
			videoInfo.setVideoProfile(h264Info.profileIDC);
			videoInfo.setVideoLevel(h264Info.levelIDC);
			videoInfo.setFrameRate(h264Info.frameRate);
			return videoInfo;
		case 10:
			return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		case 11:
			return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		}
		return null;
	}
}
