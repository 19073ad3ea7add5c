/*
 * Watches a stream's list of play packets through repeated monitor() calls and reduces what it
 * sees to one health state code. Each call reads only the packets added since the last call, found
 * by sequence number. It checks the gap between consecutive timecodes of audio, video and data
 * packets against positive and negative tolerances, and compares the latest video and audio
 * timecodes against a sync tolerance. It then checks start and inactivity timeouts against
 * wall-clock time and stores any error found, or marks the stream healthy once packets appear.
 * Tracking state, counters and settings share the lock that getLock returns; reset puts everything
 * back to not-started.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set to true by init when the class logger has debug enabled, and never cleared there; while
	 * true, every monitor call logs a one-line summary of that call.
	 */
	public boolean debugLog = false;
	
	/**
	 * Codes 0 to 14 are stored in healthState; only HEALTHY and NOTSTARTED are not errors, and
	 * monitor stores any other code it picks as is, so healthStateToName must stay in step with
	 * this list.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	/**
	 * Guards the tracking fields, counters, tolerance settings and stream reference; getLock
	 * exposes it so outside code can hold it across several calls.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;

	/**
	 * Changed only by monitor and reset.
	 */
	protected int healthState = MediaStreamMonitor.MONITORSTATE_NOTSTARTED;

	/**
	 * -1 means no packet has been read yet, which makes the next monitor call scan the whole
	 * packet list from index 0.
	 */
	protected long lastSeq = -1L;
	/**
	 * The TC fields hold the absolute timecode of the last packet of each kind, or -1 if none; the
	 * RT fields hold the wall-clock time of the monitor call that last saw that kind.
	 */
	protected long lastVideoTC = -1L;
	protected long lastAudioTC = -1L;
	protected long lastDataTC = -1L;
	protected long lastVideoRT = -1L;
	protected long lastAudioRT = -1L;
	protected long lastDataRT = -1L;
	protected long lastNewPacketsRT = -1L;

	/**
	 * Wall-clock time of the first monitor call since construction or reset; all startup timeouts
	 * are measured from it, not from when packets first appeared.
	 */
	protected long firstMonitorTC = -1L;
	protected long lastMonitorTC = -1L;
	protected boolean isStreamStarted = false;
	
	/**
	 * Cumulative across calls and cleared only by reset; they count every out-of-tolerance packet,
	 * even when the matching enable flag is off.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Millisecond limits compared with differences of System.currentTimeMillis; a value of zero or
	 * less turns that check off, so the video and audio timeouts start out disabled.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * A gap is the current packet's timecode minus the previous one of the same kind: above the
	 * positive limit, for example 3500 > 3000, or below the negative one, for example -600 < -500,
	 * it is flagged.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Maximum allowed absolute difference, in timecode units, between the latest video and latest
	 * audio timecodes.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * Stores the stream without taking the lock, so it is meant to run before monitoring starts.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);

		if (logger.isDebugEnabled())
			this.debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Clears the stream without the lock; later monitor calls then see no packets and run only the
	 * timeout checks.
	 */
	public void close()
	{
		stream = null;
	}

	/**
	 * Clears only the last-seen positions, not the counters, start flag or firstMonitorTC, so that
	 * monitor can restart its scan without losing the health history.
	 */
	private final void resetTrackingState()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs the stream context, then under the lock returns every tracking value and counter to its
	 * starting state; tolerance and timeout settings and the stream itself are kept.
	 */
	public void reset()
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
		
		logger.info(Base64.insert("", 42 - -25)+getStreamContext()+"");
		
		synchronized(lock)
		{
			healthState = MediaStreamMonitor.MONITORSTATE_NOTSTARTED;
			resetTrackingState();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Reads the stream without taking the lock and falls back to a fixed text when it is null.
	 */
	private final String getStreamContext()
	{
		return stream == null?Base64.insert("", 217 / 41):stream.getContextStr();
	}
	
	/**
	 * Meant to be called periodically; each call scans new packets, updates counters, and may
	 * change healthState, all inside one hold of the lock.
	 */
	public void monitor()
	{
		long curTC = System.currentTimeMillis();
		long elapsedTime = 0;		
		// The first call, and the first call after reset, report an elapsed time of 0.
		if (lastMonitorTC > 0)
		{
			elapsedTime = curTC-lastMonitorTC;
		}
		lastMonitorTC = curTC;
		if (firstMonitorTC < 0)
			firstMonitorTC = curTC;
		
		long firstSeq = -1;
		long lastChkSeq = -1;

		try
		{
			int packetCount = 0;
			
			boolean isAVSyncOutOfTolerance = false;
			long tagTC;

			boolean hasPackets = false;
			boolean hasNewPackets = false;

			boolean isVideoPosOutOfTolerance = false;
			boolean isAudioPosOutofTolerance = false;
			boolean isDataPosOutofTolerance = false;
			boolean isVideoNegOutOfTolerance = false;
			boolean isAudioNegOutofTolerance = false;
			boolean isDataNegOutofTolerance = false;
			
			long deltaVAudioTC = 0;
			long deltaVVideoTC = 0;
			long deltaVDataTC = 0;
			
			int audioPacketCount = 0;
			int videoPacketCount = 0;
			int dataPacketCount = 0;

			// Scanning and state evaluation share one hold of the lock so setters and reset cannot
			// change tolerances or tracking values partway through a pass.
			synchronized(lock)
			{
				if (stream != null)
				{
					List<AMFPacket> sharedObjectList = stream.getPlayPackets();
		
					if (sharedObjectList != null)
					{
						int s = sharedObjectList.size();
						if (s > 0)
						{
							hasPackets = true;
							
							AMFPacket activePacket = sharedObjectList.get(s-1);
							// Assumes sequence numbers rise by one per list entry. Example: size
							// 10, last seq 105, lastSeq 100 gives 10 - (105 - 100) = 5, so entries
							// 5 to 9 (seqs 101 to 105) are new. If lastSeq already equals the last
							// seq, fromIndex equals s and the loop reads nothing.
							int fromIndex = lastSeq<0?0:(int)(s-(activePacket.getSeq()-lastSeq));
							if (fromIndex < 0)
							{
								// more new packets than the list holds: start tracking over
								fromIndex = 0;
								// Clearing the last timecodes keeps the first packet after the
								// jump from being compared with a stale one, so that gap raises no
								// tolerance flag.
								resetTrackingState();
							}
							for(int i=fromIndex; i<s; i++)
							{
								activePacket = sharedObjectList.get(i);
								lastSeq = activePacket.getSeq();
								packetCount++;
								
								int chkPacketType = activePacket.getType();
								tagTC = activePacket.getAbsTimecode();
								
								// firstSeq and lastChkSeq only feed the debug log line.
								if (firstSeq < 0)
									firstSeq = lastSeq;
								
								lastChkSeq = lastSeq;
			
								switch(chkPacketType) 
								{
						        	// Type 8 is tracked as audio. With lastAudioTC 1000 and tagTC
						        	// 4500 the gap is 3500, above the default 3000, so the
						        	// positive flag is set; only the last bad gap of a call is
						        	// kept in deltaVAudioTC.
						        	case 8:

						        		if (lastAudioTC >= 0)
						        		{
										    if (tagTC-lastAudioTC > streamMonitorAudioTCPosTolerance)
											{
												isAudioPosOutofTolerance = true;
												deltaVAudioTC = tagTC-lastAudioTC;
												audioOutOfToleranceCount++;
											}
										    else if (tagTC-lastAudioTC < streamMonitorAudioTCNegTolerance)
											{
												isAudioNegOutofTolerance = true;
												deltaVAudioTC = tagTC-lastAudioTC;
												audioOutOfToleranceCount++;
											}
						        		}

						        		// Updated even after a bad gap, so the next gap is
						        		// measured from this packet rather than from the last good
						        		// one.
						        		lastAudioTC = tagTC;
						        		lastAudioRT = curTC;
								    	audioPacketCount++;
								    	break;	
								        	
						        	// Type 9 is tracked as video, with the same gap rules and its
						        	// own tolerances.
						        	case 9:
						        		
						        		if (lastVideoTC >= 0)
						        		{
										    if (tagTC-lastVideoTC > streamMonitorVideoTCPosTolerance)
											{
												isVideoPosOutOfTolerance = true;
												deltaVVideoTC = tagTC-lastVideoTC;
												videoOutOfToleranceCount++;
											}
										    else if (tagTC-lastVideoTC < streamMonitorVideoTCNegTolerance)
											{
												isVideoNegOutOfTolerance = true;
												deltaVVideoTC = tagTC-lastVideoTC;
												videoOutOfToleranceCount++;
											}
						        		}
						        		
						        		lastVideoTC = tagTC;
						        		lastVideoRT = curTC;
								    	videoPacketCount++;
								    	break;	
								    
						        	// Types 15 and 18 share the data tracking, so a gap between
						        	// one of each is checked too.
						        	case 15:
						        	case 18:

						        		if (lastDataTC >= 0)
						        		{
										    if (tagTC-lastDataTC > streamMonitorDataTCPosTolerance)
											{
												isDataPosOutofTolerance = true;
												deltaVDataTC = tagTC-lastDataTC;
									    		dataOutOfToleranceCount++;
											}
										    else if (tagTC-lastDataTC < streamMonitorDataTCNegTolerance)
											{
												isDataNegOutofTolerance = true;
												deltaVDataTC = tagTC-lastDataTC;
												dataOutOfToleranceCount++;
											}
						        		}

						        		lastDataTC = tagTC;
						        		lastDataRT = curTC;
								    	dataPacketCount++;
								    	break;	
									
								    // Other types still advance lastSeq and packetCount, so they
								    // count as new packets for the stream timeout but are never
								    // checked.
								    default:
								    	break;
								}
								
								// Runs after each audio or video packet once both kinds have been
								// seen. Example: video 10000, audio 8000 gives 2000 > 1500, and
								// the counter rises again on every such packet while the drift
								// lasts.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if ((chkPacketType == 9 || chkPacketType == 8))
									{
										if (Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											isAVSyncOutOfTolerance = true;
								    		avSyncOutOfToleranceCount++;
										}
									}
								}
															
							}
							
							// hasPackets is true whenever the list is non-empty, while this is
							// true only if the loop read at least one entry.
							hasNewPackets = packetCount>0?true:false;
						}
					}
				}

				// check the state
				int errState = -1;
	
				// The stream counts as started the first time the list is non-empty; until then,
				// once more than the start timeout has passed since firstMonitorTC, the startup
				// timeout state is set.
				if (!isStreamStarted)
				{
					if (hasPackets)
					{
						isStreamStarted = true;
					}
					else if (curTC - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
					{
						errState = MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}
				
				// Checks run in priority order and each later group runs only if no error was
				// found yet: stream timeout, then video start or activity, then audio, then
				// tolerance flags.
				if (isStreamStarted && errState < 0)
				{
					// Receiving any new packet refreshes the activity time; otherwise the stream
					// timeout fires once that time is older than the limit.
					if (hasNewPackets)
					{
						lastNewPacketsRT = curTC;
					}
					else if (curTC - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
					{
						errState = MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT;
					}
					
					if (errState < 0)
					{
						// Before any video is seen the video start timeout applies, measured from
						// the first monitor call; after that, the video timeout applies only on
						// calls that read no video packet.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && curTC - firstMonitorTC > streamMonitorVideoStartTimeout)
							{
								errState = MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT;
							}
						}
						else
						{
							if (videoPacketCount <= 0 && streamMonitorVideoTimeout > 0 && curTC - lastVideoRT > streamMonitorVideoTimeout)
							{
								errState = MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT;
							}
						}
						
						if (errState < 0)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && curTC - firstMonitorTC > streamMonitorAudioStartTimeout)
								{
									errState = MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								}
							}
							else
							{
								if (audioPacketCount <= 0 && streamMonitorAudioTimeout > 0 && curTC - lastAudioRT > streamMonitorAudioTimeout)
								{
									errState = MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT;
								}
							}
								
							// These checks are not chained with else, so when several enabled
							// kinds are flagged the last one wins: AV sync over data over audio
							// over video; disabled kinds are ignored.
							if (errState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (isVideoNegOutOfTolerance)
										errState = MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (isVideoPosOutOfTolerance)
										errState = MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (isAudioNegOutofTolerance)
										errState = MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (isAudioPosOutofTolerance)
										errState = MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (isDataNegOutofTolerance)
										errState = MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (isDataPosOutofTolerance)
										errState = MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (isAVSyncOutOfTolerance)
										errState = MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
				
				// A call with no error moves the state to HEALTHY only from NOTSTARTED, so an
				// earlier error state stays on later clean calls until reset or another error
				// replaces it.
				if (errState >= 0)
				{
					healthState = errState;
				}
				else if (healthState == MediaStreamMonitor.MONITORSTATE_NOTSTARTED && isStreamStarted)
				{
					healthState = MediaStreamMonitor.MONITORSTATE_HEALTHY;
				}
	
				// Built only when debugLog is set, so normal calls do no string work.
				if (debugLog)
				{
			        StringBuffer sb = new StringBuffer();
			            
			        sb.append(FileChunk.valueOf(658 / 98, "")+getStreamContext()+FileChunk.valueOf(586 / 120, ""));
			        sb.append(FileChunk.valueOf(24 - -23, "") +elapsedTime);	        
			        sb.append(FileChunk.valueOf(3 + 115, "")+firstSeq + "" + lastChkSeq + "" + lastSeq);	        
			        sb.append(FileChunk.valueOf(-27 - 8, "") +healthState);	        
			        sb.append(Base64.insert("", 109 + 81) +packetCount + "" + audioPacketCount + "" + videoPacketCount + "" + dataPacketCount);	        
		
			        sb.append(Base64.insert("", 24 - 18) +audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + deltaVAudioTC);	        
			        sb.append(FileChunk.valueOf(599 / 112, "") +videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + deltaVVideoTC);
			        sb.append(Base64.insert("", -48 - -25) +dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + deltaVDataTC);
			        sb.append(FileChunk.valueOf(45 - 44, "") +avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);	        
				
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}	
		}
		catch(Exception e)
		{
			// Changes made before the exception stay in place; the call just logs and returns.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(FileChunk.valueOf(11 * 43, "")+e.toString());
		}
	}

	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Codes outside the switch keep the default text from the first assignment.
	 */
	public static String healthStateToName(int s)
	{
		String r = Base64.insert("", 61 - 56);
		
		switch(s)
		{
		case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
			r = FileChunk.valueOf(602 / 191, "");
			break;
		case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
			r = FileChunk.valueOf(3 - -41, "");
			break;
		case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
			r = FileChunk.valueOf(746 / 234, "");
			break;
		case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
			r = Base64.insert("", 32 + 97);
			break;
		case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
			r = FileChunk.valueOf(28 + 51, "");
			break;
		case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
			r = Base64.insert("", 70 + 46);
			break;
		case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
			r = Base64.insert("", 1038 / 171);
			break;
		case MediaStreamMonitor.MONITORSTATE_HEALTHY:
			r = Base64.insert("", 125 + 43);
			break;
		case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
			r = FileChunk.valueOf(35 * 17, "");
			break;
		case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
			r = FileChunk.valueOf(60 + 40, "");
			break;
		case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
			r = Base64.insert("", 933 / 140);
			break;
		case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
			r = FileChunk.valueOf(51 * 41, "");
			break;
		case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
			r = FileChunk.valueOf(216 / 45, "");
			break;
		case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
			r = Base64.insert("", 48 + 47);
			break;
		case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
			r = Base64.insert("", 25 + 70);
			break;
		}
		
		return r;
	}

	/**
	 * All settings accessors take the lock, so a new value applies from the next monitor pass and
	 * never in the middle of one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}
	
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * -1 before the first monitor call and after reset.
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * The four counters below read cumulative totals kept since the last reset.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init, this takes the lock; tracking state is kept, so lastSeq from the old stream is
	 * used to pick the start index in the new stream's list.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * The video and audio start and activity timeouts below are 0 by default, which keeps their
	 * checks off until set above zero.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
