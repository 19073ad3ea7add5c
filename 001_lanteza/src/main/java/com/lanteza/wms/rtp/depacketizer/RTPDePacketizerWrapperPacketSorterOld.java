/*
 * Holds incoming RTP packets in a map ordered by extended sequence number. A background thread
 * hands them to a wrapped depacketizer once their media time, plus a fixed delay, falls behind a
 * clock that maps wall time onto the stream's timeline. handleRTPPacket converts each RTP
 * timestamp to milliseconds, starts that clock and the sender thread on the first packet, and
 * queues the packet. PacketSender polls the map, releases due packets one at a time under the
 * stream lock, and restarts the clock when the head packet drifts too far. RTCP packets and
 * lifecycle calls go straight to the wrapped depacketizer, so setDePacketizer must come before any
 * of them.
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
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	// if set this adds an offset to the time stamp received from the publisher
	public static long debugTSOffset = 0;
	
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.insert("",11*27) + offset);
		debugTSOffset = offset;
	}
	
	
	/**
	 * One queued packet; bytes refers to the array as the caller passed it, with no copy made
	 * here.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	/**
	 * Polls packetMap every sleepInterval ms; running and quitRequested are guarded by this thread
	 * object's monitor, while lastSeq is touched only by this thread.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			while(true)
			{
				try
				{
					while(true)
					{
						long currentTime = System.currentTimeMillis();
						// Example: startTimecode 10000 with 300 ms of wall time elapsed gives
						// adjCurrentTime 10300.
						long adjCurrentTime = startTimecode+(currentTime - startTimeMillis);
						boolean streamPlaybackReset = false;
						String resetTrackInfo = null;
						
						// deliver every packet that is due at this reference time
						while(true)
						{
							PacketItem item = null;
							synchronized(packetMap)
							{
								if (packetMap.size() != 0)
								{
									long firstSequence = packetMap.firstKey();
									PacketItem first = packetMap.get(firstSequence);
									
									long modifiedTimeCode = first.adjTimecode + delay;
									long diff = Math.abs(modifiedTimeCode-adjCurrentTime);
									// With the defaults the limit is 2000 + 500 = 2500 ms either
									// way; a head at 14000 against 10300 (modified 14500, diff
									// 4200) resets the clock instead of being delivered, and
									// nothing goes out in that pass.
									if (diff > maxDrift+delay)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.insert("",122-50) + logPrefix + first.rtpTrack.getTrackId() + Base64.insert("",-39-55) + diff);

										// restart the reference time at this packet
										streamPlaybackReset = true;
										startTimeMillis = System.currentTimeMillis();
										startTimecode = first.adjTimecode + delay;
										resetTrackInfo = first.rtpTrack.getTrackId();
									}	
									else if (first.adjTimecode + delay < adjCurrentTime)
									{
										item = first;
										packetMap.remove(firstSequence);
									}
								}
							}
							
							if (item == null)
								break;
							
							// Delivery runs outside the packetMap lock, so handleRTPPacket can
							// keep queuing while the wrapped depacketizer works.
							item.rtpTrack.getRTPStream().touch();
							synchronized(item.rtpTrack.getRTPStream().getStreamLock())
							{
								packetizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
								
								// lastSeq spans every track fed through this wrapper; a gap is
								// only logged, after the packet has already been delivered.
								if (checkSequence)
								{
									if (lastSeq != -1)
									{
										if (item.seq != lastSeq+1)
										{
											WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("",410/108) + logPrefix + item.rtpTrack.getTrackId() + Base64.insert("",-47-10) + lastSeq + Base64.insert("",-20-3) + item.seq);
										}
									}
									lastSeq = item.seq;
								}
								
							}
							
							// Checked after each delivered packet, so a quit takes effect without
							// draining the backlog.
							synchronized(this)
							{
								if (!quitRequested)
									continue;
								running = false;
							}
							break;
						}
						
						// Keys are copied first so the map is not iterated while entries are
						// removed.
						if (streamPlaybackReset)
						{
							// drop the packets that are still too far from the new reference time
							int dropped = 0;
							List removeKey = new ArrayList();
							synchronized(packetMap)
							{
								removeKey.addAll(packetMap.keySet());
							}
							
							// Recomputed against the new start, still using currentTime taken
							// before the reset.
							adjCurrentTime = startTimecode+(currentTime - startTimeMillis);
								
							Iterator keys =  removeKey.iterator();
							
							while(keys.hasNext()) {
								Long key = (Long)keys.next();
								PacketItem item = packetMap.get(key);
								if (item == null)
									continue;
								
								long modifiedTimeCode = item.adjTimecode + delay;
								if (Math.abs(modifiedTimeCode-adjCurrentTime) < maxDrift+delay)
									continue;

								synchronized(packetMap)
								{
									packetMap.remove(key);
									dropped++;
								}
							}
							
							if (dropped > 0)
							{
								int remaining = 0;
								synchronized(packetMap)
								{
									remaining = packetMap.size();
								}
								WMSLoggerFactory.getLogger(null).warn(Base64.insert("",355/65) + logPrefix + resetTrackInfo + FileChunk.valueOf(545/101,"") + dropped + FileChunk.valueOf(13*31,"") + remaining);
							}
						}
					
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}					
						// Quit is checked on both sides of the sleep, so shutdown ends the thread
						// within about one sleepInterval.
						sleep(sleepInterval);
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch (Exception e) 
				{
					// The exception is logged and the outer loop resumes polling with the same
					// clock and map.
					WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(33*3,"") + logPrefix + FileChunk.valueOf(31*35,"") + e.toString());
					e.printStackTrace();
				}
			}
		}
	};
	
	private IRTPDePacketizer packetizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender sender = null;
	/**
	 * Keyed by the extended sequence from RTPSequence, so firstKey is the lowest sequence; a
	 * repeated sequence replaces the earlier entry.
	 */
	private SortedMap<Long,PacketItem> packetMap = new TreeMap<Long,PacketItem>();
	/**
	 * Both stay -1 until the first RTP packet; startTimecode is media time in ms, and the sender
	 * moves both on a drift reset.
	 */
	private long startTimeMillis = -1;
	private long startTimecode = -1;
	
	/**
	 * Hold time, poll period and allowed drift, all in milliseconds; init may replace them from
	 * properties.
	 */
	private int delay = 500;
	private int sleepInterval = 10;
	private int maxDrift = 2000;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	private String logPrefix = "";
	private boolean prefixPending = true;
	
	/**
	 * Returns the wrapped depacketizer's properties, not the local copy that init reads.
	 */
	public WMSProperties getProperties()
	{
		return packetizer.getProperties();
	}
	
	/**
	 * Returns the duration of packets in the packetMap in milliseconds.
	 * 
	 * @return the duration, or -1 if the map is empty
	 */
	public long getPacketMapDuration()
	{
		// Lowest and highest sequence entries at 1000 and 1500 give 500; a single entry gives 0.
		long duration = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem first = packetMap.get(packetMap.firstKey());
				PacketItem last = packetMap.get(packetMap.lastKey());
				duration = last.adjTimecode - first.adjTimecode;
			}
		}
		return duration;
	}
	
	public void setDePacketizer(IRTPDePacketizer rtpDePacketizer)
	{
		packetizer = rtpDePacketizer;
	}
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return packetizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		packetizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}
			
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Runs first so that sequence.longValue() below refers to this packet.
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		
		// grab time stamp
		long packetTimeCode = BufferUtils.byteArrayToLong(bytes,offset + 4, 4);
		packetTimeCode += debugTSOffset;
		long adjTimecode = Math.round(packetTimeCode * 1000.0 / rtpTrack.getTimescale());

		// Retried on every packet until both the stream and its application instance exist.
		if (prefixPending)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					logPrefix = appInstance.getContextStr()+""+stream.getStreamName();
					prefixPending = false;
				}
			}
		}
		
		// initialize the reference time
		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			startTimecode = adjTimecode;
			
			// Starts once per instance, since startTimeMillis is never set back to -1; as a daemon
			// it does not keep the JVM alive.
			sender = new PacketSender();
			sender.setDaemon(true);
			sender.setName(FileChunk.valueOf(4-61,""));
			sender.start();
		}
		
		PacketItem item = new PacketItem();
		item.socketAddr = socketAddr;
		item.rtpTrack = rtpTrack;
		item.bytes = bytes;
		item.offset = offset;
		item.len = len;
		item.adjTimecode = adjTimecode;
		item.seq = sequence.longValue();

		synchronized(packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), item);
		}				
	}
	/**
	 * Overrides come from the copy filled by setProperties, so that call must come first; each
	 * current value is the fallback.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		packetizer.init(rtpContext, rtpDePacketizerItem);
		
		delay = properties.getPropertyInt(FileChunk.valueOf(-40-(-34),""),delay);
		sleepInterval = properties.getPropertyInt(FileChunk.valueOf(-33-(-49),""),sleepInterval);
		maxDrift = properties.getPropertyInt(FileChunk.valueOf(91+83,""),maxDrift);
		checkSequence = properties.getPropertyBoolean(Base64.insert("",787/179),checkSequence);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("",92+29) + delay);
		WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(5*39,"") + sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("",17+7) + checkSequence);
	}
	public void setProperties(WMSProperties props)
	{
		packetizer.setProperties(props);
		properties.putAll(props);
	}
	/**
	 * Only asks the sender to stop; it exits at its next quit check and leaves any queued packets
	 * undelivered.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		packetizer.shutdown(rtpTrack);
		
		if (sender != null)
			sender.quit();
		
		sender = null;
	}
	public void startup(RTPTrack rtpTrack)
	{
		packetizer.startup(rtpTrack);
	}
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return packetizer.getReceiverReportHandler();
	}
}
