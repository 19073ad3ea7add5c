/*
 * Holds one media frame as an ordered list of byte fragments, together with the timing and
 * FLV-style tag fields, and pushes it into an IMediaStream. For H.264 video, write() can first
 * repair the length-prefix framing. It then walks the 4-byte length-prefixed NAL units to pick the
 * frame type, collect SPS/PPS and apply a NAL type filter. Finally it updates the track's codec
 * config and sends a tag header followed by the fragments. getH264CodecConfigInfo runs the same
 * walk only to extract SPS/PPS, and decodeAud with decodeAudNALUnit parses start-code units found
 * inside a type-9 unit. The size field must equal the total fragment length; the add and clear
 * methods keep it so, and the rewriting methods reset it themselves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RTPPacket
{
	/**
	 * Concatenated in list order, these ranges form the payload; several methods replace the list
	 * or its contents wholesale.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Written into the 24-bit composition time field of the video tag header, so only its low 24
	 * bits survive.
	 */
	protected long timeoffset = 0;
	protected int size = 0;
	protected int type = 9; // video
	protected int codec = 7; // H.264
	/**
	 * Shares the first tag header byte with the codec: it is the high nibble for video and the low
	 * nibble for audio. write() sets 1 for a key frame, 2 for an inter frame and 3 for a
	 * disposable frame.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * When positive, units whose type is below this value are kept and the rest are dropped; the
	 * default of -1 disables filtering.
	 */
	protected int nalUnitFilter = -1;
    protected boolean isISliceKey = true;
    protected boolean isAllISliceKey = false;
    /**
     * Cleared after the first property load, so stream properties are read only once per packet
     * object.
     */
    protected boolean getProperties = true;
    protected boolean fixH264WrappingProblems = true;
    protected boolean sendCodecConfigChanges = false;
   
    
    /**
     * Copies up to nBytes from the front of the payload, crossing fragment boundaries. The result
     * is null when nBytes or size is zero or less. Example: fragments of 3 and 5 bytes with nBytes
     * 6 copy 3 then 3, after which the total reaches 6 and the loop stops.
     */
    public byte[] getBytes(int nBytes)
    {
    	byte[] ret = null;
		int readBytes = Math.min(nBytes, size);
		if (readBytes > 0)
      	{
			ret = new byte[readBytes];
    		int totalBytesRead = 0;
        	int bytesRead = 0;
        	
			Iterator<IPacketFragment> fragmentIterator = fragments.iterator();
			while(fragmentIterator.hasNext())
			{
				IPacketFragment packetFragment = fragmentIterator.next();
				
				// Takes what is still wanted, capped at this fragment's length.
				bytesRead = readBytes-totalBytesRead;
				if(bytesRead > packetFragment.getLen())
					bytesRead = packetFragment.getLen();

				System.arraycopy(packetFragment.getBuffer(),packetFragment.getOffset(),ret,totalBytesRead,bytesRead);
		   	    totalBytesRead += bytesRead;
		   	    
		   	    if (totalBytesRead >= nBytes)
		   	    	break;
			}
      	}
		return ret;
    }
    
  
    public RTPPacket()
	{
		
	}

    @Override
    public RTPPacket clone()
    {
    	// The new list holds the same fragment objects, so both packets share the underlying
    	// buffers.
    	RTPPacket c = new RTPPacket();
    	c.seq = this.seq;
    	c.timecode = this.timecode;
    	c.timecodeMillis = this.timecodeMillis;
    	c.timeoffset = this.timeoffset;
    	c.size = this.size;
    	c.type = this.type;
    	c.codec = this.codec;
    	c.frameType = this.frameType;
    	c.debugLog = this.debugLog;
    	c.isRTPPacketDebug = this.isRTPPacketDebug;
    	c.nalUnitFilter = this.nalUnitFilter;
    	c.isISliceKey = this.isISliceKey;
    	c.isAllISliceKey = this.isAllISliceKey;
    	c.getProperties = this.getProperties;
    	c.fixH264WrappingProblems = this.fixH264WrappingProblems;
    	c.fragments.addAll(this.fragments);
    	return c;
    }
    
	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	/**
	 * Sets only sequence and timecode; every other field keeps its declared default, which is
	 * H.264 video.
	 */
	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	/**
	 * Returns the live list, so any change made through it bypasses the size bookkeeping.
	 */
	public List<IPacketFragment> getFragments() 
	{
		return fragments;
	}

	/**
	 * Returns null on an empty list.
	 */
	public IPacketFragment getFirstFragment() 
	{
		if(fragments.size() > 0)
			return fragments.get(0);
		return null;
	}

	public IPacketFragment getLastFragment() 
	{
		int len = fragments.size();
		if(len > 0)
			return fragments.get(len-1);
		return null;
	}

	public long getSeq() 
	{
		return seq;
	}

	public void setSeq(long seq) 
	{
		this.seq = seq;
	}

	public long getTimecode() 
	{
		return timecode;
	}

	public void setTimecode(long timecode) 
	{
		this.timecode = timecode;
	}

	public int getSize() 
	{
		return size;
	}
	
	public void setSize(int size) 
	{
		this.size = size;
	}
	
	/**
	 * Adjusts size without touching fragments; the caller must keep the two consistent.
	 */
	public void incSize(int size) 
	{
		this.size += size;
	}

	public int getType() 
	{
		return type;
	}

	public void setType(int type) 
	{
		this.type = type;
	}

	public int getCodec() 
	{
		return codec;
	}

	public void setCodec(int codec) 
	{
		this.codec = codec;
	}

	public int getFrameType() 
	{
		return frameType;
	}

	public void setFrameType(int frameType) 
	{
		this.frameType = frameType;
	}

	/**
	 * Size grows by the fragment's length, which keeps it equal to the fragment total.
	 */
	public void addFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addFragment(int pos, IPacketFragment fragment)
	{
		fragments.add(pos,fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Same as the three-argument form with draining false, so the packet is always processed.
	 */
	public void write(RTPTrack track, long headerTimecode) 
	{
  		write(track, headerTimecode, false);   
	}

	/**
	 * Returns null when there are no fragments.
	 */
	public byte[] toArray()
	{
		int numFragments = fragments.size();
		if (numFragments <= 0)
			return null;
		
		byte[] ret = null;
		
		// A single fragment that spans its whole buffer is returned as that buffer itself, with no
		// copy, so writing into the result changes the fragment.
		if (numFragments == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				ret = fragment.getBuffer();
		}
		
		if (ret == null)
		{
			// Relies on size matching the fragment total; a smaller size would overflow this array
			// during the copy.
			ret = new byte[size];
			
			int pos = 0;
			for(IPacketFragment fragment : fragments)
			{
			    System.arraycopy(fragment.getBuffer(),fragment.getOffset(),ret,pos,fragment.getLen());
			    pos += fragment.getLen();			
			}
		}
			
		return ret;
	}
	
	/**
	 * Finds a payload whose first 4-byte length equals the packet size minus 4 and whose next
	 * bytes are a 00 00 00 01 start code, meaning a single length wraps start-code data. It then
	 * overwrites each start code with the length of the unit after it. Example: packetSize 20,
	 * first word 16, start codes at 4 and 12 give 4 written at 4 and 20-12-4=4 at 12, and the new
	 * fragment starts at offset 4 with length 16. This call advances the reader, so callers build
	 * a new one afterwards.
	 */
	private final boolean repairH264Wrapping(RTPTrack track, PacketFragmentListReader fragmentList)
	{
		byte[] arrLen = new byte[5];
		boolean wasRepaired = false;

		int packetSize = this.getSize();

		// Needs more than two 4-byte words, since both are read before any test.
		if (fragmentList.remaining() > 8)
		{
			try
			{
				fragmentList.get(arrLen,0,4);
				int nalNum = BufferUtils.byteArrayToInt(arrLen, 0, 4);

				fragmentList.get(arrLen,0,4);

				if (nalNum == (packetSize - 4) && arrLen[0] == 0 && arrLen[1] == 0 && arrLen[2] == 0 && arrLen[3] == 1)
				{
					byte[] arr = this.toArray();

					int lastpos = -1;
					
					for(int i = 4; i < arr.length- 4; i++)
					{
						if (arr[i+0] == 0 && arr[i+1] == 0 && arr[i+2] == 0 && arr[i+3] == 1)
						{
							if (lastpos >= 0)
								BufferUtils.intToByteArray(i-lastpos-4, arr, lastpos, 4);
							lastpos = i;
						}
					}

					if (lastpos >= 0)
						BufferUtils.intToByteArray(arr.length-lastpos-4, arr, lastpos, 4);
							
					this.fragments.clear();
					this.fragments.add(new PacketFragment(arr, 4, arr.length-4));
					this.size = arr.length-4;
					
					wasRepaired = true;
				}
			
				// This takes the low five bits of the byte after the first word as the unit type.
				int nalType = arrLen[0] & 0x1F;
				String sprops = track.getTrackInfo(Base64.insert("", 5 + 25));
				if (sprops == null)
					sprops = "";
					
				// Runs only when the track lookup gives nothing, and the first unit is neither
				// type 1 nor type 5. Here lastpos starts at 0, so the first start code found
				// writes its length into the leading word and the whole array is kept.
				if (sprops.equals("") && nalNum == (packetSize - 4) && nalType != 1 && nalType != 5)
				{
					byte[] arr = this.toArray();

					int lastpos = 0;
					
					for(int i = 4; i < arr.length- 4; i++)
					{
						if (arr[i+0] == 0 && arr[i+1] == 0 && arr[i+2] == 0 && arr[i+3] == 1)
						{
							if (lastpos >= 0)
								BufferUtils.intToByteArray(i-lastpos-4, arr, lastpos, 4);
							lastpos = i;
						}
					}

					if (lastpos >= 0)
						BufferUtils.intToByteArray(arr.length-lastpos-4, arr, lastpos, 4);
							
					this.fragments.clear();
					this.fragments.add(new PacketFragment(arr, 0, arr.length));
					this.size = arr.length;
					
					wasRepaired = true;
				}
			}
			catch (Exception e) {} // ignore errors
		}

		return wasRepaired;
	}
		
	/**
	 * Walks the length-prefixed units only to collect SPS (type 7) and PPS (type 8); a type-9 unit
	 * may also mark the frame as key. Missing parts are filled from the track. The result is null
	 * unless both SPS and a PPS list end up present. The wrapping repair may rewrite the fragments
	 * as a side effect.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		
		byte[] arrLen = new byte[5];
		
		int packetSize = this.getSize();
		PacketFragmentListReader fragmentList = new PacketFragmentListReader(fragments, packetSize);

		if (fixH264WrappingProblems)
		{
			repairH264Wrapping(track, fragmentList);
			packetSize = this.getSize();
			fragmentList = new PacketFragmentListReader(fragments, packetSize);
		}

		// Each step reads 5 bytes, the 4-byte length plus the unit's first byte, so nalLen-1 body
		// bytes remain. Example: 00 00 00 03 67 AA BB gives length 3 and type 0x67&0x1F=7, and the
		// 2 remaining bytes are read into nal[1..2].
		while (fragmentList.remaining() >= 5)
		{
			fragmentList.get(arrLen);
			
			int nalLen = BufferUtils.byteArrayToInt(arrLen, 0, 4);

			// Stops on a negative length or one claiming more bytes than remain; the header byte
			// was already consumed, hence the minus one.
			if (nalLen < 0 || (nalLen - 1) > fragmentList.remaining())
				break;

			int readLen = 0;
			
			int nalType = arrLen[4] & 0x1F;	
			if (nalLen > 1 && (nalType == 7 || nalType == 8))
			{
				if (fragmentList.remaining() >= nalLen - 1 - readLen)
				{
					byte[] nal = new byte[nalLen];
					nal[0] = arrLen[4];
					readLen = nalLen - 1;
					fragmentList.get(nal,1,readLen);
					
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
					if (nalType == 7)
						codecConfigInfo.sps = nal;
					else if (nalType == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						
						codecConfigInfo.ppss.add(nal);
					}
				}
			}
			else if (nalLen > 1 && (nalType == 9))
			{
				if (fragmentList.remaining() >= nalLen - 1 - readLen)
				{
					byte[] nal = new byte[nalLen];
					nal[0] = arrLen[4];
					readLen += nalLen - 1;
					fragmentList.get(nal,1,readLen);
					
					RTPPacket.AudDecode audDecode = decodeAud(nal, 3, nal.length-3);
					
					if (audDecode.isKeyFrame)
						frameType = 1; // key frame
					
					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}
			
			// readLen counts body bytes already consumed, so after a full read the skip below is
			// zero.
			if (fragmentList.remaining() < nalLen - 1 - readLen)
				break;
				
			fragmentList.skip(nalLen - 1 - readLen);

			if (fragmentList.remaining() == 0)
				break;
		}

		if (codecConfigInfo != null)
		{
			if (codecConfigInfo.sps == null && track != null)
				codecConfigInfo.sps = track.getSPS();
			if (codecConfigInfo.ppss == null && track != null)
				codecConfigInfo.ppss = track.getPPS();

			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}
		
		return codecConfigInfo;
	}

	/**
	 * Classifies one start-code unit. Type 5 marks a key frame, type 7 and type 8 are copied into
	 * the config, and type 1 has its slice header parsed. Input shorter than one byte is ignored.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] arr, int off, int len)
	{
		if (len < 1)
			return;
		
		int nalType = arr[off+0] & 0x1F;
		if (nalType == 5)
			audDecode.isKeyFrame = true;
		else if (nalType == 7 || nalType == 8)
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			
			byte[] nal = new byte[len];
			System.arraycopy(arr, off, nal, 0, len);

			if (nalType == 7)
				audDecode.codecConfigInfo.sps = nal;
			else if (nalType == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();

				audDecode.codecConfigInfo.ppss.add(nal);
			}
		}
		else if (nalType == 1)
		{
			byte[] buff = new byte[20];
			int validBytes = 0;

			// Caps the scan at 20 bytes after the header byte, so it fits buff even when no escape
			// bytes are dropped.
			int end = Math.min(len, buff.length+1);
			if (off < 0 || off + end > arr.length)
				return;

			for(int i = 1; i < end; i++)
			{
				// Drops the 03 escape byte that follows two zeros in the source, so the bit reader
				// sees raw slice header bits.
				if (i >= 2 && arr[off+i] == 0x03 && arr[off+i-1] == 0x00 && arr[off+i-2] == 0x00)
					continue;
				
				buff[validBytes] = arr[off+i];
				validBytes++;
			}
			
			BitReader br = new BitReader(buff, validBytes);
			
			br.readExpGolomb();// first_mb_in_slice
			int sliceType = br.readExpGolomb();
			if (sliceType == 2 || sliceType == 7)
				audDecode.isKeyFrame = true;
		}
	}
	
	/**
	 * Splits data on 3-byte 00 00 01 start codes, and each unit begins right after its code. A
	 * unit ends where the next code starts, so a 4-byte code leaves its leading zero as the last
	 * byte of the previous unit. Example: 00 00 01 65 … sets lastpos to 3, and the tail call
	 * decodes len-3 bytes from off+3.
	 */
	public AudDecode decodeAud(byte[] arr, int off, int len)
	{
		AudDecode audDecode = new AudDecode(); 

		int lastpos = -1;
		int headerOffset = 0;
		
		// Stopping at len-3 keeps the three-byte comparison inside the range.
		for(int i = 0; i < len-3; i++)
		{
			if (arr[off+i] == 0 && arr[off+i+1] == 0 && arr[off+i+2] == 1)
			{
				if (lastpos >= 0)
				{
					headerOffset++;
					decodeAudNALUnit(audDecode, arr, off+lastpos, i-lastpos);
				}
				
				lastpos = i+3;
			}
		}

		// The final unit is decoded only when a start code was found past position 0.
		if (lastpos > 0)
		{
			headerOffset++;
			decodeAudNALUnit(audDecode, arr, off+lastpos, len-lastpos);
		}

		return audDecode;
	}
	
	/**
	 * Reads once, and only with a non-null stream. The values read are the filter threshold
	 * (default 0), the two I-slice flags, the config-change flag and the debug flag.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
	        nalUnitFilter = stream.getProperties().getPropertyInt(Base64.insert("", 5 - 52), 0);
	        isISliceKey = stream.getProperties().getPropertyBoolean(FileChunk.valueOf(97 - 58,""), isISliceKey);
	        isAllISliceKey = stream.getProperties().getPropertyBoolean(FileChunk.valueOf(22 - 17,""), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.insert("", 1262 / 215), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(FileChunk.valueOf(1237 / 190,""), isRTPPacketDebug);
			
			// The packet debug flag forces general debug logging on.
			if (isRTPPacketDebug)
				debugLog = true;
	        
			getProperties = false;
		}
	}

	
	/**
	 * Flattens all fragments, then converts start-code framing to 4-byte length prefixes; other
	 * data is left as it is.
	 */
	public void h264StartCodesToLengths()
	{
		int length = this.getSize();
		byte[] arr = new byte[length];
		int srcPos = 0;
		for(IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset() , arr, srcPos, fragment.getLen());
			srcPos += fragment.getLen();			
		}
		
		// Four-byte codes are overwritten in place with the following unit's length. Example:
		// length 14 with codes at 0 and 8 writes 8-0-4=4 at 0 and 14-8-4=2 at 8.
		if (length >= 4 && arr[0] == 0 && arr[1] == 0 && arr[2] == 0 && arr[3] == 1)
		{
			int lastpos = 0;
			for(int i = 4; i < arr.length- 4; i++)
			{
				if (arr[i+0] == 0 && arr[i+1] == 0 && arr[i+2] == 0 && arr[i+3] == 1)
				{
					if (lastpos >= 0)
						BufferUtils.intToByteArray(i-lastpos-4, arr, lastpos, 4);
					lastpos = i;
				}
			}		

			if (lastpos >= 0)
				BufferUtils.intToByteArray(arr.length-lastpos-4, arr, lastpos, 4);
						
			this.fragments.clear();
			this.fragments.add(new PacketFragment(arr, 0, arr.length));
			this.size = arr.length;
		}
		else if (length >= 4 && arr[0] == 0 && arr[1] == 0 && arr[2] == 1)
		{
			// Three-byte codes leave no room for a 4-byte length, so each unit becomes a new
			// 4-byte header fragment plus a slice of arr. Example: length 10 with codes at 0 and 5
			// yields units arr[3..4] and arr[8..9], each of length 2.
			this.fragments.clear();
			this.size = 0 ;
			
			int lastpos = 0;
			for(int i = 3; i < arr.length- 3; i++)
			{
				if (arr[i+0] == 0 && arr[i+1] == 0 && arr[i+2] == 1)
				{
					if (lastpos >= 0)
					{
						int noboxLen = i-lastpos-3;
						
						byte[] boxHeader = BufferUtils.intToByteArray(noboxLen, 4);
						this.fragments.add(new PacketFragment(boxHeader, 0, boxHeader.length));
						this.fragments.add(new PacketFragment(arr, lastpos+3, noboxLen));
						this.size += boxHeader.length + noboxLen;
					}
					lastpos = i;
				}
			}
			
			if (lastpos >= 0)
			{
				int noboxLen = arr.length-lastpos-3;
				
				byte[] boxHeader = BufferUtils.intToByteArray(noboxLen, 4);
				this.fragments.add(new PacketFragment(boxHeader, 0, boxHeader.length));
				this.fragments.add(new PacketFragment(arr, lastpos+3, noboxLen));
				this.size += boxHeader.length + noboxLen;
			}
		}
	}
	
	/**
	 * While draining, nothing is written. Otherwise the steps are: load properties, inspect H.264
	 * units, build the tag header, then push header and fragments to the stream.
	 */
	public void write(RTPTrack track, long headerTimecode, boolean draining) 
	{
		if (draining)
			return;
		
		try
		{
			byte[] tagHeader = null;
			byte[] tmpbuff = null;
			
			boolean isMediaPacket = true;
			IMediaStream stream = track.getRTPStream().getStream();
			
			loadStreamProperties(stream);
			
			if (type == 9)
			{
				if (codec == 7)
				{
					// For H.264, the packet is written only if some unit of type 9, or of a type
					// of 6 or less, is seen. Packets holding only SPS/PPS or other types still
					// update the codec config but send no media.
					isMediaPacket = false;
					frameType = 2; // inter frame
					byte[] arrLen = new byte[5];
					tmpbuff = new byte[20];
					byte[] auSliceBuff = new byte[20];

					int packetSize = this.getSize();
					PacketFragmentListReader fragmentList = new PacketFragmentListReader(fragments, packetSize);

					if (fixH264WrappingProblems)
					{
						repairH264Wrapping(track, fragmentList);
						packetSize = this.getSize();
						fragmentList = new PacketFragmentListReader(fragments, packetSize);
					}
	
					RTPPacketCodecConfigInfo codecConfigInfo = null;
					
					boolean mustUseOriginalPacket = true;
					boolean shouldSendReconstructedPacket = false;

					List<IPacketFragment> recontructedFragments = nalUnitFilter > 0 ? new ArrayList<IPacketFragment>() : null;

					do
					{
						// Under 5 bytes cannot hold a length plus a header byte. The payload is
						// cut back to the reader's position, size is set to match, and a warning
						// is logged.
						if (fragmentList.remaining() < 5)
						{
							int trimPos = fragmentList.count();
							if (trimPos < 0)
								trimPos = 0;
							if (trimPos > 0)
								PacketFragmentListReader.trim(fragments, trimPos);
							this.size = trimPos;
							if (!draining)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.valueOf(235 / 61, ""));

							break;
						}

						// The start of this unit's length prefix in the flattened payload, later
						// used by filtered fragments.
						int pos = fragmentList.count();

						fragmentList.get(arrLen);
						
						int nalLen = BufferUtils.byteArrayToInt(arrLen, 0, 4);
						int nalType = arrLen[4] & 0x1F;
						
						if ((nalLen - 1) > fragmentList.remaining() || nalLen < 0)
							break;
						
						// Includes the 4-byte prefix, so kept units retain their framing.
						int recontructedLen = nalLen + 4;

						if (debugLog)
						{
							String log = FileChunk.valueOf(3 * 27, "") + Integer.toHexString(arrLen[4] & 0xFF) + FileChunk.valueOf(190 / 37, "")  + nalLen+ "" + packetSize + FileChunk.valueOf(45 * 5, "") + H264Utils.nalUnitTypeToStr(nalType);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(log);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(log);
						}
							
						int readLen = 0;

						boolean haveCodecChange = (nalType == 12);
						
						if (nalType == 5)
						{
							frameType = 1; // key frame
							isMediaPacket = true;
						}
						else if (nalType == 9)
						{
							isMediaPacket = true;
							
							if (fragmentList.remaining() >= nalLen - 1 - readLen)
							{
								byte[] nal = new byte[nalLen];
								nal[0] = arrLen[4];
								readLen += nalLen - 1;
								fragmentList.get(nal,1,readLen);
								
								RTPPacket.AudDecode audDecode = decodeAud(nal, 3, nal.length-3);
								
								if (audDecode.isKeyFrame)
									frameType = 1;
								
								if (audDecode.codecConfigInfo != null)
									codecConfigInfo = audDecode.codecConfigInfo;
							}
						}
						else if (nalType == 7 || nalType == 8)
						{
							if (fragmentList.remaining() >= nalLen - 1 - readLen)
							{
								byte[] nal = new byte[nalLen];
								nal[0] = arrLen[4];
								readLen += nalLen - 1;
								fragmentList.get(nal,1,readLen);
								
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								
								if (nalType == 7)
								{
									codecConfigInfo.sps = nal;
									haveCodecChange = true;
								}
								else if (nalType == 8)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									
									codecConfigInfo.ppss.add(nal);
									haveCodecChange = true;
								}
							}
						}
						else if (nalType == 1) 
						{
							isMediaPacket = true;
							
							// Reads at most 20 body bytes, bounded by the bytes remaining and by
							// the unit length. readLen records this so the later skip stays
							// aligned.
							readLen = auSliceBuff.length;
							if (readLen > fragmentList.remaining())
								readLen = fragmentList.remaining();
							if (readLen > (nalLen - 1))
								readLen = (nalLen - 1);
							
							fragmentList.get(auSliceBuff, 0, readLen);
							
							int bbPos = 0;
							
							for(int b = 0; b < readLen; b++)
							{
								// The 03 check uses the raw bytes, as decodeAudNALUnit does.
								if (b >= 2 && auSliceBuff[b] == 0x03 && auSliceBuff[b-1] == 0x00 && auSliceBuff[b-2] == 0x00)
									continue;
								
								tmpbuff[bbPos] = auSliceBuff[b];
								bbPos++;
							}
							
							BitReader br = new BitReader(tmpbuff, bbPos);
							
							br.readExpGolomb();// first_mb_in_slice
							// Example: a first body byte of 0x88 reads as a leading 1 (value 0),
							// then 0001 followed by 000 (value 7), so the slice type is 7 and the
							// frame becomes key when isISliceKey is set.
							int sliceType = br.readExpGolomb();	
							if (sliceType == 2 || sliceType == 7)
							{
								if (isISliceKey)
									frameType = 1;
								else
									frameType = 2;
							}
							else if (sliceType == 1 || sliceType == 6)
							{
								frameType = 3; // disposable inter frame
							}
							
							// Overrides every type-1 unit to key, whatever its slice type.
							if (isAllISliceKey)
								frameType = 1;

							if (debugLog)
							{
								String logtxt = Base64.insert("", 32 + 53) + sliceType +
												Base64.insert("", 1372 / 209) + frameType + "" + FLVUtils.frameTypeToString(frameType) +
												FileChunk.valueOf(33 * 43, "") + isISliceKey +
												Base64.insert("", 21 * 55) + isAllISliceKey;
	
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(logtxt);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(logtxt);
							}
						}
						else if (nalType <= 6)
						{
							isMediaPacket = true;
						}

						if (recontructedFragments != null)
						{
							// Kept units get a placeholder fragment with a null buffer, filled
							// after the loop. Any unit at or above the threshold triggers the
							// rebuild.
							if (nalType < nalUnitFilter)
							{
								recontructedFragments.add(new PacketFragment(null, pos, recontructedLen));
							}
							else
								shouldSendReconstructedPacket = true;
						}

						// A truncated unit cuts the payload back to where that unit began: the
						// reader position minus the 5 header bytes and the body bytes read.
						// Example: position 30 after 5 plus 20 bytes gives 5.
						if (fragmentList.remaining() < nalLen - 1 - readLen)
						{
							int trimPos = fragmentList.count() - 5 - readLen;
							if (trimPos < 0)
								trimPos = 0;
							if (trimPos > 0)
								PacketFragmentListReader.trim(fragments, trimPos);
							this.size = trimPos;
							if (!draining)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.insert("", 37 * 15));
	
							break;
						}
						
						fragmentList.skip(nalLen - 1 - readLen);
					}
					while (fragmentList.remaining() != 0);
					
					if(recontructedFragments != null)
					{
						// The current payload is flattened once, and the kept units become slices
						// of it at their recorded offsets. If no unit reached the threshold, the
						// original fragments stay.
						if (shouldSendReconstructedPacket && getSize() >= 0)
						{
							byte[] arr = new byte[getSize()];
							int pos = 0;
							
							for (IPacketFragment fragment : this.fragments)
							{
								int len = fragment.getLen();
								System.arraycopy(fragment.getBuffer(), fragment.getOffset(), arr, pos, len);
								pos += len;
							}
							this.size = 0;
							for (IPacketFragment packetFragment : recontructedFragments)
							{
								packetFragment.setBuffer(arr);
								this.size += packetFragment.getLen();
							}
							
							fragments = recontructedFragments;
						}
					}

					
					// A changed config is stored on the track, and it is also sent as a config
					// packet at headerTimecode. The first config is always sent; later changes are
					// sent only when sendCodecConfigChanges is set. A null formatted config leaves
					// both flags false.
					if (codecConfigInfo != null)
					{
						boolean haveCodecConfigChanged1 = false;
						boolean haveCodecConfigChanged2 = false;

						byte[] codecConfig = null;
						
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
				        	byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
							codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
							if (codecConfig != null)
							{
								byte[] oldCodecConfig = track.getCodecConfig();
								if (oldCodecConfig == null)
									haveCodecConfigChanged2 = haveCodecConfigChanged1 = true;
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo oldInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
										H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
										
										String hints = "";
										
										if (parts != null)
										{
											String profileLevelIdStr = parts.getProfileLevelIdStr();
											if (profileLevelIdStr.length() > 0)
												hints += FileChunk.valueOf(-64 - -31, "") + profileLevelIdStr.toUpperCase();
	
											String sprops = parts.getSpropParameterSetsStr();
											if (sprops.length() > 0)
												hints += FileChunk.valueOf(-31 - -38, "") + sprops;;
										}

										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.insert("", 31 - -4) + hints);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.insert("", 243 / 41) + BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.insert("", 1213 / 195) + BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.insert("", 94 + 123) + oldInfo.toString());
									}
									
									haveCodecConfigChanged1 = !Arrays.equals(oldCodecConfig, codecConfig);
																		
									if (sendCodecConfigChanges)
										haveCodecConfigChanged2 = !Arrays.equals(oldCodecConfig, codecConfig);
								}
							}
						}

						if (haveCodecConfigChanged1)
							track.setCodecConfig(codecConfig);

						if (haveCodecConfigChanged2)
			       			RTPUtils.writeCodecConfig(track, headerTimecode, codecConfig);							
					}
				}
				
				// For codecs 7, 8, 10 and 11, byte 0 carries the codec plus frameType shifted left
				// by 4, byte 1 is 1, and bytes 2–4 hold timeoffset big-endian. Example: codec 7,
				// frameType 1 and offset 0x000102 give 17 01 00 01 02.
				switch (codec)
				{
					case 7:
    				case 8:
    				case 10:
    				case 11:
						// codec/frame type, packet type and 24-bit composition time offset
						tagHeader = new byte[5];
						tagHeader[0] = (byte) (codec + (frameType << 4));
						tagHeader[1] = 1;
						tagHeader[2] = (byte) ((timeoffset >> 16) & 0xff);
						tagHeader[3] = (byte) ((timeoffset >> 8) & 0xff);
						tagHeader[4] = (byte) (timeoffset & 0xff);	
						break;
					default:
						tagHeader = new byte[1];
						tagHeader[0] = (byte) (codec + (frameType << 4));					
				}
			}
			else if (type == 8)
			{
				// Audio puts the codec in the high nibble and frameType in the low one; codec 10
				// adds a second byte of 1.
				switch (codec)
				{
					case 10:
						tagHeader = new byte[2];
						tagHeader[0] = (byte) ((codec << 4) + frameType);
						tagHeader[1] = 1;
						break;
	                default:
	                	tagHeader = new byte[1];
	                	tagHeader[0] = (byte) ((codec << 4) + frameType);
				}
			}
			
			// For types other than H.264 video isMediaPacket stays true, so only an empty payload
			// blocks the write. The stream calls run in this order: timecode, total size, start,
			// then header and fragment data.
			if (isMediaPacket && getSize() > 0 )
			{
				int totalSize = getSize() + (tagHeader == null ? 0 : tagHeader.length);
				
				if(stream != null)
				{
					track.checkSendMetadata(headerTimecode);
					
					if (debugLog)
					{
						String log = Base64.insert("", 69 + 57) + (type == 9?FileChunk.valueOf(43 * 3,""):Base64.insert("", 181 / 49)) + FileChunk.valueOf(35 - 59,"") + totalSize + 
								Base64.insert("", 39 * 9) + headerTimecode + "" + timecode + "" + System.currentTimeMillis() + "" +
								timeoffset + (type == 9?FileChunk.valueOf(699 / 162,"")+(frameType == 1):"");
						
						if (isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(log);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(log);
					}						

					byte[] origPacket = null;
					int origPacketPos = 0;
					
					if (type == 9)
					{
						int totalRead = tagHeader.length;
				    	for(IPacketFragment fragment : fragments)	        		
				    		totalRead += fragment.getLen();
		        		
		  		        stream.setVideoTC(headerTimecode, true);
		  		        stream.setVideoSize(totalSize);
		  		        stream.startVideoPacket();
		  		        stream.addVideoData(tagHeader, 0, tagHeader.length);
					}
					else if (type == 8)
					{
		  		        stream.setAudioTC(headerTimecode, true);
		  		        stream.setAudioSize(totalSize);
		  		        stream.startAudioPacket();
		  		        stream.addAudioData(tagHeader, 0, tagHeader.length);
					}
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(headerTimecode, true);
						stream.setDataSize(totalSize);
						stream.startDataPacket();
						if (tagHeader != null)
							stream.addDataData(tagHeader, 0, tagHeader.length);
					}
					
					for(IPacketFragment fragment : fragments)
					{
						// Empty fragments are skipped so that no zero-length data call is made.
						if (fragment.getLen() <= 0)
							continue;
						
						if (type == 9)
						{
							if (origPacket != null)
							{
								System.arraycopy(fragment.getBuffer(), fragment.getOffset(), origPacket, origPacketPos, fragment.getLen());
								origPacketPos += fragment.getLen();
							}
							
							stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else if (type == 8)
						{
							stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
					}
			    	
			    	if (origPacket != null)
			    	{
						int pos = 0;
						
						int maxNRI = 0;
						
						int nalPacketNum = 0;
						
						while(true)
						{
							if (origPacket.length-pos < 5)
								break;
							
							int nalLen = BufferUtils.byteArrayToInt(origPacket, pos, 4);
							int nalType = origPacket[pos+4] & 0x1F;
							int nri = (origPacket[pos+4] >> 5) & 0x07;
							
							if (nri > maxNRI)
								maxNRI = nri;

							pos += 4 + nalLen;
							
							nalPacketNum++;
							
							if (pos >= origPacket.length)
								break;
						}
						
						if (pos != origPacket.length)
							return;
			    	}
				}
			}
		}
		catch(Exception e)
		{
			
			// Any failure is logged with its stack trace; stream calls already made are not
			// undone.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.insert("", 81 + 15) + e.toString());
			e.printStackTrace();
		}
		
	}


	/**
	 * Holds what decodeAud found: a key-frame flag and any SPS/PPS, with the config left null if
	 * none was seen.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}

	/**
	 * When true, both write() and getH264CodecConfigInfo run the wrapping repair, which can
	 * rewrite the fragments.
	 */
	public boolean isFixH264WrappingProblems() {
		return fixH264WrappingProblems;
	}


	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems) {
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}


	public long getTimecodeMillis() {
		return timecodeMillis;
	}


	public void setTimecodeMillis(long timecodeMillis) {
		this.timecodeMillis = timecodeMillis;
	}
}
