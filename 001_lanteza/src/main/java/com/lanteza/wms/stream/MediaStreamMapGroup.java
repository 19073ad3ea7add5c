/*
 * Keeps a named group of stream names in a set, along with an id, a media list and optional
 * properties. Every read or change of the set holds the set's own lock. Each change also clears
 * the cached key string, so the next toHashString call rebuilds it from the group name followed by
 * the names in sorted order. getNames and addNamesToSet copy the names out, so callers never get
 * the live set.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
    /**
     * Also used as the lock object for both this set and the cached hashString.
     */
    private Set<String> names = new HashSet<String>();
    /**
     * The initial group name comes from FileChunk.valueOf until setName replaces it; it is the
     * first part of the string toHashString builds.
     */
    private String name = FileChunk.valueOf(11 + 30, "");
    /**
     * Stays -1 until setId is called.
     */
    private long id = -1;
    /**
     * Cached toHashString result; null means it must be rebuilt. Only the membership methods reset
     * it, under the names lock.
     */
    private String hashString = null;
    private MediaList mediaList = null;
    private WMSProperties properties = null;

    public boolean add(String name)
    {
        boolean rc = false;
        synchronized (names)
        {
            // Clearing the cache before the change means the next toHashString reflects the new
            // membership; the return value is false for a name already present.
            hashString = null;
            rc = names.add(name);
        }
        return rc;
    }

    public boolean addAll(Collection<String> nameList)
    {
        boolean rc = false;
        synchronized (names)
        {
            hashString = null;
            // Returns true if at least one name was new; HashSet.addAll throws
            // NullPointerException for a null collection.
            rc = names.addAll(nameList);
        }
        return rc;
    }

    public boolean remove(String name)
    {
        boolean rc = false;
        synchronized (names)
        {
            hashString = null;
            // Returns false when the name was not in the group, and the cache is cleared either
            // way.
            rc = names.remove(name);
        }
        return rc;
    }

    public boolean contains(String name)
    {
        boolean rc = false;
        synchronized (names)
        {
            rc = names.contains(name);
        }
        return rc;
    }

    public void addNamesToSet(Set<String> nameSet)
    {
        synchronized (names)
        {
            // Adds into the caller's set without clearing what it already holds.
            nameSet.addAll(names);
        }
    }

    public Set<String> getNames()
    {
        // A fresh copy, so later changes to the group do not show through to the caller.
        Set<String> nameSet = new HashSet<String>();
        synchronized (names)
        {
            nameSet.addAll(names);
        }
        return nameSet;
    }

    public String toHashString()
    {
        synchronized (names)
        {
            // Fast path: reuses the cached string while no add, addAll or remove has happened
            // since it was built.
            if (hashString != null)
                return hashString;
        }

        String valueStr = "" + name + "";

        List<String> keyList = new ArrayList<String>();
        synchronized (names)
        {
            keyList.addAll(names);
            // Sorting makes the result independent of HashSet order, so {"b","a"} and {"a","b"}
            // under one group name give identical strings, with "a" appended before "b".
            Collections.sort(keyList);

            for (String keyName : keyList)
                valueStr += keyName + "";

            // Cached while still holding the lock, together with the sorted copy it came from.
            hashString = valueStr;
        }
        return valueStr;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public MediaList getMediaList()
    {
        return mediaList;
    }

    public void setMediaList(MediaList mediaList)
    {
        this.mediaList = mediaList;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public WMSProperties getProperties(boolean createIfNull)
    {
        // Creates an empty WMSProperties only when asked; the no-argument getter can still return
        // null.
        if (createIfNull && properties == null)
            properties = new WMSProperties();
        return properties;
    }

}
