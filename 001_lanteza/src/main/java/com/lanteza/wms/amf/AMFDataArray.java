/*
 * Dense AMF array that keeps a list of values in order. AMF0 form is a count then the items; AMF3
 * form is a U29 count, an empty associative part, then the items.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(dataBuffer, context);
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		// Null is stored as a null-typed AMFDataItem, so items never contains null.
		items.add(data == null ? new AMFDataItem() : data);
	}

	public AMFData remove(int index)
	{
		// An out-of-range index returns null instead of throwing.
		return index >= 0 && index < items.size() ? items.remove(index) : null;
	}

	public AMFData get(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			int count = 0;
			if (context.isAMF0())
			{
				// The array registers itself before reading its items, so references inside it see
				// indexes in read order.
				context.addObject(this);
				count = dataBuffer.getInt();
			}
			else
			{
				// If deserializeInnerObject already consumed the U29, it is taken from the
				// context; for example, 0x07 means 3 items.
				int intData = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(dataBuffer);
				count = intData >> 1;
				context.addObject(this);
				// associative portion (empty for a strict array)
				while (true)
				{
					// Named entries are read only to move the buffer past them, and their values
					// are not kept; the empty name ends this part.
					String name = AMF3Utils.deserializeString(dataBuffer, context);
					if (name.length() == 0)
						break;
					deserializeInnerObject(dataBuffer, context);
				}
			}
			// Reading stops early when the buffer runs out, leaving a shorter list.
			for (int i = 0; i < count && dataBuffer.hasRemaining(); i++)
				add(deserializeInnerObject(dataBuffer, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream os, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// AMF0 form is marker 10, a 4-byte count, then the items; nothing is registered
				// for references.
				os.write(DATA_TYPE_ARRAY);
				os.writeInt(items.size());
			}
			else
			{
				os.write(AMF3_ARRAY);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					// An array already written in this context is sent as its U29 index shifted
					// left, with low bit 0.
					AMF3Utils.serializeInt(os, ref << 1);
					return;
				}
				// Three items give U29 0x07, followed by 0x01 for the empty associative part.
				AMF3Utils.serializeInt(os, (items.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(os);
			}
			for (int i = 0; i < items.size(); i++)
				items.get(i).serialize(os, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("[");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				s.append(", ");
			AMFData data = items.get(i);
			int t = data.getType();
			// Strings, dates and XML are shown in quotes.
			if (t == DATA_TYPE_STRING || t == DATA_TYPE_LONG_STRING || t == DATA_TYPE_DATE || t == DATA_TYPE_XML)
				s.append("\"" + data.toString() + "\"");
			else
				s.append(data.toString());
		}
		s.append("]");
		return s.toString();
	}
}
