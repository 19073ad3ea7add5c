package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RequestProcessDataTest
{
	@Test
	public void chunksAreJoinedIntoOneCommand() throws Exception
	{
		IVHost vhost = (IVHost) Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] { IVHost.class },
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
		Client client = new Client(vhost, 1);

		char[] name = new char[150];
		Arrays.fill(name, 'a');
		AMFDataList command = new AMFDataList();
		command.add(new AMFDataItem("play"));
		command.add(new AMFDataItem(0.0));
		command.add(new AMFDataItem());
		command.add(new AMFDataItem(new String(name)));
		byte[] body = command.serialize();

		// chunk stream 8, message stream 1, type 20 (AMF0 command), split at the 128-byte chunk size
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x08, 0, 0, 0, 0, (byte) (body.length >> 8), (byte) body.length, 20, 1, 0, 0, 0 });
		out.write(body, 0, 128);
		out.write(0xC8);
		out.write(body, 128, body.length - 128);
		byte[] bytes = out.toByteArray();

		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(bytes), 0, bytes.length, functions);

		assertEquals(1, functions.size());
		RequestFunction function = functions.get(0);
		assertFalse(function.isPartial());
		assertEquals(20, function.getType());
		assertEquals(1, function.getSrc());
		AMFDataList message = function.getMessage();
		assertEquals("play", message.getString(0));
		assertEquals(new String(name), message.getString(3));
	}
}
