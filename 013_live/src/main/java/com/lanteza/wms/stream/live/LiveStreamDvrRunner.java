/*
 * Queues each packet as one task that passes it to every recorder in the map, skipping null
 * entries. The started list makes a recorder's startStream run once before its first packet;
 * resetTimecodes removes the recorder from that list, so the next packet starts it again. Because
 * the base class runs one task at a time, the list is touched by only one thread at a time.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its DVR recorders.
 */
public class LiveStreamDvrRunner extends LiveStreamRunnerBase
{
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();
	private List<ILiveStreamDvrRecorder> started = new ArrayList<ILiveStreamDvrRecorder>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		this.liveStreamDvrs = liveStreamDvrs;
	}

	public void handlePacket(final AMFPacket packet)
	{
		queue(new Runnable()
		{
			public void run()
			{
				for(ILiveStreamDvrRecorder recorder : liveStreamDvrs.values())
				{
					if (recorder == null)
						continue;
					if (!started.contains(recorder))
					{
						started.add(recorder);
						recorder.startStream(stream);
					}
					recorder.handlePacket(stream, packet);
				}
			}
		});
	}

	public void resetTimecodes()
	{
		queue(new Runnable()
		{
			public void run()
			{
				for(ILiveStreamDvrRecorder recorder : liveStreamDvrs.values())
				{
					// resetStream goes only to recorders that were started.
					if (recorder != null && started.remove(recorder))
						recorder.resetStream(stream);
				}
			}
		});
	}
}
