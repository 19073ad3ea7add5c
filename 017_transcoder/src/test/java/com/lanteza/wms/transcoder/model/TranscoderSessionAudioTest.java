package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranscoderSessionAudioTest
{
	// audio frames go from the decoder buffer straight to the encoders: the buffer is free when all are done
	@Test
	public void decoderBufferIsFreedWhenAllEncodersAreDone()
	{
		TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
		sessionAudio.setDecoderTotalFrames(1);

		long frame = sessionAudio.getDecoderNextFrame();
		sessionAudio.incDecoderSentFrames();
		sessionAudio.addEncoderFrameCounter(frame, 2);
		assertEquals(-1, sessionAudio.getDecoderNextFrame());

		sessionAudio.markEncoderFrameDone(frame);
		assertEquals(-1, sessionAudio.getDecoderNextFrame());
		sessionAudio.markEncoderFrameDone(frame);
		assertEquals(1, sessionAudio.getDecoderNextFrame());
	}
}
