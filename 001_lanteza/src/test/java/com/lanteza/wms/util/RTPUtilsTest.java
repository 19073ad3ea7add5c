/*
 * Checks that the codec config packet RTPUtils builds from an SPS and one PPS is recognised by
 * FLVUtils.isVideoCodecConfig when carried as a type 9 AMFPacket.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.*;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPUtilsTest
{
	@Test
	public void h264CodecConfigPacketIsSequenceHeader()
	{
		List<byte[]> ppsList = new ArrayList<byte[]>();
		ppsList.add(new byte[] {0x68, (byte)0xCE, 0x3C, (byte)0x80});
		byte[] config = RTPUtils.formatH264CodecConfigPacket(new byte[] {0x67, 0x42, 0x00, 0x1E, (byte)0x95}, ppsList, null);

		AMFPacket packet = new AMFPacket();
		packet.setType(9);
		packet.setDataBuffer(config);
		assertTrue(FLVUtils.isVideoCodecConfig(packet));
	}
}
