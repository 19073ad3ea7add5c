/*
 * Builds a byte-level tag from a packet holder and measures strings for ABST output.
 * holderToRTMPBlock writes an 11-byte header (type, size, timestamp, zero id), the packet data,
 * and a 4-byte trailer holding the header-plus-data length.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
    {
    	// Stays null when the holder has no packet.
    	byte[] rtmpTag = null;
    	AMFPacket packet = holder.getPacket();
    	if (packet != null)
    	{
			int     type = packet.getType();
			int     size = packet.getSize();
			long timecode = holder.getTimecode();
			    	    	
			// Header of 11 bytes, the data, then a 4-byte trailer; a 20-byte packet gives 35
			// bytes.
			rtmpTag = new byte[11+size+4];
			int offset = 0;
			rtmpTag[offset+0] = (byte)type;
			offset++;
			
			rtmpTag[offset+0] = (byte)(0xFF & (size>>16));
			rtmpTag[offset+1] = (byte)(0xFF & (size>>8));
			rtmpTag[offset+2] = (byte)(0xFF & (size));
			offset += 3;
			
			// Lower 24 bits of the timecode go first, most significant byte first, and bits 24 to
			// 31 follow in the fourth byte; 0x01020304 is stored as 02 03 04 01.
			rtmpTag[offset+0] = (byte)(0xFF & (timecode>>16));
			rtmpTag[offset+1] = (byte)(0xFF & (timecode>>8));
			rtmpTag[offset+2] = (byte)(0xFF & (timecode));
			rtmpTag[offset+3] = (byte)(0xFF & (timecode>>24));
			offset += 4;
			
			rtmpTag[offset+0] = 0;
			rtmpTag[offset+1] = 0;
			rtmpTag[offset+2] = 0;
			offset += 3;
			
			System.arraycopy(packet.getData(), 0, rtmpTag, offset, size);
			offset += size;
			
			// The trailer holds the header plus data length, most significant byte first; a
			// 20-byte packet gives 31.
			int tagSize = 11+size;
			rtmpTag[offset+0] = (byte)(0xFF & (tagSize>>24));
			rtmpTag[offset+1] = (byte)(0xFF & (tagSize>>16));
			rtmpTag[offset+2] = (byte)(0xFF & (tagSize>>8));
			rtmpTag[offset+3] = (byte)(0xFF & (tagSize));
			offset += 4;    			
    	}
    	
    	return rtmpTag;
    }

    /**
     * Returns the string's default-charset byte count plus one, and 1 for null or empty; "abc"
     * gives 4.
     */
    public static int getABSTStringLength(String abstStr)
    {
    	int len = 1;
    	if (abstStr != null && abstStr.length() > 0)
    	{
    		try
    		{
    			len += abstStr.getBytes().length; // string bytes
    		}
    		catch(Exception e)
    		{
    		}
    	}
    	
		return len;
    }

}
