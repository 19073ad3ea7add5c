/*
 * Keeps a named group of transcoder output streams and publishes it in the application's stream
 * map as a name group, together with a media list that holds one rendition per member. init
 * expands the name, drops members that have no usable destination, and moves the group from
 * STATE_PREINIT to STATE_ACTIVE. send then drops members with unsupported codecs and registers the
 * group once, and shutdown unregisters it if it was sent. Members take this object's lock when
 * added, and each add or remove also updates the media list segment. checkRediness lets members
 * fill in their renditions only until the group has been sent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public final static int STATE_PREINIT = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_SHUTDOWN = 3;


	/**
	 * Guards name, members, lifecycle, isSent and nameGroup. addMember hands this same object to
	 * each member, so a member takes whatever lock is current at the moment it is added.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * The media list holds the one segment added in the constructor. addMember and removeMember
	 * keep one rendition per member in that segment, and addInternal hands the same list to the
	 * registered stream map group.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Non-null only while the group is registered in the stream map. removeInternal reads and
	 * clears it in one locked step.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True between a completed send and shutdown. It stops a second send and tells shutdown
	 * whether there is anything to unregister.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			// The group is sent at most once, and only after init has moved it to STATE_ACTIVE.
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
		
		// drop members whose codecs are not supported
		validateMemberCodec(liveStreamTranscoder,transcodingStream);
		
		// The count is read after codec validation, so a group whose members were all dropped is
		// not registered; only a warning is logged.
		int l = 0;
		synchronized(lock)
		{
			l = members.size();
		}
		
		if (l>0)
		{
			addInternal(liveStreamTranscoder);
								
			// Registration runs outside the lock. If shutdown ran in the meantime, the lifecycle
			// is no longer active, so the group just added is removed again instead of being
			// marked as sent.
			boolean sendFinalShudown = false;
			synchronized(lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					sendFinalShudown = true;
			}
			
			if (sendFinalShudown)
				removeInternal(liveStreamTranscoder);
		}	
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.valueOf(43 * 9, "")+liveStreamTranscoder.getContextStr()+Base64.insert("", 15 * 41)+getName());
		}
	}

	/**
	 * Builds a fresh stream map group from a snapshot of the members so the loop does not hold the
	 * lock. It then registers the group, stores it for removeInternal and notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
        nameGroup.setName(this.name);
        nameGroup.setMediaList(mediaList);
        
        List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
        synchronized(lock)
        {
        	members.addAll(this.members);
        }
		for(TranscoderStreamNameGroupMember member : members)
		{
			nameGroup.add(member.getName());
		}
		mediaStreamMap.addNameGroup(nameGroup);
		
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
        
        WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.insert("", 57 * 45)+liveStreamTranscoder.getContextStr()+Base64.insert("", -18 + 72)+nameGroup.getName());
	}
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		// Taking the group and clearing the field in one step means that when two callers race,
		// only one removes it; the other sees null and does nothing.
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if (nameGroup != null)
		{
	        mediaStreamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.valueOf(-64 - -37, "")+liveStreamTranscoder.getContextStr()+Base64.insert("", 1535 / 231)+nameGroup.getName());
		}
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		// Expands variables in the configured name using one dictionary entry whose value is the
		// transcoder's stream name.
		Map<String,String> dictionary = new HashMap<String, String>();
		dictionary.put(FileChunk.valueOf(120 - 74, ""), liveStreamTranscoder.getStreamName());
		this.name = SystemUtils.expandEnvironmentVariables(this.name, dictionary);
		
		// Members are validated before the group becomes active, so send only sees members that
		// had a destination and a session at init time.
		validateMembers(liveStreamTranscoder,transcodingStream);
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		// unregister the group if it was sent
		boolean doSend = false;
		// Setting STATE_SHUTDOWN and clearing isSent together makes the unregister run once, even
		// if shutdown is called again.
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				doSend = true;
			}
		}
		if (doSend)
		{
			removeInternal(liveStreamTranscoder);
		}
	}
	
	
	public void checkRediness(TranscoderStreamNameGroupRediness redyness)
	{
		List<TranscoderStreamNameGroupMember> members = null;
		synchronized(lock)
		{
			// Once the group is sent, members are no longer asked to fill in their renditions.
			if (!isSent)
			{
				members = new ArrayList<TranscoderStreamNameGroupMember>();
				members.addAll(this.members);
			}
		}
		if (members != null && members.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : members)
				member.checkRediness(redyness,liveStreamTranscoder,transcodingStream);
		}
	}
	
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcodingStream)
	{
		// Works on a snapshot so that removeMember can change the real list while the loop runs.
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		for(TranscoderStreamNameGroupMember member : members)
		{
			boolean doRemove = false;
			if (member.isAudio)
			{
				int codec = member.getAudioCodec(liveStreamTranscoder,transcodingStream);
				
				String codecId = member.getMediaListRendition().getAudioCodecId();
				if (codecId == null)
					codecId = Base64.insert("", 9 * 61);
				
				// Audio is kept only for codec 10 or codec 2. For example, an audio codec that
				// could not be resolved comes back as -1, and the member is dropped.
				if (codec != 10 && codec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.valueOf(125 + 122, "")+liveStreamTranscoder.getContextStr()+FileChunk.valueOf(59 + 101, "")+member.getName()+FileChunk.valueOf(27 + 92, "")+FLVUtils.audioCodecToString(codec)+Base64.insert("", 526 / 133)+codecId+"");
					doRemove = true;
				}
				
				// Codec 2 is kept only when the rendition's codec id equals one fixed value; when
				// that id was null, the fallback set above is compared instead.
				if(codec == 2 && !FileChunk.valueOf(393 / 82, "").equals(codecId))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", -53 - -60)+liveStreamTranscoder.getContextStr()+FileChunk.valueOf(59 * 29, "")+member.getName()+Base64.insert("", -22 - -56)+FLVUtils.audioCodecToString(codec)+Base64.insert("", 21 * 29)+codecId+"");
					doRemove = true;
				}
			}
			if (member.isVideo)
			{
				int codec = member.geVideoCodec(liveStreamTranscoder,transcodingStream);

				String codecId = member.getMediaListRendition().getVideoCodecId();
				if (codecId == null)
					codecId = Base64.insert("", 39 * 55);
				
				// Video is kept only for codec 7. A member whose video was turned off by
				// validateMembers skips this check.
				if (codec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.valueOf(-7 - -38, "")+liveStreamTranscoder.getContextStr()+Base64.insert("", 1230 / 228)+member.getName()+Base64.insert("", 156 / 35)+FLVUtils.videoCodecToString(codec)+Base64.insert("", 111 - 78)+codecId+"");
					doRemove = true;
				}
			}
			
			if (doRemove)
				removeMember(member);
		}
	}
	
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		for(TranscoderStreamNameGroupMember member : members)
		{
			String name = member.getName();

			TranscoderStreamDestination dst = transcodingStream.getDestination(name);
			TranscoderSessionDestination dstSession = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);

			boolean doRemove = false;
			// A disabled destination is dropped without a warning, while a missing destination or
			// session logs one.
			if (dst != null && !dst.isEnable())
			{
				doRemove = true;
			}
			else if (dst == null || dstSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.valueOf(291 / 73, "")+liveStreamTranscoder.getContextStr()+FileChunk.valueOf(91 - 38, "")+name);
				doRemove = true;
			}
			else
			{
				// The member stays but loses audio or video when its destination turns that track
				// off. The codec checks and the readiness pass then skip that track.
				synchronized(lock)
				{
					if (dst.isAudioDisable())
						member.isAudio = false;
					if (dst.isVideoDisable())
						member.isVideo = false;
				}
			}
			
			if (doRemove)
				removeMember(member);
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		String name = "";
		synchronized(lock)
		{
			name = this.name;
		}
		return name;
	}
	
	public int getMemberCount()
	{
		int count = 0;
		synchronized(lock)
		{
			count = members.size();
		}
		return count;
	}

	
	/**
	 * Replaces each occurrence of a fixed token in the group name with the given postfix.
	 */
	public String getName(String nameGroupPostfix)
	{
		String name = getName();
		if (name == null)
			name = Base64.insert("", 63 * 57) + this.name;
		
		return name.replace(Base64.insert("", -11 - 11), nameGroupPostfix);
	}

	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			// The member takes the group's lock, so member fields and group fields are guarded by
			// the same monitor.
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		// Always returns null, whether or not the member was in the list.
		return null;
	}
	

	/**
	 * Returns a copy, so callers can iterate over it without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		return members;
	}
}
