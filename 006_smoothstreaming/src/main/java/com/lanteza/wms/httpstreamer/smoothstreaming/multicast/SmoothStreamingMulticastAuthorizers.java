/*
 * Keeps a process-wide, reference-counted registry of multicast listeners keyed by group name.
 * Each acquireAuthorizer call hands out a new numeric id and creates and starts a listener the
 * first time a name is seen. releaseAuthorizer drops one id and, when an entry has no ids left,
 * removes its name and shuts the listener down, so a later acquire builds a new one. Both maps
 * change together under lock, while listener init and shutdown run outside it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	
	/**
	 * Starts at 1 and goes up by one on each acquire, so ids are never reused.
	 */
	private long nextId = 1;
	/**
	 * Every id in an entry's ids set maps back to that entry here; entriesByName holds the same
	 * entries by name.
	 */
	private Map<Long, AuthorizerEntry > entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry > entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	/**
	 * Creates the instance lazily under staticLock, so callers that arrive together on first use
	 * share one instance.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		SmoothStreamingMulticastAuthorizers ret = null;
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			ret = instance;
		}
		return ret;
	}
	

	public SmoothStreamingMulticastAuthorizers()
	{
	}
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
	{
		// Null for an id that is unknown or already released.
		Long key = new Long(authorizerId);
		
		SmoothStreamingMulticastAuthorizer ret = null;
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(key);
			if (entry != null)
				ret = entry.authorizer;
		}
		
		return ret;
	}
	
	/**
	 * Returns false for an unknown or already released id, so releasing the same id a second time
	 * does nothing.
	 */
	public boolean releaseAuthorizer(long authorizerId)
	{
		boolean ret = false;
		Long key = new Long(authorizerId);
		
		AuthorizerEntry entry = null;
		boolean doRelease = false;
		
		// Release the id, and mark the authorizer to be released
		synchronized(lock)
		{
			entry = entriesById.remove(key);
			if (entry != null)
			{
				ret = true;
				entry.ids.remove(key);
				// Example: a name acquired as ids 1 and 2; releasing 1 leaves {2}, and releasing 2
				// empties the set and triggers shutdown.
				if (entry.ids.size() <= 0)
				{
					entriesByName.remove(entry.name);
					doRelease = true;
				}
			}
		}
		
		// Release the authorizer
		if (doRelease)
		{
			try
			{
				// Called outside lock; shutdown only clears the thread's flag, so the listener
				// stops after its next packet or timeout.
				entry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.insert("", 1479/215) + e.toString());
			}
		}
		
		return ret;
	}
	
	public long acquireAuthorizer(String name)
	{
		return acquireAuthorizer(name, 0);
	}
	
	public long acquireAuthorizer(String name, int flags)
	{

		long ret = -1;
		
		AuthorizerEntry entry = null;
		boolean doInit = false;
		
		synchronized(lock)
		{
			// Get an existing authorizer
			entry = entriesByName.get(name);
			
			// Check to see if we need to create it
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = name;
				// Constructed inside lock but initialised after it, so socket setup does not hold
				// up other callers.
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(name);
				doInit = true;
				entriesByName.put(name, entry);
			}

			ret = nextId;
			Long key = new Long(nextId);
			entry.ids.add(key);
			entriesById.put(key, entry);

			nextId++;
		}
		
		// Initialize a newly created authorizer (outside the lock)
		if (doInit)
		{
			// If init fails, the failure is logged; the id stays registered and is still returned.
			try
			{
				entry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.valueOf(111 - 26,"") + e.toString());
			}
		}

		
		return ret;
	}
	
}
