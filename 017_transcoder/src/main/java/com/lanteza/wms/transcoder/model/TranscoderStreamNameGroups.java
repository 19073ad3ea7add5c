/*
 * Keeps a registry of stream name groups keyed by name and gets each one sent to the transcoder
 * once it reports ready. A single lock object guards the map and is handed to every group added,
 * so the groups and this registry share one monitor. init initializes every group and sends the
 * ready ones at once. The rest go to a daemon DelayStart thread, which polls until each is sent, a
 * timeout passes after the transcoding session turns stable, or shutdown clears its running flag.
 * Accessors copy the map under the lock so callers can iterate without holding it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Passed to each group through setLock in addNameGroup, so group code synchronizing on it
	 * excludes registry updates too.
	 */
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;
	
	/**
	 * Background poller over the groups that were not ready at init; it stops when the list
	 * empties, the timeout expires or running turns false.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		/**
		 * Pause between polls, in milliseconds.
		 */
		int sleepInterval = 75;
		/**
		 * Default of 5000 ms, replaced in init by the transcoder's configured delay-start timeout.
		 */
		long timeout = 5 * 1000L;
		LiveStreamTranscoder transcoder = null;
		
		boolean running = true;
		
		@Override
		public void run()
		{
			// Time at which the session first looked stable; -1 means not yet, and once set it is
			// never reset.
			long stable = -1;
			
			do
			{
				long curTime = System.currentTimeMillis();
				
				if (stable < 0)
				{
					TranscoderSession transcodingSession = transcoder.getTranscodingSession();
					if (transcodingSession != null)
					{
						// Stable means both audio and video have more than 2 packets processed, or
						// either one has more than 15, so an audio-only stream with 16 audio
						// packets also counts.
						if (transcodingSession.getMediaPacketsAudioProcessed() > 2 && transcodingSession.getMediaPacketsVideoProcessed() > 2)
							stable = curTime;
						else if (transcodingSession.getMediaPacketsAudioProcessed() > 15 || transcodingSession.getMediaPacketsVideoProcessed() > 15)
							stable = curTime;
					}
				}
				
				// Iterates a copy because the loop removes sent groups from the list it would
				// otherwise be walking.
				List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();
				tmpGroups.addAll(groups);
				
				for (TranscoderStreamNameGroup group : tmpGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					group.checkRediness(rediness);
					
					// A group is sent when ready, or, after the timeout has run since stability,
					// if it at least has a bitrate; with timeout 5000 and stable at 1000, such a
					// group is sent at 6001 or later.
					if (rediness.isReady() || (stable >= 0L && curTime - stable > timeout && rediness.hasBitrate()))
					{
						group.send(transcoder);
						groups.remove(group);
					}
					
					if (!running)
						break;
				}
				
				// Past the timeout, groups still pending are only logged with their readiness and
				// the thread exits without sending them.
				if (stable >= 0L && (curTime - stable) > timeout)
				{
					for (TranscoderStreamNameGroup group : groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", -20 - 62) + transcoder.getContextStr() + Base64.insert("", 31 * 35) + group.getName() + FileChunk.valueOf(15 * 31, "") + rediness + "");
					}
					
					break;
				}
	
				if (groups.size() <= 0)
					break;
				if (!running)
					break;
				
				try
				{
					Thread.currentThread().sleep(sleepInterval);
				}
				catch (Exception e)
				{
				}
				
				if (!running)
					break;
			}
			while (true);
			
			// Clears the outer reference once the loop ends.
			delayStart = null;
		}

	}
	
	public TranscoderStreamNameGroups()
	{
	}

	/**
	 * Groups must be added before this call; groups with no members are initialized but neither
	 * sent nor queued.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized (lock)
		{
			// Snapshot under the lock so group init and send run without holding it.
			tmpGroups.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> send = new ArrayList<TranscoderStreamNameGroup>();
		
		for (TranscoderStreamNameGroup streamNameGroup : tmpGroups)
		{
			streamNameGroup.init(transcoder, transcoderStream);
			
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			streamNameGroup.checkRediness(rediness);
			
			if (streamNameGroup.getMemberCount() > 0)
			{
				if (rediness.isReady())
					streamNameGroup.send(transcoder);
				else
					send.add(streamNameGroup);
			}
		}
		
		// No thread is started when every group was sent or skipped.
		if (send.size() <= 0)
			return;
		
		delayStart = new DelayStart();
		delayStart.setName(FileChunk.valueOf(-49 - 5, "")+transcoder.getContextStr()+"");
		// Daemon, so a poller still waiting does not keep the JVM alive.
		delayStart.setDaemon(true);
		delayStart.groups = send;
		delayStart.timeout = transcoder.getStreamNameGroupDelayStartTimeout();
		delayStart.transcoder = transcoder;
		
		delayStart.start();
		
	}
	
	/**
	 * Only signals the poller to stop and does not wait for it, so it may finish its current step;
	 * every group is then shut down outside the lock.
	 */
	public void shutdown(LiveStreamTranscoder transcoder)
	{
		if (delayStart!=null)
			delayStart.running = false;
		
		delayStart = null;
		
		List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized (lock)
		{
			tmpGroups.addAll(members.values());
		}
		
		for (TranscoderStreamNameGroup streamNameGroup : tmpGroups)
		{
			streamNameGroup.shutdown(transcoder);
		}
	}

	/**
	 * A group with the same name replaces the earlier one.
	 */
	public void addNameGroup(TranscoderStreamNameGroup ng)
	{
		
		synchronized (lock)
		{
			members.put(ng.getName(), ng);
			ng.setLock(lock);
		}
	}

	/**
	 * Removes by the group's name, so a different object registered under that name is removed
	 * too; returns null when none matched.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup ng)
	{
		TranscoderStreamNameGroup group = null;
		synchronized (lock)
		{
			group = members.remove(ng.getName());
		}

		return group;
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup group = null;
		synchronized (lock)
		{
			group = members.remove(name);
		}

		return group;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup group = null;
		synchronized (lock)
		{
			group = members.get(name);
		}

		return group;
	}

	/**
	 * Returns a copy; later changes to the registry do not show in it.
	 */
	public Set<String> getNameGroupNames()
	{
		Set<String> rnames = new HashSet<String>();
		
		synchronized (lock)
		{
			rnames.addAll(members.keySet());
		}

		return rnames;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> rgroups = new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized (lock)
		{
			rgroups.addAll(members.values());
		}

		return rgroups;
	}

}
