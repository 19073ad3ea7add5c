/*
 * Caches Verimatrix keys by position id and fetches missing ones from the key server, either
 * synchronously in getKey or in the background through a queue that run drains on the thread pool.
 * preFetchKey queues uncached resources and starts at most one run task at a time through the
 * isRunning flag, while trim evicts entries idle for longer than trimTimeout. The queue, the
 * cache, isRunning and active are all guarded by lock, and init must supply the pool and module
 * before any lookup or prefetch.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning=false;
	protected boolean active=true;
    protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;

	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	
	protected int trimTimeout=60*1000*10;			//the time in ms since a key was last fetched or requested for prefetch before it is removed from the cache
	
	public VerimatrixPreFetchRunner()
	{
	}

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool=threadPool;
		this.module=module;
	}
	
	/**
	 * Gets the key resource for the given asset, position and stream, from the cache or from the key server
	 * 
	 * @param assetid
	 *            asset id
	 * @param positionCount
	 *            position count
	 * @param streamName
	 *            name of the stream
	 * @return key resource, or null if it could not be obtained
	 */
	public VerimatrixResource getKey(long assetid, long positionCount, String streamName)
	{
		VerimatrixResource res = null;
		
		String positionId=VerimatrixResource.getPositionId(assetid, positionCount,streamName);
		
		if (res==null)
		{
			synchronized(lock)
			{
				// A cache hit here does not update lastAccessTime, so only preFetchKey calls keep
				// a cached key from being trimmed.
				res=resourceList.get(positionId);
			}
			
			if (res!=null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 460 / 69) + positionId);
		}

		if (res==null)
		{
			try
			{
				// On a miss the key is fetched synchronously; if the server is unavailable or the
				// key is not good, nothing is cached and null is returned.
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, assetid, streamName, positionCount);
					if (keyResponse.isGoodKey())
					{
						res=new VerimatrixResource(assetid,positionCount,streamName);
						res.key=keyResponse.key;
						res.location=keyResponse.location;
						res.locationBase=keyResponse.locationBase;
						res.lastAccessTime=System.currentTimeMillis();
						res.keyFetched();
						
						synchronized(lock)
						{
							resourceList.put(positionId,res);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.insert("", 44 - 49) + e.toString());
			}
			
			if (res!=null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.valueOf(73 + 99, "") + positionId);
		}
		
		
		if (res==null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 270 / 60) + positionId);
		
		return res;
	}
	
	public void preFetchKey(long assetid, long positionCount, String streamName)
	{
		VerimatrixResource res=new VerimatrixResource(assetid,positionCount,streamName);
		
		preFetchKey(res);
	}
	
	public void preFetchKey(VerimatrixResource res)
	{
		String positionId=res.getPositionId();
		
		long time=System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource v=resourceList.get(positionId);
			if (v!=null)
			{
				// Refreshing the access time of a cached entry keeps trim from evicting it.
				v.lastAccessTime=time;
			}
			else if (!fetchQueue.contains(res))
			{
				// contains relies on VerimatrixResource.equals to detect a position that is
				// already queued.
				fetchQueue.add(res);
			}
			
			// Called while holding lock; Java monitors are reentrant, so the synchronized block
			// inside runIfNeeded does not block here.
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock){
			resourceList.clear();
		}
	}
	
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		boolean _isRunning=false;
		synchronized(lock)
		{
			_isRunning=isRunning;
		}
		return _isRunning;
	}
	
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				// Setting isRunning before execute means a later caller sees it set and submits no
				// second task; run clears it when the queue empties.
				isRunning=true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		boolean _work=false;
		synchronized(lock)
		{
			_work=fetchQueue.size()>0;
		}
		
		return _work;
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active=false;
		}
	}
	
	public void trim()
	{
		List<VerimatrixResource> copyList=new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			
			// Works on a snapshot so the lock is taken per entry rather than held for the whole
			// pass and the debug logging.
			copyList.addAll(resourceList.values());
		}

		long time=System.currentTimeMillis();
		for(VerimatrixResource res:copyList)
		{
			String positionId=res.getPositionId();
			boolean doRemove=false;
			synchronized(lock)
			{
				// With the default 600000 ms, an entry last accessed 660000 ms before time is
				// removed, while one accessed 500000 ms before is kept.
				if (time-res.lastAccessTime>trimTimeout)
				{
					resourceList.remove(positionId);
					doRemove=true;
				}
				
				if (!active)
					break;
			}
			
			if (doRemove && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", -21 - 27) + positionId);
		}
	}

	public void run()
	{
		boolean _running=true;
		VerimatrixResource res=null;
		
		while(_running)
		{
			try
			{
				// res is null on the first pass, so the task starts by dequeuing; a fetch that
				// fails, or finds the server unavailable, drops that resource without requeueing
				// it.
				if (res!=null && module.isServerAvailable())
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, res.assetId, res.resourceStreamName, res.resourcePositionCount);
					if (keyResponse.isGoodKey())
					{
						String positionId=res.getPositionId();
						res.key=keyResponse.key;
						res.location=keyResponse.location;
						res.locationBase=keyResponse.locationBase;
						res.lastAccessTime=System.currentTimeMillis();
						res.keyFetched();

						synchronized(lock)
						{
							resourceList.put(positionId,res);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.valueOf(522 / 126, "") + e.toString());
			}
			
			synchronized(lock)
			{
				res=null;
				// Dequeuing and the isRunning reset happen under the same lock as the enqueue in
				// preFetchKey, so a new item is either taken by this loop or finds isRunning false
				// and starts a new task. When inactive, queued items are left in place.
				if (active && fetchQueue.size()>0)
				{
					res=fetchQueue.remove(0);
				}
				else
				{
					isRunning=false;
					_running=false;
				}
			}
		}
	}
}
