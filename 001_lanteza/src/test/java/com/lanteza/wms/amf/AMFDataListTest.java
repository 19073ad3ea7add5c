/*
 * Round-trips AMF messages through serialize and the byte-array constructor. In AMF0 it covers a
 * command with nested objects, an array and a date, a valueless item, a long string, a cut-short
 * strict array, an ECMA array's written form and an object reference. It also covers AMF3 output
 * with its switch marker, string and object references, and a mixed array. Whole messages are
 * decoded by AMFDataList. Single AMF3 values are decoded by AMFData.deserializeInnerObject, with a
 * context set to encoding 3.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	@Test
	public void amf0CommandRoundTrip()
	{
		AMFDataObj props = new AMFDataObj();
		props.put("app", "live");
		// Stored as a double (3.0) and read back as an int through getInt.
		props.put("objectEncoding", new AMFDataItem(3.0));
		props.put("fpad", false);
		AMFDataObj meta = new AMFDataObj();
		meta.put("width", 640);
		meta.put("when", new AMFDataItem(new Date(1234567890123L)));
		AMFDataArray tracks = new AMFDataArray();
		tracks.add(new AMFDataItem("video"));
		tracks.add(new AMFDataItem(2));
		meta.put("tracks", tracks);
		// 70000 chars do not fit a 16-bit length (at most 65535), so the string must take the
		// long-string form checked below.
		char[] big = new char[70000];
		Arrays.fill(big, 'x');

		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(props);
		list.add(meta);
		// An item with no value goes out as AMF0 null, so its type reads back as 5.
		list.add(new AMFDataItem());
		list.add(new String(big));
		byte[] bytes = list.serialize();

		assertEquals(2, bytes[0]); // AMF0 string marker
		AMFDataList back = new AMFDataList(bytes);
		assertEquals(6, back.size());
		assertEquals("connect", back.getString(0));
		// The number 1.0 comes back and getInt narrows it to 1.
		assertEquals(1, back.getInt(1));
		AMFDataObj props2 = back.getObject(2);
		assertEquals("live", props2.getString("app"));
		assertEquals(3, props2.getInt("objectEncoding"));
		assertFalse(((AMFDataItem) props2.get("fpad")).booleanValue());
		// Keys come back in insertion order, not hash order.
		assertEquals(Arrays.asList("app", "objectEncoding", "fpad"), props2.getKeys());
		AMFDataObj meta2 = back.getObject(3);
		assertEquals(640, meta2.getInt("width"));
		// The date keeps its milliseconds through the round trip.
		assertEquals(new Date(1234567890123L), meta2.get("when").getValue());
		AMFDataArray tracks2 = (AMFDataArray) meta2.get("tracks");
		assertEquals("video", tracks2.get(0).toString());
		assertEquals(2, ((AMFDataItem) tracks2.get(1)).intValue());
		assertEquals(5, back.getType(4));
		assertEquals(12, back.getType(5)); // long string
		assertEquals(70000, back.getString(5).length());
	}

	@Test
	public void amf0ArrayCutShortKeepsOnlyTheValuesItHolds()
	{
		// a strict array that declares three values, of which the message holds one
		byte[] bytes = {10, 0, 0, 0, 3, 0, 0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0};
		// The array declares three values but the buffer ends after one. Reading stops at the end
		// of the buffer and keeps only what was there, and the constructor does not fail.
		AMFDataArray array = (AMFDataArray) new AMFDataList(bytes).get(0);
		assertEquals(1, array.size());
		assertEquals(1, ((AMFDataItem) array.get(0)).intValue());
	}

	@Test
	public void amf0MixedArrayWritten()
	{
		// reading an AMF0 ECMA array back stops at its hidden key charset name; the writing side:
		AMFDataMixedArray meta = new AMFDataMixedArray();
		meta.put("duration", new AMFDataItem(10.5));
		byte[] bytes = meta.serialize();
		assertEquals(8, bytes[0]);
		assertEquals(0, ByteBuffer.wrap(bytes, 1, 4).getInt()); // no index keys
		// Each key is a 16-bit big-endian length followed by its bytes: 8, then "duration".
		assertEquals(8, ByteBuffer.wrap(bytes, 5, 2).getShort());
		assertEquals("duration", new String(bytes, 7, 8));
		assertEquals(0, bytes[15]); // number marker
		assertEquals(10.5, ByteBuffer.wrap(bytes, 16, 8).getDouble(), 0);
		// An empty key (two zero bytes) followed by end marker 9 closes the array. The total is 1
		// marker + 4 count + 2 + 8 key + 1 + 8 value + 3 = 27 bytes.
		assertArrayEquals(new byte[]{0, 0, 9}, Arrays.copyOfRange(bytes, 24, 27));
	}

	@Test
	public void amf0ReferenceResolvesToEarlierObject()
	{
		// object {a: 1.0} followed by a reference (marker 7) to object 0
		byte[] bytes = {3, 0, 1, 'a', 0, 0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 7, 0, 0};
		// The reference's index 0 points at the first object read. The end marker is not a value,
		// so the list holds 2 entries.
		AMFDataList list = new AMFDataList(bytes);
		assertEquals(2, list.size());
		// Both entries are the same instance, not a copy.
		assertSame(list.get(0), list.get(1));
		assertEquals(1, list.getObject(1).getInt("a"));
	}

	@Test
	public void amf3SwitchByteArrayAndStringReferences()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("first", "same");
		obj.put("second", "same");
		obj.put("bytes", new AMFDataByteArray(new byte[]{1, 2, 3}));
		AMFDataList list = new AMFDataList();
		list.add("onData");
		list.add(obj);

		// as a reply to an AMF3 client: AMF0 values, switched to AMF3 where needed
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] bytes = list.serialize(context);
		assertEquals(2, bytes[0]); // first value stays AMF0
		// The switch position is 1 marker + 2 length bytes + 6 chars of "onData" = 9, the first
		// byte after the AMF0 string.
		int switchPos = 3 + "onData".length();
		assertEquals(17, bytes[switchPos]); // AMF3 switch before the object holding a ByteArray
		assertEquals(10, bytes[switchPos + 1]); // AMF3 object marker

		// The plain constructor follows the switch marker without being told the encoding.
		AMFDataList back = new AMFDataList(bytes);
		AMFDataObj obj2 = back.getObject(1);
		assertEquals("same", obj2.getString("first"));
		assertEquals("same", obj2.getString("second"));
		assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) obj2.get("bytes").getValue());

		// the repeated value went out as a string reference: "same" appears once in the bytes
		String raw = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so the indexes are byte positions. Equal first
		// and last index means "same" was written only once.
		assertEquals(raw.indexOf("same"), raw.lastIndexOf("same"));
	}

	@Test
	public void amf3MixedArrayDenseAndAssociative()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		// Keys "0" and "1" go into the dense part and "name" into the associative part, which
		// gives two dense values.
		mixed.put("0", "zero");
		mixed.put("1", 1);
		mixed.put("name", "n");
		AMFDataContextSerialize context = AMFData.createContextSerialize(3);
		byte[] bytes = mixed.serialize(context);
		// 9 is the AMF3 array marker. The low bit of the next byte marks an inline value, and the
		// other bits count the dense values.
		assertEquals(9, bytes[0]);
		assertEquals(5, bytes[1]); // two dense values: (2 << 1) | 1

		AMFDataContextDeserialize dcontext = AMFData.createContextDeserialize();
		dcontext.setObjectEncoding(3);
		// These bytes carry no switch marker, so the context must be set to encoding 3 before
		// reading.
		AMFDataMixedArray back = (AMFDataMixedArray) AMFData.deserializeInnerObject(ByteBuffer.wrap(bytes), dcontext);
		assertEquals("zero", back.getString("0"));
		assertEquals(1, back.getInt("1"));
		assertEquals("n", back.getString("name"));
		// The dense values come back under their indexes as string keys, and "0" comes first.
		assertEquals("0", back.getKey(0));
	}

	@Test
	public void amf3ObjectReferenceAndDate()
	{
		AMFDataObj inner = new AMFDataObj();
		// 86400000 ms is one day after the epoch, and it must survive as an AMF3 date.
		inner.put("at", new AMFDataItem(new Date(86400000L)));
		AMFDataArray pair = new AMFDataArray();
		pair.add(inner);
		pair.add(inner);
		// The second write of the same object becomes an AMF3 object reference.
		byte[] bytes = pair.serialize(AMFData.createContextSerialize(3));

		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		context.setObjectEncoding(3);
		AMFDataArray back = (AMFDataArray) AMFData.deserializeInnerObject(ByteBuffer.wrap(bytes), context);
		assertEquals(2, back.size());
		// Reading resolves the reference to the same instance, not to a second copy.
		assertSame(back.get(0), back.get(1));
		assertEquals(new Date(86400000L), ((AMFDataObj) back.get(0)).get("at").getValue());
	}
}
