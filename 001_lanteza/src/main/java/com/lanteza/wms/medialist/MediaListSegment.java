/*
 * Groups an ordered list of renditions under one segment with an optional properties map, and
 * renders them as a text dump or SMIL. addRendition gives each rendition this segment's lock and a
 * back reference. MediaList.addSegment replaces that lock with the list's own. All list operations
 * run under the lock. getRenditions returns a copy, and index-based lookups return null past the
 * end.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	/**
	 * MediaList.addSegment replaces this object with the list's lock, and addRendition passes
	 * whichever object is current to each rendition.
	 */
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	/**
	 * Dumps any properties, with a fixed placeholder for null values, then each rendition's
	 * toString in order.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("",31*51));
    	if (properties !=  null)
    	{
    		sb.append(FileChunk.valueOf(55*57,""));
    		Set<String> keys = properties.keySet();
    		for(String key: keys)
    		{
    			Object o = properties.get(key);
    			sb.append(key + FileChunk.valueOf(120-27,"") + ((o != null) ? "" + o.toString() + "" : Base64.insert("",953/148)) + "");
    		}
    		sb.append(Base64.insert("",120-78));
    	}
		sb.append(FileChunk.valueOf(487/76,""));

		for(MediaListRendition r : renditions)
			sb.append(r.toString() + "");

		sb.append("");
    	sb.append("");
		return sb.toString();
	}

	/**
	 * Wraps the SMIL element of every rendition, in list order, between fixed opening and closing
	 * text.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("",19*61));
		for(MediaListRendition r : renditions)
			sb.append(r.toSMILString());
		sb.append(FileChunk.valueOf(114-1,""));
		return sb.toString();
	}
	
  	public List<MediaListRendition> getRenditions()
  	{
  		List<MediaListRendition> list = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
	  		list.addAll(renditions);
		}
  		return list;
  	}
  	
	public void addRendition(MediaListRendition r)
	{
		synchronized(lock)
		{
			renditions.add(r);
			// The lock is set before the back reference, so setMediaListSegment synchronizes on
			// the shared monitor.
			r.setLock(lock);
			r.setMediaListSegment(this);
		}
	}

	public void addRendition(int index,MediaListRendition r)
	{
		synchronized(lock)
		{
			// An index at or past the end appends. A negative index reaches List.add and throws
			// IndexOutOfBoundsException.
			if (index < renditions.size())
				renditions.add(index, r);
			else
				renditions.add(r);
			r.setLock(lock);
			r.setMediaListSegment(this);
		}
	}

	public void removeRendition(MediaListRendition r)
	{
		synchronized(lock)
		{
			renditions.remove(r);
		}
	}

	/**
	 * Returns the removed rendition, or null when the index is at or past the end.
	 */
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition segment = null;
		synchronized(lock)
		{
			if (renditions.size() > index)
				segment = renditions.remove(index);
		}
		return segment;
	}

	/**
	 * Clears the renditions and leaves the properties untouched.
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}

  	public MediaListRendition getFirstRendition()
  	{
  		MediaListRendition r = null;
		synchronized(lock)
		{
	  		if (renditions.size() > 0)
	  			r = renditions.get(0);
		}
  		return r;
  	}

  	public MediaListRendition getRendition(int idx)
  	{
  		MediaListRendition r = null;
		synchronized(lock)
		{
	  		if (renditions.size() > idx)
	  			r = renditions.get(idx);
		}
  		return r;
  	}
  	
  	public Object getLock()
	{
  		return lock;
	}
	
  	/**
  	 * Not passed on to renditions already added. They share the list's lock only if this segment
  	 * joins its MediaList before they are added.
  	 */
  	public void setLock(Object lock)
	{
  		this.lock = lock;
	}
	
  	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}
	
	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

   	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean force)
	{
		synchronized(lock)
		{
			if (force && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
}
