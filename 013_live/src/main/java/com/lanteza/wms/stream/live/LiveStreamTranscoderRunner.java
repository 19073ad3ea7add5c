/*
 * Queues packets, metadata, timecode resets, close and shutdown as tasks that visit every
 * transcoder in the map, so each transcoder sees them in the order they were called. There is no
 * started list here: a transcoder gets no start call, and resetTimecodes reaches all of them.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the packets and metadata of a live stream to its transcoders.
 */
public class LiveStreamTranscoderRunner extends LiveStreamRunnerBase
{
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
	}

	public void handlePacket(final AMFPacket packet)
	{
		queue(new Runnable()
		{
			public void run()
			{
				for(ILiveStreamTranscoder transcoder : liveStreamTranscoders.values())
					transcoder.handlePacket(stream, packet);
			}
		});
	}

	/**
	 * The timecode and the drop flag are captured in final variables, so the queued task passes
	 * the values given to this call.
	 */
	public void handleOnMetadata(final AMFPacket packet, final long timecode, final boolean dropPacket)
	{
		queue(new Runnable()
		{
			public void run()
			{
				for(ILiveStreamTranscoder transcoder : liveStreamTranscoders.values())
					transcoder.handleOnMetadata(stream, packet, timecode, dropPacket);
			}
		});
	}

	public void resetTimecodes()
	{
		queue(new Runnable()
		{
			public void run()
			{
				for(ILiveStreamTranscoder transcoder : liveStreamTranscoders.values())
					transcoder.resetStream(stream);
			}
		});
	}

	/**
	 * Close is queued like the rest, so it reaches each transcoder only after the packets queued
	 * before it.
	 */
	public void close()
	{
		queue(new Runnable()
		{
			public void run()
			{
				for(ILiveStreamTranscoder transcoder : liveStreamTranscoders.values())
					transcoder.close(stream);
			}
		});
	}

	public void shutdown()
	{
		queue(new Runnable()
		{
			public void run()
			{
				for(ILiveStreamTranscoder transcoder : liveStreamTranscoders.values())
					transcoder.shutdown(stream);
			}
		});
	}
}
