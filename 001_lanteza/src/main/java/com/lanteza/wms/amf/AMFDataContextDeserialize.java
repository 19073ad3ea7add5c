/*
 * Holds per-read state for AMF decoding: the current encoding, separate reference tables for AMF0
 * objects and for AMF3 objects, strings and traits, and a one-slot handoff of a U29 already read
 * by the dispatcher. Each lookup throws IllegalStateException when the index is out of range.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> amf3Objects = new ArrayList<AMFData>();
	private List<String> amf3Strings = new ArrayList<String>();
	private List<AMF3Traits> amf3Traits = new ArrayList<AMF3Traits>();
	private boolean hasIntData = false;
	private int intData = 0;

	public static class AMF3Traits
	{
		public String className = "";
		public boolean externalizable = false;
		public boolean dynamic = false;
		public List<String> names = new ArrayList<String>();
	}

	public boolean isAMF0()
	{
		// Any encoding other than 0 counts as AMF3.
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	/**
	 * An AMF0 to AMF3 switch: the following value is AMF3 with its own reference tables
	 */
	public void switchToAMF3()
	{
		objectEncoding = 3;
		// The AMF0 object table is kept, so AMF0 references after the switch still resolve.
		amf3Objects.clear();
		amf3Strings.clear();
		amf3Traits.clear();
	}

	public void addObject(AMFData data)
	{
		if (isAMF0())
			amf0Objects.add(data);
		else
			amf3Objects.add(data);
	}

	public AMFData getObject(int index)
	{
		// The table is chosen by the current encoding, so the same index names different objects
		// before and after a switch.
		List<AMFData> objects = isAMF0() ? amf0Objects : amf3Objects;
		if (index < 0 || index >= objects.size())
			throw new IllegalStateException("AMF object reference out of range: " + index + "/" + objects.size());
		return objects.get(index);
	}

	public void addString(String str)
	{
		amf3Strings.add(str);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= amf3Strings.size())
			throw new IllegalStateException("AMF3 string reference out of range: " + index + "/" + amf3Strings.size());
		return amf3Strings.get(index);
	}

	public void addTraits(AMF3Traits traits)
	{
		amf3Traits.add(traits);
	}

	public AMF3Traits getTraits(int index)
	{
		if (index < 0 || index >= amf3Traits.size())
			throw new IllegalStateException("AMF3 traits reference out of range: " + index + "/" + amf3Traits.size());
		return amf3Traits.get(index);
	}

	public boolean isIntData()
	{
		return hasIntData;
	}

	public void setIntData(int intData)
	{
		// setIntData and clearIntData must pair up. clearIntData resets the flag, so the next
		// reader takes its U29 from the buffer.
		this.intData = intData;
		this.hasIntData = true;
	}

	public int clearIntData()
	{
		hasIntData = false;
		return intData;
	}
}
