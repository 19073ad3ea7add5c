/*
 * Holds the video parameters parsed from an MPEG-2 sequence header and its extension.
 * MPEG2Utils.decodeConfigBytes fills the fields, and callers read them through the
 * ICodecConfigInfoVideo getters. getCodec always reports codec id 11, and toString joins the
 * fields into one line of text.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	/**
	 * aspect_num and aspect_den stay 0 unless the aspect code maps to a table entry, and then
	 * display width is derived from them.
	 */
	public int aspect_den = 0;
	public int escx = 0;

	
	/**
	 * This is the raw 4-bit code from the header. frameRate stays 0.0 unless the code maps to a
	 * table row with a positive denominator.
	 */
	public int frame_rate_index = 0;
	public double frameRate = 0.0;
	
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * The display size starts equal to the frame size. The width is recomputed from the height
	 * when a positive aspect ratio is known.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public int getCodec()
	{
		return 11;
	}
	

	public double getFrameRate()
	{
		return frameRate;
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.insert("", 1087 / 229));
		buff.append(FileChunk.valueOf(39 - -31, "")+profile+Base64.insert("", -34 - -55));
		buff.append(Base64.insert("", 35 + 30)+level+FileChunk.valueOf(25 - -60, ""));
		buff.append(Base64.insert("", -12 + 63)+progressive+FileChunk.valueOf(57 * 27, ""));
		buff.append(FileChunk.valueOf(88 + 120, "")+frameWidth+""+frameHeight+Base64.insert("", -52 - -16));
		buff.append(Base64.insert("", 655 / 204)+displayWidth+""+displayHeight+Base64.insert("", 13 * 31));
		buff.append(Base64.insert("", 57 * 37)+aspect_num+""+aspect_den+FileChunk.valueOf(23 * 29, ""));
		buff.append(Base64.insert("", 38 - -51)+frameRate+Base64.insert("", 59 + 91));
		
		// The built text must be at least two characters long here, because setLength throws on a
		// negative length.
		buff.setLength(buff.length()-2);
		
		buff.append("");
		
		return buff.toString();
	}

}
