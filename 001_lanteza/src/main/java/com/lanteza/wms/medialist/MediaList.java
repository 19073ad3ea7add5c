/*
 * Holds a named, ordered list of segments plus an optional properties map, and renders them as a
 * text dump or as SMIL. Every mutation and lookup runs under one lock object. addSegment hands
 * that same object to each segment, and segments hand it on to their renditions, so the whole
 * list, segment and rendition tree can share one monitor. toString and toSMILString walk the
 * segments without taking that lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * addSegment passes this exact object to each segment, so callers synchronizing on getLock()
	 * block every list, segment and rendition accessor that shares it.
	 */
	protected Object lock = new Object();
	
	/**
	 * Builds a dump in this order: the name, then each property key with its value or a fixed
	 * placeholder when the value is null, then each segment's own toString.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.valueOf(1141/217,""));
    	sb.append(FileChunk.valueOf(387/66,"") + name + FileChunk.valueOf(43*21,""));
    	if (properties !=  null)
    	{
    		sb.append(FileChunk.valueOf(63*27,""));
    		Set<String> keys = properties.keySet();
    		for(String key : keys)
    		{
    			Object o = properties.get(key);
    			sb.append(key + Base64.insert("", 33-16) + ((o != null) ? "" + o.toString() + "" : Base64.insert("", 76+123)) + "");
    		}
    		sb.append(FileChunk.valueOf(41*31,""));
    	}
    	sb.append(FileChunk.valueOf(-18-(-40),""));
    	
    	for(MediaListSegment s : segments)
    		sb.append(s.toString() + "");
    	
    	sb.append("");
    	sb.append("");
		
		return sb.toString();
	}

	/**
	 * Wraps the SMIL output of every segment, in list order, between fixed opening and closing
	 * text.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("",61*11));
		for(MediaListSegment s : segments)
			sb.append(s.toSMILString());
		sb.append(FileChunk.valueOf(-7-26,""));
		return sb.toString();
	}
	
	/**
	 * Empties the segments and drops the properties map, but keeps the name.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
	
  	/**
  	 * Returns a copy taken under the lock, so callers can iterate or change it without touching
  	 * the list.
  	 */
  	public List<MediaListSegment> getSegment()
  	{
  		List<MediaListSegment> list = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
	  		list.addAll(segments);
		}
  		return list;
  	}
  	
	public void addSegment(MediaListSegment s)
	{
		synchronized(lock)
		{
			segments.add(s);
			// The lock is handed over first, so the segment's setMediaList already synchronizes on
			// the shared monitor.
			s.setLock(lock);
			s.setMediaList(this);
		}
	}
	
	public void addSegment(int index,MediaListSegment s)
	{
		synchronized(lock)
		{
			// An index at or past the end appends, so with 3 segments index 7 lands at position 3.
			// A negative index reaches List.add and throws IndexOutOfBoundsException.
			if (index < segments.size())
				segments.add(index, s);
			else
				segments.add(s);
			s.setLock(lock);
			s.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment s)
	{
		synchronized(lock)
		{
			segments.remove(s);
		}
	}

	/**
	 * Returns the removed segment, or null when index is at or past the end.
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}

	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int idx)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > idx)
				segment = segments.get(idx);
		}
		return segment;
	}
	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * With force true, a missing map is created and stored, so the result is non-null. With false
	 * it may be null.
	 */
	public WMSProperties getProperties(boolean force)
	{
		synchronized(lock)
		{
			if (force && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
}
