/*
 * The member access of an AMF object: lookup by name or by position, typed getters, and puts that
 * keep the insertion order of names.
 */
package com.lanteza.wms.amf;

import java.util.List;

public interface IAMFDataObj
{
	public int size();

	public List getKeys();

	public String getKey(int index);

	public boolean containsKey(String name);

	public AMFData get(String name);

	public AMFData get(int index);

	public String getString(String name);

	public int getInt(String name);

	public double getDouble(String name);

	public AMFDataObj getObject(String name);

	public void put(String name, AMFData data);

	public void put(String name, String value);

	public void put(String name, int value);

	public void put(String name, boolean value);

	public AMFData remove(String name);
}
