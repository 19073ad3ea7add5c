/*
 * Packets queue in arrival order for the decoder, which may take one only while a buffer is free.
 * decoderSentFrames counts the frames handed out and decoderCurrentFrame is the oldest one still
 * held; at most decoderTotalFrames frames lie between the two. Encode sessions are kept per
 * destination in insertion order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The audio side of a transcoding session. The decoder writes each decoded frame into one of
 * decoderTotalFrames buffers (a ring, frame n in buffer n % decoderTotalFrames) and hands it to the
 * encoders; a buffer is free again once every encoder has marked its frame done.
 * Callers hold getLock() around the calls.
 */
public class TranscoderSessionAudio
{
	protected Object lock = new Object();
	protected LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	protected Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	protected MediaCodecInfoAudio codecInfo = null;
	protected int decoderFilter = 0;
	protected int decoderChannels = 0;
	protected int decoderSampleRate = 0;

	protected long decoderTotalFrames = 1;
	protected long decoderSentFrames = 0;
	protected long decoderCurrentFrame = 0;
	// frame number -> encoders still working on it
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	protected int encoderCount = 0;
	protected int passThroughCount = 0;

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		packets.add(packetHolder);
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.peek();
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		return packets.poll();
	}

	/**
	 * Work waits only when a packet is queued and a buffer is free; the check also moves
	 * decoderCurrentFrame past finished frames.
	 */
	public boolean isDecoderWorkWaiting()
	{
		return packets.size() > 0 && getDecoderNextFrame() >= 0;
	}

	// the frame number the decoder may write next, -1 while all buffers are in use
	public long getDecoderNextFrame()
	{
		advanceDecoderCurrentFrame();
		// Example: total 4, sent 10 and current 6 leave 4 frames in flight, so the result is -1.
		// Once frame 6 is done, current moves to 7 and frame 10 may go into buffer 10 % 4 = 2.
		if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
			return -1;
		return decoderSentFrames;
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		// A total of 0 or below would make getDecoderNextFrame return -1 forever, so it is raised
		// to 1.
		this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
	}

	public void incDecoderSentFrames()
	{
		decoderSentFrames++;
	}

	public void incDecoderCurrentFrame()
	{
		// Never moves past decoderSentFrames, and it skips the counter check that
		// advanceDecoderCurrentFrame makes.
		if (decoderCurrentFrame < decoderSentFrames)
			decoderCurrentFrame++;
	}

	/**
	 * Records how many encoders must finish the frame before its buffer is freed; a second call
	 * for the same frame replaces the count.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		encoderFrameCounters.put(new Long(frame), new Integer(count));
	}

	/**
	 * Each call takes one off the frame's count and drops the entry at 1 or below; an unknown
	 * frame is ignored. Example: with a count of 2, the frame is freed only after two calls.
	 */
	public void markEncoderFrameDone(long frame)
	{
		Long key = new Long(frame);
		Integer count = encoderFrameCounters.get(key);
		if (count != null)
		{
			if (count.intValue() <= 1)
				encoderFrameCounters.remove(key);
			else
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
		}
		advanceDecoderCurrentFrame();
	}

	/**
	 * Forgets every outstanding count, so all sent frames are freed at once.
	 */
	public void markEncoderAllFramesDone()
	{
		encoderFrameCounters.clear();
		advanceDecoderCurrentFrame();
	}

	// frees the buffers of the oldest frames no encoder works on any more
	protected void advanceDecoderCurrentFrame()
	{
		// Stops at the first frame still counted, so a finished later frame stays held behind an
		// older one.
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	/**
	 * A name already present is replaced by a fresh encode session.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderSessionAudioEncode>(encodes.values());
		}
	}
}
