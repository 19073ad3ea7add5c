/*
 * Provides the shared delivery path for video depacketizers. sendPacket writes an assembled
 * RTPPacket to the track once RTCP time sync covers its timecode, converting that timecode through
 * rtcpHandler. For codec 7 it first derives a codec config from the packet's parameter sets when
 * the track has none. It writes the config from getCodecConfig ahead of the first packet.
 * Subclasses override isCodecConfig and getCodecConfig, whose defaults report no config.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet is written, so the codec config is written at most once per
	 * instance.
	 */
	protected boolean isFirstPacket = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{		
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean bForceIFrame)
	{
		try
		{
			int timescale = track.getTimescale(); 
			boolean hasCodecConfig = isCodecConfig(track);
			boolean canHandleTimecode = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			// With no config yet for codec 7, one is built from the packet's sps and ppss and the
			// track's profile-level-id bytes and stored on the track.
			if (packet.getCodec() == 7 && !hasCodecConfig)
			{
				RTPPacketCodecConfigInfo codedConfigInfo = packet.getH264CodecConfigInfo(track);
				if (codedConfigInfo!=null)
				{
					byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(codedConfigInfo.sps, codedConfigInfo.ppss, profileLevelIdBytes);
					track.setCodecConfig(codecConfig);
					hasCodecConfig = true;
				}
			}
			
			// Packets that arrive before time sync is ready are dropped with a missing-RTCP
			// warning.
			if (!canHandleTimecode)
			{
				if (!canHandleTimecode)
					checkRTCPMissingWarning();
			}
			else
			{				
				// Codec 7 packets that still have no config are not written.
				if (packet.getCodec() != 7 || hasCodecConfig)
				{
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				
					if (isFirstPacket)
					{
						if (packet.getCodec() == 7)
						{
							// The config is written at the same adjusted timecode just before the
							// packet, but only if a subclass returns one.
							byte[] codecConfig = getCodecConfig(track);
							if (debugLog)
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.insert("", 140 / 31)+(codecConfig == null? Base64.insert("", 632 / 108):DebugUtils.formatBytes(codecConfig)));

							if (codecConfig!=null)
								RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
						}					
						// Cleared after the first written packet whatever its codec, so later
						// codec 7 packets never trigger a config write here.
						isFirstPacket = false;
					}
	
					if (debugLog)
						packet.setDebugLog(true);
					packet.write(track, adjTimecode, bForceIFrame);
				}
			}
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 869 / 179)+e.toString());
			
			e.printStackTrace(); 
		}

	}		
}
