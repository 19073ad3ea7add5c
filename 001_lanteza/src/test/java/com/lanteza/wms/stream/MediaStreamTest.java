/*
 * Checks that send and sendAMF3 on a disconnected media stream reach the callback registered under
 * the same name, with the message type that each path sets.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamTest
{
	@Test
	public void sentDataReachesItsCallbackAsADataMessage()
	{
		MediaStream stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		final List<String> calls = new ArrayList<String>();
		stream.registerCallback("onCue", (s, function, params) -> calls.add(function.getType() + ":" + params.getString(1)));

		stream.send("onCue", "first");
		stream.sendAMF3("onCue", "second");
		// Calls are recorded in order: send gives type 18 and sendAMF3 gives type 15, each with
		// its own first value.
		assertEquals("[18:first, 15:second]", calls.toString());
	}
}
