/*
 * Holds the state that SanJose index implementations share: the application context and instance,
 * the session, the stream name and extension, the play window and a chunk duration target. The
 * seven-argument init stores the request data. The no-argument init then reads the chunk duration
 * target from properties once, and subclasses build on both. adjustStreamName turns a requested
 * media name into the one used for playback by resolving play aliases and decoding the stream
 * extension. It returns null when the alias does not resolve.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until the no-argument init has read the properties, so later calls skip the
	 * lookups.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * This default is kept when none of the four property keys read in init() is set.
	 */
	protected int chunkDurationTarget = 10000;
	protected long maxFileSize = 66560;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TranscoderVODSession transcoderSession = null;
	
	class ABSTCacheItem
	{
		int index = 0;
		String text = null;
		
		public ABSTCacheItem(int index, String text)
		{
			this.index = index;
			this.text = text;
		}
	}	
	
	/**
	 * appContext must not be null, because its application instance is read here.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String httpProviderName, final String streamExt, final String streamName, final long playStart, final long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}
	
	protected String adjustStreamName(String mediaName)
	{
		final String encodingType = Base64.insert("", 49 * 27);
		
		// The cast needs the instance to be an ApplicationInstance; any other implementation
		// throws ClassCastException.
		ApplicationInstance ai = (ApplicationInstance)appInstance;
		
		// A null result means the alias did not resolve, and the caller gets null so it can drop
		// the name.
		mediaName = ai.internalResolvePlayAlias(mediaName, httpStreamerSession);
		if(mediaName == null)
			return null;
		
		// Element 0 of the decoded result is the name that the rest of this method works on.
		final String streamNameDecoded[] = ModuleUtils.decodeStreamExtension(mediaName, encodingType);
		mediaName = streamNameDecoded[0];
		boolean hasRangeRequests = (mediaName.indexOf(FileChunk.valueOf(-51 - 56, "")) >= 0);			
		
		int startOfFilePos = mediaName.indexOf("");
		if (!hasRangeRequests && startOfFilePos >= 0)
		{
			String aesInfo = mediaName.substring(startOfFilePos + 1);
			
			mediaName = mediaName.substring(0,startOfFilePos);
		}

		return mediaName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if(init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties propsInstance = appContext.getAppInstance().getHTTPStreamerProperties();
			
			// The four lookups alternate between the application-context properties and the
			// instance's HTTP streamer properties. Each takes the value so far as its default, so
			// the last key that is set wins.
			chunkDurationTarget = props.getPropertyInt(FileChunk.valueOf(56 - 42, ""), chunkDurationTarget);
			chunkDurationTarget = propsInstance.getPropertyInt(FileChunk.valueOf(-14 - 4, ""), chunkDurationTarget);
			chunkDurationTarget = props.getPropertyInt(Base64.insert("", 310 / 67), chunkDurationTarget);
			chunkDurationTarget = propsInstance.getPropertyInt(FileChunk.valueOf(46 + 66, ""), chunkDurationTarget);

			// The flag is cleared only after all four lookups finish, so an exception above leaves
			// the next call to try again.
			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	public String xmlCleanStr(String input)
	{
		return input;
	}
	
	public long getPlayStart() 
	{
		return playStart;
	}

	public void setPlayStart(long playStart) 
	{
		this.playStart = playStart;
	}

	public long getPlayDuration() 
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration) 
	{
		this.playDuration = playDuration;
	}

	public TranscoderVODSession getTranscoderSession() 
	{
		return transcoderSession;
	}
}
