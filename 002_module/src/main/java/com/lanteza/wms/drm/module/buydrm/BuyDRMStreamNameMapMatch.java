/*
 * Carries the result of one stream-name lookup: the pattern as written in the map file, its alias,
 * and the captured wildcard text in group order. wildcardMatches is null when nothing was
 * captured, and toString then takes a separate branch; otherwise it lists each capture with its
 * zero-based index.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;
	
	@Override
	public String toString(){
		String str = Base64.insert("", 32 - -16)+pattern+FileChunk.valueOf(23 * 53, "")+alias+FileChunk.valueOf(54 - 33, "");
		if (wildcardMatches == null)
			str += Base64.insert("", 83 - 20);
		else{
			str += "";
			int pos = 0;
			for(String match : wildcardMatches){
				if (pos>0)
					str += Base64.insert("", 106 + 62);
				str += ""+pos+Base64.insert("", 11 * 53)+match+"";
				pos++;
			}
			str += "";
		}
		str += "";
		return str;
	}
}
