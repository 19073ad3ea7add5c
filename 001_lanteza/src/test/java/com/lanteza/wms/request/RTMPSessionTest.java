/*
 * Runs RTMP traffic through RTMPRequestAdapter for a client joined to an application instance, and
 * checks what the instance does with it. connectedClient opens a session, joins the client by hand
 * and sends C0 + C1. Each test then sends C2 with its first message appended, followed by further
 * messages built by chunk. One test sees a command split across two chunks reach a module method.
 * The other creates, updates and releases a shared object, then finds it in the instance's storage
 * folder. MediaStreamBase.sinfo is filled before each instance is made and cleared after each
 * test.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.ApplicationLifeCycleTest;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTMPSessionTest
{
	private static final String VHOST = "v6session";

	// a module as an application configures it: func(client, function, params)
	public static class CallModule
	{
		/**
		 * The list is static, so it is shared by every CallModule instance and outlives a single
		 * test. Each call is recorded as client id, the function's src, and params item 3, which
		 * is the command's argument.
		 */
		static final List<String> calls = new ArrayList<String>();

		public void addTrack(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add(client.getClientId() + ":" + function.getSrc() + ":" + params.getString(3));
		}
	}

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void clear()
	{
		// sinfo is static and filled by appInstance(), so clearing it here keeps the tests
		// independent.
		MediaStreamBase.sinfo.clear();
	}

	private static void send(int clientId, byte[] bytes)
	{
		// The response is dropped; these tests look only at server-side state.
		RTMPRequestAdapter.service(RequestConnectHandshakeTest.request(VHOST, clientId, RtmpRequestMessage.REQTYPE_SEND, bytes), new RtmpResponseMessage(VHOST));
	}

	private static byte[] command(String name, String arg)
	{
		// An AMF0 command: name, transaction id 0, a null command object, then the one argument at
		// index 3.
		AMFDataList command = new AMFDataList();
		command.add(new AMFDataItem(name));
		command.add(new AMFDataItem(0.0));
		command.add(new AMFDataItem());
		command.add(new AMFDataItem(arg));
		return command.serialize();
	}

	// a message on chunk stream 3, message stream 1, cut at the 128-byte chunk size
	private static byte[] chunk(int type, byte[] body) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 12-byte fmt-0 header: 0x03 for chunk stream 3, a zero timestamp, and a 3-byte length
		// whose top byte stays 0, so bodies must be under 65536 bytes. Then come the type id and
		// message stream id 1 in little-endian.
		out.write(new byte[] { 0x03, 0, 0, 0, 0, (byte) (body.length >> 8), (byte) body.length, (byte) type, 1, 0, 0, 0 });
		out.write(body, 0, Math.min(128, body.length));
		// The body after the first 128 bytes goes into a single fmt-3 continuation (0xC3), so
		// bodies must be at most 256 bytes.
		if (body.length > 128)
		{
			out.write(0xC3);
			out.write(body, 128, body.length - 128);
		}
		return out.toByteArray();
	}

	// an RTMP session on the vhost that has answered C0 + C1, its client joined to an application instance
	private Client connectedClient(IApplicationInstance appInstance) throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		RtmpResponseMessage opened = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(RequestConnectHandshakeTest.request(VHOST, -1, RtmpRequestMessage.REQTYPE_OPEN, null), opened);

		// stop: connect is known by a hidden string, so the client is joined to the instance here
		Client client = (Client) vhost.getClient(opened.getClientId());
		client.setAppInstance(appInstance);
		client.setIsConnected(true);

		// The server's S0 + S1 + S2 reply is discarded. The later assertions show that a C2 of
		// 1536 zero bytes is accepted.
		byte[] hello = new byte[1537];
		hello[0] = 3;
		send(client.getClientId(), hello);
		return client;
	}

	private IApplicationInstance appInstance()
	{
		// what a decoded licence would leave in sinfo (tests only)
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));
		// The vhost is rooted in the rule's temporary folder, which JUnit deletes after each test.
		return new Application("v6app", ApplicationLifeCycleTest.vhost(home.getRoot())).getAppInstance("_definst_");
	}

	@Test
	public void chunkedCommandIsDispatchedToAModule() throws Exception
	{
		IApplicationInstance appInstance = appInstance();

		// stop: ModuleUtils takes a module's methods by the name of their result type, a hidden
		// string, so none is taken; it is registered here as ModuleUtils would have done it
		ModuleFunctions moduleFunctions = appInstance.getModFunctions();
		// Both assertions pin down that nothing was registered, so the manual add below is the
		// only addTrack.
		assertNull(ModuleUtils.addModuleToApp(appInstance, "calls", CallModule.class.getName()));
		assertFalse(moduleFunctions.exists("addTrack"));
		moduleFunctions.add("addTrack", new ModuleFunction(CallModule.class,
			CallModule.class.getMethod("addTrack", IClient.class, RequestFunction.class, AMFDataList.class), "addTrack", new CallModule()));

		Client client = connectedClient(appInstance);
		int clientId = client.getClientId();
		// In AMF0 the command body is the name (11 bytes), the number (9), the null (1) and the
		// string (153), 174 bytes in all. That spans two chunks.
		char[] longName = new char[150];
		Arrays.fill(longName, 'a');

		// C2 with the first command behind it, then a second command
		ByteArrayOutputStream c2 = new ByteArrayOutputStream();
		c2.write(new byte[1536]);
		c2.write(chunk(20, command("addTrack", new String(longName))));
		// Cleared just before sending, since the static list may still hold calls from an earlier
		// test.
		CallModule.calls.clear();
		send(clientId, c2.toByteArray());
		send(clientId, chunk(20, command("addTrack", "second")));

		assertEquals(3, client.getHandshake());
		// Both commands reach the module in order, and the 150-character argument is intact after
		// being rejoined from two chunks.
		assertEquals(Arrays.asList(clientId + ":1:" + new String(longName), clientId + ":1:second"), CallModule.calls);
	}

	// an AMF0 shared object message (type 19): name, version, persistent (2), then events
	private static byte[] sharedObjectMessage(String name, int eventType, String key, String value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(2);
		out.writeInt(0);
		if (key == null)
		{
			out.writeByte(eventType);
			out.writeInt(0);
		}
		else
		{
			byte[] data = new AMFDataItem(value).serialize();
			out.writeByte(eventType);
			out.writeInt(2 + key.length() + data.length);
			out.writeUTF(key);
			out.write(data);
		}
		return bytes.toByteArray();
	}

	@Test
	public void sharedObjectIsUpdatedAndPersisted() throws Exception
	{
		IApplicationInstance appInstance = appInstance();
		Client client = connectedClient(appInstance);
		ByteArrayOutputStream c2 = new ByteArrayOutputStream();
		c2.write(new byte[1536]);
		// Event 1 (use) goes behind C2 and creates the object for the client. Event 3 (request
		// change) then sets level to expert.
		c2.write(chunk(19, sharedObjectMessage("scores", 1, null, null)));
		send(client.getClientId(), c2.toByteArray());
		send(client.getClientId(), chunk(19, sharedObjectMessage("scores", 3, "level", "expert")));

		ISharedObject so = appInstance.getSharedObjects(true).get("scores");
		assertEquals("expert", so.getProperty("level").getValue());

		// the last client leaves: the object is written to the instance's storage
		send(client.getClientId(), chunk(19, sharedObjectMessage("scores", 2, null, null)));
		// The file is named after the object and sits in the instance's shared-object storage
		// directory.
		File file = new File(appInstance.getSharedObjects(true).getStorageDir(), "scores");
		assertTrue(file.isFile());
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// its markup is made of hidden strings: only the names and values are there
		assertTrue(text.contains("scores"));
		assertTrue(text.contains("level"));
	}
}
