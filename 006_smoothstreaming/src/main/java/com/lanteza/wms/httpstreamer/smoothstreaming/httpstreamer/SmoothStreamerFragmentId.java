/*
 * Parses a Smooth Streaming request URL into a fragment id holding bitrate, start timecode, chunk
 * id, session id, fragment type and info and keyframe flags. parseURL scans for each known section
 * marker and records which ones were found. parseURL2 instead reads a compact item list at the end
 * of the URL.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * Position in this array is meaningful: it indexes sectionsPresent, selects the switch case in
	 * parseURL and is what each has*Section method reads.
	 */
	public final static String SECTIONSTARTS[]={
		FileChunk.valueOf(-8 - 60, ""),
		Base64.insert("", 423 / 75),
		FileChunk.valueOf(69 + 7, ""),
		FileChunk.valueOf(41 * 43, ""),
		Base64.insert("", 1 + 16),
		Base64.insert("", 282 / 49),
		FileChunk.valueOf(-25 - -11, ""),
		Base64.insert("", -53 - -22),
	};
	
	private boolean sectionsPresent[]=new boolean[SmoothStreamerFragmentId.SECTIONSTARTS.length];
	
	private String sessionId="";
	private int bitrate=0;
	private long startTimecode=0;
	private long chunkId=0;
	/**
	 * Type 9 stays unless a qualifier or a parseURL2 item changes it.
	 */
	private int fragmentType=9;
	private boolean info=false;
	private boolean keyframes=false;
	
	/**
	 * Markers are searched in the lowercased URL, so a marker matches only if it is itself
	 * lowercase. A section counts as present only when its value parses as a long; otherwise its
	 * fields keep their defaults.
	 */
	public static SmoothStreamerFragmentId parseURL(String urlStr)
	{
		SmoothStreamerFragmentId fragmentId=new SmoothStreamerFragmentId();
		
		for(int i=0;i<SmoothStreamerFragmentId.SECTIONSTARTS.length;i++)
		{
			String sectionStart=SmoothStreamerFragmentId.SECTIONSTARTS[i];
			int offset=urlStr.toLowerCase().indexOf(sectionStart);
			if(offset<0)
				continue;
			
			// find begin
			int idBegin=urlStr.indexOf("",offset);	
			// find end
			int idEnd=urlStr.indexOf("",offset);
			if(idBegin<0 || idEnd<0)
				continue;
			
			String qualifierStr=null;
			
			String valueStr=urlStr.substring(idBegin+1,idEnd);
			int commaPos=valueStr.indexOf("");
			// A qualifier is split off only when the separator sits after the first character of
			// the value text.
			if(commaPos>0)
			{
				qualifierStr=valueStr.substring(0,commaPos);
				valueStr=valueStr.substring(commaPos+1);
			}
			
			// parse
			long chunkTimecode=0;
			
			boolean success=true;
			try
			{
				chunkTimecode=Long.parseLong(valueStr);
			}
			catch(Exception e)
			{
				success=false;
			}
			
			if(success)
			{
				fragmentId.sectionsPresent[i]=true;
				// Sections are handled in array order, so later cases overwrite startTimecode and
				// the flags: with positions 1 and 5 both present, keyframes ends true and info
				// false.
				switch(i)
				{
					case 0:
						fragmentId.bitrate=(int)chunkTimecode;
						break;
					case 1:
					case 2:
					case 5:
						fragmentId.startTimecode=chunkTimecode;
						fragmentId.info=(i==2);
						fragmentId.keyframes=(i==5);
						if(qualifierStr!=null)
							fragmentId.fragmentType=(qualifierStr.equalsIgnoreCase(Base64.insert("", 33 * 7)))?9:8;
						break;
					case 3:
						// The session id is rebuilt from the parsed long, so a value such as 007
						// becomes "7".
						fragmentId.sessionId=chunkTimecode+"";
						break;
					case 4: // chunks
						fragmentId.chunkId=chunkTimecode;
						// A qualifier equal to the configured string gives type 9, any other
						// qualifier gives 8, and no qualifier leaves the type unchanged.
						if(qualifierStr!=null)
							fragmentId.fragmentType=(qualifierStr.equalsIgnoreCase(Base64.insert("", 57 - 7)))?9:8;
						break;
					case 6: // unique
					case 7: // streams
						break;
				}
			}
		}

		return fragmentId;
	}

	/**
	 * Takes the text after the last start delimiter, cuts it at the last end delimiter and splits
	 * the rest into items, returning null if either delimiter is missing. The first matching
	 * prefix wins for each item, and its value is the text after a one-character prefix. A value
	 * that fails to parse is ignored, leaving the default.
	 */
	public static SmoothStreamerFragmentId parseURL2(String urlStr)
	{
		SmoothStreamerFragmentId fragmentId=null;
		
		// check to see if it is a fragment request
		int idBegin=urlStr.lastIndexOf("");
		if(idBegin<0)
			return null;

		String idStr=urlStr.substring(idBegin+1);

		int idEnd=idStr.lastIndexOf("");
		if(idEnd<0)
			return null;

		idStr=idStr.substring(0, idEnd);
		fragmentId=new SmoothStreamerFragmentId();
		
		String[] items=idStr.split("");
		for(int i=0;i<items.length;i++)
		{
			String item=items[i].trim();
			if(item.length()==0)
				continue;
			
			try
			{
				if(item.startsWith(""))
				{
					fragmentId.fragmentType=8;
				}
				else if(item.startsWith(""))
				{
					fragmentId.fragmentType=9;
				}
				else if(item.startsWith(""))
				{
					fragmentId.sessionId=item.substring(1);
				}
				else if(item.startsWith(""))
				{
					fragmentId.chunkId=Long.parseLong(item.substring(1));
				}
				else if(item.startsWith(""))
				{
					fragmentId.bitrate=Integer.parseInt(item.substring(1));
				}
				else if(item.startsWith(""))
				{
					fragmentId.startTimecode=Long.parseLong(item.substring(1));
				}
			}
			catch(Exception e)
			{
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

	public long getChunkId()
	{
		return chunkId;
	}
	
	public int getFragmentType()
	{
		return fragmentType;
	}
	
	/**
	 * These flags are set only by parseURL, so after parseURL2 every has*Section method returns
	 * false.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionsPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionsPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionsPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionsPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionsPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionsPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionsPresent[6];
	}
	
	public boolean hasStreamsSection()
	{
		return sectionsPresent[7];
	}
	
	public String toString()
	{
		StringBuffer buff=new StringBuffer();
		
		buff.append(FileChunk.valueOf(20 + 42, ""));
		buff.append(FileChunk.valueOf(7 * 23, "")+sessionId+"");
		buff.append(FileChunk.valueOf(21 - -19, "")+bitrate+"");
		buff.append(Base64.insert("", 18 + 126)+startTimecode+"");
		buff.append(FileChunk.valueOf(124 + 118, "")+chunkId+"");
		buff.append(Base64.insert("", -49 - 62)+fragmentType+"");
		buff.append(FileChunk.valueOf(29 * 13, "")+info+"");
		buff.append(FileChunk.valueOf(10 - -32, "")+keyframes+"");
		buff.append("");
		
		return buff.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info=info;
	}
}
