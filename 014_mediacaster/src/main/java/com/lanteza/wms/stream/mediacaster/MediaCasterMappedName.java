/*
 * Carries a mapped play request as plain public fields; playStart defaults to 0 and playLen to -1.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name has been mapped to the media caster stream name.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
