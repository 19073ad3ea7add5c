/*
 * Holds an AMF object as named members in insertion order, and reads or writes it in AMF0 or AMF3
 * as the context selects. The map gives lookup by name, and the order list gives the write order
 * and index access; put and remove keep the two in step. Deserialize registers the object with the
 * context before it reads anything, then fills members through put. Serialize walks the order
 * list.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Member values by name; put never stores null here.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Names in the order they were first put; each name appears once, because put appends only
	 * names the map lacks.
	 */
	protected List<String> order = new ArrayList<String>();
	/**
	 * Taken from AMF3 traits when they carry a non-empty name; written as "" in AMF3 when null.
	 */
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(dataBuffer, context);
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	@Override
	public Object getValue()
	{
		// Returns the live map, so a caller who changes it bypasses the order list.
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public List getKeys()
	{
		// A copy, so the caller may change it without affecting this object.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		// An index out of range gives null rather than an exception.
		return index >= 0 && index < order.size() ? order.get(index) : null;
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = members.get(name);
		// Objects and other non-item members give null, so getInt and getDouble fall back to 0.
		return data instanceof AMFDataItem ? (AMFDataItem) data : null;
	}

	public String getString(String name)
	{
		AMFData data = members.get(name);
		return data == null ? null : data.toString();
	}

	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		// A missing name and a non-item member both give 0, so callers can't tell these apart from
		// a stored 0.
		return item != null ? item.intValue() : 0;
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item != null ? item.doubleValue() : 0;
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataObj ? (AMFDataObj) data : null;
	}

	public void put(String name, AMFData data)
	{
		// Replacing an existing name keeps its original position: put a, put b, then put a again
		// leaves the order [a, b].
		if (!members.containsKey(name))
			order.add(name);
		// null becomes an empty AMFDataItem, so serialize and toString always find a value.
		members.put(name, data == null ? new AMFDataItem() : data);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		// A name that isn't present changes nothing, and the method returns null.
		order.remove(name);
		return members.remove(name);
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			// Registered before members are read, so a member that refers back to this object can
			// resolve it.
			context.addObject(this);
			if (context.isAMF0())
			{
				// Each pass needs a two-byte name length plus at least one more byte; with fewer
				// bytes left the loop stops.
				while (dataBuffer.remaining() >= 3)
				{
					int nameLen = dataBuffer.getShort() & 0xffff;
					// A zero-length name ends the object only when isObjEnd accepts what follows.
					if (nameLen == 0 && isObjEnd(dataBuffer, context))
						break;
					String name = AMFDataItem.readUTF(dataBuffer, nameLen);
					AMFData data = deserializeInnerObject(dataBuffer, context);
					// A member that can't be read stops the loop; the members read so far are
					// kept.
					if (data == null)
						break;
					put(name, data);
				}
				return;
			}

			// Uses the header integer the context already holds if there is one; otherwise it
			// reads the integer here.
			int intData = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(dataBuffer);
			AMFDataContextDeserialize.AMF3Traits traits = null;
			// With bit 0x02 clear the traits are a reference, and intData >> 2 is their index; for
			// example, 0x05 gives index 1.
			if ((intData & 0x02) == 0)
			{
				traits = context.getTraits(intData >> 2);
			}
			else
			{
				traits = new AMFDataContextDeserialize.AMF3Traits();
				traits.externalizable = (intData & 0x04) != 0;
				traits.dynamic = (intData & 0x08) != 0;
				traits.className = AMF3Utils.deserializeString(dataBuffer, context);
				// The bits above the fourth give the sealed member count; for example, 0x23 gives
				// 2 sealed names.
				int sealedCount = intData >> 4;
				for (int i = 0; i < sealedCount; i++)
					traits.names.add(AMF3Utils.deserializeString(dataBuffer, context));
				// The new traits are stored so that later objects can refer to them by index.
				context.addTraits(traits);
			}
			if (traits.className != null && traits.className.length() > 0)
				className = traits.className;
			if (traits.externalizable)
			{
				WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: externalizable AMF3 objects are not supported: " + traits.className);
				// Moving to the limit drops the rest of the buffer, because the length of an
				// externalizable body can't be known here.
				dataBuffer.position(dataBuffer.limit());
				return;
			}
			for (int i = 0; i < traits.names.size(); i++)
				put(traits.names.get(i), deserializeInnerObject(dataBuffer, context));
			if (traits.dynamic)
			{
				while (true)
				{
					String name = AMF3Utils.deserializeString(dataBuffer, context);
					// An empty name ends the dynamic members.
					if (name.length() == 0)
						break;
					put(name, deserializeInnerObject(dataBuffer, context));
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, and the object keeps whatever members were read
			// before the failure.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream os, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				os.write(DATA_TYPE_OBJECT);
				Iterator<String> iter = order.iterator();
				while (iter.hasNext())
				{
					String key = iter.next();
					byte[] nameBytes = key.getBytes(StandardCharsets.UTF_8);
					// The name length is a two-byte count of UTF-8 bytes, not of characters.
					os.writeShort(nameBytes.length);
					os.write(nameBytes);
					members.get(key).serialize(os, context);
				}
				// A zero-length name followed by the end marker closes the AMF0 object.
				os.writeShort(0);
				os.write(DATA_TYPE_OBJECT_END);
				return;
			}

			os.write(AMF3_OBJECT);
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				// For an object already written, the index is shifted left with the low bit clear;
				// reference 3 is written as 6.
				AMF3Utils.serializeInt(os, ref << 1);
				return;
			}
			// inline object, inline traits, dynamic, no sealed members
			AMF3Utils.serializeInt(os, 0x0B);
			context.writeString(os, className == null ? "" : className);
			Iterator<String> iter = order.iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				// Empty names are skipped because an empty name marks the end of the dynamic
				// members.
				if (key.length() == 0)
					continue;
				context.writeString(os, key);
				members.get(key).serialize(os, context);
			}
			AMF3Utils.serializeZeroLengthString(os);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("{");
		int i = 0;
		Iterator<String> iter = order.iterator();
		while (iter.hasNext())
		{
			String name = iter.next();
			AMFData data = members.get(name);
			if (i > 0)
				s.append(", ");
			int t = data.getType();
			// String-like types are quoted, so "5" and 5 look different in the output.
			if (t == DATA_TYPE_STRING || t == DATA_TYPE_LONG_STRING || t == DATA_TYPE_DATE || t == DATA_TYPE_XML)
				s.append(name + ": \"" + data.toString() + "\"");
			else
				s.append(name + ": " + data.toString());
			i++;
		}
		s.append("}");
		return s.toString();
	}
}
