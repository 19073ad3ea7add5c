/*
 * Turns each RTP packet of an audio track accepted by canHandle into one RTPPacket of type 8 and
 * codec 11. It skips the RTP header and extensions and trims trailing 0xFF bytes or a 0x7F
 * terminator. It adds the remaining bytes as a single fragment and writes the packet with an
 * RTCP-adjusted timecode once time sync is ready. Without sync the packet is dropped with a
 * missing-RTCP warning. packet and fragmentCount are reset at the end of every successful call, so
 * only sequence and timestamp state carry over between packets.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Built fresh for each RTP packet and set back to null after it is written or dropped. If an
	 * exception skips that reset, the next packet's fragment is added to this one, which keeps its
	 * earlier timecode.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * True means the timescale warning has not been logged yet, and it is cleared after the first
	 * warning so that the warning appears at most once per instance.
	 */
	private boolean timescaleWarned = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(336 / 80, "")); 
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType!=null && sampleType.toLowerCase().startsWith(FileChunk.valueOf(357 / 98, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int traceCount = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(2 - 45, "")+track.getTrackId()+""+length+FileChunk.valueOf(-53 - 8, "")+DebugUtils.formatBytesShort(data, offset, traceCount)+"");
		}

		if (!checkRTCPSSRC(addr, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, data, offset, length);

	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int traceCount = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(53 - 6, "")+track.getTrackId()+""+length+Base64.insert("", 8 + 28)+DebugUtils.formatBytesShort(data, offset, traceCount)+"");			
		}

		receiverReportHandler.handleRTPPacket(addr, track, data, offset, length);
		
		if (!checkRTPSSRC(addr, track, data, offset, length))
			return;
		
		int payloadLength = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track,data, offset, payloadLength);

		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4); 
		timestamp.set(rtpTimecode);
		timecode = timestamp.get();
		
		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();
	
		setAudioCodecId(track, 11);
		
		try
		{
			int pos = skipRTPExtensions(data, offset, payloadLength, 12);
			
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				
				// Depends on the channel count: mono gives 2 and stereo gives 3.
				int frameType = 2
						+
						(channelCount - 1);
				
				if (timescale!=16000 && timescaleWarned)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(46 + 17, ""));
					timescaleWarned = false;
				}
				
				packet.setFrameType(frameType);
				// Set only when the packet is created, from the timestamp of the current RTP
				// packet.
				packet.setTimecode(timestamp.get());
			}
			
			// count trailing 0xFF bytes, ending at a 0x7F terminator
			int endpadcount = 0;
			// Checks at most the last two bytes. For example, an ending of FF 7F stops at 7F with
			// count 1, an ending of 7F FF gives 2, and an ending of AA FF gives 1.
			for(int i = 1; i < 3; i++) 
			{
				if (data[offset + payloadLength - i] == (byte)0x7F)
				{
					endpadcount++;
					break;
				}
				if (data[offset + payloadLength - i] != (byte)0xFF)
					break;
				endpadcount++;
			}
						
			// extract the speex frame data
			PacketFragment fragment = new PacketFragment(data, offset + pos, payloadLength-(pos+endpadcount));
			packet.addFragment(fragment);

			fragmentCount++;

			// send the packet
			boolean canHandleTimecode = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			if (!canHandleTimecode)
			{
				if (!canHandleTimecode)
					checkRTCPMissingWarning();
			}
			else
			{
				// Converts timestamp.get(), which matches the packet timecode because this call
				// created the packet.
				long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

				if (debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, adjTimestamp);
			}
			
			// Runs in both branches, so a packet that cannot be written yet is discarded instead
			// of kept.
			packet = null;
			fragmentCount = 0;
			
		}
		catch (Exception e)
		{			
			// Failures here are logged only at debug level.
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 57 * 47)+e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	
	///
	// IRTPTimecodeProvider
	///
		
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
	
}
