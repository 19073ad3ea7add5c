/*
 * Tracks the video side of one transcoding session: a queue of incoming packets for the decoder,
 * two bounded rings of frame numbers that stand for native decoder and encoder buffers, a queue of
 * decoded frames for the scaler, and per-frame counts of encoders still busy. It also holds the
 * encoder frame sizes and the encodes by name. Each ring is a pair of counters, sent and current,
 * that only move forward; their difference is the number of buffers in use and may not reach the
 * ring's total. The decoder takes getDecoderNextFrame, writes the frame, then calls
 * incDecoderSentFrames, and the scaler's incDecoderCurrentFrame frees that slot. On the encoder
 * side the scaler takes getEncoderNextFrame, then calls incEncoderSentFrames and
 * addEncoderFrameCounter. Each encoder's markEncoderFrameDone then lets advanceEncoderCurrentFrame
 * free slots, oldest first.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video side of a transcoding session. Two rings of native buffers: the decoder writes frame n
 * into decoder buffer n % decoderTotalFrames; the scaler moves it into encoder buffer m % encoderTotalFrames
 * (freeing the decoder buffer) and hands it to the encoders; an encoder buffer is free again once every
 * encoder has marked its frame done. Callers hold getLock() around the calls.
 */
public class TranscoderSessionVideo
{
	/**
	 * Monitor for this state. peekPacket and the frame-size and encode methods synchronize on it
	 * themselves; the ring, queue and flag methods expect the caller to already hold it.
	 */
	protected Object lock = new Object();
	protected LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Set while the decoder still works on a packet it has popped, so isDecoderWorkWaiting stays
	 * true even with an empty queue.
	 */
	protected boolean packetInProcess = false;
	protected boolean waitForKeyFrame = true;
	protected boolean lastDecodeKeyFrame = false;
	protected int decoderFilter = 0;
	protected Object decoderConfigInfo = null;
	protected MediaCodecInfoVideo codecInfo = null;
	protected int decoderWidth = 0;
	protected int decoderHeight = 0;
	protected double decoderFrameRate = 0.0;

	protected long decoderTotalFrames = 1;
	/**
	 * Count of frames the decoder has written so far; it is also the number of the next frame to
	 * write.
	 */
	protected long decoderSentFrames = 0;
	/**
	 * Oldest frame still occupying a decoder buffer. sent minus current is the number of buffers
	 * in use: sent 5, current 3 means two are taken.
	 */
	protected long decoderCurrentFrame = 0;
	protected LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	protected long encoderTotalFrames = 1;
	protected long encoderSentFrames = 0;
	protected long encoderCurrentFrame = 0;
	// frame number -> encoders still working on it
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	protected int encoderCount = 0;
	protected int passThroughCount = 0;
	protected List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	/**
	 * LinkedHashMap keeps encodes in the order they were added, so getEncodes lists them in that
	 * order. Adding a name again replaces the entry but keeps its first position.
	 */
	protected Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized here, unlike peekPacket; the queue is a plain LinkedList, so the caller
	 * holds getLock().
	 */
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

	/**
	 * Returns null on an empty queue, as LinkedList.poll does.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		return packets.poll();
	}

	// a packet to decode (or one the decoder still works on) and a free decoder buffer
	public boolean isDecoderWorkWaiting()
	{
		// With decoderTotalFrames 2, sent 2 and current 0, the ring is full and this is false even
		// with packets queued. The decoder is therefore not scheduled until the scaler frees a
		// buffer.
		return (packetInProcess || packets.size() > 0) && getDecoderNextFrame() >= 0;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	// decoder ring

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		// Zero or negative becomes 1, because a total of 0 would leave getDecoderNextFrame at -1
		// for good.
		this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
	}

	// the frame number the decoder may write next, -1 while all decoder buffers are in use
	public long getDecoderNextFrame()
	{
		// With total 3, sent 7 and current 4, the ring is full (3 >= 3) and the result is -1. With
		// current 5 the result is 7, written into buffer 7 % 3 = 1.
		if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
			return -1;
		return decoderSentFrames;
	}

	public void incDecoderSentFrames()
	{
		decoderSentFrames++;
	}

	// the scaler has moved the oldest decoded frame out of its decoder buffer
	public void incDecoderCurrentFrame()
	{
		// The guard keeps current from passing sent. An extra call with no frame outstanding
		// therefore cannot make sent - current negative and open more buffers than exist.
		if (decoderCurrentFrame < decoderSentFrames)
			decoderCurrentFrame++;
	}

	// scaler queue

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		scalerDecodedFrames.add(decodedFrame);
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		// Null when no decoded frame is queued.
		return scalerDecodedFrames.poll();
	}

	// a decoded frame to move and a free encoder buffer
	public boolean isScalerWorkWaiting()
	{
		// Calling getEncoderNextFrame also advances the encoder ring, so even this check frees the
		// buffers of frames every encoder has finished.
		return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
	}

	// encoder ring

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		// Zero or negative becomes 1, for the same reason as the decoder total.
		this.encoderTotalFrames = encoderTotalFrames > 0 ? encoderTotalFrames : 1;
	}

	// the frame number the scaler may write next, -1 while all encoder buffers are in use
	public long getEncoderNextFrame()
	{
		// Done first so that frames finished since the last call no longer count against the ring.
		advanceEncoderCurrentFrame();
		// With total 2, sent 2, current 0 and frame 0 still counted, the result is -1. Once frames
		// 0 and 1 have no entries, current reaches 2 and the result is 2.
		if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
			return -1;
		return encoderSentFrames;
	}

	public void incEncoderSentFrames()
	{
		encoderSentFrames++;
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		// Must be called for a frame before anything runs advanceEncoderCurrentFrame after
		// incEncoderSentFrames counted it, because a frame with no entry counts as finished and
		// its buffer is freed at once. A count of 0 still holds the buffer until one
		// markEncoderFrameDone removes it; calling again replaces the count.
		encoderFrameCounters.put(new Long(frame), new Integer(count));
	}

	public void markEncoderFrameDone(long frame)
	{
		Long key = new Long(frame);
		// A frame with no entry (never counted, or already finished) is ignored, so an extra mark
		// only advances the ring.
		Integer count = encoderFrameCounters.get(key);
		if (count != null)
		{
			// The last encoder removes the entry rather than storing 0, because
			// advanceEncoderCurrentFrame treats only a missing key as finished.
			if (count.intValue() <= 1)
				encoderFrameCounters.remove(key);
			else
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
		}
		// Buffers are freed oldest first. Finishing frame 1 while frame 0 is still counted frees
		// nothing.
		advanceEncoderCurrentFrame();
	}

	// every encoder passes the source through: nothing holds a buffer
	public void markEncoderAllFramesDone()
	{
		// Besides dropping every encoder count, this catches decoder current up with sent, so the
		// decoder can keep writing without a scaler step. With decoder total 1 and sent 1, the
		// next decoder frame goes from -1 to 1.
		encoderFrameCounters.clear();
		decoderCurrentFrame = decoderSentFrames;
		advanceEncoderCurrentFrame();
	}

	// frees the encoder buffers of the oldest frames no encoder works on any more
	protected void advanceEncoderCurrentFrame()
	{
		// Stops at sent, so frames not yet written are never skipped. It also stops at the first
		// counted frame, even if later frames are finished.
		while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(new Long(encoderCurrentFrame)))
			encoderCurrentFrame++;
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

	// encoder frame sizes: one native encoder buffer each

	public void addEncoderFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		synchronized(lock)
		{
			// Each call adds a new holder, even for a size object already present;
			// getEncoderFrameSize then returns the first one.
			encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(videoFrameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// Compares by identity, not equals. Only the very TranscoderVideoFrameSize
				// instance that was added is found; anything else gives null.
				if (holder.getVideoFrameSize() == videoFrameSize)
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// The copy is taken under the lock, so callers can iterate it without holding the lock
			// while sizes are added. The holders themselves are the same objects.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	// encodes

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
			// A name already present is replaced by a fresh encode, and the old one's state is
			// dropped.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	// frame hooks around each decoded and scaled frame
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	/**
	 * All four hooks have empty bodies here, so calling them does nothing unless a subclass
	 * overrides them.
	 */
	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
