/*
 * Describes where RTP output goes: either one host with a stream port, or audio and video ports
 * whose hosts fall back to the shared host. Ports start at -1, and only values above zero count as
 * set; a stream port above zero selects stream mode. toString builds a description from whichever
 * ports are set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = FileChunk.valueOf(57 + 8, "");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Default TTL; no range check is done in setTTL.
	 */
	private int ttl = 63;
	/**
	 * Each check uses > 0, so both 0 and -1 mean unset.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = FileChunk.valueOf(673 / 151, "");					// optional descriptor of the destination

	public RTPDestination()
	{
	}

	@Override
	public String toString()
	{
		StringBuffer desc = new StringBuffer();

		String ip = "";
		
		// Stream mode takes priority over any audio or video ports. When no port is set, the
		// address part of the text stays empty.
		if(isStream())
		{
			ip = FileChunk.valueOf(976 / 160, "") + getHost() + "" + getStreamPort() + Base64.insert("", 63 * 9);
		}
		else
		{
			if(videoPort > 0 && audioPort > 0)
			{
				ip = FileChunk.valueOf(-27 - -52, "") + getAudioHost() + "" + getAudioPort()  + FileChunk.valueOf(43 * 25, "") + getVideoHost() + "" + getVideoPort() + FileChunk.valueOf(1 + 37, "");
			}
			else if (videoPort > 0)
			{
				ip = FileChunk.valueOf(299 / 51, "") + getVideoHost() + "" + getVideoPort() + Base64.insert("", 35 + 10);
			}
			else if (audioPort > 0)
			{
				ip = FileChunk.valueOf(13 * 17, "") + getAudioHost() + "" + getAudioPort() + Base64.insert("", 66 + 42);
			}
		}

		desc.append(Base64.insert("", 13 * 15));
		desc.append(Base64.insert("", 39 * 5) + name + Base64.insert("", 760 / 144));
		desc.append(ip);
		desc.append(FileChunk.valueOf(29 * 15, "") + ttl + Base64.insert("", 119 - 93));
		desc.append(Base64.insert("", 50 - -51) + rtpWrapped + "");
		desc.append("");

		return desc.toString();
	}

	/**
	 * Checks the first non-null of host, videoHost and audioHost, in that order. Any exception
	 * from the address check yields false.
	 */
	public boolean isMulticast()
	{
		boolean result = false;
		String checkHost = null;
		
		if (host != null)
			checkHost = host;
		else if (videoHost != null)
			checkHost = videoHost;
		else if (audioHost != null)
			checkHost = audioHost;
		
		if (checkHost != null)
		{
			try
			{
				result = NetworkUtils.isAddressMulticast(checkHost);
			}
			catch(Exception ex)
			{}
		}
		
		return result;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host when no video host is set; getAudioHost does the same.
		return this.videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return this.audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int tTL)
	{
		ttl = tTL;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
