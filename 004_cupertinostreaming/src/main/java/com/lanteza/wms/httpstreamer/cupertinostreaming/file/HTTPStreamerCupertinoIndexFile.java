/*
 * Serves a stored media file as an indexed, chunked stream with optional encryption. init builds a
 * disconnected stream and reads key settings, with application-instance properties overriding
 * application-context ones. open obtains a media reader that implements IMediaReaderCupertino.
 * indexFile has that reader build the index items and then attaches encryption info to each item.
 * fillChunk has the reader fill and optionally encrypt one chunk. The lock field guards the shared
 * reader, so close cannot clear it while indexFile or fillChunk is using it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory's reader implements IMediaReaderCupertino; while
	 * it is null, indexFile and fillChunk skip the reader entirely.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private Object lock = new Object();

	private String keyUrlPrefix = null;
	private String keyFileName = null;
	
	/**
	 * Header and footer frame sets are kept in two pairs, one for regular requests and one for
	 * audio requests; fillChunk and getID3Bitrate choose a pair by the same flag.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * When true, keys are obtained through the module callback
	 * onHTTPCupertinoEncryptionKeyVODChunk: mode 1 for the whole file, mode 2 per indexed item and
	 * mode 3 per filled chunk.
	 */
	private boolean encryptionEnabled = false;

	private String requestUri = null;

	/**
	 * Order matters here: the start notification, then the encryptor is built from the item's
	 * info, then the reader fills under the lock, then whole-chunk encryption runs, then the
	 * encryptor is closed and the end notification fires. An item with no encInfo is filled
	 * without an encryptor.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk cpc, boolean isAudioReq)
	{			
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, cpc, isAudioReq);
		
		ID3Frames id3FramesHeader = isAudioReq ? id3FramesHeaderAudio : this.id3FramesHeader;
		ID3Frames id3FramesFooter = isAudioReq ? id3FramesFooterAudio : this.id3FramesFooter;

		
		CupertinoEncInfo encInfo = item.getEncInfo();
		if(encInfo != null)
		{
			// The callback receives the item's encInfo before the encryptor is created from it, so
			// any change it makes applies to this chunk.
			if(encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession,this,encInfo,cpc.getChunkIndex(),3);
		}		
		
		ICupertinoEncryptor encryptor = encInfo==null?null:CupertinoEncryptorFactory.createEncryptor(encInfo);
		if(encInfo != null)
			encryptor.init(encInfo,cpc.getChunkIndex(),cpc.getStreamMode());
			
		
		synchronized (lock)
		{
			// If open failed or close already ran, the chunk is left unfilled, but both listener
			// notifications still fire.
			if (this.mediaReader != null)
				this.mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext, this, item, cpc, isAudioReq,
						id3FramesHeader, id3FramesFooter, encryptor);
		}

		// Chunk-level encryption runs only after the reader has written the whole chunk.
		if(encryptor!= null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(cpc,encryptor);		

		if(encryptor != null)
			encryptor.close();
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, cpc, isAudioReq);

	}

	/**
	 * Each setting is read first from the context and then from the instance, passing the current
	 * value as the default. For example, if the context enables encryption and the instance does
	 * not define the key, it stays enabled.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestFilePath, String requestStreamExt,
			String streamName, long chunkDurationTarget, long chunkDurationMax)
	{
		super.init(appContext, httpStreamerSession, requestFilePath, requestStreamExt, streamName, chunkDurationTarget, chunkDurationMax);

		MediaStreamMap streams = appInstance.getStreams();

		// A disconnected stream with empty properties gives the reader a stream object to work
		// with.
		this.stream = new MediaStreamDisconnected();
		((MediaStreamDisconnected) this.stream).init(streams, 0, new WMSProperties());
		this.stream.setName(streamName, null, requestStreamExt, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(httpStreamerSession);	
		
		// Kept so indexFile can URL-encode it into the key URL.
		requestUri = requestFilePath;
		
		WMSProperties appInstanceProps = appInstance.getProperties();
		WMSProperties appContextProps = appContext.getProperties();

		keyUrlPrefix = appContextProps.getPropertyStr(FileChunk.valueOf(43 * 27, ""), keyUrlPrefix);
		keyUrlPrefix = appInstanceProps.getPropertyStr(FileChunk.valueOf(19 * 25, ""), keyUrlPrefix);

		keyFileName = appContextProps.getPropertyStr(Base64.insert("", 1157 / 220), keyFileName);
		keyFileName = appInstanceProps.getPropertyStr(FileChunk.valueOf(31 * 7, ""), keyFileName);

		encryptionEnabled = appContextProps.getPropertyBoolean(FileChunk.valueOf(759 / 131, ""), encryptionEnabled);
		encryptionEnabled = appInstanceProps.getPropertyBoolean(FileChunk.valueOf(86 + 92, ""), encryptionEnabled);
	}

	
	/**
	 * Expects open to have run first; the reader fills items here, and those items are then walked
	 * by the loop below.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized (lock)
		{
			if (this.mediaReader != null)
				this.mediaReader.indexFile(this);
		}
		
		
		// Used only in the log lines below.
		String streamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		if (encryptionEnabled)
		{
				// File-level key request (mode 1, chunk -1); the result is adopted only if the
				// callback makes it valid.
				CupertinoEncInfo encInfo = new CupertinoEncInfo();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpStreamerSession, this, encInfo, -1L, 1);

				if(encInfo.isValid())
				{				
					encInfo.setEncMethodIfNotSet();
					this.encInfo = encInfo;			
				}
		}
		else if(this.keyUrlPrefix != null)
		{
			// With a key URL prefix, the key comes from the virtual host's streamer context; if
			// none exists, encInfo is left as it was.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				if(httpStreamerSession!=null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino) httpStreamerSession, encKey);
	
				String urlPrefix = this.keyUrlPrefix;
				if (!urlPrefix.endsWith(""))
					urlPrefix += "";
				String encKeyUrl = urlPrefix + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(requestUri) + Base64.insert("", 115 + 4);

				// The hex form of the key, the raw bytes and the built URL make up the info, which
				// is flagged internal.
				this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
		{
			// Otherwise a utility lookup by stream name supplies the info, which may leave
			// encryption off.
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}

		if(this.encInfo != null)
		{			
			// only the tail of the key is logged
			if(this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 35 - -42) + streamKey + FileChunk.valueOf(97 + 65, "") + this.encInfo.getEncKey().substring(28) + Base64.insert("", 837 / 131) + this.encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 15 + 66) + streamKey + FileChunk.valueOf(391 / 69, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}	
		

		
		// chunkIndex is incremented before each callback, so the first item is reported as chunk
		// 1.
		long chunkIndex = 0;
		// prevEncInfo carries forward, so items share one info object until the callback supplies
		// a different valid one. For example, a new key returned only at chunk 4 means items 1–3
		// get the file info and items 4 onward get the new one.
		CupertinoEncInfo prevEncInfo = this.encInfo;
		
		Iterator<IHTTPStreamerCupertinoIndexItem> iterator = items.iterator();

		while (iterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem IHTTPStreamerCupertinoIndexItem = iterator.next();
			
			if (encryptionEnabled)
			{
					// The callback gets a clone of the file-level info, or a fresh one when there
					// is none, rather than the shared file-level object.
					CupertinoEncInfo encInfo2 = this.encInfo==null?new CupertinoEncInfo():this.encInfo.clone();
					chunkIndex++;
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpStreamerSession, this, encInfo2, chunkIndex, 2);
					if(encInfo2.isValid() && !encInfo2.equals(prevEncInfo))
					{	
						encInfo2.setEncMethodIfNotSet();
						prevEncInfo = encInfo2;						
					}	
			}

			// With encryption disabled, every item simply receives this.encInfo, which may be
			// null.
			IHTTPStreamerCupertinoIndexItem.setEncInfo(prevEncInfo);
		}
	}

	/**
	 * The base class closes first; then the reader is closed and cleared under the lock, and any
	 * exception is logged rather than thrown.
	 */
	@Override
	public void close()
	{
		super.close();

		try
		{
			synchronized (this.lock)
			{
				if (this.mediaReader != null)
					this.mediaReader.close();
				this.mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.insert("", 54 + 28)+e.toString());
		}
	}

	/**
	 * The reader extension is the stream extension with a suffix appended; the reader is
	 * initialised and opened against the instance's storage path.
	 */
	@Override
	public void open()
	{
		super.open();

		synchronized (this.lock)
		{
			if (this.mediaReader != null)
				this.close();
			this.mediaReader = null;
		}

		try
		{
			String readerStreamExt = this.streamExt + FileChunk.valueOf(120 + 112, "");


			IMediaReader mediaReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost()
					.getMediaReaders(), readerStreamExt);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();

				mediaReader.init(appInstance, this.stream, readerStreamExt, streamStoragePath, this.streamName);
				mediaReader.open(streamStoragePath, this.streamName);

				// A reader without the Cupertino interface cannot fill chunks, so it is closed and
				// an error is logged, leaving mediaReader null.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized (this.lock)
					{
						this.mediaReader = (IMediaReaderCupertino) mediaReader;
					}
				}
				else
				{
					mediaReader.close();

					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(
							FileChunk.valueOf(79 + 67, "") + this.streamExt + "" + this.streamName);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while creating or opening the reader is only logged, leaving mediaReader
			// null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.valueOf(19 * 15, "")+e.toString());
		}
	}

	/**
	 * Estimates the added rate from the selected header and footer sizes: bytes × 8 × 1000 /
	 * target. With a 100-byte header, an empty footer and a target of 10000, that is 80 + 0 = 80.
	 * Each term truncates on its own, and a target of zero or less returns 0 rather than dividing
	 * by zero.
	 */
	@Override
	public int getID3Bitrate(boolean isAudio)
	{
		int id3Bitrate = 0;
		ID3Frames id3FramesHeader = isAudio ? id3FramesHeaderAudio : this.id3FramesHeader;
		ID3Frames id3FramesFooter = isAudio ? id3FramesFooterAudio : this.id3FramesFooter;

		if(chunkDurationTarget>0)
		{
			id3Bitrate += id3FramesHeader.getSize() * 8L * 1000L / chunkDurationTarget;
			id3Bitrate += id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget;
		}
		return id3Bitrate;
	}

	

	/**
	 * These getters return the live frame sets that fillChunk passes to the reader, so edits
	 * affect later chunks.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}

}
