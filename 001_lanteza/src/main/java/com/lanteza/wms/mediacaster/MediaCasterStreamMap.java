/*
 * Keeps the application instance's registry of media caster stream items, keyed by an id string
 * built from stream name, packetizer and repeater. A second map links a player's source key to the
 * id it is registered under. Callers acquire items by name (optionally resolving the caster
 * through a stream type), release them, and register or unregister players. Every read or write of
 * either map happens under the read/write lock taken from the application's clients lock. New
 * items are created only in getOrCreateStreamItem, which stamps each with a rising unique id, and
 * doWatchdog, shutdown and release call into items only after unlocking.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance application = null;
    /**
     * Live items keyed by the id from MediaCasterItem.getIdString; there is one item per key, and
     * a newer item replaces an invalid one under the same key.
     */
    private Map<String, MediaCasterStreamItem> streamItems = new HashMap<String, MediaCasterStreamItem>();
    /**
     * Maps a player's source key (see getSrcKey) to the id string of the item it is registered
     * with; keys of zero or below are never stored.
     */
    private Map<Long, String> srcToMediaCaster = new HashMap<Long, String>();
	/**
	 * This is the application's clients lock object itself, so holding its write lock here also
	 * holds up any other code locking the same object.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Incremented only under the write lock, so every created item gets a distinct id that
	 * doWatchdog uses to tell a replaced item from the one it saw.
	 */
	private long uniqueIdCounter = 0;	
	
	public MediaCasterStreamMap(IApplicationInstance application)
	{
		this.application = application;
		
		lock = application.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return application;
	}
	
	/**
	 * Counts the distinct id strings currently stored, read under the read lock.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		
		lock.readLock().lock();
		try
		{
			count = streamItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 25 - 47) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * Runs each item's own watchdog and drops the items whose doWatchdog returns true. The list is
	 * copied under the read lock and the item calls run unlocked, bracketed by the validator's
	 * start and stop callbacks when the application has a validator.
	 */
	public void doWatchdog()
    {
		List<MediaCasterStreamItem> streamItemList = null;
		
        lock.readLock().lock();
        try
        {
        	streamItemList = new ArrayList<MediaCasterStreamItem>(streamItems.values());
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.valueOf(660 / 220, "") + e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        List<MediaCasterStreamItem> streamItemsToRemove = new ArrayList<MediaCasterStreamItem>();
        
        if (streamItemList != null)
        {
        	IMediaCasterValidateMediaCaster validateMediaCaster = application.getMediaCasterValidator();
        	if (validateMediaCaster != null)
        		validateMediaCaster.onValidateMediaCastersStart(application);
		
			for (MediaCasterStreamItem streamItem : streamItemList)
			{
                if(streamItem.doWatchdog())
                	streamItemsToRemove.add(streamItem);
			}
			
        	if (validateMediaCaster != null)
        		validateMediaCaster.onValidateMediaCastersStop(application);
        }
        
        // The write lock is taken only when at least one item asked to be dropped.
        if (streamItemsToRemove.size()>0)
        {
	        lock.writeLock().lock();
	        try
	        {
	        	for(MediaCasterStreamItem streamItem : streamItemsToRemove)
		        {
	        		String mediaCasterId = streamItem.getMediaCasterId();
	        		MediaCasterStreamItem removeStreamItem = streamItems.get(mediaCasterId);
	        		// Comparing unique ids keeps an item created under the same key after the
	        		// snapshot: if item 3 for "live" was flagged but getOrCreateStreamItem has
	        		// since stored item 4 there, 4 != 3 and nothing is removed.
	        		if (removeStreamItem != null && removeStreamItem.getUniqueId() == streamItem.getUniqueId())
	        			streamItems.remove(mediaCasterId);
		        }
	        }
	        catch (Exception e)
	        {
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 48 + 65) + e.toString());
	        }
	        finally
	        {
	            lock.writeLock().unlock();
	        }
        }    	
    }
	
	/**
	 * Empties both maps in one write-locked step, then shuts down the detached items without the
	 * lock; each shutdown has its own try, so one failure does not skip the rest.
	 */
	public void shutdown(boolean isNow)
    {
		List<MediaCasterStreamItem> streamItemList = null;
    	
		lock.writeLock().lock();
		try
		{
			streamItemList = new ArrayList<MediaCasterStreamItem>();
			streamItemList.addAll(streamItems.values());
			streamItems.clear();
			srcToMediaCaster.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.valueOf(28 + 11, "") + e.toString());
		}
		finally 
		{
			lock.writeLock().unlock();
		}
    	
    	
		if (streamItemList != null)
		{
			for(MediaCasterStreamItem streamItem : streamItemList)
			{
				try
				{
					streamItem.shutdown(isNow);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.valueOf(121 + 101, "") + e.toString());
				}
			}
		}
    }
	
	/**
	 * Builds the id from the play's parent stream name, packetizer and repeater, using the same
	 * getIdString scheme as acquire.
	 */
	private final String getPlayIdString(IMediaStreamPlay play, MediaCasterItem mediaCaster)
	{
		IMediaStream parentStream = play.getParent();
		String parentStreamName = parentStream.getName();
		String parentStreamTranscoder = parentStream.getLiveStreamPacketizer();
		String parentStreamRepeater = parentStream.getLiveStreamRepeater();

		String idString = MediaCasterItem.getIdString(parentStreamName, parentStreamTranscoder, parentStreamRepeater);
		return idString;
	}
	
	/**
	 * The id is built from name, packetizer and repeater alone.
	 */
	private final String buildIdString(String name, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		return MediaCasterItem.getIdString(name, liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * Returns a copy of the keys, so callers can iterate it without holding the lock.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> namesList = new ArrayList<String>();
		
		lock.readLock().lock();
		try
		{
			namesList.addAll(streamItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.valueOf(-47 - -62, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return namesList;
	}
	
	/**
	 * Under the write lock, returns the stored item if it is still valid. Otherwise it creates one
	 * with the next unique id, initialises it with this map as owner and stores it, replacing an
	 * invalid entry. On an exception the error is logged and whatever was assigned so far is
	 * returned.
	 */
	private final MediaCasterStreamItem getOrCreateStreamItem(String idString, String streamExt, MediaCasterItem mediaCaster, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem streamItem = null;

		lock.writeLock().lock();
		try
		{
			streamItem = streamItems.get(idString);

			if (streamItem != null)
			{
				boolean isValid = streamItem.isValid();
				if (!isValid)
					streamItem = null;
			}
			
			if (streamItem == null)
			{
				uniqueIdCounter++;
				streamItem = new MediaCasterStreamItem(uniqueIdCounter);
				streamItem.init(idString, streamExt, mediaCaster, this, liveStreamPacketizer, liveStreamRepeater);
				streamItems.put(idString, streamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.valueOf(59 * 33, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return streamItem;
	}
	
	public MediaCasterStreamItem getMediaCaster(String name)
	{
		return getMediaCaster(name, null, null);
	}
	
	/**
	 * Lookup only: no item is ever created here, and null comes back when nothing is stored for
	 * the id.
	 */
	public MediaCasterStreamItem getMediaCaster(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String idString = MediaCasterItem.getIdString(name, liveStreamPacketizer, liveStreamRepeater);
		
		MediaCasterStreamItem streamItem = null;
		lock.readLock().lock();
		try
		{
			streamItem = streamItems.get(idString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 63 - 60) + idString + Base64.insert("", -32 - 1) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return streamItem;
	}
	
	public MediaCasterStreamItem acquire(String name, String liveStreamPacketizer, String liveStreamRepeater)
    {
    	return acquire(name, liveStreamPacketizer, liveStreamRepeater, (String)null);
    }

    public MediaCasterStreamItem acquire(String name)
    {
    	return acquire(name, (String)null, (String)null, (String)null);
    }
    
    public MediaCasterStreamItem acquire(String name, MediaCasterItem mediaCaster)
    {
    	return acquire(name, null, null, mediaCaster);
    }
	
	/**
	 * Splits the extension off the name, builds the id from the bare name, then gets or creates
	 * the item and calls acquire on it; null is returned only when getOrCreateStreamItem yields
	 * none.
	 */
	public MediaCasterStreamItem acquire(String name, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		MediaCasterStreamItem streamItem = null;

		String qStr = null;
		
		// decodeStreamExtension returns the bare name at index 0 and the extension at index 1.
		String[] nameParts = ModuleUtils.decodeStreamExtension(name, Base64.insert("", -39 - -53));

		// get the stream name and stream extension
		String streamName = nameParts[0];
		String streamExt = nameParts[1];

		// get the query string
		boolean hasQuery = streamName.indexOf(Base64.insert("", 107 + 69)) >= 0;
		int q = streamName.indexOf("");
		if (!hasQuery && q >= 0)
		{
			qStr = streamName.substring(q + 1);
			streamName = streamName.substring(0, q);
		}
		
		String idString = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCaster); 
		
		streamItem = getOrCreateStreamItem(idString, streamExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		if (streamItem != null)
		{
			streamItem.acquire();
		}

		return streamItem;
	}
	
	// Looks up or creates the stream item, then acquires and releases it in one step.
	public MediaCasterStreamItem acquireAndRelease(String name, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		MediaCasterStreamItem streamItem = null;
		
		String qStr = null;
		
		String[] nameParts = ModuleUtils.decodeStreamExtension(name, FileChunk.valueOf(5 * 9, ""));

		// get the stream name and stream extension
		String streamName = nameParts[0];
		String streamExt = nameParts[1];

		// get the query string
		boolean hasQuery = streamName.indexOf(Base64.insert("", 372 / 109)) >= 0;
		int q = streamName.indexOf("");
		if (!hasQuery && q >= 0)
		{
			qStr = streamName.substring(q + 1);
			streamName = streamName.substring(0, q);
		}
		
		String idString = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCaster); 
		
		streamItem = getOrCreateStreamItem(idString, streamExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		if (streamItem != null)
		{
			streamItem.acquireAndRelease();
		}

		return streamItem;
	}

	public MediaCasterStreamItem acquire(String name, String streamType)
    {
    	return acquire(name, null, null, streamType);
    }

	/**
	 * Resolves the caster from the stream type: the type's definition on the virtual host names a
	 * caster in one of its properties, which is then looked up in the vhost's caster list. Each
	 * missing step logs an error and returns null without creating an item.
	 */
	public MediaCasterStreamItem acquire(String name, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem streamItem = null;

		String qStr = null;
		
		String[] nameParts = ModuleUtils.decodeStreamExtension(name, FileChunk.valueOf(62 - 60, ""));

		// get the stream name and stream extension
		String streamName = nameParts[0];
		String streamExt = nameParts[1];

		// get the query string
		boolean hasQuery = streamName.indexOf(FileChunk.valueOf(50 - -5, "")) >= 0;
		int q = streamName.indexOf("");
		if (!hasQuery && q >= 0)
		{
			qStr = streamName.substring(q + 1);
			streamName = streamName.substring(0, q);
		}
		
		IVHost vhost = application.getVHost();
    	// A null type falls back to the application's own stream type.
    	if (streamType == null)
    		streamType = application.getStreamType();
    	
		StreamItem streamTypeDef = vhost.getStreamTypes().getStreamDef(streamType);
		if(streamTypeDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 47 * 11) + streamType);
			return streamItem;
		}
		
		String mediaCasterName = null;
		
		WMSProperties streamTypeProps = streamTypeDef.getProperties();
		if (streamTypeProps != null)
			mediaCasterName = streamTypeProps.getPropertyStr(Base64.insert("", 104 - 51), mediaCasterName);
		
		if (mediaCasterName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.valueOf(89 - 43, "") + streamType);
			return streamItem;
		}
		
		MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		if (mediaCaster == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 32 + 98) + mediaCasterName);
			return streamItem;
		}
		
		String idString = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCaster); 
		
		streamItem = getOrCreateStreamItem(idString, streamExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		if (streamItem != null)
		{
			streamItem.acquire();
		}

		return streamItem;
	}
	
	/**
	 * Releases without touching the map, so the item stays stored whatever its remaining count.
	 */
	public void release(MediaCasterStreamItem streamItem)
	{
		streamItem.release();
	}

	/**
	 * Release, the zero-count check, invalidation and removal share one write lock; shutdown runs
	 * after unlocking, and only when this call removed the item.
	 */
	public void release(MediaCasterStreamItem streamItem, boolean shutdownIfUnused)
	{
		boolean shutdownStream = false;
		lock.writeLock().lock();
		try
		{
			streamItem.release();
			if (shutdownIfUnused && streamItem.getLockCount() == 0)
			{
				streamItem.setValid(false);
				streamItems.remove(streamItem.getMediaCasterId());
				shutdownStream = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.valueOf(41 - -52, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	
		if (shutdownStream)
			streamItem.shutdown(false);
	}

	/**
	 * Removes the entry under the item's id without releasing, invalidating or shutting the item
	 * down.
	 */
	public void remove(MediaCasterStreamItem streamItem)
	{
		lock.writeLock().lock();
		try
		{
			streamItems.remove(streamItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 142 / 44) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Zero and negative keys, including the -1 that getSrcKey returns for a missing play or
	 * parent, count as unregistered and return null without locking.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
    {
		if(streamSrc <= 0)
			return null;
		
        String mediaCasterId = null;
        
        lock.readLock().lock();
        try
        {
        	mediaCasterId = srcToMediaCaster.get(new Long(streamSrc));
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 20 - 24) + e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        return mediaCasterId;
    }
	
	/**
	 * Same key rule as streamSrcToMediaCaster: non-positive keys are ignored.
	 */
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
    {
		if(streamSrc <= 0)
			return;
		
        lock.writeLock().lock();
        try
        {
        	srcToMediaCaster.put(new Long(streamSrc), mediaCasterId);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.valueOf(23 * 53, "") + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
    {
		if(streamSrc <= 0)
			return;
		
        lock.writeLock().lock();
        try
        {
        	srcToMediaCaster.remove(new Long(streamSrc));
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 55 * 27) + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
	
	/**
	 * Puts the parent stream's src in the low bits and the client id in the high 32 bits, so
	 * players from different clients with the same src get different keys: src 5 for client 2
	 * gives (2 << 32) + 5 = 8589934597. Returns -1 when there is no play or no parent.
	 */
	private final long getSrcKey(IMediaStreamPlay streamPlay)
	{
		long streamSrc = -1;
		if (streamPlay != null)
		{
			IMediaStream stream = streamPlay.getParent();
			if (stream != null)
			{
				streamSrc = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
					streamSrc += (((long)client.getClientId()) << 32L);
			}
		}
		return streamSrc;
	}
	
	/**
	 * Treats a null on either side as different, so a player with no recorded id always goes
	 * through registration.
	 */
	private final boolean isSameNonNull(String firstString, String secondString)
    {
    	if (firstString == null)
            return false;

        if (secondString == null)
            return false;

        return firstString.equals(secondString);
    }
	
	/**
	 * Moves a player when the id derived from its stream differs from the one recorded under its
	 * source key: it unregisters from the old item, registers with the new one and records the new
	 * id. When both ids match, nothing happens.
	 */
	public void registerPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCaster)
	{
		long streamSrc = getSrcKey(streamPlay);
		String oldIdString = streamSrcToMediaCaster(streamSrc);
		
		String newIdString = getPlayIdString(streamPlay, mediaCaster);
		
		String streamExt = streamPlay.getParent().getExt();
		String parentStreamTranscoder = streamPlay.getParent().getLiveStreamPacketizer();
		String parentStreamRepeater = streamPlay.getParent().getLiveStreamRepeater();
		if (!isSameNonNull(oldIdString, newIdString))
		{
			MediaCasterStreamItem streamItem = null;
			
			if (oldIdString != null)
			{
				// Goes through getOrCreateStreamItem, so if the old item is gone a fresh one is
				// created just to unregister from.
				streamItem = getOrCreateStreamItem(oldIdString, streamExt, mediaCaster, parentStreamTranscoder, parentStreamRepeater);
				if (streamItem != null)
				{
					streamItem.unregisterPlayer(streamPlay);
				}
			}

			streamItem = getOrCreateStreamItem(newIdString, streamExt, mediaCaster, parentStreamTranscoder, parentStreamRepeater);
			if (streamItem != null)
			{
				streamItem.registerPlayer(streamPlay);
			}
			
			// A non-positive source key is not recorded, so such a player is registered again on
			// every call.
			addStreamSrcToMediaCaster(streamSrc, newIdString);
		}
	}
	
	/**
	 * Unregisters from the item for the player's current id, creating that item if it is absent,
	 * then forgets the source key.
	 */
	public void unregisterPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCaster)
	{
		long streamSrc = getSrcKey(streamPlay);
		String idString = getPlayIdString(streamPlay, mediaCaster);
		String streamExt = streamPlay.getParent().getExt();
		
		String parentStreamTranscoder = streamPlay.getParent().getLiveStreamPacketizer();
		String parentStreamRepeater = streamPlay.getParent().getLiveStreamRepeater();
		
		MediaCasterStreamItem streamItem = getOrCreateStreamItem(idString, streamExt, mediaCaster, parentStreamTranscoder, parentStreamRepeater);
		if (streamItem != null)
		{
			streamItem.unregisterPlayer(streamPlay);
		}
		
		clearStreamSrcToMediaCaster(streamSrc);
	}

}
