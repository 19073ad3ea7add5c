package com.lanteza.wms.mediareader.h264.atom;

/**
 * The traf atom; QTUtils reads what it holds into the track or fragment data.
 */
public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom ref)
	{
		super(ref);
	}
}
