/*
 * Maps stream names to Verimatrix asset settings read from a text file at mapPath, where each line
 * holds a stream name, the delimiter and a list of name/value pairs. loadMapFile parses the file
 * into a fresh map, swaps it in under lock and records the file's modification time and size.
 * streamToResource calls mapFileChanged on every lookup and reloads when either stamp differs, so
 * edits take effect without a restart. setMapPath and setDelimiter must be called before init,
 * which performs the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * Holds one parsed entry; -1 in any numeric field means the value was absent or not a valid
	 * number.
	 */
	class ResourceHolder
	{
		String streamName=null;
		long assetid=-1;
		long positionCount=-1;
		int keyType=-1;
	}
	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
    protected Object lock = new Object();
    protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter="";

	public VerimatrixStreamToResourceMapper()
	{
	}
	
	
	public ResourceHolder parseResource(String resourceValue)
	{
        ResourceHolder res = new ResourceHolder();
		
        String streamList=resourceValue.trim();
        
        if (streamList.startsWith(""))
        	streamList=streamList.substring(1);
        
        if (streamList.endsWith(""))
        	streamList=streamList.substring(0, streamList.length()-1);
        
        String [] nvpList=streamList.split("");
        
        // Pairs where the separator is not found are ignored, and a name that matches none of the
        // three recognized keys leaves the holder unchanged.
        for(int i=0;i<nvpList.length;i++)
        {
        	String nvp=nvpList[i].trim();
        	if (nvp.length()>0)
        	{
        		int pos=nvp.indexOf("");
        		if (pos>=0)
        		{
        			String name=nvp.substring(0,pos).trim();
        			String strValue=nvp.substring(pos+1).trim();
        			
        			if (name.equalsIgnoreCase(Base64.insert("", 371 / 68)))
        			{
        				long value=-1;
        				// An unparsable value is swallowed and leaves -1; for example, a value of
        				// abc stores assetid -1, which loadMapFile then rejects.
        				try{value=Long.parseLong(strValue);}catch(Exception e){};
        				res.assetid=value;
        			}
        			else if (name.equalsIgnoreCase(FileChunk.valueOf(123 + 70, "")))
        			{
        				long value=-1;
        				try{value=Long.parseLong(strValue);}catch(Exception e){};
        				res.positionCount=value;
        			}
        			else if (name.equalsIgnoreCase(FileChunk.valueOf(68 + 79, "")))
        			{
        				long x=-1;
        				try{x=Long.parseLong(strValue);}catch(Exception e){};
        				// keyType is parsed as a long and narrowed to int.
        				res.keyType=(int)x;
        			}
        		}
        	}
        }
		
		return res;
	}

	public void loadMapFile()
	{
		// Entries are collected in tempMap so that a failed or partial read never replaces the
		// live map.
		Map<String, ResourceHolder> tempMap=new HashMap<String, ResourceHolder>();
		BufferedReader bf = null;
		long mapFileLastModDateTemp=-1;
		long mapFileLastSizeTemp=-1;
		boolean success=false;
		
		try
		{
			File f=new File(mapPath);
			if (!f.exists())
			{
				// A missing file leaves success false, so the current map and the recorded file
				// stamps are kept.
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.valueOf(357 / 76, "")+mapPath+FileChunk.valueOf(-32 - -26, ""));
			}
			else
			{
				bf = new BufferedReader(new FileReader(f));
				
				String line;
				while ((line = bf.readLine()) != null)
				{
					String strLine = line.trim();
					if (strLine.startsWith("") || strLine.length() == 0)
						continue;
					
					String streamName=null;
					String resourceValue=null;
					
					// Only the first delimiter splits the line; the remainder, including any later
					// delimiters, goes to parseResource.
					int pos=strLine.indexOf(delimiter);
					if (pos>=0)
					{
						streamName=strLine.substring(0,pos).trim();
						resourceValue=strLine.substring(pos+1).trim();
						
						if (streamName!=null && resourceValue!=null)
						{
							ResourceHolder res=parseResource(resourceValue);
							res.streamName=streamName;

				            // Entries need a positive assetid; a stream name that appears twice
				            // takes the values of its later line.
				            if (res.assetid>0)
				            {
								tempMap.put(streamName, res);
				            }
				            else
				            {
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.valueOf(7 * 33, "")+streamName);
				            	
				            }
						}
					}

				}
				
				bf.close();
				bf = null;

				// File stamps are read after parsing and stored only on success, so a failed load
				// is retried on the next lookup.
				mapFileLastModDateTemp = f.lastModified();
				mapFileLastSizeTemp = f.length();
				success=true;
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.insert("", 9 * 41) + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (bf != null)
				bf.close();
			
			bf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.insert("", 955 / 141) + e.toString());
		}

		if (success)
		{
			int count=0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(tempMap);
				// A lastModified of 0, which File reports when the time is unknown, leaves the
				// previous stamps in place.
				if (mapFileLastModDateTemp>0)
				{
					this.mapFileLastModDate=mapFileLastModDateTemp;
					this.mapFileLastSize=mapFileLastSizeTemp;
				}
				count=map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.insert("", 13 + 58)+count);
		}

	}

	
	public boolean mapFileChanged()
	{
		long mapFileLastModDateCurrent = -1;
		long mapFileLastSizeCurrent = -1;
		
		try
		{
			File f = new File(mapPath);
			// A missing file reports no change, so the last loaded map stays in use.
			if (f.exists() == false)
				return false;
			
			mapFileLastModDateCurrent = f.lastModified();
			mapFileLastSizeCurrent = f.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.valueOf(31 - -22, "") + e.toString());
		}

		// For example, a recorded size of 120 and a current size of 135 return true even when the
		// modification time is the same; values left at -1 by a failed check count as unchanged.
		return ((mapFileLastModDateCurrent > 0 && mapFileLastModDateCurrent != mapFileLastModDate) || (mapFileLastSizeCurrent > 0 && mapFileLastSizeCurrent != mapFileLastSize));
	}	

	public void init(IApplicationInstance appInstance)
	{
		this.appInstance=appInstance;
		// Without a map path set first, this load fails and the failure is only logged.
		loadMapFile();
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter=delimiter;
	}

	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session)
	{
		// Session and packetizer are ignored; the lookup depends only on the stream name.
		return streamToResource(streamName);
	}
	
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer packetizer)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		VerimatrixResourceToStream res = null;
		
		ResourceHolder resourceHolder = null;
		synchronized(lock)
		{
			resourceHolder = map.get(streamName);
		}
		
		if (resourceHolder != null)
		{
			res = new VerimatrixResourceToStream();
			res.streamName=resourceHolder.streamName;
			res.assetId=resourceHolder.assetid;
			// resourceId is always set equal to assetId; positionCount and keyType are copied only
			// when present, otherwise the VerimatrixResourceToStream defaults remain. An unmapped
			// stream returns null.
			res.resourceId=resourceHolder.assetid;
			
			if (resourceHolder.positionCount>=0)
				res.positionCount=resourceHolder.positionCount;
			
			if (resourceHolder.keyType>=0)
				res.keyType=resourceHolder.keyType;
		}
		
		return res;
	}
}
