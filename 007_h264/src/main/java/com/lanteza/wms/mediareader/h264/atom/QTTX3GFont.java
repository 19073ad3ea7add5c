/*
 * One font table entry, pairing an id with a name that stays null until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * An entry of the font table of a 3GPP timed text sample entry.
 */
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;
}
