/*
 * Typed atom built from an existing atom ref; it adds no fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The mfhd atom; QTUtils reads what it holds into the track or fragment data.
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom ref)
	{
		super(ref);
	}
}
