/*
 * Checks that DvrPacketHandler, after resetStream, passes on a data packet whose timecode is lower
 * than those seen before the reset. The anonymous subclass overrides handleHolder to record the
 * timecode of each holder handed on.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrPacketHandlerTest
{
	private static DvrAMFPacket data(long timecode)
	{
		byte[] body = { 0x02, 0x00, 0x01, 'x' };
		// The packet length is taken from the body array, so it matches the data that addData
		// appends.
		AMFPacket packet = new AMFPacket(18, 1, body.length, 0, timecode);
		packet.addData(body, 0, body.length);
		return new DvrAMFPacket(packet, timecode);
	}

	// after a reset the restarted stream's data packets start again from a low timecode and are kept
	@Test
	public void dataPacketsAfterAResetAreKept()
	{
		final List<Long> held = new ArrayList<Long>();
		DvrPacketHandler handler = new DvrPacketHandler()
		{
			public void handleHolder(DvrPacketHolder holder)
			{
				held.add(holder.getPacketTimecode());
			}
		};
		handler.initCapabilities(false, false, true);
		handler.handlePacket(null, data(5000));
		handler.resetStream(null);
		handler.handlePacket(null, data(100));
		// Both timecodes appear in arrival order; dropping the lower one after the reset would
		// leave only 5000.
		assertEquals("[5000, 100]", held.toString());
	}
}
