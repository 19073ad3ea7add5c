/*
 * Watches the health of an application's media caster streams and forces a reset on those that
 * fail. On app start it reads timeout and tolerance settings from the application properties and
 * registers itself as the media caster validator. Each onValidateMediaCaster call advances a
 * per-stream MediaStreamMonitor, which is created lazily and cached in monitors, and records
 * unhealthy casters in badStreams. onValidateMediaCastersStop then drains badStreams and resets
 * those casters, or, when name-group resetting is enabled, every caster whose name is reachable
 * through shared name groups. monitors and badStreams are each guarded by locking on the
 * collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	protected int streamMonitorStreamStartTimeout = 20000;					// Timeout for stream start
	protected int streamMonitorStreamTimeout = 12000;						// Timeout for stream run
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;			// enable timecode tolerance monitoring for video streams
	protected int streamMonitorVideoTCPosTolerance = 3000;					// video timecode forward tolerance
	protected int streamMonitorVideoTCNegTolerance = -500;					// video timecode reverse tolerance
	protected boolean streamMonitorAudioTCToleranceEnable = false;			// enable timecode tolerance monitoring for audio streams
	protected int streamMonitorAudioTCPosTolerance = 3000;					// audio timecode forward tolerance
	protected int streamMonitorAudioTCNegTolerance = -500;					// audio timecode reverse tolerance
	protected boolean streamMonitorDataTCToleranceEnable = false;			// enable timecode tolerance monitoring for data on streams
	protected int streamMonitorDataTCPosTolerance = 3000;					// data timecode forward tolerance
	protected int streamMonitorDataTCNegTolerance = -500;					// data timecode reverse tolerance
	protected boolean streamMonitorAVSyncToleranceEnable = false;			// enable audio/video synchronization monitoring for streams
	protected int streamMonitorAVSyncTolerance = 1500;						// allowed a/v desync tolerance
	protected int streamMonitorVideoStartTimeout = 0;						// timeout to wait for first video frame from stream
	protected int streamMonitorVideoTimeout = 0;							// timeout between video frames
	protected int streamMonitorAudioStartTimeout = 0;						// timeout to wait for first audio frame from stream
	protected int streamMonitorAudioTimeout = 0;							// timeout between audio frames
	
	/**
	 * When true, onValidateMediaCastersStop resets every stream reachable through the failing
	 * stream's name groups, followed transitively. When false, only the failing casters themselves
	 * are reset.
	 */
	protected boolean streamMonitorResetNameGroups = false;					// reset group if any stream fail
	protected boolean streamMonitorDebug = false;
	
	/**
	 * Set in onAppStart and read by getOrCreateMonitor for log context, so it must be set before
	 * the first validation call.
	 */
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Holds one monitor per stream. Entries are removed in onStreamDestroy and all are dropped in
	 * onAppStop, so a stream that reappears later starts with a fresh monitor.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<>();
	/**
	 * Holds the casters found unhealthy during the current validation pass. Because it is a Set, a
	 * caster flagged twice is reset only once. It is emptied by each onValidateMediaCastersStop.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<>();
	
	/**
	 * Each setting is read with the field's current value as its default, so a missing property
	 * keeps the default declared above.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.insert("", -65 - -3)+appInstance.getContextStr()+"");
		
		WMSProperties props = appInstance.getProperties();
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.insert("", 103 - 27), this.streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.insert("", 833 / 202), this.streamMonitorStreamTimeout);		
		streamMonitorVideoStartTimeout = props.getPropertyInt(FileChunk.valueOf(49 * 31, ""), this.streamMonitorVideoStartTimeout);		
		streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.valueOf(11 - 1, ""), this.streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.valueOf(-53 - 52, ""), this.streamMonitorAudioStartTimeout);		
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.insert("", 890 / 197), this.streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(FileChunk.valueOf(7 * 7, ""), this.streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.insert("", 61 - 7), this.streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.valueOf(353 / 103, ""), this.streamMonitorVideoTCNegTolerance);
		
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.valueOf(-41 - 49, ""), this.streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.insert("", 23 - 32), this.streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.insert("", 61 - -59), this.streamMonitorAudioTCNegTolerance);
		
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(FileChunk.valueOf(25 * 25, ""), this.streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.insert("", 41 - -28), this.streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.insert("", 16 - -40), this.streamMonitorDataTCNegTolerance);
		
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.insert("", 37 * 51), this.streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(FileChunk.valueOf(-27 - 33, ""), this.streamMonitorAVSyncTolerance);
		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.insert("", 30 - 24), this.streamMonitorResetNameGroups);

		// The debug flag only controls this dump of the effective settings and the debugLog flag
		// on monitors created afterwards.
		streamMonitorDebug = props.getPropertyBoolean(Base64.insert("", 1228 / 236), this.streamMonitorDebug);
		if (streamMonitorDebug)
		{
			getLogger().info(Base64.insert("", 21 - 30)+streamMonitorStreamStartTimeout);
			getLogger().info(FileChunk.valueOf(7 * 29, "")+streamMonitorStreamTimeout);
			getLogger().info(FileChunk.valueOf(7 * 23, "")+streamMonitorVideoStartTimeout);
			getLogger().info(Base64.insert("", 659 / 103)+streamMonitorVideoTimeout);
			getLogger().info(Base64.insert("", 862 / 139)+streamMonitorAudioStartTimeout);
			getLogger().info(FileChunk.valueOf(122 + 72, "")+streamMonitorAudioTimeout);
			
			getLogger().info(Base64.insert("", 560 / 147)+streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.insert("", 37 * 3)+streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.insert("", 829 / 194)+streamMonitorVideoTCNegTolerance);
			
			getLogger().info(FileChunk.valueOf(102 - 86, "")+streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.insert("", 438 / 66)+streamMonitorAudioTCPosTolerance);
			getLogger().info(FileChunk.valueOf(147 / 44, "")+streamMonitorAudioTCNegTolerance);
			
			getLogger().info(Base64.insert("", -22 - -45)+streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.insert("", 460 / 103)+streamMonitorDataTCPosTolerance);
			getLogger().info(FileChunk.valueOf(357 / 104, "")+streamMonitorDataTCNegTolerance);
			
			getLogger().info(Base64.insert("", 96 + 57)+streamMonitorAVSyncToleranceEnable);
			getLogger().info(FileChunk.valueOf(61 * 59, "")+streamMonitorAVSyncTolerance);
			getLogger().info(Base64.insert("", 18 - 32)+streamMonitorResetNameGroups);
		}
		
		// Registration comes last, so that every setting is already loaded when this object
		// becomes the validator.
		appInstance.setMediaCasterValidator(this);
	}
	
	/**
	 * The count is taken and the map cleared under one lock, so the logged number matches exactly
	 * what was removed. The registration made in onAppStart is then cleared.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorCount;
		synchronized(monitors)
		{
			monitorCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.insert("", 467 / 68)+appInstance.getContextStr()+FileChunk.valueOf(19 * 39, "")+monitorCount);
		
		appInstance.setMediaCasterValidator(null);
	}
	
	public void onStreamCreate(IMediaStream inStream) 
	{
	}

	/**
	 * Dropping the entry means a later stream that maps to the same key gets a newly configured
	 * monitor instead of stale state.
	 */
	public void onStreamDestroy(IMediaStream inStream) 
	{
		synchronized(monitors)
		{
			monitors.remove(inStream);
		}
	}
	
	/**
	 * The lookup and the insert happen under one lock, so two concurrent validations of the same
	 * stream cannot create two monitors. Settings are copied as primitives when the monitor is
	 * created, so later changes to the fields affect only monitors created after them.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream inStream)
	{
		MediaStreamMonitor retv = null;
		
		synchronized(monitors)
		{
			retv = monitors.get(inStream);
			if (retv == null)
			{
				getLogger().info(FileChunk.valueOf(267 / 45, "")+appInstance.getContextStr()+Base64.insert("", 39 + 45)+inStream.getName());
								
				retv = new MediaStreamMonitor();
				retv.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				retv.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				
				retv.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				retv.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				retv.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				
				retv.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				retv.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				retv.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				
				retv.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				retv.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				retv.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				
				retv.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				retv.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
		
				retv.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);	
				retv.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);	
				retv.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);	
				retv.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);	
				
				if (streamMonitorDebug)
					retv.debugLog = true;
				
				// init runs before the monitor is stored, so if init throws, nothing is cached and
				// the next validation of the stream tries again.
				retv.init(inStream);
				
				monitors.put(inStream, retv);
			}
		}
		
		return retv;
	}
	
	/**
	 * Builds the caster's key as extension followed by name. It is used both for logging and for
	 * name-group lookup. A caster with no stream falls back to the two fixed strings set above.
	 */
	private final String getCasterStreamName(IMediaCaster mediaCaster)
	{
		String ext = Base64.insert("", 59 * 45); 
		String streamName = Base64.insert("", 7 * 53);
		
		IMediaStream inStream = mediaCaster.getStream();
		if (inStream != null)
		{
			streamName = inStream.getName();
			ext = inStream.getExt();
		}
		
		return ext+""+streamName;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
	
	/**
	 * Casters of type 1 and casters with no stream skip monitoring and return true. For all
	 * others, monitor() runs once per call, so health checks advance at the pace of validation
	 * passes.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean retv = true;
				
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream inStream = mediaCaster.getStream();
			if (inStream != null)
			{
				MediaStreamMonitor mon = getOrCreateMonitor(inStream);
			
				mon.monitor();
				int state = mon.getHealthState();
				// health states 0 and 1 are not treated as failures
				if (state != 0 && state != 1)
				{
					getLogger().info(FileChunk.valueOf(106 + 18, "")+appInstance.getContextStr()+FileChunk.valueOf(74 - 50, "")+MediaStreamMonitor.healthStateToName(state)+FileChunk.valueOf(59 - -6, "")+getCasterStreamName(mediaCaster));
					// badStreams has its own lock, separate from monitors, because
					// onValidateMediaCastersStop drains it while holding only this lock.
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
				
				retv = false;
			}
		}
		
		return retv;
	}
	
	/**
	 * Failures are copied out of badStreams under its lock, and the resets happen after the lock
	 * is released. Validation calls that flag new casters therefore do not wait on forceReset;
	 * anything flagged after the drain is handled on the next pass.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<MediaStreamMapGroup> badGroups = null;
		Set<IMediaCaster> noGroupCasters = null;
		Set<String> badNames = null;
		
		MediaStreamMap mediaStreams = appInstance.getStreams();
		
		// get names that are currently in a bad group so we can also reset those streams in case there is no current errors on the stream in the group
		
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					// A caster that has lost its stream is skipped here and is not reset in this
					// pass. A caster whose key belongs to no name group is reset on its own below.
					for(IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream inStream = mediaCaster.getStream();
						if (inStream == null)
							continue;
						
						Set<MediaStreamMapGroup> nameGroups = mediaStreams.getNameGroups(getCasterStreamName(mediaCaster));
						if (nameGroups == null)
						{
							if (noGroupCasters == null)
								noGroupCasters = new HashSet<IMediaCaster>();
								
							noGroupCasters.add(mediaCaster);
							
							continue;
						}
						
						// Every group that contains the failing name seeds badNames with all of
						// its members, so healthy members are reset together with the failing one.
						for(MediaStreamMapGroup nameGroup : nameGroups)
						{
							if (badGroups == null)
							{
								badGroups = new HashSet<MediaStreamMapGroup>();
								badNames = new HashSet<String>();
							}
							
							badGroups.add(nameGroup);
							badNames.addAll(nameGroup.getNames());
						}
					}
				}
				else
				{
					// Without group resetting, each flagged caster is reset individually,
					// including casters with no stream.
					noGroupCasters = new HashSet<IMediaCaster>();
					noGroupCasters.addAll(badStreams);
				}
				
				// The set is cleared whenever it was non-empty, so each recorded failure leads to
				// at most one round of resets.
				badStreams.clear();
			}
		}
		
		if (badNames != null)
		{
			//expand bad name group to include all members and the members of any nameGroups they are in so that all streams that are effected are restarted
			int badNamesSize;
			// Repeats until a full pass adds no new name. Example: A fails in group G1={A,B}, and
			// B is also in G2={B,C}. The first pass adds C. If C belongs to no further groups, the
			// second pass leaves the size unchanged and the loop ends. The set only grows and is
			// bounded by the known names, so the loop terminates.
			do
			{
				badNamesSize = badNames.size();
				// The loop iterates over a copy because badNames is extended inside it; adding to
				// the set being iterated would fail.
				for(String name : new HashSet<String>(badNames))
				{
					Set<MediaStreamMapGroup> nameGroups = mediaStreams.getNameGroups(name);
					if (nameGroups == null)
						continue;
					
					for(MediaStreamMapGroup nameGroup : nameGroups)
					{
						badGroups.add(nameGroup);
						badNames.addAll(nameGroup.getNames());
					}
				}
			} while (badNames.size() != badNamesSize);
		
			//reset streams
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for(String name : badNames)
			{
				String tmp = name;
				String ext = "";
				
				// Splits the collected name into name and extension parts. The caster lookup below
				// uses only the name part.
				String[] nameParts = ModuleUtils.decodeStreamExtension(tmp, Base64.insert("", 858 / 199));
				String streamName = nameParts[0];
				String streamExt = nameParts[1];
				
				boolean isGroupName = streamName.indexOf(Base64.insert("", 19 * 17)) >= 0;
				int groupNameIdx = streamName.indexOf("");
				if (!isGroupName && groupNameIdx >= 0)
				{
					tmp = streamName.substring(groupNameIdx+1);
					streamName = streamName.substring(0, groupNameIdx);
				}
				
				// Names with no registered media caster item, or whose item holds no caster, are
				// skipped silently, so group members that are not media casters are never reset.
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(streamName);
				if (mediaCasterStreamItem == null)
					continue;
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				getLogger().info(FileChunk.valueOf(280 / 54, "")+appInstance.getContextStr()+FileChunk.valueOf(-6 - 45, "")+name);
				
				// Every caster resolved from the expanded names is reset, whether or not it was
				// flagged this pass.
				mediaCaster.forceReset(); 
			}
		}
		
		if (noGroupCasters != null)
		{
			// These are the casters reset individually, collected either because group resetting
			// is off or because their key had no name group.
			for(IMediaCaster mediaCaster : noGroupCasters)
			{
				getLogger().info(Base64.insert("", 391 / 103)+appInstance.getContextStr()+FileChunk.valueOf(276 / 81, "")+getCasterStreamName(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}
	
	/**
	 * Returns true for every reset request, with no checks.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

}
