/*
 * Plain holder of onMetaData values, with public fields and no behavior. Text fields start as null
 * and numeric fields start as 0, so an unset number cannot be told apart from a real zero.
 */
package com.lanteza.util;

/**
 * The common values of an onMetaData event
 */
public class OnMetadataBasic
{
	public String author = null;
	public String copyright = null;
	public String description = null;
	public String keywords = null;
	public String rating = null;
	public String title = null;
	public String presetname = null;
	public String creationdate = null;
	public String videodevice = null;
	/**
	 * Every numeric value is held as a double, including sizes, levels and counts.
	 */
	public double framerate = 0;
	public double width = 0;
	public double height = 0;
	public double displayWidth = 0;
	public double displayHeight = 0;
	public double frameWidth = 0;
	public double frameHeight = 0;
	public String videocodecid = null;
	public double videodatarate = 0;
	public double avclevel = 0;
	public double avcprofile = 0;
	public double videokeyframe_frequency = 0;
	public String audiodevice = null;
	public double audiosamplerate = 0;
	public double audiochannels = 0;
	public double audioinputvolume = 0;
	public String audiocodecid = null;
	public double audiodatarate = 0;
}
