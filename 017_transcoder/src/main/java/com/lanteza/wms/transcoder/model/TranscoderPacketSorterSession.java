/*
 * Buffers audio, video and data packets per named stream and releases them in packet-timecode
 * order once they have waited long enough. Callers record submit timecodes through the
 * add...SubmitTimecode methods, each of which maps a timecode to the wall-clock time it was
 * recorded. The add...Packet methods look up the nearest recorded timecode to give each packet a
 * submit time, then append the packet to its stream's list. Running as a thread, run calls flush
 * every flushInterval milliseconds until shutdown. flush drains packets whose submit time is older
 * than now minus bufferSize, merges them across all lists by lowest packet timecode, sends them
 * and then prompts the session's sort-adder workers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/********************************************************************
 * This class handles the sorting of packets based on one or more timecode maps
 *********************************************************************/
public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Upper bound on entries kept in each timecode map before the earliest-added ones are dropped.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	/**
	 * Milliseconds a packet must be past its submit time before flush releases it.
	 */
	public static final int DEFAULTBUFFERSIZE = 750;
	/**
	 * Milliseconds the run loop sleeps between flushes.
	 */
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	/**
	 * Maps a stream name to its packet lists; an entry is created on the first packet for that
	 * name and is never removed here.
	 */
	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();

	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	/**
	 * Guards sorterStreams, every packet list, running and addIndex; it is shared by the adding
	 * threads and the flush thread.
	 */
	protected Object lock = new Object();

	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Flush counter that is stamped on each added packet and incremented once per flush, so
	 * packets added between two flushes share a value.
	 */
	protected long addIndex = 0L;
	
	protected TranscoderSession transcoderSession = null;
	
	/********************************************************************
	 * This class is used as a timecode map between incoming and submit times
	 *********************************************************************/	
	class SorterTimecodeMap {
		/**
		 * Insertion order of the timecodes, used to evict the earliest-added one first, while the
		 * TreeMap below gives sorted lookups.
		 */
		List<Long> timecodes = new ArrayList<Long>();
		/**
		 * Timecode to the wall-clock milliseconds at which it was recorded.
		 */
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object mapLock = new Object();
		boolean debug = false;
		
		/**
		 * Records the current wall-clock time for the timecode, then trims the map to
		 * timcodeMapCount by removing entries in insertion order. With the default of 500, adding
		 * the 501st timecode evicts the first one.
		 */
		final void addTimecode(long timecode) {
			long now = System.currentTimeMillis();
			Long nowL = new Long(now);
			Long timecodeL = new Long(timecode);

			// Prints the timecode and its recorded time only when debug is set.
			if (debug)
				System.out.println(FileChunk.valueOf(9 + 89, "")+timecodeL.longValue()+Base64.insert("", 497 / 119)+nowL.longValue());
			
			synchronized(mapLock) {
				timecodes.add(timecodeL);
				timecodeMap.put(timecodeL, nowL);

				// A while loop rather than an if, so that lowering timcodeMapCount through the
				// setter shrinks the map on the next add.
				while (timecodeMap.size() > timcodeMapCount) {
					Long rTimecode = timecodes.remove(0);
					timecodeMap.remove(rTimecode);
				}
			}
		}
		
		/**
		 * Returns the recorded time of the exact timecode, otherwise that of the nearest key on
		 * either side, or -1 when the map is empty. Ties go to the lower key: with keys 100 and
		 * 200, a query of 150 gives equal distances, so the strict less-than picks 100; a query of
		 * 160 picks 200.
		 */
		final long findClosestTimecode(long timecode) {
			// find the submit time of the closest timecode in the map 
			long submitTimecode = -1L;
			Long submitL = null;
			Long timecodeL = new Long(timecode);
			synchronized(mapLock) {
				submitL = timecodeMap.get(timecodeL);
				if (submitL == null)
				{
					if (timecodeMap.size() > 0)
					{
						// tailMap holds keys at or above the query and headMap holds keys below
						// it; at least one is non-empty because the map is.
						SortedMap<Long, Long> subMap1 = timecodeMap.tailMap(timecodeL);
						SortedMap<Long, Long> subMap2 = timecodeMap.headMap(timecodeL);
						// The query is below every key, so the smallest key is used.
						if (subMap2.size() <= 0)
						{
							Long t = subMap1.firstKey();
							submitL = timecodeMap.get(t);
						}
						else if (subMap1.size() <= 0)
						{
							// The query is above every key, so the largest key is used.
							Long t = subMap2.lastKey();
							submitL = timecodeMap.get(t);
						}
						else 
						{
							Long t1 = subMap1.firstKey();
							Long t2 = subMap2.lastKey();
							if (Math.abs(timecode-t1.longValue()) < Math.abs(timecode-t2.longValue()))
								submitL = timecodeMap.get(t1);
							else
								submitL = timecodeMap.get(t2);
						}
					}
				}
			}
			
			if (submitL != null)
				submitTimecode = submitL.longValue();
			
			return submitTimecode;
		}	
	}
	
	/********************************************************************
	 * This class holds one packet list of a stream together with its packet type
	 *********************************************************************/
	class SorterListHolder
	{
		/**
		 * The same list object the SorterStream holds, not a copy, so removing from it in flush
		 * removes from the stream.
		 */
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		/**
		 * Type code set in flush: 8 for audio, 9 for video, 18 for data.
		 */
		int streamType = 0;
		
		public SorterListHolder(SorterStream stream, int streamType, LinkedList<TranscoderPacketSorterHolder> packets)
		{
			this.stream = stream;
			this.streamType = streamType;
			this.packets = packets;
		}
	}
	
	/********************************************************************
	 * This class holds two objects, a list holder and packet holder
	 *********************************************************************/
	class SorterItemHolder
	{
		/**
		 * Pairs a packet removed in flush with the list it came from.
		 */
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packetHolder = null;

		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packetHolder)
		{
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
	}

	/********************************************************************
	 * This class holds the audio, video and data packets of one stream
	 *********************************************************************/
	class SorterStream
	{
		/**
		 * Each list stays null until the first packet of that type arrives for the stream.
		 */
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String name = null;
		
		SorterStream(String name)
		{
			this.name = name;
		}
		
		/**
		 * Copies each non-null list into a new LinkedList holding the same holder objects, so the
		 * copy's lists are independent but the packets are shared.
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream stream = new SorterStream(name);
			if (audioPackets != null)
			{
				stream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				stream.audioPackets.addAll(audioPackets);
			}
			
			if (videoPackets != null)
			{
				stream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				stream.videoPackets.addAll(videoPackets);
			}

			if (dataPackets != null)
			{
				stream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				stream.dataPackets.addAll(dataPackets);
			}
						
			return stream;
		}
	}
	
	/********************************************************************
	 * Constructor
	 *********************************************************************/
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.debug = false;
	}
	
	/********************************************************************
	 * Shutdown
	 *********************************************************************/
	public void shutdown()
	{
		// Set under lock so the run loop sees it at its next check; the loop then exits after the
		// current flush or sleep.
		synchronized(lock)
		{
			running = false;
		}
	}

	/********************************************************************
	 * Record submit timecodes and add packets. A packet's submit time is
	 * taken from the closest recorded timecode of its type.
	 *********************************************************************/
	public void addVideoSubmitTimecode(long timecode)
	{
		videoTimecodeMap.addTimecode(timecode);
	}
	public void addAudioSubmitTimecode(long timecode)
	{
		audioTimecodeMap.addTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		dataTimecodeMap.addTimecode(timecode);
	}
	/**
	 * Gives the packet the wall-clock time of the nearest recorded video timecode, keeping its own
	 * submitTimecode if none is recorded, then appends it to the stream's video list. A submit
	 * time below the last queued packet's is raised to match, so each list stays non-decreasing in
	 * submit time and flush only needs to check list heads. Example: the last queued packet has
	 * 5000 and the lookup gives 4990, so 5000 is stored.
	 */
	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder sortHolder)
	{
		// The lookup runs outside lock because the map has its own lock.
		long submitTimecode = videoTimecodeMap.findClosestTimecode(sortHolder.packetTimecode);
				
		if (submitTimecode >= 0)
    		sortHolder.submitTimecode = submitTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.videoPackets == null)
			{
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			}
			
			if (sorterStream.videoPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastPacket = sorterStream.videoPackets.get(sorterStream.videoPackets.size()-1);
				if (sortHolder.submitTimecode < lastPacket.submitTimecode)
				{
					sortHolder.submitTimecode = lastPacket.submitTimecode;
				}
			}
			
			sortHolder.addIndex = addIndex;
			sorterStream.videoPackets.add(sortHolder);
		}
	}
	
	/**
	 * Same steps as addVideoPacket, using the audio timecode map and the audio list.
	 */
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder sortHolder)
	{
		long submitTimecode = audioTimecodeMap.findClosestTimecode(sortHolder.packetTimecode);
				
		if (submitTimecode >= 0)
    		sortHolder.submitTimecode = submitTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.audioPackets == null)
			{
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			}
			
			if (sorterStream.audioPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastPacket = sorterStream.audioPackets.get(sorterStream.audioPackets.size()-1);
				if (sortHolder.submitTimecode < lastPacket.submitTimecode)
				{
					sortHolder.submitTimecode = lastPacket.submitTimecode;
				}
			}
			
			sortHolder.addIndex = addIndex;
			sorterStream.audioPackets.add(sortHolder);
		}
	}
	
	/**
	 * Same steps as addVideoPacket, using the data timecode map and the data list.
	 */
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder sortHolder)
	{
		long submitTimecode = dataTimecodeMap.findClosestTimecode(sortHolder.packetTimecode);
				
		if (submitTimecode >= 0)
    		sortHolder.submitTimecode = submitTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.dataPackets == null)
			{
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			}
			
			if (sorterStream.dataPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastPacket = sorterStream.dataPackets.get(sorterStream.dataPackets.size()-1);
				if (sortHolder.submitTimecode < lastPacket.submitTimecode)
				{
					sortHolder.submitTimecode = lastPacket.submitTimecode;
				}
			}
			
			sortHolder.addIndex = addIndex;
			sorterStream.dataPackets.add(sortHolder);
		}
	}
	
	/********************************************************************
	 * Getters and setters
	 *********************************************************************/
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	/**
	 * Applies to all three maps, which read this field on each add.
	 */
	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}
	
	/********************************************************************
	 * This method sends all packets whose submit time has passed, ordered by packet timecode
	 *********************************************************************/
	public void flush()
	{
		// Cutoff for due packets: with bufferSize 750 and a current time of 10000, packets with a
		// submit time below 9250 are due.
		long currentTimecode = System.currentTimeMillis() - bufferSize;
		
		long index = -1L;
		// collect the packet lists of all streams
		LinkedList<SorterListHolder> listHolders = new LinkedList<SorterListHolder>();
		// Snapshots the list references of every stream under lock, so lists created after this
		// point wait for the next flush; it also advances addIndex once per flush.
		synchronized(lock)
		{
			Collection<SorterStream> sorterStreamCol = sorterStreams.values();
			for(SorterStream sorterStream : sorterStreamCol)
			{
				if (sorterStream.dataPackets != null)
				{
					listHolders.add(new SorterListHolder(sorterStream, 18, sorterStream.dataPackets));
				}

				if (sorterStream.audioPackets != null)
				{
					listHolders.add(new SorterListHolder(sorterStream, 8, sorterStream.audioPackets));
				}
				
				if (sorterStream.videoPackets != null)
				{
					listHolders.add(new SorterListHolder(sorterStream, 9, sorterStream.videoPackets));
				}
			}
			index = addIndex;
			addIndex++;
		}
		
		// no blocks to flush
		if (listHolders.size() <= 0)
			return;
		
		LinkedList<SorterItemHolder> itemHolders = new LinkedList<SorterItemHolder>();

		// Each pass stops unless some list head is due, then removes the heads of every list
		// sharing the lowest packet timecode. A head that is not yet due still goes first if its
		// timecode is lowest. Example: with audio head t=40 due and video head t=33 not due, the
		// video packet is taken first, and the next pass checks again.
		while(true)
		{
			boolean haveExpiredEntries = false;
			synchronized(lock)
			{
				for(SorterListHolder listHolder : listHolders)
				{
					if (listHolder.packets.size() > 0)
					{
						TranscoderPacketSorterHolder sortHolder = listHolder.packets.peek();
						if (sortHolder.submitTimecode < currentTimecode)
						{
							haveExpiredEntries = true;
							break;
						}
					}
				}
			}

			if (!haveExpiredEntries)
				break;

			long lowestPacketTimecode = -1L;
			LinkedList<SorterListHolder> lowestPacketHolders = new LinkedList<SorterListHolder>();
			synchronized(lock)
			{
				for(SorterListHolder listHolder : listHolders)
				{
					if (listHolder.packets.size() <= 0)
						continue;

					TranscoderPacketSorterHolder sortHolder = listHolder.packets.peek();
					// -1 means no lowest value has been found yet; a new lower timecode discards
					// the earlier ties.
					if (lowestPacketTimecode < 0 || sortHolder.packetTimecode < lowestPacketTimecode)
					{
						lowestPacketTimecode = sortHolder.packetTimecode;
						lowestPacketHolders.clear();
					}
					
					// Collects every list whose head equals the lowest, including the one just
					// set.
					if (sortHolder.packetTimecode == lowestPacketTimecode)
					{
						lowestPacketHolders.add(listHolder);
					}
				}
			}
			
			// No list has a head left, so the merge ends.
			if (lowestPacketHolders.size() <= 0)
				break;
			
			// Tied heads are taken in listHolders order, which puts a stream's data before its
			// audio before its video.
			synchronized(lock)
			{
				for(SorterListHolder listHolder : lowestPacketHolders)
				{
					TranscoderPacketSorterHolder sortHolder = listHolder.packets.remove();
					SorterItemHolder itemHolder = new SorterItemHolder(listHolder, sortHolder);
					itemHolders.add(itemHolder);
				}
				lowestPacketHolders.clear();
			}
		}

		// send the expired packets to the packet receiver
		if (itemHolders.size() > 0)
		{
			// Packets are sent outside the lock, in the merged order built above.
			for(SorterItemHolder itemHolder : itemHolders)
			{
				itemHolder.packetHolder.send();
			}
			
			// Workers are prompted only when at least one packet was sent.
			for(TranscoderWorkerSortAdder worker : transcoderSession.getSortAdderWorkers())
			{
				worker.runIfNeeded();
			}
		}
	}
	
	/**
	 * Flushes, checks running, sleeps, then checks again; an exception from flush is logged with
	 * the sorter name and the loop continues.
	 */
	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				flush();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(FileChunk.valueOf(44 + 115, "")+sorterName+FileChunk.valueOf(379 / 121, "")+e.toString());
			}
			
			synchronized(lock)
			{
				if (!running)
					break;
			}

			// Any exception from the sleep is swallowed, so an interrupt only cuts the wait short
			// and shutdown is what ends the loop.
			try{Thread.currentThread().sleep(flushInterval);}catch(Exception e){}
	
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
	}
}
