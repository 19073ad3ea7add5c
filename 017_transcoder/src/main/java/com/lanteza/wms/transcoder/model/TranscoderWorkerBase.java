/*
 * init copies the transcoder's session, its native session and the native handle once, so later
 * session changes are not seen. The lock guards active and isRunning. runIfNeeded sets isRunning
 * before submitting, so repeated calls cannot queue the worker twice. Nothing here clears
 * isRunning, so the subclass's run must reset it when a turn ends, or the worker is never
 * submitted again. deactivate only blocks future submissions and does not wait.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of the transcoder workers: each worker runs on the virtual host's handler thread pool while it
 * has work waiting, at most maxCycleCount items a turn, and is submitted to the pool once at a time.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	/**
	 * Stays 0, and nativeSession stays null, when the transcoder had no session at init.
	 */
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		if (transcodingSession != null)
		{
			this.nativeSession = transcodingSession.getNativeSession();
			this.nativeObj = transcodingSession.getNativeObj();
		}
	}

	protected abstract boolean isWorkWaiting();

	// submits this worker to the thread pool if it has work and is not already running
	public void runIfNeeded()
	{
		synchronized(lock)
		{
			// The three checks and setting isRunning happen under one lock, so two threads calling
			// at once submit the worker only once.
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	// stops the worker taking more work; true if it is still running (the caller may wait for it)
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			// isRunning is read under the same lock that cleared active. false therefore means no
			// turn is in progress and none can start.
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	// true for an encoder that really encodes (not passing through, not disabled)
	public boolean isEncoderInUse()
	{
		// Always false in this base; a subclass must override it to report true.
		return false;
	}

	public Object getLock()
	{
		return lock;
	}

	// returns the index of this frame and counts it
	public long incFrameCount()
	{
		synchronized(lock)
		{
			// Post-increment: the first call returns 0, the next 1. The lock keeps two threads
			// from getting the same index.
			return frameCount++;
		}
	}

	// hands the native engine's log lines to the session's logger
	public void doNativeLogging()
	{
		// Does nothing when the transcoder had no session at init.
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}
}
