/*
 * Streams an MP3 file by decoding it frame by frame with the JLayer Bitstream over a read-ahead
 * wrapper around a random access reader. Callers are expected to run setProperties and
 * setMediaReaderItem first, then init, which builds the readers, then open, which rewinds and
 * derives frequency, bitrate, frame count, duration, channel count and the one-byte audio header
 * from the first frame, plus optional ID3 metadata serialized as AMF lists. seek only computes a
 * byte position and sample from the duration ratio; setStreamPosition applies it. The writePackets
 * variants then turn each decoded frame into an audio packet, either as chunked bytes on an
 * OutputStream or as AMFPacket objects. Both advance the shared currentSample and the cursor's
 * timecodes, doing each frame's work while holding lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes read at an estimated seek position so that a frame boundary can be searched
	 * for in them.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for the reader state; init replaces it with the stream object when one is given, so
	 * anything else synchronizing on that stream shares it.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.insert("", 52-22);
	protected String mediaReaderExt = FileChunk.valueOf(106-101, "");
	/**
	 * syncHeader receives a frame's four header bytes, packetHeader holds the single byte sent
	 * before them, and workBuffer holds up to 12 bytes of chunk header.
	 */
	protected byte[] syncHeader, packetHeader, workBuffer;



	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
		
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	/**
	 * Byte position of the first frame; streamSize is the file length minus this and tailOffset.
	 */
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * -1 means not yet computed; getDuration returns the cached value only when it is zero or
	 * more.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;

	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.insert("", 13 * 61);

	/**
	 * Sample index of the next frame to send; timecodes are derived from it, so it must stay in
	 * step with the reader's file position.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;	

	protected int readAheadSize = 1024 * 16;
	/**
	 * Half the read-ahead size by default, for example 16384 gives 8192.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = FileChunk.valueOf(1608/243, "");	
	protected IApplicationInstance appInstance = null;
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Number of frame-to-frame byte distances averaged when the refined frame count is enabled.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;
	/**
	 * Keyed by picture type, so a later picture of the same type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

    /**
     * Until readMetadata recomputes it, the packet header byte keeps the 0x2F set here.
     */
    public MediaReaderMP3()
    {
    	syncHeader = new byte[ 4];
    	packetHeader = new byte[1];
    	workBuffer = new byte[12];
    	packetHeader[0] = (byte)0x2F;
    }

	/**
	 * Every setting falls back to its current field value, except the first boolean, which falls
	 * back to false.
	 */
	public void setProperties(WMSProperties mediaReaderProperties)
	{
		justID3Tags = mediaReaderProperties.getPropertyBoolean(Base64.insert("", 46 + 36), false);
		readID3Tags = mediaReaderProperties.getPropertyBoolean(FileChunk.valueOf(-66-26, ""), readID3Tags);
		readAttachedPictures = mediaReaderProperties.getPropertyBoolean(Base64.insert("", 201 / 37), readAttachedPictures);
		readAheadSize = mediaReaderProperties.getPropertyInt(FileChunk.valueOf(36 + 60, ""), readAheadSize);
		// The trigger is reset to half the new size before its own lookup, so a size of 32768 with
		// no trigger property gives 16384 rather than the old trigger.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = mediaReaderProperties.getPropertyInt(FileChunk.valueOf(-63 - -57, ""), readAheadTrigger);
		randomAccessReaderClass = mediaReaderProperties.getPropertyStr(Base64.insert("", 61 * 27), randomAccessReaderClass);

		calculateMoreAccurateFrameSize = mediaReaderProperties.getPropertyBoolean(Base64.insert("", 181 / 31), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = mediaReaderProperties.getPropertyInt(Base64.insert("", 115), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.valueOf(1185 / 250, "") + readAheadSize );
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.valueOf(39 - -33, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.valueOf(-2 - -21, "") + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.valueOf(46 + 9, "") + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.valueOf(205 / 50, "") + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 53 * 55) + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem modulerPluginItem)
	{
		this.mediaReaderItem = modulerPluginItem;
	}

	/**
	 * mediaReaderItem must already be set, because its file extension is read here, and
	 * setProperties must already have run for the reader class and read-ahead sizes to take
	 * effect.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Synchronizing on the stream means the reader's locked sections and any stream-level code
		// using the same monitor exclude each other.
		lock = stream != null ? stream : lock;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Every failure, including readMetadata's exception for a zero duration, is caught here and
	 * logged only once per open. After such a failure duration stays at 0 or -1, so writePackets
	 * reports the end at once.
	 */
	public void open(String streamPrefix, String streamPath)
	{
		synchronized (lock)
		{
			// Reopening first runs close, which resets the derived fields and fires the close
			// notification.
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				fileReader.open();

				// The Bitstream reads through the read-ahead wrapper, so frame reads and
				// getFilePointer on fileReader both follow the decoder's position.
				bitstream = new Bitstream(fileReader);
				this.errorReported = false;
				
				appInstance.notifyMediaReaderOpen(this, stream);
				
				// The metadata is read before the extract-metadata notification, so listeners see
				// the computed values and metaData.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);				
			}
			catch (Exception e)
			{
				if (!this.errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 54 - -1) + e.toString());

				this.errorReported = true;
			}
		}

	}

	/**
	 * Closes the decoder, then the wrapper, then the underlying reader, each failure logged
	 * separately so the later steps still run. Derived sizes and rates go back to their start
	 * values with duration at -1, so getDuration recomputes after a close.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{

				if (bitstream!=null)
				{
					bitstream.close();
				}
				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 63 - 56));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 753 / 123) + e.toString());
				}

				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 59 * 17));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 15 * 25) + e.toString());
				}

				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;

			}
			this.appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(1019 / 177, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
		{
			return fileStream.isOpen();
		}
		return false;
	}

	/**
	 * Runs right after the Bitstream is built, so the first readFrame gets the first frame. Its
	 * steps run in order: first-frame values, optional ID3 parsing, optional refined frame count,
	 * duration metadata, packet header byte. Each step catches and logs its own errors, once per
	 * open. Finally the method throws when no positive duration came out.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();

			Header h1 = bitstream.readFrame();
			if (h1 != null)
			{
				frequency = h1.frequency();
				bitrate = h1.bitrate();
				samplesPerFrame = h1.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// For example, a 4,181,000 byte file with headerOffset 1000 and tailOffset 0 gives
				// streamSize 4,180,000.
				streamSize = length - headerOffset - tailOffset;

				isVBR = h1.vbr();
				// The decoder's frame-count estimate for the payload size. The duration below
				// converts it with samples per frame and sample rate.
				maxFrames = h1.max_number_of_frames((int)streamSize);
				// For example, 1152 samples per frame, 10000 frames and 44100 Hz give 1000 × 1152
				// × 10000 / 44100 = 261224.49, rounded to 261224 ms; a zero frequency forces
				// duration 0.
				if (frequency>0)
					duration = Math.round((1000.00 * samplesPerFrame * maxFrames) / frequency);
				else
					duration = 0;

				// Modes 0 to 2 map to two channels and mode 3 to one. Any other value leaves
				// channels unchanged, 0 on a first open.
				switch (h1.mode())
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
				}

				layers = h1.layer();
	
				// ID3 parsing resets metaData, so its list comes first and the duration list built
				// below is appended after it.
				if (this.readID3Tags)
					decodeID3V2Tags();
	
				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!this.errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 101 - 45) + e.toString());

			this.errorReported = true;
		}
		
		// Only constant-bitrate files are refined: the average byte distance between consecutive
		// frames replaces the decoder's estimate of the frame count.
		if (this.calculateMoreAccurateFrameSize && !this.isVBR)
		{
			try
			{
				// Rewinds so the measurement starts again from the first frame that was just read.
				bitstream.rewind();

				long lastPos = -1;
				int frameSizeTotal = 0;
				int frameCount = 0;
				
				do
				{
					// The first pass only records a position. Each later pass adds the distance
					// the reader moved over one frame, and the loop stops once the count exceeds
					// the window, so with 100 it averages 101 distances or fewer at end of file.
					if (lastPos > 0)
					{
						long currPos = fileReader.getFilePointer();
						frameSizeTotal += (int)(currPos - lastPos);
						frameCount++;
						
						if (frameCount > this.calculateMoreAccurateFrameWindow)
						{
							break;
						}
					}
					
					lastPos = fileReader.getFilePointer();
					
					if (bitstream.readFrame() == null)
						break;

					bitstream.closeFrame();
		
				} while(true);
				
				if (frameCount > 0)
				{
					double frameSize = (double)frameSizeTotal / (double)frameCount;
					if (frameSize > 0)
					{
						// For example, streamSize 4,180,000 over an average of 418 bytes gives
						// 10000 frames, and the duration is then recomputed from that count as
						// above.
						maxFrames = (int)Math.round(streamSize / frameSize);
						if (frequency>0)
							duration = Math.round((1000.00 * samplesPerFrame * maxFrames) / frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!this.errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", -59-52) + e.toString());
	
				this.errorReported = true;
			}

		}
		

		// The metadata list is built only when a positive duration is known. It holds a name item
		// and an object with the duration in seconds, a fixed string, the sample rate when known,
		// and a rate figure.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj metaObj = new AMFDataObj();
			double fdur;
			fdur = (double)duration / 1000.00;
			metaObj.put(FileChunk.valueOf(23 - -60, ""), new AMFDataItem(fdur));
			metaObj.put(FileChunk.valueOf(47 - 0, ""), new AMFDataItem(Base64.insert("", 41 - 2)));
			if (this.frequency>0)
				metaObj.put(Base64.insert("", 33 * 49), new AMFDataItem(this.frequency));
			if (this.streamSize > 0)
			{
				// streamSize × 1000 / (duration × 1024) in integer long arithmetic: 4,180,000 ×
				// 1000 / (261224 × 1024) is 15.6, stored as 15.
				if (this.duration > 0)
					metaObj.put(Base64.insert("", 39 - -2), new AMFDataItem((this.streamSize * 1000) / (this.duration * 1024)));
			}

			// The list is serialized now and kept as a ByteBuffer, so later field changes do not
			// alter it.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.valueOf(1319 / 201, "")));
			list.add(metaObj);

			byte[] data = list.serialize();

			metaData.add(ByteBuffer.wrap(data));
		}

		try
		{
			bitstream.rewind();
			// The byte starts at 0x22, its low bit becomes channels minus one, and the bits 0x0C
			// carry a rate code picked by thresholds. For example, 44100 Hz stereo gives 0x22 + 1
			// = 0x23, then | 0x0C = 0x2F.
			packetHeader[0] = 0x22;
			packetHeader[0] += channels-1;
			// At 32000 Hz and above the code is 0x0C, from 22050 it is 0x08, from 11025 it is
			// 0x04, and lower rates add nothing. So 22050 Hz mono gives 0x2A and 8000 Hz mono
			// stays 0x22.
			if (frequency>=32000)
				packetHeader[0] |= 0x0C;
			else if (frequency>=22050)
				packetHeader[0] |= 0x08;
			else if (frequency>=11025)
				packetHeader[0] |= 0x04;
			
			// A capable client replaces the whole byte with 0x2E, dropping the rate code; two or
			// more channels set the low bit, giving 0x2F.
			if (this.isConfigDecodeCapable(this.stream))
			{
				packetHeader[0] = 0x2E;
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		}
		catch (Exception e)
		{
			if (!this.errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 3 * 51) + e.toString());

			this.errorReported = true;
		}

		// Thrown to open, which logs it; the reader stays open, but the writers stop at once
		// because duration is not positive.
		if (duration <= 0)
			throw new Exception(FileChunk.valueOf(-11 - 32, "") + mediaName);
	}

	/**
	 * Passes an empty version list to the client's test and returns true for any non-negative
	 * result. Without a stream or client it returns false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		int[] versionList = new int[] {};
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int ver = client.testFlashVersion(versionList);
				return ver >= 0;
			}
		}
		return false;
	}
	
	/**
	 * A separate reader is opened only to get a file path, which is handed to MP3File as a
	 * java.io.File, so tags can be parsed only when that path names a local file. The method
	 * collects ID3v2 frames and selected ID3v1 fields into one AMF object, and it keeps attached
	 * pictures when enabled. Key names can be remapped through the host's tag map. Errors in
	 * single frames or fields are logged, and the loop moves on.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader rReader = null;  

		try
		{
			rReader = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			rReader.open();
			
			int metaFieldCount = 0;
			AMFDataObj metaObj=new AMFDataObj();
			MP3File mp3File = new MP3File(new java.io.File(rReader.getPath()), false);
			if (mp3File!=null) 
			{
			    Map mp3TagMap = null;
			    // Without a stream there is no host tag map, so an empty map is used and every
			    // field keeps its raw identifier.
			    if (this.stream != null)
			    	mp3TagMap = this.stream.getStreams().getVHost().getMp3TagMap();
			    else
			    	mp3TagMap = new HashMap();

			    if (mp3File.hasID3v2Tag())
			    {
			    	for (Iterator iterator = mp3File.getID3v2Tag().iterator(); iterator.hasNext();)
			    	{
			    		String briefDesc = Base64.insert("", 7-14);
			    		String ident = FileChunk.valueOf(39 * 47, "");

			    		try
			    		{
				    		AbstractID3v2Frame frame=(AbstractID3v2Frame) iterator.next();
				    		
				    		AbstractMP3FragmentBody body = frame.getBody();

				    		if (body!=null)
				    		{
				    			ident = frame.getIdentifier();
				    			String identFlex = ident;
				    			// Only the first four characters of the identifier are used for
				    			// the picture test and the tag-map lookup; the full identifier is
				    			// the fallback key.
				    			if (identFlex.length()>4)
				    				identFlex = identFlex.substring(0, 4);
				    			
				    			briefDesc = body.getBriefDescription();
				    			if (briefDesc!=null)
				    			{
				    				// For picture frames each attribute is read in one try block;
				    				// a failure stops the block, and the rest keep the defaults:
				    				// encoding 0, type 16, no MIME type, no description, no data.
				    				if (this.readAttachedPictures && identFlex.equals(FileChunk.valueOf(-51 + 96, "")))
				    				{
				    					int textEnc = 0;
				    					Long textEncLong = null;
				    					int attType = 16;
				    					Long attTypeLong = null;
				    					String picMIME = null;
				    					String picDescription = null;
				    					byte[] picData = null;

				    					try
				    					{
				    						textEncLong = (Long)body.getObject(Base64.insert("", 22 - 57));
				    						if (textEncLong != null)
				    							textEnc = textEncLong.intValue();
				    						attTypeLong = (Long)body.getObject(FileChunk.valueOf(-3 - -43, ""));
				    						if (attTypeLong != null)
				    							attType = attTypeLong.intValue();
				    						picMIME = (String)body.getObject(FileChunk.valueOf(2 + 101, ""));
				    						picDescription = (String)body.getObject(Base64.insert("", 710 / 218));
				    						picData = (byte[])body.getObject(FileChunk.valueOf(45 * 37, ""));
				    					}
				    					catch (Exception e)
				    					{
				    					}
				    				
		    					    	if (picData != null)
		    					    	{
		    					    		ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
		    					    		attachedPicture.setTextEncoding(textEnc);
		    					    		attachedPicture.setPictureType(attType);
		    					    		attachedPicture.setPictureData(picData);
		    					    		if (picMIME != null)
		    					    			attachedPicture.setMimeType(picMIME);
		    					    		if (picDescription != null)
		    					    			attachedPicture.setDescription(picDescription);

		    					    		// Only pictures with data are stored. The frame still
		    					    		// falls through below and is also added as a text
		    					    		// field with its brief description.
		    					    		this.attachedPictures.put(new Integer(attType), attachedPicture);
		    					    	}
				    				}	    				
				    			
		    					    // When the map has an entry for the four-character id and it
		    					    // names an output key, that key is used; otherwise the full
		    					    // identifier is used.
		    					    Map mapping=(Map)(mp3TagMap.get(identFlex));
		    					    if (mapping!=null)
		    					    {
		    					    	String ident2=(String)mapping.get(Base64.insert("", 72 - 15));
		    					    	if (ident2!=null)
		    					    		metaObj.put(ident2, new AMFDataItem(briefDesc));
		    					    	else
		    					    		metaObj.put(ident, new AMFDataItem(briefDesc));
		    					    }
		    					    else
		    					    	metaObj.put(ident, new AMFDataItem(briefDesc));
		    					    metaFieldCount++;
				    			}
				    		}
			    		}
			    		catch (UnsupportedOperationException e)
			    		{
			    			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(
			    					FileChunk.valueOf(643 / 144, "") + ident + 
			    					FileChunk.valueOf(57 * 29, "") + briefDesc + 
			    					FileChunk.valueOf(35 * 17, "") + e.toString());
			    		}
			    		catch (Exception e)
			    		{
			    			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(
			    					FileChunk.valueOf(1312 / 245, "") + ident + 
			    					Base64.insert("", 32 + 59) + briefDesc + 
			    					FileChunk.valueOf(521 / 120, "") + e.toString());
			    		}
			    	}
			    }

			    if (mp3File.hasID3v1Tag())
			    {
			    	AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();
			    	// Each ID3v1 field has its own try block, so a failure reading one does not
			    	// skip the others. Null or empty values add nothing.
			    	try {
			    		if (id3v1Tag.getSongTitle()!=null)
			    		{
			    			if (id3v1Tag.getSongTitle().length()>0)
			    			{
			    				String ident = FileChunk.valueOf(912 / 186, "");
			    				String ident2 = id3v1Tag.getSongTitle();
			    			    Map mapping=(Map)(mp3TagMap.get(ident));
			    			    if (mapping!=null)
			    			    	metaObj.put((String)mapping.get(FileChunk.valueOf(47 + 28, "")),new AMFDataItem(ident2));
			    			    else
			    			    	metaObj.put(ident, new AMFDataItem(ident2));
			    			    metaFieldCount++;
			    			}
			    		}
					} 
			    	catch (UnsupportedOperationException e)
			    	{
	    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 1265 / 192) + e.toString());
					}
			    	catch (Exception e)
			    	{
	    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 862 / 177) + e.toString());
					}
			    	
			    	try {
			    		if (id3v1Tag.getLeadArtist()!=null)
			    		{
			    			if (id3v1Tag.getLeadArtist().length()>0)
			    			{
			    				String ident = Base64.insert("", 158 / 41);
			    				String ident2 = id3v1Tag.getLeadArtist();
			    			    Map mapping=(Map)(mp3TagMap.get(ident));
			    			    if (mapping!=null)
			    			    	metaObj.put((String)mapping.get(FileChunk.valueOf(34 + 2, "")),new AMFDataItem(ident2));
			    			    else
			    			    	metaObj.put(ident, new AMFDataItem(ident2));
			    			    metaFieldCount++;
			    			}
			    		}
					} 
			    	catch (UnsupportedOperationException e)
			    	{
	    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.valueOf(-69 + 91, "") + e.toString());
					}
			    	catch (Exception e)
			    	{
	    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(41 * 35, "") + e.toString());
					}

			    	try {
			    		if (id3v1Tag.getAlbumTitle()!=null)
			    		{
			    			if (id3v1Tag.getAlbumTitle().length()>0)
			    			{
			    				String ident=FileChunk.valueOf(18 - -1, "");
			    				String ident2=id3v1Tag.getAlbumTitle();
			    			    Map mapping=(Map)(mp3TagMap.get(ident));
			    			    if (mapping!=null)
			    			    	metaObj.put((String)mapping.get(Base64.insert("", -25 - 27)),new AMFDataItem(ident2));
			    			    else
			    			    	metaObj.put(ident, new AMFDataItem(ident2));
			    			    metaFieldCount++;
			    			}
			    		}
					} 
			    	catch (UnsupportedOperationException e)
			    	{
	    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.valueOf(833 / 221, "") + e.toString());
					}
			    	catch (Exception e)
			    	{
	    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(-21 - 47, "") + e.toString());
					}

			    	try {
			    		if (id3v1Tag.getYearReleased()!=null)
			    		{
			    			if (id3v1Tag.getYearReleased().length()>0)
			    			{
			    				String ident=Base64.insert("", 15 * 21);
			    				String ident2=id3v1Tag.getYearReleased();
			    			    Map mapping=(Map)(mp3TagMap.get(ident));
			    			    if (mapping!=null)
			    			    	metaObj.put((String)mapping.get(FileChunk.valueOf(54 - -18, "")),new AMFDataItem(ident2));
			    			    else
			    			    	metaObj.put(ident, new AMFDataItem(ident2));
			    			    metaFieldCount++;
			    			}
			    		}
					} 
			    	catch (UnsupportedOperationException e)
			    	{
	    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 37 + 69) + e.toString());
					}
			    	catch (Exception e)
			    	{
	    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(233 / 66, "") + e.toString());
					}

					try {
						if (id3v1Tag.getSongComment()!=null)
						{
							if (id3v1Tag.getSongComment().length()>0)
							{
								String ident = FileChunk.valueOf(55 * 61, "");
								String ident2 = id3v1Tag.getSongComment();
								Map mapping=(Map)(mp3TagMap.get(ident));
								if (mapping!=null)
									metaObj.put((String)mapping.get(FileChunk.valueOf(9 * 33, "")),new AMFDataItem(ident2));
								else
									metaObj.put(ident, new AMFDataItem(ident2));
								metaFieldCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 39 * 25) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 57 * 29) + e.toString());
					}

					try {
						if (id3v1Tag.getSongGenre()!=null)
						{
							if (id3v1Tag.getSongGenre().length()>0)
							{
								String ident = FileChunk.valueOf(883 / 249, "");
								String ident2 = id3v1Tag.getSongGenre();
								Map mapping=(Map)(mp3TagMap.get(ident));
								if (mapping!=null)
									metaObj.put((String)mapping.get(Base64.insert("", 27 * 31)),new AMFDataItem(ident2));
								else
									metaObj.put(ident, new AMFDataItem(ident2));
								metaFieldCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.valueOf(39 * 37, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(48 - 51, "") + e.toString());
					}

					try {
						if (id3v1Tag.getTrackNumberOnAlbum()!=null)
						{
							if (id3v1Tag.getTrackNumberOnAlbum().length()>0)
							{
								String ident = Base64.insert("", -13 + 19);
								String ident2 = id3v1Tag.getTrackNumberOnAlbum();
								Map mapping=(Map)(mp3TagMap.get(ident));
								if (mapping!=null)
									metaObj.put((String)mapping.get(Base64.insert("", 70+61)),new AMFDataItem(ident2));
								else
									metaObj.put(ident, new AMFDataItem(ident2));
								metaFieldCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.valueOf(57 * 19, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 17 * 5) + e.toString());
					}
			    }
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// metaData is cleared on every call, so a reopen does not pile up tag lists; the list
			// exists afterward only if at least one field was added.
			metaData = null;
			if (metaFieldCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if (logger != null)
					for (int i = 0; i < metaFieldCount; i++) 
					{
						String key = metaObj.getKey(i);
						AMFDataItem val = (AMFDataItem)metaObj.get(key);
						logger.debug(FileChunk.valueOf(467 / 99, "") + key + "" + val.toString());
					}

				AMFDataList list = new AMFDataList();
				list.add(new AMFDataItem(FileChunk.valueOf(-44-26, "")));
				list.add(metaObj);

				byte[] data = list.serialize();

				metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 664 / 137) + e.toString());
			e.printStackTrace();
		}
		
		// The path reader is closed after parsing whether or not the parse failed, because the
		// catch above swallows ordinary exceptions.
		try
		{
			if (rReader != null)
				rReader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(-6 - -37, "") + e.toString());
		}
	}

	public List getMetadata() 
	{
		return metaData;
	}
	
	public void rewind() 
	{
		if (bitstream==null)
			return;
		
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

    /**
     * Converts a sample index to milliseconds with truncation: 2304 samples at 44100 Hz gives 52.
     * frequency must be nonzero, which holds only after a successful readMetadata; zero makes the
     * long division throw.
     */
    protected long sample2TC(long sample)
    {
        return sample*1000L / frequency;
    }

    /**
     * Same conversion on a 90000-per-second clock: 44100 samples at 44100 Hz gives 90000.
     */
    protected long sample290(long sample)
    {
        return sample*90000L / frequency;
    }

	/**
	 * Inverse of sample2TC: 60000 ms at 44100 Hz gives 2,646,000 samples.
	 */
	protected long tc2Sample(long timeCode)
	{
		return timeCode*frequency / 1000L;
	}

	
	public void touchClient()
	{
		if (this.stream != null)
		{
			IClient client = this.stream.getClient();
			if (client != null)
			{
				client.touch();
			}
		}
	}

	/**
	 * Finds a byte position and sample for a time in milliseconds, but does not move the reader.
	 * The position is estimated from the time as a share of the duration, then moved to a frame
	 * boundary found in a block read by a separate reader. With no usable estimate it falls back
	 * to the first frame at time 0. A missing file returns null.
	 */
	public PlaylistSeekResult seek(long sstartTime, int flags)
	{
		long startTime = sstartTime;

		// Negative times are clamped to 0, and below, times beyond the duration are clamped to it.
		if (startTime <= 0)
			startTime = 0;

		PlaylistSeekResult results = null;

		if (!this.fileStream.exists())
			return results;

		if (this.duration>0)
		{
			if (startTime > duration)
				startTime = duration;

			long startPos = -1;
			long startSample = 0;

			IRandomAccessReader rReader = null;

			if (startTime<=0)
			{
				startPos = headerOffset;
				startSample = 0;
			}
			else if (startTime>0)
			{
	            // Linear estimate: headerOffset 1000, streamSize 4,180,000, duration 261224 and
	            // 60000 ms give 1000 + 960,095 = 961,095.
	            long measuredTCPosition = headerOffset + ((streamSize*startTime) / duration);
	            // An estimate at or past the end maps straight to the end position and the total
	            // sample count, without reading.
	            if (measuredTCPosition >= headerOffset + streamSize)
	            {
	            	startPos = headerOffset + streamSize;
	            	startSample = maxFrames * samplesPerFrame; 
	            }
	            else
	            {
					try
					{
						rReader = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						rReader.open();

						long diff = SYNCBLOCKSIZE;
						// Near the end of the file the start backs up by one average frame (256
						// bytes when the frame count is 0), and only the bytes up to the file end
						// are read instead of the full block.
						if (measuredTCPosition + diff > rReader.length())
						{
							long frameSize = 256;
							if (this.maxFrames > 0) 
								frameSize = streamSize / this.maxFrames;
							if (frameSize > 0)
							{
								if (frameSize < measuredTCPosition)
									measuredTCPosition-=frameSize;
							}
							diff = rReader.length() - measuredTCPosition;
						}
						rReader.seek(measuredTCPosition);
						byte[] buf = new byte[(int)diff];
						this.touchClient();
						rReader.read(buf,0,buf.length);
						this.touchClient();
						// A non-negative result is used as the offset of a frame start inside the
						// buffer; a negative one means none was found.
						int off = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, bitrate);
						this.touchClient();
						if (off >= 0)
						{
							startPos = measuredTCPosition + off;
							// Sample computed from the same time ratio: 10000 × 1152 × 60000 /
							// 261224 = 2,646,004, which sample2TC turns back into 59999 ms.
							startSample = (maxFrames * samplesPerFrame * startTime) / duration;
						}
						else
						{
							double pctDur = (startTime * 100.00) / duration; 
							// With no frame found, times past 95% of the duration go to the end;
							// earlier times leave startPos at -1, so the fallback to the start
							// applies.
							if (pctDur > 95) 
							{
				            	startPos = headerOffset + streamSize;
				            	startSample = maxFrames * samplesPerFrame; 
							}
						}
					}
					catch (Exception e)
					{
					}
	            }
			}
			
			try
			{
				if (rReader != null)
					rReader.close();
			}
			catch (Exception e)
			{
			}
			
	        // The returned timecode comes from the chosen sample, not the requested time, so it
	        // may differ slightly from it.
	        if (startPos >= 0)
	        {
		        results = new PlaylistSeekResult(0);
	        	results.setResults(new MP3StreamPosition(startPos, startSample), sample2TC(startSample), 8, 0);
	        	results.setVideoStreamPos(null);
	        }
		}
		// Reached when the duration is unknown, no position was found, or the lookup threw; the
		// result then points at the first frame with time 0.
		if (results == null)
		{
        	long fpos = headerOffset;
        	long spos = 0;
	        results = new PlaylistSeekResult(0);
        	results.setResults(new MP3StreamPosition(fpos, spos), 0, 8, 0);
        	results.setVideoStreamPos(null);
		}
        return results;
    }

    /**
     * Reports the current sample with the underlying reader's file pointer, not the read-ahead
     * wrapper's.
     */
    public IMediaReaderStreamPosition getStreamPosition()
    {
    	MP3StreamPosition streamPos = new MP3StreamPosition();
        
    	try
    	{
    		streamPos.setSample(currentSample);
            if (fileStream != null)
            	streamPos.setFilePos(fileStream.getFilePointer());
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(22+6, "") + e.toString());
    	}
        
        return streamPos;
    }

	/**
	 * Expects an MP3StreamPosition; any other type fails the cast before the try. The wrapper is
	 * moved, so the decoder reads from the new byte position, and currentSample is restored to
	 * match.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition) 
	{
        MP3StreamPosition mp3Pos = (MP3StreamPosition)streamPosition;
        try
        {
			if (fileReader != null)
            	fileReader.seek(mp3Pos.getFilePos());
            this.currentSample = mp3Pos.getSample();
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 35 - 9) + e.toString());
        }
	}

	public int rewriteLastPacket(int chunkSize, long lastAudioTC, boolean isBelow255, IMediaStream stream, OutputStream os, AMFObj lastAudioTag, PlaylistCursor playlistCursor, long[] writeCounters, FastPlaySettings fastPlay)
	{
		return 0;
	}

	public void startPlayback()
	{
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj lastVideoTag, AMFObj lastAudioTag, AMFObj lastDataTag, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlay, boolean justSendKeyFrames)
	{
		return 0;
	}

	/**
	 * Decodes frames and writes each as one audio message, split into chunks of the cursor's chunk
	 * size. With a max timecode of 0 it sends exactly one frame per call; otherwise it continues
	 * until the last audio timecode reaches the max. End of file is reported only when readFrame
	 * returns null. Bytes written are added to writeCounters[0], and packets to writeCounters[1].
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj lastAudioTag, AMFObj lastVideoTag, AMFObj lastDataTag, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlay, boolean justSendKeyFrames)
	{
		int byteCount = 0;

		// In ID3-only mode, without a duration, or after close, nothing is sent and the end is
		// reported at once.
		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return byteCount;
		}
		
		if (this.duration<=0)
		{
			writeResults.setHitEnd(true);
			return byteCount;
		}
		
		synchronized (lock)
		{
			if (this.bitstream==null)
			{
				writeResults.setHitEnd(true);
				return byteCount;
			}
		}

		Header h = null;
		int frameCount = 0;
		long seekTC = writeControl.getMaxTC();
		long lastAudioTC = playlistCursor.getLastAudioTC();
		long currentSample = this.currentSample;
		
        try 
		{
			// readFrame runs outside the lock; only the per-frame bookkeeping and writing hold it.
			// A break leaves h non-null, so only a null frame marks the end.
			while ((h=bitstream.readFrame())!=null) 
			{
				synchronized (lock)
				{
					if (playlistCursor.isBreakLoop())
						break;

					boolean sendAbsTC = playlistCursor.isSendAbsAudioTC();
					
					if (bitstream.framesize <= 0)
					{
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(685 / 126, "") + bitstream.framesize + Base64.insert("", 949 / 147));
							this.bitrateErrorSent = true;
						}
						break;
					}
					
					int lastAudioStreamId = lastAudioTag.getId();
					int lastAudioSrc = this.stream.getSrc();
					
					int chunkHeaderSize=1;

					// Message length is one packet-header byte plus four sync bytes plus the frame
					// body: a 413-byte body gives 418.
					int packetSize = bitstream.framesize + 5;
					int packetType = 8;
					
					// A fresh tag or a pending absolute timecode forces the full header that
					// carries the source id.
					boolean isNew = sendAbsTC | lastAudioTag.isNew(); 
					lastAudioTag.setNew(false);

					long timecode;
					// The first packet after a seek sends an absolute time, sample time plus the
					// start offset, and clears the flag. A negative result drops that frame
					// without advancing currentSample, and the next frame then gets a relative
					// time.
					if (playlistCursor.isSendAbsAudioTC())
					{
						playlistCursor.setSendAbsAudioTC(false);
						timecode = sample2TC(currentSample) + playlistCursor.getStartTCOffset();
						
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						timecode = sample2TC(currentSample) - lastAudioTC;

					// Relative times are differences from the exact sample clock, so rounding
					// never builds up. At 1152 samples per frame and 44100 Hz the deltas run 26,
					// 26, 26 and then 27 at sample 10368, where 235 ms follows 208.
					lastAudioTC += timecode;

					currentSample += samplesPerFrame;

					playlistCursor.setLastAudioTC(lastAudioTC);
					playlistCursor.incAudioPacketCount();
                    playlistCursor.setLastTC(lastAudioTC);
					this.currentSample = currentSample;
					writeResults.setLastTC(lastAudioTC);
					writeResults.incAudioPackets();
					frameCount++;

					// Key-frame-only sends carry a zero time in the header, while the cursor
					// timecodes above still advance.
					if (justSendKeyFrames)
						timecode = 0;

					// The stream id goes in the low bits of the first header byte; for ids of 64
					// and above it is rewritten below as a two-byte form.
					workBuffer[0] = (byte)(0xFF & lastAudioStreamId);
					
					// Bytes 8 to 11 carry the source id in little-endian order, which lengthens
					// the header to its 12-byte form.
					if (isNew || lastAudioTag.getSrc()!=lastAudioSrc)
					{
						workBuffer[8] = (byte) (0xFF & lastAudioSrc);
						workBuffer[9] = (byte) (0xFF & (lastAudioSrc >> 8));
						workBuffer[10] = (byte) (0xFF & (lastAudioSrc >> 16));
						workBuffer[11] = (byte) (0xFF & (lastAudioSrc >> 24));

						lastAudioTag.setSrc(lastAudioSrc);
						chunkHeaderSize+=4;
						isNew = true;
					}

					// Bytes 4 to 6 hold the message length in big-endian order, and byte 7 holds
					// the type, always 8 here.
					workBuffer[4] = (byte) (0xFF & (packetSize >> 16));
					workBuffer[5] = (byte) (0xFF & (packetSize >> 8));
					workBuffer[6] = (byte) (0xFF & packetSize);
					workBuffer[7] = (byte) (packetType);
					
					lastAudioTag.setSize(packetSize);
					lastAudioTag.setType(packetType);

					chunkHeaderSize+=4;

                    boolean twoByteTC = false;
                    
					// the timecode is always written in full; large values go into an extended field
					if (timecode>=16777215L)
					{
						workBuffer[1] = (byte)0xFF;
						workBuffer[2] = (byte)0xFF;
						workBuffer[3] = (byte)0xFF;
						twoByteTC = true;
					}
					else
					{
						workBuffer[1] = (byte) (0xFF & (timecode >> 16));
						workBuffer[2] = (byte) (0xFF & (timecode >> 8));
						workBuffer[3] = (byte) (0xFF & timecode);
					}

					lastAudioTag.setTimecode(timecode);
					// The header size is now 1 + 4 + 3 = 8, or 12 with the source id, which picks
					// the 0x40 or 0x00 format bits below.
					chunkHeaderSize+=3;

					if (AMFObj.AMFDEBUGHEADERSIZE)
					{
						String msg = FileChunk.valueOf(1119 / 183, "") + chunkHeaderSize;
						if (chunkHeaderSize <= 4)
							WMSLoggerFactory.getLogger(null).error(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}

	                // Ids of 64 and above use a two-byte basic header: format bits with an id of
	                // 0, then id minus 64. The rest of workBuffer follows after its first byte, so
	                // one extra byte is counted.
	                if (lastAudioStreamId >= 64)
	                {
	                	byte[] tmpChunkHeader = new byte[2];
	                	
	                	switch(chunkHeaderSize)
	                	{
	                	case 1:
	                		tmpChunkHeader[0] = (byte)0xC0;
	                		break;
                		case 4:
	                		tmpChunkHeader[0] = (byte)0x80;
	                		break;
                		case 8:
	                		tmpChunkHeader[0] = (byte)0x40;
	                		break;
                		case 12:
	                		tmpChunkHeader[0] = (byte)0x00;
	                		break;
	                	}
	                	tmpChunkHeader[1] = (byte)((lastAudioStreamId-64) & 0xFF);
	                	
	                	os.write(tmpChunkHeader, 0, 2);
	                	os.write(workBuffer, 1, chunkHeaderSize-1);
	                	byteCount += chunkHeaderSize+1;
	                }
	                else
	                {
	                	switch(chunkHeaderSize)
	                	{
	                	case 1:
	                		workBuffer[0] |= 0xC0;
	                		break;
                		case 4:
	                		workBuffer[0] |= 0x80;
	                		break;
                		case 8:
	                		workBuffer[0] |= 0x40;
	                		break;
	                	}

	                	os.write(workBuffer,0,chunkHeaderSize);
	                	byteCount += chunkHeaderSize;
	                }

					// For large times the three-byte field was filled with 0xFF above, and the
					// full time follows the header as four big-endian bytes.
					if (twoByteTC)
					{
						workBuffer[0] = (byte) (0xFF & (timecode >> 24));
						workBuffer[1] = (byte) (0xFF & (timecode >> 16));
						workBuffer[2] = (byte) (0xFF & (timecode >> 8));
						workBuffer[3] = (byte) (0xFF & timecode);
						os.write(workBuffer, 0, 4);
						byteCount += 4;
					}

					// The packet payload starts with the one-byte audio header and the frame's
					// four sync bytes, which matches the 5 counted in packetSize.
					h.getSyncHeader(syncHeader);
					os.write(packetHeader, 0, 1);
					byteCount++;
                    os.write(syncHeader,0,4);
					byteCount+=4;

					writeCounters[1]++;

					// The frame body is sliced so that each chunk, including the header bytes
					// already sent, fits the chunk size. With chunk size 128 and a 413-byte body,
					// the slices are 123, 128, 128 and 34.
					if (packetSize>0)
					{
	                    int totalSize = bitstream.framesize;
	                    int currentPos = 0;
	                    // the first chunk already carries the 5 header bytes written above
                		int headerBytes = 5;
                		
	                    do
	                    {
	                        // Every slice after the first is preceded by a one-byte header (two
	                        // bytes for ids of 64 and above) with format bits 0xC0, and it repeats
	                        // the four-byte time when the extended field is used.
	                        if (headerBytes == 0)
	                        {
	    						if (lastAudioStreamId >= 64)
	    						{
	    		            		workBuffer[0] = (byte)(0xC0);
	    		            		workBuffer[1] = (byte)((lastAudioStreamId-64) & 0xFF);
			                    	os.write(workBuffer,0,2);
			                    	byteCount += 2;
	    						}
	    						else
	    						{
		                    		workBuffer[0] = (byte)(0xFF & lastAudioStreamId);
			                    	workBuffer[0] |= 0xC0;
			                    	os.write(workBuffer,0,1);
			                    	byteCount++;
	    						}
	    						if (twoByteTC)
	    						{
	    							workBuffer[0] = (byte) (0xFF & (timecode >> 24));
	    							workBuffer[1] = (byte) (0xFF & (timecode >> 16));
	    							workBuffer[2] = (byte) (0xFF & (timecode >> 8));
	    							workBuffer[3] = (byte) (0xFF & timecode);
                                    
	    		                	os.write(workBuffer, 0, 4);
	    		                	byteCount += 4;
	    						}
	                        }
	                        
	                        int curChunkSize = playlistCursor.getWriteControl().getChunkSize() - headerBytes;
	                        if (curChunkSize > totalSize - currentPos) 
	                            curChunkSize = totalSize - currentPos;
                            // A failed write is logged, and the loop still advances past the slice
                            // so it always ends at the frame size.
                            try
                            {
                            	os.write(bitstream.frame_bytes, currentPos, curChunkSize);
                                byteCount += curChunkSize;
                            }
                            catch (Exception e)
                            {
    							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 35 * 25) + currentPos + "" + curChunkSize + Base64.insert("", 66 + 25) + e.toString());
                            }
                            currentPos += curChunkSize;
                            headerBytes = 0;
	                    }
	                    while (currentPos != totalSize);
	               	}
					bitstream.closeFrame();

					// A max timecode of 0 sends a single frame per call; otherwise frames are sent
					// until the last audio time reaches the max.
					if (seekTC==0)
					{
						if (frameCount > 0)
							break;
					}
					else if (lastAudioTC >= seekTC)
							break;
				}
			}

			if (h==null)
				writeResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(51 * 33, "") + e.toString());
			e.printStackTrace();
		}

		// The total covers chunk headers, extended times and payload bytes written in this call.
		writeResults.setTotalSize(byteCount);
		writeCounters[0] += byteCount;
		
		return byteCount;
	}

	/**
	 * Returns the cached duration when it is zero or more. Otherwise it opens its own reader and
	 * Bitstream and repeats readMetadata's first-frame estimate and optional frame-size
	 * refinement, without changing any field. Any failure leaves the result from the last
	 * completed step, 0 at the start.
	 */
	public long getDuration()
	{
		long result = 0;

		if (duration >= 0)
			return duration;
		
		long offset = 0;
		int freq = 0;
		int sampPerFrm = 0;
		int maxFrm = 0;
		Bitstream strm = null;
		long streamSize = 0;
		boolean isVBR = false;
		long dur = 0;

		IRandomAccessReader rReader = null;
		
		try
		{
			rReader = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			rReader.open();
			
			strm = new Bitstream(rReader);
			Header h1 = strm.readFrame();
			if (h1 != null)
			{
				freq = h1.frequency();
				sampPerFrm = h1.samples_per_frame();
				offset = strm.header_pos();
				long tail = strm.tail_size();
				streamSize = rReader.length() - offset - tail;
				isVBR = h1.vbr();
				maxFrm = h1.max_number_of_frames((int)streamSize);
				if (freq>0)
					dur = Math.round((1000.00 * sampPerFrm * maxFrm) / freq);
				else
					dur = 0;				
				strm.closeFrame();
			}
			strm.close();
			rReader.close();
			result = dur;
		}
		catch (Exception e)
		{
		}

		if (this.calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				strm.rewind();

				long lastPos = -1;
				int frameSizeTotal = 0;
				int frameCount = 0;
				
				do
				{
					if (lastPos > 0)
					{
						long currPos = rReader.getFilePointer();
						frameSizeTotal += (int)(currPos - lastPos);
						frameCount++;
						
						if (frameCount > this.calculateMoreAccurateFrameWindow)
						{
							break;
						}
					}
					
					lastPos = rReader.getFilePointer();
					
					if (strm.readFrame() == null)
						break;

					strm.closeFrame();
				} 
				while(true);
				if (frameCount > 0)
				{
					double frameSize = (double)frameSizeTotal / (double)frameCount;
					if (frameSize > 0)
					{
						int tmpMaxFrames = (int)Math.round(streamSize / frameSize);
						if (freq>0)
							dur = Math.round((1000.00 * sampPerFrm * tmpMaxFrames) / freq);
						result = dur;
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		try
		{
			if (rReader != null)
				rReader.close();
		}
		catch (Exception e)
		{
		}
		
		return result;
	}

	public long getLength() 
	{
		long result = 0;
		if (fileStream!=null)
			result = fileStream.length();
		return result;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

    public String getMediaExtension()
    {
    	return mediaExtension;
    }
    
	public int sendZeroLengthPacket(int dataPktId, int dataChunkSize, boolean useChunks, IMediaStream stream, OutputStream os, AMFObj lastDataTag, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, boolean doSendResetPacket)
	{
		return 0;
	}

	/**
	 * Same frame loop and timecode rules as the stream variant, but each frame becomes one
	 * AMFPacket added to packetList with its absolute timecode, and no chunking is done. The byte
	 * count is the sum of packet sizes.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlay)
	{
		AMFPacket amfPacket = null;
		int byteCount = 0;

		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return byteCount;
		}
		
		if (this.duration<=0)
		{
			writeResults.setHitEnd(true);
			return byteCount;
		}
		
		synchronized (lock)
		{
			if (this.bitstream==null)
			{
				writeResults.setHitEnd(true);
				return byteCount;
			}
		}

		Header h = null;
		int frameCount = 0;
		long seekTC = writeControl.getMaxTC();
		long lastAudioTC = playlistCursor.getLastAudioTC();
		long currentSample = this.currentSample;
		
        try 
		{
			while ((h=bitstream.readFrame())!=null) 
			{
				synchronized (lock)
				{
					if (playlistCursor.isBreakLoop())
						break;

					if (bitstream.framesize <= 0)
					{
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(124 + 52, "")  + bitstream.framesize + FileChunk.valueOf(19 * 31, ""));
							this.bitrateErrorSent = true;
						}
						break;
					}

					long timecode;
					if (playlistCursor.isSendAbsAudioTC())
					{
						playlistCursor.setSendAbsAudioTC(false);
						timecode = sample2TC(currentSample) + playlistCursor.getStartTCOffset();
						
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						timecode = sample2TC(currentSample) - lastAudioTC;

					lastAudioTC += timecode;

					currentSample += (long)this.samplesPerFrame;

					playlistCursor.setLastAudioTC(lastAudioTC);
					playlistCursor.incAudioPacketCount();
                    playlistCursor.setLastTC(lastAudioTC);
					this.currentSample = currentSample;
					writeResults.setLastTC(lastAudioTC);
					writeResults.incAudioPackets();
					frameCount++;

					// The packet's absolute time is the updated cursor time, which with
					// key-frame-only sends is still the real time, because this variant never
					// zeroes it.
					amfPacket = createPacket(h);
					amfPacket.setAbsTimecode(lastAudioTC);

					packetList.add(amfPacket);

					int bSize = amfPacket.getSize();
			
					byteCount+=bSize;
					writeCounters[1]++;

					bitstream.closeFrame();

					if (seekTC==0)
					{
						if (frameCount > 0)
							break;
					}
					else if (lastAudioTC >= seekTC)
							break;
				}
			}

			if (h==null)
				writeResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 149 / 39) + e.toString());
			e.printStackTrace();
		}

		writeResults.setTotalSize(byteCount);
		writeCounters[0] += byteCount;
		
		return byteCount;
	}
	
	/**
	 * Builds one audio packet of type 8 sized 5 + framesize, holding the current header byte, then
	 * the frame's four sync bytes, then the frame body. The caller must not have closed the frame
	 * yet, because the body is read from the decoder's frame buffer.
	 */
	protected AMFPacket createPacket(Header h)
	{
		AMFPacket packet = new AMFPacket(8, 0, 5 + bitstream.framesize);
		
		try
		{
			packet.getData()[0] = packetHeader[0];
			h.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(1449 / 232, "") + e.toString());
			e.printStackTrace();
		}

		return packet;
	}
}
