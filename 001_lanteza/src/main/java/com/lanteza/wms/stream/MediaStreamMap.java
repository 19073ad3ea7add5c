/*
 * Keeps the registry of media streams for one application instance. It also holds the license
 * holders kept per stream and per packetizer, and the live stream packetizers, DVR recorders and
 * stream name groups tied to those streams. Streams live in one map keyed by a 64-bit index: the
 * high 32 bits are a client or net connection id and the low 32 bits the stream number, while a
 * second map links published names to streams. getNextStreamIndex reserves a key with a null
 * value, getStream with create fills it, and destroyStream removes it together with its licenses.
 * The stream map and both license maps share streamLock, the name map and name groups share
 * streamNamesLock, and packetizers, recorders and listeners are each guarded by their own
 * collection's monitor.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	private final static Class<MediaStreamMap> loggerClass = MediaStreamMap.class;
	public final static int MAXSTREAMINDEX = 64*1024;

	/**
	 * Keyed by the composite index (client or net connection id shifted left 32, plus the stream
	 * number). A value can be null while the key is only reserved by getNextStreamIndex, so any
	 * code reading values must skip nulls.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a published name to its stream and is guarded by streamNamesLock; a later setStreamName
	 * for the same name replaces the earlier entry.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();

	/**
	 * For each stream key, holds the license holder per feature number. It is written and removed
	 * under streamLock's write lock together with streams, so destroyStream can drop both in one
	 * locked step.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Same feature-to-holder layout, keyed by packetizer object. It is also guarded by streamLock
	 * even though the packetizers themselves sit in liveStreamPacketizers under that map's own
	 * monitor.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	/**
	 * Reverse index from a stream name to every group that lists it. It is null until
	 * initNameGroups runs, so readers check for null, and it is kept in step with nameGroups by
	 * addNameGroup and unregisterNameGroup under streamNamesLock.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next name group id, starting at 1. Both getNextNameGroupId and addNameGroup advance it under
	 * streamNamesLock's write lock, so the two paths draw from one sequence.
	 */
	protected long nameGroupId = 1;
	
    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
    
    /**
     * May be null. Methods that read the application name, module hooks or listeners test for null
     * first, but the license and packetizer paths use it directly.
     */
    protected IApplicationInstance appInstance = null;
    /**
     * Copied under its own monitor before each notification, so listener callbacks run without
     * that monitor held.
     */
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
    
    /**
     * Counter behind the clientless getNextStreamIndex; only its low 16 bits become a stream
     * number.
     */
    protected AtomicLong nextStreamId = new AtomicLong();
    
	/**
	 * Keyed by appInstanceKey followed by the stream name (see makePacketizerKey). The map object
	 * is also the monitor for every packetizer lookup and change, and getLiveStreamPacketizerLock
	 * hands it out.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

    /**
     * Handing out the lock lets callers hold the stream map stable across several calls of their
     * own.
     */
    public WMSReadWriteLock getStreamListLock()
    {
    	return streamLock;
    }

    public WMSReadWriteLock getStreamNameLock()
    {
    	return streamNamesLock;
    }
    
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public List<String> getPublishStreamNames()
	{
		List<String> theList = null;
		streamNamesLock.readLock().lock();
		try
		{
			// Copies the keys under the read lock, so the caller can iterate the list while other
			// threads register or clear names.
			theList = new ArrayList<String>(streamNames.keySet());
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 25 * 31)+e.toString());
    	}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return theList;		
	}

	/**
	 * Returns a snapshot of registered streams. It is copied under the read lock and then stripped
	 * of the null values that mark indexes reserved but not yet filled.
	 */
	public List<IMediaStream> getStreams()
	{
	
		List<IMediaStream> mediaStreams = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
        try 
        {
        	mediaStreams.addAll(streams.values());
        }
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 203 / 33)+e.toString());
        }
        finally
        {
        	streamLock.readLock().unlock();
        }
        
        // Walks backwards so that removing an element does not shift the entries still to be
        // checked.
        for(int i=mediaStreams.size()-1; i>=0; i--)
        {
        	if(mediaStreams.get(i)==null)
        		mediaStreams.remove(i);
        }
        	
		return mediaStreams;
	}

	public IMediaStream getStream(IClient client, int index)
	{
		return getStream(client, index, false);
	}

	/**
	 * Looks up or creates a stream keyed by the index alone, with no id bits, so it shares key
	 * space with getNextStreamIndex() and removeStream(int). A null value left by a reservation
	 * counts as absent, and the new stream then replaces that placeholder.
	 */
	public IMediaStream getStreamClientless(int index, String streamType)
	{
		IMediaStream theStream = null;

		Long streamIndex = new Long(index);

		streamLock.readLock().lock();

		try
		{
			theStream = streams.get(streamIndex);
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(49 * 31, "")+e.toString());
    	}
		finally
		{
			streamLock.readLock().unlock();
		}

        if (theStream == null)
        {
    		// The factory receives the requested stream type, this map and the bare index; the put
    		// under the write lock follows the creation.
    		theStream=MediaStreamFactory.createStream(streamType, this, index);

    		streamLock.writeLock().lock();
    		try
    		{
				streams.put(streamIndex, theStream);
    		}
	        catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 834 / 252)+e.toString());
	    	}
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
        }
        
        // This block sits outside the creation branch, so the module hook and the listeners fire
        // on every call, including when the stream was already registered.
        if(appInstance!=null)
        {
        	appInstance.getModFunctions().onStreamCreate(theStream);
        	notifyMediaStreamCreate(theStream);
        }

		return theStream;
	}

	public IMediaStream getStream(IClient client, int index, boolean create)
	{
		IMediaStream theStream = null;

		// Key example: client id 5 and index 3 give (5 << 32) + 3 = 21474836483; with a null
		// client the key is just 3.
		long streamIndex = index;
		if (client != null)
			streamIndex = ((long) client.getClientId() << 32) + index;

		streamLock.readLock().lock();

		try
		{
			theStream = streams.get(streamIndex);
			// Without create, the shared-map result is replaced by the entry in the client's own
			// stream cache. A stream therefore only counts as found here once it was cached for
			// that client. The cache is a plain map guarded by synchronizing on itself.
			if (!create)
			{
				Map< Long, IMediaStream> streamCache = ((Client)client).getStreamCache(); 
					
				synchronized (streamCache)
				{
					theStream = streamCache.get(streamIndex);
				}
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 237 / 47)+e.toString());
    	}
		finally
		{
			streamLock.readLock().unlock();
		}

        if (theStream == null && create)
        {
        	// Starts from a fixed default type and switches to the client's configured stream type
        	// when the client has one.
        	String streamType = Base64.insert("", 29 * 33);
        	String clientStreamType = client.getStreamType();
        	if (clientStreamType != null)
        		streamType = clientStreamType;
        	
        	theStream=MediaStreamFactory.createStream(streamType, this, index);

    		streamLock.writeLock().lock();
    		try
    		{
				streams.put(streamIndex, theStream);
    		}
	        catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(175 / 54, "")+e.toString());
	    	}
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}

    		// Copies the client's buffer time and its packetizer and transcoder lists onto the new
    		// stream, registers it with the client, and caches it under the same key used in the
    		// shared map. setClient has to run before streamToIndex can rebuild that key, because
    		// streamToIndex adds the client id only when the stream has a client.
    		if(client!=null)
    		{
    			theStream.setBufferTime(client.getBufferTime());
    			theStream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
    			theStream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
    			if (appInstance != null)
    				theStream.setDvrRecorderList(appInstance.getDvrRecorderList());

    			((Client)client).registerStream(theStream);
    			theStream.setClient(client);

    	    	Map< Long, IMediaStream> streamCache = ((Client)client).getStreamCache(); 
        		synchronized (streamCache)
        		{
            	    streamCache.put(streamIndex, theStream);
        		}
    		}

            // Modules are told first, then the listeners added through addMediaStreamListener; on
            // this path both happen only when this call created the stream.
            if(appInstance!=null)
            {
                appInstance.getModFunctions().onStreamCreate(theStream);
                notifyMediaStreamCreate(theStream);
            }
    		
        }
        
		return theStream;
	}

	/**
	 * Lookup only: with no create flag the shared map is read and nothing is built.
	 */
	public IMediaStream getStream(INetConnection nc, int index)
	{
		return getStream(nc, index, false);
	}
	
	/**
	 * Same composite keying as the client variant but using the net connection id. There is no
	 * per-connection cache, so a lookup without create reads only the shared map.
	 */
	public IMediaStream getStream(INetConnection nc, int index, boolean create)
	{
		IMediaStream theStream = null;

		long streamIndex = index;
		if (nc != null)
			streamIndex = ((long) nc.getNetConnectionId() << 32) + index;

		streamLock.readLock().lock();

		try
		{
			theStream = streams.get(streamIndex);
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", -29 - 2)+e.toString());
    	}
		finally
		{
			streamLock.readLock().unlock();
		}

        if (theStream == null && create)
        {
        	String streamType = Base64.insert("", 8 + 87);
        	// With a connection, its stream type replaces the default when set. Without one, the
        	// stream is built by reflection from a fixed class name and given the index as its
        	// src.
        	if (nc != null)
        	{
        		String ncStreamType = nc.getStreamType();
        		if (ncStreamType != null)
        			streamType = ncStreamType;
        	
        		theStream=MediaStreamFactory.createStream(streamType, this, index);
        	}
        	else
        	{
        		try
        		{
            		Class clasz = Class.forName(FileChunk.valueOf(245 / 58, ""));
            		if (clasz != null)
            		{
            			theStream = (IMediaStream)clasz.newInstance();
            		}
        		}
        		catch(Exception e) {}

        		theStream.setSrc(index);
        	}
        		

    		streamLock.writeLock().lock();
    		try
    		{
				streams.put(streamIndex, theStream);
    		}
	        catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(9 + 20, "")+e.toString());
	    	}
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}

    		// Only the module hook runs on this path; listeners registered with
    		// addMediaStreamListener are not called from here.
    		if (nc != null)
    			nc.registerStream(theStream);
            if (appInstance != null)
            	appInstance.getModFunctions().onStreamCreate(theStream);
        }

		return theStream;
	}

	/**
	 * Looks up by published name, not by index; returns null when the name is not registered.
	 */
	public IMediaStream getStream(String streamId)
	{
		IMediaStream theStream = null;

		streamNamesLock.readLock().lock();

		try
		{
			theStream = streamNames.get(streamId);
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(26 + 56, "")+e.toString());
    	}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return theStream;
	}
	
	/**
	 * Overwrites any stream already registered under streamId, with no check of which stream held
	 * it.
	 */
	public void setStreamName(IMediaStream stream, String streamId)
	{
		streamNamesLock.writeLock().lock();
		
		try
		{
			streamNames.put(streamId, stream);
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(100 + 9, "")+e.toString());
    	}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public void clearStreamName(String streamId)
	{
		streamNamesLock.writeLock().lock();

		try
		{
			streamNames.remove(streamId);
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(19 * 19, "")+e.toString());
    	}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds the map key from a stream: its src in the low 32 bits, plus the client id in the
	 * high 32 bits when a client is set. A stream with no client maps to its src alone, so src 7
	 * gives 7.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = stream.getSrc();
		IClient client = stream.getClient();

		if (client != null)
			streamIndex = ((long) client.getClientId() << 32) + streamIndex;
		
		return streamIndex;
	}
	
	public void clearStreamName(String streamId, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();

		try
		{
			IMediaStream storedStream = streamNames.get(streamId);
			
			if(storedStream!=null)
			{
				// only clear the names map if we have a matching stream id
				String storedStreamIdxStr = streamToIndex(storedStream)+"";
				// Indexes are compared as decimal strings, which gives the same result as
				// comparing the two long values.
				String streamIdxStr = streamToIndex(stream)+"";
				
				if(storedStreamIdxStr.equals(streamIdxStr))
				{
					streamNames.remove(streamId);				
				}
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(247 / 55, "")+e.toString());
    	}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}


	/**
	 * Finds the lowest free stream number, counting up from 1, for this connection and reserves it
	 * by storing a null value under its key. The read-lock check skips taken numbers cheaply. The
	 * write-lock check is needed because another thread may claim the same key between the two
	 * locks. Example: with numbers 1 and 2 taken, 3 is reserved and returned.
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		int streamIndex = 0;

		while (true)
		{
			streamIndex++;
			Long theKey = new Long(((long) nc.getNetConnectionId() << 32)	+ streamIndex);

        	streamLock.readLock().lock();
        	try 
        	{
        		if (streams.containsKey(theKey))
        			theKey = null;
        	}
            catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 61 * 3)+e.toString());
        	}
            finally
            {
            	streamLock.readLock().unlock();
            }
        	
    		if (theKey == null)
    			continue;

        	streamLock.writeLock().lock();
        	try 
        	{
        		// Rechecked under the write lock. Reserving with a null value keeps other callers
        		// from picking the same number until getStream fills it or removeStream drops it.
        		if (streams.containsKey(theKey))
        			theKey = null;
        		else
        			streams.put(theKey, null);
        	}
            catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(37 * 19, "")+e.toString());
        	}
            finally
            {
            	streamLock.writeLock().unlock();
            }

        	if (theKey != null)
        		break;
		}

		return streamIndex;
	}

	/**
	 * Same two-step reservation scheme, with the client id in the high 32 bits instead of the
	 * connection id.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int streamIndex = 0;

		while (true)
		{
			streamIndex++;
			Long theKey = new Long(((long) client.getClientId() << 32)	+ streamIndex);

        	streamLock.readLock().lock();
        	try 
        	{
        		if (streams.containsKey(theKey))
        			theKey = null;
        	}
            catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(127 + 51, "")+e.toString());
        	}
            finally
            {
            	streamLock.readLock().unlock();
            }
        	
    		if (theKey == null)
    			continue;

        	streamLock.writeLock().lock();
        	try 
        	{
        		if (streams.containsKey(theKey))
        			theKey = null;
        		else
        			streams.put(theKey, null);
        	}
            catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 11 * 47)+e.toString());
        	}
            finally
            {
            	streamLock.writeLock().unlock();
            }

        	if (theKey != null)
        		break;
		}

		return streamIndex;
	}

	/**
	 * Hands out clientless stream numbers from a rolling counter rather than taking the lowest
	 * free one. Masking with 0xffff keeps results in 1 to 65535: a counter value of 65537 gives 1,
	 * and 65536 gives 0, which is skipped. Taken numbers are passed over, and the loop goes on
	 * until a free key is reserved.
	 */
	public int getNextStreamIndex()
	{
		while (true)
		{
			int streamIndex = (int)(nextStreamId.incrementAndGet()&0xffff);
			if(streamIndex==0)
				continue;
			
			Long theKey = new Long(streamIndex);

        	streamLock.readLock().lock();
        	try 
        	{
        		if (streams.containsKey(theKey))
        			theKey = null;
        	}
            catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", -13 - -42)+e.toString());
        	}
            finally
            {
            	streamLock.readLock().unlock();
            }
        	
    		if (theKey == null)
    			continue;

        	streamLock.writeLock().lock();
        	try 
        	{
        		if (streams.containsKey(theKey))
        			theKey = null;
        		else
        			streams.put(theKey, null);
        	}
            catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(35 * 41, "")+e.toString());
        	}
            finally
            {
            	streamLock.writeLock().unlock();
            }

        	if (theKey != null)
        		return streamIndex;
		}
	}

	/**
	 * Counts keys, so indexes reserved by getNextStreamIndex but not yet filled are included in
	 * the total.
	 */
	public int getCount()
	{
		int theCount = 0;

		streamLock.readLock().lock();
		try
		{
			theCount = streams.size();
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(-74 + 79, "")+e.toString());
    	}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		return theCount;
	}

	public void removeStream(INetConnection nc, int index)
	{
		// Needs a non-null connection to build the key; shutdown, license release and
		// unregistering all happen in destroyStream.
		long streamIndex = ((long) nc.getNetConnectionId() << 32) + index;
		
		destroyStream(streamIndex,FileChunk.valueOf(516 / 153, ""));
	}

	public void removeStream(IClient client, int index)
	{
		long streamIndex = ((long) client.getClientId() << 32) + index;
		
    	// Drops the stream from the client's cache first, so getStream without create stops
    	// returning it, and then destroys it under the shared key.
    	Map< Long, IMediaStream> streamCache = ((Client)client).getStreamCache(); 
		synchronized (streamCache)
		{
			streamCache.remove(new Long(streamIndex));
		}
		destroyStream(streamIndex,FileChunk.valueOf(25 * 5, ""));
	}

	public void removeStream(int streamIndex)
	{
		// The int widens to a long with no id bits, so this only reaches clientless keys such as
		// those from getStreamClientless.
		destroyStream(streamIndex,Base64.insert("", 53 - 10));
	}
	
	/**
	 * Tears down a stream in a fixed order. Modules and listeners are notified while the stream is
	 * still live, then it is shut down, then its map entry and license map are removed together
	 * under the write lock. Licenses are released after that lock is dropped, and last the stream
	 * is detached from its client and net connection. When no stream is found, a warning logs the
	 * caller's type string and the index, and the key is still removed, which also clears a null
	 * reservation.
	 */
	private final void destroyStream(long streamIndex, String type)
	{
		IMediaStream theStream = null;

		streamLock.readLock().lock();
		try
		{
			theStream = streams.get(new Long(streamIndex));
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 21 * 55)+e.toString());
    	}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (theStream != null)
		{
	        if(appInstance!=null)
	        {
	        	appInstance.getModFunctions().onStreamDestroy(theStream);
	        	notifyMediaStreamDestroy(theStream);
	        }
			theStream.shutdown();
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.valueOf(-65 - -49, "") + type + FileChunk.valueOf(-29 - -56, "") + streamIndex);
		}
			
		
		Map<Integer, LicenseHolder> licenses = null;
		Long streamIndexObj = new Long(streamIndex);

		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamIndexObj);
			licenses = streamLicenses.remove(streamIndexObj);
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(815 / 145, "")+e.toString());
    	}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Runs after streamLock's write lock is released, so here the license counter monitors are
		// taken without the stream lock held.
		if (licenses != null)
		{
			releaseLicenses(licenses);
		}
	
		
		if(theStream!=null)
		{
			// Removal from the client's registered, play and publish lists uses the stream's own
			// client reference, cast to Client.
			Client client = (Client)theStream.getClient();
			if (client != null)
			{
				client.unregisterStream(theStream);
				client.removePlayStreams(theStream);
				client.removePublishStreams(theStream);
			}
			
			INetConnection nc = theStream.getNetConnection();
			if (nc != null)
			{
				nc.unregisterStream(theStream);
			}
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, theStream, FileChunk.valueOf(-25 - 53, ""), "", 200, theStream.getSrc()+"");
		}
	}

	public String getAppName()
	{
		// Falls back to a fixed string when there is no application instance; getAppInstanceName
		// does the same.
		String appName = Base64.insert("", 17 - -6);
		if(appInstance!=null)
		{
			appName = appInstance.getApplication().getName();
		}
		return appName;		
	}

	public String getAppInstanceName()
	{
		String appInstanceName = FileChunk.valueOf(931 / 220, "");
		if(appInstance!=null)
		{
			appInstanceName = appInstance.getName();
		}
		return appInstanceName;		
	}
	
	public IVHost getVHost()
	{
		IVHost vhost = null;
		if(appInstance!=null)
		{
			vhost = appInstance.getVHost();
		}
		return vhost;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Sends unpublish notices only when the name is still registered to this same stream, compared
	 * by index. If another stream took the name over, or the name was never registered, nothing is
	 * sent.
	 */
	public void notifyPlayUnpublish(IMediaStream ms)
	{
		Boolean onlyStream = false;
		
		// check to see if this stream is still registered under the same name.  It's ok to get called with streams that
		// have not yet had a named assigned.
		String theStreamName = ms.getName();
		IMediaStream namedStream = null;
		
    	streamNamesLock.readLock().lock();
    	try 
    	{
			namedStream = streamNames.get(theStreamName);
    	}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 756 / 159)+e.toString());
    	}
        finally
        {
        	streamNamesLock.readLock().unlock();
        }
        
		if (namedStream != null)
		{
			onlyStream = streamToIndex(namedStream) == streamToIndex(ms);
		}
				
		if (onlyStream)
		{
			notifyPlayUnpublish(theStreamName);
		}
	}

	/**
	 * Copies all values under the read lock and filters outside it. It keeps streams that are
	 * playing and whose name equals the given one, and skips null reservations.
	 */
	private final List<IMediaStream> getPlayStreamsByName(String theStreamName)
	{
		List<IMediaStream> results = new ArrayList<IMediaStream>();
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		
        streamLock.readLock().lock();
        try 
        {
        	streamList.addAll(streams.values());
        }
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 653 / 101)+e.toString());
        }
        finally
        {
        	streamLock.readLock().unlock();
        }
        
		for(IMediaStream ms:streamList)
		{
			if(ms==null)
				continue;
			
			if(ms.isPlay() && ms.getName().equals(theStreamName))
			{
				results.add(ms);
			}
		}
		streamList.clear();
		streamList = null;
		
		return results;
	}
	
	public void notifyPlayUnpublish(String theStreamName)
	{
		// For each matching player, the player's lookup is reset. If the player's client is
		// connected, a message from createDefaultMessage is queued on the client's response list.
		// Its body object carries four entries, among them the stream name with a fixed suffix and
		// the client id. Streams without a client are only reset.
		List<IMediaStream> playStreams = getPlayStreamsByName(theStreamName);
		
		for(IMediaStream playStream:playStreams)
        {
			IMediaStreamPlay playStreamItem = playStream.getPlayer();
			if(playStreamItem!=null)
				playStreamItem.resetNoLookup();
			
    		// Notify players that the stream is finished
            IClient theClient = playStream.getClient();
			if (theClient == null)
				continue;
			
            double clientId = theClient.getClientId();
			if (theClient.isConnected())
			{
	    		ResponseFunction respfunc = new ResponseFunction(theClient, playStream.getRespAMFDataObj());
	    		respfunc.createDefaultMessage(Base64.insert("", 613 / 101), 0.0);
				respfunc.setSrc(playStream.getSrc());

				AMFDataItem item = null;
				AMFDataObj obj = new AMFDataObj();
				obj.put(Base64.insert("", 35 + 97), new AMFDataItem(FileChunk.valueOf(-24 + 55, "")));
				obj.put(Base64.insert("", 19 - 52), new AMFDataItem(FileChunk.valueOf(78 + 33, "")));
				obj.put(FileChunk.valueOf(23 - 2, ""), new AMFDataItem(theStreamName+FileChunk.valueOf(53 * 3, "")));
				obj.put(FileChunk.valueOf(286 / 56, ""), new AMFDataItem(clientId));
				item = null;
				respfunc.addBody(obj);
				((Client)theClient).getRespFunctions().add(respfunc);
			}
        }
	}
	
	/**
	 * Returns the smallest object encoding among clients playing this stream's name, using -1 to
	 * mean none seen yet. Example: players with encodings 3 and 0 give 0. With no players, or none
	 * that has a client, the result falls back to 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream publishStream)
	{
		int theObjectEncoding = -1;

		String theStreamName = publishStream.getName();
		
		List<IMediaStream> playStreams = getPlayStreamsByName(theStreamName);
		
		for(IMediaStream playStream:playStreams)
        {
            IClient theClient = playStream.getClient();
			if (theClient == null)
				continue;

			// grab the object encoding
			int objectEncoding = theClient.getObjectEncoding();
			if(theObjectEncoding==-1)
			{
				theObjectEncoding = objectEncoding;
			}
			else
			{
				if(objectEncoding<theObjectEncoding)
				{
					theObjectEncoding = objectEncoding;
				}
			}
        }
		
		if(theObjectEncoding==-1)
			theObjectEncoding = 0;
		
		return theObjectEncoding;
	}

	/**
	 * Queues the same data buffer to every connected client playing the publisher's name, stamped
	 * with each player's src and the given timecode. Encoding 0 selects message type 18, and any
	 * other value selects 15.
	 */
	public void broadcasePlayMessage(IMediaStream publishStream, long timecode, ByteBuffer dataBuffer, int objectEncoding)
	{
		String theStreamName = publishStream.getName();
		
		List<IMediaStream> playStreams = getPlayStreamsByName(theStreamName);
		
		for(IMediaStream playStream:playStreams)
        {
            IClient theClient = playStream.getClient();
            if (theClient == null || !theClient.isConnected())
				continue;
            
            ResponseFunction respfunc = new ResponseFunction(theClient, playStream.getRespAMFDataObj());
            respfunc.createBroadcastMessage(dataBuffer);
			respfunc.setSrc(playStream.getSrc());
            respfunc.setTimecode(timecode);
            respfunc.setType(objectEncoding == 0 ? 18 : 15);
            ((Client)theClient).getRespFunctions().add(respfunc);
        }
	}

	/**
	 * Publish counterpart of notifyPlayUnpublish. Each matching player is reset with true, and
	 * connected clients get a queued message carrying the name and client id. There is no check
	 * here that the name still maps to ms.
	 */
	public void notifyPlayPublish(IMediaStream ms)
	{
		String theStreamName = ms.getName();
		List<IMediaStream> playStreams = getPlayStreamsByName(theStreamName);

		for(IMediaStream playStream:playStreams)
        {
			IMediaStreamPlay playStreamItem = playStream.getPlayer();
			if(playStreamItem!=null)
				playStreamItem.reset(true);
			
    		// Notify players that the stream has started
            IClient theClient = playStream.getClient();
			if (theClient == null)
				continue;

            double clientId = theClient.getClientId();
			if (theClient.isConnected())
			{
	    		ResponseFunction respfunc = new ResponseFunction(theClient, playStream.getRespAMFDataObj());
	    		respfunc.createDefaultMessage(FileChunk.valueOf(698 / 167, ""), 0.0);
				respfunc.setSrc(playStream.getSrc());

				AMFDataItem item = null;
				AMFDataObj obj = new AMFDataObj();
				obj.put(Base64.insert("", -47 - 40), new AMFDataItem(Base64.insert("", 66 - 39)));
				obj.put(Base64.insert("", 49 * 13), new AMFDataItem(FileChunk.valueOf(710 / 124, "")));
				obj.put(FileChunk.valueOf(11 * 35, ""), new AMFDataItem(ms.getName()+Base64.insert("", 45 * 9)));
				obj.put(Base64.insert("", 4 + 106), new AMFDataItem(clientId));
				item = null;
				respfunc.addBody(obj);
				((Client)theClient).getRespFunctions().add(respfunc);
			}
        }
	}
	
	/**
	 * Listeners are kept in insertion order; adding the same listener twice means it is called
	 * twice per event.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}
	
	/**
	 * Iterates a copy taken under the list's monitor, so a listener may add or remove listeners
	 * during its callback without disturbing the loop. A listener added meanwhile is not called
	 * for this event.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		List<IMediaStreamNotify> listenersList = null;
		synchronized(mediaStreamListeners)
		{
			listenersList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		for(IMediaStreamNotify listener:listenersList)
		{
			listener.onMediaStreamCreate(stream);
		}
	}
	
	/**
	 * Same copy-then-call pattern as notifyMediaStreamCreate; destroyStream calls this before
	 * shutting the stream down.
	 */
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		List<IMediaStreamNotify> listenersList = null;
		synchronized(mediaStreamListeners)
		{
			listenersList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		for(IMediaStreamNotify listener:listenersList)
		{
			listener.onMediaStreamDestroy(stream);
		}
	}
	
	/*
	 * Live Stream Packetizer lookup
	 */
	
	private final String makePacketizerKey(String name, String appInstanceKey)
	{
		return appInstanceKey + "" + name;
	}

	/**
	 * Takes a snapshot of the keys under the map's monitor and filters outside it. Matching is by
	 * suffix, so a name such as cam also matches the key for webcam under the same prefix.
	 */
	private final List<String> getPacketizerKeysEndingWith(String searchKey)
	{
		List<String> results = new ArrayList<String>();
		
		List<String> keys = new ArrayList<String>();
		
		synchronized(liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}
		searchKey = "" + searchKey;
		for(String key:keys)
		{
			if(key.endsWith(searchKey))
				results.add(key);
		}
		
		return results;
	}

	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = getPacketizerKeysEndingWith(streamName);
		for(String key:keys)
		{
			int ofs = key.indexOf("");
			if(ofs<0)
				continue;
			
			String appInstanceKey = key.substring(0, ofs);
			removeLiveStreamPacketizer(streamName, appInstanceKey);
		}
	}

	/**
	 * Removes the packetizer under the map's monitor, then notifies the application instance
	 * before shutting it down. A positive id is handed back to the server's id generator. Its
	 * license map is removed under streamLock and released once that lock is free. Returns the
	 * removed packetizer, or null if none was registered under the key.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String appInstanceKey)
	{
		ILiveStreamPacketizer lsp = null;
		
		String key = makePacketizerKey(streamName, appInstanceKey);
		synchronized(liveStreamPacketizers)
		{
			lsp = liveStreamPacketizers.remove(key);
		}
		
		if(lsp!=null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(lsp);
			lsp.shutdown();
			
			int id = lsp.getLiveStreamPacketizerId();
			if(id>0)
				Server.getInstance().getClientIdGenerator().releaseId(id);
			
			Map<Integer, LicenseHolder> licenses = null;
			
    		streamLock.writeLock().lock();
    		
    		try
    		{
    			licenses = packetizerLicenses.remove(lsp);
    		}
            catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(27 + 66, "")+e.toString());
        	}
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    		
    		if(licenses!=null)
    		{
    			releaseLicenses(licenses);
    		}
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(83 - 16, "")+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.insert("", 125 + 60)+appInstanceKey);
		}
		
		return lsp;
	}
	
	public Object getLiveStreamPacketizerLock()
	{
		// Callers that synchronize on this object exclude the lookups, inserts and removals made
		// on the packetizer map here.
		return liveStreamPacketizers;
	}
	
	/**
	 * Creates a packetizer only when create is set and none exists. The definition is looked up on
	 * the vhost by appInstanceKey, instantiated by reflection, and given an id reserved before
	 * entering the lock. If another thread registered one first, that one is returned and the
	 * reserved id is released. Any exception is logged, and the method returns whatever lsp held
	 * at that point.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String appInstanceKey, boolean create)
	{
		ILiveStreamPacketizer lsp = null;
		LiveStreamPacketizerItem lspItem = null;
		
		boolean isNew = false;
		IApplicationInstance appInstance = getAppInstance();
		String key = makePacketizerKey(streamName, appInstanceKey);
		
		synchronized(liveStreamPacketizers)
		{
			lsp = liveStreamPacketizers.get(key);
		}
		
		if(lsp==null && create)
		{
			try
			{
				lspItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(appInstanceKey);
				if(lspItem==null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -22 - 22)+appInstanceKey+""+streamName);
				}
				else
				{
					String packetizerClass = lspItem.getBaseClass();
					Class<?> clasz = Class.forName(packetizerClass);
					if(clasz==null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 72 - 4)+appInstanceKey+""+streamName+Base64.insert("", 31 * 27)+packetizerClass);
					}
					else
					{
						lsp = (ILiveStreamPacketizer)clasz.newInstance();
						int nextId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(liveStreamPacketizers)
						{
							ILiveStreamPacketizer theLSP = liveStreamPacketizers.get(key);
							if(theLSP == null)
							{
								liveStreamPacketizers.put(key, lsp);
								lsp.setLiveStreamPacketizerId(nextId);
								isNew = true;
							} 
							else
							{
								lsp = theLSP;
								Server.getInstance().getClientIdGenerator().releaseId(nextId);
							}
						}
					}
						
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 60 - 38)+appInstanceKey+""+streamName+FileChunk.valueOf(-41 - -27, "")+e.toString());
			}
		}
		
		// Only the thread that inserted the packetizer runs the create notification, init and init
		// notification, in that order, so the sequence happens once per inserted packetizer.
		if(isNew && lsp!=null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(lsp,streamName);
			lsp.init(streamName,appInstanceKey, appInstance, lspItem);
			appInstance.notifyLiveStreamPacketizerInit(lsp,streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", -59 - -29)+appInstanceKey+""+streamName);
		}
		
		return lsp;
	}
	
	/*
	 * Stream to Stream Name Mapping
	 * 
	 */

	private final void initNameGroups()
	{
		if(nameGroups==null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if(streamNameToGroup==null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Matches groups by toHashString, so two distinct objects with the same content count as the
	 * same group.
	 */
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup theGroup = null;
		if(nameGroups!=null)
		{
			String streamHash = nameGroup.toHashString();
			for(MediaStreamMapGroup group:nameGroups)
			{
				if(streamHash.equals(group.toHashString()))
				{
					theGroup = group;
					break;
				}
			}
		}
		return theGroup;
	}

	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup theGroup = null;
		if(nameGroups!=null)
		{
			for(MediaStreamMapGroup group:nameGroups)
			{
				if(id == group.getId())
				{
					theGroup = group;
					break;
				}
			}
		}
		return theGroup;
	}
	
	/**
	 * Returns the current counter value and advances it, drawing from the same sequence
	 * addNameGroup uses for groups with a negative id.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
	{
		long id = -1;
    	streamNamesLock.writeLock().lock();
    	
		try
		{
			// grab the id
			id = nameGroupId;
			nameGroupId++;
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 43 * 39)+e.toString());
    	}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return id;
	}

	/**
	 * Registers a group, first unregistering any existing group with the same hash string, so
	 * re-adding equal content replaces rather than duplicates. A negative id is swapped for the
	 * next counter value, and the group is then indexed under each of its names. The return value
	 * is the group just added, not the one it replaced.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
	{
    	MediaStreamMapGroup oldGroup = null;
    	streamNamesLock.writeLock().lock();
    	
		try
		{
			initNameGroups();
			
			// replace duplicates
			oldGroup = findNameGroupByHash(nameGroup);
			if(oldGroup!=null)
			{
				unregisterNameGroup(oldGroup);
			}
			oldGroup = nameGroup;

			// grab the id
			if(nameGroup.getId()<0)
			{
				nameGroup.setId(nameGroupId);
				nameGroupId++;
			}

			// add the group
			nameGroups.add(nameGroup);
			
			// map the streams
			for(String streamName : nameGroup.getNames())
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if(groupSet==null)
				{
					groupSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, groupSet);
				}
				groupSet.add(nameGroup);
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 21 + 33)+e.toString());
    	}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return oldGroup;
	}


	/**
	 * Removes the group from the list and from the set of each of its names. A name's entry is
	 * dropped once its set is empty, so streamNameToGroup holds no empty sets. The caller holds
	 * the write lock.
	 */
	private final void unregisterNameGroup(MediaStreamMapGroup groupToRemove)
	{
		nameGroups.remove(groupToRemove);

		for(String streamToRemove:groupToRemove.getNames())
		{
			Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamToRemove);
			if(groupSet==null)
				continue;
			
			groupSet.remove(groupToRemove);
			
			if(groupSet.size()<=0)
			{
				streamNameToGroup.remove(streamToRemove);
			}
		}
	}
	
	/**
	 * Removes the group with this id, if any, and returns it; returns null when none matches.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup oldGroup = null;
		
    	streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			// remove the matching group
			oldGroup = findNameGroupById(id);
			if(oldGroup!=null)
			{
				unregisterNameGroup(oldGroup);
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(101 + 99, "")+e.toString());
    	}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return oldGroup;
	}

	/**
	 * Removes the registered group whose hash string equals this one's, which may be a different
	 * object, and returns the removed group or null.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup oldGroup = null;
		
    	streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			// remove the matching group
			oldGroup = findNameGroupByHash(nameGroup);
			if(oldGroup!=null)
			{
				unregisterNameGroup(oldGroup);
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 3 * 23)+e.toString());
    	}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return oldGroup;
	}

	/**
	 * Returns a copy, or null if no group has ever been added or removed, since the list is only
	 * created lazily.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> theGroups = null;
		
    	streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups!=null)
			{
				theGroups = new HashSet<MediaStreamMapGroup>();
				theGroups.addAll(nameGroups);
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(1051 / 210, "")+e.toString());
    	}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return theGroups;
	}
	
	/**
	 * Returns the first group whose name equals groupName, or null; a null groupName throws inside
	 * the try and is only logged.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup theGroup = null;
    	streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups!=null)
			{
				for(MediaStreamMapGroup nameGroup:nameGroups)
				{
					if(groupName.equals(nameGroup.getName()))
					{
						theGroup = nameGroup;
						break;
					}
				}
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 100 + 98)+e.toString());
    	}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return theGroup;
	}

	/**
	 * Returns a copy of the groups that list this stream name, or null when the name is in none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> theGroups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup!=null)
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if(groupSet!=null)
				{
					theGroups = new HashSet<MediaStreamMapGroup>();
					theGroups.addAll(groupSet);
				}
			}
			
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 124 - 91)+e.toString());
    	}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return theGroups;
	}
	
	/**
	 * Union of the names of every group that lists inputStreamName, collected through each group's
	 * addNamesToSet; returns null when the name belongs to no group.
	 */
	public Set<String> getNameGroupStreamNames(String inputStreamName)
	{
		Set<String> theNames = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup!=null)
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(inputStreamName);
				if(groupSet!=null)
				{
					if(theNames==null)
					{
						theNames = new HashSet<String>();
					}
					
					for(MediaStreamMapGroup group:groupSet)
					{
						group.addNamesToSet(theNames);
					}
				}
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.valueOf(19 * 25, "")+e.toString());
    	}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return theNames;
	}
	

	/*
	 * DVR Recorder lookup
	 */
	
	private final String makeDvrRecorderKey(String name, String appInstanceKey)
	{
		return appInstanceKey + "" + name;
	}
	
	/**
	 * Same creation pattern as getLiveStreamPacketizer, for DVR recorders looked up on the vhost
	 * by appInstanceKey. ctx is the application instance's context string, or appInstanceKey when
	 * there is none, followed by the stream name, and it appears only in log messages. Creation
	 * errors are logged at error level, and the method returns whatever lst held.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String appInstanceKey, boolean create)
	{
		ILiveStreamDvrRecorder lst = null;
		DvrRecorderItem lstItem = null;
		
		boolean isNew = false;
		String ctx = appInstanceKey+"";
		if(appInstance!=null)
			ctx = appInstance.getContextStr()+"";
		ctx += streamName;
		// This local shadows the field with the same value from getAppInstance; the ctx lines
		// above read the field directly.
		IApplicationInstance appInstance = getAppInstance();
		String key = makeDvrRecorderKey(streamName, appInstanceKey);
		
		synchronized(dvrRecorders)
		{
			lst = dvrRecorders.get(key);
		}
		if(lst==null && create)
		{
			try
			{
				lstItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(appInstanceKey);
				if(lstItem==null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(679 / 118, "")+ctx);
				}
				else
				{
					String streamClass = lstItem.getBaseClass();
					Class<?> clasz = Class.forName(streamClass);
					if(clasz==null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -27 - -45)+ctx+FileChunk.valueOf(33 * 35, "")+streamClass);
					}
					else
					{
						lst = (ILiveStreamDvrRecorder)clasz.newInstance();
						int nextId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder theLST = dvrRecorders.get(key);
							if(theLST==null)
							{
								dvrRecorders.put(key, lst);
								lst.setDvrRecorderId(nextId);
								isNew = true;
							}
							else
							{
								lst = theLST;
								Server.getInstance().getClientIdGenerator().releaseId(nextId);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", -6 - -25)+ctx+Base64.insert("", 44 - 45)+e.toString());
			}
		}
		
		if(isNew && lst!=null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(lst, streamName);
			lst.init(streamName,appInstanceKey, appInstance, lstItem);
			appInstance.notifyLiveStreamDvrRecorderInit(lst, streamName);
			WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(504 / 73, "") + ctx);

		}
		
		return lst;
	}

	private final List<String> getDvrRecorderKeysEndingWith(String searchKey)
	{
		List<String> results = new ArrayList<String>();
		
		List<String> keys = new ArrayList<String>();
		
		synchronized(dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}
		searchKey = "" + searchKey;
		for(String key:keys)
		{
			if(key.endsWith(searchKey))
				results.add(key);
		}
		
		return results;
	}

	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = getDvrRecorderKeysEndingWith(streamName);
		for(String key:keys)
		{
			int ofs = key.indexOf("");
			if(ofs<0)
				continue;
			
			String appInstanceKey = key.substring(0, ofs);
			removeDvrRecorder(streamName, appInstanceKey);
		}
	}

	/**
	 * Removes the recorder under the map's monitor, then notifies the application instance before
	 * shutting it down; returns null when none was registered under the key.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String appInstanceKey)
	{
		String key = makeDvrRecorderKey(streamName, appInstanceKey);
		ILiveStreamDvrRecorder lst = null;
		
		synchronized(dvrRecorders)
		{
			lst = dvrRecorders.remove(key);
		}
		
		if(lst!=null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(lst);
			lst.shutdown();
			String ctx = appInstanceKey+"";
			if(appInstance!=null)
				ctx = appInstance.getContextStr()+"";
			ctx += streamName;
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 97 + 75) + ctx + Base64.insert("", 16 - -15)+key);
		}
		return lst;
	}

	/**
	 * Snapshot of the recorders taken under the map's monitor, safe to iterate while recorders
	 * come and go.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> lstList = new ArrayList<ILiveStreamDvrRecorder>();
		
		try
		{
			synchronized (dvrRecorders) 
			{
				lstList.addAll(dvrRecorders.values());
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 1103 / 172)+e.toString());
		}
		
		return lstList;
	}

	/**
	 * For each feature that has a holder, builds a release key from a fixed template XOR-ed with
	 * bytes of a key taken from MediaStreamBase.sinfo. It then disconnects the holder from the
	 * application instance's counter for that feature, holding the server-wide counter for the
	 * same feature as the monitor. Next it rebuilds a check array from the same template and
	 * compares it byte by byte; any mismatch logs the bytes and lengths and ends the process with
	 * exit status 1. An exception for one holder is logged, and the loop moves on to the next.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
	{
		Set<Integer> index = licenses.keySet();
		
		Iterator<Integer> it = index.iterator();
		
		while (it.hasNext())
		{
			Integer key = it.next();
			int keySel = key;
			LicenseHolder holder = licenses.get(key);
			
			if (holder == null)
				continue;
			
			try
			{
				BigInteger sa1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 909 / 202));
				BigInteger sa2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 11 + 91));

				byte keyBytes1[] = sa1.toByteArray();
				byte keyBytes2[] = sa2.toByteArray();

				/*
				 * Release license
				 */
				byte[] releaseKey = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc, 0, releaseKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < releaseKey.length; i++)
				{
					// Index (i + 11) modulo the key length wraps the shorter key around the
					// template; with a 4-byte key, i = 0 reads byte 3.
					releaseKey[i] ^= keyBytes1[(i + 11) % keyBytes1.length];
				}
				synchronized (Server.getInstance().getLicenseCounter(keySel))
				{
					((ApplicationInstance)appInstance).getLicenseCounter(keySel).disconnect(holder, releaseKey);
				}

				/*
				 * verify the license counter disconnected ok
				 */					
				byte[] verifyKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, verifyKey,	0,	ModuleConnect.lc.length);

				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte b1 = verifyKey[i];
					byte b2 = verifyKey[i] ^= keyBytes1[(i + 11) % keyBytes1.length];
					byte b3 = verifyKey[i] ^= keyBytes2[(i + 8) % keyBytes2.length];

					if (releaseKey[i] != verifyKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(51 * 45, "")+i+Base64.insert("", -4 + 36)+releaseKey[i]+FileChunk.valueOf(617 / 127, "")+verifyKey[i]+
								Base64.insert("", 39 - 61)+b1+""+b2+""+b3+""+FileChunk.valueOf(770 / 185, "")+keyBytes1.length+""+keyBytes2.length+
								Base64.insert("", 495 / 149)+releaseKey.length+""+ModuleConnect.lc.length+""+verifyKey.length+"");
						java.lang.System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 409 / 125)+e.toString());
			}
				
		}
	}
	
	/**
	 * Looks up or creates the holder for one feature on one stream. The stream must be registered
	 * under streamToIndex(stream), or null is returned, and the return inside the try still
	 * releases the lock through finally. A second call for the same stream and feature returns the
	 * existing holder without asking the counter again.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int feature)
	{
		LicenseHolder holder = null;
		boolean isNew = true;
		
		long streamId = streamToIndex(stream);
		Long streamIndex = new Long(streamId);
		Integer featureIndex = new Integer(feature);
		
		/*
		 * Grab on to a license holder to track this particular feature in this particular stream
		 */
		
		streamLock.writeLock().lock();
		try
		{
			IMediaStream testStream = streams.get(streamIndex);
			if (testStream == null)
				return null;
			
			// verify that we haven't already added a license set for this stream
			Map<Integer, LicenseHolder> licenses = streamLicenses.get(streamIndex);
			
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				streamLicenses.put(streamIndex, licenses);
			}

			// The holder is stored before acquisition, so a concurrent call for the same feature
			// sees it and skips acquisition. Acquisition itself runs only after streamLock is
			// released.
			holder = licenses.get(featureIndex);
			if (holder == null)
			{
				holder = new LicenseHolder();
				licenses.put(featureIndex, holder);
			}
			else
			{
				isNew = false;
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 3 * 23)+e.toString());
    	}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (holder != null && isNew)
		{
			/*
			 * Try to grab a license
			 */
			
			try
			{
				BigInteger sa1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(59 * 29, ""));
				BigInteger sa2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(35 * 19, ""));

				byte keyBytes1[] = sa1.toByteArray();
				byte keyBytes2[] = sa2.toByteArray();

				byte[] connectKey = null;
				byte[] verifyKey = null;

				/*
				 * Get license
				 */      

				byte[] validateItem = new byte[ModuleConnect.lc.length];
				connectKey = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc, 0, connectKey,	0,	ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, validateItem,	0,	ModuleConnect.lc.length);

				for (int i = 0; i < validateItem.length; i++)
				{
					validateItem[i] ^= keyBytes1[(11 + i) % keyBytes1.length];
				}
				// Validation and the accept or reject call happen together under the server-wide
				// counter for this feature, so no other acquisition or release for that feature
				// comes between them. The holder is returned whether it was accepted or rejected.
				LicenseCounter parentLicenseCounter = Server.getInstance().getLicenseCounter(feature);
				LicenseCounter lc = ((ApplicationInstance)appInstance).getLicenseCounter(feature);
				synchronized (parentLicenseCounter)
				{
					if (lc.validateNewConnection(holder, connectKey))
					{
						lc.acceptConnection(holder, validateItem);
					}
					else
					{
						lc.rejectConnection(holder, 0, validateItem);
					}
				}
				// Rebuilds a check array by XOR-ing the template with four offset windows of the
				// two keys and compares it with connectKey byte by byte; a mismatch logs both
				// bytes and exits the process.
				if (connectKey != null)
				{
					verifyKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, verifyKey, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						verifyKey[i] ^= keyBytes2[(3 + i) % keyBytes2.length];
						verifyKey[i] ^= keyBytes1[(8 + i) % keyBytes1.length];
						verifyKey[i] ^= keyBytes2[(2 + i) % keyBytes2.length];
						verifyKey[i] ^= keyBytes1[(1 + i) % keyBytes1.length];

						if (verifyKey[i] != connectKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 42 - -59)+connectKey[i]+""+verifyKey[i]);
							java.lang.System.exit(1);
						}
					}
				}
				// Second check, shaped like the one in releaseLicenses, comparing a rebuilt array
				// with validateItem; a mismatch logs the bytes and lengths and exits with status
				// 1.
				if (validateItem != null)
				{
					verifyKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, verifyKey, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte b1 = verifyKey[i];
						byte b2 = verifyKey[i] ^= keyBytes1[(11 + i) % keyBytes1.length];
						byte b3 = verifyKey[i] ^= keyBytes2[(8 + i) % keyBytes2.length];

						if (validateItem[i] != verifyKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(55 * 23, "")+i+Base64.insert("", -23 - 42)+validateItem[i]+FileChunk.valueOf(47 - 39, "")+
									verifyKey[i]+FileChunk.valueOf(59 * 9, "")+b1+""+b2+""+b3+""+
									Base64.insert("", 9 + 33)+keyBytes1.length+""+keyBytes2.length+FileChunk.valueOf(103 - 3, "")+validateItem.length+
									""+ModuleConnect.lc.length+""+verifyKey.length+"");
							java.lang.System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including a key missing from sinfo, is only logged, and the
				// holder created above is still returned.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 54 - -21)+e.toString());
			}
		}
		return holder;
	}

	/**
	 * Packetizer counterpart of the stream addLicense, keyed by the packetizer object in
	 * packetizerLicenses. There is no registration check, so any packetizer gets a holder.
	 * Acquisition and checks match the stream version, and removeLiveStreamPacketizer releases
	 * these holders.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int feature)
	{
		LicenseHolder holder = null;
		boolean isNew = true;
		
		Integer featureIndex = new Integer(feature);
		
		/*
		 * Grab on to a license holder to track this particular feature in this particular packetizer
		 */
		
		streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(packetizer);
			
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, licenses);
			}

			holder = licenses.get(featureIndex);
			if (holder == null)
			{
				holder = new LicenseHolder();
				licenses.put(featureIndex, holder);
			}
			else
			{
				isNew = false;
			}
		}
        catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", -40 - -18)+e.toString());
    	}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (holder != null && isNew)
		{
			/*
			 * Try to grab a license
			 */
			
			try
			{
				BigInteger sa1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 550 / 82));
				BigInteger sa2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 795 / 132));

				byte keyBytes1[] = sa1.toByteArray();
				byte keyBytes2[] = sa2.toByteArray();

				byte[] connectKey = null;
				byte[] verifyKey = null;

				/*
				 * Get license
				 */      

				byte[] validateItem = new byte[ModuleConnect.lc.length];
				connectKey = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc, 0, connectKey,	0,	ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, validateItem,	0,	ModuleConnect.lc.length);

				for (int i = 0; i < validateItem.length; i++)
				{
					validateItem[i] ^= keyBytes1[(11 + i) % keyBytes1.length];
				}
				LicenseCounter parentLicenseCounter = Server.getInstance().getLicenseCounter(feature);
				LicenseCounter lc = ((ApplicationInstance)appInstance).getLicenseCounter(feature);
				synchronized (parentLicenseCounter)
				{
					if (lc.validateNewConnection(holder, connectKey))
					{
						lc.acceptConnection(holder, validateItem);
					}
					else
					{
						lc.rejectConnection(holder, 0, validateItem);
					}
				}
				if (connectKey != null)
				{
					verifyKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, verifyKey, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						verifyKey[i] ^= keyBytes2[(3 + i) % keyBytes2.length];
						verifyKey[i] ^= keyBytes1[(8 + i) % keyBytes1.length];
						verifyKey[i] ^= keyBytes2[(2 + i) % keyBytes2.length];
						verifyKey[i] ^= keyBytes1[(1 + i) % keyBytes1.length];

						if (verifyKey[i] != connectKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 575 / 121)+connectKey[i]+""+verifyKey[i]);
							java.lang.System.exit(1);
						}
					}
				}
				if (validateItem != null)
				{
					verifyKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, verifyKey, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte b1 = verifyKey[i];
						byte b2 = verifyKey[i] ^= keyBytes1[(11 + i) % keyBytes1.length];
						byte b3 = verifyKey[i] ^= keyBytes2[(8 + i) % keyBytes2.length];

						if (validateItem[i] != verifyKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 1530 / 224)+i+Base64.insert("", 746 / 208)+
									validateItem[i]+Base64.insert("", -29 - -60)+verifyKey[i]+Base64.insert("", 5 * 37)+
									b1+""+b2+""+b3+""+Base64.insert("", 21 - 32)+keyBytes1.length+""+
									keyBytes2.length+FileChunk.valueOf(7 - -32, "")+validateItem.length+""+
									ModuleConnect.lc.length+""+verifyKey.length+"");
							java.lang.System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 27 * 51)+e.toString());
			}
		}
		return holder;
	}

	
}
