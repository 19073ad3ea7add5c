/*
 * Turns a byte stream into audio frames. It first collects a header block ended by a four-byte
 * blank-line terminator and parses it into a map, which decides MP3 or AAC and how many audio
 * bytes lie between metadata blocks. After that, incoming bytes alternate between audio runs of
 * that length and metadata blocks that start with a length byte. Audio goes into one growable
 * buffer, which is resynchronized once at least SYNCBLOCKSIZE bytes are held and then cut into
 * frames for IShoutCastFrameReceiver. After each pass the unread bytes move to the front. addData
 * and reset share one lock, and repeated decode failures make addData schedule a ForceReset on a
 * pool thread.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder {
	/**
	 * Upper bound on an accepted MP3 frame size; a decoded header giving a larger size is treated
	 * as lost sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Minimum number of buffered audio bytes before the first-chunk search runs in processMP3 or
	 * processAAC.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

    /**
     * True while the bytes being fed are audio; false while a header or metadata block is still
     * being collected.
     */
    private boolean blockReady = false;
    /**
     * Header bytes seen so far without a terminator, kept so the next addData call can rescan them
     * together with the new bytes.
     */
    private byte[] pendingHeader = null;
    private byte[] headerBytes = null;

	/**
	 * Single audio buffer shared by both codecs; it grows to fit and is compacted after each pass
	 * so unread bytes start at index 0.
	 */
	private byte[] audioBuffer = null; 
    private long bufferedLength = 0;
    /**
     * Offset of the next unread byte in audioBuffer; getAvailable is bufferedLength minus this.
     */
    private long readPosition = 0;
    private MP3HeaderData mp3Header = new MP3HeaderData();

    private IShoutCastFrameReceiver frameReceiver = null;
    private ShoutCastReceiver receiver = null;
    /**
     * Four-byte sliding window that processMP3 tests for an MP3 frame header.
     */
    private byte[] syncBytes = new byte[4];
    /**
     * Guards all decoder state for addData and reset, which may run on different threads.
     */
    private Object lock = new Object();
    /**
     * When true, processMP3 or processAAC waits for SYNCBLOCKSIZE bytes and then searches for a
     * start position before decoding frames; it is set again whenever a frame fails to decode.
     */
    private boolean needsFirstChunk = true;
    /**
     * Shared header map; parseHeaderLines clears and refills it, and processMP3 reads a value from
     * it later.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Number of audio bytes between metadata blocks, taken from a header; 0 means the stream has
     * no metadata blocks and all bytes go to the codec.
     */
    private int blockLength = 0;
    /**
     * Audio bytes already passed on in the current block; when it reaches blockLength the next
     * bytes are read as metadata.
     */
    private int blockOffset = 0;
    /**
     * True until the header block has been found; after that it is never set back in the code
     * shown.
     */
    private boolean readingHeaders = true;
    
    /**
     * Starts as SOUNDFORMAT_MP3; dispatchHeaders may switch it to SOUNDFORMAT_AAC.
     */
    private int codecType = 1;
    /**
     * Makes the first AAC frame also go to onCodecConfigAAC, once until reset.
     */
    private boolean codecConfigPending = true;

    /**
     * Time of the last allowed warning, or -1 if none has been issued yet.
     */
    private long lastWarningTime = -1;
    /**
     * Decode failures counted across calls; it only grows, so once it passes 5 every later failure
     * returns false.
     */
    private int errorCount = 0;
    
    /**
     * Length of the metadata block being collected, or -1 when its length byte has not been read
     * yet.
     */
    private int aacFrameSize = -1;
    private byte[] aacHeaderBuffer = null;
    private int aacHeaderPos = 0;
    
    public ShoutCastDecoder(ShoutCastReceiver receiver,IShoutCastFrameReceiver frameReceiver) {
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

    /**
     * Rate-limits logging: returns true on the first call and after that only when more than 5000
     * ms have passed since the last true. Example: calls at 1000, 4000, 6000 and 6001 give true,
     * false, false (exactly 5000) and true.
     */
    public boolean sendWarningReport(long nowTime) {
    	boolean ret = false;
    	if (lastWarningTime == -1) {
    		ret = true;
    		lastWarningTime = nowTime;
    	}
    	else if (nowTime - lastWarningTime > 5000) {
    		ret = true;
    		lastWarningTime = nowTime;
    	}
    	
    	return ret;
    }
    
    /**
     * Drops buffered audio and codec choice so the next audio starts a new buffer. Only the fields
     * assigned here change; readingHeaders, needsFirstChunk, block counters, errorCount and the
     * header map keep their values.
     */
    public void reset() {
    	synchronized(lock) {
        	blockReady = false;
    		headerBytes = null;
    		pendingHeader = null;
    		audioBuffer = null; 
    		bufferedLength = 0;
    		readPosition = 0;
    		codecType = SOUNDFORMAT_MP3;
    		codecConfigPending = true;
    		mp3Header = new MP3HeaderData();
    	}
    }

    /**
     * Consumes all count bytes, looping until bytesUsed equals count. Each pass either finishes a
     * header or metadata block, or feeds audio to the codec, capped so it never crosses the next
     * metadata block. Codec failures set isError. The warning and ForceReset happen after the lock
     * is released.
     */
    public void addData(byte[] inputBytes, int offset, int count) {
    	boolean isError = false;
    	synchronized(lock)
    	{
    		try
    		{
	    		int bytesUsed = 0;
	
				do 
				{
					// A block is not ready, so the next bytes belong to the header block (only at
					// the start) or to a metadata block between audio runs.
					if (!blockReady)
					{
						if (readingHeaders)
						{
							// readHeaderBytes returns only the new bytes it used; if no terminator
							// is found it keeps all of them in pendingHeader and returns count,
							// ending the loop.
							bytesUsed+=readHeaderBytes(inputBytes, offset+bytesUsed, count-bytesUsed);
							if (blockReady)
							{
								dispatchHeaders(headerBytes);
								readingHeaders = false;
								resetHeaderBuffer();
							}
						}
						else
						{
							// readAacHeader collects the length-prefixed metadata block for either
							// codec; blockReady becomes true once the whole block has arrived.
							bytesUsed+=readAacHeader(inputBytes, offset+bytesUsed, count-bytesUsed);
							if (blockReady)
							{
								parseMetaData(headerBytes);
								resetAacHeader();
							}
						}
					}
					
					if (bytesUsed < count)
					{
						// With a block length, pass at most blockLength-blockOffset bytes.
						// Example: blockLength 8192, blockOffset 8000 and 500 bytes left send only
						// 192 to the codec, and the remaining 308 start the next metadata block.
						if (blockLength > 0)
						{
							int l = count-bytesUsed;
							if (l >= blockLength-blockOffset)
								l = blockLength-blockOffset;
							
							if (l > 0)
							{
								switch(codecType)
								{
								case SOUNDFORMAT_MP3:
									if (!processMP3(inputBytes,offset+bytesUsed,l))
										isError = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAAC(inputBytes,offset+bytesUsed,l))
										isError = true;
									break;
								}
								
								bytesUsed+=l;
								blockOffset+=l;
							}
							
							// End of the audio block: clearing blockReady makes the next pass read
							// a metadata block.
							if (blockOffset == blockLength)
							{
								blockReady = false;
								blockOffset = 0;
							}
						}
						else
						{
							// No metadata interval is known, so every remaining byte is audio.
							switch(codecType)
							{
							case SOUNDFORMAT_MP3:
								if (!processMP3(inputBytes,offset+bytesUsed,count-bytesUsed))
									isError = true;
								break;
							case SOUNDFORMAT_AAC:
								if (!processAAC(inputBytes,offset+bytesUsed,count-bytesUsed))
									isError = true;
								break;
							}
							
							int l = count-bytesUsed;
							bytesUsed+=l;
						}
					}

				} while (bytesUsed != count);
    		}
    		catch (Exception e) {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.valueOf(38-39,"") + e.toString());
    			e.printStackTrace();
			}
    	}
    	
    	if (isError) {
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.valueOf(570 / 162,"") + receiver.getStream().getName() + FileChunk.valueOf(301 / 50,""));
    		// Runs receiver.forceReset on the host's handler pool instead of on this thread.
    		receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
    	}
	}

    private final void resetAacHeader()
    {
    	aacFrameSize = -1;
    	aacHeaderBuffer = null;
    	aacHeaderPos = 0;
    }
    
    /**
     * The first byte gives the block length in 16-byte units (a shift by 4), so 3 means 48 bytes
     * follow; later calls keep filling the same buffer until aacHeaderPos reaches that length. A
     * length byte of 0 makes the block ready at once, and parseMetaData then ignores the empty
     * buffer.
     */
    private final int readAacHeader(byte[] inputBytes, int offset, int count)
    {
    	int bytesUsed = 0;

    	if (aacFrameSize == -1)
    	{
	    	aacFrameSize = inputBytes[offset] & 0xff;
	    	aacFrameSize = aacFrameSize << 4;
	    	
	    	aacHeaderBuffer = new byte[aacFrameSize];
	    	aacHeaderPos = 0;
	    	bytesUsed++;
	    	offset++;
	    	count--;
    	}
    	
    	int l = count;
    	if (l > aacFrameSize-aacHeaderPos)
    		l = aacFrameSize-aacHeaderPos;

    	if (l > 0)
    	{
	    	System.arraycopy(inputBytes, offset, aacHeaderBuffer, aacHeaderPos, l);
	    	
	    	aacHeaderPos+=l;
	    	bytesUsed+=l;
    	}

    	if (aacHeaderPos == aacFrameSize)
    		blockReady = true;
    	
    	return bytesUsed;
    }
    
    /**
     * Splits the collected block into separator-delimited pairs decoded with the receiver's
     * character encoding. Each pair is trimmed and split at an index, one pair of enclosing single
     * quotes is stripped from the value, and a non-empty map goes to onMetaData. It reads
     * aacHeaderBuffer; the metaDataBytes argument is not used.
     */
    private final void parseMetaData(byte[] metaDataBytes)
    {
		if (aacHeaderBuffer != null && aacHeaderBuffer.length > 0)
		{
			try
			{
				Map<String, String> vars = new HashMap<String, String>();
				String[] metaDataPairs = new String(aacHeaderBuffer, receiver.getCharacterEncoding()).split(FileChunk.valueOf(2+100,""));
				for(int i=0;i<metaDataPairs.length;i++)
				{
					String metaDataPair = metaDataPairs[i].trim();

					if (metaDataPair.length() > 0)
					{
						int sz = metaDataPair.indexOf("");
						if (sz > 0)
						{
							String k = metaDataPair.substring(0,sz);
							String v = metaDataPair.substring(sz+1);
									
							// Example: a value 'Song' becomes Song, while a lone ' stays as it is
							// because at least two characters are needed.
							if (v.length() >= 2 && v.charAt(0) == '\'' && v.charAt(v.length()-1) == '\'')
							{
								v = v.substring(1,v.length()-1);
							}
							
							vars.put(k, v);
						}
					}
				}
				
				if (vars.size() > 0 && frameReceiver != null)
					 frameReceiver.onMetaData(vars);
			}
			catch (Exception e) {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("",57*15) + e.toString());
			}
		}
    }
    
	private final void resetHeaderBuffer()
    {
    	headerBytes = null;
    	blockOffset = 0;
    }

    /**
     * Joins pendingHeader with the new bytes and scans for CR LF CR LF, four LFs or four CRs.
     * Example: 10 pending bytes plus 20 new bytes with a terminator at index 15 gives a 15-byte
     * headerBytes and returns 15+4-10 = 9, so the terminator is consumed and the other 11 new
     * bytes are left for the caller.
     */
    private final int readHeaderBytes(byte[] inputBytes, int offset, int count)
    {
    	int totalBytes = 0;
    	byte[] workingBytes;
    	
        if (pendingHeader != null)
        {
        	totalBytes = pendingHeader.length; 
        	workingBytes = new byte[pendingHeader.length+count];
        	System.arraycopy(pendingHeader, 0, workingBytes, 0, pendingHeader.length);
        	System.arraycopy(inputBytes, offset, workingBytes, pendingHeader.length, count);
        	pendingHeader = null;
        }
        else
        {
        	workingBytes = new byte[count];
        	System.arraycopy(inputBytes, offset, workingBytes, 0, count);
        }
        
        int i=0;
        
        // The bound length-4 keeps i+3 inside the array.
        for(i=0;i<=workingBytes.length-4;i++)
        {
        	if ((workingBytes[i] == 0x0d && workingBytes[i+1] == 0x0a && workingBytes[i+2] == 0x0d && workingBytes[i+3] == 0x0a) ||
        		(workingBytes[i] == 0x0a && workingBytes[i+1] == 0x0a && workingBytes[i+2] == 0x0a && workingBytes[i+3] == 0x0a) ||
        		(workingBytes[i] == 0x0d && workingBytes[i+1] == 0x0d && workingBytes[i+2] == 0x0d && workingBytes[i+3] == 0x0d))
        	{
        		blockReady = true;
        		break;
        	}
        }
        
        if (!blockReady)
        {
        	pendingHeader = workingBytes;
        	i--;	//requires at least 4 bytes to figure out if we are done
        }
        else
        {
        	pendingHeader = null;
    		headerBytes = new byte[i];
    		System.arraycopy(workingBytes, 0, headerBytes, 0, i);
        }
        
        // Counts the four terminator bytes as used; on the no-terminator path i is length-4 here,
        // so the result is exactly the new byte count.
        i+=4;

        return i-totalBytes;
    }
    
    /**
     * Parses the header block, then sets codecType from one header value and blockLength from
     * another (0 if absent or not an integer). Both are set before the early return, so they apply
     * even if headerType or headerCode is missing. Depending on headerType and headerCode it then
     * redirects the receiver, passes the headers to onHeaderData, or logs a warning.
     */
    private final void dispatchHeaders(byte[] byteArray)
    {
		// vars is the same map object as the headers field, so later lookups in either see the
		// same entries.
		Map<String,String> vars = parseHeaderLines(byteArray);
		
		String headerType = vars.get(FileChunk.valueOf(127+115,""));
		String headerCode = vars.get(Base64.insert("",105-31));
		
		String streamFormat = headers.get(FileChunk.valueOf(-15-54,""));
		codecType = SOUNDFORMAT_MP3;
		if (streamFormat != null && streamFormat.toLowerCase().startsWith(Base64.insert("",39*21)))
			codecType = SOUNDFORMAT_AAC;
		
		blockLength = 0;
		String baseStr = vars.get(Base64.insert("",49+69));
		if (baseStr != null)
		{
			try
			{
				blockLength = Integer.parseInt(baseStr);
			}
			catch (Exception e) {}
		}
		
		if (headerType == null || headerCode == null)
			return;
		
		if (headerType.toLowerCase().startsWith(Base64.insert("",3+108)))
		{
			if (headerCode.equals(Base64.insert("",11-20)))
			{
				String newLocation = vars.get(FileChunk.valueOf(23*55,""));
				if (newLocation != null)
				{
	                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.valueOf(2-25,"")+receiver.getStream().getName()+Base64.insert("",126-3)+newLocation);
					receiver.doRedirect(newLocation);
				}
			}
			else if (headerCode.equals(Base64.insert("cbc",78+35)))
			{
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("",63*17)+receiver.getStream().getName()+Base64.insert("",25*51));
				if (frameReceiver != null)
					frameReceiver.onHeaderData(vars);				
			}
			else
			{
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("",63*57)+receiver.getStream().getName()+Base64.insert("",-46 - -52)+headerCode);
			}
		}
		else
		{
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("",96+101)+receiver.getStream().getName()+Base64.insert("",1338/207)+vars.get(Base64.insert("",-42-34)));
			if (headerCode.startsWith(""))
			{
				if (frameReceiver != null)
					frameReceiver.onHeaderData(vars);
			}
		}
	}
	
	/**
	 * Normalizes line endings to LF and splits into lines; empty lines, including those left by CR
	 * LF, are skipped. The first line is stored whole and as its first three space-separated
	 * parts, and a line with fewer parts throws, which is logged while the puts already made stay.
	 * Other lines become lowercase-key entries only when a split yields exactly two parts, with
	 * values kept untrimmed.
	 */
	private final Map<String, String> parseHeaderLines(byte[] headerBytes)
	{
		// Clearing here means entries from an earlier header block never survive into a later one.
		headers.clear();
		
		String[] headerLines = null;
		
		try
		{
			String headerStr = new String(headerBytes, receiver.getCharacterEncoding());
			headerStr = headerStr.replace(FileChunk.valueOf(63*49,""), "\n");
			headerStr = headerStr.replace("\r", "\n");
			headerLines = headerStr.split("\n");
		}
		catch (Exception e) {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.valueOf(172/44,"") + e.toString());
		}

		if (headerLines == null)
			return headers;
		
		for(int i=0;i<headerLines.length;i++)
		{
			String headerLine = headerLines[i];
			
			if (headerLine.length() == 0)
				continue;
			
			if (i == 0)
			{
				try
				{
					String[] headerLineParts = headerLine.split(" ");
					headers.put(Base64.insert("",31+87), headerLine);
					headers.put(Base64.insert("",41*21), headerLineParts[0]);
					headers.put(Base64.insert("",854/124), headerLineParts[1]);
					headers.put(FileChunk.valueOf(58-24,""), headerLineParts[2]);
				}
				catch (Exception e) {
                        WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("",20+86) + e.toString());
				}
				
				continue;
			}	
			
			try
			{
				String[] headerLineParts = headerLine.split(Base64.insert("",423/67));
				
				if (headerLineParts.length != 2)
					headerLineParts = headerLine.split("");
				
				if (headerLineParts.length == 2)
					headers.put(headerLineParts[0].toLowerCase(), headerLineParts[1]);
			}
			catch (Exception e) {
                    WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.valueOf(59*11,"") + e.toString());
			}
		}

		return headers;
	}

	/**
	 * Copies length bytes from the read position and advances it; callers check getAvailable
	 * first, otherwise arraycopy throws.
	 */
	private final void readFromBuffer(byte[] byteArray, int byteArrayOffset, int length)
	{
		System.arraycopy(audioBuffer, (int)readPosition, byteArray, byteArrayOffset, length);
		this.readPosition+=length;
	}
	
	private final long getReadPosition()
	{
		return this.readPosition;
	}

	private final void setReadPosition(long readPosition)
	{
		this.readPosition = readPosition;
	}
	
	private final long getAvailable()
	{
		return bufferedLength-readPosition;
	}
		
	/**
	 * Derives sound type (1 mono, 2 stereo) from the channel mode, then sample rate and samples
	 * per frame from the decoded header. It packs the 32-bit header big-endian into audioConfig
	 * and copies frameSize bytes from the read position, which is just past the four header bytes.
	 * Example: stereo at 44100 Hz gives aacConfig 0x22+1 = 0x23, then OR 0x0c = 0x2f.
	 */
	private final void emitMP3Frame(MP3HeaderData mp3Header, int header, int frameSize)
	{			
        int soundType = 0;
        switch (mp3Header.h_mode)
        {
            case 0:  //MODE_STEREO
            	soundType = 2;					// 1 = Sound.Mono, 2 = Sound.Stereo
                break;
            case 1:  //MODE_JOINT_STEREO
            	soundType = 2;
                break;
            case 2:  //MODE_DUAL_CHANNEL
            	soundType = 2;
                break;
            case 3:  //MODE_SINGLE_CHANNEL
            	soundType = 1;
                break;	
        }

        int soundRate = MP3BufferedDecoder.frequency(mp3Header);				
        int decodeDuration = MP3BufferedDecoder.samples_per_frame(mp3Header);
        
    	byte[] audioConfig = new byte[4];
    	byte aacConfig[] = new byte[1];
    	aacConfig[0] = 0x22;
    	aacConfig[0] += (soundType-1);
    	if (soundRate > 22050)
    		aacConfig[0] |= 0x0c;
    	else if (soundRate > 11025)
    		aacConfig[0] |= 0x08;
    	else if (soundRate > 8000)
    		aacConfig[0] |= 0x04;
    	
    	// Example: header 0xFFFB9064 is stored as FF FB 90 64.
    	audioConfig[3] = (byte)(0xff & header);
    	audioConfig[2] = (byte)(0xff & header>>8);
    	audioConfig[1] = (byte)(0xff & header>>16);
    	audioConfig[0] = (byte)(0xff & header>>24);

		byte[] byteArray = new byte[frameSize];
		this.readFromBuffer(byteArray, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(soundRate, decodeDuration, soundType, audioConfig, aacConfig, byteArray);
	}
	
	/**
	 * Appends the bytes, finds a start position once enough data is held, then emits every
	 * complete frame. Frames go out as the shared buffer plus an offset, not a copy, and the
	 * buffer is compacted below and may be reallocated on the next call, so receivers must use the
	 * bytes during the callback. A failed frame decode forces a new search and, past five
	 * failures, returns false.
	 */
	private final boolean processAAC(byte[]inputBytes,int offset,int count)
	{
		boolean valid = true;
		try 
		{
			if (audioBuffer == null)
				audioBuffer = new byte[count];
			
			// Grows to exactly the needed size, copying only the bytesUsed range; compaction keeps
			// earlier data at index 0.
			int len = (int) (bufferedLength + count);
			if (audioBuffer.length < len)
			{
				byte[] newBytes = new byte[len];	// only one active buffer
				System.arraycopy(audioBuffer, 0, newBytes, 0, (int)bufferedLength);
				audioBuffer = newBytes;
			}
			
			System.arraycopy(inputBytes, offset, audioBuffer, (int)bufferedLength, count);

			bufferedLength+=count;
			
			// Until SYNCBLOCKSIZE bytes are held nothing is decoded; readPosition is 0 in this
			// state, so skipping compaction loses nothing.
			if (needsFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return valid;
				
				long pos = AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength);
				setReadPosition(pos);
				needsFirstChunk = false;
			}
			
			int processedFrames = 0;

			while(true)
			{
				long remBytes = getAvailable();
				// Fewer than 7 bytes are not tried; they stay buffered for the next call.
				if (remBytes < 7)
					break;
				
				AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				if (aacFrame == null)
				{
					needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("",40-16) + receiver.getStream().getName() + Base64.insert("",5*55));
						valid = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.valueOf(57*21,"") + receiver.getStream().getName() + FileChunk.valueOf(47*33,""));
					}
					break;
				}
				
				// An incomplete frame stops the loop without advancing, so it is decoded again
				// once more bytes arrive.
				if (remBytes < aacFrame.getSize())
					break;
				
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, audioBuffer, getReadPosition());
					codecConfigPending = false;
				}

				if (frameReceiver != null)
					frameReceiver.onFrameAAC(aacFrame, audioBuffer, getReadPosition());
				
				setReadPosition(getReadPosition()+aacFrame.getSize());
				processedFrames++;				
			}

			if (processedFrames > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			// Moves the unread tail to index 0 and rebases the counters. Example: bufferedLength
			// 5000 and readPosition 4200 leave 800 bytes at the front.
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int) (bufferedLength-readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception e) {
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.valueOf(29 - -6,"") + offset + Base64.insert("",47*5) + count + FileChunk.valueOf(-30 - -14,"") + e.toString());
			e.printStackTrace();
		}
		
		return valid;
	}

	/**
	 * Appends the bytes, finds a start position once enough data is held, then slides a four-byte
	 * window over the buffer. On a valid header it emits the frame and loads the next four bytes;
	 * otherwise it moves one byte. An implausible header forces a new search and, past five
	 * failures, returns false. The unread tail is then compacted to the front.
	 */
	private final boolean processMP3(byte[] inputBytes, int offset, int count) 
	{
		boolean valid = true;
		
		try 
		{
			if (audioBuffer == null)
				audioBuffer = new byte[count];
			
			int len = (int) (bufferedLength + count);
			if (audioBuffer.length < len)
			{
				byte[] newBytes = new byte[len];	// only one active buffer
				System.arraycopy(audioBuffer, 0, newBytes, 0, (int)bufferedLength);
				audioBuffer = newBytes;
			}
			
			System.arraycopy(inputBytes, offset, audioBuffer, (int)bufferedLength, count);

			bufferedLength+=count;
			
			if (needsFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return valid;
				
				int baseStrInt = -1;
				// A numeric header value, or -1 if absent or not an integer, is passed to
				// decodeFirstChunkMP3; a negative returned position is treated as 0.
				String baseStr = headers.get(Base64.insert("",473/75));
				if (baseStr != null)
				{
					try
					{
						baseStrInt = Integer.parseInt(baseStr);
					}
					catch (Exception e) 
					{
						baseStrInt = -1;
	                	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.insert("",55*41) + baseStr);
					}
				}

				int pos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, baseStrInt);
				if (pos < 0)
					pos = 0;
				setReadPosition(pos);
				needsFirstChunk = false;
			}

			long remBytes = getAvailable();
			
			int processedFrames = 0;
	
			if (remBytes >= 4)
			{
				this.readFromBuffer(syncBytes, 0, 4);
				remBytes-=4;
				
				while(true)
				{
				    // A return of 0 means the window holds no frame header, and the loop slides
				    // one byte further.
				    int header = MP3BufferedDecoder.syncHeader((byte)0, syncBytes, mp3Header);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
					    int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
				    	int decodeDuration = MP3BufferedDecoder.samples_per_frame(mp3Header);
				    	int kbr = mp3Header.bitrate_instant();
				    	// A size over LARGEST_FRAMESIZE or a non-positive size, bitrate or sample
				    	// count counts as lost sync.
				    	if (frameSize <= 0 || frameSize > ShoutCastDecoder.LARGEST_FRAMESIZE || (kbr <=0 || decodeDuration <=0))
				    	{
				    		needsFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.valueOf(-11 - -2,"") + receiver.getStream().getName() + FileChunk.valueOf(2+6,""));
								valid = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.valueOf(1418/223,"") + receiver.getStream().getName() + FileChunk.valueOf(1436/226,""));
							}
							break;
				    	}
				    	
				    	// remBytes is already past the header, so this needs the frame body plus
				    	// the next four header bytes. If they are missing, rewinding 4 keeps the
				    	// header in the buffer for the next call.
				    	if (4 + frameSize > remBytes)
				    	{
				    		setReadPosition(this.getReadPosition()-4);
				    		break;
				    	}

						emitMP3Frame(mp3Header, header, frameSize);
						processedFrames++;
						
						// Fills window positions 1..3; the shift below adds a fourth byte, so the
						// window ends up holding the four bytes after the frame. remBytes is at
						// least 1 here, so that shift always runs.
						this.readFromBuffer(syncBytes, 1, 3);					
						remBytes-=(3+frameSize);
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.valueOf(64+88,"") + receiver.getStream().getName() + Base64.insert("",-30-17));
					}					
					
					// Stops once every buffered byte has been read into the window.
					if (remBytes == 0)
						break;
					
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					this.readFromBuffer(syncBytes, 3, 1);
					remBytes-=1;
				}
			}
			
			if (processedFrames > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int) (bufferedLength-readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception e) {
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("",61*29) + offset + Base64.insert("",-18-55) + count + FileChunk.valueOf(36+74,"") + e.toString());
			e.printStackTrace();
		}
		
		return valid;
	}
    
    /**
     * Runs on a pool thread and ignores any exception from forceReset, so a failing reset cannot
     * affect the pool.
     */
    class ForceReset implements Runnable {
    	public void run()
    	{
    		try {
    			if (receiver != null)
    				receiver.forceReset();
    		}
    		catch (Exception e) {
				}
    	}
    }
}
