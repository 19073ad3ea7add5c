/*
 * Plain holder for one parsed timed text sample entry: public fields starting at zero or empty,
 * with no reading or checks of its own.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * The 3GPP timed text sample entry (3GPP TS 26.245 5.16): display flags, justification, colours, text box, default style and fonts.
 */
public class QTTX3GData
{
	public int reserved1 = 0;
	public int reserved2 = 0;
	public int dataRefIndex = 0;
	public int displayFlags = 0;
	public int justificationHoriz = 0;
	public int justificationVert = 0;
	public long backgroundColor = 0;
	/** top, left, bottom, right */
	public int[] textBox = new int[4];
	public int startChar = 0;
	public int endChar = 0;
	public int fontId = 0;
	public int faceStyleFlags = 0;
	public int fontSize = 0;
	public long textColor = 0;
	/**
	 * Keyed by font id, so a repeated id replaces the earlier font.
	 */
	public Map<Integer, QTTX3GFont> fonts = new HashMap<Integer, QTTX3GFont>();
}
