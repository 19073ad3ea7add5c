/*
 * Holds bytes and reads or writes them as the AMF3 ByteArray form: a U29 of (length<<1)|1 followed
 * by the raw bytes, or a U29 reference.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * AMF3 ByteArray; in an AMF0 context it is written after an AMF3 switch marker
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = new byte[0];

	public AMFDataByteArray()
	{
		type = DATA_TYPE_BYTEARRAY;
	}

	public AMFDataByteArray(byte[] data)
	{
		type = DATA_TYPE_BYTEARRAY;
		// Null becomes an empty array, so data.length is always defined.
		this.data = data == null ? new byte[0] : data;
	}

	public AMFDataByteArray(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_BYTEARRAY;
		deserialize(dataBuffer, context);
	}

	@Override
	public Object getValue()
	{
		return data;
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		int intData = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(dataBuffer);
		// The length is checked against the remaining bytes before allocating, so a bad length
		// throws BufferUnderflowException.
		if ((intData >> 1) > dataBuffer.remaining())
			throw new BufferUnderflowException();
		data = new byte[intData >> 1];
		dataBuffer.get(data);
		context.addObject(this);
	}

	@Override
	public void serialize(DataOutputStream os, AMFDataContextSerialize context)
	{
		try
		{
			boolean switched = false;
			if (context.isAMF0())
			{
				os.write(DATA_TYPE_AMF3_SWITCH);
				// Switching to encoding 3 clears the reference tables, so the lookup below always
				// misses and the bytes go inline; encoding 0 is restored afterward.
				context.setObjectEncoding(3);
				switched = true;
			}
			os.write(AMF3_BYTEARRAY);
			int ref = context.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(os, ref << 1);
			else
			{
				// Five bytes give U29 0x0B, then the bytes.
				AMF3Utils.serializeInt(os, (data.length << 1) | 0x01);
				os.write(data);
			}
			if (switched)
				context.setObjectEncoding(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "byte[" + data.length + "]";
	}
}
