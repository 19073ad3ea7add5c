/*
 * Keeps a named, versioned table of slots shared by connected clients, and turns changes to it
 * into binary messages queued on each client's response list. Every set or delete bumps the object
 * version and stamps the slot with it, so getClientUpdates can send a client only the slots newer
 * than the version it last received. clear records its final version in a history list, so a
 * lagging client gets a clear record first. Slots, version and name are guarded by the object's
 * own read/write lock; the client map and reference count use activeLock, which becomes the
 * parent's lock once setParent runs. A persistent object loads its XML file at construction and
 * flushes it when the reference count reaches zero.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{

	/**
	 * These equal the indexes of the two-element array getAccess returns: element 0 is read
	 * access, element 1 is write access.
	 */
	public final static int READACCESS = 0;
	public final static int WRITEACCESS = 1;

	// so slots 
	private Map slots = new HashMap();
	
	// so version 
	private int version = 0;
	/**
	 * When true, construction loads from the file given by getFilePath, and a reference count of
	 * zero flushes to that file.
	 */
	private boolean persistent = false;
	private String name;
	/**
	 * Guarded by its own monitor rather than rwLock; the notify methods copy it before calling any
	 * listener.
	 */
	private List slotListeners = new ArrayList();

	/**
	 * Object versions recorded at the end of each clear; getClientUpdates reads only the last
	 * entry to tell whether a client missed a clear.
	 */
	private List versionHistory = new ArrayList();
	/**
	 * Base directory for the persistence file; when null, paths resolve against the working
	 * directory.
	 */
	private String storageDir = null;
	
	/**
	 * Guards slots, version, name, persistent and storageDir. Several methods take the read lock
	 * while already holding the write lock (setSlotValue calling getSlot, load calling
	 * getFilePath), so this lock must let its writer also take the read lock.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	
	/**
	 * Once set, this object reports connects, disconnects and destruction to the parent, and takes
	 * its client lock from it.
	 */
	private ISharedObjects parent = null;

	/**
	 * Keyed by Integer client id; holds at most one SharedObjectClient per id.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts clients added through addClient plus calls to acquire, minus removals and releases;
	 * reaching zero triggers the flush and the removal from the parent.
	 */
	private int refCount = 0;
	/**
	 * Guards clients and refCount. It starts as rwLock and setParent can swap it, so methods copy
	 * it into a local first and unlock the same lock they locked.
	 */
	private WMSReadWriteLock activeLock = null;
	
	public SharedObject(String name)
	{
		initialize(name, false ,null);
		this.activeLock = rwLock;
	}
	
	/**
	 * A persistent object reads its file inside initialize, before activeLock is assigned.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		initialize(name, persistent, storageDir);
		this.activeLock = rwLock;
	}
	
	/**
	 * Runs under the write lock, so the name, version and slots that load restores are in place
	 * before any other thread can read them.
	 */
	private void initialize(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if (this.persistent)
				load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf(-28 - -61, "") + e.toString());
		}
		finally
		{
    		rwLock.writeLock().unlock();
		}
	}

	/**
	 * Counts only slots whose last operation is 3, the code setSlotValue assigns. Deleted slots
	 * stay in the map with code 10 until purge removes them, so the result can be below the map's
	 * size.
	 */
	public int size()
	{
		int size = 0;
		
		rwLock.readLock().lock();
		
		try
		{
			ISharedObjectSlot slot = null;
			Iterator it = slots.keySet().iterator();
			while (it.hasNext())
			{
				String key = (String)it.next();
				slot = (ISharedObjectSlot)slots.get(key);
				
				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 2 + 71, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return size;
	}
	
	/**
	 * Removes deleted slots (last operation 10) stamped with an object version below minVersion,
	 * and returns how many were removed. Keys are collected first and removed after the loop,
	 * because removing from the map while its keySet iterator is live would throw
	 * ConcurrentModificationException. Example: with minVersion 7, a slot deleted at version 6 is
	 * removed and one deleted at version 7 stays.
	 */
	public int purge(int minVersion)
	{
		int count = 0;
		
		rwLock.writeLock().lock();
		try
		{
			List purgeList = new ArrayList();
			Iterator it = slots.keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
   				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
   				
				if (slot.getSoVersion() < minVersion && slot.getLastOperation() == 10)
				{
					purgeList.add(key);
				}
			}

			if (purgeList.size() > 0)
			{
				for(int i = 0; i < purgeList.size(); i++)
				{
					slots.remove(purgeList.get(i));
					count++;
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -66 - -19) + e.toString());
		}
		finally
		{
		    rwLock.writeLock().unlock();
		}
    		
		return count;
	}
	
	/**
	 * Marks every live slot deleted, giving each one its own version bump, then bumps once more
	 * and appends that final version to versionHistory. Example: live slots a and b at version 5
	 * become deleted at versions 6 and 7, and the object ends at 8 with 8 recorded. Listeners get
	 * one delete notification per slot while the write lock is held.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			Iterator it = slots.keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
   				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
   				
   				// no deleted slot
   				if (slot.getLastOperation() == 3)
				{
					version++;
    				slot.setLastOperation(10);
    				slot.setLastClientId(0);
    				slot.incSlotVersion();
    				slot.setSoVersion(version);
    				slot.setData((byte[])null);
    				
    				notifySlotDelete(slot);
				}
			}
			
    		// This extra bump makes the recorded version newer than every slot cleared above, so
    		// only slots changed afterward exceed it.
    		version++;
    		versionHistory.add(new Integer(version));
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 33 * 41) + e.toString());
		}
		finally
		{
    		rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns a new list holding the live slot objects themselves. The list is a snapshot, but the
	 * slots in it are the same objects this shared object keeps changing.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List soSlots = new ArrayList();

		rwLock.readLock().lock();
		
		try
		{
			Iterator it = slots.keySet().iterator();
			while (it.hasNext())
			{
				String key = (String)it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				
				// no deleted slot
				if (slot.getLastOperation() == 3)
					soSlots.add(slot);
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -5 - -58) + e.toString());
		}
		finally
		{
    		rwLock.readLock().unlock();
		}
		return soSlots;
	}
	
	
	/**
	 * Uses the same live-slot filter as getSlots but returns the map keys.
	 */
	public List<String> getSlotNames()
	{
		List slotNames = new ArrayList();

		rwLock.readLock().lock();
		
		try
		{
			Iterator it = slots.keySet().iterator();
			while (it.hasNext())
			{
				String key = (String)it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				
				// no deleted slot
				if (slot.getLastOperation() == 3)
					slotNames.add(key);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 595 / 96) + e.toString());
		}
		finally
		{
    		rwLock.readLock().unlock();
		}
		return slotNames;
	}
	
	/**
	 * Unlike containsSlot, this returns a slot even when it is marked deleted. It returns null
	 * only for a name that was never set or has been purged.
	 */
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot retv = null;
		rwLock.readLock().lock();
		try
		{
			return (ISharedObjectSlot)slots.get(slotName);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -36 - 15) + e.toString());
		}
		finally
		{
    		rwLock.readLock().unlock();
		}
		return retv;
	}

	/**
	 * Replaces any slot under the same name without changing the version or notifying listeners;
	 * setSlotValue uses it only to insert a fresh slot.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		try
		{
    		slots.put(slotName, slot);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 15 * 43, "") + e.toString());
		}
		finally
		{
    		rwLock.writeLock().unlock();
		}
	}

	/**
	 * Copies the client map's values into a new list under activeLock, so callers can iterate
	 * without holding the lock.
	 */
	public List<SharedObjectClient> getClients()
	{
    	List<SharedObjectClient> soClients = new ArrayList<SharedObjectClient>();

    	WMSReadWriteLock lock = activeLock;
    	lock.readLock().lock();
		
		try
		{
	    	soClients.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -37 - -2) + e.toString());
		}
		finally
		{
	    	lock.readLock().unlock();
		}
		return soClients;
	}

    public boolean isClient(IClient client)
    {
    	boolean ret = false;

    	WMSReadWriteLock lock = activeLock;
    	lock.readLock().lock();
		
		try
		{
			Integer clientId = Integer.valueOf(client.getClientId());
			ret = clients.containsKey(clientId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 134 / 32) + e.toString());
		}
		finally
		{
	    	lock.readLock().unlock();
		}
		return ret;
    }
    
    /**
     * Adds a client once per client id; a repeat call changes nothing, and refCount rises only for
     * a new client. Registration on the client and the parent's connect notification run after the
     * lock is released, and only when this call added the client.
     */
    public void addClient(IClient client)
    {
    	boolean added = false;

    	WMSReadWriteLock lock = activeLock;
    	lock.writeLock().lock();
		
		try
		{
			Integer clientId = Integer.valueOf(client.getClientId());
			if (!clients.containsKey(clientId))
			{
				clients.put(clientId, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 7 * 31, "") + e.toString());
		}
		finally
		{
	    	lock.writeLock().unlock();
		}
		
		if (added)
			((Client)client).registerSharedObject(this);
		
		if (added && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
    	
    }

    /**
     * Undoes addClient for a registered id; an unknown client changes nothing. When refCount drops
     * to zero, a persistent object is flushed while the lock is still held, and the parent drops
     * it by name. After unlocking, the client unregistration, disconnect and destroy notifications
     * follow in that order.
     */
    public void removeClient(IClient client)
    {
    	boolean removed = false;
    	boolean shouldRemove = false;
    	
    	WMSReadWriteLock lock = activeLock;
    	lock.writeLock().lock();
		
		try
		{
			Integer clientId = Integer.valueOf(client.getClientId());
			if (clients.containsKey(clientId))
			{
				clients.remove(Integer.valueOf(client.getClientId()));
				refCount--;
				removed = true;
				
				// flush to disk the persitent shared object
				if(refCount == 0 && persistent)
					flush();
		
				if (refCount == 0)
				{
					shouldRemove = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( -57 - -18, "") + e.toString());
		}
		finally
		{
    		lock.writeLock().unlock();
		}
		
		if (removed)
			((Client)client).unregisterSharedObject(this);
		
		if (removed && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);

		if (shouldRemove && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
    }
    
    /**
     * Raises refCount without adding a client, so the object outlives its clients until a matching
     * release.
     */
    public void acquire()
    {
    	WMSReadWriteLock lock = activeLock;
    	lock.writeLock().lock();
		
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 532 / 119, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
    }

    /**
     * Handles zero the same way removeClient does: at zero it flushes a persistent object and
     * removes it from the parent by name. The destroy notification is sent only after the lock is
     * released.
     */
    public void release()
    {
    	boolean shouldRemove = false;
    	
    	WMSReadWriteLock lock = activeLock;
    	lock.writeLock().lock();
		
		try
		{
			refCount--;

			// flush to disk the persitent shared object
			if(refCount == 0 && persistent)
				flush();
	
			if (refCount == 0)
			{
				shouldRemove = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 19 * 47) + e.toString());
		}
		finally
		{
    		lock.writeLock().unlock();
		}
		
		if (shouldRemove && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
    }
    
    public int getRefCount()
    {
    	int ret = 0;

    	WMSReadWriteLock lock = activeLock;
    	lock.readLock().lock();
		
		try
		{
			ret = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 962 / 198) + e.toString());
		}
		finally
		{
	    	lock.readLock().unlock();
		}
		return ret;
    }

	public boolean isPersistent()
	{
		boolean retv = false;
		rwLock.readLock().lock();
		
		try
		{
			retv = persistent;   		
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 117 + 89, "") + e.toString());
		}
		finally
		{
    		rwLock.readLock().unlock();
		}
		return retv;
	}
	
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		
		try
		{
			this.persistent = persistent ;
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 84 + 86, "") + e.toString());
		}
		finally
		{
    		rwLock.writeLock().unlock();
		}
	}


	public int getVersion()
	{
		int retv = 0;
		rwLock.readLock().lock();
		try
		{
    		retv = version;
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 63 * 11, "") + e.toString());
		}
		finally
		{
    		rwLock.readLock().unlock();
		}
		return retv;
	}

	/**
	 * Sets the object version directly, without touching slots or versionHistory; load uses it to
	 * restore the stored version.
	 */
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
    		this.version = version;
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 596 / 102, "") + e.toString());
		}
		finally
		{
    		rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Deletes with client id 0, the same id recorded for sets made without a client.
	 */
	public void deleteSlot(String slotName)
	{
		deleteSlot(null, slotName);
	}

    public boolean containsProperty(String slotName)
    {
        return containsSlot(slotName);
    }
	
	/**
	 * True only for a slot that exists and whose last operation is 3; a deleted slot still kept in
	 * the map counts as absent.
	 */
	public boolean containsSlot(String slotName)
	{
		boolean retv = false;
		
		rwLock.readLock().lock();
		
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null && slot.getLastOperation() == 3)
				retv = true;
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 32 + 16) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return retv;
	}
	
	
	/**
	 * Keeps the slot in the map but marks it deleted: code 10, a new object version and slot
	 * version, and null data. Keeping it lets getClientUpdates send a delete record to clients
	 * that held the value; purge removes it later. A name that was never set does nothing and does
	 * not bump the version, while deleting an already deleted slot bumps it again.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		rwLock.writeLock().lock();
		try
		{
			// getSlot takes the read lock here while this method holds the write lock.
			ISharedObjectSlot slot = getSlot(slotName);
			
			if (slot != null)
			{
    			version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client==null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 542 / 107) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the slot's data, or null for an unknown name; for a deleted slot it returns whatever
	 * getData gives after the data was set to null.
	 */
	public AMFData getProperty(String slotName)
	{
		AMFData retv = null;
		
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot!=null)
				retv = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 55 - 50, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return retv;
	}

	
	// --------------- properties ------------------------------
	public void setProperty(String slotName, boolean value)
	{
		// Each overload wraps the value in an AMFDataItem and ends in setSlotValue with no client,
		// so the change is recorded with client id 0.
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, Date value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, double value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, long value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, int value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, String value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, AMFData value)
	{
		setSlotValue(null, slotName, value);
	}
	
	public  void setSlotValue(IClient client, String slotName, AMFData value)
	{
		setSlotValue(client, slotName, (byte[])null, value, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] inData)
	{
		setSlotValue(client, slotName, inData, null, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] inData, AMFDataContextDeserialize context)
	{
		setSlotValue(client, slotName, inData, null, context);
	}

	public void setSlotValue(IClient client, String slotName, byte[] inData, AMFData value)
	{
		setSlotValue(client, slotName, inData, value, null);
	}
	
	/**
	 * Creates the slot on first use, then bumps the object version and stamps the slot with code
	 * 3, the caller's client id (0 without a client), a new slot version and the new object
	 * version. Raw bytes win over value when both are given, and are decoded with the optional
	 * context. Example: at version 4, setting a new slot gives it soVersion 5 and moves the object
	 * to 5. Listeners run while the write lock is held, so they must not wait on another thread
	 * that needs this lock.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] inData, AMFData value, AMFDataContextDeserialize context)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot==null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName,slot);
			}
			if (slot!=null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client!=null?client.getClientId():0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (inData!=null)
					slot.setData(inData,context);
				else
					slot.setData(value);
				
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 27 - -28, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds one error message and queues it on the client's response functions rather than
	 * sending it directly. The body is the object header (name, version 0, flags, a zero int)
	 * followed by one type 7 record holding the message and code strings.
	 */
	public static void writeError(IClient client, String objectName, boolean persistent, String message, boolean noWriteAccess)
	{
		ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(arrayOutput);

		String errorCode = FileChunk.valueOf( 15 * 29, "");
		int objEncoding = client.getObjectEncoding();
		try
		{
			// A leading zero byte is written only for clients with a non-zero object encoding; the
			// other message writers in this class use the same prefix.
			if(objEncoding > 0)
				output.write(0);
			
			// Object Name part of the message.
			output.writeUTF(objectName);
			// Version part of the message.
			output.writeInt(0);	
			// Default version parameters of the message.
			int flags = 0x00;
			// Flags add 20 when write access was denied and 2 for a persistent object; with both
			// set the value is 22.
			if (noWriteAccess)
				flags += 20;
			if (persistent)
				flags += 2;
			
			output.writeInt(flags);
			output.writeInt(0);
			// Counts each string as its two-byte writeUTF length prefix plus its character count;
			// a 10-character message gives 14 plus the code's length.
			int messageLength = 2 + errorCode.length() + 2 + message.length();
			output.writeByte(7);
			output.writeInt(messageLength);
			
            output.writeUTF(message);		// writing the message part.
            output.writeUTF(errorCode);	// writing the code part.
			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.valueOf( 44 - -27, "") + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 11 * 33) + e.toString());
		}
		
		// Create response job and submit it to the recv queue for this client.
		byte[] baByteArray = arrayOutput.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(baByteArray, objEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	/**
	 * Works like writeError, but writes the current object version under the read lock, takes the
	 * flags from the persistent field rather than the argument, and puts a type 9 record naming
	 * the slot before the type 7 error record.
	 */
	public void writeSetValueError(IClient client, String objectName, boolean persistent, String slotAttempted, String message)
	{
		ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(arrayOutput);

		String errorCode = Base64.insert("", 53 * 29);
		int objEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		
		try
		{
			if(objEncoding > 0)
				output.write(0);
			
			// Object Name part of the message.
			output.writeUTF(objectName);
			// Version part of the message.
			output.writeInt(version);	
			// Default version parameters of the message.
			if (this.persistent)
				output.writeInt(2);
			else
				output.writeInt(0);
			output.writeInt(0);
			
			int messageLength = objectName.length() +2;
			output.writeByte(9);
			output.writeInt(messageLength);
			
            output.writeUTF(slotAttempted);
			messageLength = 2 + errorCode.length() + 2 + message.length();
			output.writeByte(7);
			output.writeInt(messageLength);
			
            output.writeUTF(message);		// writing the message part.
            output.writeUTF(errorCode);	// writing the code part.
			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.valueOf( 4 - 16, "") + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 1018 / 163, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		// Create response job and submit it to the recv queue for this client.
		byte[] baByteArray = arrayOutput.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(baByteArray, objEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	/**
	 * When the slot still exists, a type 4 record with the slot name and its current serialized
	 * value goes ahead of the type 7 error record; for a missing slot only the error record is
	 * written. The value is serialized with a fresh context for the client's encoding.
	 */
	public void writeDeleteError(IClient client, String objectName, boolean persistent, String slotAttempted, String message)
	{
		ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(arrayOutput);

		String errorCode = Base64.insert("", 15 + 30);
		int objEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		
		try
		{
			if(objEncoding > 0)
				output.write(0);
			
			// Object Name part of the message.
			output.writeUTF(objectName);
			// Version part of the message.
			output.writeInt(version);	
			// Default version parameters of the message.
			if (this.persistent)
				output.writeInt(2);
			else
				output.writeInt(0);
			output.writeInt(0);
			
			int messageLength = 0;				
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotAttempted);
			if (slot != null)	
			{
				AMFData data = null;
				byte[] bytes = null;
				data = slot.getData();
				if (data != null)
					bytes = serializeValue(data, objEncoding);
				messageLength +=objectName.length() + 2 + (bytes != null ? bytes.length : 0);
				output.writeByte(4);	
				output.writeInt(messageLength);
				output.writeUTF(slotAttempted);
				if (bytes != null)
					output.write(bytes);
			}
			
			messageLength = 2 + errorCode.length() + 2 + message.length();
			output.writeByte(7);
			output.writeInt(messageLength);
			
            output.writeUTF(message);		// writing the message part.
            output.writeUTF(errorCode);	// writing the code part.
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 57 - -58) + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -3 - 7) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		// Create response job and submit it to the recv queue for this client.
		byte[] baByteArray = arrayOutput.toByteArray();

		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(baByteArray, objEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	/**
	 * Builds one catch-up message for a client and queues it. The client's SharedObjectClient is
	 * read under activeLock first, then the slots are scanned under rwLock, so the two locks are
	 * never held together. Nothing is sent if the client lacks read access or already has the
	 * current version. Afterward the client's stored version is set to the object version, so the
	 * next call sends only later changes.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean needUpdate = false;
		boolean recordingUpdate = false;
		boolean clearedUpdate = false;
		int lastVersion = 0;
		
		SharedObjectClient soClient = null;
		
		byte[] updateMessageData = null;
		ByteArrayOutputStream arrayOutput = null;
		int objectEncoding = client.getObjectEncoding();
		// One serialize context is shared by every slot value in this message; serializeValue
		// resets its object encoding after each value.
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);
		
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		
		try
		{
			soClient = (SharedObjectClient)clients.get(Integer.valueOf(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 82 + 37) + e.toString());
		}
		finally
		{
	    	lock.readLock().unlock();
		}
		
		rwLock.readLock().lock();
		
		try
		{
			boolean[] soClientAccess = getAccess(client, name);
			
			if (soClientAccess[0]==true && version != soClient.getVersion())			
			{
				lastVersion = soClient.getVersion();
				int clientId = client.getClientId();
	
				// lastHistory is the version recorded by the latest clear, or -1 if clear never
				// ran.
				int lastHistory = -1;
				int size = versionHistory.size();
				if (size>0)
					lastHistory = ((Integer)versionHistory.get(size-1)).intValue();
					
				// need a full update
				recordingUpdate = lastVersion == -1;
				// full clear of SO
				if (!recordingUpdate && lastHistory > lastVersion)
				{
					// A client whose last version predates the latest clear jumps straight to that
					// version and gets a clear record, so only slots changed after the clear are
					// sent. Example: client at 5, clear recorded 8, slot c set at 9; the message
					// holds the clear record and c only.
					lastVersion = lastHistory;
					clearedUpdate = true;
				}
	                
				arrayOutput = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(arrayOutput);
	            
				boolean headerWritten = false;
	            
				if (headerWritten==false)
				{
					if(objectEncoding > 0)
						output.write(0);
					
					// Object Name part of the message.
					output.writeUTF(name);
					// Version part of the message.
					output.writeInt(version);
	
					// A client at version -1 gets a full update: flags 32, plus 2 when persistent,
					// then a type 11 record and, for a non-persistent object, a type 8 record,
					// each with a zero length.
					if (recordingUpdate)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.valueOf( 465 / 80, ""));
						int readAccess = 32;
						if (persistent)
							readAccess += 2;
						output.writeInt(readAccess);
						output.writeInt(0);
						output.writeByte(11);
						output.writeInt(0);
	                    
						if (persistent == false)
						{
							output.writeByte(8);
							output.writeInt(0);
						}
					}
					else	// This call is NOT done on a 'Recording' request.
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 5 * 57));
						if (persistent)
							output.writeInt(2);
						else
							output.writeInt(0);
						output.writeInt(0);
					}
	                
					headerWritten = true;
					needUpdate = true;
				}
	        	
				// The same type 8 record a full update writes for a non-persistent object; here it
				// tells the client a clear happened since its version.
				if(clearedUpdate)
				{
					output.writeByte(8);
					output.writeInt(0);				
				}
				
				ISharedObjectSlot slot = null;
				Iterator it = slots.keySet().iterator();
				while(it.hasNext())
				{
					String key = (String)it.next();
					slot = (ISharedObjectSlot)slots.get(key);
					
					// Only slots stamped after lastVersion are sent. The record type is 4,
					// carrying the value; 5, carrying just the name, when this client made the
					// live slot's last change; and 9, carrying just the name, for a deleted slot.
					if (slot.getSoVersion() > lastVersion)
					{
						int slotOperation = 4;
						switch (slot.getLastOperation())
						{
						case 3:
							if (slot.getLastClientId() == clientId)
								slotOperation = 5;
							break;
						case 10:
							slotOperation = 9;
						}
						
						int messageLength = 0;	
						byte[] propertyValueBytes = null;
						
						// The length counts the name's two-byte prefix and its characters, plus
						// the value bytes, which only type 4 carries.
						messageLength += 2 + key.length();
						if (slotOperation == 4)
						{
							AMFData data = slot.getData();
							propertyValueBytes = null;
							if (data != null)
								propertyValueBytes = serializeValue(data, objectEncoding, context);
							messageLength += (propertyValueBytes != null ? propertyValueBytes.length : 0);
						}
						
						// A full update starts the client from an empty object, so delete records
						// are skipped; the check comes before anything for the slot is written.
						if (recordingUpdate && slotOperation == 9)
							continue;
						
						output.writeByte(slotOperation);
						output.writeInt(messageLength);
						output.writeUTF(key);
						if (propertyValueBytes != null)
							output.write(propertyValueBytes);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 61 * 33) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		// needUpdate is set only once a header was written, so a client without read access or
		// already current gets nothing queued and keeps its version.
		if (arrayOutput!=null && needUpdate)
		{
			if (soClient!=null)
			{
				rwLock.writeLock().lock();
				try
				{
	            	// Stores the version read at this point, under a write lock taken separately
	            	// from the read section above.
	            	soClient.setVersion(version);
				}
				catch (Exception e)
				{
	        		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 99 + 22, "") + e.toString());
				}
				finally
				{
	            	rwLock.writeLock().unlock();
				}
			}
			
			updateMessageData = arrayOutput.toByteArray();
			
			if (updateMessageData!=null)
			{
				ResponseFunction respFunc = new ResponseFunction(client);
				respFunc.createSOMessage(updateMessageData, objectEncoding);
				((Client)client).getRespFunctions().add(respFunc);
			}
		}
	}
	
	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String retv = null;
		rwLock.readLock().lock();
		
		try
		{
			retv=name;
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 27 - -64) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return retv;
	}

	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
    		this.name = name;
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 61 - -21) + e.toString());
		}
		finally
		{
    		rwLock.writeLock().unlock();
		}
	}

	/**
	 * Converts the Java arguments to AMF data and broadcasts the call to every client through
	 * sendInternal.
	 */
	public void send(String handler, Object ...args)
	{
		sendInternal(handler, AMFUtils.convertParams(args));
	}
	
    /**
     * Broadcasts a call with no arguments, using object encoding 0.
     */
    public void send(String handler)
    {
        sendRaw(handler, null, 0);
    }
    
	private void sendRaw(String handler, byte[] arguments, int objectEncoding)
	{
		sendRawWithContext(handler, arguments, objectEncoding, null);
	}

	/**
	 * Builds one call message and queues the same bytes on every client's response list. The
	 * clients are copied under activeLock, and the message is written outside that lock. The type
	 * 6 record body is a type byte 2, the handler written with writeUTF, then the raw argument
	 * bytes; its length, 3 plus handler length plus argument length, covers exactly those, so
	 * handler ping with no arguments gives 7.
	 */
	private void sendRawWithContext(String handler, byte[] arguments, int objectEncoding, AMFDataContextDeserialize context)
	{
		int byteArrayOutputSize = 64 + handler.length();
		byteArrayOutputSize += arguments == null ? 0 : arguments.length;
		ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream(byteArrayOutputSize);
		DataOutputStream output = new DataOutputStream(arrayOutput);
		byte[] updateMessageData = null;
		
		List tmpClients = new ArrayList();
		
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try
		{
			tmpClients.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 21 * 55, "") + e.toString());
		}
		finally
		{
            lock.readLock().unlock();
		}
		
		try
		{
			if(objectEncoding > 0)
				output.write(0);
			// Object Name part of the message.
			output.writeUTF(name);
			// Version part of the message.
			output.writeInt(version);
			
			if (persistent)
				output.writeInt(2);
			else
				output.writeInt(0);
			
			output.writeInt(0);
			
			output.writeByte(6);
			output.writeInt(3 + handler.length() + (arguments==null?0:arguments.length));
			output.writeByte(2);
			output.writeUTF(handler);
			if (arguments != null)
			{
                output.write(arguments, 0, arguments.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 3 * 53) + e.toString());
		}

		if (tmpClients!=null)
		{
    		updateMessageData = arrayOutput.toByteArray();	
    		ResponseFunction respFunc = null;
    		
            for(SharedObjectClient client:(List<SharedObjectClient>)tmpClients) {
    			respFunc = new ResponseFunction(client.getClient());
    			respFunc.createSOMessage(updateMessageData, objectEncoding);
    			client.getClient().getRespFunctions().add(respFunc);
    		}
		}
	}
	
	/**
	 * Picks the lowest object encoding among the current clients, so one broadcast message can be
	 * read by all of them; with no clients it returns 0. Example: clients on 3 and 0 give 0, and
	 * all clients on 3 give 3.
	 */
	private int getMinObjectEncoding()
	{
		int objectEncoding = -1;
		
		int currentServerEncoding = 0;
		
		List<SharedObjectClient> soClients = getClients();
			
		for(SharedObjectClient soClient:soClients)
		{
			currentServerEncoding = soClient.getClient().getObjectEncoding();
			
			if(objectEncoding == -1)
				objectEncoding = currentServerEncoding;
			else if (currentServerEncoding < objectEncoding)
				objectEncoding = currentServerEncoding;
		}

		// default when there are no clients
		if (objectEncoding == -1)
			objectEncoding = 0;
		
		return objectEncoding;
	}
	
	private byte[] serializeValue(AMFData dataValue, int objectEncoding)
    {
    	return serializeValue(dataValue, objectEncoding, null);
    }
    
	/**
	 * Serializes one value, creating a context that targets objectEncoding when none is passed. If
	 * the target encoding is above 0 and the value needs AMF3, a marker byte 17 precedes it and
	 * the context switches to encoding 3 for this value only. Resetting to 0 afterward stops a
	 * shared context from carrying the switch into the next value. Returns null if serialization
	 * throws, and callers treat null as no value bytes.
	 */
	private byte[] serializeValue(AMFData dataValue, int objectEncoding, AMFDataContextSerialize context)
	{
		byte[] bytes = null;
		try
		{
			if (context==null)
			{
				context = AMFData.createContextSerialize(0);
				context.setTargetEncoding(objectEncoding);
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
           DataOutputStream output = new DataOutputStream(outputStream);
			// switch to AMF3 for this value when the target allows it and the data requires it
           if (context.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(dataValue))
			{
				output.write(17);
				context.setObjectEncoding(3);
			}
			dataValue.serialize(output, context);
			context.setObjectEncoding(0);
           bytes = outputStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( 94 - 86, "") + e.toString());			
		}
		
		return bytes;
	}
	
	/**
	 * Packs the arguments into one AMFDataList, serializes it for the lowest encoding any client
	 * uses, and broadcasts it with that encoding; a null array sends an empty list.
	 */
	public void sendInternal(String handler, AMFData[] arguments)
	{
        AMFDataList argList = new AMFDataList();
        
        if (arguments != null)
        {
        	for(int i = 0; i < arguments.length; i++)
        		argList.add(arguments[i]);
        }
		
		int objectEncoding = getMinObjectEncoding();
		
		// serialize the AMF3 data value in a context AMF0
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);
		
		byte[] inData = serializeValue(argList, objectEncoding, context);
		
		sendRaw(handler, inData, objectEncoding);
	}

	public void sendInternal(IClient client, String handler, byte[] inData)
	{
		sendInternal(client, handler, inData, null);
	}

	/**
	 * Forwards argument bytes already serialized by the sending client, using that client's
	 * encoding for the message.
	 */
	public void sendInternal(IClient client, String handler, byte[] inData, AMFDataContextDeserialize context)
	{
		sendRawWithContext(handler, inData,client.getObjectEncoding(),context);
	}
	
	public void addSlotListener(ISharedObjectSlotNotify sl)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(sl);
		}
	}
	
	public void removeSlotListener(ISharedObjectSlotNotify sl)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(sl);
		}
	}
	
	/**
	 * Copies the listener list under its monitor and calls the copy without holding the monitor,
	 * so a listener can add or remove listeners during the callback without changing this round.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList p = null;
		
		synchronized(slotListeners)
		{
    		p = new ArrayList(slotListeners);
		}

		for (ISharedObjectSlotNotify sl : (ArrayList<ISharedObjectSlotNotify>)p)
		{
			sl.onSlotSetValue(this, slot);
		}
	}
	
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList p = null;
		
		synchronized(slotListeners)
		{
    		p = new ArrayList(slotListeners);
		}

		for (ISharedObjectSlotNotify sl : (ArrayList<ISharedObjectSlotNotify>)p)
		{
			sl.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String retv = null;
		rwLock.readLock().lock();
		try
		{
    		retv=storageDir;
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -25 - 6) + e.toString());
		}
		finally
		{
    		rwLock.readLock().unlock();
		}
		return retv;
	}

	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
    		this.storageDir=storageDir;
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( -8 - -52, "") + e.toString());
		}
		finally
		{
    		rwLock.writeLock().unlock();
		}
	}
    
	/**
	 * Builds the persistence file path from storageDir and the object name, and refuses any name
	 * whose file would resolve outside the base. Intermediate directories named by the name's
	 * separator-split segments are created. Each one is first checked against the directory formed
	 * from storageDir plus a separator.
	 */
	private final String getFilePath()
    {
    	String directory = null;

		String soName = getName().replace("", "");
        String paths[] = soName.split(Base64.insert("", 39 - -51));
        
		String filePath = storageDir==null?getName()+FileChunk.valueOf( 1357 / 210, ""):storageDir + File.separatorChar +getName() + Base64.insert("", 3 * 51);
		File dirBase = new File((storageDir==null?"":storageDir) + File.separatorChar);
		File fileBase = storageDir==null?new File(""):dirBase;
		// The IllegalArgumentException carrying the name stops flush or load, and their catch
		// blocks log it.
		if (!isWithin(fileBase, new File(filePath)))
			throw new IllegalArgumentException(getName());
        
        if (paths.length>1)
        {
        	directory = storageDir==null?"":storageDir;
        	for(int i=0;i<paths.length-1;i++)
        	{
        		directory += File.separatorChar + paths[i];
        		File dir = new File(directory);
        		if (!isWithin(dirBase, dir))
        			throw new IllegalArgumentException(getName());
        		// mkdir creates one level, and the loop goes parent-first, so each level exists
        		// before its child.
        		if (!dir.exists())
        			try
        			{
        				dir.mkdir();
        			}
        			catch (Exception e)
        			{
        				// Just ignore. If mkdir fails, opening the file fails later anyway.             	  
        			}
        	}
        }
        
		return filePath;
    }

	/**
	 * Compares canonical paths, so dot segments and symbolic links are resolved before the check.
	 * Appending the separator to the base stops a sibling that shares a prefix from passing: with
	 * base /data/so, /data/so2/x fails while /data/so/x passes. An IOException on either path
	 * counts as outside.
	 */
	private static boolean isWithin(File base, File f)
	{
		try
		{
			String b = base.getCanonicalPath();
			if (!b.endsWith(File.separator))
				b += File.separator;
			return f.getCanonicalPath().startsWith(b);
		}
		catch (IOException e)
		{
			return false;
		}
	}
    
    /**
     * Writes the whole object, when persistent, to the file from getFilePath under the read lock.
     * It writes fixed header lines, then the name and version, then every slot in the map, deleted
     * ones included, each through SharedObjectSlot.flush. The cast requires every stored slot to
     * be a SharedObjectSlot. Errors are logged and not rethrown. removeClient and release call
     * this while holding activeLock.
     */
    public void flush()
    {
    	rwLock.readLock().lock();
		try
		{
			if (persistent)
			{
				PrintWriter fo = new PrintWriter(getFilePath());
				fo.println(FileChunk.valueOf( 62 - 21, ""));
				fo.println(FileChunk.valueOf( 749 / 112, ""));
				fo.println(Base64.insert("", 3 - -22));

				fo.println(FileChunk.valueOf( 273 / 78, "") +getName()+ Base64.insert("", 63 - -18));
				fo.println(Base64.insert("", 52 + 79) +version+ Base64.insert("", -49 - 2));

				fo.println(FileChunk.valueOf( 73 - 39, ""));

				Iterator it = slots.keySet().iterator();
				while(it.hasNext())
				{
					fo.println(FileChunk.valueOf( 422 / 77, ""));
					String key = (String)it.next();
    				SharedObjectSlot slot = (SharedObjectSlot)slots.get(key);
    				slot.flush(fo, FileChunk.valueOf( 30 - 15, ""));
    				fo.println(FileChunk.valueOf( 240 / 64, ""));
				}
				
				fo.println(Base64.insert("", -8 - 57));
				fo.println(Base64.insert("", 244 / 79));

				fo.println(FileChunk.valueOf( 274 / 60, ""));
				fo.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.valueOf( -57 - 3, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
    }

    /**
     * Reads the file from getFilePath, if it exists, back into this object. Three required nodes
     * give the name and version, and each node the XPath query selects becomes a slot through
     * SharedObjectSlot.load. Loaded slots are put into the existing map, replacing same-named
     * slots and leaving the others. If any of the three nodes is missing, an error is logged and
     * nothing changes.
     */
    public void load()
    {
    	rwLock.writeLock().lock();
		try
		{
			File f = new File(getFilePath());
			if (f.exists())
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// do not resolve external entities from the stored file
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc =  db.parse(f);
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				Element root = null;
				String nextObjectPath = FileChunk.valueOf( 3 * 25, "");
				if (doc!=null)
				{
					root = doc.getDocumentElement();
					
					Node so = XMLUtils.getNodeByTagName(root,FileChunk.valueOf( 1221 / 242, ""));
					Node nmso = XMLUtils.getNodeByTagName(root,Base64.insert("", 51 * 43));
					Node sversion = XMLUtils.getNodeByTagName(root,FileChunk.valueOf( 20 - 1, ""));

					if (so!=null && nmso!=null && sversion!=null)
					{
						String sostring = XMLUtils.getNodeValue(so);
						
						String name = XMLUtils.getNodeValue(nmso);
						String sversionstring = XMLUtils.getNodeValue(sversion);
						
						// set the shared object variables
						setName(name);
						// A non-numeric version throws here after the name has already been set;
						// the catch logs it and no slots are loaded.
						setVersion(Integer.parseInt(sversionstring));
						
						NodeList children = 
							(NodeList)xpath.compile(FileChunk.valueOf( 581 / 186, "")).evaluate(root, XPathConstants.NODESET);
						if(children != null)
						{
							for (int i = 0; i < children.getLength(); i++)
							{
								SharedObjectSlot slot = SharedObjectSlot.load((Element)children.item(i));
								if (slot!=null)
								{
									slots.put(slot.getName(), slot);
								}
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 31 * 17) + f + Base64.insert("", 1040 / 253));
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -12 - -35) + e.toString());
			
		}
		finally
		{
    		rwLock.writeLock().unlock();
		}
	     
		}
	
	/**
	 * Does nothing; persistence happens only through flush.
	 */
	public void close()
	{
		
	}

	/**
	 * Holds the slot lock across a caller's sequence of calls; every lock must be matched by
	 * unlock on the same thread. Once a parent lock is active, this does not cover the client map.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}
	
	public void unlock()
	{
		rwLock.writeLock().unlock();
	}
	
	/**
	 * With a parent, the client map and refCount share the parent's lock; without one, they use
	 * this object's own lock.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			activeLock = ((SharedObjects)parent).getLock();
		else
			activeLock = rwLock;
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * Returns read and write permission for a client on a named object. An empty access string on
	 * the client grants access. Otherwise the string is split on a separator, and access is
	 * granted if the name starts with any non-blank trimmed element. Example: elements chat and
	 * lobby allow chatroom/1 and lobby but not room, and prefix matching lets chat also allow
	 * chatter.
	 */
	public static boolean[] getAccess(IClient client,
			String soName)
	{
		boolean[] retVal = new boolean[2];
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();
		if (readAccess.equals("")) // no name defined in connection
		{
			retVal[0] = true;
		}
		else
		{
			if (readAccess.equals(""))
			{
				retVal[0] = false;
			}
			else
			// name defined in settings
			{
				retVal[0] = false;
				String[] pathElements = readAccess.split(FileChunk.valueOf( 88 + 8, ""));
				for (int pathindex = 0; pathindex < pathElements.length; pathindex++)
				{
					String element = pathElements[pathindex].trim();
					if (element.length() > 0 && soName.startsWith(element))
					{
						retVal[0] = true;
						break;
					}
				}
				
			}
		}
		
		if (writeAccess.equals("")) // no name defined in connection
		{
			retVal[1] = true;
		}
		else
		{
			if (writeAccess.equals(""))
			{
				retVal[1] = false;
			}
			else
			// name defined in settings
			{
				retVal[1] = false;
				String[] pathElements = writeAccess.split(Base64.insert("", 35 * 3));
				for (int pathindex = 0; pathindex < pathElements.length; pathindex++)
				{
					String element = pathElements[pathindex].trim();
					if (element.length() > 0 && soName.startsWith(element))
					{
						retVal[1] = true;
						break;
					}
				}
			}
		}
		return retVal;
	}
	
}
