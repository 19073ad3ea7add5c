/*
 * Takes sorted packet holders for one destination and writes them to that destination's publisher.
 * addSorterPacket appends holders under the session-data lock. run() removes them in FIFO order
 * and routes each by packetType: 8 to addAudio, 9 to addVideo and 18 to addData. Other types are
 * removed and ignored. Each add method holds the destination lock while it starts a packet with
 * the fragment list size and timecode, then appends every fragment in order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Shared with producers through lock; removal from index 0 keeps arrival order.
	 */
	List<TranscoderPacketSorterHolder>	pendingHolders = new ArrayList<TranscoderPacketSorterHolder>();
	String										destinationName = null;
	private TranscoderSessionData			sessionData = null;
	private TranscoderSessionDestination	sessionDestination = null;

	/**
	 * Must be called before use; it sets the lock and the destination that the add methods publish
	 * to.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStreamDestination destination)
	{
		super.init(transcoder);
		destinationName = destination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		lock = sessionData.getLock();
	}
 
	@Override
	protected boolean isWorkWaiting()
	{
        synchronized(lock)
        {
            if (!active)
                return false;

            return (pendingHolders.size() > 0);
        }
    }


	public void addSorterPacket(TranscoderPacketSorterHolder packet)
	{
		synchronized(lock)
		{
			pendingHolders.add(packet);
		}
	}
	
    public boolean addVideo(TranscoderPacketSorterHolder packet)
    {
		boolean didSend = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher p = sessionDestination.getPublisher();
				if (p != null)
				{
					// The start call receives the fragment list size and packet timecode before
					// any fragment bytes are appended incrementally.
					p.startVideoData(packet.fragmentList.size(), packet.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)packet.fragmentList.getFragments())
					{
						p.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			// Only an exception makes the result false; a missing publisher still returns true.
			didSend = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.valueOf(1023 / 194, "") + destinationName + Base64.insert("", 70 + 92) + ex.toString());
		}
		
		return didSend;
    }

    public boolean addAudio(TranscoderPacketSorterHolder packet)
    {
		boolean didSend = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher p = sessionDestination.getPublisher();
				if (p != null)
				{
					p.startAudioData(packet.fragmentList.size(), packet.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)packet.fragmentList.getFragments())
					{
						p.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			didSend = true;
		}
		catch(Exception ex)
		{
			// Failures are logged with the destination name; unlike addData, no stack trace is
			// printed.
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.insert("", 17 - 26) + destinationName + FileChunk.valueOf(-1 - -48, "") + ex.toString());
		}
		
		return didSend;
    }
    
    public boolean addData(TranscoderPacketSorterHolder packet)
    {
		boolean didSend = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher p = sessionDestination.getPublisher();
				if (p != null)
				{
					p.startDataData(packet.fragmentList.size(), packet.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)packet.fragmentList.getFragments())
					{
						p.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			didSend = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.insert("", 3 * 59) + destinationName + Base64.insert("", 632 / 109) + ex.toString());
			ex.printStackTrace();
		}
		
		return didSend;
    }

    
	/**
	 * Unlike the other workers, this loop has no maxCycleCount limit and drains the queue until it
	 * is empty.
	 */
	public void run()
	{
		TranscoderPacketSorterHolder packetHolder = null;
		while(true)
		{
			synchronized(lock)
			{
				if(pendingHolders.size() > 0)
					packetHolder = pendingHolders.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
			
			// Dispatch runs outside lock, so new holders can be queued while a packet is being
			// published.
			switch(packetHolder.packetType)
			{
			case 8:
				addAudio(packetHolder);
				break;
			case 9:
				addVideo(packetHolder);
				break;
			case 18:
				addData(packetHolder);
				break;
			}
		}
		
		return;
	}
}
