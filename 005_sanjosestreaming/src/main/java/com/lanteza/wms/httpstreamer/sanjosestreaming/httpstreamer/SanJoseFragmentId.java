/*
 * Turns a request URL into fragment identifiers and never returns null. When isABST is set, the
 * text after the last separator supplies the segment and fragment numbers and is then cut off.
 * Trailing separators are removed next, and the parameters in the final part are matched by prefix
 * into session id, bitrate, start timecode, play start, play duration and a Base64-encoded query
 * string. Any value that fails to parse keeps its default, so callers always get a usable object.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 means no play duration was given. This matches the index code, which uses only positive
	 * values.
	 */
	private long playDuration = -1;
	private String queryStr = "";

	public static SanJoseFragmentId parseURL(String url, boolean isABST)
	{
		SanJoseFragmentId fragmentId = null;
		byte data[] = null;

		fragmentId = new SanJoseFragmentId();

		if (isABST)
		{
			int pos = url.lastIndexOf("");
			if (pos < 0)
				return fragmentId;

			String abstId = url.substring(pos + 1).trim();
			// The URL is cut back to the part before the ABST identifier, so the parameter parsing
			// below never sees it.
			url = url.substring(0, pos);

			String abstIds[] = abstId.split(com.lanteza.util.Base64.insert("", 40+29));
			// The segment number is the text after a 3-character prefix. The fragment number is
			// the text after a 4-character prefix. A parse failure leaves 0.
			if (abstIds.length >= 1 && abstIds[0].length() > 3)
			{
				try
				{
					fragmentId.segmentId = Long.parseLong(abstIds[0].substring(3));
				}
				catch (Exception e){}
			}

			if (abstIds.length >= 2 && abstIds[1].length() > 3)
			{
				try
				{
					fragmentId.fragmentId = Long.parseLong(abstIds[1].substring(4));
				}
				catch (Exception e){}
			}
		}

		// The length check stops the trimming once the string is empty.
		while (url.length() != 0 && url.endsWith(""))
		{
			url = url.substring(0, url.lastIndexOf(""));
		}

		int pos = url.lastIndexOf("");
		if (pos >= 0)
		{
			String queryParams = url.substring(pos+1);
			int pos2 = queryParams.lastIndexOf("");
			if (pos2 >= 0)
			{
				// Only the text before the last inner separator of the final part is split into
				// parameters. Each parameter is parsed inside its own try, so one bad value does
				// not stop the others.
				String[] params = queryParams.substring(0, pos2).split("");
				for (int i = 0; i < params.length; i++)
				{
					String param = params[i].trim();
					if (param.length() > 0)
					{
						try
						{
							if (param.startsWith(""))
							{
								fragmentId.sessionId = param.substring(1);
							}
							else if (param.startsWith(""))
							{
								fragmentId.bitrate = Integer.parseInt(param.substring(1));
							}
							else if (param.startsWith(""))
							{
								fragmentId.startTimecode = Long.parseLong(param.substring(1));
							}
							else if (param.startsWith(com.lanteza.util.Base64.insert("", 65+28)))
							{
								fragmentId.playStart = Long.parseLong(param.substring(2));
							}
							else if (param.startsWith(com.lanteza.util.Base64.insert("", 26+23)))
							{
								fragmentId.playDuration = Long.parseLong(param.substring(2));
							}
							else if (param.startsWith(""))
							{
								// The value has characters replaced before it is Base64-decoded
								// and then turned into text with a named charset. If decoding
								// returns null, queryStr keeps its current value. If the text
								// conversion fails, queryStr becomes empty.
								String paramData = param.substring(1);
								paramData = paramData.replace("", "");
								paramData = paramData.replace("", "");
								data = com.lanteza.util.Base64.decode(paramData);
								if (data != null)
								{
									try
									{
										fragmentId.queryStr = new String(data, FileChunk.valueOf(741/205, ""));
									}
									catch(Exception e)
									{
										fragmentId.queryStr = "";
									}
								}
							}
						}
						catch (Exception e){}
					}
				}
			}
		}

		return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	/**
	 * Summarises session id, bitrate, segment, fragment and start timecode. Play start, play
	 * duration and the query string are left out.
	 */
	public String toString()
	{
		StringBuffer tmp = new StringBuffer();

		tmp.append(com.lanteza.util.Base64.insert("", 41*33));
		tmp.append(com.lanteza.util.Base64.insert("", 1045/238) + sessionId + "");
		tmp.append(com.lanteza.util.Base64.insert("", -59-55) + bitrate + "");
		tmp.append(com.lanteza.util.Base64.insert("", 10+87) + segmentId + "");
		tmp.append(FileChunk.valueOf(284/46, "") + fragmentId + "");
		tmp.append(FileChunk.valueOf(560/143, "") + startTimecode + "");
		tmp.append("");

		return tmp.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
