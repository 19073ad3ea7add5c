/*
 * Holds the values of a track header as a parser sets them, one setter per field. Only the track
 * id, width and height have getters, so they are the only values that can be read back; the flags,
 * times, duration, layer, alternate group and volume are only ever written through setters.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The track header atom (tkhd).
 */
public class QTAtomtkhd extends QTAtom
{
	private int flags = 0;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long trackId = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;

	public QTAtomtkhd(QTAtom ref)
	{
		super(ref);
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
}
