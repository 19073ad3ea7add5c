/*
 * Rebuilds whole MP3 frames from RTP packets that carry an audio-specific header with a 16-bit
 * fragment offset after a 16-bit skipped field, as in RFC 2250. A packet with fragment offset zero
 * starts a frame: the first four payload bytes are decoded as an MP3 header to learn the frame
 * size. Consecutive continuation packets are appended until the collected size reaches that
 * length. The frame is then written to the track with a timecode converted through the RTCP
 * handler. startup() must run first so the RTCP event handler can read timecodes back through
 * getAdjTimecode().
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * This class is used for parsing an RTPPacket for the MP3 audio data.
 */
public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Registered with the RTCP handler in startup(), with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Raw timecode of the most recent accepted packet; -1 until one arrives, which makes
	 * getAdjTimecode() return -1.
	 */
	private long lastTimecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	/**
	 * Frame under assembly, created lazily by getOrCreatePacket() and set back to null once the
	 * frame is written, dropped or restarted.
	 */
	private RTPPacket packet = null;

	/**
	 * Sequence number of the last packet fully processed, used to spot gaps between continuation
	 * fragments.
	 */
	private long lastSequence = -1;
	/**
	 * True until a frame start is seen, and again after a gap, so stray continuation fragments are
	 * ignored.
	 */
	private boolean needResync = true;
	/**
	 * Expected byte count of the current frame (decoded size plus 4), or -1 when no frame header
	 * has been decoded.
	 */
	private  int frameLength = -1;

	public RTPDePacketizerRFC2250MP3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog) WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(-46 - 2, ""));
	}

	/**
	 * Accepts only audio tracks whose sample type has the expected prefix and whose RTP map type
	 * is 14.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if ( sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.valueOf(59 * 13, "")) && track.getRTPMapType() == 14)
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte b[], int offset, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(-17 - 62, "") + track.getTrackId() + "" + len + Base64.insert("", 23 + 101) + DebugUtils.formatBytesShort(b, offset, debugLen) + "");
		}
		

		// check if this RTCP packet is from our RTP packets source
		if (!checkRTCPSSRC(remoteSocketAddress, track, b, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, b, offset, len);
	}
	
	/**
	 * Returns the pending frame, creating it with the fixed type, codec and frame type and the
	 * given timecode only when none exists, so later fragments keep the first fragment's timecode.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte b[], int offset, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 90 - 40) + track.getTrackId() + "" + len + FileChunk.valueOf(11 * 39, "") + DebugUtils.formatBytesShort(b, offset, debugLen) + "");
		}

		// send the packet to the receiver report handler
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, b, offset, len);

		// check if this RTP packet is from our RTP packets source
		if (!checkRTPSSRC(remoteSocketAddress, track, b, offset, len))
			return;
		
		// handle padding
		int newPacketLen = removeRTPPadding(b, offset, len);

		// extract the sequence number and check for packet loss 
		sequence.handleRTPPacket(track, b, offset, newPacketLen);

		// get the 32 bit RTP timestamp from the RTP header 
		long rtptimestamp = BufferUtils.byteArrayToLong(b, offset + 4, 4);
		rtpTimestamp.set(rtptimestamp);
		lastTimecode = rtpTimestamp.get();
		int timescale = track.getTimescale();

		// set the audio codec id
		setAudioCodecId(track, 2);



		try
		{
			// extract / skip any RTP extensions
			int i = skipRTPExtensions(b, offset, newPacketLen, 12);

			// Skips the 16-bit field that precedes the fragment offset in the audio header.
			i += 2;

			int rtpFragmentOffset = BufferUtils.byteArrayToInt(b, offset + i, 2);
			i+=2;
			
			RTPPacket rtpPacket = null;
			
			// A non-zero offset means this payload continues a frame begun in an earlier packet.
			if(rtpFragmentOffset > 0)
			{
				if(needResync == false )
				{
					// Any gap in sequence numbers means part of the frame was lost, so fragments
					// are discarded until the next frame start.
					if(sequence.longValue() != lastSequence + 1)
					{
						needResync = true;
					}
					else
					{
						rtpPacket = getOrCreatePacket(rtpTimestamp.get());
						rtpPacket.addFragment(new PacketFragment(b, offset + i, newPacketLen -  i));
					}
				}
			}
			else
			{
				// A frame start always discards any partial frame, even if it never reached its
				// expected length.
				needResync = false;
				frameLength = -1;
				packet = null;
				
				byte header[] = new byte[4];
				System.arraycopy(b, offset + i, header, 0, header.length);
				MP3HeaderData data = new MP3HeaderData();
				int head = MP3BufferedDecoder.syncHeader((byte)0, header, data);
				if(head != 0)
				{
					MP3BufferedDecoder.decodeHeader(head, 0, data);
					// The 4 is added to the decoded frame size; for example, a decoded size of 413
					// gives 417, so payloads of 300 and then 200 bytes complete the frame on the
					// second packet (500 >= 417).
					frameLength = MP3BufferedDecoder.calculateFrameSize(data) + 4;
					rtpPacket = getOrCreatePacket(rtpTimestamp.get());
					rtpPacket.addFragment(new PacketFragment(b, offset + i, newPacketLen -  i));
				}
			}
			
			if(rtpPacket != null && frameLength != -1)
			{
				// Until RTCP time sync is ready for this timecode, the frame is dropped rather
				// than held.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!isTimeSyncReady)
				{
					packet = null;
					frameLength = -1;
					// check if a missing RTCP warning is needed
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else if(rtpPacket.getSize() >= frameLength)
				{
					// The frame is written only once the collected bytes reach the expected
					// length, using the current packet's timestamp converted by the RTCP handler.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);

					if (debugLog) rtpPacket.setDebugLog(true);
					rtpPacket.write(track, adjTimecode);
					packet = null;
					frameLength = -1;
				}
			}
			
			// Skipped when an exception is thrown, so the next continuation fragment looks like a
			// gap and forces a resync.
			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(613 / 170, "") + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns the last raw timecode converted to the track timescale, or -1 if no packet has
	 * arrived or time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
