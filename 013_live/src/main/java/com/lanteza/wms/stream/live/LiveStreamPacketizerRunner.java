/*
 * Queues each packet as a task that passes it to every packetizer in the map, with the base class
 * running the tasks one at a time. As with the DVR runner, a started list gives each packetizer
 * one startStream before its first packet, and resetTimecodes clears that mark.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its packetizers. A packetizer named in the map without an
 * instance is looked up (and created) through the stream map when the first packet comes.
 */
public class LiveStreamPacketizerRunner extends LiveStreamRunnerBase
{
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	private List<ILiveStreamPacketizer> started = new ArrayList<ILiveStreamPacketizer>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		this.liveStreamPacketizers = liveStreamPacketizers;
	}

	public void handlePacket(final AMFPacket packet)
	{
		queue(new Runnable()
		{
			public void run()
			{
				for(String name : liveStreamPacketizers.keySet())
				{
					ILiveStreamPacketizer packetizer = liveStreamPacketizers.get(name);
					if (packetizer == null)
					{
						// The true flag asks the stream map to create the packetizer; if the
						// lookup still returns null, the packet is skipped for this name and the
						// lookup repeats on the next packet.
						packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, true);
						if (packetizer == null)
							continue;
						// This replaces the null value of a key already in the map, so the key set
						// being iterated does not change.
						liveStreamPacketizers.put(name, packetizer);
					}

					if (!started.contains(packetizer))
					{
						started.add(packetizer);
						packetizer.startStream(stream);
					}
					packetizer.handlePacket(stream, packet);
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
				for(ILiveStreamPacketizer packetizer : liveStreamPacketizers.values())
				{
					// Entries that are still null were never looked up or started, so they are
					// skipped.
					if (packetizer != null && started.remove(packetizer))
						packetizer.resetStream(stream);
				}
			}
		});
	}
}
