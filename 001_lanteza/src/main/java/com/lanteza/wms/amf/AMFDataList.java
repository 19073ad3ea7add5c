/*
 * Holds an ordered sequence of AMFData values and converts it to and from bytes with no count or
 * terminator: deserialize reads values back to back until the buffer is exhausted, and serialize
 * writes each item in turn. The typed add and set overloads wrap plain Java values in new
 * AMFDataItem objects, and the typed getters unwrap them, giving null, 0 or false for an index
 * past the end. A shared context carries the object encoding between items, and both directions
 * reset it to 0 after every item, so an encoding switch applies to one value only.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Raw list whose elements every accessor casts back to AMFData; add(AMFData) accepts null, and
	 * getType reports such a slot as -1.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		// Every constructor sets the inherited type field to 10 before anything else runs, so
		// getType() already holds while the parsing constructors read the items.
		type = 10;
	}

	public AMFDataList(byte[] data)
	{
		type = 10;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] data, int pos, int len)
	{
		type = 10;
		// Only the len bytes from pos are visible, because the wrapped buffer's limit is pos+len;
		// for example, pos 4 and len 10 parse bytes 4 to 13.
		deserialize(ByteBuffer.wrap(data, pos, len));
	}

	public AMFDataList(ByteBuffer dataBuffer)
	{
		type = 10;
		deserialize(dataBuffer);
	}

	public AMFDataList(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		type = 10;
		// Shares the caller's context, so whatever state earlier values left in it is visible
		// while these items are read.
		deserialize(dataBuffer, context);		
	}

	public AMFData remove(int index)
	{
		// An index at or past size returns null instead of throwing; a negative index still
		// reaches List.remove and throws IndexOutOfBoundsException.
		if (index < items.size())
			return (AMFData) items.remove(index);
		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData amfData)
	{
		items.add(amfData);
	}

	public void add(String sVal)
	{
		items.add(new AMFDataItem(sVal));
	}

	public void add(double val)
	{
		items.add(new AMFDataItem(val));
	}

	public void add(int val)
	{
		items.add(new AMFDataItem(val));
	}

	public void add(long val)
	{
		items.add(new AMFDataItem(val));
	}

	public void add(Date val)
	{
		items.add(new AMFDataItem(val));
	}

	public void add(boolean val)
	{
		items.add(new AMFDataItem(val));
	}

	/**
	 * Each index overload inserts at that position and shifts later items right; an index greater
	 * than size throws.
	 */
	public void add(int index, AMFData amfData)
	{
		items.add(index, amfData);
	}

	public void add(int index, String sVal)
	{
		items.add(index, new AMFDataItem(sVal));
	}

	public void add(int index, double val)
	{
		items.add(index, new AMFDataItem(val));
	}

	public void add(int index, int val)
	{
		items.add(index, new AMFDataItem(val));
	}

	public void add(int index, long val)
	{
		items.add(index, new AMFDataItem(val));
	}

	public void add(int index, Date val)
	{
		items.add(index, new AMFDataItem(val));
	}

	public void add(int index, boolean val)
	{
		items.add(index, new AMFDataItem(val));
	}
	
	/**
	 * Replaces in place with no bounds guard, so unlike get and remove an index equal to size
	 * throws IndexOutOfBoundsException.
	 */
	public void set(int index, AMFData amfData)
	{
		items.set(index, amfData);
	}

	public void set(int index, String sVal)
	{
		items.set(index, new AMFDataItem(sVal));
	}

	public void set(int index, double val)
	{
		items.set(index, new AMFDataItem(val));
	}

	public void set(int index, int val)
	{
		items.set(index, new AMFDataItem(val));
	}

	public void set(int index, long val)
	{
		items.set(index, new AMFDataItem(val));
	}

	public void set(int index, Date val)
	{
		items.set(index, new AMFDataItem(val));
	}

	public void set(int index, boolean val)
	{
		items.set(index, new AMFDataItem(val));
	}
	public int getType(int index)
	{
		try
		{
			// An index past the end and a null slot both give -1; a negative index throws inside
			// the try, is logged, and also gives -1.
			if (index >= items.size())
				return -1;
			AMFData item = (AMFData) items.get(index);
			return item == null ? -1 : item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", 7 * 59) + e.toString());
			e.printStackTrace();
			return -1;
		}
	}
	
	public AMFData get(int index)
	{
		try
		{
			// A negative index reaches List.get and throws; the catch logs it with a stack trace
			// and returns null.
			if (index >= items.size())
				return null;
			AMFData item = (AMFData) items.get(index);
			return item;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.valueOf(1133 / 178, "") + e.toString());
			e.printStackTrace();
			return null;
		}
	}

	public String getString(int index)
	{
		// The typed getters cast to AMFDataItem, so a list or object stored at that index raises a
		// ClassCastException, which is not caught here.
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.toString() : null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.longValue() : 0;
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.doubleValue() : 0;
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.floatValue() : 0;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.shortValue() : 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.byteValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.booleanValue() : false;
	}

	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		// The value is returned only when the item's type is 11, and it is cast to Date; any other
		// type, or a missing item, gives null.
		return (Date) (item != null ? item.getType() == 11 ? item.getValue() : null : null);
	}

	public AMFDataObj getObject(int index)
	{
		// Cast without a type check, so an element that is not an AMFDataObj throws
		// ClassCastException.
		AMFDataObj item = (AMFDataObj) get(index);
		return item;
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer)
	{
		// Builds a fresh context for each call, so no state carries over from other values.
		deserialize(dataBuffer, AMFData.createContextDeserialize());
	}
	
	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			// With no length prefix, items are read up to the limit, so the caller must bound the
			// buffer to exactly this list.
			while (dataBuffer.hasRemaining())
			{
				AMFData amfType = AMFData.deserializeInnerObject(dataBuffer, context);
				// A null result is logged and skipped, so the list can end up shorter than the
				// number of encoded values.
				if (amfType != null)
					items.add(amfType);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", -11 - -20));
				// Reset after every item so an encoding switch made while reading one value does
				// not carry into the next.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Any exception stops parsing; items read so far stay in the list, and the logged
			// position shows where it failed.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.valueOf(38 + 102, "") + dataBuffer.position() + "" + dataBuffer.limit() + FileChunk.valueOf(8 - 5, "") + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				// array() returns the whole backing array, not only the window being parsed, and
				// throws for a buffer without an accessible array.
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.valueOf(30 + 101, "") + DebugUtils.formatBytes(dataBuffer.array()) + Base64.insert("", 586 / 168));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		serialize(os, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream os, int requestObjectEncoding)
	{
		serialize(os,AMFData.createContextSerialize(requestObjectEncoding),null);
	}
	@Override
	public void serialize(DataOutputStream os, AMFDataContextSerialize context)
	{
		serialize(os, context,null);
	}

	public void serialize(DataOutputStream os, AMFDataContextSerialize context,byte[] headerPadding)
	{
		try
		{
			// headerPadding is written verbatim before the first item; null writes nothing.
			if (headerPadding != null)
				os.write(headerPadding);

			// Read once, before the loop; it sets the encoding an item may be switched into.
			int amf3RequestEncoding = context.getTargetEncoding();
			int len = items.size();
			for (int i = 0; i < len; i++)
			{
				Object item = items.get(i);
				AMFData amfData = (AMFData) item;
				// A marker is written only when the current encoding is below the target and
				// triggerAMF3Switch accepts the item; with target 3, current 0 and an accepted
				// item, 17 is written, then the item is serialized under encoding 3.
				if (context.getObjectEncoding() < amf3RequestEncoding&&triggerAMF3Switch(amfData))
				{
					// marker that switches the following value to AMF3
					os.write(17);
					context.setObjectEncoding(amf3RequestEncoding);
				}
				amfData.serialize(os, context);
				// Resetting to 0 after each item makes every item check for the switch on its own.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// An I/O error or a failing element ends the loop; bytes already written stay in the
			// stream.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", -20 + 87) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int replyEncoding)
	{
		return serialize(AMFData.createContextSerialize(replyEncoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context,null);
	}
	public byte[] serialize(AMFDataContextSerialize context, byte[] headerPadding)
	{
		// Output is collected in memory; because the stream overload catches its own errors, a
		// failure returns only the bytes written up to that point.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		serialize(os, context, headerPadding);
		return baos.toByteArray();
	}

	@Override
	public Object getValue()
	{
		// Returns the backing list itself, so changes made through it change this object.
		return items;
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(Base64.insert("", 41 * 25));
		int i = 0;
		int len = items.size();
		for (i = 0; i < len; i++)
		{
			Object item = items.get(i);
			AMFData amfData = (AMFData) item;
			// Items of type 3 get a different label from all others; each line is the index, the
			// label, the item's text and a newline.
			if (amfData.getType() == 3)
				s.append("" + i + FileChunk.valueOf(39 * 45, "") + amfData.toString() + "\n");
			else
				s.append("" + i + Base64.insert("", 313 / 62) + amfData.toString() + "\n");
		}
		return s.toString();
	}
}
