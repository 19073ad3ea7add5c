/*
 * Sits in front of another depacketizer and reorders RTP packets by sequence number before passing
 * them on. handleRTPPacket runs on the receiving thread: it stamps each packet with its arrival
 * time and stores it under a shared lock, both in arrival order and keyed by sequence. A daemon
 * PacketSender thread wakes every sleepIntervalMs and releases packets that have waited
 * jitterDelayMs, lowest expected sequence first. It also records sequence gaps as lost for
 * lostPacketTimeoutMs, so that packets arriving late for those numbers are discarded. Most other
 * methods forward to the wrapped depacketizer, so setDePacketizer must be called first.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
    private IRTPDePacketizer dePacketizer = null;
    private WMSProperties properties = new WMSProperties();

    /**
     * How long a packet is held after arrival before it can be released, which gives late packets
     * time to fill in the order.
     */
    private int jitterDelayMs = 500;
    private int sleepIntervalMs = 10;
    /**
     * Lifetime of a lost-sequence marker; init sets it to three times jitterDelayMs unless a
     * property overrides it, so the default is 1500 ms.
     */
    private int lostPacketTimeoutMs = -1;
    /**
     * Caps the lost markers recorded for one gap, which keeps a huge sequence jump from filling
     * the lost maps.
     */
    private int maxLostPerGap = 30;
    private boolean logLostPackets = false;
    
    private String contextStr = "";
    private boolean needContext = true;

    private PacketSender packetSender = null;
    private Object lock = new Object();    
    /**
     * Packets in arrival order; its head decides when the next release is due.
     */
    private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
    /**
     * The same packets keyed by 16-bit sequence number; release order comes from this map.
     */
    private SortedMap<Integer, SortedRTPPacket> packetsBySeq = new TreeMap<Integer, SortedRTPPacket>();
    /**
     * Lost markers in creation order, so the expired ones can be removed from the front.
     */
    private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
    /**
     * Lookup for lost markers; a packet whose sequence is present here was already skipped and is
     * discarded when it arrives.
     */
    private SortedMap<Integer, LostPacket> lostBySeq = new TreeMap<Integer, LostPacket>();

    private boolean warnPending = true;
    
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	/**
	 * Settings are copied into this wrapper's own properties, which init reads, so this must be
	 * called before init.
	 */
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDepacketizerItem);
		
        jitterDelayMs = properties.getPropertyInt(Base64.insert("", 14 + 120), jitterDelayMs);
        sleepIntervalMs = properties.getPropertyInt(FileChunk.valueOf(77 - 64, ""), sleepIntervalMs);
        logLostPackets = properties.getPropertyBoolean(FileChunk.valueOf(127 - 53, ""), logLostPackets);
        
        // The timeout default is computed after jitterDelayMs is read, so it follows a configured
        // jitter delay unless set explicitly.
        lostPacketTimeoutMs = jitterDelayMs*3;
        lostPacketTimeoutMs = properties.getPropertyInt(Base64.insert("", 190 / 39), lostPacketTimeoutMs);
        maxLostPerGap = properties.getPropertyInt(FileChunk.valueOf(32 + 88, ""), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 377 / 88)+jitterDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 41 * 13)+sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(27 - -23, "")+logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}
    
    public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
    {
    	dePacketizer.handleRTCPPacket(address, track, data, offset, length);
    }
    
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		long packetTime = System.currentTimeMillis();
		
		// Packets whose first byte is 0x47 skip sorting and go straight to the wrapped
		// depacketizer. The warning is logged only once.
		if (data[offset] == 0x47)
		{
			dePacketizer.handleRTPPacket(address, track, data, offset, length);
			if (warnPending)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.valueOf(-64 - -51, "") + contextStr + "" + track.getTrackId() + FileChunk.valueOf(-58 - -34, ""));
				warnPending = false;
			}
			return;
		}
		
		
		// The context string is looked up until an application instance is found. The sender
		// thread is started on the first packet that reaches this block.
		if (needContext == true)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					contextStr = appInstance.getContextStr()+""+stream.getStreamName();
					needContext = false;
				}
			}
			
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.insert("", 45 - 1));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sortedRTPPacket = new SortedRTPPacket();

		// Bytes 2 and 3 of the RTP header hold the 16-bit sequence number.
		int sequence = BufferUtils.byteArrayToInt(data, offset + 2, 2);
		sortedRTPPacket.seqNum = sequence;
		sortedRTPPacket.address = address;
		sortedRTPPacket.track = track;
		// The packet keeps a reference to the caller's array, not a copy, until the sender thread
		// passes it on.
		sortedRTPPacket.data = data;
		sortedRTPPacket.offset = offset;
		sortedRTPPacket.length = length;
		sortedRTPPacket.arrivalTime = packetTime;
		
		Integer sequenceObj = new Integer(sequence);
		
		synchronized(lock)
		{
			// Removing the lost marker and skipping the add drops a packet that arrived after its
			// number was given up. A sequence number already waiting in the map is dropped as a
			// duplicate.
			LostPacket lostPacket = lostBySeq.remove(sequenceObj);
			if (lostPacket == null && !packetsBySeq.containsKey(sequenceObj))
			{
				packetQueue.add(sortedRTPPacket);
				packetsBySeq.put(sequenceObj, sortedRTPPacket);
			}
		}
	}	
	
	class SortedRTPPacket 
	{ 
		int seqNum = 0; 
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0; 
		int length = 0;
		long arrivalTime = 0; 
	};
	
	class LostPacket
	{
		int seqNum = 0;
		long expireTime = 0;
		
		public LostPacket(int seqNum, long expireTime)
		{
			this.seqNum = seqNum;
			this.expireTime = expireTime;
		}
	};
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		
		/**
		 * Next expected sequence number, or -1 before the first release; it wraps at 65536.
		 */
		private int lastSeq = -1;
		
		public PacketSender()
		{
		}
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			List <String> loggingList = new ArrayList<String>();
			List <SortedRTPPacket> sortedList = new ArrayList<SortedRTPPacket>();
			
			while(true)
			{
				try
				{
					long checkTime = System.currentTimeMillis();
					// A packet is released once its arrival time is at least jitterDelayMs in the
					// past. Lost markers created at least lostPacketTimeoutMs ago expire.
					long sendTime = checkTime - jitterDelayMs;
					long expireTime = checkTime - lostPacketTimeoutMs;
					
					synchronized(lock)
					{
						// start the pass at the expected sequence, or at the lowest one if none follow
						SortedMap<Integer, SortedRTPPacket> passMap = null;
						// Sequences at or above the expected one are taken first. If none exist,
						// the search falls back to the whole map so that sequence numbers past a
						// wrap can be found.
						if(lastSeq < 0)
							passMap = packetsBySeq;
						else
						{
							passMap = packetsBySeq.tailMap(lastSeq);
							if (passMap.size() <= 0)
								passMap = packetsBySeq;
						}
						
						if(lostQueue.size() > 0)
						{
							// check and remove timed out lost packets
							while (lostQueue.size() > 0)
							{
								if (lostQueue.peek().expireTime <= expireTime)
								{
									LostPacket lostPacket = lostQueue.remove();
									lostBySeq.remove(new Integer(lostPacket.seqNum));
								}
								else
									break;
							}
						}						
						
						while(packetQueue.size() > 0)
						{
							// ready to send?
							if (packetQueue.peek().arrivalTime <= sendTime && passMap.size() > 0)
							{
								// we should be able to get a packet from the map since the queue has one
								SortedRTPPacket sendPacket = passMap.remove(passMap.firstKey());
								// The packet class does not override equals, so this removes the
								// same object from the queue by a linear scan.
								packetQueue.remove(sendPacket);
								sortedList.add(sendPacket);
								
								if (lastSeq < 0)
									lastSeq = sendPacket.seqNum;
								else
								{
									// detected lost packets
									if (lastSeq != sendPacket.seqNum)
									{
										if(logLostPackets)
										{
											// add to list to print after loop
											loggingList.add(Base64.insert("", 35 + 17) + contextStr + "" + sendPacket.track.getTrackId() + Base64.insert("", 13 * 33) + lastSeq + FileChunk.valueOf(25 * 27, "") + sendPacket.seqNum);
										}
										
										// add to the lost packet queue
										int lostSeq = lastSeq;
										int lostCnt = 0;
										do
										{
											LostPacket newLostPacket = new LostPacket(lostSeq, checkTime);
											lostBySeq.put(new Integer(lostSeq), newLostPacket);
											lostQueue.add(newLostPacket);
											lostSeq = (lostSeq + 1) % 0x10000;
											lostCnt++;
										} while(lostSeq != sendPacket.seqNum && lostCnt <= maxLostPerGap);
									}
								}
								
								lastSeq = (sendPacket.seqNum + 1) % 0x10000;
								
								// After 65535 the expected value wraps to 0, so passMap is
								// rebuilt. The old tail view starts above 0 and would miss the
								// wrapped numbers.
								if (lastSeq == 0)
									passMap = packetsBySeq.tailMap(lastSeq);
							}
							else
								break;
						}
					}
					
					// Packets are passed on and logs are written outside the lock, so
					// handleRTPPacket can keep queueing during downstream work.
					if(sortedList.size() > 0)
					{
						for(SortedRTPPacket sortedPacket : sortedList)
							dePacketizer.handleRTPPacket(sortedPacket.address, sortedPacket.track, sortedPacket.data, sortedPacket.offset, sortedPacket.length);
						sortedList.clear();
					}
					
					if(loggingList.size() > 0)
					{
						for(String loggingStr : loggingList)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(loggingStr);
						loggingList.clear();
					}
					
					// quit is checked both before and after the sleep, so shutdown takes effect
					// within one pass.
					synchronized (this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}						
					}
					
					sleep(sleepIntervalMs);
					
					synchronized (this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}						
					}
				}
				catch(Exception e) 
				{
			        // Any failure drops the packets collected for this pass, but the loop keeps
			        // running.
			        WMSLoggerFactory.getLogger(null).error(Base64.insert("", 1614 / 243)+contextStr+FileChunk.valueOf(327 / 81, "") + e.toString());
					e.printStackTrace();
					sortedList.clear();
					continue; 
				}
			}
			
		}
	}
}
