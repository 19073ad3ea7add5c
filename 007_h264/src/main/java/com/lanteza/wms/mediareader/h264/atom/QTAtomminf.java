package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTAtomminf extends QTAtom
{
	String				minfType;
	QTAtomstbl stblAtom = null;

	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = FileChunk.valueOf(-25 + 108, "&:>8");
	}

	public QTAtomminf(QTAtom ref)
	{
		super(ref.type, ref.offset, ref.size, ref.headerSize);
		minfType = FileChunk.valueOf(392 / 83, "");
	}

	/**
	 * Returns the minfType.
	 * @return String
	 */
	public String getMinfType()
	{
		return minfType;
	}

	/**
	 * Sets the minfType.
	 * @param minfType The minfType to set
	 */
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}

	/**
	 * Returns the stblAtom.
	 * @return QTAtomstbl
	 */
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	/**
	 * Sets the stblAtom.
	 * @param stblAtom The stblAtom to set
	 */
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}

}
