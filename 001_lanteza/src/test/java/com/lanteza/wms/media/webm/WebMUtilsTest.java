/*
 * Round-trips audio and video codec info through WebMUtils: a track header is written into a
 * packet and read back from the offset passed as the third argument. A further test checks that a
 * reader starting at a void element before the track skips over it.
 */
package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * WebM track headers as the transcoder writes them into codec config packets and the live receiver reads them back.
 */
public class WebMUtilsTest
{
	@Test
	public void audioTrackRoundTrip()
	{
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		audio.setCodecConfig(new byte[]{2, 1, 0x55});

		// Written with 2 as the third argument, the track is read from offset 2 to the end of the
		// packet.
		byte[] packet = WebMUtils.audioCodecConfigToWebMTrack(audio, 1, 2);
		MediaCodecInfoAudio read = WebMUtils.webmTrackToAudioCodecConfig(packet, 2, packet.length - 2);

		assertEquals(2, read.getAudioChannels());
		assertEquals(48000, read.getAudioSampleFrequency());
		assertArrayEquals(new byte[]{2, 1, 0x55}, read.getCodecConfig());
	}

	@Test
	public void videoTrackRoundTrip()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		video.setFrameRate(30.0);

		byte[] packet = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 5);
		MediaCodecInfoVideo read = WebMUtils.webmTrackToVideoCodecConfig(packet, 5, packet.length - 5);

		assertEquals(640, read.getDisplayWidth());
		assertEquals(360, read.getDisplayHeight());
		assertEquals(30.0, read.getFrameRate(), 0.001);
	}

	@Test
	public void trackAfterPaddingPastTheHeaderLengthIsRead()
	{
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		// With 0 as the third argument the packet is only the track, so its length measures the
		// track. Asking for header + 2 leaves room for a two-byte void element at offset header,
		// right before the track.
		int header = WebMUtils.audioCodecConfigToWebMTrack(audio, 1, 0).length;
		byte[] packet = WebMUtils.audioCodecConfigToWebMTrack(audio, 1, header + 2);
		packet[header] = (byte)0xEC; // void element of size 0
		// 0x80 is a one-byte size of zero, so the void element is exactly these two bytes.
		packet[header + 1] = (byte)0x80;

		assertEquals(2, WebMUtils.webmTrackToAudioCodecConfig(packet, header, packet.length - header).getAudioChannels());
	}
}
