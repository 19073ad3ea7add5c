/*
 * Stores named members in the ordered map inherited from AMFDataObj (the members map plus the
 * order list) and reads and writes them in one of two layouts, chosen by the context's isAMF0
 * result. In the isAMF0 layout, a 32-bit count is skipped and name/value pairs run up to an empty
 * name that isObjEnd confirms. In the other layout, an integer header carries a dense count, named
 * pairs run up to an empty name, and dense values follow under the keys "0", "1" and so on.
 * serialize mirrors both layouts, and in each direction the array is registered with, or looked up
 * in, the context.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		super();
		type = 8;
	}

	public AMFDataMixedArray(byte[] data)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte[] data, int pos, int len)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(data, pos, len));
	}

	public AMFDataMixedArray(ByteBuffer dataBuffer)
	{
		super();
		type = 8;
		deserialize(dataBuffer);
	}

	public AMFDataMixedArray(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		super();
		type = 8;
		deserialize(dataBuffer, context);		
	}

	
	@Override
	public void deserialize(ByteBuffer dataBuffer)
	{
		deserialize(dataBuffer, AMFData.createContextDeserialize());
	}
	
	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())		    
			{
				// Registered with the context before any member is parsed, so it takes its place
				// ahead of anything nested inside it.
				context.addObject(this);
				
				dataBuffer.getInt(); // unused count

				// Each pair needs at least a 2-byte name length and a type byte, so fewer than 3
				// remaining bytes ends the loop without an end marker.
				while (dataBuffer.remaining() >= 3)
				{
					String name = null;
					int propLen = BufferUtils.getUnsignedShort(dataBuffer);
					// An empty name ends the array only if isObjEnd confirms the end; otherwise it
					// is stored as a member keyed by the empty string.
					if (propLen == 0 && isObjEnd(dataBuffer, context))
					{
						break;
					}
					
					if (propLen > 0)
					{
						byte[] pBytes = new byte[propLen];
						dataBuffer.get(pBytes);
						name = new String(pBytes, Base64.insert("", 62 + 22));
					}
					else
						name = new String();
	
					AMFData amfType = AMFData.deserializeInnerObject(dataBuffer, context);
					if (amfType != null)
					{
						// A repeated name replaces the value but is appended to order again, so
						// order then lists the name twice.
						members.put(name, amfType);
						order.add(name);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.insert("", 43 - 23));
				}
			}
			else
			{
				int intData = 0;
				// The header may already have been read and stored in the context; clearIntData
				// takes it from there instead of reading the buffer.
				if (context.isIntData())
				{
					intData = context.clearIntData();
				}
				else
				{
					intData = AMF3Utils.deserializeInt(dataBuffer);
				}

				// A clear low bit is only logged; parsing goes on as if the array were written
				// inline.
				if ((intData & 0x01) == 0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.valueOf(-14 - 57, ""));
				}

				// For example, header 7 has its low bit set and gives denseNum 3.
				int denseNum = (intData >> 1); //dense-portion, or array-portion
				String name = null;
				context.addObject(this);
				while (true)
				{					
					name = AMF3Utils.deserializeString(dataBuffer, context);
					if(name.length()==0)
						break;
					AMFData amfType = AMFData.deserializeInnerObject(dataBuffer, context);
					if (amfType != null)
					{
						members.put(name, amfType);
						// Removing and then adding moves a repeated name to the end, so this
						// branch keeps order free of duplicates.
						order.remove(name);
						order.add(name);
					}
				}

				// Stops early if the buffer runs out; with denseNum 3 the keys "0", "1" and "2"
				// are inserted at positions 0 to 2, ahead of the named keys.
				for (int i = 0; i < denseNum && dataBuffer.hasRemaining(); i++)
				{
					AMFData amfType = AMFData.deserializeInnerObject(dataBuffer, context);
					if (amfType != null)
					{
						String key = new String(i + ""); // keys of the dense portion are the index as a string
						members.put(key, amfType);
						order.remove(key);
						order.add(i, key);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Members read before the failure remain; the exception is logged and not rethrown.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.valueOf(-9 - 35, "") + dataBuffer.capacity() + "" + dataBuffer.position() + Base64.insert("", 49 * 15) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		serialize(os, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream os, int requestObjectEncoding)
	{
		serialize(os, AMFData.createContextSerialize(requestObjectEncoding));
	}

	@Override
	public void serialize(DataOutputStream os, AMFDataContextSerialize context)
	{

		try
		{
			if (!context.isAMF0())
			{
				os.write(9);
				// A non-negative ref means the context already knows this array, so only ref<<1
				// with the low bit clear is written; for example, ref 2 writes 4.
				int ref = context.getObjectReference(this);
				if(ref<0)
				{
					List tempOrder = new ArrayList(order);
					int denseNum = 0;//(dense-portion)
					// Counts the keys "0", "1", ... present without a gap; for keys a, 0, 1 and 3,
					// denseNum is 2, and a and 3 remain as named pairs.
					for(int i=0,ii=tempOrder.size() ; i<ii ; i++)
					{
						String keyForIntValue = ""+i;
						if(tempOrder.contains(keyForIntValue))
						{
							tempOrder.remove(keyForIntValue);
							denseNum++;
						}
						else
							break;
					}
					// The header is the dense count shifted left with the low bit set; for
					// example, 2 becomes 5.
					AMF3Utils.serializeInt(os,(denseNum<<1)|0x01);
					for(Iterator iter = tempOrder.iterator() ; iter.hasNext(); )
					{
						String key = (String)iter.next();
						context.writeString(os, key);
						members.get(key).serialize(os,context);
					}					
					// The empty string closes the named part before the dense values, which is
					// where the reader stops its name loop.
					AMF3Utils.serializeZeroLengthString(os);

					// Dense values go out in index order with no keys, matching the reader's loop
					// that rebuilds keys from i.
					for(int i=0 ; i<denseNum ; i++)
					{
						String keyForIntValue = ""+i;
						members.get(keyForIntValue).serialize(os,context);
					}					
				}
				else
				{
					AMF3Utils.serializeInt(os,(ref<<1));
				}
			}
			else
			{
				os.write(8);
				// Tracks the largest key that parses as an integer; the written count is that
				// index plus one, or 0 when no key is numeric, so keys 0, 4 and x give 5.
				boolean isTrueMixedFormat = false;
				int maxIndex = 0;
				Iterator iter = order.iterator();
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					try
					{
						int index = Integer.parseInt(key);
						if (index > maxIndex)
							maxIndex = index;
						isTrueMixedFormat = true;
					}
					catch (Exception e)
					{
						// do nothing; non-index like key
					}
				}
				if (isTrueMixedFormat)
					maxIndex += 1;

				os.writeInt(maxIndex);
				iter = order.iterator();
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					// writeUTF puts a 2-byte length before the key bytes, the same length the
					// reader takes with getUnsignedShort.
					os.writeUTF(key);
					members.get(key).serialize(os, context);
				}

				// A zero-length name followed by byte 9 closes the pairs.
				os.writeShort((short)0);
				os.write(9); // end marker
			}
		}
		catch (Exception e)
		{
			// Bytes written before the failure stay in the stream; the error is logged and not
			// rethrown.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.valueOf(57 * 27, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(Base64.insert("", 1249 / 234));
		int i = 0;
		Iterator iter = order.iterator();
		while (iter.hasNext())
		{
			String name = (String) iter.next();
			AMFData amfType = members.get(name);
			// i counts members already appended, so the separator goes only between members.
			if (i > 0)
				s.append(Base64.insert("", 104 + 75));
			// Types 2, 11, 15 and 34 are joined to their name with one separator, and all other
			// types with another.
			switch (amfType.getType())
			{
			case 2:
			case 11:
			case 15:
			case 34:
				s.append(name + Base64.insert("", 5 * 53) + amfType.toString() + "");
				break;
			default:
				s.append(name + FileChunk.valueOf(3 - -16, "") + amfType.toString());
				break;
			}
			i++;
		}
		s.append("");
		return s.toString();
	}
}
