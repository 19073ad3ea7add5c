/*
 * Creates the RTCP sender a packetizer uses: a class named in an application RTP property, or
 * RTPPacketizerRTCPSender when no class is named. The new sender is initialised with the
 * application, session and packetizer. If it cannot be created, a warning or error is logged and
 * null is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try
		{
			String packetizerClassStr = appInstance.getRTPProperties().getPropertyStr(FileChunk.valueOf(110 + 50, ""), null);

			if (packetizerClassStr!=null)
			{
			    try
			    {
					// The class is loaded by name and built with its no-argument constructor. Any
					// failure, including a class that does not implement the interface, leaves the
					// sender null and leads to the warning below.
					Class<?> packetizerClassType = Class.forName(packetizerClassStr);
					if (packetizerClassType!=null)
					{
						rtcpSender = (IRTPPacketizerRTCPSender) packetizerClassType.newInstance();
					}
			    }
			    catch(Exception e)
			    { }
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			if (rtcpSender!=null)
				rtcpSender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.valueOf(61 * 17, "")+packetizerClassStr);
				
		}
		catch(Exception e)
		{
			// An error such as a missing application instance ends here, and null is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.valueOf(46 + 79, "")+e.toString());
		}

		return rtcpSender;
	}
}
