/*
 * De-packetizes G.711 audio carried over RTP. canHandle picks codec id 7 or 8 from the track's
 * sample type, and startup registers the RTCP listeners. Each RTP packet goes through
 * receiver-report accounting, the host/SSRC filter, and padding and extension stripping, and its
 * payload becomes a single-fragment packet. That packet is written to the track only once RTCP
 * time sync is ready. The 32-bit RTP timestamp is extended through a rollover counter and kept in
 * lastTimecode, which getAdjTimecode serves as the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp across wraparound into a growing long value.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;

	private boolean initialized = true;
	
	/**
	 * Set by canHandle; while it is 0, handleRTPPacket tries to derive it from the sample type.
	 */
	private int codecId = 0;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(21 + 91, ""));
	}
	
	/**
	 * Accepts only audio tracks whose lowercased sample type starts with one of two prefixes, and
	 * records codec id 7 or 8 as a side effect. A null sample type yields false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				boolean canHandle = false;

				if (sampleType.toLowerCase().startsWith(FileChunk.valueOf(41 - -19, "")))
				{
					canHandle = true;
					codecId = 7;
				}
				else if (sampleType.toLowerCase().startsWith(FileChunk.valueOf(-41 - -23, "")))
				{
					canHandle = true;
					codecId = 8;
				}

				return canHandle;
			}
		}
		return false;
	}

	/**
	 * RTCP packets that fail the host/SSRC filter are dropped; the rest reach the RTCPHandler,
	 * which drives time sync.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int dStart = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 130 / 31) + track.getTrackId() + "" + length + FileChunk.valueOf(66 + 101, "") + DebugUtils.formatBytesShort(data, offset, dStart) + "");
		}

		if(!this.checkRTCPSSRC(remoteAddress, track, data, offset, length))
			return;
		
		this.rtcpHandler.handleRTCPPacket(remoteAddress, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int dStart = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(39 * 3, "") + track.getTrackId() + "" + length + Base64.insert("", 43 * 39) + DebugUtils.formatBytesShort(data, offset, dStart) + "");
		}

		// feed RR handler
		this.receiverReportHandler.handleRTPPacket(remoteAddress, track, data, offset, length);
		
		// Receiver-report accounting runs before this filter, so packets that are rejected here
		// are still counted there.
		if(!this.checkRTPSSRC(remoteAddress, track, data, offset, length))
			return;
		
		// Padding is stripped first so that pad bytes are not counted into the payload length.
		length = this.removeRTPPadding(data, offset, length);
		
			this.sequence.handleRTPPacket(track, data, offset, length);

			// The RTP timestamp sits at header bytes 4 to 7.
			long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);

			this.timecodeRollover.set(timecode);
			this.lastTimecode = this.timecodeRollover.get();

			int timeScale = track.getTimescale();
			int channels = track.getChannelCount();
			if (channels <= 0)
				channels = 1;

			// Publishes to the track only once, using codecId as it stands when the first packet
			// arrives.
			setAudioCodecId(track, codecId);

			try
			{
				int pos1 = 0;
				// 12 is the fixed RTP header size; pos1 and pos3 stay 0, so the payload starts
				// right after the header and any extension.
				int pos2 = 12;
				int pos3 = 0;

				// check for any rtp extensions
				int pos4 = this.skipRTPExtensions(data, offset, length, pos2);
				pos2 = pos4;
				
				if (this.codecId <= 0)
				{
					String sampleType = track.getSampleType();
					if (sampleType != null)
					{
						if (sampleType.toLowerCase().startsWith(Base64.insert("", 121 - 21)))
							this.codecId = 7;
						else if (sampleType.toLowerCase().startsWith(Base64.insert("", 63 * 51)))
							this.codecId = 8;
					}
				}
				
				// Example: a 172-byte packet with no extension or padding leaves 160 payload
				// bytes.
				int totalLength = length - (pos1 + pos2 + pos3);

				// currentPacket is cleared at the end of each successful pass, so each RTP packet
				// normally yields its own one-fragment packet.
				if (this.currentPacket == null)
				{
					this.currentPacket = new RTPPacket();
					this.currentPacket.setType(8);
					this.currentPacket.setCodec(this.codecId);

					// Starts from 2 plus (channels - 1), then ORs in 12, 8 or 4 according to the
					// timescale. Example: 8000 Hz mono gives 2, and 16000 Hz stereo gives 3 | 8 =
					// 11.
					int frameType = 2 + (channels - 1);
					if (timeScale > 22050)
						frameType = (byte)(frameType | 12);
					else if (timeScale > 11025)
						frameType = (byte)(frameType | 8);
					else if (timeScale > 8000)
						frameType = (byte)(frameType | 4);
					
					this.currentPacket.setFrameType(frameType);

					// use the timecode from the rolloverlong since it checks for rollbacks
					this.currentPacket.setTimecode(this.timecodeRollover.get());
				}

				PacketFragment fragment = new PacketFragment(data, offset + pos1 + pos2 + pos3, totalLength);
				this.currentPacket.addFragment(fragment);

				this.fragmentCount += 1;

				// Until RTCP time sync is ready, the packet is discarded and only the missing-RTCP
				// warning runs. Once sync is ready, the rolled-over timestamp is converted and the
				// packet is written with it.
				boolean isReady = this.rtcpHandler.isTimeSyncReady(track, this.currentPacket.getTimecode());
				if (!isReady)
				{
					if (!isReady)
						checkRTCPMissingWarning();
				}
				else
				{
					long adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(this.timecodeRollover.get(), timeScale);
					
					if (debugLog)
						this.currentPacket.setDebugLog(true);
					
					this.currentPacket.write(track, adjTimecode);
				}
				this.currentPacket = null;
				this.fragmentCount = 0;
			}
			catch (Exception e)
			{
				// Any exception drops this packet and is logged only at debug level.
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 35 - -62) + e.toString());
			}
	}

	/**
	 * Registers the generic RTCP handler with this object as its timecode provider, then any
	 * listener configured for the application.
	 */
	public void startup(RTPTrack track)
	{
		this.rtcpEventHandler.setTimecodeProvider(this);

		this.rtcpHandler.addEventListener(this.rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has set lastTimecode and time sync is ready. After that it returns
	 * the last rolled-over timestamp converted at the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (this.lastTimecode != -1L)
		{
			if (this.rtcpHandler.isTimeSyncReady(track, this.lastTimecode))
			{
				long adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, track.getTimescale());
				return adjTimecode;
			}
		}
		return -1;
	}
}
