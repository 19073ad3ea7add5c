/*
 * Static entry points that carry out a client's shared-object requests: connect, set a slot value,
 * send a handler call, disconnect and delete a slot. Each request is applied to the object of that
 * name in the client's application instance, looked up in the collection chosen by the persistent
 * flag. Every action except disconnect first reads the client's access flags for the name. The
 * second flag gates creation, value changes, sends and deletes. The first flag is checked only on
 * connect. A missing object or a missing right makes the action write an error back to the client
 * instead of acting.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public SharedObjectActions()
	{
	}

	/**
	 * Delegates with a null deserialization context.
	 */
	public static void connect(IClient client, String soName, boolean persistent)
	{
		connect(client, soName, persistent, null);
	}
	
	/**
	 * Only connect ever creates an object, and only when the second access flag allows it; the
	 * other actions require the object to exist already.
	 */
	public static void connect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize contextDeserialize)
	{
		boolean[] accessRights = SharedObject.getAccess(client, soName);

		// The persistent flag picks which collection is searched, so the same name can resolve
		// differently for persistent and non-persistent requests.
		ISharedObjects sos = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject so = sos.get(soName);
		if (so == null)
		{
			if (accessRights[1])
			{
				so = (ISharedObject)new SharedObject(soName, persistent, sos.getStorageDir());
				// SharedObjects.put also sets the new object's parent and fires create
				// notifications to the collection's listeners.
				sos.put(soName, so);
			}
			else
			{
				// Without creation rights nothing is registered, so so stays null and the client
				// is never added below.
				SharedObject.writeError(client, soName, persistent, FileChunk.valueOf(1443, ""), true);
			}
		}

		if(so != null)
		{
			so.addClient(client);
	
			// The client has already been added at this point, so a false first flag produces an
			// error after joining rather than a refusal to join.
			if (!accessRights[0])
			{
				SharedObject.writeError(client, soName, persistent, Base64.insert("", 278/73), true);
			}
		}
	}

	public static void setValue(IClient client, String soName, boolean persistent, String slotName, byte[] data)
	{
		setValue(client, soName, persistent, slotName, data, null);
	}

	/**
	 * A null contextDeserialize is passed on unchanged to setSlotValue.
	 */
	public static void setValue(IClient client, String soName, boolean persistent, String slotName, byte[] data, AMFDataContextDeserialize contextDeserialize)
	{
		boolean[] accessRights = SharedObject.getAccess(client, soName);

		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(soName);
		// Unlike connect, a missing object is reported with a false final flag rather than
		// created.
		if (so != null)
		{
			if (accessRights[1])
			{
				((SharedObject) so).setSlotValue(client, slotName, data, contextDeserialize);
			}
			else
			{
				so.writeSetValueError(client, soName, persistent, slotName, FileChunk.valueOf(12+34, ""));
			}
		}
		else
			SharedObject.writeError(client, soName, persistent, Base64.insert("", -27-47), false);
	}

	public static void send(IClient client, String soName, boolean persistent, String handler, byte[] data)
	{
		send(client, soName, persistent, handler, data, null);
	}

	/**
	 * Same shape as setValue: the object must exist, the second access flag must be set, and the
	 * context is forwarded unchanged.
	 */
	public static void send(IClient client, String soName, boolean persistent, String handler, byte[] data, AMFDataContextDeserialize contextDeserialize)
	{
		boolean[] accessRights = SharedObject.getAccess(client, soName);

		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (so != null)
		{
			if (accessRights[1])
			{
				((SharedObject) so).sendInternal(client, handler, data, contextDeserialize);
			}
			else
			{
				String msg = FileChunk.valueOf(42-63, "");
				so.writeSetValueError(client, Base64.insert("", 49*25), persistent, FileChunk.valueOf(704/118, ""), msg);
			}
		}
		else
		{
			SharedObject.writeError(client, soName, persistent, FileChunk.valueOf(915/223, ""), false);
		}	
	}

	public static void disconnect(IClient client, String soName, boolean persistent)
	{
		disconnect(client, soName, persistent, null);
	}

	/**
	 * No access flags are read here; a client is removed from any existing object, and only an
	 * unknown name produces an error.
	 */
	public static void disconnect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize contextDeserialize)
	{
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (so != null)
		{
			so.removeClient(client);
		}
		else
		{
			SharedObject.writeError(client, soName, persistent, Base64.insert("", 19+5), false);
		}
	}

	public static void delete(IClient client, String soName, boolean persistent, String slotName)
	{
		delete(client, soName, persistent, slotName, null);
	}

	/**
	 * Deletion needs the same second access flag as setValue; a denied delete is reported through
	 * writeDeleteError with the slot name.
	 */
	public static void delete(IClient client, String soName, boolean persistent, String slotName, AMFDataContextDeserialize contextDeserialize)
	{
		boolean[] accessRights = SharedObject.getAccess(client, soName);

		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (so != null)
		{
			if (accessRights[1])
			{
				so.deleteSlot(client, slotName);
			}
			else
			{
				so.writeDeleteError(client, soName, persistent, slotName,  Base64.insert("", 483/99));
			}
		}
		else
		{
			SharedObject.writeError(client, soName, persistent, Base64.insert("", 39+21), false);
		}
	}
}
