/*
 * Drives a stream monitor over a published clientless live stream that gets no packets. The first
 * monitor pass reports the not-started state, and a pass made after a start timeout of 1 has run
 * out reports the startup timeout.
 */
package com.lanteza.wms.stream.monitor;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveTestApp;

import org.junit.Test;

// What is published to a live stream stops at the licence in its receiver (MediaStreamLiveTest), so a
// monitored live stream never shows packets: the monitor reports the startup timeout.
public class MediaStreamMonitorTest
{
	@Test
	public void liveStreamWithoutPacketsTimesOutAtStartup() throws Exception
	{
		LiveTestApp app = new LiveTestApp();
		IMediaStream stream = app.streams.getStreamClientless(1, "live");
		stream.setName("camera");
		stream.startPublishing();

		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.init(stream);
		monitor.setStreamMonitorStreamStartTimeout(1);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_NOTSTARTED, monitor.getHealthState());

		// Busy-waits until the clock is past the first pass's time code plus 1, so that the next
		// pass sees the timeout as elapsed.
		while (System.currentTimeMillis() <= monitor.getFirstMonitorTC() + 1)
			Thread.sleep(1);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT, monitor.getHealthState());
	}
}
