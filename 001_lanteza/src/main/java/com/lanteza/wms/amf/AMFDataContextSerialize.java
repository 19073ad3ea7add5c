/*
 * Holds per-write state for AMF encoding: the current encoding, plus AMF3 reference tables for
 * objects and strings that let repeated values be written as short index references.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Objects are matched by identity and strings by equality, so two equal but distinct objects
	 * are both written in full while equal strings share one reference.
	 */
	private Map<AMFData, Integer> objectReferences = new IdentityHashMap<AMFData, Integer>();
	private Map<String, Integer> stringReferences = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		// targetEncoding keeps the constructor's value; setObjectEncoding never changes it.
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// a switch to AMF3 starts new AMF3 reference tables
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objectReferences.clear();
			stringReferences.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Returns the reference index of an object already written, or -1 after adding it to the table
	 */
	public int getObjectReference(AMFData data)
	{
		Integer ref = objectReferences.get(data);
		if (ref != null)
			return ref.intValue();
		// Indexes follow insertion order: the first new object gets 0, the next gets 1.
		objectReferences.put(data, new Integer(objectReferences.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (no marker) as a reference when already written
	 */
	public void writeString(DataOutputStream os, String str) throws IOException
	{
		// Null and empty strings are written as 0x01 and never enter the table.
		if (str == null || str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(os);
			return;
		}
		Integer ref = stringReferences.get(str);
		if (ref != null)
		{
			// The second write of "ab" gives 0x00, index 0; the first write gave 0x05 then the two
			// bytes.
			AMF3Utils.serializeInt(os, ref.intValue() << 1);
			return;
		}
		stringReferences.put(str, new Integer(stringReferences.size()));
		byte[] bytes = str.getBytes("UTF-8");
		AMF3Utils.serializeInt(os, (bytes.length << 1) | 0x01);
		os.write(bytes);
	}
}
