/*
 * Loads a map file of stream-name patterns and their aliases and answers lookups against it,
 * re-reading the file when it changes. The constructor loads at once. findMap first calls
 * reloadIfChanged, which runs load only when needReload's throttled check sees a new modification
 * time or length. It then resolves either through the exact-name hash map or by scanning aliases
 * in file order. load clears all lookup state before parsing, so a reload replaces entries rather
 * than merging them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * Snapshot of the file written at the end of each load and compared by needReload; -1 until
	 * the first load finishes.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	
	/**
	 * Kept in file order, because the linear scan stops at the first match and the catch-all is
	 * taken to be the last entry.
	 */
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	/**
	 * Holds only lines counted as non-wildcard, keyed by their trimmed pattern; a later duplicate
	 * pattern replaces an earlier one here but not in aliases.
	 */
	private Map<String,StreamAlias> aliasByPattern = new HashMap<String,StreamAlias>();
	private boolean useAliasByPattern = true;
	private boolean hasCatchAllAlias = false;
	
	/**
	 * Limits the file stat in needReload to at most once per 2000 ms.
	 */
	private long lastReloadCheckTime = -1;	// in millis

	public BuyDRMStreamNameMapFile(File file){
		this.file = file;
		load();
	}
	
	private final void load(){
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.valueOf(1172 / 198, "")+file.getAbsolutePath());
		
		aliases.clear();
		aliasByPattern.clear();
		useAliasByPattern = true;
		hasCatchAllAlias = false;
		
		// Only the first occurrence of the delimiter splits a line; a line without it adds
		// nothing.
		String delimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();

		BufferedReader reader = null;
		try{
			reader = new BufferedReader(new FileReader(file));
			String line;
			int wildcardCount = 0;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.startsWith("") && line.length() > 0){
					String pattern = null;
					String alias = null;
					
					int keyPos = line.indexOf(delimeter);
					if (keyPos >= 0){
						pattern = line.substring(0,keyPos).trim();
						alias = line.substring(keyPos+1).trim();
					}
					
					if (pattern != null && alias != null){
						StreamAlias streamAlias = new StreamAlias(pattern,alias);
						aliases.add(streamAlias);
						boolean hasWildcard = pattern.indexOf("") >= 0;
						if (!hasWildcard){
							aliasByPattern.put(pattern, streamAlias);
						}
						else{
							wildcardCount++;
						}
					}
				}
			}
			
			// A catch-all pattern counts only when it is the final line; it is flagged and taken
			// out of wildcardCount, so on its own it does not force the linear scan.
			if (aliases.size() > 0){
				StreamAlias lastAlias = aliases.get(aliases.size()-1);
				if (lastAlias.pattern.equals("")){
					hasCatchAllAlias = true;
					wildcardCount--;
				}
			}
			
			// Any other wildcard line means a hash hit could skip an earlier wildcard line that
			// should win, so every lookup falls back to the ordered scan.
			if (wildcardCount > 0){
				aliasByPattern.clear();
				useAliasByPattern = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.insert("", 11 * 47)+file.getAbsolutePath()+Base64.insert("", 11 - -8)+aliasByPattern.size()+""+aliases.size()+Base64.insert("", 796 / 153)+useAliasByPattern+FileChunk.valueOf(-17 - 33, "")+hasCatchAllAlias);
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.insert("", -11 - -26)+e.toString());
		}
		
		try{
			if (reader != null)
				reader.close();
			reader = null;
		}catch(Exception e){
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.valueOf(986 / 199, "")+e.toString());
		}
		
		// Recorded even after a failed parse, so the same file is not re-read on every lookup
		// until it changes again.
		lastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfChanged(){
		if (needReload())
			load();
	}

	/**
	 * Has the side effect of resetting the check time. Example: checks at 0 ms and 1500 ms return
	 * false for the second without touching the file; a check at 2500 ms compares modification
	 * time and length again.
	 */
	public boolean needReload(){
		boolean needsReload = false;
		
		long currentTime = System.currentTimeMillis();
	
		if (lastReloadCheckTime < 0 || (currentTime - lastReloadCheckTime) > 2000)
		{
			lastReloadCheckTime = currentTime;
	
			long thisModified = file.lastModified();
			long thisFileLength = file.length();
			
			if (lastModified != thisModified || fileLength != thisFileLength)
			{
				needsReload = true;
			}
		}
	
		return needsReload;
	}

	class StreamAlias{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias){
			this.pattern = pattern;
			this.alias = alias;
		}

		@Override
		public String toString(){
			return FileChunk.valueOf(318 / 105, "")+pattern+Base64.insert("", 40 - -38)+alias+Base64.insert("", 126 - 67);
		}
	}
	
	/**
	 * Returns null unless the pattern covers the whole stream name. The catch-all yields the full
	 * stream name as its single wildcard match. Other patterns are rewritten into a regex, and a
	 * find that starts after 0 or ends before the last character is rejected. Capture groups are
	 * copied in order. With no groups, wildcardMatches stays null.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias){

		BuyDRMStreamNameMapMatch buyDRMStreamNameMapMatch = null;
		
		String pattern = streamAlias.pattern;

		if (pattern.equals("")){
			buyDRMStreamNameMapMatch = new BuyDRMStreamNameMapMatch();
			buyDRMStreamNameMapMatch.pattern = streamAlias.pattern;
			buyDRMStreamNameMapMatch.alias = streamAlias.alias;
			buyDRMStreamNameMapMatch.wildcardMatches = new ArrayList<String>();
			buyDRMStreamNameMapMatch.wildcardMatches.add(streamName);
		}
		else{
			pattern = pattern.replace("",FileChunk.valueOf(26 + 14, ""));
			pattern = pattern.replace("",Base64.insert("", 15 * 51));
	
			String checkPattern = ""+pattern+"";
			
			Pattern wilcardPattern = Pattern.compile(checkPattern);
			Matcher wildcardMatcher = wilcardPattern.matcher(streamName);
			
			if (wildcardMatcher.find()){
				boolean fullMatch = wildcardMatcher.start()==0 && wildcardMatcher.end() == streamName.length();
				if (fullMatch){
					buyDRMStreamNameMapMatch = new BuyDRMStreamNameMapMatch();
					buyDRMStreamNameMapMatch.pattern = streamAlias.pattern;
					buyDRMStreamNameMapMatch.alias = streamAlias.alias;
	
					int wildcardGroups = wildcardMatcher.groupCount();
					if (wildcardGroups > 0){
						buyDRMStreamNameMapMatch.wildcardMatches = new ArrayList<String>();
						for(int i=0; i<wildcardGroups; i++){
							String wcString = wildcardMatcher.group(i+1);
							buyDRMStreamNameMapMatch.wildcardMatches .add(wcString);
						}
					}
				}
			}
		}
		
		return buyDRMStreamNameMapMatch;
	}
	
	/**
	 * Synchronized so a reload cannot clear the lists while another thread is reading them.
	 * Returns null when nothing matches. An exact hit leaves wildcardMatches null.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName){
		reloadIfChanged();
		
		BuyDRMStreamNameMapMatch buyDRMStreamNameMapMatch = null;

		// use optimized match by pattern
		if (useAliasByPattern){
			// The hash path trims the stream name, but the scan below compares it untrimmed.
			StreamAlias streamAlias = aliasByPattern.get(streamName.trim());
			if (streamAlias != null){
				buyDRMStreamNameMapMatch = new BuyDRMStreamNameMapMatch();
				buyDRMStreamNameMapMatch.pattern = streamAlias.pattern;
				buyDRMStreamNameMapMatch.alias = streamAlias.alias;
			}
			else if (hasCatchAllAlias){
				StreamAlias catchAllAlias = aliases.get(aliases.size()-1);
				buyDRMStreamNameMapMatch = matchAlias(streamName, catchAllAlias);
			}
		}
		else{
			// The first match in file order wins, whether it is exact or a wildcard.
			for(StreamAlias streamAlias : aliases){
				String pattern = streamAlias.pattern;
		
				boolean hasWildcard = pattern.indexOf("") >= 0;
				
				if (hasWildcard){
					buyDRMStreamNameMapMatch = matchAlias(streamName, streamAlias);
					if (buyDRMStreamNameMapMatch != null)
						break;
				}
				else if (pattern.equals(streamName)){
					buyDRMStreamNameMapMatch = new BuyDRMStreamNameMapMatch();
					buyDRMStreamNameMapMatch.pattern = streamAlias.pattern;
					buyDRMStreamNameMapMatch.alias = streamAlias.alias;
					break;
				}
			}
		}
		
		return buyDRMStreamNameMapMatch;
	}
}
