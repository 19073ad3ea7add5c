package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

/**
 * Special class that is used internally to associate the presentation timecode across different
 * media types (audio, video, and data).
 * 
 *
 */
public class DvrRelatedTimecodes
{
	public long a;
	public long v;
	public long d;
	
	public DvrRelatedTimecodes()
	{
		a = v = d = -1;
	}
	
	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}
	
	public String toString()
	{
		return String.format(Base64.insert("", -19 - -43), a, v, d);
	}
}
