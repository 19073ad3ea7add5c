/*
 * Checks whether a byte range looks like a run of Speex frames by walking its bits. validateFrame
 * consumes one frame from a shared bit reader. It reads optional wideband subframe headers, then a
 * 4-bit narrowband mode whose size comes from skip tables. In-band signal codes and user-data
 * codes are handled separately. validatePacket calls validateFrame repeatedly on one reader, each
 * call advancing the position, and decides from the bits left over.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils {
    
    public static final int SPEEX_MODES_NARROWBAND = 0;
    public static final int SPEEX_MODES_WIDEBAND = SPEEX_MODES_NARROWBAND + 1;
    public static final int SPEEX_MODES_ULTRAWIDEBAND = SPEEX_MODES_WIDEBAND + 1;  
    public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
    public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
    public static final int SPEEX_CHANNELS_MONO = 1;    
    
    public static final int NB_SUBMODES = 16;
    public static final int NB_SUBMODE_BITS = 4;
    public static final int SB_SUBMODES = 8;
    public static final int SB_SUBMODE_BITS = 3;
    
    public static final int INBAND_SKIP_TABLE[] = new int[] {};
    
    public static final int WB_SKIP_TABLE[] = new int[] {};
     
    public static final int NB_SKIP_TABLE[] = new int[] {};
    
    public static final int VALIDFRAMERESULT_ERROR = -1;
    public static final int VALIDFRAMERESULT_OK = 0;
    public static final int VALIDFRAMERESULT_GOODFRAME = 1;
    public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
    
    /**
     * Fewer than 5 bits on entry is an error. Inside the loop, the same shortfall returns OK,
     * meaning the data ended between frames.
     */
    public static int validateFrame(IBitReader bitReader) {
    	if (bitReader.remaining() < 5)
            return VALIDFRAMERESULT_ERROR;
    	
        boolean inframe = false;
        for (;;) {
        	if (bitReader.remaining() < 5)
                return VALIDFRAMERESULT_OK;
        	
            // wideband subframes first (if any)
            int wbsubframes = 0;
            
            // The loop test consumes a 1-bit flag, then a 3-bit submode is read. The table gives
            // the subframe size in bits, minus the 4 bits already read. More than two wideband
            // subframes in a row is an error. The peek at the end stops on a 0 bit without
            // consuming it.
            while (bitReader.remaining() >= 4 && bitReader.getInt(1) != 0) {
                int submode = bitReader.getInt(3);
                int subframe = WB_SKIP_TABLE[submode];
                if (subframe < 0)
                    return VALIDFRAMERESULT_ERROR;
                subframe -= 4;
                if (bitReader.remaining() < subframe)
                    return VALIDFRAMERESULT_ERROR;
                bitReader.skip(subframe);
                if (++wbsubframes > 2)
                    return VALIDFRAMERESULT_ERROR;
                if (bitReader.remaining() < 1)
        			break;
        		if (bitReader.peekInt(1) == 0)
        			break;
            }
    		// inframe is set after a regular narrowband mode. The wideband layers read on the next
    		// pass then complete the frame, which returns GOODFRAME.
    		if (inframe)
    			return VALIDFRAMERESULT_GOODFRAME;
            // nb frame
            if (bitReader.remaining() < 4)
                return VALIDFRAMERESULT_ERROR;
            int submode = bitReader.getInt(4);
            // nb mode
            if (submode == 15) {
                return VALIDFRAMERESULT_ENDSEQUENCE;
            } else if (submode == 14) {
                // in-band signal
                if (bitReader.remaining() < 4)
                    return VALIDFRAMERESULT_ERROR;
                submode = bitReader.getInt(4);
                int subframe = INBAND_SKIP_TABLE[submode];
                if (bitReader.remaining() < subframe)
                    return VALIDFRAMERESULT_ERROR;
                bitReader.skip(subframe);
            } else if (submode == 13) {
                // user in band
                if (bitReader.remaining() < 5)
                    return VALIDFRAMERESULT_ERROR;
                int userbits = bitReader.getInt(5);
                // The 5-bit value counts bytes, and shifting left by 3 turns it into bits. For
                // example, 6 becomes 48 bits skipped.
                int userlen = userbits << 3;
                if (bitReader.remaining() < userlen)
                    return VALIDFRAMERESULT_ERROR;
                bitReader.skip(userlen);
            } else if (submode > 8) {
                // unused
                return VALIDFRAMERESULT_ERROR;
            } else {
                // regular nb mode
                int subframe = NB_SKIP_TABLE[submode];
                subframe -= 5; // we skipped 5 bits already
                if (bitReader.remaining() < subframe)
                    return VALIDFRAMERESULT_ERROR;
                bitReader.skip(subframe);
                inframe = true;
                
                // Running out of bits or reading a next bit of 0 ends the frame. A 1 bit means
                // wideband layers follow, and the next loop pass reads them.
                if (bitReader.remaining() < 1)
                	return VALIDFRAMERESULT_GOODFRAME;
                
                if (bitReader.peekInt(1) == 0)
                	return VALIDFRAMERESULT_GOODFRAME;
            }
        }
    }
    
    /**
     * Returns false as soon as validateFrame reports an error. Otherwise frames are read until
     * fewer than 43 bits remain. The result is then true only if 8 or fewer bits are left: 6
     * leftover bits pass, 20 fail.
     */
    public static boolean validatePacket(byte[] data, int index, int size) {
        boolean red5Speex;
        try
        {
        	IBitReader bitReader = new BitReaderFast(data, index, size);
        	
        	boolean inbandSpeex = false;
        	int goodFrames = 0;
        	for (;;) {
        		if (bitReader.remaining() < 43)
        		{
        			if(bitReader.remaining() > 8)
        				red5Speex = false;
        			else
        				red5Speex = true;
        			break;
        		}
        		
        		int result = validateFrame( bitReader);
        		if(result == VALIDFRAMERESULT_ERROR)
        		{
        			return false;
        		}
        		else if (result == VALIDFRAMERESULT_ENDSEQUENCE) 
        		{
        			red5Speex = true;
        			inbandSpeex = true;
        		}
        		else if (result == VALIDFRAMERESULT_GOODFRAME)
        			goodFrames++;
        	}
        }
        
        catch (Exception ex)
        {
            // Any exception is logged with its stack trace, and the packet is then reported as
            // valid.
            WMSLoggerFactory.getLogger(SpeexUtils.class).error(FileChunk.valueOf(52 + 104, "") + ex.toString());
            red5Speex = true;
            ex.printStackTrace();
        }    	
        return red5Speex;
    }
    
}
