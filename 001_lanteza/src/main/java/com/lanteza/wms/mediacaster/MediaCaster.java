/*
 * Base class for media casters. It holds one caster's application instance, source stream,
 * definition and merged properties, and tracks the network sessions, connection attempt times and
 * stream timeout state that subclasses update. init must run first, because it copies properties
 * from the definition and the application instance and reads the reconnect wait time from them.
 * Sessions are kept in the order they were added, and the most recently added one counts as
 * current. Running-state changes go through setStreamRunning, which notifies the application
 * instance only when the flag actually flips, and validation or reset requests go to the
 * application's validator when one exists.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so one switch turns session-list logging on or off for every caster at once.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * mediaCasterId and streamExt keep these starting values only until init replaces them.
	 */
	protected String mediaCasterId = Base64.insert("", 2891);
	protected IMediaStream stream = null;
	protected String streamExt = FileChunk.valueOf(481, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	/**
	 * Filled by init, first from the definition and then from the application instance's media
	 * caster properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Connection timestamps use -1 for none recorded; getReconnectDelay treats a negative last
	 * attempt as no previous attempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	protected int streamTimeout = 0;
	/**
	 * streamMissingTime and streamLastSeq use -1 as unset, and resetStreamTimeout puts both back
	 * under lock.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	protected boolean streamIsRunning = false;
	/**
	 * Guards only streamIsRunning in setStreamRunning, while lock guards the session list and the
	 * timeout reset.
	 */
	protected Object streamIsRunningLock = new Object();
	
	/**
	 * Sessions in the order added, and the last element is the current one. add does not check for
	 * duplicates, and List.remove(Object) drops only the first equal entry.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	
	/**
	 * Minimum spacing between connection attempts, in the same units as the timeNow passed to
	 * getReconnectDelay.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = 0;

	
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Builds one entry per session from its index, a separator text and the session hash code,
	 * each followed by a space, or an empty string when no sessions are held. Java monitors are
	 * reentrant, so addSession and removeSession can call this while already holding lock.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized(lock)
		{
			int index = 0;
			for(IoSession session:sessions)
			{
				ret += ""+index+Base64.insert("", 1785)+session.hashCode()+ " ";
				index++;
			}
		}
		return ret+"";
	}
	
	/**
	 * True only when session is the same object as the last one added, and an empty list gives
	 * false. The debug log runs inside lock and calls getSessionListDebug, which reenters that
	 * lock.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean isCurrentSession = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				isCurrentSession = sessions.get(sessions.size()-1) == session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.valueOf(3, "")+session.hashCode()+""+getSessionListDebug());
			}
		}
		
		return isCurrentSession;
	}
	
	/**
	 * Returns the most recently added session, or null when none are held.
	 */
	public IoSession getLastSession()
	{
		synchronized(lock)
		{
			IoSession lastSession = null;
			if (sessions.size() > 0)
				lastSession = sessions.get(sessions.size()-1);
			return lastSession;
		}
	}

	/**
	 * The new session becomes current for isCurrentSession and getLastSession.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.valueOf(-66, "")+session.hashCode()+""+getSessionListDebug());
		}
	}

	/**
	 * After removal, the previous session in the list, if any, becomes current.
	 */
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.insert("", 3)+session.hashCode()+""+getSessionListDebug());
		}
	}

	/**
	 * Must run before the caster is used. mediaCasterDef and appInstance are dereferenced here, so
	 * null for either throws NullPointerException.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
    {
    	this.mediaCasterStreamItem = mediaCasterStreamItem;
    	this.mediaCasterDef = mediaCasterDef;
    	this.mediaCasterId = mediaCasterId;
    	this.appInstance = appInstance;
    	this.streamExt = streamExt;
    	
    	// Definition properties are copied before the application instance's media caster
    	// properties, both into the same properties object.
    	WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
    	WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
    	
    	// The current value, 3000 unless already changed, is passed as the default for this
    	// lookup.
    	reconnectWaitTime = properties.getPropertyInt(Base64.insert("", 703),reconnectWaitTime);
    }

	/**
	 * Compares and sets the flag under streamIsRunningLock, then notifies outside the lock, and a
	 * call that repeats the current state sends nothing. Example: going from false to true sends
	 * one start notice, and a second true sends none. No notice is sent while appInstance is null,
	 * and an appInstance that is not an ApplicationInstance would fail the cast.
	 */
	protected void setStreamRunning(boolean isStreamRunning)
	{
		boolean sendNotify = false;
		synchronized(streamIsRunningLock)
		{
			if (this.streamIsRunning != isStreamRunning)
			{
				this.streamIsRunning = isStreamRunning;
				sendNotify = true;
			}
		}
		if (sendNotify && appInstance != null)
		{
			if (isStreamRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public IVHost getVHost()
	{
		return appInstance != null ? appInstance.getVHost() : null;
	}
	
    public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Requires appInstance to be set and to be an ApplicationInstance, because the notification
	 * casts and dereferences it.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public MediaCasterItem getMediaCasterDef()
    {
		return mediaCasterDef;
    }

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
    {
    	this.mediaCasterDef = mediaCasterDef;
    }

	/**
	 * Reads through mediaCasterDef, so init or setMediaCasterDef must have set it.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
    {
    	return mediaCasterStreamItem;
    }
	

	/**
	 * The base implementation only logs a warning.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.valueOf(1121, ""));
	}
	
	/**
	 * The base implementation always reports false.
	 */
	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
    {
    	return properties;
    }

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}
	
	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	/**
	 * True while at least one session is held.
	 */
	public boolean isSession()
	{
		boolean ret;
		synchronized(lock)
		{
			ret = sessions.size()>0;
		}
		return ret;
	}

	public boolean isStream()
	{
		return stream != null;
	}

	public long getConnectLastAttempt() 
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	/**
	 * Assigns the flag directly, without streamIsRunningLock and without the start or stop
	 * notification that setStreamRunning sends.
	 */
	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock() {
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns how much longer to wait so that attempts stay at least reconnectWaitTime apart.
	 * Example: with a wait of 3000 and a last attempt at 10000, a now of 11200 gives 3000-1200 =
	 * 1800. A now of 13500 gives 0, because 3500 is not below 3000. No recorded attempt, or a now
	 * at or before the last attempt, also gives 0.
	 */
	protected int getReconnectDelay(long timeNow)
	{
		int waitms = 0;
		if (connectLastAttempt >= 0)
		{
			long rwaitms = timeNow-connectLastAttempt;
			if (rwaitms > 0 && rwaitms < reconnectWaitTime)
				waitms = (int)(reconnectWaitTime-rwaitms);
		}
		return waitms;
	}
	
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}
	
	public void setMediaCasterType(int type)
	{
		mediaCasterType = type;
	}
	
	/**
	 * Passes when there is no application instance or no validator; otherwise the validator's
	 * answer is returned.
	 */
	protected boolean validateMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				ret = validator.onValidateMediaCaster(appInstance, this);
		}
	
		return ret;
	}

	/**
	 * Same fallback as validateMediaCaster, but asks the validator to approve a reset.
	 */
	protected boolean resetMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				ret = validator.onResetMediaCaster(appInstance, this);
		}
	
		return ret;
	}
}
