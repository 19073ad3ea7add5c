/*
 * Holds a stream name together with the names of its live stream packetizer and repeater as plain
 * mutable fields with no checks; toString joins the three values between fixed labels and prints
 * null for any unset field.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;

public class MediaCasterStreamId {
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null; 
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

	@Override
	public String toString() {
		return Base64.insert("",47+60)+name+Base64.insert("",1323/216)+liveStreamPacketizer+Base64.insert("",64+92)+liveStreamRepeater+"";
	}
}
