/*
 * Base of the AMF value tree. Each subclass holds one value, reports a type constant, and writes
 * or reads itself through a context that keeps reference tables. The convenience serialize and
 * deserialize overloads create a fresh context per call, so references never span two calls.
 * deserializeInnerObject is the shared reader: it takes one marker byte and dispatches to the
 * matching subclass by the context's current encoding.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

public abstract class AMFData
{
	// AMF0 type markers (also the type of the data objects)
	public static final int DATA_TYPE_NUMBER = 0;
	/**
	 * DATA_TYPE_BYTEARRAY and DATA_TYPE_AMF3_XML only tag values in memory; the serializers write
	 * other markers for them.
	 */
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3_SWITCH = 17;
	public static final int DATA_TYPE_BYTEARRAY = 33;
	public static final int DATA_TYPE_AMF3_XML = 34;

	// AMF3 type markers
	public static final int AMF3_UNDEFINED = 0;
	/**
	 * AMF3 marker values, read whenever the context encoding is not 0.
	 */
	public static final int AMF3_NULL = 1;
	public static final int AMF3_FALSE = 2;
	public static final int AMF3_TRUE = 3;
	public static final int AMF3_INTEGER = 4;
	public static final int AMF3_DOUBLE = 5;
	public static final int AMF3_STRING = 6;
	public static final int AMF3_XMLDOC = 7;
	public static final int AMF3_DATE = 8;
	public static final int AMF3_ARRAY = 9;
	public static final int AMF3_OBJECT = 10;
	public static final int AMF3_XML = 11;
	public static final int AMF3_BYTEARRAY = 12;

	/**
	 * Subclass constructors set type; without that it stays DATA_TYPE_UNDEFINED.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public void serialize(DataOutputStream os)
	{
		// Encoding 0 selects AMF0.
		serialize(os, createContextSerialize(0));
	}

	public void serialize(DataOutputStream os, int requestObjectEncoding)
	{
		serialize(os, createContextSerialize(requestObjectEncoding));
	}

	public abstract void serialize(DataOutputStream os, AMFDataContextSerialize context);

	public void deserialize(ByteBuffer dataBuffer)
	{
		deserialize(dataBuffer, createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context);

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int requestObjectEncoding)
	{
		return serialize(createContextSerialize(requestObjectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		serialize(os, context);
		return baos.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True if the data is or holds a value that only AMF3 can carry (a ByteArray)
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// Searches depth first and stops at the first ByteArray. A byte[] AMFDataItem also counts,
		// because its type is DATA_TYPE_BYTEARRAY.
		if (data == null)
			return false;
		if (data instanceof AMFDataByteArray || data.getType() == DATA_TYPE_BYTEARRAY)
			return true;
		if (data instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj) data;
			Iterator iter = obj.members.values().iterator();
			while (iter.hasNext())
			{
				if (triggerAMF3Switch((AMFData) iter.next()))
					return true;
			}
		}
		else if (data instanceof AMFDataArray || data instanceof AMFDataList)
		{
			List items = (List) data.getValue();
			for (int i = 0; i < items.size(); i++)
			{
				if (triggerAMF3Switch((AMFData) items.get(i)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Called after a zero length property name: consumes the object end marker if it follows
	 */
	public static boolean isObjEnd(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		// The marker is peeked by absolute index, so the position moves only when the marker is
		// consumed.
		if (dataBuffer.hasRemaining() && dataBuffer.get(dataBuffer.position()) == DATA_TYPE_OBJECT_END)
		{
			dataBuffer.get();
			return true;
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		if (!dataBuffer.hasRemaining())
			return null;

		// The marker is read as unsigned, so bytes above 127 reach the default case as positive
		// numbers.
		int marker = dataBuffer.get() & 0xff;
		if (context.isAMF0())
		{
			switch (marker)
			{
			// Scalar markers go to AMFDataItem, which reads the payload that follows the marker.
			case DATA_TYPE_NUMBER:
			case DATA_TYPE_BOOLEAN:
			case DATA_TYPE_STRING:
			case DATA_TYPE_NULL:
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_DATE:
			case DATA_TYPE_LONG_STRING:
			case DATA_TYPE_XML:
			case DATA_TYPE_UNSUPPORTED:
				return AMFDataItem.deserializeAMF0(marker, dataBuffer);
			case DATA_TYPE_OBJECT:
				return new AMFDataObj(dataBuffer, context);
			case DATA_TYPE_TYPED_OBJECT:
			{
				AMFDataObj obj = new AMFDataObj();
				// A typed object carries a 2-byte length and a UTF-8 class name before the
				// ordinary object body.
				obj.setClassName(AMFDataItem.readUTF(dataBuffer, dataBuffer.getShort() & 0xffff));
				obj.deserialize(dataBuffer, context);
				return obj;
			}
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(dataBuffer, context);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(dataBuffer, context);
			case DATA_TYPE_REFERENCE:
				// An AMF0 reference is a 2-byte unsigned index into objects registered in read
				// order; a bad index throws IllegalStateException.
				return context.getObject(dataBuffer.getShort() & 0xffff);
			case DATA_TYPE_AMF3_SWITCH:
			{
				// The switch lasts for one value: the AMF3 tables are reset, the value is read,
				// and the previous encoding is restored so the next value is read as AMF0.
				int encoding = context.getObjectEncoding();
				context.switchToAMF3();
				AMFData data = deserializeInnerObject(dataBuffer, context);
				context.setObjectEncoding(encoding);
				return data;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF0 type: " + marker);
				return null;
			}
		}

		switch (marker)
		{
		case AMF3_UNDEFINED:
		case AMF3_NULL:
		case AMF3_FALSE:
		case AMF3_TRUE:
		case AMF3_INTEGER:
		case AMF3_DOUBLE:
		case AMF3_STRING:
		case AMF3_XMLDOC:
		case AMF3_XML:
		case AMF3_DATE:
			return AMFDataItem.deserializeAMF3(marker, dataBuffer, context);
		case AMF3_ARRAY:
		{
			// A U29 low bit of 0 means a reference to an earlier object. Otherwise the U29 is
			// already consumed, so it is handed over through setIntData and the constructor does
			// not read it again.
			int intData = AMF3Utils.deserializeInt(dataBuffer);
			if ((intData & 0x01) == 0)
				return context.getObject(intData >> 1);
			context.setIntData(intData);
			// an empty associative portion makes a dense (strict) array
			if (dataBuffer.hasRemaining() && dataBuffer.get(dataBuffer.position()) == 0x01)
				return new AMFDataArray(dataBuffer, context);
			// The peek leaves the 0x01 byte in place for AMFDataArray to read as the empty name
			// that ends the associative part. Any other byte starts a named entry, so a mixed
			// array is built instead.
			return new AMFDataMixedArray(dataBuffer, context);
		}
		case AMF3_OBJECT:
		{
			int intData = AMF3Utils.deserializeInt(dataBuffer);
			if ((intData & 0x01) == 0)
				return context.getObject(intData >> 1);
			context.setIntData(intData);
			return new AMFDataObj(dataBuffer, context);
		}
		case AMF3_BYTEARRAY:
		{
			int intData = AMF3Utils.deserializeInt(dataBuffer);
			if ((intData & 0x01) == 0)
				return context.getObject(intData >> 1);
			context.setIntData(intData);
			return new AMFDataByteArray(dataBuffer, context);
		}
		default:
			// An unknown marker is logged and gives null, leaving the buffer just past the marker.
			WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF3 type: " + marker);
			return null;
		}
	}
}
