/*
 * Shared base for audio depacketizers. sendPacket maps a packet's RTP timecode through the shared
 * rtcpHandler, using the track's timescale, and writes the packet; any exception is logged rather
 * than thrown.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase {
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean inDebugLog)
	{
		try
		{
			int timeScale = track.getTimescale();

			// convert timecode to timeSyncTimecode
			long tc = packet.getTimecode();

			// The mapped time is used even without checking sync readiness, so callers should
			// check isTimeSyncReady first.
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(tc, timeScale);

			if (debugLog)
				packet.setDebugLog(true);

			packet.write(track, adjTimecode, inDebugLog);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.valueOf(-66 - -51,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem itemConfig) {
		super.init(rtpContext, itemConfig);
	}	
}
