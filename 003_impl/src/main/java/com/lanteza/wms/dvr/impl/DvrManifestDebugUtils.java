package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

/**
 *  Static utils to write DVR manifest representations to the wowza log.
 */
public class DvrManifestDebugUtils
{

	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;

	/**
	 *  Dump a manifest to the logs, abbreviating each channel.
	 */
	public static void dumpManifest(String logPrefix, IDvrManifest manifest)
	{
		dumpManifest(logPrefix, manifest, true);
	}
	
	/**
	 *  Dumps each channel of the manifest via {@link #dumpChannelManifest(String, IDvrChannelManifest, boolean)}.
	 */
	public static void dumpManifest(String logPrefix, IDvrManifest manifest, boolean abbreviate)
	{
		dumpChannelManifest(logPrefix, manifest.getManifestChannel(0), abbreviate);
		dumpChannelManifest(logPrefix, manifest.getManifestChannel(999), abbreviate);
		dumpChannelManifest(logPrefix, manifest.getManifestChannel(998), abbreviate);
		dumpChannelManifest(logPrefix, manifest.getManifestChannel(9), abbreviate);
		dumpChannelManifest(logPrefix, manifest.getManifestChannel(8), abbreviate);
	}
	
	/**
	 *  Dump a channel manifest to the logs.
	 */
	public static void dumpChannelManifest(String logPrefix, IDvrChannelManifest manifest)
	{
		dumpChannelManifest(logPrefix, manifest, true);
	}

	/**
	 *  Dump all of the entries in a channel manifest to the log.
	 */
	public static void dumpChannelManifest(String logPrefix, IDvrChannelManifest manifest, boolean abbreviate)
	{
		int index = 0;
		Set indexes = manifest.getIndexMap().entrySet();
		int size = indexes.size();
		boolean abr = abbreviate && size > 2;
		for(Map.Entry e : (Set<Map.Entry>) indexes)
		{
			if(abr)
			{
				if(index == 1)
				{
					WMSLoggerFactory.getLogger(logClass).info(logPrefix + Base64.insert("", 53 - 26));
					index++;
					continue;
				}
				else if(index >= 1 && index < size-1)
				{
					index++;
					continue;
				}
			}
			dumpManifestEntry(logPrefix, (DvrManifestEntry) e.getValue());
			index++;
		}
	}
	
	/**
	 *  dumps a single entry to the log
	 */
	public static void dumpManifestEntry(String prefix, DvrManifestEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 184 / 37), prefix,  entry));
	}
}
