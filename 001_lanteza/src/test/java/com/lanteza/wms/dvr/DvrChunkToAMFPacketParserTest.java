/*
 * Calls the private static codecConfigPacket through reflection for an audio config with codec id
 * 11. The packet data is expected to be a single zero byte followed by the three config bytes.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;

import java.lang.reflect.Method;

import org.junit.Test;

public class DvrChunkToAMFPacketParserTest
{
	@Test
	public void codecConfigOfAnotherAudioCodecGetsAPacket() throws Exception
	{
		MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
		codecInfo.setCodecId(11);
		codecInfo.setCodecConfig(new byte[] {1, 2, 3});
		Method codecConfigPacket = DvrChunkToAMFPacketParser.class.getDeclaredMethod("codecConfigPacket", UUIDCodecInfoData.class);
		codecConfigPacket.setAccessible(true);

		// The receiver is null because the method is static.
		AMFPacket packet = (AMFPacket) codecConfigPacket.invoke(null, new UUIDCodecInfoData(8, 11, codecInfo));

		assertArrayEquals(new byte[] {0, 1, 2, 3}, packet.getData());
	}
}
