/*
 * Accumulates running totals of input, output and lost messages and bytes, plus bytes read from
 * and written to file, and derives per-second rates from them. The totals fall into three groups,
 * each guarded by its own lock: input (message count, message bytes, file-in bytes), output
 * (count, bytes, file-out bytes) and loss (count, bytes), so an update in one group never waits on
 * another. Increment methods change one group and return its new total, getters read it under the
 * same lock, and rate getters pass a total to computeRate, which keeps a sliding window per slot
 * in four parallel arrays. clone, add, addDifference, doSet and clear handle the groups one lock
 * at a time, so the groups a reader sees may come from different moments.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

/** IO performance counter, used for network and file IO performance measuring. */
public class IOPerformanceCounter {
	
    /**
     * When true, the message and byte increment methods print the increment and the expected new
     * total; that sum is read before the lock is taken.
     */
    private boolean 
    	debugLog = false;
	
	/**
	 * Running totals, changed only by the increment methods, by the combining methods, or by
	 * clear; additions are not range-checked, so a total wraps negative past Long.MAX_VALUE.
	 */
	private long 
		messagesInCount = 0,
		messagesOutCount = 0,
		messagesLossCount = 0,
		messagesInBytes = 0,
		fileInBytes = 0,
		
		messagesOutBytes = 0,
		fileOutBytes = 0,
	
		messagesLossBytes = 0;
	
	/**
	 * inLock guards the three input totals, outLock the three output totals, lossLock the two loss
	 * totals; a slot's window entries are also guarded by its group's lock, since computeRate is
	 * only called while that lock is held.
	 */
	private Object
		inLock = new Object(),
		outLock = new Object(),
		lossLock = new Object();
	
	/**
	 * Age in milliseconds a current window must pass before a pending window opens, and a pending
	 * window must pass before it replaces the current one.
	 */
	private long 
		rateWindowMillis = 2000;
	/**
	 * Parallel arrays indexed by the slot constants: value and time where the current rate window
	 * began, and value and time of a pending window that will take over; a pending start time of
	 * -1 means none is open.
	 */
	private long[] 
	  	windowStartValues 	= new long[8],
		pendingValues 		= new long[8],
		windowStartTimes 	= new long[8],
		pendingStartTimes 	= new long[8];
	
	/**
	 * Slot indices into the window arrays, one per total, covering 0 to 7 to match the array
	 * length of 8.
	 */
	private static final int
		IN_COUNT 		= 0,
		OUT_COUNT 		= 1,
		LOSS_COUNT 		= 2,
		IN_BYTES 		= 3,
		OUT_BYTES 		= 4,
		LOSS_BYTES 		= 5,
		IN_FILE_BYTES 	= 6,
		OUT_FILE_BYTES 	= 7;
	
	/** Creates a new performance counter */
    public IOPerformanceCounter()
    {
		// Every slot opens its current window at construction time with start value 0 and no
		// pending window, so the first rate reading measures the whole total against the time
		// since construction.
		long now = System.currentTimeMillis();

		long windowStartValue = 0;
		long pendingValue = 0;
		long windowStartTime = now;
		long pendingStartTime = -1;
    	for (int i = 0; i < 8; i++)
    	{
    		windowStartValues[i] 	= windowStartValue;
    		pendingValues[i] 		= pendingValue;
    		windowStartTimes[i] 	= windowStartTime;
    		pendingStartTimes[i] 	= pendingStartTime;
    	}
    }

	/**
	 * Copies the four window fields of one slot into tmp; callers hold the lock of that slot's
	 * group on this instance.
	 */
	private final void copyWindowSlot(int slot, IOPerformanceCounter tmp) {
		tmp.windowStartValues[slot] = this.windowStartValues[slot];
		tmp.pendingValues[slot] = this.pendingValues[slot];
		tmp.windowStartTimes[slot] = this.windowStartTimes[slot];
		tmp.pendingStartTimes[slot] = this.pendingStartTimes[slot];
	}
	
	/** Create a new separate copy of the current performance counter */
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		// The new instance is not yet shared, so only this counter's locks are taken; each group's
		// totals are copied with its COUNT and BYTES window slots under that group's lock.
		IOPerformanceCounter tmp = new IOPerformanceCounter();
		synchronized(this.inLock)
		{
			tmp.messagesInCount 	= this.messagesInCount;
			tmp.messagesInBytes 	= this.messagesInBytes;
			tmp.fileInBytes 		= this.fileInBytes;

			copyWindowSlot(IN_COUNT, tmp);
			copyWindowSlot(IN_BYTES, tmp);
		}
		
		synchronized(this.outLock)
		{
			tmp.messagesOutCount 	= this.messagesOutCount;
			tmp.messagesOutBytes 	= this.messagesOutBytes;
			tmp.fileOutBytes 		= this.fileOutBytes;
			
			copyWindowSlot(OUT_COUNT, tmp);
			copyWindowSlot(OUT_BYTES, tmp);
		}

		synchronized(this.lossLock)
		{
			tmp.messagesLossCount 	= this.messagesLossCount;
			tmp.messagesLossBytes 	= this.messagesLossBytes;
			
			copyWindowSlot(LOSS_COUNT, tmp);	
			copyWindowSlot(LOSS_BYTES, tmp);
		}
		
		return tmp;
	}
	
	/**
	 * Adds c1 minus c2 to each total, the change between two snapshots; a null c2 counts as zero
	 * so all of c1 is added. Example: this.messagesInCount 10, c1 150, c2 120 gives 40. Fields of
	 * c1 and c2 are read directly without taking their locks.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter c1, IOPerformanceCounter c2)
	{
		synchronized(this.inLock)
		{
			this.messagesInCount 	+= c1.messagesInCount 	- (c2 == null?0:c2.messagesInCount);
			this.messagesInBytes 	+= c1.messagesInBytes 	- (c2 == null?0:c2.messagesInBytes);
			this.fileInBytes 		+= c1.fileInBytes 		- (c2 == null?0:c2.fileInBytes);
		}
		
		synchronized(this.outLock)
		{
			this.messagesOutCount 	+= c1.messagesOutCount	- (c2 == null?0:c2.messagesOutCount);
			this.messagesOutBytes 	+= c1.messagesOutBytes	- (c2 == null?0:c2.messagesOutBytes);
			this.fileOutBytes 		+= c1.fileOutBytes 		- (c2 == null?0:c2.fileOutBytes);
		}
		
		synchronized(this.lossLock)
		{		
			this.messagesLossCount 	+= c1.messagesLossCount	- (c2 == null?0:c2.messagesLossCount);
			this.messagesLossBytes 	+= c1.messagesLossBytes	- (c2 == null?0:c2.messagesLossBytes);
		}
	}
	
	/**
	 * Zeroes every total group by group; the window arrays are left as they were.
	 */
	@NoMBean
	public void clear()
	{
		synchronized(this.inLock)
		{
			this.messagesInCount 	= 0;
			this.messagesInBytes 	= 0;
			this.fileInBytes 		= 0;
		}
			
		synchronized(this.outLock)
		{
			this.messagesOutCount 	= 0;
			this.messagesOutBytes 	= 0;
			this.fileOutBytes 		= 0;
		}
			
		synchronized(this.lossLock)
		{
			this.messagesLossCount 	= 0;
			this.messagesLossBytes 	= 0;
		}
	}
	
	/** Increments stats by the supplied performance counter. */
    @NoMBean
	public void add(IOPerformanceCounter perf)
	{
		// Each value is read through perf's getter, which takes perf's lock for the group while
		// this counter's lock for the same group is held; window state is not touched.
		synchronized(this.inLock)
		{
			this.messagesInCount 	+= perf.getMessagesInCount();
			this.messagesInBytes 	+= perf.getMessagesInBytes();
			this.fileInBytes 		+= perf.getFileInBytes();
		}
		
		synchronized(this.outLock)
		{
			this.messagesOutCount 	+= perf.getMessagesOutCount();
			this.messagesOutBytes	+= perf.getMessagesOutBytes();
			this.fileOutBytes 		+= perf.getFileOutBytes();
		}
		
		synchronized(this.lossLock)
		{		
			this.messagesLossCount 	+= perf.getMessagesLossCount();
			this.messagesLossBytes 	+= perf.getMessagesLossBytes();
		}
	}
	
	/** Sets stats to the supplied performance counter. */
    @NoMBean
	public void doSet(IOPerformanceCounter perf)
	{
		// Overwrites the totals with perf's, read through its getters; unlike clone, this
		// counter's rate windows are kept.
		synchronized(this.inLock)
		{
			this.messagesInCount 	= perf.getMessagesInCount();
			this.messagesInBytes 	= perf.getMessagesInBytes();
			this.fileInBytes 		= perf.getFileInBytes();
		}
			
		synchronized(this.outLock)
		{
			this.messagesOutCount 	= perf.getMessagesOutCount();
			this.messagesOutBytes 	= perf.getMessagesOutBytes();
			this.fileOutBytes 		= perf.getFileOutBytes();
		}
			
		synchronized(this.lossLock)
		{
			this.messagesLossCount 	= perf.getMessagesLossCount();
			this.messagesLossBytes 	= perf.getMessagesLossBytes();
		}
	}
	
    /* Incrementors */
    
    /** Increments the number of input bytes */
	@NoMBean
    public long incrementMessagesIn(long bytes)
    {
    	// The printed total is computed from an unlocked read, before the update below.
    	if(debugLog)
    		System.out.println(Base64.insert("", 70)+bytes+"" + (this.messagesInBytes+bytes));
    	
    	// Counts one message and adds its bytes; returns the new byte total, not the count.
    	synchronized(this.inLock)
    	{
	    	this.messagesInCount++;
	    	this.messagesInBytes += bytes;
	    	return this.messagesInBytes;
    	}
    }
	
	/** Increments the number of bytes read from file */
	@NoMBean
    public long incrementFileIn(long bytes)
    {   	
    	// File input bytes belong to the input group and share inLock with the message totals.
    	synchronized(this.inLock)
    	{
    		this.fileInBytes += bytes;
	    	return this.fileInBytes;
    	}
    }

	/** Increments the number of input bytes */
	@NoMBean
	public long incrementMessagesIn(long bytes, long cnt)
	{
		if(debugLog)
			System.out.println(Base64.insert("", 759)+bytes+"" + (this.messagesInBytes+bytes));
		
		// Adds cnt messages at once with their combined bytes; returns the byte total.
		synchronized(this.inLock)
		{
			this.messagesInCount += cnt;
			this.messagesInBytes += bytes;
			return this.messagesInBytes;
		}
	}

	/** Increments the number of input bytes */
	@NoMBean
	public long incrementBytesIn(long bytes)
	{
		if(debugLog)
			System.out.println(Base64.insert("", 1581)+bytes+"" + (this.messagesInBytes+bytes));
		
		// Adds bytes without changing the message count; returns the byte total.
		synchronized(this.inLock)
		{
	    	this.messagesInBytes += bytes;
	    	return this.messagesInBytes;
		}
	}
	
	/** Increments the number of input messages */
	@NoMBean
	public long incrementMessagesIn()
	{
		// Counts a message without bytes and returns the new count, unlike the byte-taking
		// variants, which return bytes.
		synchronized(this.inLock)
		{
			this.messagesInCount++;
	    	return this.messagesInCount;
		}
	}
	
	/** Increments the number of output bytes */
	@NoMBean
    public long incrementMessagesOut(long bytes)
    {
		if(debugLog)
			System.out.println(FileChunk.valueOf(80, "")+bytes+"" + (this.messagesOutBytes+bytes));

		// One output message and its bytes under outLock; returns the output byte total.
		synchronized(this.outLock)
    	{
	    	this.messagesOutCount++;
	    	this.messagesOutBytes += bytes;
	    	return this.messagesOutBytes;
    	}
    }
	
	/** Increments the number of bytes sent to file */
	@NoMBean
    public long incrementFileOut(long bytes)
    {   	
    	// File output bytes share outLock with the output message totals.
    	synchronized(this.outLock)
    	{
    		this.fileOutBytes += bytes;
	    	return this.fileOutBytes;
    	}
    }
	
	/**
	 * Counts one lost message and its bytes under lossLock and returns the lost byte total; loss
	 * methods print no debug output.
	 */
	@NoMBean
    public long incrementMessagesLoss(long bytes)
    {
		synchronized(this.lossLock)
    	{	
	    	this.messagesLossCount++;
	    	this.messagesLossBytes += bytes;
	    	return this.messagesLossBytes;
    	}
    }
	
	
	/** Increments the number of output bytes */
	@NoMBean
	public long incrementMessagesOut(long bytes, long cnt)
	{
		if(debugLog)
			System.out.println(FileChunk.valueOf(4, "")+bytes+"" + (this.messagesOutBytes+bytes));

		// Adds cnt output messages and their combined bytes; returns the output byte total.
		synchronized(this.outLock)
		{
			this.messagesOutCount += cnt;
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	}
	
	/**
	 * Bulk form of the loss increment; returns the lost byte total.
	 */
	@NoMBean
	public long incrementMessagesLoss(long bytes, long cnt)
	{
		synchronized(this.lossLock)
		{	
			this.messagesLossCount += cnt;
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	}
	
	/** Increments the number of output bytes */
	@NoMBean
	public long incrementBytesOut(long bytes)
	{
		if(debugLog)
			System.out.println(Base64.insert("", 345)+bytes+"" + (this.messagesOutBytes+bytes));
		
		// Adds output bytes only, leaving the message count; returns the byte total.
		synchronized(this.outLock)
		{
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	}

	/**
	 * Adds lost bytes only; returns the lost byte total.
	 */
	@NoMBean
	public long incrementBytesLoss(long bytes)
	{
		synchronized(this.lossLock)
		{	
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	}
	
	/**
	 * Counts one output message without bytes; returns the count.
	 */
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(this.outLock)
		{
			this.messagesOutCount++;
			return this.messagesOutCount;
		}
	}

	/**
	 * Counts one lost message without bytes; returns the count.
	 */
	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized(this.lossLock)
		{
			this.messagesLossCount++;
			return this.messagesLossCount;
		}
	}
	
	/* Getters */
	
	/** Number of received input messages */
    public long getMessagesInCount()
    {
    	// Each getter takes its group's lock, so the 64-bit read is never torn and sees the latest
    	// locked update.
    	synchronized(this.inLock)
    	{
    		return this.messagesInCount;
    	}
    }

	/** Number of sent output messages */
    public long getMessagesOutCount()
    {   	
    	synchronized(this.outLock)
    	{
    		return this.messagesOutCount;
    	}
    }
    
    /** Number of lost messages */
    public long getMessagesLossCount()
    {	
    	synchronized(this.lossLock)
    	{
    		return this.messagesLossCount;
    	}
    }

	/** Total number of received input bytes */
	public long getMessagesInBytes()
    {
    	synchronized(this.inLock)
    	{
    		return this.messagesInBytes;
    	}
    }
    
	/** Total number of bytes read from file */
	public long getFileInBytes()
    {
    	synchronized(this.inLock)
    	{
    		return this.fileInBytes;
    	}
    }

	/** Total number of sent out bytes */
	public long getMessagesOutBytes()
    {
    	synchronized(this.outLock)
    	{
    		return this.messagesOutBytes;
    	}
    }
    
	/** Total number of bytes sent to file */
	@NoMBean
	public long getFileOutBytes()
	{
	    synchronized(this.outLock)
		{
	    	return this.fileOutBytes;
	    }
    }
	
	/** Total number of lost message bytes */
	public long getMessagesLossBytes()
    {
    	synchronized(this.lossLock)
    	{
    		return this.messagesLossBytes;
    	}
    }
	
	/** Per-second rate of the given slot's value, measured over a sliding window */
	private final long computeRate(int slot, long value) {
		long rate = 0L;
		
		long now = System.currentTimeMillis();
		// A start time of -1 marks a slot with no window; the first call then opens one at the
		// current value and reports 0.
		if(windowStartTimes[slot] == -1)
		{
			 windowStartTimes[slot] = now;
			 windowStartValues[slot] = value;
		}
		else
		{
			// Rate is the growth since the window start scaled to per second and rounded. Example:
			// start value 1000, value 5000 read 2000 ms later gives round(1000 * 4000 / 2000) =
			// 2000. An elapsed time of zero or less yields 0 instead of dividing.
			long d = now - windowStartTimes[slot];
			if(d > 0L)
				rate = Math.round(1000.0 * (double)(value - windowStartValues[slot]) / (double)d);
			
			// The rate is computed before the window moves. With frequent calls, after the first
			// swap the window start lags the current time by about one to two window lengths, 2 to
			// 4 seconds with the default.
			if(pendingStartTimes[slot] == -1)
			{
				if(now - windowStartTimes[slot] > rateWindowMillis)
				{
					pendingStartTimes[slot] = now;
					pendingValues[slot] = value;
				}
			}
			else
			{
				if(now - pendingStartTimes[slot] > rateWindowMillis)
				{
					windowStartTimes[slot] = pendingStartTimes[slot];
					windowStartValues[slot] = pendingValues[slot];
					// Clearing the pending slot lets the next call open a new one, which happens
					// at once because the promoted window is already older than rateWindowMillis.
					pendingStartTimes[slot] = -1L;
					pendingValues[slot] = 0L;
				}
			}
		}
		
		return rate;
	}
	
	/**
	 * computeRate mutates the slot's window arrays, so every rate getter calls it under the
	 * group's lock, which also gives a consistent total.
	 */
	public long getMessagesInCountRate()
    {
		long r = 0L;
		synchronized(this.inLock)
		{
			 r = computeRate(IN_COUNT, this.messagesInCount);
		}
		
		return r;
	}

    public long getMessagesOutCountRate()
    {
    	long r = 0L;
    	synchronized(this.outLock)
    	{
    		r = computeRate(OUT_COUNT, this.messagesOutCount);
    	}
    	
        return r;
    }
    
    public long getMessagesLossCountRate()
    {    	
       	long r = 0L;
    	synchronized(this.lossLock)
    	{
    		r = computeRate(LOSS_COUNT, this.messagesLossCount);
    	}
    	
        return r;
    }
    
	/**
	 * Byte rates return double but hold the whole number computeRate rounded.
	 */
	public double getMessagesInBytesRate()
    {
		double r = 0.0;
		synchronized(this.inLock)
		{
			 r = computeRate(IN_BYTES, this.messagesInBytes);
		}
		
		return r;
	}
	
	/**
	 * File input rate uses its own slot and the input lock it shares with the message totals.
	 */
	public double getFileInBytesRate()
    {
		double r = 0.0;
		synchronized(this.inLock)
		{
			 r = computeRate(IN_FILE_BYTES, this.fileInBytes);
		}
		
		return r;
	}
    
	public double getMessagesOutBytesRate()
    {
    	double r = 0.0;
    	synchronized(this.outLock)
    	{
    		r = computeRate(OUT_BYTES, this.messagesOutBytes);
    	}
    	
        return r;
    }
	
	/**
	 * File output rate uses its own slot under outLock.
	 */
	@NoMBean
	public double getFileOutBytesRate()
	{
    	double r = 0.0;
    	synchronized(this.outLock)
    	{
    		r = computeRate(OUT_FILE_BYTES, this.fileOutBytes);
    	}
    	
        return r;
    }
	
	/**
	 * Lost byte rate under lossLock.
	 */
	public double getMessagesLossBytesRate()
	{
    	double r = 0.0;
    	synchronized(this.lossLock)
    	{
    		r = computeRate(LOSS_BYTES, this.messagesLossBytes);
    	}
    	
        return r;
    }
	
	public void dummy() {}

	public boolean isDebugLog() {
		return debugLog;
	}

	/**
	 * Turns on or off the printing checked by the increment methods.
	 */
	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
	
	
}
