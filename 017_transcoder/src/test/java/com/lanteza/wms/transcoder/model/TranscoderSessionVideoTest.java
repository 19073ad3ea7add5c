/*
 * Exercises the ring arithmetic of TranscoderSessionVideo directly, calling the counter methods in
 * the order the decoder, scaler and encoders would, with no native buffers or locking. Each test
 * uses a ring of one or two buffers, so a full ring is reached in a few calls.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TranscoderSessionVideoTest
{
	// the decoder stops when all its buffers hold frames the scaler has not moved yet
	@Test
	public void decoderWaitsForAFreeBuffer()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.setDecoderTotalFrames(2);
		// A queued packet makes the first half of isDecoderWorkWaiting true, so the later
		// assertions depend only on the ring.
		sessionVideo.addPacket(new TranscoderAMFPacketHolder(null));

		assertEquals(0, sessionVideo.getDecoderNextFrame());
		sessionVideo.incDecoderSentFrames();
		assertEquals(1, sessionVideo.getDecoderNextFrame());
		sessionVideo.incDecoderSentFrames();
		// Sent 2, current 0, total 2: 2 - 0 >= 2, so the ring is full.
		assertEquals(-1, sessionVideo.getDecoderNextFrame());
		assertFalse(sessionVideo.isDecoderWorkWaiting());

		sessionVideo.incDecoderCurrentFrame();
		// Freeing one buffer gives current 1, so 2 - 1 < 2 and the next frame is 2, which reuses
		// buffer 2 % 2 = 0.
		assertEquals(2, sessionVideo.getDecoderNextFrame());
		assertTrue(sessionVideo.isDecoderWorkWaiting());
	}

	// an encoder buffer is reused only when every encoder is done with its frame, oldest first
	@Test
	public void encoderBufferIsFreedWhenAllEncodersAreDone()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.setEncoderTotalFrames(2);
		// A queued decoded frame leaves isScalerWorkWaiting depending only on the encoder ring
		// check.
		sessionVideo.addScalerDecodedFrame(new TranscoderDecodedFrame());

		// Each frame is counted right after it is sent, before any getEncoderNextFrame call could
		// advance past it as finished.
		sessionVideo.incEncoderSentFrames();
		sessionVideo.addEncoderFrameCounter(0, 2);
		sessionVideo.incEncoderSentFrames();
		sessionVideo.addEncoderFrameCounter(1, 2);
		assertEquals(-1, sessionVideo.getEncoderNextFrame());
		assertFalse(sessionVideo.isScalerWorkWaiting());

		// frame 1 done by both encoders, frame 0 by one: nothing is free yet
		sessionVideo.markEncoderFrameDone(1);
		sessionVideo.markEncoderFrameDone(1);
		// Frame 1's entry is gone, but current stays 0 because frame 0 still has one encoder left.
		sessionVideo.markEncoderFrameDone(0);
		assertEquals(-1, sessionVideo.getEncoderNextFrame());

		// frame 0 done: both buffers free
		sessionVideo.markEncoderFrameDone(0);
		// Removing frame 0's entry lets advanceEncoderCurrentFrame step over 0 and the already
		// finished frame 1, so current and the next frame are both 2.
		assertEquals(2, sessionVideo.getEncoderNextFrame());
		assertTrue(sessionVideo.isScalerWorkWaiting());
	}

	// when every encoder passes the source through, a frame holds no buffer
	@Test
	public void passThroughOnlyFramesHoldNoBuffer()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.setDecoderTotalFrames(1);

		sessionVideo.incDecoderSentFrames();
		// One frame sent into a one-buffer ring fills it.
		assertEquals(-1, sessionVideo.getDecoderNextFrame());
		sessionVideo.markEncoderAllFramesDone();
		// markEncoderAllFramesDone sets decoder current to sent (1), so 1 - 1 < 1 and the next
		// frame is 1.
		assertEquals(1, sessionVideo.getDecoderNextFrame());
	}
}
