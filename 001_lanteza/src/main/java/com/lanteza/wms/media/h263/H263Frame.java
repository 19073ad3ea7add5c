package com.lanteza.wms.media.h263;

/**
 * What the picture header of an H.263 picture tells: source format, size and FLV frame type (1 key, 2 inter, 3 disposable).
 */
public class H263Frame
{
	public int temporalReference = 0;
	public int sourceFormat = 0;
	public int pictureCodingType = 0;
	public int width = 0;
	public int height = 0;
	public int frameType = 2;

	public String toString()
	{
		return "{H263Frame: sourceFormat:"+sourceFormat+" size:"+width+"x"+height+" pictureCodingType:"+pictureCodingType+" frameType:"+frameType+"}";
	}
}
