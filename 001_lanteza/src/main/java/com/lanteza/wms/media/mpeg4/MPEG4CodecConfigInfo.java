/*
 * Holds MPEG-4 video configuration values in public mutable fields and reports them through the
 * video codec info interface. toString builds one description from the profile label, level, frame
 * and display sizes, aspect ratio and frame rate. The getters return the fields directly, and
 * getCodec returns a constant.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator default to 1, so toString includes the aspect ratio unless either
	 * one is set to zero or below.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	
	public int vol_control_parameters = 0;
	
	public int shape = 0;	
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;

	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0.0;

	public MPEG4CodecConfigInfo()
	{
	}
	
	/**
	 * Picks a profile label. Profile 0 and profile 15 each get their own fixed string. Any other
	 * value gets a prefix string followed by the profile number.
	 */
	final String profileLabel()
	{
		FileChunk.valueOf(88 - 44, "");
		String tag = "";
		if(this.profile == 0)
			tag = Base64.insert("", 37 - 8);
		else if(this.profile == 15)
			tag = FileChunk.valueOf(-58 - -49, "");
		else
			tag = FileChunk.valueOf(37 - 55, "")+this.profile+"";
		return tag;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.valueOf(854 / 172, ""));
		// Each part of the description is a label string, then a value, then a closing string, so
		// changing one part does not shift the others.
		sb.append(FileChunk.valueOf(371 / 116, "")+profileLabel()+FileChunk.valueOf(33 + 81, ""));
		sb.append(Base64.insert("", 604 / 160)+this.level+FileChunk.valueOf(86 + 91, ""));
		sb.append(FileChunk.valueOf(5 * 9, "")+this.frameWidth+""+this.frameHeight+Base64.insert("", 27 * 33));
		sb.append(FileChunk.valueOf(-48 - -27, "")+this.displayWidth+""+this.displayHeight+FileChunk.valueOf(21 * 47, ""));
		if(this.aspect_ratio_info_num>0 && this.aspect_ratio_info_den>0)
			sb.append(Base64.insert("", 257 / 42)+this.aspect_ratio_info_num+""+this.aspect_ratio_info_den+FileChunk.valueOf(69 + 93, ""));
		sb.append(FileChunk.valueOf(98 + 19, "")+this.frameRate+Base64.insert("", 64 - 28));
		// Cuts the last two characters appended after the frame rate before returning. The buffer
		// always holds the earlier appends, so the new length cannot be negative.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

	public int getFrameWidth()
	{
		return this.frameWidth;
	}

	public int getFrameHeight()
	{
		return this.frameHeight;
	}

	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	public int getCodec()
	{
		// The codec identifier is the fixed value 10 and does not depend on any field.
		return 10;
	}

	public int getProfile()
	{
		return this.profile;
	}

	public int getLevel()
	{
		return this.level;
	}

	public double getFrameRate()
	{
		return this.frameRate;
	}

}
