/*
 * Scalar AMF value (number, boolean, string, date, XML, null, undefined or raw bytes) held as a
 * Java object with a type tag. Static readers decode the payload after an AMF0 or AMF3 marker,
 * serialize writes the format of the context's encoding, and the typed accessors convert between
 * number, boolean, date and string forms without throwing.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	/**
	 * A number may be an Integer, Long or Double, and its Java class decides which AMF3 form
	 * serializeAMF3 picks.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(int value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = new Integer(value);
	}

	public AMFDataItem(long value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = new Long(value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(String value)
	{
		// A null string makes a null-typed item rather than a string item with no value; the Date
		// and byte[] constructors do the same.
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(Date value)
	{
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	public AMFDataItem(byte[] value)
	{
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
		this.value = value;
	}

	/**
	 * Lets the readers set type and value together, including DATA_TYPE_LONG_STRING and
	 * DATA_TYPE_XML, which no public constructor produces.
	 */
	private AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		// A date converts to milliseconds since the epoch.
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String) value).trim());
			}
			catch (Exception e)
			{
			}
		}
		// Unparsable text falls through to 0, as do null and byte arrays.
		return 0;
	}

	public long longValue()
	{
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof String)
		{
			try
			{
				// An exact long parse is tried first, so large integers keep full precision; "2.5"
				// fails here and becomes 2 through doubleValue.
				return Long.parseLong(((String) value).trim());
			}
			catch (Exception e)
			{
			}
		}
		return (long) doubleValue();
	}

	public int intValue()
	{
		// Narrowing keeps the low bits, so 2^32+5 gives 5.
		return (int) longValue();
	}

	public short shortValue()
	{
		return (short) longValue();
	}

	public byte byteValue()
	{
		return (byte) longValue();
	}

	public float floatValue()
	{
		return (float) doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		// Any non-zero number is true. Text must be "true" in any case, so "1" gives false.
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String) value).trim());
		return false;
	}

	static String readUTF(ByteBuffer dataBuffer, int len)
	{
		// The length is checked before allocating, so a negative or oversized length throws
		// BufferUnderflowException.
		if (len < 0 || len > dataBuffer.remaining())
			throw new BufferUnderflowException();
		byte[] bytes = new byte[len];
		dataBuffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static AMFDataItem deserializeAMF0(int marker, ByteBuffer dataBuffer)
	{
		switch (marker)
		{
		case DATA_TYPE_NUMBER:
			return new AMFDataItem(DATA_TYPE_NUMBER, new Double(dataBuffer.getDouble()));
		case DATA_TYPE_BOOLEAN:
			return new AMFDataItem(DATA_TYPE_BOOLEAN, Boolean.valueOf(dataBuffer.get() != 0));
		case DATA_TYPE_STRING:
			// A short string has a 2-byte unsigned length, while long strings and XML have a
			// 4-byte length.
			return new AMFDataItem(DATA_TYPE_STRING, readUTF(dataBuffer, dataBuffer.getShort() & 0xffff));
		case DATA_TYPE_LONG_STRING:
			return new AMFDataItem(DATA_TYPE_LONG_STRING, readUTF(dataBuffer, dataBuffer.getInt()));
		case DATA_TYPE_XML:
			return new AMFDataItem(DATA_TYPE_XML, readUTF(dataBuffer, dataBuffer.getInt()));
		case DATA_TYPE_DATE:
		{
			double millis = dataBuffer.getDouble();
			dataBuffer.getShort(); // time zone, not used
			// The long cast drops any fractional milliseconds.
			return new AMFDataItem(DATA_TYPE_DATE, new Date((long) millis));
		}
		case DATA_TYPE_NULL:
			return new AMFDataItem(DATA_TYPE_NULL, null);
		default:
			// Undefined, unsupported and any other marker all give an undefined item.
			return new AMFDataItem(DATA_TYPE_UNDEFINED, null);
		}
	}

	static AMFData deserializeAMF3(int marker, ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		switch (marker)
		{
		case AMF3_NULL:
			return new AMFDataItem(DATA_TYPE_NULL, null);
		case AMF3_FALSE:
			return new AMFDataItem(DATA_TYPE_BOOLEAN, Boolean.FALSE);
		case AMF3_TRUE:
			return new AMFDataItem(DATA_TYPE_BOOLEAN, Boolean.TRUE);
		case AMF3_INTEGER:
			// AMF3 integers are sign-extended from 29 bits.
			return new AMFDataItem(DATA_TYPE_NUMBER, new Integer(AMF3Utils.deserializeSignedInt(dataBuffer)));
		case AMF3_DOUBLE:
			return new AMFDataItem(DATA_TYPE_NUMBER, new Double(dataBuffer.getDouble()));
		case AMF3_STRING:
			return new AMFDataItem(DATA_TYPE_STRING, AMF3Utils.deserializeString(dataBuffer, context));
		case AMF3_XMLDOC:
		case AMF3_XML:
		{
			int intData = AMF3Utils.deserializeInt(dataBuffer);
			// XML and dates may be references to earlier objects. Inline ones are added to the
			// object table so that later references resolve.
			if ((intData & 0x01) == 0)
				return context.getObject(intData >> 1);
			// Both AMF3 XML markers give a DATA_TYPE_AMF3_XML item.
			AMFDataItem item = new AMFDataItem(DATA_TYPE_AMF3_XML, readUTF(dataBuffer, intData >> 1));
			context.addObject(item);
			return item;
		}
		case AMF3_DATE:
		{
			int intData = AMF3Utils.deserializeInt(dataBuffer);
			if ((intData & 0x01) == 0)
				return context.getObject(intData >> 1);
			// An inline date has U29 0x01 with no length, followed by a double of milliseconds.
			AMFDataItem item = new AMFDataItem(DATA_TYPE_DATE, new Date((long) dataBuffer.getDouble()));
			context.addObject(item);
			return item;
		}
		default:
			return new AMFDataItem(DATA_TYPE_UNDEFINED, null);
		}
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		// Reads a whole value, marker included, and copies it into this item. A ByteArray keeps
		// its bytes, while objects, arrays or a null result leave the item undefined.
		AMFData data = deserializeInnerObject(dataBuffer, context);
		if (data instanceof AMFDataItem)
		{
			this.type = data.type;
			this.value = ((AMFDataItem) data).value;
		}
		else if (data instanceof AMFDataByteArray)
		{
			this.type = DATA_TYPE_BYTEARRAY;
			this.value = ((AMFDataByteArray) data).getValue();
		}
		else
		{
			this.type = DATA_TYPE_UNDEFINED;
			this.value = null;
		}
	}

	@Override
	public void serialize(DataOutputStream os, AMFDataContextSerialize context)
	{
		try
		{
			if (type == DATA_TYPE_BYTEARRAY)
			{
				// Each write wraps the bytes in a new AMFDataByteArray, so the identity table
				// never matches an earlier write and the bytes always go inline.
				new AMFDataByteArray((byte[]) value).serialize(os, context);
				return;
			}
			if (context.isAMF0())
				serializeAMF0(os);
			else
				serializeAMF3(os, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream os) throws Exception
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			os.write(DATA_TYPE_NUMBER);
			os.writeDouble(doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			os.write(DATA_TYPE_BOOLEAN);
			os.write(booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
		{
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			// Past 65535 UTF-8 bytes, a plain string is written as a long string with a 4-byte
			// length; for example, 70000 bytes gives marker 12.
			if (bytes.length > 0xffff || type == DATA_TYPE_LONG_STRING)
			{
				os.write(DATA_TYPE_LONG_STRING);
				os.writeInt(bytes.length);
			}
			else
			{
				os.write(DATA_TYPE_STRING);
				os.writeShort(bytes.length);
			}
			os.write(bytes);
			break;
		}
		case DATA_TYPE_XML:
		// In an AMF0 context, AMF3 XML values are written as AMF0 XML.
		case DATA_TYPE_AMF3_XML:
		{
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			os.write(DATA_TYPE_XML);
			os.writeInt(bytes.length);
			os.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
			os.write(DATA_TYPE_DATE);
			os.writeDouble(((Date) value).getTime());
			// The time zone is written as 0, and the reader ignores it.
			os.writeShort(0);
			break;
		case DATA_TYPE_UNDEFINED:
			os.write(DATA_TYPE_UNDEFINED);
			break;
		default:
			// Null and any other type write the null marker.
			os.write(DATA_TYPE_NULL);
			break;
		}
	}

	private void serializeAMF3(DataOutputStream os, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			// Only Integer, Short and Byte values within the 29-bit range use the integer form, so
			// Integer 300 gives 0x04 0x82 0x2C. A Long or Double, even 1, is written as a double.
			if ((value instanceof Integer || value instanceof Short || value instanceof Byte) && intValue() >= AMF3Utils.INT_MIN && intValue() <= AMF3Utils.INT_MAX)
			{
				os.write(AMF3_INTEGER);
				AMF3Utils.serializeInt(os, intValue());
			}
			else
			{
				os.write(AMF3_DOUBLE);
				os.writeDouble(doubleValue());
			}
			break;
		case DATA_TYPE_BOOLEAN:
			os.write(booleanValue() ? AMF3_TRUE : AMF3_FALSE);
			break;
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
			os.write(AMF3_STRING);
			context.writeString(os, (String) value);
			break;
		case DATA_TYPE_XML:
		case DATA_TYPE_AMF3_XML:
		{
			os.write(type == DATA_TYPE_XML ? AMF3_XMLDOC : AMF3_XML);
			// XML is registered for references, so writing the same item again gives U29 index<<1.
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(os, ref << 1);
				break;
			}
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			AMF3Utils.serializeInt(os, (bytes.length << 1) | 0x01);
			os.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
		{
			os.write(AMF3_DATE);
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(os, ref << 1);
				break;
			}
			// 0x01 marks an inline date and carries no length in its upper bits.
			AMF3Utils.serializeInt(os, 0x01);
			os.writeDouble(((Date) value).getTime());
			break;
		}
		case DATA_TYPE_UNDEFINED:
			os.write(AMF3_UNDEFINED);
			break;
		default:
			os.write(AMF3_NULL);
			break;
		}
	}

	@Override
	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED ? "undefined" : "null";
		if (value instanceof byte[])
			return "byte[" + ((byte[]) value).length + "]";
		return value.toString();
	}
}
