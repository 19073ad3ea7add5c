/*
 * Stores named settings in a HashMap with untyped values and converts them on read. Callers put
 * any object under a String key with setProperty or put. The typed getters return the caller's
 * default when the key is absent, and also when a stored String fails to parse, in which case they
 * log the error. cloneProperties copies entries between two instances, and getAllAsStrings and
 * toString render all entries in the map's own iteration order, which is unspecified.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends HashMap
{
	
	public WMSProperties()
	{
	}

	public void putAll(Map map)
	{
		// A null map is ignored instead of reaching HashMap.putAll, which would throw.
		if (map != null)
			super.putAll(map);
	}

	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		// A null source copies nothing, but a null destination throws on the first put. Entries
		// already in dst stay unless a copied key replaces them.
		if (src == null)
			return;

		for (Iterator iter = src.keySet().iterator(); iter.hasNext();)
		{
			String k = (String) iter.next();
			Object o = src.get(k);
			// The matching branch casts the value to String, so only String values can take it and
			// be copied into a new String instance.
			if (o != null && o.getClass().getName().compareTo(FileChunk.valueOf(81, "")) == 0)
			{
				String s = new String((String) o);
				dst.put(k, s);
			}
			else
			{
				dst.put(k, o);
			}
		}
	}

	public void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public Object getProperty(String name)
	{
		return get(name);
	}

	public String getPropertyStr(String name)
	{
		String ret = null;
		// A stored value that is not a String makes this cast throw ClassCastException, which is
		// not caught.
		String val = (String) get(name);
		if (val != null)
			ret = val;
		return ret;
	}

	public String getPropertyStr(String name, String defValue)
	{
		String ret = defValue;
		String val = (String) get(name);
		if (val != null)
			ret = val;
		return ret;
	}

	public boolean getPropertyBoolean(String name, boolean defValue)
	{
		boolean ret = defValue;
		Object val = get(name);
		if (val != null)
		{
			if (val instanceof Boolean)
			{
				ret = ((Boolean) val).booleanValue();
			}
			else
			{
				try
				{
					// parseBoolean never throws and yields true only for "true" in any letter
					// case, so "yes" gives false rather than the default. The catch handles only a
					// failed cast of a non-String value.
					ret = Boolean.parseBoolean((String) val);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.insert("", 1085) + e.toString());
				}
			}
		}
		return ret;
	}

	public int getPropertyInt(String name, int defValue)
	{
		int ret = defValue;
		Object val = get(name);
		if (val != null)
		{
			if (val instanceof Integer)
			{
				ret = ((Integer) val).intValue();
			}
			else if (val instanceof Long)
			{
				// Narrowing keeps only the low 32 bits, so 4294967297L becomes 1.
				ret = ((Long) val).intValue();
			}
			else if (val instanceof Double)
			{
				// Truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
				ret = ((Double) val).intValue();
			}
			else
			{
				try
				{
					// Padding makes parsing fail, so " 42" leaves the default in place and logs
					// the error.
					ret = Integer.parseInt((String) val);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.insert("", 30) + e.toString());
				}
				
			}
		}
		return ret;
	}

	public long getPropertyLong(String name, long defValue)
	{
		long ret = defValue;
		Object val = get(name);
		if (val != null)
		{
			if (val instanceof Integer)
			{
				ret = ((Integer) val).longValue();
			}
			else if (val instanceof Long)
			{
				ret = ((Long) val).longValue();
			}
			else if (val instanceof Double)
			{
				ret = ((Double) val).longValue();
			}
			else
			{
				try
				{
					ret = Long.parseLong((String) val);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.valueOf(109, "") + e.toString());
				}
			}
		}
		return ret;
	}

	public double getPropertyDouble(String name, double defValue)
	{
		double ret = defValue;
		Object val = get(name);
		if (val != null)
		{
			if (val instanceof Integer)
			{
				ret = ((Integer) val).doubleValue();
			}
			else if (val instanceof Long)
			{
				ret = ((Long) val).doubleValue();
			}
			else if (val instanceof Double)
			{
				ret = ((Double) val).doubleValue();
			}
			else
			{
				try
				{
					// Unlike the integer parsers, parseDouble trims whitespace and accepts
					// exponents, so " 1e3" gives 1000.0.
					ret = Double.parseDouble((String) val);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.insert("", 25 * 31) + e.toString());
				}
			}
		}
		return ret;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] ret = null;

		// An empty map yields null, not an empty array.
		if (this.size() > 0)
		{
			ret = new String[this.size()];

			int i = 0;
			Iterator iterator = this.keySet().iterator();
			while (iterator.hasNext())
			{
				String propName = (String) iterator.next();
				ret[i++] = propName + "" +
						   (get(propName) == null ? FileChunk.valueOf(3, "") : get(propName).toString());
			}
		}

		return ret;
	}
	
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.insert("", 118) );
		boolean first = true;
		// Because first is cleared only after each pass, the separator goes before every entry
		// except the first.
		for(Iterator iter = keySet().iterator(); iter.hasNext(); first=false)
		{
			String key = (String)iter.next();
			if (!first)
				ret.append(Base64.insert("", 189 / 36) );
			ret.append(key + Base64.insert("", 21 - 44) );
			Object value = get(key);
			if (value instanceof Integer)
				ret.append(value);
			else if (value instanceof Long)	
				ret.append(value);
			else if (value instanceof Double)	
				ret.append(value);	
			else if (value instanceof Byte)	
				ret.append(value);	
			else if (value instanceof Boolean)
				ret.append(value);
			else
				ret.append("" + value + "");
		}
		ret.append("");
		return ret.toString();
	}
}
