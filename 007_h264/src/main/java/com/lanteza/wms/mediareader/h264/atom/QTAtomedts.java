/*
 * Typed atom built from an existing atom ref; it adds no fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The edts atom; QTUtils reads what it holds into the track or fragment data.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom ref)
	{
		super(ref);
	}
}
