/*
 * Sends a live stream's buffered packets to one playing client, resuming after the last sequence
 * number it handled, with the per-play state guarded by lock. A call runs play, then playAll or
 * playKeyFrame, then playAllInternal. Each pass writes play-start notices, metadata, codec headers
 * and packets through packetOutput, which opens a burst on the first write of the pass. Lag is
 * measured from the LiveTracker that the previous pass left with the client's write listener, and
 * that lag chooses which audio and video frames to drop. A stream switch requested by switchName
 * is planned inside playAllInternal and carried out by playAll once the planned key frame is
 * reached; resetInternal restores every per-play flag, so the next pass starts again with a key
 * frame.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Source of LiveTracker.trackerSeq: each new tracker pre-increments it, so the first tracker
	 * gets 1 and later ones get larger numbers, which lets trackerStartSeq tell trackers of the
	 * current play from older ones.
	 */
	protected long trackerSeqSource = 0;
	
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer handed to every packet write; checkWorkBuffer grows it to the client's send
	 * chunk size.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last buffered packet handled, whether it was sent or dropped by the
	 * filters; the next pass starts at lastSeq + 1 in the source buffer. -1 lets the buffer-fill
	 * and instant-on logic choose the start.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;	// last sent video timecode
	protected long lastDataTC = -1;
	protected long lastTC = -1;			// last sent timecode

	/**
	 * Absolute timecode of the first packet sent since reset, used as the zero point: a packet at
	 * 50040 after a first packet at 50000 goes out at 40. It is set to 0 when
	 * sendOriginalTimecodes is on, so absolute timecodes pass through unchanged.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * While true, the next packet sent is preceded by metadata, codec configuration and a key
	 * frame; it is cleared after that first send and set again by reset.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * When true, the next playAllInternal pass re-reads the client's capabilities; every reset
	 * sets it again.
	 */
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * When true, video frames are dropped until a key frame arrives; it is set after a sequence
	 * gap, after heavy dropping, when video is turned back on, and on reset.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Frame-type filter from the previous lag measurement (7 lets every type through); it is
	 * compared with the new value so that only changes are logged.
	 */
	protected int lastTCFilter = 7;
	
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span of buffered audio and video that the instant-on scan started behind the tail; it is
	 * subtracted from the measured lag so that the deliberate start-up buffer does not count as
	 * falling behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the tracker made by the first send after a reset; trackers with smaller
	 * numbers belong to an earlier play and are ignored when lag is measured.
	 */
	protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time of the first buffer-fill check of this play; -1 until that check runs.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Cap in milliseconds on how much buffer to wait for; the smaller of this and the client's
	 * buffer time is used.
	 */
	protected int maximumLiveLatency = 8000;

	// low-bandwidth throttling configuration
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in milliseconds: above behindDropDFrames the filter narrows to frame types 1
	 * and 2, above behindDropPFrames to type 1 only, and above behindDropKFrames to no video;
	 * above behindDropAudio audio is dropped as well.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	protected boolean lastReceiveAudio = true;				// the player preference to play audio (default: true)
	protected boolean lastReceiveVideo = true;				// the player preference to play video (default: true)
	protected int lastReceiveVideoFPS = -1;					// the player preference to play video as a subset of frames (default: -1 (all frames))

	protected double playStart = 0;
	/**
	 * Play length from setName: 0 selects playKeyFrame, a positive value stops play once the
	 * relative timecode reaches it, and -1 plays without end.
	 */
	protected double playLen = -1;
	protected int playTransition = 0;
	/**
	 * Once true, every play pass returns 0 until a reset.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set once the source buffer has been seen empty; after that, instant-on skipping runs only if
	 * waitForBufferFill is set.
	 */
	protected boolean bufferEmptyOnce = false;

	/**
	 * Monitor held by playKeyFrame, playAllInternal, close and resetInternal; getLock exposes it
	 * and setLock replaces it.
	 */
	protected Object lock = new Object();

	// playlist support
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	/**
	 * When true, firstPacketTC is forced to 0 so absolute source timecodes are sent. It is also
	 * turned on when the client reports live-repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;

	/**
	 * Running count of packets written through packetOutput; startPacketsSent snapshots it at the
	 * start of a pass, so the first write opens a burst and the end closes it only if something
	 * was written.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Flag passed to every packet write; once more than 16 sizes have been seen, it is recomputed
	 * from the average of the last 8 packet sizes.
	 */
	protected boolean referenceWrite = true;
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When false, isBurstCapable is never recomputed and keeps its initial false, so no burst
	 * bytes are written.
	 */
	private boolean burstCapabilityEnabled = true;
	
	/**
	 * Non-null only when the timing property or debug logging is on; it drives the per-packet
	 * timing log.
	 */
	private PacketTimecodeDebug packetTimecodeDebug = null;

	/**
	 * Only the play wrapper is kept; every stream call goes through stream.getParent().
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	@Override
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Decides whether enhanced-seek marker packets are written around key frames that follow codec
	 * configuration. It is false when the stream has no client; otherwise the client's
	 * testFlashVersion against an empty version list must be non-negative.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Same test, deciding whether each pass is wrapped in burst start and end bytes; it is
	 * consulted only while burstCapabilityEnabled is true.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Burst bytes are written straight to the stream, bypassing packetOutput, so they are not
	 * counted in packetsSent or in any returned length; a failed write is ignored.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] outBuf = stream.getBurstStartStop(true);
			try
			{
				outStream.write(outBuf);
			}
			catch (Exception e)
			{
			}
		}
	}

	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] outBuf = stream.getBurstStartStop(false);
			try
			{
				outStream.write(outBuf);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Every packet write goes through here. The first write of a pass, when packetsSent still
	 * equals the snapshot in startPacketsSent, is preceded by the burst start; then the count goes
	 * up and StreamUtils writes the packet with the current referenceWrite flag, returning the
	 * bytes written.
	 */
	protected int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte buffer[], int chunkSize)
	{
		if(startPacketsSent==packetsSent)
		{
			sendBurstStart(outStream, stream);
		}
			
		packetsSent++;
		return StreamUtils.packetOutput(outStream, stream, packet, timecode, amfObj, buffer, chunkSize, referenceWrite);
	}

	/**
	 * Writes a switch sequence, all at one timecode: an empty audio packet, a 5-byte video header
	 * when the low nibble of the first video byte is 7, a play status and play start, and the
	 * empty audio packet again. Then come a seek notice with firstFrameData, and finally frame
	 * with its header, enhanced-seek markers around it for capable clients, and prepareFrameData.
	 * The return value is the sum of the bytes written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats, long timecode,
			byte firstVideoFrameByte, AMFPacket firstFrameData, AMFPacket prepareFrameData, AMFPacket frame)
	{
		int totalLen = 0;

		int chunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);
		
		AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioPacket != null)
		{
			packetStats[0] += 0;
			packetStats[1] += 1;
			totalLen += packetOutput(outStream, stream, audioPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		AMFPacket videoCodecConfigPacket = null;
		// A video header is built only when the low nibble of firstVideoFrameByte is 7.
		if ((firstVideoFrameByte & 0xF) == 7)
		{
			videoCodecConfigPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoCodecConfigPacket != null)
			{
				byte[] data = new byte[5];
				// For a first byte of 0x17 the low nibble is 7, so data[0] becomes 16 + 7 = 23,
				// the same value that playKeyFrame writes literally.
				data[0] = (byte) (16 + (byte) (firstVideoFrameByte & 0xF));
				data[1] = 2;
				data[2] = 0;
				data[3] = 0;
				data[4] = 0;
				videoCodecConfigPacket.addData(data, 0, data.length);
			}
		}
		if (videoCodecConfigPacket != null)
		{
			packetStats[2] += videoCodecConfigPacket.getSize();
			packetStats[3] += 1;
			totalLen += packetOutput(outStream, stream, videoCodecConfigPacket, timecode, videoObj, workBuffer, chunkSize);
			videoObj.setNew(true);
		}
		
		// send stream prepare
		totalLen += stream.sendPlayStatus(outStream, timecode, 1, 0, 0);
		totalLen += stream.sendPlayStart(outStream, stream.getName(), true, true, timecode, null);
		if (audioPacket != null)
		{
			packetStats[0] += 0;
			packetStats[1] += 1;
			totalLen += packetOutput(outStream, stream, audioPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}
		
		// send seek message and first frame data
		if (firstFrameData != null)
		{
			ResponseFunction resp = null;
			resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createSeekMessage(Base64.insert("", 26 - 1));
			resp.setSrc(stream.getSrc());
	
			resp.setType(18);
			resp.setTimecode(timecode);
			AMFDataObj body = new AMFDataObj();
			body.put(FileChunk.valueOf(366 / 89, ""), new AMFDataItem(FileChunk.valueOf(35 * 43, "")));
			resp.addBody(body);
	
			totalLen += resp.write(outStream, true, chunkSize);
	
			totalLen += packetOutput(outStream, stream, firstFrameData, timecode, dataObj, workBuffer, chunkSize);
		}
		
		if (frame != null)
		{
			int videoCodec = frame.getFirstByte();
			AMFPacket videoHeaderPacket = null;
			if ((videoCodec & 0xF) == 7)
			{
				videoHeaderPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (videoHeaderPacket != null)
				{
					byte[] data = new byte[5];
					data[0] = (byte) (16 + (byte) (videoCodec & 0xF));
					data[1] = 2;
					data[2] = 0;
					data[3] = 0;
					data[4] = 0;
					videoHeaderPacket.addData(data, 0, data.length);
				}
			}
	
			// For enhanced-seek clients an on marker goes before the header and frame and an off
			// marker goes after them, both built from the frame's codec nibble.
			if (isEnhancedSeekCapable && videoHeaderPacket != null)
			{
				AMFPacket runPacket = getEnhanceSeekPacket(stream, videoCodec, true);
				totalLen += packetOutput(outStream, stream, runPacket, timecode, videoObj, workBuffer, chunkSize);
			}
	
			if (videoHeaderPacket != null)
			{
				packetStats[2] += videoHeaderPacket.getSize();
				packetStats[3] += 1;
				totalLen += packetOutput(outStream, stream, videoHeaderPacket, timecode, videoObj, workBuffer, chunkSize);
			}
	
			packetStats[2] += frame.getSize();
			packetStats[3] += 1;
			totalLen += packetOutput(outStream, stream, frame, timecode, videoObj, workBuffer, chunkSize);
	
			if (isEnhancedSeekCapable && videoHeaderPacket != null)
			{
				AMFPacket runPacket = getEnhanceSeekPacket(stream, videoCodec, false);
				totalLen += packetOutput(outStream, stream, runPacket, timecode, videoObj, workBuffer, chunkSize);
			}
	
			if (prepareFrameData != null)
			{
				totalLen += packetOutput(outStream, stream, prepareFrameData, timecode, videoObj, workBuffer, chunkSize);
			}
		}
		
		return totalLen;
	}

	/**
	 * Reads tuning values from the parent stream's properties, each falling back to the field's
	 * current value. The play paths use only the fields and never re-read the properties, so
	 * values take effect only through a call here.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled(); 
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.insert("", 11 * 39), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.valueOf(23 - 7, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.insert("", 52 - -23), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(FileChunk.valueOf(1399 / 254, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.valueOf(72 - 24, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(Base64.insert("", -17 - -46), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.valueOf(8 - -29, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(FileChunk.valueOf(26 + 96, ""), behindDropKFrames);

			// behindDropAudio first takes the key-frame threshold, so without its own property
			// audio is dropped at the same lag at which all video stops.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.valueOf(4 + 87, ""), behindDropAudio);

			maximumLiveLatency = props.getPropertyInt(FileChunk.valueOf(3 + 121, ""), maximumLiveLatency);
			
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.insert("", 240 / 46), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.insert("", -40 - 4), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.insert("", 1182 / 237), referenceWrite);
			burstCapabilityEnabled = props.getPropertyBoolean(Base64.insert("", 87 + 90), burstCapabilityEnabled);
			
			// The timing helper is created when either the property or debug logging is on;
			// otherwise it stays null and every timing log is skipped.
			boolean packetTimecodeDebugValue = props.getPropertyBoolean(Base64.insert("", 598 / 91), false);
			if(packetTimecodeDebugValue || isDebugLog)
				packetTimecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Treats flags as a bit mask indexed by frame type minus one, where the frame type comes from
	 * bits 4-5 of the first video byte. For first byte 0x27 the type is 2, so bit 1 is tested:
	 * filter 3 (binary 011) passes it and filter 1 does not. A type of 0 gives a shift count of
	 * -1, which Java masks to 31, so such frames fail every filter below 7; playAllInternal skips
	 * this test when the filter is 7.
	 */
	protected boolean testVideoFrame(int flags, int frameType)
	{
		return (flags & (1 << (((frameType & 0x30) >> 4) - 1))) != 0;
	}

	/**
	 * Grows the work buffer to at least len bytes and never shrinks it; a larger buffer from an
	 * earlier chunk size is kept.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean resizeBuffer = false;
		if (workBuffer == null)
		{
			resizeBuffer = true;
		}
		else if (workBuffer.length < len)
		{
			resizeBuffer = true;
		}
		if (resizeBuffer)
		{
			workBuffer = new byte[len];
		}
	}

	/**
	 * Builds a 2-byte video packet. Its first byte is 0x50 combined with the low nibble of
	 * firstByte (0x17 gives 0x57), and its second byte is 0 for on and 1 for off. Callers send an
	 * on packet before the frames they bracket and an off packet after them.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean on)
	{
		AMFPacket runPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte[] data = new byte[2];
		data[0] = (byte) (0x50 | (byte) (firstByte & 0xF));
		data[1] = (byte) (on ? 0 : 1);
		runPacket.addData(data, 0, data.length);

		return runPacket;
	}

	/**
	 * Sends a single picture: the source's latest key frame with metadata, codec configuration and
	 * headers, all at timecode 0, followed by a completed play status and a play stop. It then
	 * sets playlistEnd, so later calls return 0. While the source has no key frame nothing is
	 * sent, and the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// Snapshot for burst handling: packetOutput opens a burst on the first write after this,
		// and the end of the method closes it only if something was written.
		startPacketsSent = packetsSent;
		
		synchronized (lock)
		{
			int chunkSize = ((Client) stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(chunkSize);

			// Client capabilities are re-read on every key-frame pass, not once per play.
			isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
			
			if(burstCapabilityEnabled)
				isBurstCapable = isBurstCapable(stream.getParent());

			AMFPacket keyFramePacket = getLastKeyFrame(sourceStream);
			long timecode = 0;
			int videoCodec = -1;

			if (keyFramePacket != null)
			{
				videoCodec = FLVUtils.getVideoCodec(keyFramePacket.getFirstByte());

				// Happens once per play: a stop left pending by a previous play goes out first,
				// then the live play start. sendPlayStop stays true so that a later start knows to
				// send a stop first.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						totalLen += stream.getParent().sendPlayStop(out, timecode, stream.getParent().getName());
						sendPlayStop = false;
					}
	
					totalLen += stream.getParent().sendLivePlayStart(out, stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					
					stream.getParent().setSendPlayStopLogEvent(true);
	
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 22 + 71), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.valueOf(874 / 149, ""), "", 200, stream.getParent().getName());
	
					stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
	
					// reset for new play action
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				// send first metadata packet, then key frame
				if (sendFirstKeyFrame)
				{
					// Metadata from the provider is preceded by a notify message with one body
					// entry; with no provider, or an empty list, nothing is written.
					IMediaStreamMetaDataProvider pds = sourceStream.getMetaDataProvider();
					if (pds != null)
					{
						List<AMFPacket> pl = new ArrayList<AMFPacket>();
						pds.onStreamStart(pl, 0L);
						if (pl.size() > 0)
						{
							ResponseFunction resp = null;
							resp = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
							resp.createSeekMessage(Base64.insert("", 18 - -2));
							resp.setSrc(stream.getParent().getSrc());

							resp.setType(18);
							resp.setTimecode(timecode);
							AMFDataObj body = new AMFDataObj();
							body.put(Base64.insert("", -6 - -26), new AMFDataItem(Base64.insert("", 310 / 100)));
							resp.addBody(body);

							totalLen += resp.write(out, true, chunkSize);

							for (AMFPacket metadataPacket : pl)
							{
								totalLen += packetOutput(out, stream.getParent(), metadataPacket, timecode, dataObj, workBuffer, chunkSize);
							}
						}
					}

					boolean hasVideoConfig = false;
					// Codec configuration is sent only before the first key frame of this play.
					// hasVideoConfig is true even when the source has no configuration packet, so
					// the enhanced-seek markers still surround the key frame.
					if (sendFirstVideoFrame)
					{
						AMFPacket packet = sourceStream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
						if (packet != null)
						{
							totalLen += packetOutput(out, stream.getParent(), packet, timecode, videoObj, workBuffer, chunkSize);
						}

						hasVideoConfig = true;
						sendFirstVideoFrame = false;
					}

					if (hasVideoConfig && isEnhancedSeekCapable)
					{
						AMFPacket runPacket1 = getEnhanceSeekPacket(stream.getParent(), keyFramePacket.getFirstByte(), true);
						totalLen += packetOutput(out, stream.getParent(), runPacket1, timecode, videoObj, workBuffer, chunkSize);
					}

					packetStats[2] += keyFramePacket.getSize();
					packetStats[3] += 1;
					totalLen += packetOutput(out, stream.getParent(), keyFramePacket, timecode, videoObj, workBuffer, chunkSize);

					if (hasVideoConfig && isEnhancedSeekCapable)
					{
						AMFPacket runPacket2 = getEnhanceSeekPacket(stream.getParent(), keyFramePacket.getFirstByte(), false);
						totalLen += packetOutput(out, stream.getParent(), runPacket2, timecode, videoObj, workBuffer, chunkSize);
					}

					// An empty audio packet follows the key frame; it counts as one audio packet
					// with no bytes.
					AMFPacket audioHeaderPacket = new AMFPacket(8, sourceStream.getSrc(), 0);
					if (audioHeaderPacket != null)
					{
						packetStats[0] += 0;
						packetStats[1] += 1;
						totalLen += packetOutput(out, stream.getParent(), audioHeaderPacket, timecode, audioObj, workBuffer, chunkSize);
						audioObj.setNew(true);
					}
					
					// For video codec 7 a 5-byte header with first byte 23 (16 + 7) follows.
					if (videoCodec == 7)
					{
						AMFPacket videoHeaderPacket = new AMFPacket(9, sourceStream.getSrc(), 5);
						if (videoHeaderPacket != null)
						{
							packetStats[2] += 5;
							packetStats[3] += 1;
							byte[] data = new byte[5];
							data[0] = 23;
							data[1] = 2;
							data[2] = 0;
							data[3] = 0;
							data[4] = 0;
							videoHeaderPacket.addData(data, 0, data.length);

							totalLen += packetOutput(out, stream.getParent(), videoHeaderPacket, timecode, videoObj, workBuffer, chunkSize);
						}
					}
					
					// The stop log entry and notifyActionStop run only while the flag set at play
					// start is still on, so each play reports its stop once.
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.insert("", -34 - -2), "", 200, stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}

					totalLen += stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);
					
					totalLen += stream.getParent().sendPlayStop(out, timecode, stream.getParent().getName());
					
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				
				// playlistEnd is set whenever a key frame was found, so a single frame ends this
				// kind of play.
				playlistEnd = true;
			}
		}

		// The burst end is sent only if at least one packet went through packetOutput during this
		// call.
		if(startPacketsSent!=packetsSent)
		{
			sendBurstEnd(out, stream.getParent());
		}

		return totalLen;
	}

	/**
	 * Overridable hooks over the source's buffer accessors. playAllInternal reads the list through
	 * getPlayPackets, but for its buffer-fill check it calls getLastKeyFrame on the source
	 * directly.
	 */
	protected List getPlayPackets(IMediaStream sourceStream)
	{
		return sourceStream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream sourceStream)
	{
		return sourceStream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream sourceStream)
	{
		return sourceStream.getLastPacket();
	}

	/**
	 * Scans from the newest packet back and returns {last audio timecode, last video timecode},
	 * with -1 for a type that is not present; the scan stops as soon as both are found.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long[] tc = new long[] { -1, -1 };

		for(int i = playPackets.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = playPackets.get(i);
			int ptype = packet.getType();
			long tcv = packet.getAbsTimecode();
			if (ptype == 8)
			{
				if (tc[0] == -1)
					tc[0] = tcv;
			}
			else if (ptype == 9)
			{
				if (tc[1] == -1)
					tc[1] = tcv;
			}

			if (tc[0] >= 0 && tc[1] >= 0)
				break;
		}

		return tc;
	}

	/**
	 * Runs one pass on the current source. If that pass reached a pending switch point, a second
	 * pass runs on the new source within the same call, so both passes share one burst.
	 */
	protected int playAll(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		int totalLen = 0;
		startPacketsSent = packetsSent;
		totalLen += playAllInternal(sourceStream, out, audioObj, videoObj, dataObj, packetStats);

		IMediaStream switchSrcStream = null;
		LivePlayerSwitch lps = liveSwitch.get();
		// Handover: lastSeq takes the target key frame's sequence minus one, so the next pass
		// starts on that key frame, and the first-frame flags force audio and video headers from
		// the new source.
		if (lps != null && lps.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			lastSeq = lps.switchVideoKeyFrameSeq;

			((MediaStream) stream.getParent()).setJustName(lps.getName());
			switchSrcStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
			stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}

		if (switchSrcStream != null)
		{
			// Runs at once on the new source, continuing from the key-frame position set above.
			totalLen += playAllInternal(switchSrcStream, out, audioObj, videoObj, dataObj, packetStats);
		}

		if(startPacketsSent!=packetsSent)
		{
			sendBurstEnd(out, stream.getParent());
		}
		
		return totalLen;
	}

	/**
	 * One sending pass over sourceStream's buffer. It picks the start point (buffer-fill wait,
	 * resume after lastSeq, or instant-on skip), measures lag against the previous tracker to set
	 * the drop filters, and plans any pending switch. It then walks the packets, stamping relative
	 * timecodes, adding play-start, switch, metadata and codec headers where the flags call for
	 * them, and writing each kept packet. It returns the bytes written, moves lastSeq forward, and
	 * leaves a new LiveTracker for the next pass.
	 */
	protected int playAllInternal(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		
		boolean sendAudio = true;
		boolean sendVideo = true;
		
		// The receive preferences are read under the parent stream's monitor and then used as
		// local copies, so a change made during a pass takes effect on the next pass.
		synchronized (stream.getParent())
		{
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}

		long startTime = System.currentTimeMillis();
		
		// With timing debug on, logs the wall time since the previous pass; the first pass logs 0.
		if(packetTimecodeDebug!=null)
		{
			long sleepTimecode = 0;
			
			if(packetTimecodeDebug.lastTimeMillis>=0)
			{	
				sleepTimecode = startTime-packetTimecodeDebug.lastTimeMillis;
			}
			packetTimecodeDebug.lastTimeMillis = startTime;
			String logStr = Base64.insert("", 17 * 49)+stream.getParent().getContextStr()+Base64.insert("", 1468 / 230)+sleepTimecode;
			if(isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);
		}
		
		synchronized (lock)
		{
			LivePlayerSwitch lps = liveSwitch.get();

			// playPackets holds the source's buffered packets in sequence order; the index
			// arithmetic below works out positions from differences of sequence numbers.
			List playPackets = getPlayPackets(sourceStream);
			AMFPacket keyFramePacket = sourceStream.getLastKeyFrame();

			// Capabilities are re-read only on the first pass after a reset. A client reporting
			// live-repeater capabilities turns on sendOriginalTimecodes, which resetInternal does
			// not clear.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
				
				if(burstCapabilityEnabled)
					isBurstCapable = isBurstCapable(stream.getParent());

				IClient client = stream.getParent().getClient();
				if (client != null)
					if (client.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				checkStreamProperties = false;
			}

			Client client = (Client) stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();
			// Each pass starts with every frame type allowed (7), audio kept and zero lag; the
			// tracker comparison below may narrow these.
			int dropFrameFilter = 7;
			boolean dropAudio = false;
			long tcOffset = 0;
			AMFPacket keyFrame = null;
			LiveTracker liveTracker = null;

			ClientWriteListener clientWriteListener = client.getWriteListener();

			// trackerKey joins a fixed prefix with the stream's src id, so each stream on the
			// client has its own tracker entry.
			String trackerKey = FileChunk.valueOf(41 * 35, "") + stream.getParent().getSrc();

			// Leaving the labelled bufferCheck block early skips all sending for this pass, but
			// the averaging, debug log and tracker steps after the block still run.
			int playPacketSize = playPackets.size();
			// If empty, set flag
			bufferCheck:
			if (playPacketSize == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = (AMFPacket) playPackets.get(0);

				// Before the first key frame goes out, sending waits until the buffered packets
				// span at least maxBuffer, the smaller of the client buffer time and
				// maximumLiveLatency. With a 3000 ms buffer and the default 8000 cap, a buffer
				// spanning 1200 ms skips this pass. The wait ends when the span reaches 3000 or,
				// unless waitForBufferKeyFrame is set, once 3000 ms of wall time have passed since
				// the first check. A maxBuffer of 0 disables the wait.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean doSend = true;

					long maxBuffer = Math.min(stream.getParent().getBufferTime(), (long) maximumLiveLatency);

					if (waitForBufferFillStarTime == -1)
					{
						waitForBufferFillStarTime = startTime;
					}
					else if (startTime - waitForBufferFillStarTime > maxBuffer && !waitForBufferKeyFrame)
					{
						doSend = false;
					}

					// If the time between the last packet in the buffer and the first packet in the buffer is less than
					// allowable time, skip sending
					if (doSend && maxBuffer > 0)
					{
						// Span of the whole buffer from first to last packet, compared with
						// maxBuffer.
						AMFPacket lastPacket = (AMFPacket) playPackets.get(playPacketSize - 1);
						long timeDiff = lastPacket.getAbsTimecode() - firstPacket.getAbsTimecode();
						if (timeDiff < maxBuffer)
							break bufferCheck;

						// With waitForBufferKeyFrame set and no key frame reported by the source,
						// the pass is also skipped once more than two type-9 packets, of any frame
						// type, are buffered.
						if (waitForBufferKeyFrame && keyFramePacket == null)
						{
							int keyFrameCount = 0;
							for (int kp = 0; kp < playPacketSize; kp++)
							{
								AMFPacket tmpKeyFrame = (AMFPacket) playPackets.get(kp);
								if (tmpKeyFrame.getType() == 9)
								{
									keyFrameCount++;
									if (keyFrameCount > 2)
									{
										break;
									}
								}
							}

							if (keyFrameCount > 2)
							{
								break bufferCheck;
							}
						}
					}

				}

				// futs is the sequence number at index 0, and the resume index is lastSeq - futs +
				// 1. For example, lastSeq 120 with futs 100 gives index 21 (seq 121); lastSeq 90
				// gives -9, which is clamped to 0 because those packets have already left the
				// buffer.
				long futs = firstPacket.getSeq();

				int playPacketPos = 0;
				if (lastSeq == -1)
					playPacketPos = 0;
				else
					playPacketPos = (int) (lastSeq - futs + 1);
				if (playPacketPos < 0)
					playPacketPos = 0;

				if (playPacketPos < playPacketSize)
				{
					// Skip ahead to near zero latency
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						// The instant-on scan walks audio and video packets back from the tail. It
						// records in trackerBufferTime the span behind the tail and sets
						// startTCPos at the first packet more than bufferTime older than the tail;
						// if no packet is that old, play starts at index 0.
						long tailTC = -1;

						int startTCPos = -1;

						trackerBufferTime = 0;

						long bufferTime = stream.getParent().getBufferTime();

						for (int i = playPacketSize - 1; i >= 0; i--)
						{
							AMFPacket packet = (AMFPacket) playPackets.get(i);
							int type = packet.getType();
							if (type == 9 || type == 8)
							{
								long timecode = packet.getAbsTimecode();

								if (tailTC == -1)
									tailTC = timecode;
								else
								{
									if (startTCPos == -1)
									{
										trackerBufferTime = tailTC - timecode;
									}
	
									// Example: with the tail at 10000 and a 2000 ms buffer time,
									// startTCPos lands on the newest audio or video packet older
									// than 8000, and trackerBufferTime ends as that packet's
									// distance from the tail, just over 2000.
									if (startTCPos == -1 && tailTC - timecode > bufferTime)
									{
										startTCPos = i;
									}
								}

								if (type == 9)
								{
									boolean isKey = FLVUtils.isVideoKeyFrame(packet);
									// Enhanced-seek clients keep scanning past startTCPos to the
									// next older key frame, which becomes keyFrame; with
									// instantOnBufferTime set, older key frames keep replacing it
									// until one lies at least instantOnBufferTime behind the tail.
									// Other clients stop at startTCPos, keeping the oldest key
									// frame seen between it and the tail.
									if (isEnhancedSeekCapable)
									{
										if (startTCPos != -1 && isKey)
										{
											keyFrame = packet;
											if (instantOnBufferTime > 0 && tailTC - timecode < instantOnBufferTime)
												continue;
	
											break;
										}
									}
									else
									{
										if (isKey)
										{
											keyFrame = packet;
										}
									}
								}

								if (!isEnhancedSeekCapable && startTCPos != -1)
								{
									break;
								}
							}
						}

						playPacketPos = (startTCPos < 0) ? 0 : startTCPos;
					}

					// A resume that lands on index 0 with a first sequence other than lastSeq + 1
					// means packets left the buffer unsent, for example lastSeq 90 with the buffer
					// starting at 100; video then waits for a key frame.
					if (playPacketPos == 0 && lastSeq != -1 && ((AMFPacket) playPackets.get(playPacketPos)).getSeq() != lastSeq + 1)
					{
						waitForKeyFrame = true;
					}

					ClientResponseTracker ldtp = clientWriteListener.getLastTracker();

					LiveTracker lastLiveTracker = ldtp == null ? null : (LiveTracker) ldtp.getInfo(trackerKey);

					// Lag is measured only when the write listener's last tracker holds a
					// LiveTracker under this key that belongs to the current play. The current
					// position is taken as linear in bytes across the tracker's timecode span:
					// firstTC 1000 and lastTC 2000 with 300 of 1200 bytes sent gives 1250. If the
					// last pass ended at 5000 and trackerBufferTime is 500, behind = 5000 - 1250 -
					// 500 = 3250.
					if (lastLiveTracker != null && lastSentLiveTracker != null && lastLiveTracker.trackerSeq >= trackerStartSeq)
					{
						// see where we are in that packet
						long bufPos = ldtp.getSent();
						long bufLen = ldtp.getSize();
						// Determine current timecode
						long currentBufTimecode = lastLiveTracker.firstTC + ((lastLiveTracker.lastTC - lastLiveTracker.firstTC) * bufPos / bufLen);
						// Determine latency based on current timecode and timecode of most recent packet sent
						long behind = (lastSentLiveTracker.lastTC - currentBufTimecode) - trackerBufferTime;
						tcOffset = behind;

						// With the default thresholds (500, 1500, 3000, audio 3000), a lag of 3250
						// drops audio and sets filter 0, 2000 sets filter 1, and 800 sets filter
						// 3; the video checks run from behindDropKFrames down, and the first that
						// matches wins.
						if (!disableLowBandwidthThrottling)
						{
							if (behind > behindDropAudio)
								dropAudio = true;
							if (behind > behindDropKFrames)
								dropFrameFilter = 0;
							else if (behind > behindDropPFrames)
								dropFrameFilter = 1;
							else if (behind > behindDropDFrames)
								dropFrameFilter = 3;
						}

						// Logs only when the filter differs from the previous measurement.
						if (lastTCFilter != dropFrameFilter)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.valueOf(268 / 72, "") + trackerKey + Base64.insert("", 963 / 205)+lastTCFilter+""+dropFrameFilter+Base64.insert("", 717 / 209) + behind+FileChunk.valueOf(766 / 119, "")+lastSentLiveTracker.lastTC + Base64.insert("", 25 + 64) + lastLiveTracker.lastTC+FileChunk.valueOf(2 + 47, "")+trackerBufferTime+Base64.insert("", 53 * 61)+lastTC);
						}
						lastTCFilter = dropFrameFilter;
					}

					lastTCOffset = tcOffset;

					// receiveVideoFPS -2 narrows the full filter to frame types 1 and 2, and -3
					// narrows a filter of 7 or 3 to type 1 and waits for a key frame; a filter
					// that lag has already narrowed further is left as it is.
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2)
						{
							// drop disposable frames
							if (dropFrameFilter == 7)
								dropFrameFilter = 3;
						}
						else if (receiveVideoFPS == -3)
						{
							// key frames only
							if (dropFrameFilter == 7 || dropFrameFilter == 3)
							{
								dropFrameFilter = 1;
								waitForKeyFrame = true;
							}
						}
					}

					// Switch offsets within 300 ms of zero are treated as aligned: switchMode 0,
					// with no timecode offset.
					final int MIN_SWITCH_TIME = 300;

					if (lps != null)
					{
						IMediaStream switchMediaStream = stream.getParent().getStreams().getStream(lps.getName());

						List switchMediaStreamPlayPackets = null;

						if (switchMediaStream != null)
						{
							switchMediaStreamPlayPackets = switchMediaStream.getPlayPackets();
						}

						// switchMode is decided once per switch request. Transition 12 forces mode
						// 1; otherwise the last audio and video timecodes of both buffers are
						// compared. If the target buffer is empty or missing, mode 1 is kept with
						// an offset of 0. The chosen mode then fixes switchTimecodeOffset.
						if (lps.switchMode == -1)
						{
							if (lps.getPlayerTransition() == 12)
								lps.switchMode = 1;

							long switchOffset = 0;

							if (lps.switchMode == -1)
							{
								int chkSwitchMode = 1;

								if ((switchMediaStreamPlayPackets != null && switchMediaStreamPlayPackets.size() > 0))
								{
									long[] tc1 = getLastPacketTimecodes(playPackets);

									long[] tc2 = getLastPacketTimecodes(switchMediaStreamPlayPackets);

									long audioSwitchOffset = -1;
									boolean audioVal = false;
									long videoSwitchOffset = -1;
									boolean videoVal = false;

									if (tc1[0] >= 0 && tc2[0] >= 0)
									{
										audioSwitchOffset = tc2[0] - tc1[0];
										audioVal = true;
									}
									if (tc1[1] >= 0 && tc2[1] >= 0)
									{
										videoSwitchOffset = tc2[1] - tc1[1];
										videoVal = true;
									}

									// The audio or video difference with the smaller magnitude is
									// used. Last video at 10000 here and 10250 in the target, with
									// last audio at 10000 and 10400, gives offsets of 250 and 400,
									// so 250 is chosen, which is within 300 and yields mode 0.
									// When neither type is present in both buffers,
									// audioSwitchOffset keeps its -1, which also yields mode 0.
									if (audioVal && videoVal)
									{
										if (Math.abs(videoSwitchOffset) < Math.abs(audioSwitchOffset))
											switchOffset = videoSwitchOffset;
										else
											switchOffset = audioSwitchOffset;
									}
									else if (videoVal)
									{
										switchOffset = videoSwitchOffset;
									}
									else
									{
										switchOffset = audioSwitchOffset;
									}

									if (Math.abs(switchOffset) <= MIN_SWITCH_TIME)
										chkSwitchMode = 0;
								}

								lps.switchMode = chkSwitchMode;
							}

							switch (lps.switchMode)
							{
								case 0:
									lps.switchTimecodeOffset = 0;
									break;
	
								case 1:
									lps.switchTimecodeOffset = switchOffset;
									break;

								default:
									break;
							}
						}

						// The entry point into the target buffer is chosen once: startTime2 is the
						// larger of the audio and video spans still unsent here, and the target is
						// entered that far back from its own tail.
						if (lps.lastSeq == -1 && switchMediaStreamPlayPackets != null)
						{
							if (switchMediaStreamPlayPackets.size() > 0)
							{
								long[] min = new long[] { -1, -1 };
								long[] max = new long[] { -1, -1 };

								for (int i = playPacketPos; i < playPacketSize; i++)
								{
									AMFPacket pkt = (AMFPacket) playPackets.get(i);
									int packetType = pkt.getType();
									long packetTC = pkt.getAbsTimecode();

									if (packetType == 8)
									{
										if (min[0] == -1)
											min[0] = packetTC;
										max[0] = packetTC;
									}
									else if (packetType == 9)
									{
										if (min[1] == -1)
											min[1] = packetTC;
										max[1] = packetTC;
									}
								}

								// A type absent from the unsent range gives max - min = -1 - -1 =
								// 0. Example: unsent video from 1000 to 1600 and audio from 1000
								// to 1500 give startTime2 = 600.
								long startTime2 = max[1] - min[1];
								long tmpStartTime = max[0] - min[0];
								if (tmpStartTime > startTime2)
									startTime2 = tmpStartTime;

								min = new long[] { -1, -1 };
								max = new long[] { -1, -1 };

								int switchStartPos = -1;

								// Walks the target back from its tail until an audio or video
								// packet is at least startTime2 older than the last packet of its
								// type. With a last video packet at 5000 and startTime2 of 600, a
								// video packet at 4400 or earlier stops the scan; if no packet
								// qualifies, the whole target buffer is used.
								for (int i = switchMediaStreamPlayPackets.size() - 1; i >= 0; i--)
								{
									AMFPacket packet = (AMFPacket) switchMediaStreamPlayPackets.get(i);
									int packetType = packet.getType();
									long packetTC = packet.getAbsTimecode();
									if (packetType == 8)
									{
										if (max[0] == -1)
											max[0] = packetTC;
										else if (max[0] - packetTC >= startTime2)
										{
											switchStartPos = i;
											break;
										}
									}
									else if (packetType == 9)
									{
										if (max[1] == -1)
											max[1] = packetTC;
										else if (max[1] - packetTC >= startTime2)
										{
											switchStartPos = i;
											break;
										}
									}
								}

								if (switchStartPos < 0)
									switchStartPos = 0;

								lps.lastSeq = ((AMFPacket) switchMediaStreamPlayPackets.get(switchStartPos)).getSeq();
							}
						}

						// Until a key frame is found, each pass scans the target's packets after
						// lps.lastSeq and moves lps.lastSeq through them. Every key frame met
						// overwrites the switch point, so the newest key frame in the scanned
						// range is the one kept.
						if (lps.lastSeq >= 0 && lps.switchVideoKeyFrameSeq < 0 && switchMediaStreamPlayPackets != null)
						{
							if (switchMediaStreamPlayPackets.size() > 0)
							{
								long switchMediaStreamStartSeq = ((AMFPacket) switchMediaStreamPlayPackets.get(0)).getSeq();

								int switchMediaPlayPos = 0;
								if (lps.lastSeq == -1)
									switchMediaPlayPos = 0;
								else
									switchMediaPlayPos = (int) (lps.lastSeq - switchMediaStreamStartSeq + 1);
								if (switchMediaPlayPos < 0)
									switchMediaPlayPos = 0;

								if (switchMediaPlayPos < switchMediaStreamPlayPackets.size())
								{
									for (int i = switchMediaPlayPos; i < switchMediaStreamPlayPackets.size(); i++)
									{
										AMFPacket packet = (AMFPacket) switchMediaStreamPlayPackets.get(i);
										long seq = packet.getSeq();
										int packetType = packet.getType();
										lps.lastSeq = seq;
										if (packetType == 9)
										{
											boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
											if (isKeyFrame)
											{
												int codec = packet.getFirstByte();
												long tc = packet.getAbsTimecode();
												// Stored one below the key frame's sequence so that
												// the resume formula lastSeq - firstSeq + 1 lands on
												// the key frame itself: key frame seq 500 in a
												// buffer starting at 450 gives 499 - 450 + 1 = 50,
												// the key frame's index. switchTimecodeTarget is its
												// timecode plus switchTimecodeOffset, and the send
												// loop compares it with this stream's video
												// timecodes.
												lps.switchVideoKeyFrameSeq = seq - 1;
												lps.switchTimecodeTarget = tc + lps.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}
					}

					// When video is turned back on during play, sending resumes only at a key
					// frame.
					if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
					{
						if (receiveVideo)
						{
							waitForKeyFrame = true;
						}
						lastReceiveVideo = receiveVideo;
					}

					checkWorkBuffer(chunkSize);

					// Records the sequence of every packet examined, sent or dropped, so dropped
					// packets are not revisited; it stays -1 if the loop breaks on its first
					// packet.
					long lastPosAdded = -1;
					for (int playPacketPosCounter = playPacketPos; playPacketPosCounter < playPacketSize; playPacketPosCounter++)
					{
						AMFPacket packet = (AMFPacket) playPackets.get(playPacketPosCounter);
						AMFObj amfSendObj = null;
						long packetTC = packet.getAbsTimecode();
						long timecode = 0;

						int packetType = packet.getType();
						int packetSize = 0;

						// The switch fires at the first video packet here whose timecode reaches
						// switchTimecodeTarget; that packet and all later ones are left unsent,
						// and playAll continues from the target stream.
						if (lps != null)
						{
							if (packetType == 9 && (lps.switchVideoKeyFrameSeq >= 0 && packetTC >= lps.switchTimecodeTarget) && !lps.switchTimecodeFound)
							{
								lps.switchTimecodeFound = true;
							}

							if (lps.switchTimecodeFound)
								break;
						}

						switch (packetType)
						{
							case 8:
								// Audio is stamped relative to firstPacketTC, and packets older
								// than the zero point are skipped. All audio is skipped when the
								// client refuses it or when lag exceeds behindDropAudio.
								if (receiveAudio && !dropAudio)
								{
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = packetTC;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										timecode = packetTC - firstPacketTC;
									}
									if (timecode < 0)
										break;

									amfSendObj = audioObj;
									lastTC = timecode;
									lastAudioTC = timecode;

									packetSize = packet.getSize();
									packetStats[0] += packetSize;
									packetStats[1] += 1;
								}
								break;
							case 9:
								int firstByte = packet.getFirstByte();
								int videoCodec = FLVUtils.getVideoCodec(firstByte);
								// Video passes when the client wants video, or when the codec is 7
								// even without video, in which case only its first bytes are sent.
								// After the frame-type filter, a pending key-frame wait drops
								// every frame up to the next key frame.
								if (receiveVideo || videoCodec == 7)
								{
									boolean sendFrame = dropFrameFilter == 7;
									if (!sendFrame)
										sendFrame = testVideoFrame(dropFrameFilter, firstByte);

									if (sendFrame)
									{
										if (waitForKeyFrame)
										{
											if (!FLVUtils.isVideoKeyFrame(packet))
												break;
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.valueOf(586 / 190, ""));
											waitForKeyFrame = false;
										}

										if (firstPacketTC == -1)
										{
											timecode = 0;
											firstPacketTC = packetTC;
											if (sendOriginalTimecodes)
												firstPacketTC = 0;
										}
										else
										{
											timecode = packetTC - firstPacketTC;
										}
										if (timecode < 0)
											break;

										amfSendObj = videoObj;
										lastTC = timecode;
										lastVideoTC = timecode;

										// Without video, a codec-7 frame is cut to at most 5
										// bytes; truncatePacket is applied to the result of
										// clone(), not to the buffered packet.
										if (!receiveVideo && videoCodec == 7)
										{
											int len = Math.min(packet.getSize(), 5);
											packet = packet.clone();
											packet.truncatePacket(len);
										}

										packetSize = packet.getSize();
										packetStats[2] += packetSize;
										packetStats[3] += 1;
									}
									else
									{
										// Frames rejected by the filter are counted in
										// packetStats[6] and [7] instead of [2] and [3]; frames
										// skipped by the key-frame wait or by a negative timecode
										// are counted nowhere.
										packetSize = packet.getSize();
										packetStats[6] += packetSize;
										packetStats[7] += 1;
									}
								}
								break;
							case 15:
							case 18:
								// Data messages of types 15 and 18 are never filtered by lag; a
								// negative relative timecode is clamped to 0 instead of being
								// skipped.
								if (firstPacketTC == -1)
								{
									timecode = 0;
									firstPacketTC = packetTC;
									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
								{
									timecode = packetTC - firstPacketTC;
									if (timecode < 0)
										timecode = 0;
								}

								amfSendObj = dataObj;
								lastTC = timecode;
								lastDataTC = timecode;

								packetStats[4] += packet.getSize();
								packetStats[5] += 1;
								break;
							default:
								// Other types are logged and not sent, but their sequence still
								// moves lastSeq forward.
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(FileChunk.valueOf(63 * 15, "") + packet.getType());
								break;
						}

						// Rolling window of the last 8 non-zero packet sizes. The slot about to be
						// overwritten is subtracted before the new size is added, which keeps
						// avgPacketSizeTotal equal to the sum of the window.
						if (packetSize > 0)
						{
							// remove previous value from total
							avgPacketSizeTotal -= avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)];

							// get new value
							avgPacketSizeTotal += packetSize;
							avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)] = packetSize;

							avgPacketSizeCount++;
						}

						if (amfSendObj != null)
						{
							// The first packet actually sent in a play triggers the play-start
							// exchange, preceded by a stop if an earlier play left one pending, so
							// play start carries that packet's timecode.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									totalLen += stream.getParent().sendPlayStop(out, timecode, stream.getParent().getName());
									sendPlayStop = false;
								}

								totalLen += stream.getParent().sendLivePlayStart(out, stream.getParent().getName(), timecode, firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;

								stream.getParent().setSendPlayStopLogEvent(true);

								WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 59 * 35), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.valueOf(1015 / 163, ""), "", 200, stream.getParent().getName());

								stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

								// reset for new play action
								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}

							// After a switch handover, the first packet sent from the new source
							// is preceded by a play-switch notice and the new source's metadata,
							// at that packet's timecode.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;

								totalLen += stream.getParent().sendLivePlaySwitch(out, sourceStream.getName(), timecode);

								IMediaStreamMetaDataProvider pds = sourceStream.getMetaDataProvider();
								List<AMFPacket> pl = new ArrayList<AMFPacket>();
								if (pds != null)
									pds.onStreamStart(pl, packet.getAbsTimecode());

								if (pl.size() > 0)
								{
									for (AMFPacket metadataPacket : pl)
									{
										totalLen += packetOutput(out, stream.getParent(), metadataPacket, timecode, dataObj, workBuffer, chunkSize);
									}
								}
							}

							// Each pass has one tracker covering the absolute timecodes of the
							// packets it actually sent; it goes to the client's pending tracker at
							// the end, so the next pass can estimate how far delivery has got.
							if (liveTracker == null)
							{
								liveTracker = new LiveTracker();
								liveTracker.firstTC = packetTC;
							}
							liveTracker.lastTC = packetTC;

							boolean isExtendedSeekVideo = false;

							// send first metadata packet, then key frame
							if (sendFirstKeyFrame)
							{

								IMediaStreamMetaDataProvider pds = sourceStream.getMetaDataProvider();
								if (pds != null)
								{
									List<AMFPacket> pl = new ArrayList<AMFPacket>();
									pds.onStreamStart(pl, packet.getAbsTimecode());
									if (pl.size() > 0)
									{
										ResponseFunction resp = null;
										resp = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
										resp.createSeekMessage(Base64.insert("", 793 / 196));
										resp.setSrc(stream.getParent().getSrc());

										resp.setType(18);
										resp.setTimecode(timecode);
										AMFDataObj body = new AMFDataObj();
										body.put(FileChunk.valueOf(167 / 42, ""), new AMFDataItem(FileChunk.valueOf(27 * 23, "")));
										resp.addBody(body);

										totalLen += resp.write(out, true, chunkSize);

										for (AMFPacket metadataPacket : pl)
										{
											totalLen += packetOutput(out, stream.getParent(), metadataPacket, timecode, dataObj, workBuffer, chunkSize);
										}
									}
								}

								boolean hasVideoConfig = false;
								boolean fromStartKeyFrame = true;
								// keyFrame from the instant-on scan is used when there is one
								// (fromStartKeyFrame); otherwise the source's latest key frame is
								// sent ahead of the current packet. Clients that refuse video get
								// no key frame.
								if (keyFrame == null)
								{
									keyFrame = getLastKeyFrame(sourceStream);
									fromStartKeyFrame = false;
								}
								if (!receiveVideo)
									keyFrame = null;

								if (keyFrame != null)
								{
									if (sendFirstVideoFrame)
									{
										AMFPacket videoCodecConfigPacket = sourceStream.getVideoCodecConfigPacket(keyFrame.getAbsTimecode());
										if (videoCodecConfigPacket != null)
										{
											totalLen += packetOutput(out, stream.getParent(), videoCodecConfigPacket, timecode, amfSendObj, workBuffer, chunkSize);
										}

										hasVideoConfig = true;
										sendFirstVideoFrame = false;
									}

									if (hasVideoConfig && isEnhancedSeekCapable)
									{
										AMFPacket runPacket1 = getEnhanceSeekPacket(stream.getParent(), keyFrame.getFirstByte(), true);
										totalLen += packetOutput(out, stream.getParent(), runPacket1, timecode, amfSendObj, workBuffer, chunkSize);
									}

									packetStats[2] += keyFrame.getSize();
									packetStats[3] += 1;
									totalLen += packetOutput(out, stream.getParent(), keyFrame, timecode, videoObj, workBuffer, chunkSize);
									videoObj.setNew(true);

									// For enhanced-seek clients starting from the scanned key
									// frame, the video frames between it and the current packet
									// are resent at the current timecode, leaving out frame type
									// 3. keyFramePacketPos is the index just after the key frame:
									// seq 105 with futs 100 gives 6. Such a key frame also ends
									// the key-frame wait.
									if (isEnhancedSeekCapable)
									{
										int keyFramePacketPos = (int) (keyFrame.getSeq() - futs + 1);
										if (fromStartKeyFrame)
											waitForKeyFrame = false;

										// send the buffered video frames after the key frame, skipping disposable frames
										if (fromStartKeyFrame && (keyFramePacketPos >= 0 && keyFramePacketPos < playPacketSize))
										{
											int cnt = 0;
											for (int i = keyFramePacketPos; i < playPacketPosCounter; i++)
											{
												AMFPacket pkt = (AMFPacket) playPackets.get(i);
												if (pkt.getType() == 9 && FLVUtils.getFrameType(pkt.getFirstByte()) != 3)
												{
													packetStats[2] += pkt.getSize();
													packetStats[3] += 1;
													totalLen += packetOutput(out, stream.getParent(), pkt, timecode, videoObj, workBuffer, chunkSize);
													cnt++;
												}
											}
										}
									}

									if (hasVideoConfig && isEnhancedSeekCapable)
									{
										AMFPacket runPacket2 = getEnhanceSeekPacket(stream.getParent(), keyFrame.getFirstByte(), false);
										totalLen += packetOutput(out, stream.getParent(), runPacket2, timecode, amfSendObj, workBuffer, chunkSize);
									}
								}
								
								// From here on, trackers created before this first send are
								// ignored by the lag check.
								trackerStartSeq = liveTracker.trackerSeq;
								sendFirstKeyFrame = false;
								
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio)
							{
								// When audio is turned on or off after the first send, an empty
								// audio packet is written, preceded by a live play seek when audio
								// comes back on.
								if (receiveAudio)
									totalLen += stream.getParent().sendLivePlaySeek(out, stream.getParent().getName(), timecode);
								
								AMFPacket audioHeaderPacket = new AMFPacket(8, sourceStream.getSrc(), 0);
								if (audioHeaderPacket != null)
								{
									packetStats[0] += 0;
									packetStats[1] += 1;
									totalLen += packetOutput(out, stream.getParent(), audioHeaderPacket, timecode, audioObj, workBuffer, chunkSize);
								}

								lastReceiveAudio = receiveAudio;
							}

							// After a reset or switch, the first audio and the first video packet
							// each get their header or codec configuration first; for video,
							// isExtendedSeekVideo then places enhanced-seek markers around the
							// packet.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (packetType == 8 && sendFirstAudioFrame)
								{
									AMFPacket audioHeaderPacket = new AMFPacket(8, sourceStream.getSrc(), 0);
									if (audioHeaderPacket != null)
									{
										packetStats[0] += 0;
										packetStats[1] += 1;
										totalLen += packetOutput(out, stream.getParent(), audioHeaderPacket, timecode, audioObj, workBuffer, chunkSize);
										audioObj.setNew(true);
									}

									AMFPacket audioCodecConfigPacket = sourceStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (audioCodecConfigPacket != null)
									{
										totalLen += packetOutput(out, stream.getParent(), audioCodecConfigPacket, timecode, amfSendObj, workBuffer, chunkSize);
									}

									sendFirstAudioFrame = false;
								}
								else if (packetType == 9 && sendFirstVideoFrame)
								{
									AMFPacket videoCodecConfigPacket = sourceStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (videoCodecConfigPacket != null)
									{
										totalLen += packetOutput(out, stream.getParent(), videoCodecConfigPacket, timecode, amfSendObj, workBuffer, chunkSize);
									}

									sendFirstVideoFrame = false;
									isExtendedSeekVideo = true;
								}
							}
							
							// Timing debug: the first 30 packets of each type only move the
							// baseline, so the baseline ends at the 30th packet. After that, each
							// packet logs wallDiff, its expected send time (baseline wall time
							// plus timecode advance) minus now. A baseline of 1000000 ms at
							// timecode 2000 and a packet at 5000 sent at 1003100 gives -100.
							if(packetTimecodeDebug!=null)
							{
								long curTime = System.currentTimeMillis();
								if(packetType==8)
								{
									if(packetTimecodeDebug.audioCount<30)
									{
										packetTimecodeDebug.audioWallStart = curTime;
										packetTimecodeDebug.audioStartTC = timecode;
										packetTimecodeDebug.audioCount++;
										packetTimecodeDebug.audioLastTC = timecode;
									}
									else
									{
										String codec = StringUtils.intToHexStr(packet.getFirstByte()&0xFF, 2);
										String sizeStr = StringUtils.intToStr(packet.getSize(), 5);
										long wallDiff = (packetTimecodeDebug.audioWallStart+(timecode-packetTimecodeDebug.audioStartTC))-curTime;
										String wallDiffStr = wallDiff+"";
										if(wallDiff>0)
											wallDiffStr = " "+wallDiff;
										long tcDiff = (timecode-packetTimecodeDebug.audioLastTC);
										String logStr = FileChunk.valueOf(217 / 64, "")+stream.getParent().getContextStr()+Base64.insert("", 288 / 78)+codec+Base64.insert("", 50 - -3)+sizeStr+FileChunk.valueOf(125 + 71, "")+timecode+""+tcDiff+"" + curTime+""+wallDiffStr;
										if(isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
										packetTimecodeDebug.audioLastTC = timecode;
									}
								}
								else if(packetType==9)
								{
									if(packetTimecodeDebug.videoCount<30)
									{
										packetTimecodeDebug.videoWallStart = curTime;
										packetTimecodeDebug.videoStartTC = timecode;
										packetTimecodeDebug.videoLastTC = timecode;
										packetTimecodeDebug.videoCount++;
									}
									else
									{	
										String codec = StringUtils.intToHexStr(packet.getFirstByte()&0xFF, 2);
										String sizeStr = StringUtils.intToStr(packet.getSize(), 5);
										long wallDiff = (packetTimecodeDebug.videoWallStart+(timecode-packetTimecodeDebug.videoStartTC))-curTime;
										String wallDiffStr = wallDiff+"";
										if(wallDiff>0)
											wallDiffStr = " "+wallDiff;
										long tcDiff = (timecode-packetTimecodeDebug.videoLastTC);
										String logStr = Base64.insert("", 39 * 19)+stream.getParent().getContextStr()+FileChunk.valueOf(35 - 4, "")+codec+FileChunk.valueOf(36 + 96, "")+sizeStr+Base64.insert("", 1463 / 219)+timecode+""+tcDiff+"" + curTime+""+wallDiffStr;
										if(isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
										packetTimecodeDebug.videoLastTC = timecode;
									}
								}
							}

							if (isExtendedSeekVideo && isEnhancedSeekCapable)
							{
								AMFPacket runPacket1 = getEnhanceSeekPacket(stream.getParent(), packet.getFirstByte(), true);
								totalLen += packetOutput(out, stream.getParent(), runPacket1, timecode, amfSendObj, workBuffer, chunkSize);
							}

							// Every marker and header written for this packet uses the packet's
							// relative timecode.
							totalLen += packetOutput(out, stream.getParent(), packet, timecode, amfSendObj, workBuffer, chunkSize);

							if (isExtendedSeekVideo && isEnhancedSeekCapable)
							{
								AMFPacket runPacket2 = getEnhanceSeekPacket(stream.getParent(), packet.getFirstByte(), false);
								totalLen += packetOutput(out, stream.getParent(), runPacket2, timecode, amfSendObj, workBuffer, chunkSize);
							}
						}

						// The sequence is recorded even for packets that were not sent, so they
						// are not revisited.
						lastPosAdded = packet.getSeq();
						// A positive playLen ends play once the relative timecode reaches its
						// rounded value, so 4999.6 stops at 5000. The stop event, a completed play
						// status and a play stop are sent, and playlistEnd blocks later passes.
						if (playLen > 0 && timecode >= Math.round(playLen))
						{
							if (stream.getParent().isSendPlayStopLogEvent())
							{
								stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.valueOf(-15 - -19, ""), "", 200, stream.getParent().getName());
								stream.getParent().notifyActionStop();
							}

							totalLen += stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);

							totalLen += stream.getParent().sendPlayStop(out, timecode, stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}
					// After a pass with filter 0 or 1, the next pass waits for a key frame, so
					// fuller video resumes on a key frame.
					if (dropFrameFilter == 0 || dropFrameFilter == 1)
						waitForKeyFrame = true;
					if (lastPosAdded != -1)
						lastSeq = lastPosAdded;
				}
			}

			long chunkCount = 0;
			// After more than 16 samples (twice the window), the window average decides
			// referenceWrite, unless the threshold is 0 or less. For example, eight sizes summing
			// to 4960 give an average of 620, which meets the default 500, so referenceWrite
			// becomes true.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				chunkCount = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = chunkCount >= referenceWritePacketSizeThreshold;
			}

			// Logs the bytes written, average packet size, filter, time since the previous
			// debug-logged pass, lag and the write flag.
			if (isDebugLog)
			{
				long endTime = System.currentTimeMillis();
				long diff = lastSendTime == -1 ? 0 : endTime - lastSendTime;
				lastSendTime = endTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.insert("", 240 / 72) + stream.getParent().getClientId() + Base64.insert("", 49 * 45) + totalLen + "" + chunkCount + FileChunk.valueOf(258 / 63, "") + dropFrameFilter + Base64.insert("", -5 - -61) + diff + FileChunk.valueOf(61 * 41, "") + tcOffset+FileChunk.valueOf(1036 / 211, "")+referenceWrite);
			}

			// Only passes that sent something leave a tracker; lastSentLiveTracker and the pending
			// tracker then describe the same send.
			if (liveTracker != null)
			{
				liveTracker.totalLen = totalLen;
				lastSentLiveTracker = liveTracker;
				clientWriteListener.getPendingTracker().putInfo(trackerKey, liveTracker);
			}
		}

		return totalLen;
	}

	/**
	 * A playLen of 0 from setName selects the single key-frame path; any other length streams
	 * continuously.
	 */
	@Override
	public int play(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		int totalLen = 0;

		if (playLen == 0)
		{
			totalLen += playKeyFrame(sourceStream, out, audioObj, videoObj, dataObj, packetStats);
		}
		else
		{
			totalLen += playAll(sourceStream, out, audioObj, videoObj, dataObj, packetStats);
		}
		return totalLen;
	}

	/**
	 * Looks up the live source by the parent stream's current name on every call, so a rename made
	 * by a switch takes effect here. It returns 0 while the stream is closed or the source is
	 * missing.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		IMediaStream sourceStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (sourceStream != null)
		{
			totalLen += play(sourceStream, out, audioObj, videoObj, dataObj, packetStats);
		}

		return totalLen;
	}

	/**
	 * Reports only whether the parent stream is open; sourceStream is not consulted.
	 */
	public boolean play(IMediaStream sourceStream)
	{
		if (!stream.getParent().isOpen())
			return false;

		return true;
	}

	/**
	 * Returns whether a live source with the parent's name exists. The not-found notice goes out
	 * at most once, until a reset sets sendStreamNotFound again.
	 */
	@Override
	public boolean play()
	{
		IMediaStream sourceStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (sourceStream == null)
		{
			if (sendStreamNotFound)
				stream.getParent().sendStreamNotFound(stream.getParent().getName());
		}
		
		sendStreamNotFound = false;
		
		return sourceStream != null;
	}

	/**
	 * Only forgets the resume position; the other play state stays until a reset.
	 */
	@Override
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Returns all per-play state to its starting values under lock, so the next pass repeats the
	 * buffer-fill wait, capability check, play start, headers and first key frame. With
	 * resetToLastSeq, lastSeq is preset to the newest buffered packet, so without instant-on only
	 * packets arriving later are sent.
	 */
	protected void resetInternal(boolean stopData, boolean resetToLastSeq)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;

			if (resetToLastSeq)
			{
				// preseed the last sequence value with the current stream.
				IMediaStream ms = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (ms != null)
				{
					AMFPacket packet = getLastPacket(ms);
					if(packet != null)
						lastSeq = packet.getSeq();
				}
			}
		}
	}
	
	/**
	 * If a play start is still outstanding, logs the stop and notifies listeners, then resets
	 * without presetting lastSeq, so the next pass can start from packets already buffered.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(-13 - -49, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.valueOf(-3 - 22, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(true, false);
	}

	/**
	 * Same stop handling as resetNoLookup, but lastSeq is preset from the current source so that
	 * packets already buffered are passed over.
	 */
	@Override
	public void reset(boolean stopData)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(57 * 41, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.valueOf(11 * 11, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(stopData, true);
	}

	/**
	 * Pause, seek, buffer-time, shutdown and stop requests are ignored; position follows lastSeq
	 * only.
	 */
	@Override
	public void pause(int position, long timecode)
	{
	}

	@Override
	public void pauseRaw(int position, long timecode)
	{
	}

	@Override
	public void seek(int timecode)
	{
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public void stopName(String clientId, String streamId, String streamName, String arg3, double endTime, double length, int offset)
	{
	}

	/**
	 * Queues a switch to another live stream; the request is only stored here, and later play
	 * passes plan and carry it out. When the stream type's definition enables the looked-up
	 * property, the name is first mapped through MediaStreamMediaCasterUtils.
	 */
	@Override
	public void switchName(String streamName2, String streamExt2, String arg2, String arg3, double start2, double length2, int transition)
	{
		IMediaStream baseStream = stream.getParent();
		IApplicationInstance appInstance = baseStream.getStreams().getAppInstance();
		
	    String streamType = stream.getParent().getStreamType();

	    boolean stripPrefix = false;
        
	    StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamItem != null) 
        	stripPrefix = streamItem.getProperties().getPropertyBoolean(Base64.insert("", 49 * 27), stripPrefix);

        if (stripPrefix)
        	streamName2 = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, baseStream.getClient(), streamName2);

		// Replaces any switch not yet carried out.
		liveSwitch.set(new LivePlayerSwitch(streamName2, streamExt2, transition));
	}

	/**
	 * Stores the play start, length and transition; the length decides between key-frame and
	 * continuous play, and all three go out with the play notification.
	 */
	@Override
	public void setName(String clientId, String streamId, String streamName, String streamExt, double start, double length, int transition)
	{
		this.playStart = start;
		this.playLen = length;
		this.playTransition = transition;
	}
	
	@Override
	public void interruptPlay()
	{
	}
	
	@Override
	public void startPlay()
	{
	}
	
	@Override
	public void switchPlay()
	{
	}
	
	/**
	 * Publishes lastTC, clamped to 0 when nothing has been sent yet, but only while the checked
	 * global log value is unset.
	 */
	public void updateLoggingValues()
	{
	    long time = lastTC;
	    if (time < 0)
	        time = 0;
	    
	    if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.insert("", 16 + 74)))
	    	WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 7 * 55), new Long(time));
	}
	
	/**
	 * Length and size are reported as 0.
	 */
	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}
	
	// for tracker
	public long getLastTimecodeOffset()
	{
		// Lag from the most recent pass that reached the send stage; 0 when no tracker comparison
		// was possible.
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Frame-type filter from the latest lag measurement: 7 for all frames, 3 for types 1 and 2, 1
	 * for type 1 only, 0 for no video.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Record of one pass's send: totalLen bytes covering absolute timecodes from firstTC to
	 * lastTC. Stored in the client's response tracker under trackerKey, it lets a later pass
	 * estimate how much of that send the client has received.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			// As an inner class it draws from the owning player's trackerSeqSource, so numbering
			// is per player.
			this.trackerSeq = ++trackerSeqSource; 
		}
	}

	/**
	 * Per-player state for the timing log: baseline wall time, start timecode, last timecode and
	 * warm-up count for each media type, plus the wall time of the previous pass.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallStart = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioWallStart = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastTimeMillis = -1;
	}
}
