/*
 * Declares a named shared object. It keeps the clients attached to it, each with version state,
 * and its slots, read as AMF data and written through setProperty overloads for boolean, Date,
 * double, long, int, String and AMFData values. Slots can be deleted with or without a client, and
 * errors for failed set or delete attempts go to one client. The object reports whether it is
 * persistent and can be flushed.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;
import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public boolean isPersistent();
	public void deleteSlot(String slotName);
	public void deleteSlot(IClient client, String slotName);
	public AMFData getProperty(String slotName);
	public void setProperty(String slotName, boolean value);
	public void setProperty(String slotName, Date value);
	public void setProperty(String slotName, double value);
	public void setProperty(String slotName, long value);
	public void setProperty(String slotName, int value);
	public void setProperty(String slotName, String value);
	public void setProperty(String slotName, AMFData value);
	public void writeSetValueError(IClient client, String objectName, boolean persistent, String slotAttempted, String message);
	public void writeDeleteError(IClient client, String objectName, boolean persistent, String slotAttempted, String message);
	public void disconnect(IClient client);
	public String getName();
	public void flush();
}

