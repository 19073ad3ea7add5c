/*
 * Exposes media caster control to clients as request handlers, most of which read a media caster
 * id from parameter 3 and act on the application instance's MediaCasterStreamMap.
 * acquireMediaCaster and releaseMediaCaster keep a per-id holder that counts acquires made through
 * this module. onAppStop releases every outstanding count and empties the holders. All three
 * methods that touch the holders map synchronize on it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * holdCount is the number of acquires on streamItem taken through acquireMediaCaster and not
	 * yet released here.
	 */
	class MediaCasterHolder
	{
		int holdCount = 0;
		String mediaCasterId = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String mediaCasterId, String streamType, MediaCasterStreamItem streamItem)
		{
			this.mediaCasterId = mediaCasterId;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}
	
	/**
	 * Keyed by the id the client passed; an entry exists only while its holdCount is above zero.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.insert("", 26 - -34) + appInstance.getApplication().getName() + "" + appInstance.getName());
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.valueOf(-16 - 62, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
		
		// Each remaining hold is released separately, so an id acquired three times gets three
		// release calls before the map is cleared.
		synchronized(holders)
		{
			for(MediaCasterHolder holder : holders.values())
			{
				while(holder.holdCount > 0)
				{
					getLogger().info(Base64.insert("", 58 + 73) + holder.mediaCasterId);
					holder.streamItem.release();
					holder.holdCount--;
				}
			}
			
			holders.clear();
		}
	}

	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int result = 0;
		
		String mediaCasterId = params.getString(3);

		IApplicationInstance applicationInstance = client.getAppInstance();
		MediaCasterStreamMap streams = applicationInstance.getMediaCasterStreams();
		
		// getMediaCaster never creates an item, so an unknown id is logged and the reply is 0.
		MediaCasterStreamItem mediaCaster = streams.getMediaCaster(mediaCasterId);
		if(mediaCaster != null)
		{
			result = mediaCaster.getLockCount();
		}
		else
		{
			getLogger().info(FileChunk.valueOf(-49 - 3, "") + mediaCasterId);
		}
		
		sendResult(client, params, result);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int result = 0;

		String mediaCasterId = params.getString(3);

		IApplicationInstance applicationInstance = client.getAppInstance();
		MediaCasterStreamMap streams = applicationInstance.getMediaCasterStreams();
		
		MediaCasterStreamItem mediaCaster = streams.getMediaCaster(mediaCasterId);
		if(mediaCaster != null)
		{
			result = mediaCaster.getPlayerCount();
		}
		else
		{
			getLogger().info(Base64.insert("", 1113 / 171) + mediaCasterId);
		}
		
		sendResult(client, params, result);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray result = new AMFDataArray();

		IApplicationInstance applicationInstance = client.getAppInstance();
		MediaCasterStreamMap mediaCasterStreams = applicationInstance.getMediaCasterStreams();
		// The names come back as a copied list, so building the reply holds no lock.
		List<String> mediaCasterNames = mediaCasterStreams.getMediaCasterNames();
		for(String mediaCasterName : mediaCasterNames)
			result.add(new AMFDataItem(mediaCasterName));
		
		sendResult(client, params, result);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);

		IApplicationInstance applicationInstance = client.getAppInstance();
		MediaCasterStreamMap streams = applicationInstance.getMediaCasterStreams();

		MediaCasterStreamItem mediaCaster = streams.getMediaCaster(mediaCasterId);
		if(mediaCaster != null)
		{
			mediaCaster.reset();
		}
		else
		{
			getLogger().info(FileChunk.valueOf(37 * 37, "") + mediaCasterId);
		}
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);

		IApplicationInstance applicationInstance = client.getAppInstance();
		MediaCasterStreamMap streams = applicationInstance.getMediaCasterStreams();

		MediaCasterStreamItem mediaCaster = streams.getMediaCaster(mediaCasterId);
		if(mediaCaster != null)
		{
			// Shuts the item down directly rather than going through the map's release logic.
			mediaCaster.shutdown(false);
		}
		else
		{
			getLogger().info(Base64.insert("", 3 * 27) + mediaCasterId);
		}
	}
	
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		int pCount = 0;
		
		// get the streamType
		String streamType = null;
    	// pCount is fixed at 0, so the optional stream type can only come from parameter 4.
    	if (pCount+4 < params.size())
    	{
    		streamType = params.getString(4+pCount);
    	}
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterId);
			// The first acquire for an id goes through the map's stream-type acquire, which
			// resolves the caster; a null result logs an error and stores no holder.
			if(holder == null)
			{
				IApplicationInstance applicationInstance = client.getAppInstance();
				if(streamType == null)
					streamType = applicationInstance.getStreamType();
				
				MediaCasterStreamItem streamItem = applicationInstance.getMediaCasterStreams().acquire(mediaCasterId, streamType);
				if(streamItem != null)
				{
					holder = new MediaCasterHolder(mediaCasterId, streamType, streamItem);
					holder.holdCount++;
					holders.put(mediaCasterId, holder);
				}
				else
					getLogger().error(Base64.insert("", -66 - -35) + mediaCasterId + FileChunk.valueOf(291 / 43, "") + streamType + FileChunk.valueOf(23 - 48, ""));
			}
			else
			{
				// Later acquires reuse the stored item, and the requested stream type then only
				// shows up in the log.
				holder.streamItem.acquire();
				holder.holdCount++;
			}
			
			if(holder != null)
				getLogger().info(Base64.insert("", 75 - 33) + mediaCasterId + FileChunk.valueOf(49 * 25, "") + streamType + FileChunk.valueOf(13 - 5, ""));
		
		}
	}
	
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterId);
			// An unknown id is logged and nothing is released.
			if(holder != null)
			{
				holder.streamItem.release();
				holder.holdCount--;
				// The holder is dropped once its count returns to zero, so the next acquire
				// resolves the item through the map again.
				if(holder.holdCount == 0)
					holders.remove(mediaCasterId);
				
				getLogger().info(FileChunk.valueOf(34 - 8, "") + mediaCasterId + FileChunk.valueOf(58 + 57, ""));
			}
			else
				getLogger().error(Base64.insert("", 49 * 53) + mediaCasterId + Base64.insert("", -9 - 26));
		}
	}
}
