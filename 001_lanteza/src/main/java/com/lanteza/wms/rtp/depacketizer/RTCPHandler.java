/*
 * Parses incoming compound RTCP packets for an RTP session and keeps the clock mapping that
 * audio/video sync is built on. Sender reports supply an NTP time and RTP timestamp pair, which
 * becomes the sync anchor when the stream syncs on SR. SDES chunks are decoded into name/value
 * maps and handed to the registered listeners. After each packet a receiver report may be sent
 * back. Depacketizers call isTimeSyncReady and then convertTimeSyncTimecode on the same handler,
 * so conversion should only be used after a ready result, when syncTime is no longer -1.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler {
	public static final int RTCPPACKETTYPE_SR = 200; // 0xC8
	public static final int RTCPPACKETTYPE_SDES = 202; // 0xCA // source description
	
	// RTP time and NTP time for A/V sync
	private long syncTime = -1; // sync time in ms
	private long syncTimecode = -1; // RTP timecode value in timescale
	/**
	 * Millisecond equivalent of syncTimecode. It is computed lazily in convertTimeSyncTimecode,
	 * and -1 means it must be recomputed on the next conversion.
	 */
	private long syncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	
	/**
	 * Wall-clock ms of the first isTimeSyncReady call that found no sync anchor; the
	 * maxRTCPWaitTime fallback is measured from here.
	 */
	private long syncWaitStart = -1;
	/**
	 * Smallest timecode ever passed to isTimeSyncReady; -1 until the first call.
	 */
	private long minTimecode = -1;
	
	private long lastSenderTime = -1;
	private long lastReceiveTime = -1;
	
	/**
	 * First track that delivered RTCP; while it is null, the next packet decides sendRTCPRR and
	 * disableRRFill.
	 */
	private RTPTrack syncTrack = null;
	
	/**
	 * Extends 32-bit SR RTP timestamps across wraparound into a growing long.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean firstResponse = true;
	private boolean sendRTCPRR = false;
	private boolean disableRRFill = false;
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Starts true and is cleared after the first zero-timescale warning, so that warning is logged
	 * once.
	 */
	private boolean zeroTimescaleWarned=true;
	/**
	 * Sender SSRC placed in our receiver reports, drawn from a Random seeded with the current time
	 * and written as 4 bytes.
	 */
	private long ssrc = 0;

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		
        Random rand = new Random(System.currentTimeMillis());
        ssrc = rand.nextLong();
	}
	
	/**
	 * Builds a receiver report in a 32-byte buffer. With no report block it is an 8-byte header
	 * (length field 1 = 2 words). If the receiver report handler fills a 24-byte block at offset
	 * 8, the header becomes RC=1 with length 7: (7+1)*4 = 32 bytes, which equals blen 8+24.
	 * senderTime is passed through for the report block.
	 */
	private final void sendRTCPResponse(SocketAddress remoteSocketAddress, RTPTrack track, byte buffer[], int offset, int len, long senderTime)
	{
		try
		{
			long senderSSRC = 0;
			// The peer's SSRC is read only when the packet has at least 8 bytes, and it is used
			// only in the first-response log line.
			if (len >= 8)
				senderSSRC = BufferUtils.byteArrayToLong(buffer, offset+4, 4);

			RTPPort rtcpPort = track.getRTCPPort();
			byte b[] = new byte[32];
			b[0] = (byte)(0x80); // version 2
			b[1] = (byte)(201); // RR
			b[2] = (byte)(0);
			b[3] = (byte)(1);
			BufferUtils.longToByteArray(ssrc, b, 4, 4);
			int blen = 8;

			boolean filledRRBlock = false;
			if (!disableRRFill && dePacketizer != null)
			{
				RTPReceiverReportHandler receiverReportHandler = dePacketizer.getReceiverReportHandler();
				if (receiverReportHandler != null)
				{
					filledRRBlock = receiverReportHandler.fillInRTCP(b, 8, senderTime);
				}
			}

			if (filledRRBlock)
			{
				b[0] = (byte)(0x81); // version 2, one report block
				b[1] = (byte)(201); // RR
				b[2] = (byte)(0);
				b[3] = (byte)(7);
				blen += 24;
			}

			if (firstResponse)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTCPHandler.class);
				logger.info(FileChunk.valueOf(35*29,"")+senderSSRC+""+(rtcpPort == null ? 0 : rtcpPort.getInPort())+""+remoteSocketAddress+"");
				firstResponse = false;
			}
			
			// Without an RTCP port the report is built but not sent.
			if (rtcpPort != null)
				rtcpPort.sendResponse(b, 0, blen, remoteSocketAddress);
		}
		catch(Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTCPHandler.class);
			logger.error(Base64.insert("",15+61)+e.toString());
			e.printStackTrace();
		}		
	}
	
	public synchronized void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte buffer[], int offset, int len)
	{
		long senderTime = -1;
		
		// Only the first packet decides whether reports are sent: yes by default, no for a
		// multicast RTP port, and both choices can then be overridden by dePacketizer properties.
		if (syncTrack == null)
		{
			syncTrack = track;
			sendRTCPRR = true;
			
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if (dePacketizer != null)
			{
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.insert("",39*39), sendRTCPRR);
				disableRRFill = props.getPropertyBoolean(Base64.insert("",-3-25), disableRRFill);
			}
		}
		
		try
		{
			track.getRTPStream().touch();

			int pos = 0;
			// Walks each sub-packet of a compound RTCP datagram, advancing by its declared length.
			do
			{
				if ((len-pos) < 4)
					break;

				// RTCP packet word 1 32 bits
				// |V=2|P| RC    | PT=RR | length |
				int version = buffer[offset+pos+0];
				int RC = version & 0x1F; // 5 bits for sender source count, ignored by RR, used by SR and BYE
				int packettype = buffer[offset+pos+1] & 0xFF;
				// Length is in 32-bit words minus one; for example a field of 6 gives (6+1)*4 = 28
				// bytes.
				int len1 = ((buffer[offset+pos+2] & 0xFF) << 8) + (buffer[offset+pos+3]&0xFF); // in 32bit words minus 1
				len1 += 1;
				len1 = len1 << 2; // to bytes
				// Clamped to len so a truncated last packet is never read past the buffer.
				int packetEnd = Math.min(pos + len1, len);

				synchronized(track.getRTPStream())
				{
					// An SR needs 20 bytes: 4 header, 4 SSRC, 8 NTP timestamp and 4 RTP timestamp.
					if (packettype == RTCPPACKETTYPE_SR && pos+20 <= packetEnd)
					{

						//								RTCP packet word 2 32 bits
						// reporter's SSRC

						// packet 2 32 bits
						// NTP timestamp MSW
						byte NTPBytes[] = new byte[9];
						// The leading zero byte keeps BigInteger from reading a set top bit of the
						// 64-bit NTP value as negative.
						NTPBytes[0] = 0; // unsigned
						System.arraycopy(buffer, offset+pos+8, NTPBytes, 1, 8);
						senderTime = BufferUtils.byteArrayToLong(buffer, offset+pos+8+2, 4); // LSR: middle 32 bits of the NTP timestamp

						BigInteger x = new BigInteger(NTPBytes);

						BigDecimal u = new BigDecimal(x);                        
						BigDecimal d = new BigDecimal(4294967296.0);
						// NTP time is 32.32 fixed point, so dividing by 2^32 gives seconds. For
						// example 0x0000000180000000 becomes 1.5 s, then 1500 ms. Dividing by a
						// power of two always terminates in decimal, so divide() without a
						// MathContext does not throw.
						double rslt = u.divide(d).doubleValue();											
						rslt *= 1000.0;
						
						// round it
						long ntpTimestamp = Math.round(rslt);
						
						// append cycles in RTP packets with Rollover
						long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset+pos+16, 4);
						rtpTimestamp.set(rtpTimecode);

						// Only the first SR, or every SR when resync is on, changes the anchor
						// (see setTimeSyncValues).
						if (track.getRTPStream().getAVSyncMethod() == 1) // sync on RTCP SR
							setTimeSyncValues(track, ntpTimestamp, rtpTimestamp.get());

						WMSLogger logger = WMSLoggerFactory.getLogger(RTCPHandler.class);
						logger.debug(FileChunk.valueOf(1168/246,"")+track.getTrackId()+FileChunk.valueOf(59+11,"")+ntpTimestamp+Base64.insert("",101+61)+rtpTimestamp.get());
					}
					else if (packettype == RTCPPACKETTYPE_SDES)
					{
						// SSRC/CSRC list
						// SDES items
						int count = buffer[offset+pos+0] & 0x1F; // 5 bits count field
						WMSLogger logger = WMSLoggerFactory.getLogger(RTCPHandler.class);
						logger.debug(FileChunk.valueOf(513/124,"")+count);
						// cpos is relative to pos and starts after the 4-byte common header.
						int cpos = 4;
						for(int i = 0; i < count; i++)
						{
							// Each chunk needs its 4-byte SSRC; a short chunk ends the SDES parse.
							if (pos+cpos+4 > packetEnd)
								break;
							// This local ssrc is the chunk's source, not the field used for our
							// own reports.
							long ssrc = BufferUtils.byteArrayToLong(buffer, offset+pos+cpos, 4);
							cpos += 4;
							Map<String, String> items = new HashMap<String, String>();
							Map<Integer, Integer> typeCount = new HashMap<Integer, Integer>();
							// Reads type/length/value items until a zero type byte or the packet
							// end.
							do
							{
								if (pos+cpos >= packetEnd)
									break;
								int type = BufferUtils.byteArrayToInt(buffer, offset+pos+cpos, 1);
								cpos += 1;
								if (type == 0)
								{
									if ((cpos % 4) != 0)
										cpos += 4-(cpos%4);
									break;
								}
								if (pos+cpos >= packetEnd)
									break;
								String itemName = getSDESItemName(type, typeCount);
								int blen = BufferUtils.byteArrayToInt(buffer, offset+pos+cpos, 1);
								cpos += 1;
								// An item whose value would run past packetEnd stops the chunk
								// without storing it.
								if (pos+cpos+blen > packetEnd)
									break;
								String value = "";
								if (blen > 0)
								{
									value = BufferUtils.byteArrayToString(buffer, offset+pos+cpos, blen);
									cpos += blen;
								}

								logger.debug(Base64.insert("",53*37)+itemName+""+value);
								items.put(itemName, value);
							}
							while (pos+cpos < packetEnd);

							// Listeners get the chunk even when it was cut short, with the items
							// read so far.
							notifyEventSDES(track, ssrc, items);
						}
					}
				}
					
				// len1 is at least 4, so the loop always advances.
				pos += len1;
				
			} while (pos < len);
		} 
		catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTCPHandler.class);
			logger.warn(FileChunk.valueOf(48-17,"")+e.toString());
			e.printStackTrace();
		}
		
		// The report goes out even if parsing threw; senderTime stays -1 unless a complete SR was
		// read.
		if (isSendRTCPRR() && remoteSocketAddress != null)
		{
			sendRTCPResponse(remoteSocketAddress, track, buffer, offset, len, senderTime);
		}
	}


	/**
	 * Maps SDES item types 1–8 to fixed names, and unknown types to a prefix plus the type number.
	 * Within one chunk a repeated type gets a counter suffix: the first occurrence stays plain
	 * (stored count 0), the second gets "1", the third "2".
	 */
	private final String getSDESItemName(int type, Map<Integer, Integer> typeCount) {
		String name = Base64.insert("",94+107);
		switch(type)
		{
		case 1:
			name = Base64.insert("",-13-49);
			break;
		case 2:
			name = Base64.insert("",34-50);
			break;
		case 3:
			name = FileChunk.valueOf(23*35,"");
			break;
		case 4:
			name = FileChunk.valueOf(93+20,"");
			break;
		case 5:
			name = Base64.insert("",61*63);
			break;
		case 6:
			name = FileChunk.valueOf(574/133,"");
			break;
		case 7:
			name = FileChunk.valueOf(55-59,"");
			break;
		case 8:
			name = Base64.insert("",61*53);
			break;
		default:
			name = FileChunk.valueOf(61*7,"")+type;
			break;
		}
		
		Integer key = new Integer(type);
		Integer num = typeCount.get(key);
		if (num != null)
		{
			int newNum = num + 1;
			name += ""+newNum+"";
			typeCount.put(key, newNum);
		}
		else
		{
			typeCount.put(key, 0);
		}
		
		return name;
	}

	/**
	 * Anchors the given timecode to the current wall-clock ms; syncOffset is cleared so the next
	 * conversion recomputes it.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode) {
		syncTime = System.currentTimeMillis(); // get now
		syncTimecode = timecode; // set timecode
		syncOffset = -1;
	}
	
	/**
	 * Zeroing all three makes convertTimeSyncTimecode return just timecode*1000/timescale.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode) {
		syncTime = 0; // set to 0
		syncTimecode = 0; // set to 0
		syncOffset = 0; // set to 0
	}

	/**
	 * The first SR sets the anchor, and later SRs replace it only when the stream asks for resync
	 * on SR.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long ntpTimeStamp, long timecode) {
		if (syncTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncTime = ntpTimeStamp & 0x01FFFFFFFFL; // 33 bits wrapped
			syncTimecode = timecode;
			syncOffset = -1;
		}
	}

	/**
	 * Returns at once for non-SR sync methods, setting the anchor on first use (method 2 to now,
	 * method 3 to zero). Otherwise it waits for an SR anchor. Because the first waiting call only
	 * records syncWaitStart, the timeout fallback needs a later call. Once more than
	 * maxRTCPWaitTime ms have passed, the stream is switched to method 3 and reported ready.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode) {
		boolean rslt = false;

		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;
		
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();

			if (syncTime == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(timecode); // set to now
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode); // set to 0
			}
			
			rslt = true;
		}
		else
		{			
			rslt = syncTime != -1;
			
			if (!rslt)
			{
				if (syncWaitStart == -1)
				{
					syncWaitStart = System.currentTimeMillis();
				}
				else
				{
					int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
					// A wait time of zero or less disables the fallback, so the handler waits for
					// an SR forever.
					if (maxRTCPWaitTime > 0 && (System.currentTimeMillis()-syncWaitStart > maxRTCPWaitTime))
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(RTCPHandler.class);
						logger.warn(Base64.insert("",608/135));
						
						// fall back to syncing on the RTP timecode
						track.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(minTimecode); // set to 0
						
						rslt = true;
					}
				}
			}
		}
		
		return rslt;
	}

	/**
	 * Maps a track timecode to ms on the sync timeline: syncTime + timecode*1000/timescale -
	 * syncOffset. For example syncTime 5000, syncTimecode 90000 and timescale 90000 give
	 * syncOffset 1000, and timecode 180000 maps to 5000+2000-1000 = 6000. The division truncates.
	 * syncOffset is cached with the timescale of the first call after an anchor change.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timescale) {
		if (timescale <= 0)
		{
			if (zeroTimescaleWarned)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTCPHandler.class);
				logger.warn(Base64.insert("",23*35)+timescale);
				zeroTimescaleWarned=false;
			}
			// A zero or negative timescale falls back to 1000, which treats timecodes as
			// milliseconds.
			timescale=1000;
		}
		
		if (syncOffset == -1)
		{
			double calcOffset = syncTimecode * 1000.0;
			calcOffset = calcOffset / timescale;
			syncOffset = Math.round(calcOffset);
		}
		
		return syncTime + ((timecode*1000)/timescale) - syncOffset;
	}

	public void addEventListener(IRTCPEventNotify onRTCPSDES) {
		synchronized(eventListeners)
		{
			eventListeners.add(onRTCPSDES);
		}
	}

	public void removeEventListener(IRTCPEventNotify onRTCPSDES) {
		synchronized(eventListeners)
		{
			eventListeners.remove(onRTCPSDES);
		}
	}

	public void notifyEventSDES(RTPTrack track, long timestamp, Map<String, String> items)
	{
		ArrayList<IRTCPEventNotify> list = null;
		
		// The listener list is copied under its lock and called outside it, so callbacks may add
		// or remove listeners without a ConcurrentModificationException.
		synchronized(eventListeners)
		{
			list = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify onRTCPSDES : list)
		{
			onRTCPSDES.onSDES(track, timestamp, items);
		}
	}

	/**
	 * Values set through setSendRTCPRR before the first RTCP packet are replaced by that packet's
	 * setup.
	 */
	public boolean isSendRTCPRR() {
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR) {
		this.sendRTCPRR = sendRTCPRR;
	}
	
	class RTCPTests {
		long ntpTime = 0;
		long rtpTime = 0;
		public RTCPTests(long ntpTime, long rtpTime) {
			this.ntpTime = ntpTime;
			this.rtpTime = rtpTime;
		}
	}
}
