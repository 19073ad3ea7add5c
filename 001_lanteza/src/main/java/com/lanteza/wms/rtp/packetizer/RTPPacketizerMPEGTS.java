/*
 * Repackages FLV-style audio and video packets into MPEG-2 transport stream packets of 188 bytes
 * and sends them, optionally behind an RTP header, in blocks of several TS packets.
 * handleAMFPacket is the single entry point: on its first call it reads tuning values from the
 * stream properties, then it periodically emits PAT/PMT tables, buffers AAC or MP3 frames into
 * multi-frame PES packets, and splits H.264 frames into Annex B NAL units with start codes before
 * wrapping them in PES and TS headers. All output goes into the shared block buffer through
 * ensureBlockSpace, which sends a block whenever it fills; flushBlock sends a partial block only
 * when flush-every-packet is enabled. extractStreamInfo should run before packets arrive so the
 * PMT stream types and the audio PCR decision see the real codecs.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Default number of wall-clock milliseconds between PAT/PMT insertions; handleAMFPacket
	 * compares it against System.currentTimeMillis, not media time.
	 */
	public final static int PATINTERVAL = 1000;
	public final static int PCRINTERVAL = 36;

	/**
	 * TS packets are 188 bytes starting with sync byte 71 (0x47); the 12-byte RTP header is
	 * reserved at the front of a block only when isRTPWrapped is set.
	 */
	public final static int TS_PACKETLEN = 188;
	public final static int TS_RTPHEADER = 12;
	public final static int TS_SYNCBYTE = 71;
	/**
	 * Seven TS packets per block gives 7 × 188 = 1316 bytes of TS data per send. Three audio
	 * frames are grouped into one PES packet by default.
	 */
	public final static int TS_PACKETPERBLOCK = 7;
	public final static int TS_AUDIOGROUPCOUNT = 3;
	
	
	/**
	 * Track that all TS output is sent on. handleAMFPacket resolves it lazily from the output
	 * track's RTP stream; while it is null, no media is packetized.
	 */
	protected RTPTrack transportTrack = null;
	
	/**
	 * Wall-clock time of the last PAT/PMT write; -1 forces a write on the first packet.
	 */
	protected long lastPAT = -1L;
	protected int patInterval = PATINTERVAL;
	
	/**
	 * block holds up to mpegtsPacketsPerBlock TS packets, pcount is how many slots are in use, and
	 * pptr is the byte offset of the slot currently being filled (just past the RTP header for the
	 * first slot).
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;
	
	/**
	 * PIDs 256 and 257 are the ones announced in the PMT. Stream IDs 0xE0 and 0xC0 are the MPEG-2
	 * PES IDs of the first video and first audio stream.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xE0;
	protected int videoCodec = -1;
		
	protected int audioPID = 257;
	protected int dataPID = 258;
	
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	
	/**
	 * Continuity counters start at -1, meaning "not used yet", so the first media packet on a PID
	 * carries 1. Only the low 4 bits reach the header. The PAT and PMT share patCCounter.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;

	/**
	 * aacFrame holds the decoded AAC codec config and is reused as the template for every ADTS
	 * header. The SPS/PPS parts are prepended to keyframes that lack them.
	 */
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	/**
	 * Millisecond timecodes of the latest audio group and video frame, plus the last PCR produced;
	 * computePCRTimecode reads all three.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	/**
	 * Cleared after the first TS packet of each kind, so only that packet sets the discontinuity
	 * indicator (0x80) in its adaptation field.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	/**
	 * Queue of audio frames waiting to be written as one PES packet. fragments alternate header
	 * and payload for AAC, or hold payload only for MP3. byteCount is the PES payload size.
	 * firstTimestamp, in 90 kHz ticks, becomes the group's PTS.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
		/**
		 * firstTimestamp and lastTimestamp are not reset here. They are overwritten on the next
		 * frame, because firstTimecode == -1 is the marker for a new group.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}
	
	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;

	/**
	 * Milliseconds subtracted from the PCR so the clock runs behind the PTS values by this much.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When set, PES length fields are written as 0 and video frames are no longer split into
	 * several PES packets.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	/**
	 * Running AAC clock counted in samples at lastAACSampleRate, used when moreAccurateTimecodes
	 * is on; -1 means not yet started.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean debugAACTimecodes = false;
	
	protected boolean moreAccurateTimecodes = true;
 
	/**
	 * Configured PMT stream-type overrides; -1 means derive the type from the codec.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;
	
	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type for MPEG-2 transport streams.
		sdpTypeId = 33;
	}
	
	/**
	 * Must be called before writing each TS packet; it moves pptr to a free 188-byte slot. When
	 * the block is full (pcount reaches mpegtsPacketsPerBlock) or absent, the old block is sent
	 * without the marker bit and a fresh zero-filled array replaces it, so bytes a packet does not
	 * write stay 0.
	 */
	private final void ensureBlockSpace(OutputStream outputStream, RTPTrack outputTrack, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(outputStream, outputTrack, false, timecode, false);

			// For example, with RTP wrapping and 7 packets this is 12 + 7 × 188 = 1328 bytes.
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}
	
	private final void flushBlock(OutputStream outputStream, RTPTrack outputTrack, boolean force, long timecode, boolean mb)
	{
		if (block != null)
			sendBlock(outputStream, outputTrack, force, timecode, mb);
		block = null;
	}
	
	/**
	 * Sends only the slots in use, so a partial block flushed with pcount 3 sends 12 + 564 bytes
	 * when RTP-wrapped. The RTP sequence number advances once per block sent, not per TS packet.
	 */
	private final void sendBlock(OutputStream outputStream, RTPTrack outputTrack, boolean force, long timecode, boolean mb)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = outputTrack.getSSRC();
				// fillHeader writes the RTP header into the first 12 bytes using the marker flag,
				// the current sequence, the timestamp, the track's SSRC and payload type 33.
				fillHeader(block, mb, sequence, timecode, ssrc, sdpTypeId);
				sequence ++;
			}
			int len = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);		
			outputTrack.sendRTPMessage(outputStream, block, 0, len);
		}
		
	}

	/**
	 * Writes one PAT packet and one PMT packet into the block on the transport track. The result
	 * is added to the caller's byte total.
	 */
	private final int writePATAndPMT(OutputStream outputStream, IMediaStream stream, RTPTrack outputTrack, long timecode)
	{
		int lenTotal = 0;

		ensureBlockSpace(outputStream, transportTrack, timecode);
		lenTotal += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);

		lenTotal += TS_PACKETLEN;

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		
		// Configured stream types win over the codec-derived ones; the locals shadow the fields of
		// the same name.
		if(this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		
		if(this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		ensureBlockSpace(outputStream, transportTrack, timecode);
		lenTotal += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);

		lenTotal += TS_PACKETLEN;

		// Advanced once per PAT/PMT pair, so both tables carry the same continuity value.
		patCCounter += 1;

		return lenTotal;
	}
	
	/**
	 * Picks the earlier of the last audio and video timecodes, in milliseconds. It raises that to
	 * the previous PCR if it is lower, clamps a missing value to 0, then subtracts pcrBufferTime.
	 * Example: audio 2000 and video 1900 give 1900, minus 750 = 1150. The stored value is the
	 * result after subtraction. Values below 750 are left as they are.
	 */
	private final long computePCRTimecode()
	{
		long newTimestamp = -1;

		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			newTimestamp = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			newTimestamp = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			newTimestamp = lastVideoTimecode;
		
		if (lastPCRTimecode != -1 && newTimestamp < lastPCRTimecode)
			newTimestamp = lastPCRTimecode;

		if (newTimestamp < 0)
			newTimestamp = 0;
		
		if (newTimestamp >= pcrBufferTime)
			newTimestamp -= pcrBufferTime;
		
		lastPCRTimecode = newTimestamp;

		return newTimestamp;
	}
	
	/**
	 * Converts one media packet into TS packets and returns the number of TS bytes counted. The
	 * type is 8 for audio and 9 for video, as in FLV tags. Other types, packets under 2 bytes, and
	 * calls before the transport track exists produce only the periodic PAT/PMT.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack outputTrack, AMFPacket packet, long timecode)
	{
		int lenTotal = 0;
		
		// Millisecond timecode to the 90 kHz MPEG clock: 1000 ms becomes 90000 ticks. newTimestamp
		// tracks the timestamp used for the final flush.
		long newTimecode = timecode * 90L;
		long newTimestamp = newTimecode;
		// Configuration is read once per packetizer. Each property keeps the current field value
		// as its default, so missing keys leave the built-in defaults.
		if (!inited)
		{
			if(stream == null) 
				stream = outputTrack.getRTPStream().getStream();

			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					// The second lookup uses the first result as its default, so it takes effect
					// only when its own key is present.
					pcrBufferTime = props.getPropertyInt(Base64.insert("", 37 - -54), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(FileChunk.valueOf(-62 - -35, ""), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.insert("", 42 - 25), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.valueOf(43 * 63, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.insert("", 55 * 41), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.valueOf(447 / 87, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.insert("", 313 / 91), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.insert("", 983 / 248), moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(FileChunk.valueOf(-3 - -21, ""), videoPID);
					// Stream IDs are masked to one byte before being cast, since they go straight
					// into the PES header.
					videoStreamID = (byte)(props.getPropertyInt(Base64.insert("", 33 * 43), videoStreamID) & 0xFF);
					videoStreamType = props.getPropertyInt(Base64.insert("", 35 * 19), videoStreamType);

					audioPID = props.getPropertyInt(FileChunk.valueOf(461 / 121, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(FileChunk.valueOf(682 / 154, ""), audioStreamID) & 0xFF);
					audioStreamType = props.getPropertyInt(Base64.insert("", 346 / 77), audioStreamType);
					
					patInterval = props.getPropertyInt(Base64.insert("", 19 * 33), patInterval);
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.insert("", 31 * 47) + mpegtsFlushEveryPacket);
					
				}
			}
			inited = true;
		}
		
		// PAT/PMT are repeated by wall clock every patInterval ms, regardless of media timecodes.
		long curTime = System.currentTimeMillis();
		if (lastPAT == -1 || curTime-lastPAT > patInterval)
		{
			lastPAT = curTime;
			lenTotal += writePATAndPMT(outputStream, stream, outputTrack, newTimecode);
		}

		int type = packet.getType();

		// Resolved on every call until found, so a missing track is retried on later packets.
		if (transportTrack == null)
			transportTrack = outputTrack.getRTPStream().getTrack(FileChunk.valueOf(-11 - -37, ""));

		// leaving this block still runs the flush check below
		process:
		{
			if (transportTrack == null)
				break process;
			
			// At least two bytes are needed because the first byte carries codec flags and the
			// second the AAC or AVC packet type.
			if (packet.getSize() < 2)
				break process;

			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();

			if (type == 8)
			{
				byte[] data = packet.getData();

				int len = packet.getSize();

				int codec = FLVUtils.getAudioCodec(firstByte);
				
				// Codec 10 is AAC. A second byte of 0 is the codec config, decoded into aacFrame
				// and not output. Raw frames (1) are dropped until a config has arrived.
				if (codec == 10)
				{
					if (secondByte != 1)
					{		
						if (secondByte == 0)
							aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						break process;
					}
					else if (aacFrame == null)
						break process;
					
					// Tracks time in samples so that AAC PTS values do not carry millisecond
					// rounding. Example at 44100 Hz with 1024-sample frames: lastAACTimecode 44100
					// becomes 45124, which is 1023 ms. If the packet says 1023, the PTS becomes
					// round(45124 × 90000 / 44100) = 92090 instead of 1023 × 90 = 92070.
					if (moreAccurateTimecodes)
					{
						if (this.lastAACSampleRate != -1 && this.lastAACSampleRate == aacFrame.getSampleRate())
						{
							long newAACTimecode =  this.lastAACTimecode + aacFrame.getSampleCount();
							long newMS = Math.round(newAACTimecode * 1000.0 / this.lastAACSampleRate);			
							int diff = (int)Math.abs(newMS-timecode);
							
							if (debugAACTimecodes)
								System.out.println(Base64.insert("", 116 - 38) + diff + Base64.insert("", 94 - 75) + newMS + "" + timecode + "" + this.lastAACSampleRate);
							
							// The sample clock is trusted only while it agrees with the packet's
							// own timecode to within 1 ms.
							if (diff <= 1)
							{
								newTimecode = Math.round((double)(newAACTimecode * 90000L) / (double)this.lastAACSampleRate);
								this.lastAACTimecode = newAACTimecode;
							}
							else
							{
								// On larger drift the sample clock is reset from the packet
								// timecode, and this frame keeps its millisecond-based 90 kHz
								// value.
								this.lastAACTimecode = Math.round(timecode * this.lastAACSampleRate / 1000.0);
								if (debugAACTimecodes)
									System.out.println(FileChunk.valueOf(-45 - -60, "") + diff + FileChunk.valueOf(4 - 35, "") + this.lastAACTimecode);
							}
						}
						else
						{
							// First AAC frame or a sample-rate change: start the sample clock from
							// the packet timecode without altering newTimecode.
							this.lastAACSampleRate = aacFrame.getSampleRate();
							this.lastAACTimecode = Math.round(timecode * this.lastAACSampleRate / 1000.0);
						}
					}
						
					// 7 = ADTS header size
					aacFrame.setSize(len - 2 + 7);
					
					// The ADTS header is built from the config frame whose size was just set, so
					// every frame carries its own length in the header.
					byte[] header = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, header, 0);
					
					waitingAAC.fragments.add(new PacketFragment(header, 0, header.length));
					waitingAAC.byteCount += header.length;
					
					waitingAAC.fragments.add(new PacketFragment(data, 2, len - 2));
					waitingAAC.byteCount += (len - 2);
					waitingAAC.frameCount += 1;
					
					// The first frame in a group fixes the PTS for the whole group; later frames
					// only update the last fields.
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = newTimecode;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = newTimecode;

				}
				else if (codec == 2)
				{
					// Codec 2 (MP3) frames go out as they are after the one-byte tag header, with
					// no extra header.
					waitingAAC.fragments.add(new PacketFragment(data, 1, len - 1));
					waitingAAC.byteCount += (len - 1);
					waitingAAC.frameCount += 1;
					
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = newTimecode;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = newTimecode;
				}
				else
					break process;
				
				// Frames accumulate until the group count is reached, then the whole group goes
				// into one PES packet. With the default 3, two calls return without audio output.
				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					break process;
				
				boolean hasDTS = false;
				
				// Recorded as the group's first timecode, so the PCR follows the oldest buffered
				// audio.
				lastAudioTimecode = waitingAAC.firstTimecode;
				int packetBytesNeeded = waitingAAC.byteCount;
				newTimestamp = waitingAAC.firstTimestamp;

				boolean addPCR = false;
				
				long pcrTimecode = newTimestamp;
				
				// Audio carries a PCR only when no video codec is known; otherwise the video PES
				// packets carry it.
				if (this.videoCodec == -1)
				{
					addPCR = true;
					pcrTimecode = computePCRTimecode();
				}

				// Cursor over the queued fragments. bufferPtr is the fragment's start in its
				// buffer, and fragmentPtr is how far into it has been copied.
				PacketFragment fragment = waitingAAC.fragments.remove(0);

				int bufferPtr = fragment.getOffset();
				int fragmentPtr = 0;
				int fragmentLen = fragment.getLen();
				
				byte[] buffer = fragment.getBuffer();
						
				int packetHeaderOffset = 0;
				int payloadPtr = 0;
				int pesPayloadLeft = packetBytesNeeded;
				boolean mb = true;
				// One iteration per TS packet. The first has the PUSI flag and the PES header; the
				// rest carry only payload.
				do
				{
					packetHeaderOffset = 0;
					ensureBlockSpace(outputStream, transportTrack, newTimestamp);

					// update lenTotal
					lenTotal += TS_PACKETLEN;

					// MPEG Transport Stream Header - bytes 1-4
					block[pptr + packetHeaderOffset++] = (byte)TS_SYNCBYTE;  	// sync byte  - 1 byte
					// 0x40 is payload_unit_start_indicator, set only on the packet that starts the
					// PES. The low 5 bits hold the top of the 13-bit PID.
					block[pptr + packetHeaderOffset++] = (byte)(((mb?0x40:0x00) & 0xFF) + ((audioPID >> 8) & 0x1F));  		// PUSI flag plus PID num - 2 bytes
					block[pptr + packetHeaderOffset++] = (byte)(audioPID & 0x000000FF);  		// PID num cont.
					if (audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter += 1;
					
					// 0x10 means payload only. An adaptation field is added later by OR-ing 0x20
					// into this byte.
					block[pptr + packetHeaderOffset++] = (byte)(0x10 | (audioCCounter & 0xF)); // adaptation field control and continuity counter - 1 byte
				
					int pesHeaderLen = 0;
					boolean pack = false;
					
					// The PES header is 9 fixed bytes plus 5 for the PTS, so 14 bytes go only into
					// the first packet.
					if (mb)
					{
						int ptsDTSLen = 5;
						if (hasDTS)
							ptsDTSLen = 10;
						pesHeaderLen = 9 + ptsDTSLen;		 //9 = PES packet header, 5 = pts (10 with dts)
					}
					
					len = TS_PACKETLEN - packetHeaderOffset - pesHeaderLen;
					if (len > pesPayloadLeft)
						len = pesPayloadLeft;
					
					// Adaptation field with PCR: 8 bytes (length, flags, 6 PCR bytes) plus
					// stuffing when the payload is short. Example: 621 payload bytes leave 188 - 4
					// - 14 - 8 = 162 bytes here, with no stuffing.
					if (addPCR)
					{
						block[pptr+3] |= 0x20; // expand TS header

						int pcrLen = 8;
						int len2 = TS_PACKETLEN - packetHeaderOffset - pesHeaderLen - pcrLen;
						if (len2 > pesPayloadLeft)
							len2 = pesPayloadLeft;
						

						int packPtr = packetHeaderOffset + len2 + pesHeaderLen + pcrLen;
						if (packPtr < TS_PACKETLEN)
							pack = true;
						int padBytes = 0;
						if (pack)
							padBytes = TS_PACKETLEN - (packetHeaderOffset + len2 + pesHeaderLen + pcrLen);

						if(padBytes < 0)
							padBytes = 0;
						
						// The length excludes itself: flags byte + 6 PCR bytes = 7, plus any
						// stuffing bytes.
						block[pptr + packetHeaderOffset++] = (byte)(((pcrLen - 1) + padBytes)&0xFF);
						// 0x10 is the PCR flag; 0x80 adds the discontinuity indicator on the very
						// first audio packet.
						block[pptr + packetHeaderOffset++] = (byte)(isFirstAudioPacket?0x80|0x10:0x10);
						
						// pcrTimecode is in milliseconds, so ×90 gives the 33-bit 90 kHz base.
						// Shifting by 7 aligns it so bytes 3–6 carry base bits 32–1 and the top
						// bit of byte 7 carries bit 0.
						long packedPCR = (pcrTimecode*90L) << 7;
						byte[] pcrData = BufferUtils.longToByteArray(packedPCR); 
					
						// The base's lowest bit, followed by six reserved 1 bits (0x7E) and a 0 as
						// the top extension bit. The extension's low byte stays 0 from the fresh
						// block.
						int b6 = (pcrData[7] & 0x80) + 0x7E;
						
						block[pptr + packetHeaderOffset + 4] = (byte)(b6&0xFF);
						block[pptr + packetHeaderOffset + 3] = (byte)(pcrData[6]&0xFF);
						block[pptr + packetHeaderOffset + 2] = (byte)(pcrData[5]&0xFF);
						block[pptr + packetHeaderOffset + 1] = (byte)(pcrData[4]&0xFF);
						block[pptr + packetHeaderOffset + 0] = (byte)(pcrData[3]&0xFF);
						packetHeaderOffset += 6;

						if(pack)
						{
							int n=0;
							System.arraycopy(RTPMPEGTSFill.FILL, n, block, pptr+packetHeaderOffset, padBytes);
							packetHeaderOffset += padBytes;
						}

						// Payload room is recomputed after the adaptation field, giving 162 in the
						// example above.
						len = TS_PACKETLEN - packetHeaderOffset - pesHeaderLen;
						if (len > pesPayloadLeft)
							len = pesPayloadLeft;
					}
					else
					{
						// Short final packet without PCR: the gap is filled with an adaptation
						// field. Example: 91 bytes left gives a gap of 93, so length byte 92, a
						// flags byte of 0, then 91 stuffing bytes, for 4 + 2 + 91 + 91 = 188.
						if (packetHeaderOffset+len+pesHeaderLen < TS_PACKETLEN)
						{
							int padBytes = TS_PACKETLEN - (packetHeaderOffset + len + pesHeaderLen);
							block[pptr + 3] |= 0x20;
							if (padBytes>1)
							{
								padBytes--;
								block[pptr + packetHeaderOffset++] = (byte)(padBytes & 0xFF);
								block[pptr + packetHeaderOffset++] = 0x00;
								int n=0;
								padBytes--;
								if(padBytes>0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, n, block, pptr+packetHeaderOffset, padBytes);
								}
								packetHeaderOffset += padBytes;
							}
							else
							{
								// A gap of exactly one byte is filled by a zero-length adaptation
								// field, which is just its length byte.
								block[pptr + packetHeaderOffset++] = 0x00;
							}
						}					
					}
					
					// Only the first TS packet of the PES carries the PCR.
					addPCR = false;
												
					if (mb)
					{
						int packetBytesWritten = 0;

						block[pptr+packetHeaderOffset+packetBytesWritten++] = 0x00;  //PES Packet Start Code Prefix
						block[pptr+packetHeaderOffset+packetBytesWritten++] = 0x00;
						block[pptr+packetHeaderOffset+packetBytesWritten++] = 0x01;
		
						block[pptr+packetHeaderOffset+packetBytesWritten++] = audioStreamID;  //PES Stream ID
		
						int ptsDTSLen = 5;
						if (hasDTS)
							ptsDTSLen = 10;
						
						// Counts the 3 flag/length bytes, the PTS and the whole group payload.
						// Example: 5 + 621 + 3 = 629.
						int pesPacketLen = ptsDTSLen+packetBytesNeeded+3; // the 3 is for the 3 remaining bytes in the 6 byte header
						if (mpegtsAlwaysSendZeroPacketLen)
							pesPacketLen = 0;
						
						BufferUtils.intToByteArray(pesPacketLen, block, pptr+packetHeaderOffset+packetBytesWritten, 2);  //PES Packet Len
						packetBytesWritten += 2;
							
						// 0x80 sets the mandatory '10' marker bits; the second flags byte 0x80
						// means PTS only, and 0xC0 means PTS and DTS.
						block[pptr+packetHeaderOffset+packetBytesWritten++] = (byte)0x80;  				//PES flags
						block[pptr+packetHeaderOffset+packetBytesWritten++] = (byte)(hasDTS?0xC0:0x80);  //PES flags
						block[pptr+packetHeaderOffset+packetBytesWritten++] = (byte)ptsDTSLen;  		//PES header Data Length
					
						// 33-bit PTS split into 3+8+7+8+7 bits, with marker bits set to 1.
						// Example: 90000 encodes as 0x21 0x00 0x05 0xBF 0x21.
						long pts = newTimestamp;	
						long pts1 = (pts & 0x7FL) << 1;
						pts1 += 1;
						long pts2i = (pts >> 7) & 0xFF;
						
						long pts3 = (pts >> 15)  & 0x7F;
						pts3 = pts3 << 1;
						pts3 += 1;
						
						long pts4 = (pts >> 22) & 0xFF;
						
						long pts5 = (pts >> 30) & 0x07;
						pts5 = pts5 << 1;
						pts5 += 1;
								
						block[pptr+packetHeaderOffset+packetBytesWritten+4] = (byte)(pts1 & 0xFF);
						block[pptr+packetHeaderOffset+packetBytesWritten+3] = (byte)(pts2i & 0xFF);
						block[pptr+packetHeaderOffset+packetBytesWritten+2] = (byte)(pts3 & 0xFF);
						block[pptr+packetHeaderOffset+packetBytesWritten+1] = (byte)(pts4 & 0xFF);
						block[pptr+packetHeaderOffset+packetBytesWritten+0] = (byte)((pts5 & 0xFF) + (hasDTS?0x30:0x20));
																	  
						packetBytesWritten += 5;			
					
						if (hasDTS)
						{
							pts = newTimestamp;
							pts1 = (pts & 0x7FL) << 1;
							pts1 += 1;
							pts2i = (pts >> 7) & 0xFF;

							pts3 = (pts >> 15) & 0x7F;
							pts3 = pts3 << 1;
							pts3 += 1;
							
							pts4 = (pts >> 22) & 0xFF;
							
							pts5 = (pts >> 30) & 0x07;
							pts5 = pts5 << 1;
							pts5 += 1;

							block[pptr+packetHeaderOffset+packetBytesWritten+4] = (byte)(pts1 & 0xFF);
							block[pptr+packetHeaderOffset+packetBytesWritten+3] = (byte)(pts2i & 0xFF);
							block[pptr+packetHeaderOffset+packetBytesWritten+2] = (byte)(pts3 & 0xFF);
							block[pptr+packetHeaderOffset+packetBytesWritten+1] = (byte)(pts4 & 0xFF);
							block[pptr+packetHeaderOffset+packetBytesWritten+0] = (byte)((pts5 & 0xFF) + (hasDTS?0x10:0x20));
																		  
							packetBytesWritten += 5;			
						}
					
						packetHeaderOffset = packetHeaderOffset+packetBytesWritten;
						
						mb = false;
					}

					// Copies from the fragment queue until the TS packet is full or the group is
					// done. A copy can span the ADTS header, the frame data and the next frame.
					do
					{
						int payloadSize = len;
						if (payloadSize > fragmentLen - fragmentPtr)
							payloadSize = fragmentLen - fragmentPtr;

						System.arraycopy(buffer, fragmentPtr+bufferPtr, block, pptr + packetHeaderOffset, payloadSize);
						
						fragmentPtr += payloadSize;
						
						packetHeaderOffset = packetHeaderOffset+payloadSize;
						payloadPtr += payloadSize;
						pesPayloadLeft -= payloadSize;
						len -= payloadSize;
					
						// When a fragment is used up, the next one is taken. The outer condition
						// on payloadPtr ends the loop after the last fragment.
						if (fragmentPtr >= fragmentLen)
						{
							fragmentPtr = 0;
							if (waitingAAC.fragments.size() > 0)
							{
								fragment = waitingAAC.fragments.remove(0);
								bufferPtr = fragment.getOffset();
								fragmentLen = fragment.getLen();
								buffer = fragment.getBuffer();
							}
						}

					} while (packetHeaderOffset < TS_PACKETLEN && payloadPtr < packetBytesNeeded);
		
					isFirstAudioPacket = false;

				} while (payloadPtr < packetBytesNeeded);
				
				// Resets the group so the next frame starts a new PTS.
				waitingAAC.clear();
			}
			else if (type == 9)
			{
				// Recorded for every video packet, including codec config, so the PCR clock
				// follows video arrival.
				lastVideoTimecode = timecode;

				int codec = FLVUtils.getVideoCodec(firstByte);
				
				boolean hasDTS = false;
				int nalUnitLen = 4;

				byte[] data = packet.getData();
				int len = packet.getSize();

				// Non-AVC video and AVC frame packets (second byte 1) are packetized. An AVC
				// sequence header (0) only updates the stored config; other AVC packet types are
				// ignored.
				if (codec != 7 || secondByte == 1)
				{
					int hasSPS = 0;
					int hasPPS = 0;
					int hasAUD = 0;
					int ccount = 0;
					byte[] header = new byte[] {0, 0, 0, 1};

					// A nonzero composition offset gives separate timestamps: PTS = (timecode +
					// offset) × 90 and DTS = timecode × 90. Example: 1000 ms with offset 40 gives
					// PTS 93600 and DTS 90000.
					int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data);

					
					long pts = newTimecode;	
					long dts = pts;
					if (videoTimecodeOffset != 0)
					{
						pts = (timecode+videoTimecodeOffset)*90L;
						dts = newTimecode;
					}

					hasDTS = videoTimecodeOffset != 0;
					
					PacketFragment f = null;

					List<PacketFragment> videoFragments = new ArrayList<PacketFragment>();

					// The NAL length-prefix size comes from the AVC config once known; otherwise 4
					// bytes.
					if (h264CodecConfigInfo != null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;

					int bytesNeeded = 0;
					// NAL units start after 5 bytes: the flags byte, the AVC packet type and the
					// 3-byte composition offset.
					int nalu = 5; 
					
					// Each length-prefixed NAL unit becomes a 00 00 00 01 start code plus the
					// unit. bytesNeeded grows by 4 + nalLen for each.
					while((nalu+nalUnitLen) <= len)
					{
						int nalLen = BufferUtils.byteArrayToInt(data, nalu, nalUnitLen);
						int pos = nalu + nalUnitLen;
						
						// A zero or negative length, or a unit running past the packet, ends
						// parsing; only the units before it are sent.
						if (nalLen <= 0 || pos + nalLen > len)
							break;
						
						byte nimh = data[pos];
						// The low 5 bits of the NAL header give its type: 7 is SPS, 8 is PPS, 9 is
						// access unit delimiter.
						int headerFlags = nimh & 0x1F;
						if (headerFlags == 7)
							hasSPS = 1;
						else if (headerFlags == 8)
							hasPPS = 1;
						else if (headerFlags == 9)
							hasAUD = 1;
						
						f = new PacketFragment(header, 0, header.length);
						videoFragments.add(f);
						
						f = new PacketFragment(data, pos, nalLen);
						videoFragments.add(f);
						
						bytesNeeded += nalLen + header.length;
						
						ccount++;
						nalu = pos + nalLen;

						if (nalu >= len)
							break;
					}
					
					// hlen is the index in videoFragments where prepended units are inserted, so
					// an AUD lands first and SPS/PPS follow it.
					int hlen = 0;

					int frameType = FLVUtils.getFrameType(firstByte);
					
					if (hasAUD == 0)
					{
						if (hasAUD == 0)
						{
							// An AUD is prepended when the frame has none. Its last byte holds the
							// primary picture type and stop bit, chosen from the frame type (1
							// keyframe, 3 one value, others another).
							byte[] audHeader = new byte[]{ 0, 0, 0, 1, 9, (byte)(0x00)};
							if (frameType == 1)
								audHeader[5] = (byte)0x10;
							else if (frameType == 3)
								audHeader[5] = (byte)0x50;
							else
								audHeader[5] = (byte)0x30;
							f = new PacketFragment(audHeader, 0, audHeader.length);
							videoFragments.add(hlen, f);
							hlen += 1;
							bytesNeeded += audHeader.length;
							ccount += 1;
							hasAUD = 1;
						}
					}
					else
						hlen += 2;
					
					// Keyframes missing an SPS or PPS get the stored ones from the last AVC
					// config, each behind its own start code. If a unit is already present, hlen
					// moves past two fragments instead.
					if (frameType == 1 && (hasSPS == 0 || hasPPS == 0))
					{
						if (frameType == 1)
						{
							if (hasSPS != 0)
								hlen += 2;
							else if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
							{
								byte[] h = new byte[]{ 0, 0, 0, 1 };
								f = new PacketFragment(h, 0, h.length);
								videoFragments.add(hlen, f);
								hlen += 1;

								f = new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length);
								videoFragments.add(hlen, f);
								hlen += 1;
								bytesNeeded += h.length+h264CodecConfigPart.sps.length;
								ccount++;
								hasSPS = 1;
							}
						}

						if (frameType == 1)
						{
							if (hasPPS != 0)
								hlen += 2;
							else if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
							{
								// Every stored PPS is inserted in order after the SPS.
								for (byte[] pps : h264CodecConfigPart.ppss)
								{				
									byte[] h = new byte[]{ 0, 0, 0, 1 };
									f = new PacketFragment(h, 0, h.length);
									videoFragments.add(hlen, f);
									hlen += 1;
		
									f = new PacketFragment(pps, 0, pps.length);
									videoFragments.add(hlen, f);
									hlen += 1;				
									bytesNeeded += h.length+pps.length;
									ccount++;
									hasPPS = 1;
								}
							}
						}				
					}
	
					// Nothing is written if no NAL unit was parsed or added.
					if (ccount > 0)
					{		
						int bytesWritten = 0;	
						f = videoFragments.remove(0);

						int bufferPtr = f.getOffset();
						int fragmentPtr = 0;
						int fragmentLen = f.getLen();
						byte[] buffer = f.getBuffer();
						
						int packetHeaderOffset = 0;

						// One PCR value per frame, repeated on the first TS packet of each PES
						// packet of the frame.
						long pcrTimecode = computePCRTimecode();

						// the frame is split into PES packets of at most this many payload bytes
						int pesCount = 0;
						// 65522 keeps the 16-bit PES length in range: 10 + 65522 + 3 = 65535. A
						// 150000-byte frame becomes PES payloads of 65522, 65522 and 18956.
						int maxPESPayloadLen = 65522;
						if (mpegtsAlwaysSendZeroPacketLen)
							maxPESPayloadLen = Integer.MAX_VALUE;

						do
						{
							// PCR goes with the first TS packet of every PES packet
							boolean mb = true;
							boolean addPCR = true;
							int pesBytesWritten = 0;
							// Payload for this PES packet is the smaller of what remains of the
							// frame and the per-PES limit.
							int pesPayloadLen = bytesNeeded - bytesWritten;
							if (pesPayloadLen > maxPESPayloadLen)
								pesPayloadLen = maxPESPayloadLen;
							pesCount++;

							do
							{
								packetHeaderOffset = 0;
								// The RTP timestamp for video blocks is the DTS-based value, not
								// the PTS.
								newTimestamp = newTimecode;
								
								ensureBlockSpace(outputStream, transportTrack, newTimestamp);
								// update lenTotal
								lenTotal += TS_PACKETLEN;
								
								// MPEG Transport Stream Header - bytes 1-4
								block[pptr+packetHeaderOffset++] = (byte)TS_SYNCBYTE;  	// sync byte  - byte 1
								block[pptr+packetHeaderOffset++] = (byte)(((mb?0x40:0x00) & 0xFF) + ((videoPID >> 8) & 0x1F));  		// PUSI flag plus PID num - 2 bytes
								block[pptr+packetHeaderOffset++] = (byte)(videoPID & 0x000000FF);  		// PID num cont. - byte 3
								if (videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter += 1;
								
								block[pptr+packetHeaderOffset++] = (byte)(0x10 | (videoCCounter & 0xF)); // adaptation field control and continuity counter - 1 byte
							
								int pesHeaderLen = 0;
								boolean pack = false;
								
								if (mb)
								{
									int n2 = 5;
									if (hasDTS)
										n2 = 10;
									pesHeaderLen = 9 + n2;		 //9 = PES packet header, 5 = pts (10 with dts)
								}
								
								len = TS_PACKETLEN - packetHeaderOffset - pesHeaderLen;
								if (len > pesPayloadLen - pesBytesWritten)
									len = pesPayloadLen - pesBytesWritten;

								int pcrLen = 0;
								if (addPCR)
								{
									block[pptr+3] |= 0x20; // expand TS header
									// set the length of the PCR
									pcrLen = 8; // bytes
									
									int len2 = TS_PACKETLEN - packetHeaderOffset - pesHeaderLen - pcrLen;
									if (len2 > pesPayloadLen - pesBytesWritten)
										len2 = pesPayloadLen - pesBytesWritten;

									int packPtr = packetHeaderOffset + len2 + pesHeaderLen + pcrLen;
									if (packPtr < TS_PACKETLEN )
										pack = true;

									int padBytes = 0;
									if(pack)
										padBytes = TS_PACKETLEN -(packetHeaderOffset + len2 + pesHeaderLen + pcrLen);

									block[pptr+packetHeaderOffset++] = (byte)(((pcrLen - 1)+padBytes)&0xFF);
									// 0x40 marks random access on keyframes, 0x10 is the PCR flag,
									// and 0x80 is the discontinuity indicator on the first video
									// packet.
									block[pptr+packetHeaderOffset++] = (byte)((isFirstVideoPacket?0x80|0x10:0x10)|(frameType==1?0x40:0x00));
								
									long packedPCR = (pcrTimecode*90L) << 7;
									byte[] pcrData = BufferUtils.longToByteArray(packedPCR); 
							
									int b6 = (pcrData[7] & 0x80) + 0x7E;
									
									
									block[pptr+packetHeaderOffset+4] = (byte)(b6&0xFF);
									block[pptr+packetHeaderOffset+3] = (byte)(pcrData[6]&0xFF);
									block[pptr+packetHeaderOffset+2] = (byte)(pcrData[5]&0xFF);
									block[pptr+packetHeaderOffset+1] = (byte)(pcrData[4]&0xFF);
									block[pptr+packetHeaderOffset+0] = (byte)(pcrData[3]&0xFF);
									packetHeaderOffset += 6;

									if(pack)
									{
										int n3=0;
										System.arraycopy(RTPMPEGTSFill.FILL, n3, block, pptr+packetHeaderOffset, padBytes);
										packetHeaderOffset += padBytes;
									}
									
									len = TS_PACKETLEN - packetHeaderOffset - pesHeaderLen;
									if (len > pesPayloadLen - pesBytesWritten)
										len = pesPayloadLen - pesBytesWritten;
								}
								else
								{
									if (packetHeaderOffset+len+pesHeaderLen < TS_PACKETLEN)
									{
										int padBytes = TS_PACKETLEN - (packetHeaderOffset + len + pesHeaderLen);

										block[pptr+3] |= 0x20;
										if (padBytes>1)
										{
											padBytes--;
											block[pptr+packetHeaderOffset++] = (byte)(padBytes & 0xFF);
											block[pptr+packetHeaderOffset++] = 0x00;
											int n1=0;
											padBytes--;
											if(padBytes>0)
											{
												System.arraycopy(RTPMPEGTSFill.FILL, n1, block, pptr+packetHeaderOffset, padBytes);
											}
											packetHeaderOffset += padBytes;
										}
										else
										{
											block[pptr+packetHeaderOffset++] = 0x00;
										}
									}
								}
								
								addPCR = false;
											
								if (mb)
								{
									int n4 = 0;
									block[pptr+packetHeaderOffset+n4++] = 0x00;  //PES Packet Start Code Prefix
									block[pptr+packetHeaderOffset+n4++] = 0x00;
									block[pptr+packetHeaderOffset+n4++] = 0x01;
					
									block[pptr+packetHeaderOffset+n4++] = videoStreamID;  //PES Stream ID
					
									int ptsDTSLen = 5;
									if (hasDTS)
										ptsDTSLen = 10;
									
									int pesPacketLen = ptsDTSLen+pesPayloadLen+3; //the 3 is for the 3 remaining bytes in the 6 byte header
									
									if (mpegtsAlwaysSendZeroPacketLen)
										pesPacketLen = 0;

									if (pesPacketLen >= 65536)
										System.out.println(FileChunk.valueOf(692 / 148, "") + pesPacketLen);
										
									BufferUtils.intToByteArray(pesPacketLen, block, pptr+packetHeaderOffset+n4, 2);  //PES Packet Len
									n4 += 2;
									
									// 0x84 adds data_alignment_indicator on the first PES packet
									// of a frame, where the start code of the first NAL unit
									// begins. Later PES packets continue mid-frame and use 0x80.
									block[pptr+packetHeaderOffset+n4++] = (byte)(pesCount>1?0x80:0x84);  			//PES flags
									block[pptr+packetHeaderOffset+n4++] = (byte)(hasDTS?0xC0:0x80);  	//PES flags
									block[pptr+packetHeaderOffset+n4++] = (byte)ptsDTSLen;  		//PES header Data Length
								
									long pts1 = (pts & 0x7FL) << 1;
									pts1 += 1;
									long pts2 = (pts >> 7) & 0xFF;
									
									long pts3 = (pts >> 15)  & 0x7F;
									pts3 = pts3 << 1;
									pts3 += 1;
									
									long pts4 = (pts >> 22) & 0xFF;
									
									long pts5 = (pts >> 30) & 0x07;
									pts5 = pts5 << 1;
									pts5 += 1;
											
									block[pptr+packetHeaderOffset+n4+4] = (byte)(pts1 & 0xFF);
									block[pptr+packetHeaderOffset+n4+3] = (byte)(pts2 & 0xFF);
									block[pptr+packetHeaderOffset+n4+2] = (byte)(pts3 & 0xFF);
									block[pptr+packetHeaderOffset+n4+1] = (byte)(pts4 & 0xFF);
									block[pptr+packetHeaderOffset+n4+0] = (byte)((pts5 & 0xFF) + (hasDTS?0x30:0x20));
																				  
									n4 += 5;									
						
									// When a DTS follows, the PTS prefix is 0x30 and the DTS
									// prefix 0x10, as required when both are present.
									if (hasDTS)
									{
										long dts1 = (dts & 0x7FL) << 1;
										dts1 += 1;
										long dts2 = (dts >> 7) & 0xFF;
										
										long dts3 = (dts >> 15)  & 0x7F;
										dts3 = dts3 << 1;
										dts3 += 1;
										
										long dts4 = (dts >> 22) & 0xFF;
										
										long dts5 = (dts >> 30) & 0x07;
										dts5 = dts5 << 1;
										dts5 += 1;
												
										block[pptr+packetHeaderOffset+n4+4] = (byte)(dts1 & 0xFF);
										block[pptr+packetHeaderOffset+n4+3] = (byte)(dts2 & 0xFF);
										block[pptr+packetHeaderOffset+n4+2] = (byte)(dts3 & 0xFF);
										block[pptr+packetHeaderOffset+n4+1] = (byte)(dts4 & 0xFF);
										block[pptr+packetHeaderOffset+n4+0] = (byte)((dts5 & 0xFF) + (hasDTS?0x10:0x20));
																					  
										n4 += 5;			
									}
								
									packetHeaderOffset = packetHeaderOffset+n4;
									
									mb = false;
								}

								// Fills the TS packet from the fragment queue, stopping at the
								// packet end, the PES limit or the end of the frame, whichever
								// comes first.
								do
								{
									int capacity = len;
									if (capacity > fragmentLen - fragmentPtr)
										capacity = fragmentLen - fragmentPtr;

									System.arraycopy(buffer, fragmentPtr + bufferPtr, block, pptr + packetHeaderOffset, capacity);
									
									fragmentPtr += capacity;
									packetHeaderOffset = packetHeaderOffset+capacity;
									bytesWritten += capacity;
									len -= capacity;
									pesBytesWritten += capacity;
									
									if (fragmentPtr >= fragmentLen)
									{
										fragmentPtr = 0;
										if (videoFragments.size() > 0)
										{
											f = videoFragments.remove(0);
											bufferPtr = f.getOffset();
											fragmentLen = f.getLen();
											buffer = f.getBuffer();
										}
									}

								} while (packetHeaderOffset < TS_PACKETLEN && pesBytesWritten < pesPayloadLen && bytesWritten < bytesNeeded);
		
								isFirstVideoPacket = false;

							} while (pesBytesWritten < pesPayloadLen && bytesWritten < bytesNeeded);

						} while (bytesWritten < bytesNeeded);
				
					}
				}
				else if (secondByte == 0)
				{
					// The AVC config starts after the 5-byte header. It is split into SPS/PPS for
					// keyframe insertion and decoded for the NAL length-prefix size.
					h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, len-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
				}
			}
		}
		
		// A partial block is sent at the end of each call only when flush-every-packet is enabled,
		// with the marker bit set for video. Otherwise it waits until later packets fill it.
		if (transportTrack != null && lenTotal > 0)
		{
			if (mpegtsFlushEveryPacket)
			{
				flushBlock(outputStream, transportTrack, false, newTimestamp, type == 9);
			}
		}
		
		return lenTotal;
	}

	/**
	 * Sends nothing and reports zero bytes; any partly filled block stays pending.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack outputTrack)
	{
		return 0;
	}

	/**
	 * Only the packet passed first is inspected, by its type. Audio (8) sets audioCodec, and for
	 * AAC reads the object type from the second packet's codec config. Video (9) sets videoCodec,
	 * which also disables PCR on audio.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket videoInitPacket, AMFPacket audioInitPacket)
	{
		if (videoInitPacket != null)
		{
			if (videoInitPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(videoInitPacket);
				if (audioCodec == 10)
				{
					if (audioInitPacket != null && audioInitPacket.getSize() > 2)
					{
						byte[] data = audioInitPacket.getData();
						if (data != null)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
							if (aacFrame != null)
								audioObjectType = aacFrame.getProfileObjectType();
						}
					}
				}
			}
			else if (videoInitPacket.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(videoInitPacket);
			}
		}
	}

	/**
	 * Builds a describe result with a single media description using payload type 33 and a 90000
	 * Hz clock; the track and init packets are not read.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream,
		AMFPacket videoInitPacket, AMFPacket audioInitPacket,
		int videoTransId, int audioTransId) 
	{
		StringBuffer sdp = new StringBuffer();
		int m_defaultTimescale = 90000;
		try
		{
			// Any failure while building the SDP line is logged, and the info is still returned
			// with whatever the buffer holds.
			sdp.append(FileChunk.valueOf(-11 - -13, "")+sdpTypeId+FileChunk.valueOf(42 + 42, "")+m_defaultTimescale+Base64.insert("", 68 + 81));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("", -59 - -11)+e.toString());
		}
			
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(m_defaultTimescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

}
