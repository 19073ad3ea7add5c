/*
 * Collects user data values as a parser finds them: a payload type number and string, a name, and
 * hinf entries keyed by type in insertion order. A repeated hinf type replaces the earlier bytes,
 * because put overwrites the key.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user data atom (udta): the hint track information (hinf) values, the SDP payload type (payt) and the name.
 */
public class QTAtomudta extends QTAtom
{
	private int paytType = 0;
	private String paytStr = null;
	private String name = null;
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom ref)
	{
		super(ref);
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
