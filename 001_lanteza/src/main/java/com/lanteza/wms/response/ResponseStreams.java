/*
 * Keeps the set of a client's streams that have media to send. On output, each stream's player
 * writes to the client's output stream using the client's audio, video and data chunk state for
 * that stream. The bytes and packets it sent are then added to both the client's and the stream's
 * counters.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The play streams of a client that have media to send: on output each stream's player
 * writes its audio, video and data packets as RTMP chunks on the client's chunk slots.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			// A stream is listed only once, however often it is added.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	/**
	 * @return the number of bytes written
	 */
	public int output(OutputStream os, Client client)
	{
		List<IMediaStream> pending = null;
		synchronized (streams)
		{
			// The list is copied under the lock so that play runs unlocked and other threads can
			// add streams meanwhile.
			pending = new ArrayList<IMediaStream>(streams);
		}

		int ret = 0;
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			try
			{
				// bytes and packets of: audio [0][1], video [2][3], data [4][5]
				long[] packetStats = new long[6];
				ret += player.play(os, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), packetStats);

				long bytes = packetStats[0] + packetStats[2] + packetStats[4];
				long packets = packetStats[1] + packetStats[3] + packetStats[5];
				// The counters change only when at least one packet went out.
				if (packets > 0)
				{
					client.incrementMediaOutBytes(bytes, packets);
					stream.incrementMediaOutBytes(bytes, packets);
				}
			}
			catch (Exception e)
			{
				// A failing stream is logged and skipped, and the remaining streams still play.
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output[" + client.getClientId() + "]: " + e.toString());
			}
		}
		return ret;
	}
}
