/*
 * Helpers for MPEG audio streams: finding where the first real audio frame starts inside an
 * arbitrary chunk of bytes, reading the layer from a frame header, mapping a layer to a numeric
 * object type, and building a WAVEFORMATEX block from a frame header. Header parsing is handed to
 * the buffered decoder, which fills a fresh MP3HeaderData that is then read for frame size, sample
 * rate, samples per frame, bitrate and mode. All methods are static and share no state.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
    /**
     * Upper bound in bytes on a frame size computed from a header; decodeFirstChunkMP3 treats
     * candidates above it as false syncs.
     */
    public static final int LARGEST_FRAMESIZE = 2889;

    public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
    public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
    public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;

    public static final String CODECSTR_MPEG1_LAYER1 = "";
    public static final String CODECSTR_MPEG1_LAYER2 = "";
    public static final String CODECSTR_MPEG1_LAYER3 = "";
    
    /**
     * Any layer other than 1, 2 or 3 falls through to the layer 3 type: layer 2 gives 33, while
     * layer 0 gives 34.
     */
    public static int layerToObjectType(int layer)
    {
    	int objectType = OBJECTTYPE_MPEG1_LAYER3;
    	switch(layer)
    	{
    		case 1:
    			objectType = OBJECTTYPE_MPEG1_LAYER1;
    			break;
    		case 2:
    			objectType = OBJECTTYPE_MPEG1_LAYER2;
    			break;
    		case 3:
    			objectType = OBJECTTYPE_MPEG1_LAYER3;
    			break;
    	}
    	
    	return objectType;
    }
    
    /**
     * Returns the byte offset, relative to firstChunkOffset, of the first frame that is followed
     * by another frame of the same kind exactly where its size predicts, or -1 when no such chain
     * is found. The scan is a sliding 4-byte window over every position, so stray bytes that
     * happen to look like headers are expected; the chaining test filters them out.
     */
    public static int decodeFirstChunkMP3(byte[] firstChunkbytes, int firstChunkOffset, long firstChunkLen, int chunkSize)
    {
		int firstFrameOffset = -1;
		byte[] header = new byte[4];
		MP3HeaderData mp3HeaderData = new MP3HeaderData();
		
    	// Per-group bookkeeping: offset is where the group's first header was seen, offsets and
    	// framesizes are parallel lists in scan order, offsetMap holds the same offsets for
    	// lookup, and count and offsetGood are filled in by the chaining pass.
    	class _1FrameInfo
    	{
    		public int count = 0;
    		public int offset = 0;
    		public int offsetGood = -1;
    		public List offsets = new ArrayList();
    		public Map offsetMap = new HashMap();
    		public List framesizes = new ArrayList(); 
    		public String info;
    		
    		public _1FrameInfo(int offset)
    		{
    			this.offset = offset;
    		}
    		
    		public void addFrame(int offset,int frameSize)
    		{
    			Integer offsetObj = new Integer(offset);
    			offsets.add(offsetObj);
    			offsetMap.put(offsetObj, offsetObj);
    			framesizes.add(new Integer(frameSize));
    		}
    	}
    	
		// Candidates are grouped by the header bits that remain after masking out 0x7f3ff, so
		// headers that differ only in the masked bits share one group.
		Map id3V3HeaderMap = new HashMap();
		_1FrameInfo presetFrameInfo = null;
		
		int frameCount=0;
		int offset=0;
  		// Start positions run from 0 to firstChunkLen-5, so a chunk of 4 bytes or fewer yields no
  		// candidates and the method returns -1; offset always equals byteidx.
  		for(int byteidx=0;byteidx<firstChunkLen-4;byteidx++)
		{
  			System.arraycopy(firstChunkbytes, firstChunkOffset+byteidx, header, 0, 4);
        	
        	int hdr = MP3BufferedDecoder.syncHeader((byte)0, header, mp3HeaderData);
        	if (hdr != 0)
            {
        		MP3BufferedDecoder.decodeHeader(hdr, 0, mp3HeaderData);
        		
                int framesize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
                
                int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
                int bitrate_instant = mp3HeaderData.bitrate_instant();
                
                // Rejects syncs whose decoded fields give a zero, negative or oversized frame, or
                // no bitrate or samples per frame.
                if(framesize>0 && framesize<=MP3Utils.LARGEST_FRAMESIZE && bitrate_instant>0 && samples_per_frame>0)
                {
            		String id3HeaderKey = Integer.toHexString(hdr & ~0x7f3ff);
                	_1FrameInfo frameinfo = null;
                	if(id3V3HeaderMap.containsKey(id3HeaderKey))
                		frameinfo = (_1FrameInfo)id3V3HeaderMap.get(id3HeaderKey);
                	else
                	{
                		// The first header seen for a group fixes its fallback offset and the info
                		// text that is logged if the group wins.
                		frameinfo = new _1FrameInfo(offset);
                        frameinfo.info = FileChunk.valueOf(44 + 69, "")+framesize
                        			+Base64.insert("", 21 * 7)+samples_per_frame
                        			+Base64.insert("", 479 / 73)+bitrate_instant;
                		id3V3HeaderMap.put(id3HeaderKey,frameinfo);
                	}
                	
                	if(frameinfo != null)
                	{
                		frameinfo.addFrame(offset, framesize);
                	}
            		
                }
            }
        	
        	offset++;
		}
  		
		for(Iterator it=id3V3HeaderMap.keySet().iterator();it.hasNext();)
		{
			String id3HeaderKey = (String)it.next();
			_1FrameInfo frameInfo = (_1FrameInfo)id3V3HeaderMap.get(id3HeaderKey);
			// The last recorded offset is never tested as the start of a chain. Example: a frame
			// at 100 with framesize 413 counts only if a header of the same group was recorded at
			// 517 (100 + 413 + 4), and the first frame that passes becomes offsetGood.
			for(int idx=0;idx<frameInfo.offsets.size()-1;idx++)
			{
				int offsetInBytes = ((Integer)frameInfo.offsets.get(idx)).intValue();
				int framesize = ((Integer)frameInfo.framesizes.get(idx)).intValue();
				Integer nextOffsetInBytes = new Integer(offsetInBytes + framesize +4);
				if(frameInfo.offsetMap.containsValue(nextOffsetInBytes))
				{
					frameInfo.count++;
					if(frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offsetInBytes;
				}
			}
		}

		_1FrameInfo largestFrameInfo = presetFrameInfo;
		if(largestFrameInfo == null)
		{
			for(Iterator it2=id3V3HeaderMap.keySet().iterator();it2.hasNext();)
			{
				String id3HeaderKey = (String)it2.next();
				_1FrameInfo frameInfo = (_1FrameInfo)id3V3HeaderMap.get(id3HeaderKey);
				
				// The comparison is strictly greater than a running best that starts at 0, so a
				// group with no chained frames never wins, and on a tie the group reached first in
				// HashMap iteration order is kept.
				if(frameInfo.count > frameCount)
				{
					largestFrameInfo = frameInfo;
					frameCount = frameInfo.count;
				}
			}
		}

		// With presetFrameInfo null, this branch is reached only when some group chained at least
		// one frame; otherwise firstFrameOffset stays -1.
		if(largestFrameInfo != null)
		{
			firstFrameOffset = largestFrameInfo.offsetGood == -1 ? largestFrameInfo.offset : largestFrameInfo.offsetGood;
	        WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.valueOf(979 / 190, "")+largestFrameInfo.info
	        				+Base64.insert("", -18 - 60)+chunkSize
	        				+Base64.insert("", 27 * 41)+firstFrameOffset
	        				+Base64.insert("", 33 * 51)+largestFrameInfo.count
	        				+FileChunk.valueOf(-1 - -46, "")+presetFrameInfo
	        				);
		}
		
    	return firstFrameOffset;
    }

    /**
     * Builds the 18-byte WAVEFORMATEX structure (format tag, channels, sample rate, average bytes
     * per second, block align, bits per sample, cbSize) from the header that syncHeader finds in
     * audioData, and returns null when it finds none. Average bytes per second and bits per sample
     * are written as 0, block align as 1, and cbSize as 0, so no extra bytes follow the structure.
     */
    public static byte[] mp3FrameToWaveFormatEX(byte[] audioData)
    {
        byte[] waveFormatEX = null;

    	MP3HeaderData mp3HeaderData = new MP3HeaderData();
    	int hdr = MP3BufferedDecoder.syncHeader((byte)0, audioData, mp3HeaderData);
    	if (hdr != 0)
        {
            int pos = 0;
            waveFormatEX = new byte[18];
    		MP3BufferedDecoder.decodeHeader(hdr, 0, mp3HeaderData);
    		
            // wFormatTag: MPEG (layers 1/2) or MP3
            waveFormatEX[pos+0] = (byte)(mp3HeaderData.h_layer<3?80:85);
            waveFormatEX[pos+1] = 0;
            pos += 2;
            
    		// nChannels
    		int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
    		int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
    		int channels = 2;
    		// Only mode 3 gives one channel; modes 0 to 2, and any other value, leave two.
    		switch(mp3HeaderData.h_mode)
    		{
    			case 0:
    				channels = 2;
    				break;
    			case 1:
    				channels = 2;
    				break;
    			case 2:
    				channels = 2;
    				break;
    			case 3:
    				channels = 1;
    				break;
    		}
    		BufferUtils.intToByteArray(channels, waveFormatEX, pos, 2, true);
    		pos += 2;

    		// nSamplesPerSec
    		BufferUtils.intToByteArray(frequency, waveFormatEX, pos, 4, true);
    		pos += 4;
    		
    		// nAvgBytesPerSec
            int AvgBytesPerSec = 0;
            BufferUtils.intToByteArray(AvgBytesPerSec, waveFormatEX, pos, 4, true);
            pos += 4;
            
            // nBlockAlign
            waveFormatEX[pos+0] = 0x01;
            waveFormatEX[pos+1] = 0x00;
            pos += 2;
            
            // wBitsPerSample
            waveFormatEX[pos+0] = 0x00;
            waveFormatEX[pos+1] = 0x00;
            pos += 2;

            // cbSize
            int cbSize = 0;
            BufferUtils.intToByteArray(cbSize, waveFormatEX, pos, 2, true);
            pos += 2;
        	
       	}
    	
    	
        return waveFormatEX;
    }
    
    /**
     * Reads the two layer bits (bits 1 and 2) of the second header byte and maps them to 4 minus
     * their value. For example, 0xFB gives (0xFB >> 1) & 3 = 1, which is layer 3, and a field of 0
     * gives 4. Returns -1 when fewer than two bytes are available.
     */
    public static int getLayer(byte[] midData,int midOffset,int midLen)
    {
    	int layer=-1;
    	if(midLen >= 2)
			layer = 4-((midData[midOffset+1] >> 1) & 3);
    	return layer;
    }
  
}
