/*
 * Queues pass-through data packets and onMetadata updates for one destination and sends them from
 * a worker thread. The add methods append a holder to pendingFrames under the session-data lock
 * and call runIfNeeded. run() then removes the holders one at a time in arrival order and sends
 * each one outside the lock. A data packet goes to the session's packet sorter when one exists,
 * wrapped as a type-18 holder for the sort-adder worker. Otherwise it goes straight to the
 * destination's publisher. init must run first, because it sets the lock, sessionDestination and
 * sortAdderWorker that every other method relies on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String													name = null;
	private TranscoderStreamDestinationData	destinationData = null;
	private TranscoderSessionData						sessionData = null;
	private TranscoderSessionDestination		sessionDestination = null;

	private long		lastTimecode = -1;

	/**
	 * FIFO of frames waiting to be sent; every read and write happens while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean					passThrough = true;
	private ITranscoderWorkerSorterSender sortAdderWorker = null;
	
	/**
	 * The lock is taken from the session data, so this worker shares it with every other worker
	 * that uses the same session data.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(transcoder);
		name = destinationData.getDestination().getName();
		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(name);
		this.sortAdderWorker = this.transcodingSession.getSortAdderWorker(name);
		lock = this.sessionData.getLock();
		passThrough = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
        synchronized(lock)
        {
        	pendingFrames.add(new TranscoderEncodeFrameHolder(onMetadataPacket, timecode, isSetDataFrame));
        	runIfNeeded();
        }
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket onMetadataPacket)
	{
        synchronized(lock)
        {
        	pendingFrames.add(new TranscoderEncodeFrameHolder(onMetadataPacket));
        	runIfNeeded();
        }
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		// Packets that FLVUtils identifies as onMetadata are silently ignored by this method and
		// never queued.
		if(FLVUtils.isOnMetadataPacket(packet) == false)
		{
	        synchronized(lock)
	        {
	        	pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
	        	runIfNeeded();
	        }
        }
	}
    
	@Override
	protected boolean isWorkWaiting()
	{
        synchronized(lock)
        {
            if (!active)
                return false;
            return pendingFrames.size() > 0;
        }
    }

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

    /**
     * Returns false and logs with the destination name if updateOnMetadata throws; it returns true
     * otherwise.
     */
    public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
    {
		boolean result = false;
		try
		{
	    	sessionDestination.updateOnMetadata(onMetadataPacket, timecode, isSetDataFrame);
			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(5 * 59, "") + name + FileChunk.valueOf(680 / 147, "") + ex.toString());
			ex.printStackTrace();
		}
		
    	return result;
    }
    

    public boolean sendPassThroughPacket(AMFPacket packet)
    {
		boolean didSend = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// Type 18 is the value the sort-adder's run() sends to addData, so the sorted
				// packet is later written as data.
				TranscoderPacketSorterHolder sorterPacket = new TranscoderPacketSorterHolder(sortAdderWorker, 18, packet.getAbsTimecode());
				sorterPacket.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(name, sorterPacket);
			}
			else
			{
				// Without a sorter, the packet is written directly while holding the destination
				// lock; if there is no publisher it is dropped, but didSend is still true.
				synchronized(sessionDestination.getLock())
				{
					Publisher p = sessionDestination.getPublisher();
					if (p != null)
						p.addDataData(packet.getData(), 0,
								packet.getSize(), packet.getAbsTimecode());
				}
			}
			didSend = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(-45 - -32, "") + name + Base64.insert("", -6 + 47) + ex.toString());
			ex.printStackTrace();
		}
		
		return didSend;
    }

	public void run()
	{
		int frameCount = 0;

		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder pendingFrame = null;

				synchronized(lock)
				{
					boolean doExit = false;
					// One run handles at most maxCycleCount + 1 frames; with maxCycleCount 3,
					// frameCount goes 0→4 and the fifth check fails. On exit, isRunning is cleared
					// before runIfNeeded so leftover frames can start a new run.
					if (active == true && frameCount <= maxCycleCount)
					{
						if (pendingFrames.size() > 0)
						{
							pendingFrame = pendingFrames.remove(0);
							frameCount++;
						}
						else
							doExit = true;
					}
					else
						doExit = true;
					
					if (doExit)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// Sending happens after the lock is released, so callers adding frames are not
				// blocked while a frame is published.
				if (pendingFrame.packet != null)
					sendPassThroughPacket(pendingFrame.packet);
				
				if (pendingFrame.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(pendingFrame.onMetadataPacket, pendingFrame.timecode, pendingFrame.isSetDataFrame);
				
				// Called after every frame, including plain data packets.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", -31 - 5) + e.toString());
				e.printStackTrace();
			}
		}
		
		return;
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}
