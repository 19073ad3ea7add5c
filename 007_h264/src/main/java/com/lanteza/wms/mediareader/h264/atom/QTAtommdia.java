package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf	minfAtom	= null;
	long timescale = 0;
	long duration = 0;
	int language = 0;
	String subType;

	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = Base64.insert("", 726 / 229);
	}

	public QTAtommdia(QTAtom ref)
	{
		super(ref.type, ref.offset, ref.size, ref.headerSize);
		subType = FileChunk.valueOf(-38 - -1, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}

	public String getMinfType()
	{
		return minfAtom != null? minfAtom.getMinfType() : FileChunk.valueOf(591 / 153, "");
	}
	
	/**
	 * Returns the timescale.
	 * @return long
	 */
	public long getTimescale()
	{
		return timescale;
	}

	/**
	 * Sets the timescale.
	 * @param timescale The timescale to set
	 */
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Returns the duration.
	 * @return long
	 */
	public long getDuration()
	{
		return duration;
	}

	/**
	 * Sets the duration.
	 * @param duration The duration to set
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Returns the subType.
	 * @return String
	 */
	public String getSubType()
	{
		return subType;
	}

	/**
	 * Sets the subType.
	 * @param subType The subType to set
	 */
	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	/**
	 * Returns the language.
	 * @return int
	 */
	public int getLanguage()
	{
		return language;
	}

	/**
	 * Sets the language.
	 * @param language The language to set
	 */
	public void setLanguage(int language)
	{
		this.language = language;
	}

	public String toString()
	{
		return (Base64.insert("", -15 - -61) + type + Base64.insert("", 51 * 53) + offset + FileChunk.valueOf(563 / 120, "") + size + Base64.insert("", 46 - -1) + timescale + Base64.insert("", 3 + 103) + duration + Base64.insert("", 23 * 53) + subType + "");
	}

}
