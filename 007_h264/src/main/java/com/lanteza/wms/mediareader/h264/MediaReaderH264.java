package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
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

import org.apache.log4j.Level;

/**
 * Also acts as its own converter for data-track samples through dataDataToAMF; new read-ahead
 * requests receive it through dataDataToAMFHandler.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF {

	// set at init time

	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null; // stream we're associated with
	/**
	 * Monitor that guards cursor moves and packet writes. init replaces it with the stream object
	 * when there is one, so this reader and the stream serialize on the same monitor.
	 */
	protected Object lock = new Object();

	// content information
	protected String mediaReaderType = Base64.insert("", 31 * 53);
	/**
	 * Overwritten in init with the lowercased reader type, so this initial value only matters
	 * before init runs.
	 */
	protected String mediaReaderExt = FileChunk.valueOf(-26 - -42, "");
	protected String basePath = ""; // path off the content root (not including the media name)
	protected String mediaName = ""; // file name of our media
	/**
	 * Replaced in init by the media reader item's file extension; every reader this class creates
	 * through RandomAccessReaderFactory is given this extension.
	 */
	protected String mediaExtension = FileChunk.valueOf(100 + 114, "");
	protected QTMediaContainer container = null; // the parsed container associated with this reader
	protected H264Cursor cursor = null; // the current cursor
	/**
	 * Passed to the H264Cursor built in open, so setCursorType only takes effect at the next open.
	 */
	protected int cursorType = 2;
	
	protected H264Cursor cursorReadAhead = null; // the cursor for read ahead (different instance)
	/**
	 * Request that getReadAheadPacket is currently serving packets from; it is dropped (and
	 * possibly cached) as soon as a lookup misses it.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	/**
	 * Prefetched request, started once a hit lands past the current request's trigger point; it is
	 * promoted to current on the next miss.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, requests that missed are kept in readAheadCache and handed out again by
	 * tiggerNextReadAhead instead of allocating new ones.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget of one read-ahead request. A request keeps adding samples until the running
	 * total exceeds it, so it can overshoot by up to one sample.
	 */
	protected int readAheadSize = 64 * 1024;
	/**
	 * Defaults to half the read-ahead size; setProperties recomputes it and lets a property
	 * override it.
	 */
	protected int readAheadTrigger = readAheadSize / 2;

	/**
	 * Buffer size given to the parse context and, with bufferSeekIO, to the wrapper around the
	 * index reader.
	 */
	protected int indexBufferSize = 16 * 1024;
	
	/**
	 * Chooses whether display size or coded frame size goes under the first width/height pair in
	 * the metadata.
	 */
	protected boolean useDisplaySize = true;

	// content access 
	protected IRandomAccessReader videoFileStream = null; // opened file stream for video
	/**
	 * Reader for the container index. open closes it and sets it to null after parsing when the
	 * parse reports no remaining references to it.
	 */
	protected IRandomAccessReader metaFileStream = null;
	
	// content information
	protected List metaData = null; // serialized metadata packets
	/**
	 * -1 means not yet known. readMetadata stores the rounded millisecond duration here and
	 * getDuration returns it when set.
	 */
	protected long duration = -1;
	protected long length = 0;
	/**
	 * -1 until open builds the cursor; writePackets compares the current sample with
	 * videoSampleCount - 1 to detect the last video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	
	/**
	 * Scratch buffer shared by all header writers and grown by checkWorkBuffer to the chunk size.
	 * Header staging uses indices 0 to 11 and the video prefix uses 0 to 4.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-message staging, refilled at the top of every write loop pass: [0] packet type, [1]
	 * payload length, [2] timestamp (absolute or delta), [3] first payload byte.
	 */
	protected int[] chunkHeaderValues = null;
	/**
	 * Armed by startPlayback; writeGeneratedKeyFrame reads doSendEnhanceSeek once and clears it.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Keeps open failures from being logged more than once; it is cleared again only when a later
	 * open opens both readers.
	 */
	protected boolean errorReported = false;
	/**
	 * First byte and prefix length of every audio payload. readMetadata switches them to 0x2f and
	 * 1 for some audio sample types.
	 */
	protected int audioType = 0xaf;
	protected int audioExtraSize = 2;
	
	/**
	 * Class name handed to RandomAccessReaderFactory for every reader; both class-name fields can
	 * be overridden in setProperties.
	 */
	protected String randomAccessReaderClass = FileChunk.valueOf(122 - 73, "");
	protected String randomAccessReadOptimizerClass = FileChunk.valueOf(1094 / 223, "");
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Checked in writePackets: while it is 7, video samples still go out as empty tags when the
	 * client does not receive video.
	 */
	protected int videoCodec = 7;
	/**
	 * The AMFPacket path sends audio configuration only while this is 10; readMetadata may change
	 * it to 2.
	 */
	protected int audioCodec = 10;
	/**
	 * Passed to the parse context to choose which kinds of track get parsed.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	/**
	 * Select the video, audio and data tracks used by the cursor, the metadata and the codec
	 * configuration lookups.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	/**
	 * Charset name that dataDataToAMF uses to decode text samples.
	 */
	protected String trackDataCharSet = FileChunk.valueOf(804 / 165, "");
	/**
	 * Index of the data-track sample whose metadata readMetadata merged, or -1. The write loops
	 * skip this sample because its content is already in the metadata list.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, open parses the index through a ScheduledRandomAccessReaderWrapper instead of the
	 * plain reader.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Converter given to each newly created read-ahead request; cached requests keep the one they
	 * were created with.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	/**
	 * Filled by addPlayReadyDecryptorKey, keyed by the hex-encoded key id; a second key with the
	 * same id replaces the first.
	 */
	protected Map<String, PlayReadyKeyInfo> playReadyDecryptorKeys = new HashMap<String, PlayReadyKeyInfo>();

    /**
     * Allocates the five-slot header staging array; everything else comes from field initializers,
     * setProperties and init.
     */
    public MediaReaderH264()
    {
    	chunkHeaderValues = new int[5];
    }
    
    /**
     * Reads the tuning properties, each defaulting to the current field value. The trigger is
     * first reset to half of the possibly new read-ahead size and only then read from its own
     * property, so an explicit trigger wins. For example, a size of 131072 with no trigger
     * property gives a trigger of 65536.
     */
    public void setProperties(WMSProperties propertyList)
    {
    	readAheadSize = propertyList.getPropertyInt(FileChunk.valueOf(54 + 43, ""), readAheadSize);
    	readAheadTrigger = readAheadSize/2;
    	readAheadTrigger = propertyList.getPropertyInt(FileChunk.valueOf(29 * 27, ""), readAheadTrigger);
    	indexBufferSize = propertyList.getPropertyInt(Base64.insert("", 63 * 47), indexBufferSize);
    	cacheReadAhead = propertyList.getPropertyBoolean(FileChunk.valueOf(790 / 176, ""), cacheReadAhead);
        randomAccessReaderClass = propertyList.getPropertyStr(Base64.insert("", 43 * 17), randomAccessReaderClass);
        randomAccessReadOptimizerClass = propertyList.getPropertyStr(Base64.insert("", 412 / 112), randomAccessReadOptimizerClass);

        this.useDisplaySize = propertyList.getPropertyBoolean(FileChunk.valueOf(-24 - -31, ""), this.useDisplaySize);
        // bufferSeekIO can come from either of two properties. The second read takes the first
        // result as its default, so it wins when both are present.
        this.bufferSeekIO = propertyList.getPropertyBoolean(FileChunk.valueOf(38 + 104, ""), bufferSeekIO);
        this.bufferSeekIO = propertyList.getPropertyBoolean(Base64.insert("", 1478 / 234), bufferSeekIO);
        
    	// Logs the effective settings only at debug level.
    	if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.valueOf(12 + 46, "")+readAheadSize);
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 491 / 150) + readAheadTrigger);
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.valueOf(88 - 55, "") + indexBufferSize);
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 15 * 29) + randomAccessReaderClass);
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.valueOf(21 * 47, "") + randomAccessReadOptimizerClass);
    	}

    }   
    
    /**
     * Must be called before init, which reads the file extension from this item.
     */
    public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
    {
    	this.mediaReaderItem = mediaReaderItem;
    }
    
    /**
     * Stores the context and creates two independent readers for the same file: one for parsing
     * the index and one for sample data. Keeping them separate lets open close the index reader
     * after parsing without affecting playback. Neither reader is opened here.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
    {
    	this.appInstance = appInstance;
    	this.stream = stream;
    	// Sharing the stream's monitor keeps cursor moves here and work done under the stream's
    	// lock from interleaving.
    	this.lock = (this.stream != null) ? this.stream : this.lock;
    	// mediaReaderExt ends up equal to the lowercased type.
    	this.mediaReaderType = mediaReaderType.toLowerCase();
    	this.mediaReaderExt = mediaReaderType;
    	this.basePath = basePath;
    	this.mediaName = mediaName;
    	this.mediaExtension = this.mediaReaderItem.getFileExtension();
    	
		this.metaFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
		appInstance.notifyMediaReaderInit(this, this.stream);
    }

    /**
     * Opens both readers and parses the container under the lock. Failures never throw: they are
     * logged once and leave container null, and isOpen and every write method check container.
     * When parsing succeeds the cursor, sample counts, metadata and the three notifications follow
     * in that order.
     */
    public void open(String basePath, String mediaName)
    {
    	synchronized (lock)
    	{
	        // A reader that is already open is closed first; close also resets cursor, counts and
	        // duration, so the reopen starts from a clean state.
	        if (this.metaFileStream.isOpen())
	        	close();
        	try 
        	{
        		
        		this.metaFileStream.open();
        		this.videoFileStream.open();
        		
            	// Reached only when both readers opened, which re-enables error logging.
            	errorReported = false;
        	} 
        	catch(Exception ex) 
        	{
        		if (!errorReported)
        			WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.insert("", 26 - -27)+ex.toString(), null, FileChunk.valueOf(1064 / 241, ""), "", 404, this.mediaName);
        		if (!errorReported)
        			errorReported = true;
        	}
        	// Parsing runs only when the index reader actually opened.
        	if (this.metaFileStream != null && this.metaFileStream.isOpen())
        	{
	            try 
	            {
                	// The file length is cached here; close resets it to 0.
                	this.length = this.metaFileStream.length();	

                	// The context carries the client id, index buffer size and the track kinds to
                	// parse, and records the index reader. After parsing, the context reports
                	// through getIndexRefCount whether anything still refers to that reader.
                	QTParseContext context = new QTParseContext();
                	context.setClientId(this.stream.getClientId());
                	context.setIndexBufferSize(this.indexBufferSize);
                	context.setParseAudioTrack(this.openAudioTrack);
                	context.setParseVideoTrack(this.openVideoTrack);
                	context.setIndexFilePtr(this.metaFileStream);

	                IRandomAccessReader indexFileStream = this.metaFileStream;
	                // With bufferSeekIO the parse reads through a wrapper buffered at
	                // indexBufferSize with half that as its second setting. The wrapper is closed
	                // right after parsing and is not kept.
	                if (this.bufferSeekIO)
	                {
	                	indexFileStream = new ScheduledRandomAccessReaderWrapper(this.stream,this.metaFileStream,this.indexBufferSize,this.indexBufferSize/2);
	                	indexFileStream.open();
	                }
	                
	                this.container = QTUtils.parseQTMediaContainer(indexFileStream, indexFileStream.length(), context);
	                
	                if (this.bufferSeekIO)
	                {
	                	indexFileStream.close();
	                	indexFileStream = null;
	                }
        			
	                if (this.container != null)
	                {
	                	this.appInstance.notifyMediaReaderOpen(this, this.stream);
	        			// Tracks are looked up by the configured indexes. A missing track may come
	        			// back null, which readMetadata checks, and the cursor is built from
	        			// whatever tracks exist.
	        			QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
	        			QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
	        			QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
	                	cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, this.cursorType);
	                	if (cursor != null)
	                	{
		                	videoSampleCount = cursor.getVideoSampleCount();
		                	audioSampleCount = cursor.getAudioSampleCount();
		                	dataSampleCount = cursor.getDataSampleCount();
	                	}
		                // Needs container and cursor already set. It moves the shared cursor while
		                // scanning and restores its position before returning.
		                readMetadata();
		                
	                	this.appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
	                	
	                	// When nothing in the parsed index refers to the index reader, the reader
	                	// is closed and set to null. Later calls that pass metaFileStream then
	                	// pass null.
	                	if (context.getIndexRefCount() <= 0)
	                	{
	                		metaFileStream.close();
	                		metaFileStream = null;
	                	}
	                }
	                
	                // A parse that returned no container is logged once, the same way an exception
	                // is.
	                if (this.container == null) 
	                {
		        		if (!errorReported)
		        			WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.valueOf(698 / 158, ""), null, Base64.insert("", 24 + 8), "", 500, this.mediaName); 
		        		if (!errorReported)
		        			errorReported = true;
	                }
	            }
	            catch(Exception ex) 
	            {
	        		if (!errorReported)
	        			WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.insert("", 66 + 90) + ex.toString(), null, Base64.insert("", 142 / 36), "", 404, this.mediaName);
	        		if (!errorReported)
	        			errorReported = true;
	            	// Any exception during parsing leaves the reader not open from the caller's
	            	// point of view.
	            	this.container = null;
	            }
        	}
    	}
    }
    
    /**
     * Open means a parsed container exists, not that the readers are open.
     */
    public boolean isOpen()
    {
    	return this.container != null;
    }

    /**
     * Drops the container first, so isOpen and the write methods stop using it, then closes the
     * readers and the cursor. A close failure is logged and the state reset below still runs. This
     * method does not take the lock.
     */
    public void close()
    {
    	this.container = null;
        try 
        { 
        	if (this.videoFileStream != null)
        		this.videoFileStream.close(); 
        	if (this.metaFileStream != null)
        		this.metaFileStream.close();
            if (this.cursor != null)
            	this.cursor.close(); 
        } 
        catch(Exception ex) 
        {
        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.valueOf(43 * 13, "") + ex.toString());
        }
        this.metaData = null;
        // Setting -1 makes getDuration parse the file again instead of returning a stale value.
        this.duration = -1;
        this.videoSampleCount = -1;
    	this.dataSampleCount = -1;
        this.audioSampleCount = -1;
        this.cursor = null;
        this.length = 0;
        this.onMetadataSample = -1;
        // Listeners are notified after the state has been reset.
        this.appInstance.notifyMediaReaderClose(this, this.stream);
    }
    
    /**
     * Builds the metadata list: one serialized AMF list holding a name string and a mixed array.
     * The array merges any metadata object embedded at the start of the data track with values
     * derived from the track atoms. It also sets this.duration and may change the audio prefix
     * settings used by every audio write.
     */
    protected void readMetadata()
    {
    	if (this.container == null)
    	{
    		this.metaData = null;
    		return;
    	}
    	
    	this.metaData = new ArrayList();
    	
    	AMFDataMixedArray amfMixedArray = new AMFDataMixedArray();

    	QTAtommoov moov = container.getMoovAtom();
    	QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
    	QTAtomstbl videoStbl = videoTrak==null?null:videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
    	QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
    	QTAtomstbl audioStbl = audioTrak==null?null:audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
    	IMediaReaderStreamPosition originalPos = null;
    	
    	// find the onMetaData packet in the data track
    	if (cursor != null && cursor.getDataSampleCount() > 0)
    	{
    		// The scan below advances the shared playback cursor, so its position is saved here
    		// and restored after the loop.
    		originalPos = this.getStreamPosition();
    		
    		// Looks at no more than 10 samples. It stops at the first sample with a timestamp
    		// above 0, after a match, or at the end of the tracks.
    		for(int i=0;i<10;i++)
    		{
        		int type = cursor.getCurrentType();
    			if (cursor.getTimeMillis() > 0)
    				break;
        		// 0x12 and 0x0f are the data packet types used throughout this class.
        		if (type == 0x12 || type == 0xf)
        		{
            		try
            		{
                		long fileLoc = cursor.getFileLoc();
                		long size = cursor.getSize();
                		if (size > 0)
                		{
	                		byte[] onMetaData = new byte[(int)size];
	                		int read = 0;
	                		// Reads the bytes straight from the sample reader, under that reader's
	                		// monitor because read-ahead requests share it. A short read leaves
	                		// the sample unparsed.
	                		synchronized(videoFileStream)
	                		{
	                			this.videoFileStream.seek(fileLoc);
	                			read = videoFileStream.read(onMetaData, 0, (int)size);
	                		}
	                		if (read == size)
	                		{
			                	AMFDataList amfDataItems = new AMFDataList(onMetaData);
			                	// AMF type 2 is a string, so the list must begin with a string
			                	// name and hold at least one more item.
			                	if (amfDataItems != null && amfDataItems.size() > 1 && amfDataItems.get(0).getType() == 2)
			                	{
			                		// A leading string equal to this value is removed, so the name
			                		// test below looks at the following item.
			                		if (amfDataItems.getString(0).equals(FileChunk.valueOf(654 / 120, "")))
			                			amfDataItems.remove(0);
			                		
				                	if (amfDataItems.size() > 1 && amfDataItems.get(0).getType() == 2 && amfDataItems.getString(0).equalsIgnoreCase(Base64.insert("", 401 / 119)))
				                	{
			                			int onMetaDataType = amfDataItems.get(1).getType();
				                		// Only an AMF object (3) or mixed array (8) is merged. Its
				                		// keys are copied into amfMixedArray, so the atom-derived
				                		// values put later in this method replace any duplicates.
				                		if (onMetaDataType == 3 || onMetaDataType == 8)
				                		{
				                			if (onMetaDataType == 3)
				                			{
				                				AMFDataObj amfObj = (AMFDataObj)amfDataItems.get(1);
					                			List keys = amfObj.getKeys();
					                			for(Iterator i1 = keys.iterator(); i1.hasNext();) 
					                			{
					                				String key = (String)i1.next();
					                				amfMixedArray.put(key, amfObj.get(key));
					                			}
				                			}
				                			else if (onMetaDataType == 8)
				                			{
				                				AMFDataMixedArray amfArray = (AMFDataMixedArray)amfDataItems.get(1);
					                			List keys = amfArray.getKeys();
					                			for(Iterator i1 = keys.iterator(); i1.hasNext();) 
					                			{
					                				String key = (String)i1.next();
					                				amfMixedArray.put(key, amfArray.get(key));
					                			}
				                			}
				                			// Recording the sample ends the scan and lets the
				                			// write loops skip this sample later.
				                			this.onMetadataSample = cursor.getSample();
				                		}
				                	}
			                	}
	                		}
                		}
            			
            		}
            		catch(Exception e)
            		{
            			
            		}
        		}
            	
        		// A parse exception or a non-matching sample just moves the scan on to the next
        		// sample.
        		if (onMetadataSample >= 0)
        			break;
        		
        		this.cursor.moveNextSample();
        		if (cursor.isAtEnd())
        			break;
    		}
    		
    		// Restores audio, video and data positions; a saved data position of -1 puts the data
    		// track back at its end.
    		this.setStreamPosition(originalPos);
    	}
    	
        // One info object per trak, holding its timescale, duration, language (a default string
        // when the track has none) and the list of its sample data types.
        AMFDataArray amfTracksArray = new AMFDataArray();
    	int trakCount = moov.getTrakCount();
    	for(int i=0;i<trakCount;i++)
    	{
    		QTAtomtrak trak = moov.getTrak(i);
    		if (trak != null)
    		{
    			AMFDataObj amfTrackInfo = new AMFDataObj();
    			amfTrackInfo.put(FileChunk.valueOf(51 * 7, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
    			amfTrackInfo.put(Base64.insert("", 79 + 43), new AMFDataItem(trak.getMdiaAtom().getDuration()));
    			String lang = trak.getLanguageStr();
    			if (lang.length() <= 0)
    				lang = FileChunk.valueOf(921 / 156, "");
    			amfTrackInfo.put(Base64.insert("", 71 + 115), new AMFDataItem(lang));
    			
    			AMFDataArray amfDataTypesArray = new AMFDataArray();
    			List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
    			for(Iterator<String> it=dataTypes.iterator(); it.hasNext(); )
    			{
    				AMFDataObj amfDataTypeObj = new AMFDataObj();
    				String dataType = it.next();
    				amfDataTypeObj.put(FileChunk.valueOf(2 + 1, ""), new AMFDataItem(dataType));
    				// For the data type compared here, the track's TX3G data adds a style object,
    				// a text box object, display and justification flags, the background color,
    				// and a font table keyed by font id.
    				if (dataType.equals(FileChunk.valueOf(272 / 70, "")))
    				{
    					QTTX3GData tx3gdata = trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
    					if (tx3gdata != null)
    					{
        					AMFDataObj amfTx3gStyle = new AMFDataObj();
        					amfDataTypeObj.put(Base64.insert("", 96 + 14), amfTx3gStyle);
        					
    						AMFDataObj amfTx3gBox = new AMFDataObj();
        					amfDataTypeObj.put(Base64.insert("", 492 / 71), amfTx3gBox);

        					amfDataTypeObj.put(Base64.insert("", 41 * 19), new AMFDataItem(tx3gdata.displayFlags));
        					amfDataTypeObj.put(Base64.insert("", -47 + 108), new AMFDataItem(tx3gdata.justificationHoriz));
        					amfDataTypeObj.put(FileChunk.valueOf(70 + 38, ""), new AMFDataItem(tx3gdata.justificationVert));
        					amfDataTypeObj.put(FileChunk.valueOf(96 - 67, ""), new AMFDataItem(tx3gdata.backgroundColor));	

        					// The four text box values are stored in the order index 0, 3, 1, 2
        					// under four separate keys.
        					amfTx3gBox.put(FileChunk.valueOf(-43 - -9, ""), new AMFDataItem(tx3gdata.textBox[0]));
        					amfTx3gBox.put(Base64.insert("", -57 - -28), new AMFDataItem(tx3gdata.textBox[3]));
        					amfTx3gBox.put(FileChunk.valueOf(354 / 64, ""), new AMFDataItem(tx3gdata.textBox[1]));
        					amfTx3gBox.put(Base64.insert("", 421 / 89), new AMFDataItem(tx3gdata.textBox[2]));
        					
        					amfTx3gStyle.put(FileChunk.valueOf(965 / 235, ""), new AMFDataItem(tx3gdata.startChar));
        					amfTx3gStyle.put(FileChunk.valueOf(13 * 41, ""), new AMFDataItem(tx3gdata.endChar));
        					amfTx3gStyle.put(Base64.insert("", 1140 / 198), new AMFDataItem(tx3gdata.fontId));
        					amfTx3gStyle.put(Base64.insert("", 49 * 25), new AMFDataItem(tx3gdata.faceStyleFlags));
        					amfTx3gStyle.put(Base64.insert("", 41 + 18), new AMFDataItem(tx3gdata.fontSize));
        					amfTx3gStyle.put(FileChunk.valueOf(33 * 37, ""), new AMFDataItem(tx3gdata.textColor));	
        					
        					// The font table is added only when the sample entry lists at least
        					// one font.
        					if (tx3gdata.fonts.size() > 0)
        					{
	        					AMFDataObj amfTx3gFonts = new AMFDataObj();
	        					amfDataTypeObj.put(Base64.insert("", 837 / 156), amfTx3gFonts);
	        					
	        					for(Integer fontId : tx3gdata.fonts.keySet())
	        					{
	        						QTTX3GFont tx3gfont = tx3gdata.fonts.get(fontId);
	        						amfTx3gFonts.put(tx3gfont.fontId+"", new AMFDataItem(tx3gfont.fontName));
	        					}
        					}
    					}
    				}
    				
    				amfDataTypesArray.add(amfDataTypeObj);
    			}
    			amfTrackInfo.put(Base64.insert("", 19 * 21), amfDataTypesArray);	
    			
    			amfTracksArray.add(amfTrackInfo);
    		}
    	}
    	amfMixedArray.put(FileChunk.valueOf(9 - 5, ""), amfTracksArray);	

    	if (audioStbl != null)
    	{
        	// Audio values come from the selected audio track: its channel count and its media
        	// timescale.
        	amfMixedArray.put(FileChunk.valueOf(7 - 31, ""), new AMFDataItem(audioStbl.getAudioChannels()));
        	amfMixedArray.put(FileChunk.valueOf(846 / 221, ""), new AMFDataItem(audioTrak.getMdiaAtom().getTimescale()));
    	}
    	
    	if (videoStbl != null)
    	{
	    	// Divides the video timescale by the time-to-sample entry at row 0, column 1; for
	    	// example, 90000 / 3000 gives 30.0. The value stays 0.0 without a time-to-sample
	    	// table.
	    	long videoTimescale = videoTrak.getMdiaAtom().getTimescale();
	    	double videoFrameDuration = 0.0;
	    	if (videoStbl.getTimeToSample() != null)
	    		videoFrameDuration = (double)videoTimescale / ((long)videoStbl.getTimeToSample().get(0, 1));
			amfMixedArray.put(FileChunk.valueOf(32 - -34, ""), new AMFDataItem(videoFrameDuration));
    	}
    	
		// A fixed value of 2.0 is always published.
		amfMixedArray.put(Base64.insert("", 77 - 30), new AMFDataItem(2.0));
		if (videoStbl != null)
		{
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null)
			{
				amfMixedArray.put(Base64.insert("", 37 * 11), new AMFDataItem(avccData.getAvcLevel()));
				amfMixedArray.put(Base64.insert("", 79 + 76), new AMFDataItem(avccData.getAvcProfile()));
			}
		}
		
		// Only the first sample data type of each selected track is published.
		if (audioStbl != null)
			amfMixedArray.put(FileChunk.valueOf(1164 / 252, ""), new AMFDataItem(audioStbl.getDataTypes().get(0)));
		
		if (videoStbl != null)
			amfMixedArray.put(FileChunk.valueOf(1047 / 245, ""), new AMFDataItem(videoStbl.getDataTypes().get(0)));
		
		if (videoStbl != null)
		{
			// useDisplaySize picks display size or coded frame size for the first width/height
			// keys. Both raw pairs are always added under their own keys as well.
			if (this.useDisplaySize)
			{
				amfMixedArray.put(FileChunk.valueOf(666 / 175, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
				amfMixedArray.put(Base64.insert("", 49 * 21), new AMFDataItem(videoStbl.getDisplayHeight()));
			}
			else
			{
				amfMixedArray.put(Base64.insert("", 374 / 73), new AMFDataItem(videoStbl.getFrameWidth()));
				amfMixedArray.put(FileChunk.valueOf(595 / 111, ""), new AMFDataItem(videoStbl.getFrameHeight()));
			}
			amfMixedArray.put(Base64.insert("", 91 + 11), new AMFDataItem(videoStbl.getFrameWidth()));
			amfMixedArray.put(Base64.insert("", 188 / 34), new AMFDataItem(videoStbl.getFrameHeight()));
			amfMixedArray.put(FileChunk.valueOf(1 + 97, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
			amfMixedArray.put(FileChunk.valueOf(41 * 61, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
			
			double framerate = videoStbl.getFrameRate();
			// The frame rate is published only when the table yields a positive value.
			if (framerate > 0.0)
				amfMixedArray.put(FileChunk.valueOf(54 - 13, ""), new AMFDataItem(framerate));
		}
		

    	// Offset of the moov atom plus 8, the size of an atom header's size and type fields; for
    	// example, a moov at offset 32 gives 40.
    	amfMixedArray.put(FileChunk.valueOf(47 * 43, ""), new AMFDataItem(container.getMoovAtom().getOffset()+8));

		double videoDuration = 0.0;
    	double audioDuration = 0.0;
    	
    	// Each track's duration in seconds is its media duration divided by its timescale, and the
    	// longer track wins. For example, audio 441000 / 44100 = 10.0 s and video 900900 / 90000 =
    	// 10.01 s give 10.01 s, cached as 10010 ms.
    	if (audioTrak != null)
    	{
	    	long audioTimescale = audioTrak.getMdiaAtom().getTimescale();
	    	long audioCount = audioTrak.getMdiaAtom().getDuration();
	    	audioDuration = (double)audioCount/(double)audioTimescale;
	    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 19 * 41) + audioDuration+""+audioTimescale+""+audioCount);
    	}
    	if (videoTrak != null)
    	{
    		long videoTimescale = videoTrak.getMdiaAtom().getTimescale();
	    	long videoCount = videoTrak.getMdiaAtom().getDuration();
	    	videoDuration = (double)videoCount/(double)videoTimescale;
	    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.valueOf(61 * 39, "") + videoDuration+""+videoTimescale+""+videoCount);
    	}
    	
    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", -21 - 27) + Math.max(audioDuration, videoDuration));
    	
    	double duration = Math.max(audioDuration, videoDuration);
    	this.duration = Math.round(duration*1000.0);
    	
    	// Published in seconds as a double, while the field keeps rounded milliseconds.
    	amfMixedArray.put(FileChunk.valueOf(-55 - 47, ""), new AMFDataItem(duration));
    	
    	AMFDataList metaDataList = new AMFDataList();
    	metaDataList.add(new AMFDataItem(Base64.insert("", 55 * 61)));
    	metaDataList.add(amfMixedArray);
    	
    	// The serialized bytes are wrapped in a ByteBuffer as the only entry of the metadata list.
    	byte[] metaDataBuff = metaDataList.serialize();
		this.metaData.add(ByteBuffer.wrap(metaDataBuff));
		
    	// Runs after the metadata is built. The switch happens if the audio track lists the first
    	// data type compared below, or lists the second one and has no codec configuration. Audio
    	// tags then use a one-byte prefix of 0x2f, and audioCodec becomes 2, which stops the
    	// AMFPacket path from sending audio configuration.
    	if (audioStbl != null)
    	{
			List<String> dataTypes = audioStbl.getDataTypes();
			byte[] audioConfig = this.getAudioCodecConfig(0);
    		
    		if ( dataTypes.contains(FileChunk.valueOf(81 - 78, "")) || 
    			(dataTypes.contains(FileChunk.valueOf(92 - 53, "")) && audioConfig == null) )
    		{
    	    	audioType = 0x2f;
    	    	audioExtraSize = 1;
    	    	audioCodec = 2;
    		}
    	}
    }

    public long getDuration()
    {
    	// we cache the value during metadata parsing 
    	if (duration >= 0)
    		return duration;
    	
    	// The local shadows the cached field; the value computed here is returned but never
    	// stored.
    	double duration = 0.0;
    	
    	IRandomAccessReader indexFileStream = null;
    	
    	try
    	{
	    	// Parses through a new temporary reader, so it works even before open and leaves the
	    	// playback readers and cursor untouched. Any exception before the durations are
	    	// computed yields 0.
	    	indexFileStream = RandomAccessReaderFactory.createInstance(appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
	    	indexFileStream.open();
	
	    	QTParseContext context = new QTParseContext();
	    	context.setClientId(stream.getClientId());
	    	context.setIndexFilePtr(indexFileStream);
	    	QTMediaContainer container = QTUtils.parseQTMediaContainer(indexFileStream, indexFileStream.length(), context);
	
			QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
			
	    	double videoDuration = 0.0;
	    	double audioDuration = 0.0;
	    	
	    	if (audioTrak != null)
	    	{
		    	long audioTimescale = audioTrak.getMdiaAtom().getTimescale();
		    	long audioCount = audioTrak.getMdiaAtom().getDuration();
		    	audioDuration = (double)audioCount/(double)audioTimescale;
		    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.valueOf(19 * 35, "") + audioDuration+""+audioTimescale+""+audioCount);
	    	}
	    	if (videoTrak != null)
	    	{
	    		long videoTimescale = videoTrak.getMdiaAtom().getTimescale();
		    	long videoCount = videoTrak.getMdiaAtom().getDuration();
		    	videoDuration = (double)videoCount/(double)videoTimescale;
		    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 68 + 84) + videoDuration+""+videoTimescale+""+videoCount);
	    	}
			
			// The longer of the audio and video durations, in seconds, rounded to milliseconds on
			// return.
			duration = Math.max(audioDuration, videoDuration);
			
			
    	}
    	catch(Exception e)
    	{
    		
    	}
    	
    	// The temporary reader is always closed; close errors are ignored.
    	if (indexFileStream != null)
    	{
    		try { indexFileStream.close(); } catch(Exception e) {}
    		indexFileStream = null;
    	}

		return Math.round(duration*1000.0);
    }

    /**
     * Captures the three sample indexes. Data at its end is encoded as -1, so setStreamPosition
     * can restore that state. Without a container an empty position is returned.
     */
    public IMediaReaderStreamPosition getStreamPosition()
    {
    	if (this.container == null)
    		return new H264StreamPosition();
    			
    	return new H264StreamPosition(
    			cursor.getAudioSample(), 
    			cursor.getVideoSample(), 
    			cursor.isAtDataEnd()?-1:cursor.getDataSample());
    }

	/**
	 * The argument must be an H264StreamPosition. Negative audio or video samples leave those
	 * positions as they are, while a negative data sample moves the data track to its end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
    	if (this.container == null)
    		return;
    	
		H264StreamPosition h264streamPosition = (H264StreamPosition)streamPosition;
    	long audioPosition = h264streamPosition.getAudioSample();
    	long videoPosition = h264streamPosition.getVideoSample();
    	long dataPosition = h264streamPosition.getDataSample();
    	if (audioPosition >= 0)
    		cursor.setAudioSample(audioPosition);
    	if (videoPosition >= 0)
        	cursor.setVideoSample(videoPosition);
    	if (dataPosition >= 0)
    		cursor.setDataSample(dataPosition);
    	else
    		cursor.setDataAtEnd();
	}
    
    /**
     * Reports the sample reader's current length, not the length cached in open.
     */
    public long getLength()
    {
    	return this.videoFileStream != null?this.videoFileStream.length():0;
    }

    public String getMediaExtension()
    {
    	return this.mediaExtension;
    }
    
    public List getMetadata()
    {
    	return this.metaData;
    }

    public String getPath()
    {
    	return this.basePath;
    }

    /**
     * Moves all three tracks back to sample 0; the playlist timestamps are not touched here.
     */
    public void rewind()
    {
    	if (this.container == null)
    		return;
    	
    	cursor.setAudioSample(0);
    	cursor.setVideoSample(0);
    	cursor.setDataSample(0);
    }
    
	/**
	 * Negative seek times are clamped to 0 before the track lookups.
	 */
	public PlaylistSeekResult seek(long seekTime, int seekType)
	{
		if (seekTime <= 0)
			seekTime = 0;
		
		return internalSeek(seekTime, seekType);
	}

	/**
	 * Maps a time in milliseconds to a sample on each track and aligns video to a key sample
	 * chosen by seekType. The PlaylistSeekResult receives both a key-aligned video stream position
	 * and the plain per-track position. Without a container it returns a result holding only the
	 * seek time.
	 */
	protected PlaylistSeekResult internalSeek(long seekTime, int seekType)
	{
		PlaylistSeekResult seekResult = new PlaylistSeekResult(seekTime);
    	if (this.container == null)
    		return seekResult;
    	
    	long audioSample = -1;
    	long videoKeySample = -1;
    	long videoSample = -1;
    	long dataSample = -1;

    	// find matching audio and data tracks first
    	if (cursor.containsAudio())
    	{
        	long audioTimecode = cursor.audioTimeMillisToTimecode(seekTime);
    		audioSample = cursor.audioTimecodeToSample(audioTimecode);
    	}
		if (cursor.containsData())
		{
        	long dataTimecode = cursor.dataTimeMillisToTimecode(seekTime);
    		dataSample = cursor.dataTimecodeToSample(dataTimecode);
    		// The time-to-sample lookup may land on a data sample before seekTime, so it steps
    		// forward up to 10 samples until a sample's time reaches seekTime. Running past the
    		// last valid sample drops the data position to -1. For example, seeking to 5000 with
    		// data samples at 4000 and 6000 picks the one at 6000.
    		if (dataSample >= 0)
    		{
    			for(int i=0; i<10; i++)
    			{
    	        	long sampleTimecode = cursor.dataSampleToTimecode(dataSample);
    	        	long sampleTimeMillis = cursor.dataTimecodeToTimeMillis(sampleTimecode);
    				if (sampleTimeMillis >= seekTime)
    					break;
    				if (cursor.getDataSampleValid(dataSample+1))
    					dataSample++;
    				else
    				{
    					dataSample = -1;
    					break;
    				}
    			}
    		}
    	}
    	// if we have video, that's our main seek point
    	if (cursor.containsVideo())
    	{
        	long seekTimecode = cursor.videoTimeMillisToTimecode(seekTime);
	    	videoSample = cursor.videoTimecodeToSample(seekTimecode);
	    	// we have a video seek request, so find the nearest valid key-frame
	    	switch(seekType)
	    	{
	    		case 1:
	    			videoKeySample = cursor.videoFindKeySample(videoSample, 1);
	    			break;
	    		case 2:
	    			videoKeySample = cursor.videoFindKeySample(videoSample, 2);
	    			break;
	    		case 3:
	    			videoKeySample = cursor.videoFindKeySample(videoSample, 3);
	    			break;
	    	}
    	}

    	if (videoKeySample >= 0)
    	{
        	// Audio and data positions are recomputed at the key frame's own time rather than at
        	// seekTime, so all tracks restart together.
        	long videoRequestTimecode = cursor.videoSampleToTimecode(videoKeySample);
        	long videoKeyTimeMillis = cursor.videoTimecodeToTimeMillis(videoRequestTimecode);
        	
        	long audioRequestTimecode = cursor.audioTimeMillisToTimecode(videoKeyTimeMillis);
    		long keyAudioSample = cursor.audioTimecodeToSample(audioRequestTimecode);
    		
        	long dataRequestTimecode = cursor.dataTimeMillisToTimecode(videoKeyTimeMillis);
    		long keyDataSample = cursor.dataTimecodeToSample(dataRequestTimecode);
    		
    		// check the data sample
    		if (keyDataSample >= 0)
    		{
    			// Same forward walk as above, but toward the key frame's time.
    			for(int i=0; i<10; i++)
    			{
    	        	long sampleTimecode = cursor.dataSampleToTimecode(keyDataSample);
    	        	long sampleTimeMillis = cursor.dataTimecodeToTimeMillis(sampleTimecode);
    				if (sampleTimeMillis >= videoKeyTimeMillis)
    					break;
    				if (cursor.getDataSampleValid(keyDataSample+1))
    					keyDataSample++;
    				else
    				{
    					keyDataSample = -1;
    					break;
    				}
    			}
    		}
    		
        	// check the audio sample
        	long audioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
        	long audioMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);
    		// An audio sample that starts before the key frame is advanced by one when the next
    		// sample is valid. For example, with audio every 23 ms and a key frame at 4000 ms, the
    		// sample at 3993 is replaced by the one at 4016.
    		if (audioMillis < videoKeyTimeMillis)
    		{
    			if (cursor.getAudioSampleValid(keyAudioSample+1))
    			{
    				keyAudioSample++;
    	        	audioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
    			}
    		}        	
        	
        	seekResult.setVideoStreamPos(new H264StreamPosition(keyAudioSample, videoKeySample, keyDataSample));
    		// With audio, the reported video timecode is the earlier of the adjusted audio time
    		// and the key time; in the example above that is 4000.
    		if (audioSample >= 0)
    		{
    			// adjust our timestamp out for this position
    			seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTimecode), videoKeyTimeMillis));
    		}
    		else
    			seekResult.setResultVideoTimecode(videoKeyTimeMillis);
        	// Clears the cursor's end state, so a seek after the end resumes playback.
        	cursor.resetVideoAtEnd();
    	}
    	else 
    	{
    		// no video key sample found, zero out the video stream position
    		seekResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
    	}	
    	
    	long resultTimeMillis = 0;
    	// deal with the scenario where we have matching audio and video
    	if (audioSample >=0 && videoSample >=0)
    	{
        	// use the earlier of the audio and video timecodes as the result
        	long audioTimecode = cursor.audioSampleToTimecode(audioSample);
        	long audioMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);

        	long videoTimecode = cursor.videoSampleToTimecode(videoSample);
        	long resultVideoTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);
    		resultTimeMillis = Math.min(audioMillis, resultVideoTimecode);
        	cursor.resetAudioAtEnd();
        	cursor.resetVideoAtEnd();
    	}
    	else if (videoSample >= 0) {
    		long videoTimecode = cursor.videoSampleToTimecode(videoSample);
        	resultTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
        	cursor.resetVideoAtEnd();
    	}
    	else if (audioSample >= 0) {
        	long audioTimecode = cursor.audioSampleToTimecode(audioSample);
        	resultTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);
        	cursor.resetAudioAtEnd();
    	}
    	
    	// check for data track needing to be reset
    	if (dataSample >= 0)
    		cursor.resetDataAtEnd();
    	
    	seekResult.setResults(new H264StreamPosition(audioSample, videoSample, dataSample), resultTimeMillis, 8, 1);
    	seekResult.setResultTimecode(resultTimeMillis);
    	seekResult.setSearchTimecode(seekTime);
    	
    	return seekResult;
	}
	
	/**
	 * Grows the shared scratch buffer to at least size bytes and never shrinks it, so a later
	 * smaller chunk size keeps the larger buffer. Every writer calls it with the chunk size before
	 * using the buffer.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean reAlloc = false;
		if (this.chunkWorkBuffer == null)
			reAlloc = true;
		else if (this.chunkWorkBuffer.length < size)
			reAlloc = true;
		if (reAlloc)
			this.chunkWorkBuffer = new byte[size];
	}
	
	/**
	 * Arms the one-shot flags for the next playback start.
	 */
	public void startPlayback()
	{
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;
	}
	
	/**
	 * False when the stream has no client; otherwise the result of the client's flash version
	 * test.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean enabled = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			enabled = client.testFlashVersion(new int[] {}) >= 0 ? true : false;
		}
		return enabled;
	}

	// sample description from the read-ahead packet if available, otherwise from the cursor
	protected long getSampleDesc(H264Cursor sampleCursor, long sample, int packetType)
	{
		long sampleDesc;
		// The lookup may block until a read-ahead request completes, and may start a new one.
		// directOutput looks up the same sample again and finds it in the current request.
		H264ReadAheadPacket rap = getReadAheadPacket(packetType, sample);
		if (rap != null)
			sampleDesc = rap.getSampleDesc();
		else
			sampleDesc = sampleCursor.getSampleDesc();
		return sampleDesc;
	}

	/**
	 * Writes only video samples from the cursor; audio and data samples are passed over but still
	 * advanced. With seekTarget 4 it keeps writing until the video sample reaches the seek start
	 * position, otherwise it stops after the first video frame. When the client is enhanced-seek
	 * capable and startPlayback armed the flag, the frames are wrapped in command 87 messages with
	 * states 0 and 1.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj outStreamAudioObj, AMFObj outStreamVideoObj, AMFObj outStreamDataObj,
			PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings,
			boolean useZeroTimecode)
	{
		if (container == null)
			return 0;
		
		int totalWrittenLength = 0;
		int videoCount = 0;
		// The enhanced-seek flag is consumed here, so only the first call after startPlayback
		// sends the command messages.
		boolean sendEnhancedSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		long seekStartPos = playListCursor.getSeekStartStreamPos()==null?-1:((H264StreamPosition)playListCursor.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = playListCursor.getSeekTarget();
		long videoForceKeyTimecode = playListCursor.getForceVideoTC();
		// The forced timecode is read once and cleared, so a following writePackets does not reuse
		// it.
		playListCursor.setForceVideoTC(-1);
		boolean supportsEnhancedSeek = isEnhancedSeekCapable(stream);
		
		int vts = playListCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(vts);		
		// Tells the sample reader that reads go forward.
		videoFileStream.setDirecton(1);

		boolean firstVideoFrame = true;
		while (true) {
		synchronized (lock) {
			if (playListCursor.isBreakLoop())
				break;

			if (cursor.isAtEnd()) {
				results.setHitEnd(true);
				break;
			}
						
			chunkHeaderValues[2] = (int)cursor.getTimeMillis();		
			chunkHeaderValues[0] = cursor.getCurrentType();		// packet type
			chunkHeaderValues[3] = getFirstByte(cursor);	

			long currSample = cursor.getSample();
			
			long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);

			switch(chunkHeaderValues[0])
			{
				case 0x09:

					if (!stream.isReceiveVideo())
						break;

					// Only a frame sent while the cursor asks for an absolute timestamp carries
					// forced timecode plus start offset, with a full header; every other frame
					// gets delta 0, so all frames written here share that time. For example,
					// forced 12000 with offset 500 gives 12500.
					boolean forceHeader = playListCursor.isSendAbsVideoTC();
					if (forceHeader)
					{
						chunkHeaderValues[2] = (int)(videoForceKeyTimecode + playListCursor.getStartTCOffset());
						playListCursor.setSendAbsVideoTC(false);
					}
					else 
						chunkHeaderValues[2] = 0;

					playListCursor.setLastVideoTC(videoForceKeyTimecode);
					playListCursor.incVideoPacketCount();

					if (useZeroTimecode)
						chunkHeaderValues[2] = 0;

					// tell Flash the beginning of seek
					if (firstVideoFrame)
					{
						if (supportsEnhancedSeek && sendEnhancedSeek)
							totalWrittenLength += writeEnhancedCmd(87, 0, chunkHeaderValues[2], forceHeader, stream, outStream, outStreamVideoObj, stats, vts);
						firstVideoFrame = false;
					}
					
					// write codec config if required
					if (sampleDesc != playListCursor.getVideoSampleDesc()) {
						byte[] config = getVideoCodecConfig(sampleDesc);
						if (!playListCursor.compareAndSetVideoCodecConfig(config)) {
							int size = sendVideoTrakData(chunkHeaderValues[2], forceHeader, stream, outStream, outStreamVideoObj, playListCursor, writeControl, results, stats, useZeroTimecode, config);
							if (size > 0) {
								forceHeader = false;
								chunkHeaderValues[2] = 0;
							}
						}
						playListCursor.setVideoSampleDesc(sampleDesc);
					}
					
					int size = directOutput(chunkHeaderValues, currSample, forceHeader, stream.getSrc(), outStream, outStreamVideoObj, chunkWorkBuffer, vts, cursor, false);
					totalWrittenLength += size;

					results.incVideoPackets();
					results.setLastTC(videoForceKeyTimecode);
					stats[2] += size;
					stats[3] += 1;
					videoCount++;
					break;
			}
													
			// The cursor advances even for skipped samples, so each pass moves one sample.
			cursor.moveNextSample();
			// stop after the first video frame, or for seek target 4 once the seek start position is reached
			if (seekTarget != 4)
			{
				if (videoCount > 0)
					break;
			}
			else if (cursor.getVideoSample() >= seekStartPos)
				break;
		}
		}

		// The closing command is sent only if an opening one could have gone out, that is after at
		// least one video frame.
		if (!firstVideoFrame && supportsEnhancedSeek && sendEnhancedSeek) {
			// tell Flash the ending of seek
			totalWrittenLength += writeEnhancedCmd(87, 1, 0, false, stream, outStream, outStreamVideoObj, stats, vts);
		}
		
		results.setTotalSize(totalWrittenLength);    		
        return totalWrittenLength;
	}
	
	/**
	 * Audio gets audioType; video gets 0x17 for key frames and 0x27 otherwise; data types and any
	 * other type get 0.
	 */
	public byte getFirstByte(H264Cursor cursor) {
		byte b = 0;
		switch(cursor.getCurrentType()) {
    		case 0x08:
    			b = (byte)audioType;
    			break;
    		case 0x09:
    			b = (byte)(cursor.isKeyFrame()?0x17:0x27);
    			break;
    		case 0x0f:
    		case 0x12:
    			b = 0;
    			break;
		}
		return b;
	}
	
	/**
	 * Sends a two-byte video-type message holding cmd and state through directOutputBuf, with
	 * chunkWorkBuffer already sized by the caller. When the output implements
	 * IFasterByteArrayWriteControl, the write is wrapped in start and end control calls using mode
	 * 1 for state 0 and mode 2 otherwise. Returns 0 without a client; errors are logged and the
	 * bytes counted so far are returned.
	 */
	protected int writeEnhancedCmd(int cmd, int state, int tc, boolean forceHeader, IMediaStream stream, OutputStream outStream, AMFObj outStreamObj, long[] stats, int vts) {
		
		int enhanedLen = 0;
		
		if (stream.getClient() == null)
			return 0;
		
		IFasterByteArrayWriteControl fastControl = (outStream instanceof IFasterByteArrayWriteControl) ? ((IFasterByteArrayWriteControl)outStream) : null;

		try
		{ 					
			if (fastControl != null)
				fastControl.writeControl(stream.getSrc(), true, state==0?1:2, null);
			
			int[] _chunkHeaderValues = new int[5];
			_chunkHeaderValues[1] = 0;
			_chunkHeaderValues[2] = tc;
			_chunkHeaderValues[0] = 0x09;     

			byte[] cmdData = new byte[2];
			cmdData[0] = (byte)cmd;
			cmdData[1] = (byte)(0xff & state);
			
			_chunkHeaderValues[1] = 2;
			int len = directOutputBuf(_chunkHeaderValues, forceHeader, stream.getSrc(), outStream, outStreamObj, chunkWorkBuffer, vts, cmdData);
			enhanedLen += len;
			stats[2] += len;
			stats[3] += 1;

			if (fastControl != null)
				fastControl.writeControl(stream.getSrc(), false, state==0?1:2, null);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.valueOf(483 / 135, "")+e.toString());
		}
		
		return enhanedLen;
	}
	
	/**
	 * Handles only type 0x09: sends a five-byte video payload of 0x17, 0x02 and three zero bytes
	 * through directOutputBuf and adds it to the video statistics. Any other type writes nothing
	 * and returns 0.
	 */
	public int sendZeroLengthPacket(int type, int tc, boolean forceHeader, IMediaStream stream, OutputStream outStream, AMFObj outStreamAudioObj, PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, boolean useZeroTimecode)
	{
		int totalWrittenLength = 0;
		
		switch(type) {
			case 0x09:
				byte[] configData = null ;
				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak atomtrak = moov.getVideoTrack(trackIndexVideo);
					if (atomtrak != null)
					{
						QTAtommdia mdia = atomtrak.getMdiaAtom();
						if (mdia != null)
						{
							QTAtomminf minf = mdia.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl stbl = minf.getStblAtom();
								if (stbl != null)
								{
									long sampleDesc = playListCursor.getVideoSampleDesc();
									if (sampleDesc < 0)
										sampleDesc = 0;
									AVCCData avccData = stbl.getAVCCData((int)sampleDesc);
									if (avccData != null)
										configData = avccData.getAvccBytes();									
								}
							}
						}
					}
				}
				
				int vts = playListCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(vts);		

				int dataSize = 5;
				configData = new byte[dataSize];
				int dpos = 0;
				
				configData[dpos++] = (byte)0x17;
				configData[dpos++] = (byte)0x02;
				configData[dpos++] = (byte)0x00;
				configData[dpos++] = (byte)0x00;
				configData[dpos++] = (byte)0x00;
				
				int[] _chunkHeaderValues = new int[5];
				_chunkHeaderValues[1] = 0;
				_chunkHeaderValues[2] = tc;
				_chunkHeaderValues[0] = type;
				
				// The declared length must match the payload, because directOutputBuf copies
				// exactly this many bytes.
				_chunkHeaderValues[1] = 5;
				int len = directOutputBuf(_chunkHeaderValues, forceHeader, stream.getSrc(), outStream, outStreamAudioObj, chunkWorkBuffer, vts, configData);

				totalWrittenLength += len;
				stats[2] += len;
				stats[3] += 1;
				
				break;
		}
		
		return totalWrittenLength;
	}

	/**
	 * Wraps configData in a five-byte prefix (0x17, 0x00, three zero bytes) and sends it as one
	 * video message. The message always goes out with timestamp 0 and without a forced full
	 * header, whatever tc and forceHeader are. With null configuration nothing is sent and 0 is
	 * returned.
	 */
	public int sendVideoTrakData(int tc, boolean forceHeader, IMediaStream stream, OutputStream outStream, AMFObj outStreamVideoObj, PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, boolean useZeroTimecode, byte[] configData)
	{
		int totalWrittenLength = 0;
		
		boolean sendTwice = false;
		
		int vts = playListCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(vts);		

		int dataSize = (configData==null?0:configData.length)+5;
		byte[] data = new byte[dataSize];
		int dpos = 0;
		
		int[] _chunkHeaderValues = new int[5];
		_chunkHeaderValues[1] = 0;
		_chunkHeaderValues[2] = tc;
		_chunkHeaderValues[0] = 0x09;
		
		// Send Config data first
		if (configData != null) {
			
			data[dpos++] = 0x17;
			data[dpos++] = 0x00;
			data[dpos++] = (byte)0x00;
			data[dpos++] = (byte)0x00;
			data[dpos++] = (byte)0x00;
			
			System.arraycopy(configData, 0, data, dpos, configData.length);
			
			_chunkHeaderValues[1] = 5+configData.length;
			_chunkHeaderValues[2] = 0;	
			forceHeader = false;
			
			for(int i=0; i<(sendTwice?2:1); i++) {
				int len = directOutputBuf(_chunkHeaderValues, forceHeader, stream.getSrc(), outStream, outStreamVideoObj, chunkWorkBuffer, vts, data);
				totalWrittenLength += len;
				stats[2] += len;
				stats[3] += 1;
			}				

		}				
		
		return totalWrittenLength;
	}
		
	/**
	 * Returns the avcC bytes for the given sample description of the selected video track, or null
	 * when any atom on the path is missing.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] configData = null ;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak atomtrak = moov.getVideoTrack(trackIndexVideo);
			if (atomtrak != null)
			{
				QTAtommdia mdia = atomtrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							AVCCData avccData = stbl.getAVCCData((int)sampleDesc);
							if (avccData != null)
								configData = avccData.getAvccBytes();	
						}
					}
				}
			}
		}		
		return configData;
	}
	
	/**
	 * Returns the esds specific data for the given sample description of the selected audio track,
	 * or null when any atom on the path is missing.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] configData = null ;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak atomtrak = moov.getAudioTrack(trackIndexAudio);
			if (atomtrak != null)
			{
				QTAtommdia mdia = atomtrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							ESDSData esdsData = stbl.getESDSData((int)sampleDesc);
							if (esdsData != null)
								configData = esdsData.specData;	
						}
					}
				}
			}
		}		
		return configData;
	}
	
	/**
	 * Prefixes the audio configuration with 0xAF, 0x00 and sends it with the caller's timestamp
	 * and header choice, counting it in the audio statistics. Returns 0 when there is no
	 * configuration.
	 */
	public int sendAudioTrakData(int tc, boolean forceHeader, IMediaStream stream, OutputStream outStream, AMFObj outStreamAudioObj, PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, boolean useZeroTimecode, byte[] configData)
	{
		int totalWrittenLength = 0;
		
		if (configData == null)
			return 0;
		
		int vts = playListCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(vts);
		
		int[] _chunkHeaderValues = new int[5];
		_chunkHeaderValues[1] = 0;
		_chunkHeaderValues[2] = tc;
		_chunkHeaderValues[0] = 8;

		byte[] data = new byte[2+configData.length];
		data[0] = (byte)0xAF;
		data[1] = (byte)0x00;
		System.arraycopy(configData, 0, data, 2, configData.length);

		_chunkHeaderValues[1] = 2+configData.length;
		int len = directOutputBuf(_chunkHeaderValues, forceHeader, stream.getSrc(), outStream, outStreamAudioObj, chunkWorkBuffer, vts, data);
		
		totalWrittenLength += len;
		stats[0] += len;
		stats[1] += 1;
		
		return totalWrittenLength;
	}
	
	/**
	 * With no fast play settings, or a negative direction, the normal forward writer is used; a
	 * zero or positive direction goes to writePacketsFastPlay.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj outStreamAudioObj, AMFObj outStreamVideoObj, AMFObj outStreamDataObj,
			PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings,
			boolean useZeroTimecode)
	{
		if (container == null)
			return 0;
		
		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, outStream, outStreamAudioObj, outStreamVideoObj, outStreamDataObj, playListCursor, writeControl, results, stats, useZeroTimecode);

			return writePacketsFastPlay(stream, outStream, outStreamAudioObj, outStreamVideoObj, outStreamDataObj,
					playListCursor, writeControl, results, stats, fastPlaySettings,
					useZeroTimecode);
		}
		return writePackets(stream, outStream, outStreamAudioObj, outStreamVideoObj, outStreamDataObj,
				playListCursor, writeControl, results, stats, useZeroTimecode);
	}

	/**
	 * Writes audio, video and data samples from the cursor in file order as chunked messages. Each
	 * pass holds the lock, stages the header values, decides the timestamp, sends codec
	 * configuration when needed, calls directOutput and advances the cursor. Without a maximum
	 * timecode it returns after one video frame or more than 20 samples. With one it runs until a
	 * sample at or past the maximum is processed, and a sample already past it ends the call
	 * unwritten.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj outStreamAudioObj, AMFObj outStreamVideoObj, AMFObj outStreamDataObj,
			PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, boolean useZeroTimecode)
	{
		int totalWrittenLength = 0;
		
		int videoCount = 0;
        int packets = 0;
        // Statistics slots used below: 0/1 audio bytes and packets, 2/3 video, 4/5 data, 6/7 video
        // bytes and frames rejected by testVideoFrame.
        long endPointTimecodeMillis = writeControl.getMaxTC();

        videoFileStream.setDirecton(1);
        
		int vts = playListCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(vts);		

		while (true) {
		synchronized (lock) {
			if (playListCursor.isBreakLoop())
				break;

			if (cursor.isAtEnd()) 
			{
				results.setHitEnd(true);
				break;
			}

						
			chunkHeaderValues[2] = (int)cursor.getTimeMillis();		
			chunkHeaderValues[0] = cursor.getCurrentType();		// packet type
			chunkHeaderValues[3] = getFirstByte(cursor);	

			long currSample = cursor.getSample();
			long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);
						
			boolean forceHeader = false;
			
			// The timestamp is read as unsigned 32 bits to match the wrap of the int header slot.
			long writeTC = 0xFFFFFFFFL & chunkHeaderValues[2];
			
			if (endPointTimecodeMillis <= 0 || writeTC < endPointTimecodeMillis) {
				switch(chunkHeaderValues[0])
				{
					case 0x08:
						
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio()) {
							break;
						}
						else if (writeControl.isAudioFilter()) {
							break;
						}
											
	        			// The first audio tag after a reset carries an absolute timestamp (media
	        			// time plus start offset) with a full header. Later tags carry the delta
	        			// from the last audio time, masked to 32 bits; for example, last 1000 and
	        			// now 1023 give 23. A negative absolute time drops the sample and keeps
	        			// the absolute flag for the next one.
	        			forceHeader = playListCursor.isSendAbsAudioTC();
						if (playListCursor.isSendAbsAudioTC())
		    			{
							chunkHeaderValues[2] += playListCursor.getStartTCOffset();
		    				if (chunkHeaderValues[2] < 0)
		    					break;
		    				else
		    					playListCursor.setSendAbsAudioTC(false);
		    			}
						else {
							chunkHeaderValues[2] = (int)((writeTC - playListCursor.getLastAudioTC()) & 0xFFFFFFFFL);
						}
										
						if (chunkHeaderValues[2] >= 0) 
						{							
							if (useZeroTimecode)
								chunkHeaderValues[2] = 0;

							// write config if required
							if (sampleDesc != playListCursor.getAudioSampleDesc()) 
							{
								byte[] config = getAudioCodecConfig(sampleDesc);
								if (!playListCursor.compareAndSetAudioCodecConfig(config))
								{
									int size = sendAudioTrakData(chunkHeaderValues[2], forceHeader, stream, outStream, outStreamAudioObj, playListCursor, writeControl, results, stats, useZeroTimecode, config);
									if (size > 0) {
										forceHeader = false;
										chunkHeaderValues[2] = 0;
									}
								}								
								playListCursor.setAudioSampleDesc(sampleDesc);
							}
														
							// Last-time bookkeeping records the media time, not the value written
							// in the header, so later deltas stay relative to media time.
							playListCursor.setLastAudioTC(writeTC);
							playListCursor.incAudioPacketCount();

							int writtenSize = directOutput(chunkHeaderValues, currSample, forceHeader, stream.getSrc(), outStream, outStreamAudioObj, chunkWorkBuffer, vts, cursor, false);
							totalWrittenLength += writtenSize;
							results.incAudioPackets();
							stats[0] += writtenSize;
							stats[1] += 1;
						}
						
						break;					
						
					case 0x09:

						// When the client does not receive video, video samples are dropped unless
						// videoCodec is 7. In that case they still go through and are sent as
						// empty tags below.
						if (!stream.isReceiveVideo() && videoCodec != 7) 
						{
							break;
						}
						else if (playListCursor.isWaitForKeyFrame()) 
						{
							// Until a frame of type 1 (key frame) arrives, video samples are
							// dropped; the first one clears the wait.
							int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);    							
							if (frameType != 1) {
								break;
							}
							playListCursor.setWaitForKeyFrame(false);
						}
											
	        			forceHeader = playListCursor.isSendAbsVideoTC();
	        			// Absolute video timestamps prefer a forced timecode from the playlist
	        			// cursor over the sample time. The forced value also becomes the time
	        			// recorded as the last video time.
	        			if (playListCursor.isSendAbsVideoTC())
	        			{
							long forceTC = playListCursor.getForceVideoTC();    						
							if (forceTC >= 0) {
								chunkHeaderValues[2] = (int)(forceTC + playListCursor.getStartTCOffset());
								writeTC = forceTC;
							}
							else
								chunkHeaderValues[2] += playListCursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							else {
								playListCursor.setForceVideoTC(-1);
								playListCursor.setSendAbsVideoTC(false);
							}
	        			}
						else 
							chunkHeaderValues[2] = (int)((writeTC - playListCursor.getLastVideoTC()) & 0xFFFFFFFFL);
						
						// Frames the write control rejects are not written but are counted in
						// slots 6 and 7.
						boolean testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
						
						if (chunkHeaderValues[2] >= 0 && testVideoFrame) {
	        			
							if (useZeroTimecode)
								chunkHeaderValues[2] = 0;

							// write codec config if required
							if (sampleDesc != playListCursor.getVideoSampleDesc()) {
								byte[] config = getVideoCodecConfig(sampleDesc);
								if (!playListCursor.compareAndSetVideoCodecConfig(config))
								{
									int size = sendVideoTrakData(chunkHeaderValues[2], forceHeader, stream, outStream, outStreamVideoObj, playListCursor, writeControl, results, stats, useZeroTimecode, config);
									if (size > 0) {
										forceHeader = false;
										chunkHeaderValues[2] = 0;
									}
									totalWrittenLength += size;
								}
								
								playListCursor.setVideoSampleDesc(sampleDesc);						
							}
							
							playListCursor.setLastVideoTC(writeTC);
							playListCursor.incVideoPacketCount();
																		
							// send an empty tag if the client does not receive video
							boolean emptyTag = false;
							// Only the payload is suppressed; the header and prefix still go out,
							// so the client keeps a continuous video timeline.
							if (!stream.isReceiveVideo() && videoCodec == 7) {
								emptyTag = true;
							}
							
							int size = directOutput(chunkHeaderValues, currSample, forceHeader, stream.getSrc(), outStream, outStreamVideoObj, chunkWorkBuffer, vts, cursor, emptyTag);
							totalWrittenLength += size;
							results.incVideoPackets();

							// send one more empty packet for the last video sample
							if (videoSampleCount > 0) {
								if (currSample == videoSampleCount-1) {
									totalWrittenLength += directOutput(chunkHeaderValues, currSample, forceHeader, stream.getSrc(), outStream, outStreamVideoObj, chunkWorkBuffer, vts, cursor, true);
									results.incVideoPackets();
								}
							}
							
							videoCount++;							
							stats[2] += size;
							stats[3] += 1;
						}
						else if (!testVideoFrame) {
							stats[6] += chunkHeaderValues[1];
							stats[7] += 1;
						}
						
						break;
					case 0x0f:
					case 0x12:
						
						// The metadata sample was already merged into the metadata list by
						// readMetadata, so it is not sent again.
						if (this.onMetadataSample >= 0 && currSample == this.onMetadataSample)
							break;
						
						// Data timestamps follow the same absolute-then-delta scheme as audio,
						// using the broadcast time slots.
						forceHeader = playListCursor.isSendAbsBroadcastTC();
						if (playListCursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] += playListCursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							else
								playListCursor.setSendAbsBroadcastTC(false);
						}
						else
							chunkHeaderValues[2] = (int)((writeTC - playListCursor.getLastBroadcastTC()) & 0xFFFFFFFFL);

						playListCursor.setLastBroadcastTC(writeTC);
						playListCursor.incDataPacketCount();
							
						if (useZeroTimecode)
							chunkHeaderValues[2] = 0;

						int writtenSize = directOutput(chunkHeaderValues, currSample, forceHeader, stream.getSrc(), outStream, outStreamDataObj, chunkWorkBuffer, vts, cursor, false);
						totalWrittenLength += writtenSize;
						stats[4] += writtenSize;
						stats[5] += 1;
						
						break;
				}
														
		        // The last time is recorded even for skipped samples, so callers see how far the
		        // cursor got.
		        results.setLastTC(writeTC);
		        
		        packets++;
		        
				cursor.moveNextSample();
	            // A negative maximum also takes this branch, so each call then stops after one
	            // sample.
	            if (endPointTimecodeMillis != 0) {
	            	if (writeTC >= endPointTimecodeMillis)
	            		break;
	            }
	            else {
	            	if (videoCount > 0 || packets > 20)
	            		break;
	            }
			} else
				break;
		}
		}

		results.setTotalSize(totalWrittenLength);    
        
		return totalWrittenLength;
	}
	
	/**
	 * Writes a sped-up video stream plus data samples; audio samples are passed over. After the
	 * absolute-timestamp frame has gone out, only key frames are sent, each with a delta that
	 * shrinks media time by the multiplier. The cursor steps backward when direction is negative.
	 * Without a maximum timecode it returns after one video frame; otherwise it continues while
	 * the adjusted time stays below the maximum.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj outStreamAudioObj, AMFObj outStreamVideoObj, AMFObj outStreamDataObj,
			PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings,
			boolean useZeroTimecode)
	{		
		int totalWrittenLength = 0;
		
		double speed = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection(); 
		long frameTimecode = Math.round(1000.0/fastPlaySettings.getFps());
		long fastPlayStartTC = fastPlaySettings.getStartTC();

		videoFileStream.setDirecton(direction);
		
		// Playing backward, both frame permission flags on the playlist cursor are turned off up
		// front.
		if (direction < 0) {
			playListCursor.setVideoCanDFrame(false);
			playListCursor.setVideoCanPFrame(false);
		}
		
		int vts = playListCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(vts);		
		
        int videoCount = 0;
        long endPointTimecodeMillis = writeControl.getMaxTC();

		while (true) {
		synchronized (lock) {			
			if (playListCursor.isBreakLoop())
				break;

			if (cursor.isAtEnd()) 
			{
				results.setHitEnd(true);
				break;
			}
						
			chunkHeaderValues[2] = (int)cursor.getTimeMillis();		
			chunkHeaderValues[0] = cursor.getCurrentType();		// packet type
			chunkHeaderValues[3] = getFirstByte(cursor);	

			long currSample = cursor.getSample();			
			long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);
										
			long writeTC = 0xFFFFFFFFL & chunkHeaderValues[2];
			
			if (endPointTimecodeMillis <= 0 || writeTC < endPointTimecodeMillis) {
				switch(chunkHeaderValues[0])
				{
					case 0x09:

						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						
						if (playListCursor.isWaitForKeyFrame()) {
							if (frameType != 1) 
								break;
							playListCursor.setWaitForKeyFrame(false);
						}
						
						boolean sendFrame = true;
										
	        			boolean forceHeader = playListCursor.isSendAbsVideoTC();
	        			boolean sendHeader = playListCursor.isSendAbsVideoTC();
	        			// The absolute frame also becomes the base that later frame deltas are
	        			// measured from.
	        			if (playListCursor.isSendAbsVideoTC())
	        			{
							long forceTC = playListCursor.getForceVideoTC();    						
							if (forceTC >= 0) {
								chunkHeaderValues[2] = (int)(forceTC + playListCursor.getStartTCOffset());
								writeTC = forceTC;
							}
							else
								chunkHeaderValues[2] += playListCursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							else {
								playListCursor.setForceVideoTC(-1);
								playListCursor.setSendAbsVideoTC(false);
								playListCursor.setLastVideoFastTC(writeTC);
							}
	        			}
						else {	// find next frame by skipping frames
							// Output time is distance from the start divided by speed, minus what
							// was already emitted. For example, with start 10000 and speed 4, the
							// absolute frame sets the base to 10000. A key frame at 18000 gives
							// 2000 - 0 = 2000 and moves the base to 12000. One at 26000 gives 4000
							// - 2000 = 2000.
							long tcSinceLast = playListCursor.getLastVideoFastTC() - fastPlayStartTC;
							long frameSinceStart = Math.round(Math.abs(fastPlayStartTC-writeTC) / speed);
							long frameSinceLast = frameSinceStart - tcSinceLast;
						
							// Only key frames are sent after the first frame; other frames just
							// advance the cursor.
							sendFrame = (frameType == 1);
							if (sendFrame) {																			 
								chunkHeaderValues[2] = (int)(frameSinceLast & 0xFFFFFFFFL);
								playListCursor.incLastVideoFastTC(frameSinceLast);
							}
						}

						if (sendFrame)
						{
							if (useZeroTimecode)
								chunkHeaderValues[2] = 0;

							// write codec config if required
							if (sampleDesc != playListCursor.getVideoSampleDesc()) {
								byte[] config = getVideoCodecConfig(sampleDesc);
								if (!playListCursor.compareAndSetVideoCodecConfig(config)) {
									int size = sendVideoTrakData(chunkHeaderValues[2], sendHeader, stream, outStream, outStreamVideoObj, playListCursor, writeControl, results, stats, useZeroTimecode, config);
									if (size > 0) {
										sendHeader = false;
										chunkHeaderValues[2] = 0;
									}
								}
								playListCursor.setVideoSampleDesc(sampleDesc);						
							}
							

							playListCursor.setLastVideoTC(writeTC);
							playListCursor.incVideoPacketCount();
														
							int size = directOutput(chunkHeaderValues, currSample, sendHeader, stream.getSrc(), outStream, outStreamVideoObj, chunkWorkBuffer, vts, cursor, false);
							totalWrittenLength += size;
							videoCount++;
							
							stats[2] += size;
							stats[3] += 1;
							results.incVideoPackets();
							
							// Going forward, a sent frame enables P-frames on the playlist cursor,
							// and a sent key frame also enables D-frames; the branch below clears
							// them for frames not sent.
							if (direction > 0) {
								playListCursor.setVideoCanPFrame(true);
								if (frameType == 1)
									playListCursor.setVideoCanDFrame(true);
							}
						}
						else {
							if (direction > 0) {
								playListCursor.setVideoCanPFrame(false);
								if (frameType == 1)
									playListCursor.setVideoCanDFrame(false);
							}
						}
						
						break;

					case 0x0f:
					case 0x12:
						if (this.onMetadataSample >= 0 && currSample == this.onMetadataSample)
							break;
						
	        			// Data messages always use a full header, with timestamp calcTCAdj(media
	        			// time plus start offset). Samples whose sum is negative are skipped.
	        			forceHeader = true;
	        			long dataTC = writeTC + playListCursor.getStartTCOffset();
						if (dataTC < 0)
							break;
						else
							chunkHeaderValues[2] = (int)(playListCursor.calcTCAdj(dataTC) & 0xFFFFFFFFL);
							
						if (useZeroTimecode)
							chunkHeaderValues[2] = 0;

						int size = directOutput(chunkHeaderValues, currSample, forceHeader, stream.getSrc(), outStream, outStreamDataObj, chunkWorkBuffer, vts, cursor, false);
						totalWrittenLength += size;
						playListCursor.setLastBroadcastTC(writeTC);
						playListCursor.incDataPacketCount();
						
						stats[4] += size;
						stats[5] += 1;
						
						break;
				}
														
				results.setLastTC(writeTC);

				if (direction < 0) 
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
				
	            // Keeps going until a video frame has been written. After that it continues only
	            // while a maximum is set and the adjusted time is still below it.
	            if (videoCount == 0 || (endPointTimecodeMillis != 0 && playListCursor.calcTCAdj(writeTC) < endPointTimecodeMillis))
	            	continue;
	            else 
	            	break;
			} else
				break;
		}
		}

		results.setTotalSize(totalWrittenLength);    
        
        return totalWrittenLength;
	}
	
	// writes out packet data in chunks as needed based on the current chunk size
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean forceHeader, int dataSrc, OutputStream outStream, AMFObj outStreamObj, byte[] byteArray, int vts, H264Cursor playListCursor, boolean zeroDataLength) {
		
		int writtenSize = 0;
				
		try {
			long writeTC = 0xFFFFFFFFL & chunkHeaderValues[2];
			int dataType = chunkHeaderValues[0];
			
			int streamingLength = 0;
						
 			byte[] rawDataBuffer = null;
			int rawDataBufferOffset = 0;
			int rawDataBufferSize = 0;

			// Payload bytes come only from the read-ahead packet. With no packet the payload
			// length is 0 and only the prefix bytes go out.
			H264ReadAheadPacket rap = getReadAheadPacket(dataType, sample);
			if (rap != null)
			{
				rawDataBuffer = rap.getBuffer();
				rawDataBufferOffset = rap.getBufferOffet();
				rawDataBufferSize = (int)rap.getSize();
				streamingLength = rawDataBufferSize;	
				// A data payload that begins with a zero byte is sent as type 0x0f instead of
				// 0x12.
				if (streamingLength > 0 && (dataType==0x12 || dataType==0x0f) && rawDataBuffer[rawDataBufferOffset] == 0)
					dataType = 0x0f;   				
			}			
			
			// Empty tags keep the prefix but carry no sample bytes.
			if (zeroDataLength) {
				streamingLength = 0;
			}

			chunkHeaderValues[1] = streamingLength;
			
			// Prefix length per type: audioExtraSize for audio (first byte, plus 0x01 when it is
			// 2), 5 for video (first byte, 0x01, 24-bit composition offset), none for data. For
			// example, a 1000-byte video sample gives totalLength 1005.
			int timeOffset = 0;
			if (dataType == 8)
				timeOffset = audioExtraSize;
			else if (dataType == 9) {
				timeOffset = 5;
			}
			int totalLength = streamingLength + timeOffset;	

            int packetIdChannelId = outStreamObj.getId();
            
            // A full header goes out for the first message on this output object or when forced;
            // clearing the new flag makes later messages use shorter headers.
            boolean writeFullHeader = (outStreamObj.isNew() | forceHeader);
            outStreamObj.setNew(false);
            
            int writtenHeaderSize = 0;
            
            // first byte of the header is the packet ID
            byteArray[0] = (byte)(0xFF & packetIdChannelId);
            writtenHeaderSize++;

			// write the source id if it has changed or a full header is required
            if (writeFullHeader || outStreamObj.getSrc() != dataSrc) {
            	byteArray[8] = (byte) (0xFF & dataSrc);
            	byteArray[9] = (byte) (0xFF & (dataSrc >> 8));
            	byteArray[10] = (byte) (0xFF & (dataSrc >> 16));
            	byteArray[11] = (byte) (0xFF & (dataSrc >> 24));
                outStreamObj.setSrc(dataSrc);
                writeFullHeader = true;
               	writtenHeaderSize += 4;
            }	

			boolean checkForRelativeTC = !writeFullHeader && (outStreamObj.getSize() == totalLength && outStreamObj.getType() == dataType);

            // write total length
            byteArray[4] = (byte)(0xFF & (totalLength >> 16));
            byteArray[5] = (byte)(0xFF & (totalLength >> 8));
            byteArray[6] = (byte)(0xFF & (totalLength));
            // write packet type
            byteArray[7] = (byte)dataType;
            outStreamObj.setSize(totalLength);
            outStreamObj.setType(dataType);
            writtenHeaderSize += 4;
            
            // Because this is set to true, the timestamp block is always written, so
            // writtenHeaderSize ends at 8, or at 12 when the source id went in.
            checkForRelativeTC = true;

            boolean extendedTimestamp = false;
            
            // write the timecode (extended if it does not fit in 24 bits)
         	if (checkForRelativeTC || (outStreamObj.getTimecode() != (writeTC))) {
         		// Values from 0xFFFFFF up are written as 0xFFFFFF, and the full 32-bit value
         		// follows the header and every continuation header. For example, 20000000 ms needs
         		// the extended form and 16000000 does not.
         		if (writeTC >= 0xFFFFFF) {
            		byteArray[1] = (byte)(0xFF);
            		byteArray[2] = (byte)(0xFF);
            		byteArray[3] = (byte)(0xFF);
            		extendedTimestamp = true;
         		}
            	else {
                	byteArray[1] = (byte) (0xFF & (writeTC>>16));
                	byteArray[2] = (byte) (0xFF & (writeTC>>8));
                	byteArray[3] = (byte) (0xFF & (writeTC));
            	}
               	outStreamObj.setTimecode(writeTC);
               	writtenHeaderSize += 3;
         	}
         	
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugMsg = Base64.insert("", -64 - 18) + writtenHeaderSize;				
				if (writtenHeaderSize<=4)				
					WMSLoggerFactory.getLogger(null).error(debugMsg);
				else
					WMSLoggerFactory.getLogger(null).info(debugMsg);
			}
         	
			// Ids of 64 and above use the multi-byte basic header: id minus 64 in one byte, or two
			// bytes low byte first when it exceeds 255. The header form sits in the top two bits
			// of the first byte, and 0 or 1 in its low bits selects the two- or three-byte form.
			// The remaining header bytes follow from index 1.
			if (packetIdChannelId >= 64) { 
				int chunkStreamId = packetIdChannelId-64;
				int chanLen = 2;
				if (chunkStreamId > 0xFF) {
					chanLen = 3;
				}
				byte[] chanBuff = new byte[chanLen];
				switch(writtenHeaderSize) {
					case 1:
						chanBuff[0] = (byte)(0xC0+(chanLen-2));
						break;
					case 4:
						chanBuff[0] = (byte)(0x80+(chanLen-2));
						break;
					case 8:
						chanBuff[0] = (byte)(0x40+(chanLen-2));
						break;
					case 12:
						chanBuff[0] = (byte)(0x00+(chanLen-2));
						break;
				}
				chanBuff[1] = (byte)(0xFF & chunkStreamId);
				if (chanLen == 3) {
					chanBuff[2] = (byte)(0xFF & (chunkStreamId>>8));
				}
				outStream.write(chanBuff, 0, chanLen);
				outStream.write(byteArray, 1, writtenHeaderSize-1);
				writtenSize += writtenHeaderSize + 1;
			}
			else {
				// Set the top 2 bits on the stream ID
				switch(writtenHeaderSize) {
					case 1:
						byteArray[0] |= 0xC0;
						break;
					case 4:
						byteArray[0] |= 0x80;
						break;
					case 8:
						byteArray[0] |= 0x40;
						break;
				}
				outStream.write(byteArray, 0, writtenHeaderSize);
				writtenSize += writtenHeaderSize;
			}
			
			if (extendedTimestamp) 
			{
        		byteArray[0] = (byte)(0xFF & (writeTC>>24));
	            byteArray[1] = (byte)(0xFF & (writeTC>>16));
	            byteArray[2] = (byte)(0xFF & (writeTC>>8));
	            byteArray[3] = (byte)(0xFF & (writeTC));
        		outStream.write(byteArray, 0, 4);
        		writtenSize += 4;
			}
         	
			boolean firstChunk = true;
        	// packet body is fragmented on the chunk size
           	if (totalLength > 0) {
           		
				int totLen = totalLength;
				int tfsize = 0;
				
				byte[] thisByteArray = rawDataBuffer;
				int thisOffset = rawDataBufferOffset;
                do {
                	if (tfsize > 0) {
                		if (packetIdChannelId >= 64) { 
							int chunkStreamId = packetIdChannelId-64;
							int chanLen = 2;
							if (chunkStreamId > 0xFF) {
								chanLen = 3;
							}
							byteArray[0] = (byte)(0xC0+(chanLen-2));
							byteArray[1] = (byte)(0xFF & chunkStreamId);
							if (chanLen == 3) {
								byteArray[2] = (byte)(0xFF & (chunkStreamId>>8));
							}
							outStream.write(byteArray, 0, chanLen);
							writtenSize += chanLen;
	                	}
                		else {
							byteArray[0] = (byte)((0xFF & packetIdChannelId) | 0xC0);
							outStream.write(byteArray, 0, 1);
	                		writtenSize += 1;
                		}
                		
                		if (extendedTimestamp) 
                		{
                    		byteArray[0] = (byte)(0xFF & (writeTC>>24));
                    		byteArray[1] = (byte)(0xFF & (writeTC>>16));
                    		byteArray[2] = (byte)(0xFF & (writeTC>>8));
                    		byteArray[3] = (byte)(0xFF & (writeTC));
                    		outStream.write(byteArray, 0, 4);
                    		writtenSize += 4;
                		}
                	}
                	
					int size = vts;
					if (size > totLen - tfsize)
						size = totLen - tfsize;
					
					try
					{
						// write the frame header bytes for video and audio types on the first chunk
						if (timeOffset > 0 && firstChunk) {
							byteArray[0] = getFirstByte(playListCursor);
							byteArray[1] = (byte)0x01;
							if (timeOffset >= 5 && playListCursor.getCurrentType() == 9) {
								// The composition offset is written as 24 bits, high byte first,
								// taken from the cursor's current sample.
								int timeOffsetValue = playListCursor.getCTTSMillis();
								byteArray[2] = (byte)((timeOffsetValue>>16) & 0xFF);
								byteArray[3] = (byte)((timeOffsetValue>>8) & 0xFF);
								byteArray[4] = (byte)(timeOffsetValue & 0xFF);
							}
							outStream.write(byteArray, 0, timeOffset);
						}
						
						if (thisByteArray != null) {
							int dataSize = firstChunk ? size - timeOffset : size;
							outStream.write(thisByteArray, thisOffset, dataSize);
							thisOffset += dataSize;
						}
						
						firstChunk = false;
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 46 - 44) + e.toString());
						e.printStackTrace();
					}
					
                	// Byte counts advance by the planned piece size, so a failed write inside the
                	// inner try still counts toward the total and the loop ends normally.
                	writtenSize += size;
					tfsize += size;
                } while (tfsize != totLen);
           	}
           	
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 69 + 4) + e.toString());
			e.printStackTrace();
		}		
		return writtenSize;
	}
	
	
	
	/**
	 * Same header and chunking logic as directOutput, but for a prepared buffer whose full length
	 * is in chunkHeaderValues[1]. The body is written straight from dataBuff at the running
	 * offset, with no prefix added and no read-ahead lookup.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean forceHeader, int dataSrc, OutputStream outStream, AMFObj outStreamObj, byte[] byteArray, int vts, byte[] dataBuff) {
		
		int writtenSize = 0;
				
		try {
			long writeTC = 0xFFFFFFFFL & chunkHeaderValues[2];
			int totalLength = chunkHeaderValues[1];
			int dataType = chunkHeaderValues[0];
						
            int packetIdChannelId = outStreamObj.getId();
            
            boolean writeFullHeader = (outStreamObj.isNew() | forceHeader);
            outStreamObj.setNew(false);
            
            int writtenHeaderSize = 0;
            
            // first byte of the header is the packet ID
            byteArray[0] = (byte)(0xFF & packetIdChannelId);
            writtenHeaderSize++;

			// write the source id if it has changed or a full header is required
            if (writeFullHeader || outStreamObj.getSrc() != dataSrc) {
            	byteArray[8] = (byte) (0xFF & dataSrc);
            	byteArray[9] = (byte) (0xFF & (dataSrc >> 8));
            	byteArray[10] = (byte) (0xFF & (dataSrc >> 16));
            	byteArray[11] = (byte) (0xFF & (dataSrc >> 24));
                outStreamObj.setSrc(dataSrc);
                writeFullHeader = true;
               	writtenHeaderSize += 4;
            }	

			boolean checkForRelativeTC = !writeFullHeader && (outStreamObj.getSize() == totalLength && outStreamObj.getType() == dataType);

            // write total length
            byteArray[4] = (byte)(0xFF & (totalLength >> 16));
            byteArray[5] = (byte)(0xFF & (totalLength >> 8));
            byteArray[6] = (byte)(0xFF & (totalLength));
            // write packet type
            byteArray[7] = (byte)dataType;
            outStreamObj.setSize(totalLength);
            outStreamObj.setType(dataType);
            writtenHeaderSize += 4;
            
            checkForRelativeTC = true;

            boolean extendedTimestamp = false;
            
            // write the timecode (extended if it does not fit in 24 bits)
         	if (checkForRelativeTC || (outStreamObj.getTimecode() != (writeTC))) {
         		if (writeTC >= 0xFFFFFF) {
            		byteArray[1] = (byte)(0xFF);
            		byteArray[2] = (byte)(0xFF);
            		byteArray[3] = (byte)(0xFF);
            		extendedTimestamp = true;
         		}
            	else {
                	byteArray[1] = (byte) (0xFF & (writeTC>>16));
                	byteArray[2] = (byte) (0xFF & (writeTC>>8));
                	byteArray[3] = (byte) (0xFF & (writeTC));
            	}
               	outStreamObj.setTimecode(writeTC);
               	writtenHeaderSize += 3;
         	}
         	
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugMsg = Base64.insert("", 108 + 51) + writtenHeaderSize;				
				if (writtenHeaderSize<=4)				
					WMSLoggerFactory.getLogger(null).error(debugMsg);
				else
					WMSLoggerFactory.getLogger(null).info(debugMsg);
			}
         	
			if (packetIdChannelId >= 64) { 
				int chunkStreamId = packetIdChannelId-64;
				int chanLen = 2;
				if (chunkStreamId > 0xFF) {
					chanLen = 3;
				}
				byte[] chanBuff = new byte[chanLen];
				switch(writtenHeaderSize) {
					case 1:
						chanBuff[0] = (byte)(0xC0+(chanLen-2));
						break;
					case 4:
						chanBuff[0] = (byte)(0x80+(chanLen-2));
						break;
					case 8:
						chanBuff[0] = (byte)(0x40+(chanLen-2));
						break;
					case 12:
						chanBuff[0] = (byte)(0x00+(chanLen-2));
						break;
				}
				chanBuff[1] = (byte)(0xFF & chunkStreamId);
				if (chanLen == 3) {
					chanBuff[2] = (byte)(0xFF & (chunkStreamId>>8));
				}
				outStream.write(chanBuff, 0, chanLen);
				outStream.write(byteArray, 1, writtenHeaderSize-1);
				writtenSize += writtenHeaderSize + 1;
			}
			else {
				// Set the top 2 bits on the stream ID
				switch(writtenHeaderSize) {
					case 1:
						byteArray[0] |= 0xC0;
						break;
					case 4:
						byteArray[0] |= 0x80;
						break;
					case 8:
						byteArray[0] |= 0x40;
						break;
				}
				outStream.write(byteArray, 0, writtenHeaderSize);
				writtenSize += writtenHeaderSize;
			}
			
			if (extendedTimestamp) 
			{
        		byteArray[0] = (byte)(0xFF & (writeTC>>24));
	            byteArray[1] = (byte)(0xFF & (writeTC>>16));
	            byteArray[2] = (byte)(0xFF & (writeTC>>8));
	            byteArray[3] = (byte)(0xFF & (writeTC));
        		outStream.write(byteArray, 0, 4);
        		writtenSize += 4;
			}
         	
        	// packet body is fragmented on the chunk size
           	if (totalLength > 0) {
           		
				int totLen = totalLength;
				int tfsize = 0;
				
                do {
                	if (tfsize > 0) {
                		if (packetIdChannelId >= 64) { 
							int chunkStreamId = packetIdChannelId-64;
							int chanLen = 2;
							if (chunkStreamId > 0xFF) {
								chanLen = 3;
							}
							byteArray[0] = (byte)(0xC0+(chanLen-2));
							byteArray[1] = (byte)(0xFF & chunkStreamId);
							if (chanLen == 3) {
								byteArray[2] = (byte)(0xFF & (chunkStreamId>>8));
							}
							outStream.write(byteArray, 0, chanLen);
							writtenSize += chanLen;
	                	}
                		else {
							byteArray[0] = (byte)((0xFF & packetIdChannelId) | 0xC0);
							outStream.write(byteArray, 0, 1);
	                		writtenSize += 1;
                		}
                		
                		if (extendedTimestamp) 
                		{
                    		byteArray[0] = (byte)(0xFF & (writeTC>>24));
                    		byteArray[1] = (byte)(0xFF & (writeTC>>16));
                    		byteArray[2] = (byte)(0xFF & (writeTC>>8));
                    		byteArray[3] = (byte)(0xFF & (writeTC));
                    		outStream.write(byteArray, 0, 4);
                    		writtenSize += 4;
                		}
                	}
                	
					int size = vts;
					if (size > totLen - tfsize)
						size = totLen - tfsize;
					
					try
					{
						outStream.write(dataBuff, tfsize, size);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.valueOf(23 * 19, "") + e.toString());
					}
					
                	writtenSize += size;
					tfsize += size;
                } while (tfsize != totLen);
           	}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.valueOf(524 / 117, "") + e.toString());
			e.printStackTrace();
		}		
		return writtenSize;
	}
	
	/**
	 * Walks a fresh cursor of type 1 over the selected tracks without moving the playback cursor.
	 * It logs each sample whose size is not positive or reaches maxSize, then logs the counter.
	 * Requires an open container.
	 */
	public void debugPackets(int maxSize) {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor lcursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);
		
		int total_packets = 0;
				
		while(true) {
			int packetSize = (int)lcursor.getSize();
			lcursor.getTimeMillis();
			
			if (packetSize <= 0 || packetSize >= maxSize) logger.info(Base64.insert("", 35 - -51) + packetSize+""+maxSize);
			
			lcursor.moveNextSample();
			if (lcursor.isAtEnd())
				break;
			
			total_packets++;
		}
		
		logger.info(Base64.insert("", -58 - 55) + total_packets);
	}
	
	
	/**
	 * Builds the next read-ahead request with a separate cursor, so the playback cursor never
	 * moves. The request starts where startRequest ended, or at the playback cursor when none is
	 * given. Returns null when that position is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest startRequest)
	{
		H264ReadAheadRequest newRequest = null;

    	QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
    	QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
    	QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
    	
    	if (cursorReadAhead == null)
    		cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);
    	
    	if (startRequest != null)
    		cursorReadAhead.setCurrentPosition(startRequest.getCursorPosition());
    	else
    		cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

    	if (!cursorReadAhead.isAtEnd())
    	{
			// Recycled requests are cleared and keep the data track and converter they were
			// created with; new ones get both set.
			if (readAheadCache.size() > 0)
			{
				newRequest = readAheadCache.remove(0);
				newRequest.clear();
			}
			else
			{
				newRequest = new H264ReadAheadRequest();
				newRequest.setDataTrack(dataTrak);
				newRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			
			newRequest.setFileStream(videoFileStream);
			newRequest.setReadAheadTrigger(this.readAheadTrigger);
			
			// Samples are added until the running total exceeds readAheadSize, so each request
			// holds at least one sample. For example, with 20000-byte samples and a 65536 budget,
			// the fourth sample brings the total to 80000 and ends the request.
			long total = 0;
    		while(true)
    		{
    			long size = cursorReadAhead.getSize();
    			int dataType = cursorReadAhead.getCurrentType();
    			long currSample = cursorReadAhead.getSample();
    			long sampleDesc = cursorReadAhead.getSampleDesc();

    			// add the packet to the read-ahead request
            	newRequest.addPacket(dataType, currSample, cursorReadAhead.getFileLoc(), size, sampleDesc);
				
   				total += size;
   				
        		cursorReadAhead.moveNextSample();
        		if (total > readAheadSize || cursorReadAhead.isAtEnd())
        			break;        		
    		}
    		
    		// submit the readAheadRequest
        	if (newRequest != null)
        	{
            	// The end position is stored, so the next request triggered from this one
            	// continues exactly there.
            	newRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
            	// The request is submitted to the virtual host's I/O scheduler only when a stream
            	// is attached.
            	if (stream != null)
            		stream.getStreams().getVHost().getIOScheduler().executeRaw(newRequest);
        	}
    	}
	
    	return newRequest;
	}
	
	/**
	 * Finds the read-ahead packet for a type and sample in three steps: the current request, then
	 * the promoted next request, then a freshly triggered request starting at the playback cursor.
	 * Each step waits for its request to complete, and a request that misses is dropped or cached.
	 * A hit past the request's trigger point starts prefetching the following request. Returns
	 * null when even a fresh request lacks the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int packetType, long sample)
	{
		H264ReadAheadPacket rap = null;
		
		synchronized(readAheadLock)
		{
			// first try the current readAheadRequest
	   		if (currReadAhead != null)
	   		{
	   			// Blocks until the request's I/O has finished before its packets are read.
	   			currReadAhead.waitForComplete();
	   			rap = currReadAhead.getReadAheadPacket(packetType, sample);
	   			if (rap == null)
	   			{
	   				// current readahead missed
	   				if (cacheReadAhead)
	   					readAheadCache.add(currReadAhead);
	   				currReadAhead = null;
	   			}
	   		}
	   		
	   		if (rap == null)
	   		{
		   		// check for next readAheadRequest
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				
				// check the current readahead
		   		if (currReadAhead != null)  
		   		{
		   			currReadAhead.waitForComplete();
		   			rap = currReadAhead.getReadAheadPacket(packetType, sample);
		   			if (rap == null)
		   			{
		   				// current readahead missed
		   				if (cacheReadAhead)
		   					readAheadCache.add(currReadAhead);
		   				currReadAhead = null;
		   			}
		   		}
	   		}
	   		
	   		if (rap == null)
	   		{
		   		currReadAhead = tiggerNextReadAhead(null);
		   		
		   		// check the current readahead
		   		if (currReadAhead != null)  
		   		{
		   			currReadAhead.waitForComplete();
		   			rap = currReadAhead.getReadAheadPacket(packetType, sample);
		   			if (rap == null)
		   			{
		   				// current readahead missed this iteration
		   				if (cacheReadAhead)
		   					readAheadCache.add(currReadAhead);
		   				currReadAhead = null;
		   			}
		   		}
	   		}
	   		
	   		// if we found a packet trigger next read ahead
	   		if (rap != null && nextReadAhead == null && rap.isAfterTrigger)
	   		{
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
	   		}
   		}
   		
   		return rap;
	}
	
	
	/**
	 * AMFPacket version of writePackets. Each sample becomes a packet with an absolute timecode
	 * added to the list, so no delta timestamps or chunk headers are computed here. Configuration
	 * packets precede frames when the sample description changes. The loop limits match the
	 * streaming version, and it also stops when there is no cursor.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings) 
		{
			
			int totalWrittenLength = 0;
			
			int videoCount = 0;
	        int packetCount = 0;
	        long endPointTimecodeMillis = writeControl.getMaxTC();

	        videoFileStream.setDirecton(1);
	        
			while (true) {
			synchronized (lock) {
				if (playListCursor.isBreakLoop() || cursor == null)
					break;
	
				if (cursor.isAtEnd()) 
				{
					results.setHitEnd(true);
					break;
				}
			
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();		
				chunkHeaderValues[0] = cursor.getCurrentType();		// packet type
				chunkHeaderValues[3] = getFirstByte(cursor);	
	
				long currSample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);
							
				long writeTC = 0xFFFFFFFFL & chunkHeaderValues[2];
				
				if (endPointTimecodeMillis <= 0 || writeTC < endPointTimecodeMillis) {
					switch(chunkHeaderValues[0])
					{
						case 0x08:
							
							// Audio is skipped when the client does not receive it or the write
							// control skips or filters it.
							if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter()) {
								break;
							}					
	
							playListCursor.setLastAudioTC(writeTC);
							playListCursor.incAudioPacketCount();
	
							// Audio configuration is sent only while audioCodec is 10. The
							// cursor's sample description is updated only when a configuration
							// packet was actually created.
							if (audioCodec == 10) {
								if (sampleDesc != playListCursor.getAudioSampleDesc()) 
								{
									byte[] config = getAudioCodecConfig(sampleDesc);
									if (!playListCursor.compareAndSetAudioCodecConfig(config))
									{
						        		AMFPacket newPacket = createAudioTrakPacket(chunkHeaderValues[2], config);
						        		if (newPacket != null)
						        		{
			    							newPacket.setAbsTimecode(writeTC);
			    							packets.add(newPacket);
			    							packetCount++;
			    							totalWrittenLength += newPacket.getSize();
			    							
			    							stats[0] += newPacket.getSize();
			    							stats[1] += 1;
			    							
			    							playListCursor.setAudioSampleDesc(sampleDesc);
						        		}
									}								
								}
							}
																			
		        			// A frame packet is missing when the read-ahead holds no bytes for the
		        			// sample; the sample is then skipped.
		        			AMFPacket newFramePacket = getFramePacket(chunkHeaderValues, currSample);
		        			if (newFramePacket != null)
		        			{
			        			newFramePacket.setAbsTimecode(writeTC);
								packets.add(newFramePacket);
								packetCount++;
								totalWrittenLength += newFramePacket.getSize();
								results.incAudioPackets();
								videoCount = 0;
								
								stats[0] += newFramePacket.getSize();
								stats[1] += 1;
	
		        			}
							break;					
							
						case 0x09:
	
							// Unlike the streaming path, video is always dropped here when the
							// client does not receive it.
							if (!stream.isReceiveVideo()) 
							{
								break;
							}
							else if (playListCursor.isWaitForKeyFrame()) 
							{
								int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);    							
								if (frameType != 1) {
									break;
								}
								playListCursor.setWaitForKeyFrame(false);
							}
	
							boolean testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
							if (testVideoFrame)
							{
		        			
								// write codec config if required
								if (sampleDesc != playListCursor.getVideoSampleDesc()) {
									byte[] config = getVideoCodecConfig(sampleDesc);
									if (!playListCursor.compareAndSetVideoCodecConfig(config))
									{
						        		AMFPacket newPacket = createVideoTrakPacket(chunkHeaderValues[2], config);
						        		if (newPacket != null)
						        		{
			    							newPacket.setAbsTimecode(writeTC);
			    							packets.add(newPacket);
			    							packetCount++;
			    							totalWrittenLength += newPacket.getSize();
			    							results.incVideoPackets();
			    							
			    							stats[2] += newPacket.getSize();
			    							stats[3] += 1;
			    							
			    							playListCursor.setVideoSampleDesc(sampleDesc);						
						        		}
									}								
								}
								
								playListCursor.setLastVideoTC(writeTC);
								playListCursor.incVideoPacketCount();
			        			
	                            newFramePacket = getFramePacket(chunkHeaderValues, currSample);
	                            if (newFramePacket != null)
	                            {
	    							newFramePacket.setAbsTimecode(writeTC);
	    							packets.add(newFramePacket);
	    							packetCount++;
	    							totalWrittenLength += newFramePacket.getSize();
	    							results.incVideoPackets();
	    							
	    							stats[2] += newFramePacket.getSize();
	    							stats[3] += 1;
	    							// Marks a written video frame; audio and data packets reset
	    							// the mark, so the no-maximum limit ends the call right after
	    							// a video packet.
	    							videoCount = 1;
	                            }
		        			}
							else
							{
				    			stats[6] += chunkHeaderValues[1];
				    			stats[7] += 1;
							}
							
							break;
						case 0x0f:
						case 0x12:
							
							if (this.onMetadataSample >= 0 && currSample == this.onMetadataSample)
								break;
							
							playListCursor.incDataPacketCount();
				            AMFPacket newPacket = getFramePacket(chunkHeaderValues, currSample);
				            if (newPacket != null)
				            {				                	
								newPacket.setAbsTimecode(writeTC);
								packets.add(newPacket);
								packetCount++;
								totalWrittenLength += newPacket.getSize();
								results.incDataPackets();
								videoCount = 0;
								
								stats[4] += newPacket.getSize();
								stats[5] += 1;
				            }
							
							break;
					}
															
			        results.setLastTC(writeTC);
			        
					cursor.moveNextSample();
		            if (endPointTimecodeMillis == 0) {
		            	if (videoCount > 0 || packetCount > 20)
		            		break;
		            }
		            else {
		            	if (writeTC >= endPointTimecodeMillis)
		            		break;
		            }
				} else
					break;
			}
			}
	
			results.setTotalSize(totalWrittenLength);    
			
	        return totalWrittenLength;
		}
		
		/**
		 * Builds a video AMFPacket of 5 + configuration bytes: 0x17, 0x00, three zero bytes, then
		 * the configuration copied in after them. Returns null without configuration; the caller
		 * sets the absolute timecode.
		 */
		private final AMFPacket createVideoTrakPacket(int tc, byte[] configData)
		{
			AMFPacket amfPacket = null;
			
			if (configData != null)
			{
				amfPacket = new AMFPacket(0x09, 0, 5+configData.length);
				byte[] dataBuff = amfPacket.getData();				
				int dpos = 0;

				dataBuff[dpos++] = 0x17;
				dataBuff[dpos++] = 0x00;
				dataBuff[dpos++] = (byte)0x00;
				dataBuff[dpos++] = (byte)0x00;
				dataBuff[dpos++] = (byte)0x00;
				amfPacket.addDataEx(configData, 0, 5, configData.length);
			}
			
			return amfPacket;
		}
		
		/**
		 * Builds an audio AMFPacket of 0xAF, 0x00 followed by the configuration bytes, or returns
		 * null without configuration.
		 */
		private final AMFPacket createAudioTrakPacket(int tc, byte[] configData)
		{
			AMFPacket amfPacket = null;
			
			if (configData != null)
			{
				amfPacket = new AMFPacket(8, 0, 2+configData.length);
				byte[] dataBuff = amfPacket.getData();
				int dpos = 0;
				dataBuff[dpos++] = (byte)0xAF;
				dataBuff[dpos++] = (byte)0x00;
				amfPacket.addDataEx(configData, 0, 2, configData.length);
			}
			
			return amfPacket;
			
		}
	
		/**
		 * Builds a frame AMFPacket from the read-ahead bytes for the sample, preceded by the same
		 * prefix directOutput writes: 5 bytes for video, audioExtraSize for audio, none for data.
		 * Returns null when there is no read-ahead packet or it is empty; errors are logged and
		 * also give null.
		 */
		protected AMFPacket getFramePacket(int[] chunkHeaderValues, long sample)
		{
			AMFPacket amfPacket = null;
			
			try {
				int dataType = chunkHeaderValues[0];
				
				int streamingLength = 0;
							
				H264ReadAheadPacket rap = getReadAheadPacket(dataType, sample);
				if (rap != null)
					streamingLength = (int)rap.getSize();
				if (streamingLength > 0)
				{
					int timeOffset = 5;
					if (dataType == 8)
						timeOffset = audioExtraSize;
					else if (dataType == 18 || dataType == 15)
						timeOffset = 0;

					amfPacket = new AMFPacket(chunkHeaderValues[0], 0, streamingLength+timeOffset);
					byte[] dataBuff = amfPacket.getData();
					
					dataBuff[0] = (byte)chunkHeaderValues[3];
					if (timeOffset > 1)
						dataBuff[1] = (byte)0x01;                                    
					
					if (timeOffset == 5) 
					{
						// The composition offset comes from the playback cursor, so this must run
						// before the cursor advances past the sample.
						int timeOffsetValue = cursor.getCTTSMillis();
						dataBuff[2] = (byte)((timeOffsetValue>>16) & 0xFF);
						dataBuff[3] = (byte)((timeOffsetValue>>8) & 0xFF);
						dataBuff[4] = (byte)(timeOffsetValue & 0xFF);
					}
					
					byte[] rawDataBuffer = null;
					int rawDataBufferOffset = 0;
					if (rap != null)
					{
						rawDataBuffer = rap.getBuffer();
						rawDataBufferOffset = rap.boffset;
					}
					amfPacket.addDataEx(rawDataBuffer, rawDataBufferOffset, timeOffset, streamingLength);
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.valueOf(-48 - -17, "") + e.toString());
				e.printStackTrace();
			}		
			
    		return amfPacket;
		}	
	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	/**
	 * Read at open and by every codec configuration lookup, so changing it while open makes those
	 * lookups use a different track than the cursor.
	 */
	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Returns 0 when no container is open.
	 */
	public int getTrackCountVideo()
	{
		int result = 0;
		if (container != null)
			result = container.getMoovAtom().getVideoTrackCount();
		return result;
	}

	public int getTrackCountAudio()
	{
		int result = 0;
		if (container != null)
			result = container.getMoovAtom().getAudioTrackCount();
		return result;
	}

	public int getTrackCountData()
	{
		int result = 0;
		if (container != null)
			result = container.getMoovAtom().getDataTrackCount();
		return result;
	}

	/**
	 * Returns an empty string when no container is open.
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String result = "";
		if (container != null)
			result = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return result;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String result = "";
		if (container != null)
			result = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return result;
	}

	/**
	 * Returns -1 when no container is open or no data track has that index.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long result = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null)
				result = trak.getTkhdAtom().getTrackId();
		}
		return result;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long result = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null)
				result = trak.getTkhdAtom().getTrackId();
		}
		return result;
	}
	
	/**
	 * Returns null when no container is open or no data track has that index.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak result = null;
		if (container != null)
		{
			result = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		return result;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak result = null;
		if (container != null)
		{
			result = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		return result;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak result = null;
		if (container != null)
		{
			result = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		return result;
	}


	public long getTrackVideoTrackId(int trackIndex)
	{
		long result = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				result = trak.getTkhdAtom().getTrackId();
		}
		return result;
	}

	/**
	 * Track width from the track header, or -1 when not open or the track is missing.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long result = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				result = trak.getTkhdAtom().getTrackWidth();
		}
		return result;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long result = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				result = trak.getTkhdAtom().getTrackHeight();
		}
		return result;
	}

	public String getTrackDataCharSet()
	{
		return this.trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Turns a data-track sample into a serialized AMF list, but only for tracks whose data track
	 * type is 2; other tracks give null. The list holds a name string and an info object with an
	 * empty string field, the track index and the language. A payload of at least two bytes starts
	 * with a two-byte text length, and the text is added only when that length is between 1 and
	 * dlength minus 2.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trak, byte[] data, int doffset, int dlength)
	{
		byte[] dataArray = null;
		AMFDataList dataList = null;
		
		QTAtomstbl stbl = trak==null?null:trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null && stbl.getDataTrackType() == 2)
		{
			dataList = new AMFDataList();
			
			AMFDataObj infoObj = new AMFDataObj();

			dataList.add(new AMFDataItem(FileChunk.valueOf(643 / 194, "")));
			dataList.add(infoObj);
			
			String language = trak.getLanguageStr();
			
			infoObj.put(FileChunk.valueOf(9 - 28, ""), new AMFDataItem(""));
			infoObj.put(Base64.insert("", 615 / 110), new AMFDataItem(trak.getTrackIndex()));
			infoObj.put(FileChunk.valueOf(25 - -51, ""), new AMFDataItem(language));

			if (dlength >= 2)
			{
				int size = 0;
				
				// get text size
				int tempSize = BufferUtils.byteArrayToInt(data, doffset, 2);
				size += 2;
				
				// make sure size is greater > 0 and valid
				if (tempSize > 0 && tempSize <= dlength-size)
				{
					String text = "";
					try
					{
						// A charset that cannot decode leaves the text empty, but the key is still
						// added.
						text = new String(data, doffset+size, tempSize, trackDataCharSet );
					}
					catch (Exception e)
					{
					}
					
					infoObj.put(Base64.insert("", 90 - 85), new AMFDataItem(text));
				}
			}
		}
		
		if (dataList != null)
			dataArray = dataList.serialize(0);
		
		return dataArray;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * Stores the key under its hex-encoded id, or under a default id when the key has none; a
	 * later key with the same id replaces the earlier one.
	 */
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo decryptKeyInfo)
	{
		String keyId = FileChunk.valueOf(23 - -13, "");
		byte[] keyIdVal = decryptKeyInfo.getKeyId();
		if (keyIdVal != null)
			keyId = BufferUtils.encodeHexString(keyIdVal);
		
		this.playReadyDecryptorKeys.put(keyId, decryptKeyInfo);
	}

	/**
	 * Reads sample info through the index reader at offset 0; requires an open container and
	 * returns null without a matching audio track.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo result = null;
    	QTAtommoov moov = container.getMoovAtom();
    	if (moov != null)
    	{
        	QTAtomtrak audioTrack = moov.getAudioTrack(trackIndex);
        	if (audioTrack != null)
        	{
            	result = audioTrack.getPlayReadySampleInfo(metaFileStream, 0);
        	}
    	}
		return result; 
	}

	/**
	 * Same as the audio lookup, for the video track at trackIndex.
	 */
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo result = null;
    	QTAtommoov moov = container.getMoovAtom();
    	if (moov != null)
    	{
        	QTAtomtrak videoTrack = moov.getVideoTrack(trackIndex);
        	if (videoTrack != null)
        	{
        		result = videoTrack.getPlayReadySampleInfo(metaFileStream, 0);
        	}
    	}
		return result; 
	}

	/**
	 * Returns the PlayReady information of the moov atom; requires an open container.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo() 
	{
		PlayReadyMediaInfo mediaInfo = null;
		if (container.getMoovAtom() != null)
			mediaInfo = container.getMoovAtom().getPlayReadyInfo();
		return mediaInfo;
	}
    
    static long unsetSample = -1;
}
