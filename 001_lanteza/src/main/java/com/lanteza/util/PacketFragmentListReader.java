/*
 * Reads one logical byte stream that is spread over a list of fragments, each a slice of a buffer
 * given by offset and length. getByte walks the fragments in list order and loads the next
 * non-empty one when the current one is used up. skip and get build on the same position fields.
 * trim is used separately, to cut a fragment list down to a byte count.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment>	fragments = null;
	/**
	 * -1 means no fragment has been loaded yet, so the first getByte call loads fragment 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int fragmentLen = 0;
	
	/**
	 * Taken as given by the caller and never checked against the fragments; remaining() depends on
	 * it.
	 */
	private int totalLen = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> frags, int totalLen)
	{
		this.fragments = frags;
		this.totalLen = totalLen;
	}
	
	/**
	 * Keeps only the first len bytes. For example, lengths 4,4,4 with len 6 keep 4, shorten the
	 * second fragment to 2 through setLen, and remove the third. Removals are collected and
	 * applied after the loop so the list is not changed during the for-each.
	 */
	public static void trim(List<IPacketFragment> frags, int len)
	{
		List<IPacketFragment> removeFrags = null; 

		int lenRead = 0;		
		for(IPacketFragment frag : frags)
		{
			if (lenRead >= len)
			{
				if (removeFrags == null)
					removeFrags = new ArrayList<IPacketFragment>();
				
				removeFrags.add(frag);
				continue;
			}

			int fragLen = frag.getLen();
			if (lenRead+fragLen <= len)
				lenRead += fragLen;
			else
			{
				frag.setLen(len-lenRead);
				lenRead += len-lenRead;
			}
		}
		
		if (removeFrags != null)
			frags.removeAll(removeFrags);
	}
	
	public int remaining()
	{
		return totalLen-bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		int ret = 0;
		// check if new buffer needed
		if (fragmentIndex == -1 || fragmentPos >= fragmentLen)
		{
			fragmentIndex++;
			buffer = null;
			while (fragmentIndex < fragments.size())
			{
				IPacketFragment frag = fragments.get(fragmentIndex);
				buffer = frag.getBuffer();
				bufferOffset = frag.getOffset();
				fragmentLen = frag.getLen();
				if (buffer == null || fragmentLen > 0)
					break;
				
				fragmentIndex++;
				buffer = null;
			}
			fragmentPos = 0;
		}

		if (buffer != null)
		{
			// Masking gives a value from 0 to 255, so a zero byte and the value returned at the
			// end look the same.
			ret = (0xff&(buffer[bufferOffset+fragmentPos]));
			fragmentPos++;
			bytesRead++;
		}

		return ret;
	}
	
	public void skip()
	{
		getByte();
	}
	
	public void skip(int len)
	{
		if (len <= 0)
		{
			if (len < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.insert("",485/105)+len);
			return;
		}

		// The first getByte loads a fragment, and the rest moves fragmentPos directly. For
		// example, with fragments of 3 and 3 and len 5, getByte takes byte 0 and jumping to the
		// end of fragment 0 makes count 3. getByte then takes fragment 1's first byte (count 4),
		// and one in-place step reaches 5, so the next read gets the sixth byte.
		int count = 0;
		getByte();
		count++;
    	int skipLen;
		while(true)
		{    	
    		skipLen = len-count;
    		if (skipLen == 0)
    			break;

    		int remaining = fragmentLen-fragmentPos;
    		if (skipLen > remaining)
    		{
        		skipLen = fragmentLen-fragmentPos;	        		
				count += skipLen;
				fragmentPos += skipLen;
				bytesRead += skipLen;
				getByte();
				count++;
				continue;
    		}
    		
			count += skipLen;
			fragmentPos += skipLen;
			bytesRead += skipLen;
			
			if (count == len)
				break;
			
		}	    	
	}
	
	public void get(byte[] dst)
	{
		get(dst,0,dst.length);
	}
	
	public void get(byte[] dst, int pos, int len)
	{
		for(int i=0; i<len; i++)
			dst[pos+i] = (byte)getByte();
	}	

}
