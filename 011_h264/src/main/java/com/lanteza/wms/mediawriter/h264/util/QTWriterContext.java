/*
 * Holds the state shared by all tracks while one QuickTime-style movie file is written: tracks
 * keyed by type, the movie timescale, the creation time, a stack of atom start positions and the
 * offsets read from an existing file when appending. Tracks report each packet through addPacket
 * with a timecode already converted to this timescale. Once timecodes advance by flushInterval,
 * every mapped track writes its buffered packets as one chunk. A final flush(out) writes the
 * remaining data and closes each track's sample tables. The movie duration is the longest track
 * duration in this timescale.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * 2^32, the first value that no longer fits in an unsigned 32-bit field.
	 */
	public static final long MAXVERSIONZERO_VALUE = 4294967296L;
	
	/**
	 * Handed out by getWorkBuffer without copying, so every caller shares this one 64-byte array.
	 */
	private byte[] workBuffer  = new byte[64];

	private String majorBrand = Base64.insert("", 40 + 107);
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = new String[]{FileChunk.valueOf(-32 - 63, ""), FileChunk.valueOf(580 / 146, ""), Base64.insert("", -54 - 52)};

	/**
	 * Holds at most one track per type; addTrack with an existing type replaces the map entry,
	 * while the tracks list keeps both.
	 */
	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>(); 
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	
	/**
	 * Start positions are popped in reverse order of pushing, so nested atoms must be closed
	 * innermost first; popping an empty stack throws EmptyStackException.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();

	private long timescale = 90000;
	private long time = 0;
	private long mdatLocation = -1; 
	/**
	 * -1 means no packet has been seen yet; the first addPacket sets it.
	 */
	private long lastPacketTime = -1L;
	/**
	 * Copied from the timescale once, at field initialisation, so one second at the default 90000;
	 * a later setTimescale does not change it.
	 */
	private long flushInterval = timescale;
	
	private RandomAccessFile tmpOut = null;
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * -1 means no existing mdat was found; isAppendLoaded needs this and moovAppendOffset both
	 * set.
	 */
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	private boolean debugLog = false;
	private String outPath = "";
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		// Milliseconds since 1970 are cut to whole seconds, then shifted by 2082844800 so the
		// value counts from the QuickTime epoch of 1904.
		time = new Date().getTime();
		time = (int)(time/1000L);
		time = time + 2082844800L;
	}
	
	public void updateHighestAtomVersion(int version)
	{
		// Keeps only the maximum, so reporting versions in any order leaves the highest one.
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}
	
	public void setIsAppend(boolean append)
	{
		this.append = append;
	}
	
	public boolean isAppend()
	{
		return append;
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}
	
	public String getMajorBrand()
	{
		return majorBrand;
	}
	
	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		// Returns a copy, so callers can iterate while tracks are added.
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackType = Integer.valueOf(track.getTrackType());
		tracksByType.put(trackType, track);
		tracks.add(track);
	}

	public QTWriterContextTrack getTrack(int t)
	{
		QTWriterContextTrack track = null;
		Integer trackType = Integer.valueOf(t);
		// Creates and registers a track on first request, so the getters for video, audio and data
		// never return null.
		if ((track = tracksByType.get(trackType)) == null)
		{
			track = new QTWriterContextTrack(this, t);
			tracksByType.put(trackType, track);
			tracks.add(track);
			
		}
		return track;
	}

	public void addPacket(RandomAccessFile out, long packetSize, long packetTimecode)
	{
		// The first packet only sets the reference time; it never triggers a flush.
		if (lastPacketTime < 0)
			lastPacketTime = packetTimecode;
		
		// Example at 90000: packets at 0 and 45000 stay buffered; a packet at 90000 flushes every
		// track with writeAllData false and becomes the new reference time.
		if (packetTimecode-lastPacketTime >= flushInterval)
		{
			flush(out,false);
			lastPacketTime = packetTimecode;
		}
	}

	public void flush(RandomAccessFile out)
	{
		flush(out,true);
	}
	
	public void flush(RandomAccessFile out, boolean writeAllData)
	{
		// Iterates the map values, so only the track currently registered for each type is
		// flushed.
		for(QTWriterContextTrack track : tracksByType.values()) 
		{
			track.flush(out, writeAllData);
		}
	}
	
	public void pushStartLoc(long startLoc)
	{
		startLocStack.push(Long.valueOf(startLoc));
	}
	
	public long popStartLoc()
	{
		return startLocStack.pop().longValue();
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		// Each track converts its own duration to the movie timescale; the result is the largest,
		// or 0 with no tracks.
		long retv = 0;
		
		for(QTWriterContextTrack track : tracksByType.values()) 
		{
			long duration = track.getDuration(timescale);
			if (duration > retv)
				retv = duration;
		}
		return retv;
	}
	
	public int getNextTrackId()
	{
		// Derived from the map size, e.g. two registered track types give the id 3.
		return tracksByType.size()+1;
	}
	
	public long getMdatLocation()
	{
		return mdatLocation;
	}
	
	public void setMdatLocation(long mdatLoc)
	{
		this.mdatLocation = mdatLoc;
	}
	
	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}
	
	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
	
	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}
	
	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}
	
	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}
	
	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}
	
	public boolean isAppendLoaded()
	{
		return (moovAppendOffset != -1 && mdatAppendOffset != -1);
	}
	
	public boolean isMoovAboveMDat()
	{
		// True only when both offsets are known and moov starts before mdat in the existing file.
		return (moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset);
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		// Example: appendDuration 180000 at timescale 90000 gives 2000 ms; a zero timescale
		// returns 0 to avoid dividing by zero.
		if (timescale != 0)
			return ((appendDuration*1000)/timescale);
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}
	
	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}
	
	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public String getOutPath()
	{
		return outPath;
	}
	
	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}
	
	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
