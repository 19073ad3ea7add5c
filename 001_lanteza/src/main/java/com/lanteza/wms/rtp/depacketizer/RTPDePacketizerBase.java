/*
 * Shared groundwork for RTP de-packetizers. Callers run setProperties and then init; for each
 * packet, a subclass runs checkRTPSSRC or checkRTCPSSRC to filter by sender host and SSRC, then
 * removeRTPPadding and skipRTPExtensions to locate the payload, then setVideoCodecId or
 * setAudioCodecId to publish the codec once. The first call to each check latches that check's
 * settings and sender host from the track's stream, and the first SSRC seen becomes the expected
 * one for both checks. The RTCPHandler built over this instance and the receiver report handler
 * are held here for subclasses and callers.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

	/**
	 * Both are set by init; subclasses read them after init has run.
	 */
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * Expected SSRC, latched from the first checked packet of either kind; -1 means none is
	 * latched yet.
	 */
	private long rtpSsrc = -1;
	private boolean ssrcMismatchLogged = false;
	private boolean rtcpSsrcMismatchLogged = false;
	protected boolean debugLog = false;

	/**
	 * True means the stream's check settings have not been read yet; the first checkRTPSSRC call
	 * reads them and clears this.
	 */
	private boolean rtpSsrcChecked = true;
	private boolean rtpCheckSsrc = true;
	/**
	 * Stays null when host checking is off or the first sender was not an InetSocketAddress; null
	 * disables the host comparison.
	 */
	private String rtpHostAddress = null;

	private boolean rtcpSsrcChecked = true;
	private boolean rtcpCheckSsrc = true;
	private String rtcpHostAddress = null;

	/**
	 * Milliseconds between missing-RTCP warnings; init may replace it from properties, and a value
	 * of 0 or less turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;

	/**
	 * init reads from this map, so setProperties must run before init for configured values to
	 * take effect.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Returns the length without RTP padding: when the P bit (0x20 of the first byte) is set, the
	 * last byte holds the pad count. Example: length 172 with last byte 4 gives 168; a pad count
	 * larger than the length clamps to 0. Length 0 skips the check, so no byte is read.
	 */
	protected int removeRTPPadding(byte[] data, int offset, int length)
	{
		 int length2 = length;
		 
		 boolean p = length>0 && (((data[offset + 0] & 0xff)>>5) & 1) == 1;
		 if (p)
		 {
			 int padLen = data[offset + length-1] & 0xff;
			 length2 -= padLen;
			 if (length2 < 0)
				 length2 = 0;
		 }

		return length2;
	}
	
	/**
	 * Publishes the codec id to the track only on the first call for this instance; later ids are
	 * ignored.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (!setVideoCodecId)
		{
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (!setAudioCodecId)
		{
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	/**
	 * Merges into the existing map instead of replacing it, so incoming keys overwrite and other
	 * keys stay.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Keeps the 6000 ms warning interval when the property is absent.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		this.rtcpMissingWarningTime = properties.getPropertyInt(FileChunk.valueOf(504 / 115, ""), rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();				
	}
	
	/**
	 * The first call only starts the clock; after that, a warning is logged at most once per
	 * interval, and the clock restarts after each warning.
	 */
	public void checkRTCPMissingWarning()
	{
		if(lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if(rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", -64 - -23));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns true only if the sender matches the latched host (when host checking is on) and the
	 * packet carries the latched SSRC (when SSRC checking is on). A mismatch is logged once, and
	 * the packet is reported as rejected every time.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if(rtpSsrcChecked == true)
		{
			this.rtpCheckSsrc = track.getRTPStream().isCheckSSRC();
			if(track.getRTPStream().isCheckIpAddr())
			{
				if(remoteAddress!=null && remoteAddress instanceof InetSocketAddress)
					this.rtpHostAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
			}
			rtpSsrcChecked = false;
		}
		
		boolean hostAddendMatched = true;
		
		if(this.rtpHostAddress!=null)
		{
			if(remoteAddress!=null && remoteAddress instanceof InetSocketAddress)
			{
				if(!((InetSocketAddress)remoteAddress).getAddress().getHostAddress().equals(this.rtpHostAddress))
				{
					hostAddendMatched = false;
					if (hostAddendMatched == false)
					{
						if (!ssrcMismatchLogged)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.valueOf(40 - -61, "")+ ((InetSocketAddress)remoteAddress).getAddress().getHostAddress() + ""+this.rtpHostAddress);
							ssrcMismatchLogged = true;
						}
					}
				}
			}
		}
			
		boolean ssrcAddendMatched = true;
		
		if(this.rtpCheckSsrc)
		{
			ssrcAddendMatched = false;
			
			// Reads the 4-byte SSRC field at RTP header offset 8.
			long ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);
			if (rtpSsrc == -1)
			{
				rtpSsrc = ssrc;
				ssrcAddendMatched = true;
			}
			else if (ssrc == rtpSsrc)
			{
				ssrcAddendMatched = true;
			}

			if (ssrcAddendMatched == false)
			{
				if (!ssrcMismatchLogged)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", 13 - 35) + Long.toHexString(rtpSsrc) + "" + Long.toHexString(ssrc));
					ssrcMismatchLogged = true;
				}
			}
		}
		
		return hostAddendMatched == true && ssrcAddendMatched == true;
	}
	
	/**
	 * Applies the same filter to RTCP packets, with its own latched settings and host. It compares
	 * against the same rtpSsrc as checkRTPSSRC, so whichever packet type arrives first sets the
	 * expected SSRC.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if(rtcpSsrcChecked == true)
		{
			this.rtcpCheckSsrc = track.getRTPStream().isCheckSSRC();
			if(track.getRTPStream().isCheckIpAddr())
			{
				if(remoteAddress!=null && remoteAddress instanceof InetSocketAddress)
					this.rtcpHostAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
			}
			rtcpSsrcChecked = false;
		}
		
		boolean hostAddendMatched = true;
		
		if(this.rtcpHostAddress!=null)
		{
			if(remoteAddress!=null && remoteAddress instanceof InetSocketAddress)
			{
				if(!((InetSocketAddress)remoteAddress).getAddress().getHostAddress().equals(this.rtcpHostAddress))
				{
					hostAddendMatched = false;
					if (hostAddendMatched == false)
					{
						if (!ssrcMismatchLogged)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.valueOf(59 - -24, "")+ ((InetSocketAddress)remoteAddress).getAddress().getHostAddress() + ""+this.rtcpHostAddress);
							ssrcMismatchLogged = true;
						}
					}
				}
			}
		}
			
		boolean ssrcAddendMatched = true;
		
		if(this.rtcpCheckSsrc)
		{
			ssrcAddendMatched = false;
			
			// In RTCP the sender SSRC follows the 4-byte common header, so it is read at offset 4.
			long ssrc = BufferUtils.byteArrayToLong(data, offset + 4, 4);
			if (rtpSsrc == -1)
			{
				rtpSsrc = ssrc;
				ssrcAddendMatched = true;
			}
			else if (ssrc == rtpSsrc)
			{
				ssrcAddendMatched = true;
			}

			if (ssrcAddendMatched == false)
			{
				if (!rtcpSsrcMismatchLogged)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", -31 - 29) + Long.toHexString(rtpSsrc) + "" + Long.toHexString(ssrc));
					rtcpSsrcMismatchLogged = true;
				}
			}
		}
		
		return hostAddendMatched == true && ssrcAddendMatched == true;
	}
	
	/**
	 * Acts only when the track's stream has an application instance and a class name is
	 * configured. It loads that class by name, builds it with the no-argument constructor, hands
	 * it the timecode provider and registers it on the given handler. Any exception while doing so
	 * is logged and no listener is added.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		 if (track.getStream().getAppInstance() != null)
		 {
			  String rtpRTCPClass = properties.getPropertyStr(Base64.insert("", 43 - 35));
			  if (rtpRTCPClass != null)
			  {
			   try
			   {
			    Class<?> c = Class.forName(rtpRTCPClass);
			    if (c != null)
			    {
			     IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)c.newInstance();
			     if (rtcpEventNotify != null)
			     {
			      rtcpEventNotify.setTimecodeProvider(timecodeProvider);
			      rtcpHandler.addEventListener(rtcpEventNotify);
			     }
			     else
			     {
			      WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.insert("", 5 + 82) + rtpRTCPClass);
			     }
			    }
			    else
			    {
			     WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.insert("", 558 / 94) + rtpRTCPClass);
			    }
			   }
			   catch (Exception e)
			   {
			    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.insert("", -2 - -37) + e.toString());
			   }
			  }
		 }		
	}
	
	/**
	 * Returns the payload start past an RTP header extension when the X bit (0x10 of byte 0) is
	 * set. The 16-bit length at pos4+2 counts 32-bit words, plus one word for the extension
	 * header. Example: pos4 12 with length field 2 gives 12 + 3*4 = 24. If the result would reach
	 * or pass length, pos4 is returned unchanged.
	 */
	public int skipRTPExtensions(byte[] data, int offset, int length, int pos4)
	{
		int pos5 = pos4;
		
		int vpxcc = data[offset + 0] & 0xff;
		boolean extBit = ((vpxcc>>4) & 1) == 1;
		if (extBit)
		{
			int hlen1 = data[offset + pos5 + 2] & 0xff;
			int hlen2 = data[offset + pos5 + 3] & 0xff;
			int httlen = (hlen1<<8) + hlen2 + 1;
			pos5 += httlen<<2;
			if (pos5 >= length)
				pos5 = pos4;
		}

		return pos5;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.receiverReportHandler;
	}
	
}
