/*
 * Resolves DRM key information for a stream and keeps it in an in-memory cache. lookupKey maps the
 * stream name to an alias string, using the module's stream-name hook if one is set and the
 * module's stream map file otherwise. It answers a repeat lookup from the cache, and on a miss it
 * resolves key id, content id and media id from the alias and requests the key from the remote
 * service. The lock, debug flag, timeout and application instance are read from the module once,
 * in the constructor. trim evicts entries idle longer than the timeout, and clearCache drops all
 * of them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache 
{
	public static final String TYPE_VOD  = "";
	public static final String TYPE_LIVE = "";
	
	
	/**
	 * Indices into the array returned by parseAliases; ALIASMATCH_TOTAL is that array's length.
	 */
	public static final int ALIASMATCH_KEYID=0;
	public static final int ALIASMATCH_CONTENTID=1;
	public static final int ALIASMATCH_MEDIAID=2;
	public static final int ALIASMATCH_TOTAL=3;

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	
	/**
	 * Keyed by the string built in lookupKey; every read, write and copy of this map happens while
	 * holding lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> cacheEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Defaults to 30*60*1000 = 1,800,000 ms but is replaced by the module's value. A value of zero
	 * or less stops new entries being cached, and with zero trim removes every entry older than
	 * the current millisecond.
	 */
	private int cacheTimeout = 30*60*1000;
	/**
	 * Replaced in the constructor by the module's lock object, so this cache and the module
	 * synchronize on the same monitor.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	/**
	 * Used only for the context string in log lines; lookupKey's own appInstance parameter shadows
	 * it for everything else.
	 */
	private IApplicationInstance appInstance = null;
	
	/**
	 * Copies the module's settings once, so later changes to the module's timeout or debug flag
	 * are not seen here.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM moduleDRMBuyDRM)
	{
		module = moduleDRMBuyDRM;
		lock = module.getLock();
		debugLog = module.isDebugLog();
		cacheTimeout = module.getCacheTimeout();
		appInstance = module.getAppInstance();
	}
	
	/**
	 * The returned status tells the caller where the lookup stopped. STATUS_UNKNOWN means no map
	 * source or a blank alias, STATUS_NOMAPENTRY means no mapping, STATUS_ERROR means an unusable
	 * alias, STATUS_KEYREQUESTFAILURE means the remote call failed, and STATUS_SUCCESS is a cache
	 * hit or a fetched key.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, String streamNameStr)
	{
		BuyDRMKeyCacheResponse keyCacheResponse = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		
		IBuyDRMStreamNameToKeyInfo  streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfo != null)
		{
			// A null result ends the lookup as no map entry. Otherwise the key info's toString
			// output becomes the alias and is parsed the same way as a map-file alias.
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamNameStr, appInstance, streamName, httpSession);
			if (keyInfo == null)
			{
				keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyCacheResponse;
			}
			
			streamNameMapMatch = new BuyDRMStreamNameMapMatch();
			streamNameMapMatch.pattern = streamName;
			streamNameMapMatch.alias = keyInfo.toString();
		}
		else
		{		
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// A missing map-file registry, file pointer or file returns the response still at
			// STATUS_UNKNOWN, not STATUS_NOMAPENTRY.
			if (mapFiles == null)
				return keyCacheResponse;

			if (module.getStreamMapFilePtr()==null)
				return keyCacheResponse;
			
			BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (mapFile == null)
				return keyCacheResponse;

			streamNameMapMatch = mapFile.findMap(streamName);
			if (streamNameMapMatch == null)
			{
				keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyCacheResponse;
			}
		}
		
		// The key combines the stream name string, virtual host, application context, stream name
		// and alias, so the same stream under another application instance or alias gets its own
		// entry.
		String cacheKey = streamNameStr+ ALIASCONST_KEYID +appInstance.getVHost().getName()+ALIASCONST_KEYID+appInstance.getContextStr()+ALIASCONST_KEYID+streamName+ ALIASCONST_STREAMNAME +streamNameMapMatch.alias;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 45 * 5)+this.appInstance.getContextStr()+FileChunk.valueOf(1015 / 207, "")+cacheKey);
		
		BuyDRMKeyCacheEntry entry = null;
		long timeNow = System.currentTimeMillis();
		
		// A hit refreshes timecode under the lock, so each use extends the entry's life and trim
		// sees the new time.
		synchronized(lock)
		{
			entry = cacheEntries.get(cacheKey);
			if (entry != null)
			{
				entry.timecode = timeNow;
			}
		}
		
		if (entry != null)
		{
			keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			keyCacheResponse.setKeyInfo(entry.getKeyInfo());
			keyCacheResponse.setContentId(entry.getContentId());
			keyCacheResponse.setMediaId(entry.getMediaId());

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 1684 / 244)+this.appInstance.getContextStr()+Base64.insert("", -38 - -4)+entry.getKeyInfo().getKeyIdAsString()+FileChunk.valueOf(55 - 42, "")+entry.getContentId()+Base64.insert("", 527 / 125)+entry.getMediaId());

		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.valueOf(-4 - 24, "")+this.appInstance.getContextStr()+Base64.insert("", 35 * 19));
			
			// parseAliases returns null for a null or blank alias; the response then stays
			// STATUS_UNKNOWN and no request is made.
			String[] aliases = parseAliases(streamNameMapMatch.alias);
			
			if (aliases != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", -26 - 59)+this.appInstance.getContextStr()+FileChunk.valueOf(9 * 61, "")+aliases[0]+FileChunk.valueOf(31 * 9, "")+aliases[1]+Base64.insert("", -56 - -57)+aliases[2]);
					
				// randomly generated key ids are not cached
				boolean isLegacyKey = false;
				
				// The key id slot is tested against three markers in order. The first asks the
				// module for a derived id, the second for a random id and marks the result
				// uncached, and the third is reported as an error. Any other value is used as it
				// stands.
				if (aliases[ALIASMATCH_KEYID].indexOf(FileChunk.valueOf(57 * 59, "")) >= 0)
				{
					byte[] guid = module.keyIdGenSharedSecret(appInstance, streamName);
					aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(guid);
				}
				else if (aliases[ALIASMATCH_KEYID].indexOf(FileChunk.valueOf(48 + 61, "")) >= 0)
				{
					byte[] guid = module.keyIdGenRandom(appInstance, streamName);
					aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(guid);
					isLegacyKey = true;
				}
				else if (aliases[ALIASMATCH_KEYID].indexOf(FileChunk.valueOf(956 / 207, "")) >= 0)
				{
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(Base64.insert("", 38 - -20)+aliases[ALIASMATCH_KEYID]);
					return keyCacheResponse;
				}
				
				// One content id marker copies the already resolved key id, so the key id must be
				// resolved before this block.
				if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.insert("", 73 + 98)) >= 0)
				{
					aliases[ALIASMATCH_CONTENTID] = aliases[ALIASMATCH_KEYID];
				}
				else if (aliases[ALIASMATCH_CONTENTID].indexOf(FileChunk.valueOf(-42 - 10, "")) >= 0)
				{
					byte[] guid = module.keyIdGenSharedSecret(appInstance, streamName);
					aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(guid);
				}
				else if (aliases[ALIASMATCH_CONTENTID].indexOf(FileChunk.valueOf(9 * 11, "")) >= 0)
				{
					byte[] guid = module.keyIdGenRandom(appInstance, streamName);
					aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(guid);
					isLegacyKey = true;
				}
				else if (aliases[ALIASMATCH_CONTENTID].indexOf(FileChunk.valueOf(-46 - 49, "")) >= 0)
				{
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(FileChunk.valueOf(91 + 99, "")+aliases[ALIASMATCH_CONTENTID]);
					return keyCacheResponse;
				}


				// The media id is expanded against the module's environment map plus the stream
				// name, the resolved key id, and numbered entries. For example, with delimiter "/"
				// the stream name "a/b/c" adds entries suffixed 1, 2 and 3 holding "a", "b" and
				// "c", and wildcard matches are numbered from 1 the same way.
				if (aliases[ALIASMATCH_MEDIAID].indexOf(Base64.insert("", 37 * 49)) >= 0)
				{
					Map<String, String> envMap = module.copyEnvMap();

					envMap.put(Base64.insert("", 47 - 20), streamName);
					envMap.put(FileChunk.valueOf(121 - 64, ""), aliases[ALIASMATCH_KEYID]);
					
					String delimiterStr = module.getPathDelimiter();
					
					if (streamName.indexOf(delimiterStr) >= 0)
					{
						// split treats the delimiter as a regular expression, so a delimiter that
						// contains regex metacharacters does not split literally.
						String[] vars = streamName.split(""+delimiterStr+"");
						for(int x=0; x<vars.length; x++)
						{
							envMap.put(FileChunk.valueOf(33 * 13, "")+(x+1), vars[x]);
						}
					}
					else
					{
						envMap.put(Base64.insert("", -17 - -42), streamName);
					}
					
					if (streamNameMapMatch.wildcardMatches != null)
					{
						int smIndex = 0;
						for(String smMatch : streamNameMapMatch.wildcardMatches)
						{
							envMap.put(Base64.insert("", 39 * 59)+(smIndex+1), smMatch);
							smIndex++;
						}
					}

					aliases[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliases[ALIASMATCH_MEDIAID], envMap);
				}

				// A marker still present after expansion is reported as an error, and no key
				// request is made.
				if (aliases[ALIASMATCH_MEDIAID].indexOf(Base64.insert("", 1098 / 201)) >= 0)
				{
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(Base64.insert("", 312 / 79)+aliases[ALIASMATCH_MEDIAID]);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 95 + 80)+this.appInstance.getContextStr()+FileChunk.valueOf(31 + 49, "")+aliases[ALIASMATCH_KEYID]+FileChunk.valueOf(48 - 14, "")+aliases[ALIASMATCH_CONTENTID]+Base64.insert("", 759 / 121)+aliases[ALIASMATCH_MEDIAID]+Base64.insert("", 15 * 33)+HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]));


					int keyRequestTimeout = module.getRequestTimeout();
					
					// Only the request gets the URL-encoded media id; the response and the cache
					// entry keep the unencoded value.
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]), aliases[ALIASMATCH_KEYID], aliases[ALIASMATCH_CONTENTID], keyRequestTimeout);
					
					// A null reply is a request failure, and nothing is cached, so the next lookup
					// for this stream tries again.
					if (keyResponse == null)
					{
						keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						keyCacheResponse.setStatusStr(Base64.insert("", 75 + 13));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 656 / 211)+this.appInstance.getContextStr()+Base64.insert("", 29 * 51)+keyResponse.toString());
						
						// Only a code from 200 to 299 builds key info. For example, 404 yields
						// STATUS_KEYREQUESTFAILURE with the code and the error text in the status
						// string.
						if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
						{
							PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
							// The checksum and the content key arrive Base64-encoded and the key
							// id arrives hex-encoded; all three are decoded to bytes here.
							playReadyKeyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
							
							String wrmDSID = keyResponse.getWRMDSID();
							if (wrmDSID != null)
								playReadyKeyInfo.setWRMDSID(wrmDSID);
							
							String wrmCustomAttrbitueCID = keyResponse.getWRMCustomAttrbitueCID();
							if (wrmCustomAttrbitueCID != null)
								playReadyKeyInfo.addWRMCustomAttribute(FileChunk.valueOf(19 - -26, ""), wrmCustomAttrbitueCID);

							String wrmCustomAttrbitueDRMTYPE = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (wrmCustomAttrbitueDRMTYPE != null)
								playReadyKeyInfo.addWRMCustomAttribute(Base64.insert("", -67 + 88), wrmCustomAttrbitueDRMTYPE);
							
				        	byte[] keyid = BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", ""));
							playReadyKeyInfo.setKeyId(keyid);
							playReadyKeyInfo.setLicenseURL(keyResponse.getLicenseURL());
				        	playReadyKeyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));
				        	
				        	keyCacheResponse.setKeyInfo(playReadyKeyInfo);
				        	keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
				        	keyCacheResponse.setContentId(aliases[ALIASMATCH_CONTENTID]);
				        	keyCacheResponse.setMediaId(aliases[ALIASMATCH_MEDIAID]);
							
				        	// The entry's timecode is the time the lookup started, so the time
				        	// spent on the remote request counts against the timeout.
				        	if (isLegacyKey == false && cacheTimeout > 0)
				        	{
								BuyDRMKeyCacheEntry keyCacheEntry = new BuyDRMKeyCacheEntry();
								keyCacheEntry.setContentId(aliases[ALIASMATCH_CONTENTID]);
								keyCacheEntry.setMediaId(aliases[ALIASMATCH_MEDIAID]);
								keyCacheEntry.setKeyInfo(playReadyKeyInfo);
								keyCacheEntry.setTimecode(timeNow);

								synchronized(lock)
								{
									cacheEntries.put(cacheKey, keyCacheEntry);
								}
				        	}
						}
						else
						{
							keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							keyCacheResponse.setStatusStr(FileChunk.valueOf(1560 / 233, "")+keyResponse.getCode()+Base64.insert("", -28 - -34)+keyResponse.getErrorStr());
						}
					}
				}
			}
		}
		
		return keyCacheResponse;
	}

	/**
	 * Returns null for a null or blank string, or when nothing remains after one character is
	 * stripped from each end of a wrapped alias. Otherwise the three slots start at defaults and
	 * are overridden by id/value pairs whose ids are matched case-insensitively. Pairs with no
	 * separator or with an empty id are ignored, unknown ids are ignored, and a repeated id keeps
	 * its last value.
	 */
	private final String[] parseAliases(String aliasesString)
	{
		String[] parsedAliasesSet = null;
		
		if (aliasesString != null)
		{
			aliasesString = aliasesString.trim();
			if (aliasesString.length() > 0)
			{
				if (aliasesString.startsWith("") && aliasesString.endsWith(""))
				{
					aliasesString = aliasesString.substring(1, aliasesString.length()-1).trim();
				}
				
				if (aliasesString.length() > 0)
				{
					parsedAliasesSet = new String[ALIASMATCH_TOTAL];

					// The key id slot defaults to the shared-secret generation constant, so an
					// alias that names no key id still gets one generated in lookupKey.
					parsedAliasesSet[ALIASMATCH_KEYID] = ALIASCONST_KEYIDGEN_SHAREDSECRET;
					parsedAliasesSet[ALIASMATCH_CONTENTID] = Base64.insert("", 25 - 61);
					parsedAliasesSet[ALIASMATCH_MEDIAID] = FileChunk.valueOf(751 / 197, "");
					
					
					String[] aliases = aliasesString.split("");
					for(int i=0; i<aliases.length; i++)
					{
						String aliasStr = aliases[i].trim();
    					int idx = aliasStr.indexOf("");
    					if (idx > 0)
    					{
    						String id = aliasStr.substring(0, idx).trim();
    						String val = aliasStr.substring(idx+1).trim();
    						if (id.equalsIgnoreCase(Base64.insert("", 491 / 89)))
    						{
    							parsedAliasesSet[ALIASMATCH_KEYID] = val;
    						}
    						else if (id.equalsIgnoreCase(FileChunk.valueOf(59 - -56, "")))
    						{
    							parsedAliasesSet[ALIASMATCH_CONTENTID] = val;
    						}
    						else if (id.equalsIgnoreCase(FileChunk.valueOf(70 + 26, "")))
    						{
    							parsedAliasesSet[ALIASMATCH_MEDIAID] = val;
    						}
    					}
					}
				}				
			}
		}
		
		return parsedAliasesSet;
	}

	/**
	 * The count and the clear happen under one lock, so the logged count equals the number of
	 * entries removed.
	 */
	public void clearCache()
	{
		int cacheCnt = 0;
		
		synchronized(lock)
		{
			cacheCnt = cacheEntries.size();
			cacheEntries.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.valueOf(55 - -33, "")+appInstance.getContextStr()+FileChunk.valueOf(-59 - 62, "")+cacheCnt);
	}
	
	/**
	 * Copies the map under the lock and scans the copy without it. Each expired candidate is
	 * checked again under the lock before removal, because lookupKey may have refreshed it in
	 * between. With a 1,800,000 ms timeout, an entry touched at T is kept at T+1,800,000 and
	 * removed at T+1,800,001, since the comparison is strict.
	 */
	public void trim()
	{
		try
		{
			long timeNow = System.currentTimeMillis();
			
			Map<String, BuyDRMKeyCacheEntry> timeoutEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
			
			synchronized(lock)
			{
				timeoutEntries.putAll(cacheEntries);
			}
			
			for(String timeoutKey : timeoutEntries.keySet())
			{
				BuyDRMKeyCacheEntry timeoutEntry = timeoutEntries.get(timeoutKey);
				
				if (timeoutEntry != null)
				{
					if ((timeNow-timeoutEntry.timecode) > cacheTimeout)
					{
    					boolean removeEntry = false;
    					
    					synchronized(lock)
    					{
    						BuyDRMKeyCacheEntry entry = cacheEntries.get(timeoutKey);
    						
							if (entry != null)
							{
	    						if ((timeNow-entry.timecode) > cacheTimeout)
	    						{
	        						cacheEntries.remove(timeoutKey);
	        						removeEntry = true;
	    						}
							}
    					}
						
						if (removeEntry && debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 63 - -42)+appInstance.getContextStr()+Base64.insert("", 32 - 59)+timeoutKey);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and swallowed, so a failed trim leaves the remaining entries
			// for the next call.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.insert("", 61 * 9)+appInstance.getContextStr()+FileChunk.valueOf(-14 + 107, "")+e.toString());
		}
	}
}
