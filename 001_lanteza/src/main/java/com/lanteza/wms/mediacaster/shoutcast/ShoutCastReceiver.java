/*
 * Pulls a remote audio stream over a network session, splits it into MP3 or AAC frames and
 * republishes them, with their metadata, as a live server stream. init creates and publishes the
 * stream, then resolves the source address and schedules a Reconnector task, which connects
 * through the virtual host's MediaCasterConnection. Incoming bytes reach onData, which feeds a
 * ShoutCastDecoder whose FrameReceiver callbacks turn frames and metadata maps into stream
 * packets. Stream, decoder, URL and metadata state is guarded by lock, and the reconnect flags by
 * reconnectLock. doWatchdog spots stalled packet flow and forces a reconnect.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Supplies the packets a new subscriber needs first: the stored header metadata, then the
	 * newest stored metadata packet whose timecode is not after the subscriber's start time.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		@Override
		public void onStreamStart(List<AMFPacket> packets, long stampMillis)
		{
			AMFPacket headerPacket = headerMetaDataPacket.get();
			if(headerPacket != null)
				packets.add(headerPacket);
			
			synchronized(lock)
			{
				
				// Timecode of the chosen packet; the pruning pass stops when it reaches this
				// value, so the packet just sent is never dropped.
				long lastAbsTC = -1;
				AMFPacket lastPkt = null;
				Iterator<AMFPacket> iter = metaDataPackets.iterator();
				// The scan stops at the first packet later than stampMillis, so metaDataPackets
				// must be in ascending timecode order. With packets at 0, 50000, 650000 and 800000
				// and stampMillis 700000, the packet at 650000 is picked.
				while (iter.hasNext())
				{ 
					AMFPacket pkt = iter.next();
					if (stampMillis < pkt.getAbsTimecode())
						break;
					
					lastPkt = pkt;
					lastAbsTC = pkt.getAbsTimecode();
				}
				if (lastPkt != null)
				{
					packets.add(lastPkt);
					
					// Drops packets from the front of the list that are more than 600000 ms older
					// than stampMillis. In the example above, the packets at 0 and 50000 are
					// removed and the loop stops at 650000. Nothing is pruned when no packet was
					// picked.
					iter = metaDataPackets.iterator();
					while (iter.hasNext())
					{ 
						AMFPacket pkt = iter.next();
						long diffTC = stampMillis - pkt.getAbsTimecode();
						if (pkt.getAbsTimecode() == lastAbsTC || diffTC <= 600000L)
							break;
						
						iter.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Decoder callback that turns each decoded frame or metadata map into packets on the current
	 * stream. It runs a single sample clock shared by the MP3 and AAC paths, so the output
	 * timecodes grow smoothly.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * Set until the first audio frame is written; that frame goes out at timecode 0 as an
		 * absolute stamp, and later frames carry deltas.
		 */
		boolean firstFrame = true;
		long baseTimecode = 0;
		/**
		 * Samples counted since the last format change (or since the first frame); timecodes are
		 * derived from this running total.
		 */
		long totalSamples = 0;
		/**
		 * Absolute timecode in ms of the last frame written. Metadata packets are stamped with it.
		 */
		long timecodeMillis = 0;
		int frameCounter = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		/**
		 * Timecode at which the current MP3 format began; later MP3 frame times are measured from
		 * here.
		 */
		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		/**
		 * Same role as mp3BaseTimecode, for AAC.
		 */
		long aacBaseTimecode = 0;
		
		/**
		 * Format of the frames in the pending MP3 batch, so that a format change flushes the batch
		 * before new frames are added.
		 */
		PacketInfo packetInfo = new PacketInfo();
		/**
		 * Created on the first MP3 frame when packetsPerBuffer is above 1.
		 */
		PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{
		}
		
		/**
		 * Integer division truncates. For example, 1024 samples at 44100 Hz give 23 ms.
		 */
		private final long samplesToMillis(long samples, int rate)
		{
			return (samples * 1000 / rate);
		}

		/**
		 * Builds an AMF data message of the given name with one mixed array holding every map
		 * entry. Its type is 18, the RTMP AMF0 data message type. Entries follow the map's own
		 * iteration order.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> map, String name, int streamid)
		{
			AMFDataList metaData = new AMFDataList();
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
			AMFDataItem item = null;
			
			// The logger is only fetched when debug is on, so per-entry log strings are not built
			// otherwise.
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(FileChunk.valueOf(616 / 89, ""));

			Set<String> keySet = map.keySet();
			Iterator<String> iter = keySet.iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				String value = map.get(key);
				
				if (logger != null)
					logger.debug(Base64.insert("", 70 - 13) + key + Base64.insert("", 60 - 7) + value);

				// numeric entries are stored as numbers, everything else as strings
				if (key.equals(Base64.insert("", 461 / 67)))
				{
					// A value that does not parse as an int becomes 0 rather than failing the
					// packet.
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					item = new AMFDataItem((double)intValue);
					mixedArray.put(key, item);
				}
				else if (key.equals(Base64.insert("", 46 - 61)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					item = new AMFDataItem((double)intValue);
					mixedArray.put(key, item);
				}
				else if (key.equals(Base64.insert("", -37 - -5)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					item = new AMFDataItem((double)intValue);
					mixedArray.put(key, item);
				}
				else if (key.equals(Base64.insert("", 56 - 50)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					item = new AMFDataItem((double)intValue);
					mixedArray.put(key, item);
				}				
				else
				{
					item = new AMFDataItem(value);
					mixedArray.put(key, item);
				}
				
			}
			
			// Payload layout is the name item followed by the mixed array, serialized once and
			// copied into a packet of exactly that length.
			metaData.add(new AMFDataItem(name));
			metaData.add(mixedArray);
		    byte[] data = metaData.serialize();
		    int dataLen = data.length;
		    
			AMFPacket amfPacket = new AMFPacket(18, streamid, dataLen);
			amfPacket.addData(data,0,dataLen);
			
			return amfPacket;
		}

		@Override
		public void onMetaData(Map<String, String> map)
		{
			// Listener failures are logged and do not stop the metadata from reaching the stream.
			try
			{
				notifyMetaDataMetaData(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.valueOf(281 / 49, "") + e.toString());
			}

			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// save for when a subscriber connects
					AMFPacket amfPacket = buildMetaDataPacket(map, FileChunk.valueOf(219 / 39, ""), stream.getSrc());
					amfPacket.setAbsTimecode(timecodeMillis);
					metaDataPackets.add(amfPacket);

					// send meta data packet to the stream
					
					amfPacket = buildMetaDataPacket(map, FileChunk.valueOf(4 - 25, ""), stream.getSrc());
					AMFDataList metaData = new AMFDataList(amfPacket.getData());
					stream.setDataType(18);
					stream.setDataTC(timecodeMillis, true);
					stream.setDataSize(amfPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(amfPacket.getData(), 0, amfPacket.getSize());
				}
			}
		}

		@Override
		public void onHeaderData(Map<String, String> map)
		{
			try
			{
				notifyMetaDataHeaderData(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", -22 - -16) + e.toString());
			}
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// Replaces any earlier header packet. MetaDataProvider sends it ahead of every
					// other metadata. connectToServer clears it on each new connection.
					headerMetaDataPacket.set(buildMetaDataPacket(map, FileChunk.valueOf(7 * 59, ""), stream.getSrc()));
				}
			}
		}

		@Override
		public void onCodecConfigAAC(AACFrame frame, byte frameData[], long timecode)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					// Codec configuration is sent at timecode 0 as an absolute stamp, ahead of any
					// AAC frame.
					stream.setAudioTC(0, true);
					frame.getRateIndex();
					frame.getChannelIndex();
					// FLV-style audio tag: 0xAF marks AAC and second byte 0 marks the codec
					// configuration. The last two bytes are written by
					// AACUtils.encodeAACCodecConfig starting at index 2.
					byte []audioData = new byte[4];
					audioData[0] = (byte)0xAF;
					audioData[1] = (byte)0x00;
					AACUtils.encodeAACCodecConfig(frame, audioData, 2);
					stream.setAudioSize(audioData.length);
					stream.startAudioPacket();
					stream.addAudioData(audioData, 0, audioData.length);
				}
			}
		}

		@Override
		public void onFrameAAC(AACFrame frame, byte frameData[], long offset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int sampleCount = frame.getSampleCount();
					int rate = frame.getSampleRate();
					int channels = frame.getChannels();
					
					// The first AAC frame records the format and notifies listeners. This call
					// happens while lock is held.
					if (aacFrequency == -1)
					{
						aacFrequency = rate;
						aacChannels = channels;
						aacSamplesPerFrame = sampleCount;
						notifyAACEncodeInfo(rate, channels, sampleCount);
					}
					
					// On a format change the sample clock restarts from the current timecode, so
					// later timecodes continue from where the old format ended.
					if (aacFrequency != rate || aacSamplesPerFrame != sampleCount || aacChannels != channels)
					{
						aacFrequency = rate;
						aacSamplesPerFrame = sampleCount;
						aacChannels = channels;
						notifyAACEncodeInfo(rate, channels, sampleCount);
						aacBaseTimecode = timecodeMillis;
						totalSamples = 0;
					}
					
					long frameTC = 0;
					// The first frame is stamped 0 and its samples are not counted, so the second
					// frame's timecode equals the first frame's duration.
					if (firstFrame)
					{
						totalSamples = 0;
						timecodeMillis = 0;
					}
					else
					{
						// Timecodes come from the running sample total, not from adding up rounded
						// per-frame values, so truncation never builds up. For example, with 1024
						// samples at 44100 Hz the totals give 23, 46, 69, 92 and 116 ms, so the
						// fifth delta is 24.
						totalSamples += sampleCount;
						frameTC = aacBaseTimecode + samplesToMillis(totalSamples, rate) - timecodeMillis;
						timecodeMillis += frameTC;
					}
					stream.setAudioTC(frameTC, firstFrame);
					
					byte []audioData = new byte[2];	
					// Second byte 1 marks a raw AAC frame.
					audioData[0] = (byte)0xAF;
					audioData[1] = (byte)0x01;
					stream.setAudioSize(audioData.length + frame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(audioData, 0, audioData.length);
					// The first 7 bytes of the frame are skipped. Only getSize()-7 bytes of
					// payload follow the 2-byte tag header, and the size set above matches this.
					stream.addAudioData(frameData, (int)(offset+7), frame.getSize()-7);
					
					firstFrame = false;
				}
			}
		}

		@Override
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte mp3Packet[], byte mp3Header[], byte mp3Data[])
		{
			synchronized (lock)
			{
				// Unlike the AAC path, the MP3 format is tracked even when no stream is attached.
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					mp3BaseTimecode = timecodeMillis;
					totalSamples = 0;
				}
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long frameTC = 0;
					if (firstFrame)
					{
						frameTC = 0;
						totalSamples = 0;
						timecodeMillis = 0;
					}
					else
					{
						totalSamples += samplesPerFrame;
						frameTC = mp3BaseTimecode + samplesToMillis(totalSamples, frequency) - timecodeMillis;
						timecodeMillis += frameTC;
					}
					
					// In batching mode several MP3 frames are packed into one audio packet with a
					// single header. frameTC is not used here; the batch carries its first frame's
					// absolute timecode instead.
					if (packetsPerBuffer > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(packetsPerBuffer);

						// packetInfo still holds the previous frame's format while the mp3* fields
						// already hold the new one, so this detects a change and sends the old
						// batch before the new frame is added.
						if (packetInfo.isSet())
						{
							if (!packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
								packetBuffer.flush(stream, mp3Header);
						}

						// Only the first frame of a batch sets the batch's start time. For
						// example, with 4 frames per batch at 26 ms each, the first batch starts
						// at 0 and the next at 104.
						packetBuffer.setTimecode(timecodeMillis);
						packetBuffer.setSize(mp3Packet.length + mp3Data.length);
						packetBuffer.add(mp3Packet, 0, mp3Packet.length);
						packetBuffer.add(mp3Data, 0, mp3Data.length);
						packetBuffer.inc();
						if (packetBuffer.frameCount >= packetsPerBuffer)
							packetBuffer.flush(stream, mp3Header);
						
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);							
					}
					else
					{
						// Unbatched mode sends one packet per frame: the header, then the packet
						// bytes, then the data bytes.
						stream.setAudioTC(frameTC, firstFrame);
						stream.setAudioSize(mp3Packet.length + mp3Header.length + mp3Data.length);							
						stream.startAudioPacket();
						stream.addAudioData(mp3Header, 0, mp3Header.length);
						stream.addAudioData(mp3Packet, 0, mp3Packet.length);
						stream.addAudioData(mp3Data, 0, mp3Data.length);
					}
					firstFrame = false;
				}
			}
		}

		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
				synchronized (lock)
				{
					stream.trim();
				}
		}
	}
	
	/**
	 * Format signature of the frames buffered so far. Fields hold -1 until set.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public boolean isSet()
		{
			// True once any frequency has been recorded, so the first frame does not count as a
			// format change.
			return (mp3Frequency != -1 || aacFrequency != -1);
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return (	aacFrequency == frequency 
					&& 	aacSamplesPerFrame == samplesPerFrame
					&&	aacChannels == channels
					);
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return (	mp3Frequency == frequency 
					&& 	mp3SamplesPerFrame == samplesPerFrame
					&&	mp3Channels == channels
					);
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}

	}

	/**
	 * Collects the MP3 frames of one batch in a byte array, then writes them to the stream as a
	 * single audio packet.
	 */
	class PacketBuffer
	{
		byte buffer[] = null;
		int bufferedBytes = 0;
		int frameCount = 0;
		long bufferTimecode = 0;
		int packetCapacity = 0;
		/**
		 * Absolute timecode of the first frame in the pending batch, or -1 when the batch is
		 * empty.
		 */
		long startTimecode = -1;
		/**
		 * Start timecode of the last batch sent, or -1 before the first flush. Later flushes send
		 * the difference as a relative timecode.
		 */
		long lastFlushTimecode = -1;
		
		public PacketBuffer(int packetCapacity)
		{
			this.packetCapacity = packetCapacity;
		}
		
		/**
		 * The first flush stamps timecode 0 as absolute. Each later flush stamps the gap between
		 * batch starts, for example 104 - 0 = 104. The counters reset even when nothing was
		 * buffered.
		 */
		public void flush(IMediaStream stream, byte[] header)
		{
			if (buffer != null)
			{
				if (bufferedBytes > 0)
				{
					if (lastFlushTimecode < 0)
						stream.setAudioTC(0, true);
					else
						stream.setAudioTC(startTimecode - lastFlushTimecode, false);
							
					// Clearing startTimecode lets the next setTimecode call capture the next
					// batch's first frame.
					lastFlushTimecode = startTimecode;
					startTimecode = -1;
					
					stream.setAudioSize(header.length + bufferedBytes);							
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(buffer, 0, bufferedBytes);
				}
			}
			bufferedBytes = 0;
			frameCount = 0;
		}
		
		public void setTimecode(long timecode)
		{
			if (startTimecode < 0)
				startTimecode = timecode;
		}
		
		/**
		 * The array is sized once, on the first call that finds it null, and never grown. For a
		 * 418-byte frame and a capacity of 4 it is max(418, 512) * 4 << 1 = 4096 bytes;
		 * multiplication binds before the shift.
		 */
		public void setSize(int size)
		{
			if (buffer == null)
				buffer = new byte[Math.max(size, 512) * packetCapacity << 1];
		}
		
		public void inc()
		{
			frameCount++;
		}
		
		/**
		 * Appends at bufferedBytes; flush resets that offset to 0 for the next batch.
		 */
		public void add(byte[] data, int offset, int length)
		{
			if (buffer == null)
				buffer = new byte[Math.max(length, 512) * packetCapacity << 1];

			System.arraycopy(data, offset, buffer, bufferedBytes, length);
			bufferedBytes += length;
		}
	}
	
	/**
	 * Background task that keeps trying to connect until it succeeds or reconnecting is no longer
	 * allowed. scheduleReconnect ensures only one task is pending at a time.
	 */
	class Reconnector implements Runnable
	{
		/**
		 * The receiver passed to the application's connect-start, success and failure
		 * notifications.
		 */
		private ShoutCastReceiver reconnector = null;
		
		public Reconnector(ShoutCastReceiver reconnector)
		{
			this.reconnector = reconnector;
		}
		@Override
		public void run()
		{
			try
			{
				// Clears the decoder state and the stream timecodes, so the next session's frames
				// start again from timecode 0.
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				while(true)
				{
					long currTS = System.currentTimeMillis();
					long reconnectDelay = getReconnectDelay(currTS);
					// Waits at least 100 ms between attempts, whatever getReconnectDelay returns.
					reconnectDelay = Math.max(reconnectDelay,100);

					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 48 - -64) + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					synchronized(reconnectLock)
					{
						// While the watchdog is running, this attempt is skipped and the loop
						// sleeps again, so the two never act on the session at once.
						if (watchdogRunning)
							continue;
					}
					
					boolean streamIsValid = getMediaCasterStreamItem().isValid();
					long attemptTS = System.currentTimeMillis();
					setConnectLastAttempt(attemptTS);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// Gives up once closeStream has cleared url or reconnectable, or once the
						// stream item is no longer valid. It clears reconnectScheduled so that a
						// later scheduleReconnect can start a new task.
						if (url == null || !reconnectable || !streamIsValid)
						{
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(reconnector);
						
						IoSession ioSession = connectToServer();
						if (ioSession != null)
						{
							// On success the session is registered before the scheduled flag is
							// cleared. On failure the loop continues with a fresh delay.
							setConnectLastSuccess(attemptTS);
							addSession(ioSession);
	
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}							
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(reconnector);
							return;
						}
						else
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(reconnector);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.valueOf(643 / 113, "") + e.toString());
			}
		}
	}
	

	private ShoutCastDecoder decoder = null;
	private FrameReceiver frameReceiver = null;

	private ShoutCastURL url = null;
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	
	private boolean reconnectable = false;
	private boolean reconnectScheduled = false;
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	
	/**
	 * Read without lock in onStreamStart, hence atomic; written by header events, by
	 * connectToServer and by setHeaderMetaDataPacket.
	 */
	private AtomicReference<AMFPacket> headerMetaDataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Guarded by lock and kept in ascending timecode order by appending in stream-time order;
	 * onStreamStart prunes it.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String characterEncoding = Base64.insert("", 629 / 193);
	/**
	 * Number of MP3 frames packed per audio packet; 1 or less turns batching off.
	 */
	private int packetsPerBuffer = 4;
	private int retryCount = 1;

	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	
	/**
	 * Passes this receiver in both constructor arguments of the session handler.
	 */
	public ShoutCastReceiver()
	{
		super();
		
		mediaCasterType = 2;
		
		sessionHandler = new ShoutCastSessionHandler(this, this);

		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.debug(FileChunk.valueOf(57 * 33, ""));
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamName, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExtension)
	{
		super.init(mediaCasterStreamName, mediaCasterItem, appInstance, streamName, streamExtension);
		
		// Each property falls back to the field's current value as its default.
		streamTimeout = getProperties().getPropertyInt(FileChunk.valueOf(954 / 175, ""), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(Base64.insert("", 3 * 15), characterEncoding);
		packetsPerBuffer = getProperties().getPropertyInt(Base64.insert("", 35 - 45), packetsPerBuffer);
		retryCount = getProperties().getPropertyInt(FileChunk.valueOf(61 * 31, ""), retryCount);

		MediaStreamMap streamMap = appInstance.getStreams();
		// A clientless stream is taken at the next free index in the application's stream map, so
		// it needs no client connection to publish.
		IMediaStream stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), mediaCasterItem.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.insert("", 23 * 63), "", 200, null);
		
		String connectionStr = mediaCasterItem.idStringToName(streamName);

		boolean playEcho = false;
		
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(playEcho);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExtension);
		stream.setQueryStr("");
		// Late subscribers get header and recent metadata through this provider.
		stream.setMetaDataProvider(new MetaDataProvider());
		streamMap.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 46 + 107), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 13 * 5), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(37 + 20, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(
				null,
				stream, 
				Base64.insert("", 71 - 54), 
				"", 
				200, 
				streamName);
		stream.notifyActionPublish(streamName, playEcho, isAppend);
		
		// setStream must come before resolveStreamSource, because scheduleReconnect reaches the
		// thread pool through getStream().
		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("", -15 - 4) + packetsPerBuffer);
		
		resolveStreamSource(connectionStr);
	}
	
	/**
	 * Opens one session to the redirect address if set, otherwise to the configured one. It
	 * returns null when there is no URL or the connect call throws.
	 */
	private final IoSession connectToServer()
	{
		synchronized(lock)
		{
			if (url == null)
				return null;
			
			ShoutCastURL url = this.url;
			if (redirectUrl != null)
				url = redirectUrl;

			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("", 881 / 166) + url.toString());
			// Metadata from a previous connection is dropped so subscribers never receive data
			// from the old session.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			VHost vhost = (VHost)getStream().getStreams().getVHost();
			MediaCasterConnection connection = vhost.getMediaCasterConnection();
			sessionHandler.setPath(url.getPathWithQuery());
			// Setting the decoder to null makes the next onData call build a new decoder and
			// FrameReceiver for this session.
			decoder = null;
			
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
			
			IoSession ioSession = null;
			try
			{
				ioSession = connection.connect(sessionHandler, url.getIp(), url.getPort(), connectTimeout);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", -61 - 37) + ex.toString());
			}
			
			return ioSession;
		}
	}
	
	private final ShoutCastURL parseUrl(String urlStr)
	{
		ShoutCastURL url = null;

		URI uri = null;
		String ip = null;
		int port = -1;
		String path = null;
		String query = null;
		try
		{
			uri = new URI(urlStr);
			ip = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch (Exception ex)
		{
			ip = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", 316 / 77) + ex.toString());
		}
		
		if (port == -1)
			port = 80;		
		if (path == null)
			path = "";
		else if (path.length()==0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.valueOf(58 - 52, "") + urlStr+FileChunk.valueOf(-27 - 48, "")+ip+Base64.insert("", 723 / 137)+port+Base64.insert("", -10 - -29)+path);
		if (ip != null)
		{
			url = new ShoutCastURL(ip, port, path);
			if (query != null)
				url.setQuery(query);
		}
		return url;
	}

	/**
	 * The check and the flag set happen together under reconnectLock, so concurrent callers submit
	 * only one Reconnector. The task is submitted outside the lock.
	 */
	private final void scheduleReconnect()
	{
		boolean schedule = false;
		
		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				schedule = true;
			}
		}
		
		if (schedule)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	
	/**
	 * Resolves the source name through the application's alias lookup. It returns true only when a
	 * usable address was found and a connection was scheduled. An unparsable address turns
	 * reconnecting off. An unresolved alias leaves url unchanged.
	 */
	private final boolean resolveStreamSource(String streamSourceStr)
	{
		synchronized(lock)
		{
			String resolvedUrl = null;
			boolean retval = false;
			
			String streamSourceTmp = streamSourceStr;
			resolvedUrl = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamSourceStr, this);
			if (resolvedUrl != null)
			{
				url = parseUrl(resolvedUrl);
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", 323 / 55) + resolvedUrl + "" + url.toString());
					reconnectable = true;
					retval = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.valueOf(670 / 151, ""));
					reconnectable = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.insert("", -33 + 58) + streamSourceTmp);
				reconnectable = true;
			}
			
			return retval;
		}
	}
	
	private final void closeStream()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.valueOf(15 - 27, "") + url);
			// Clearing url and reconnectable makes a running Reconnector exit at its next check
			// and stops sessionClosed from scheduling another one.
			url = null;
			redirectUrl = null;
			reconnectable = false;
			
			IoSession ioSession = getLastSession();
			if (ioSession != null)
			{
				removeSession(ioSession);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", 1179 / 169));
				ioSession.close();
			}			
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streamMap = getAppInstance().getStreams();
				int src = getStream().getSrc();
				
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(57 * 21, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(40 + 70, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(569 / 128, ""), appInstance.getName());
					}
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(
							null,
							stream, 
							Base64.insert("", 59 * 29), 
							"", 
							200, 
							stream.getName());
					// The stream is taken out of service by closing it and ending publishing, then
					// the unpublish notification is sent. A failure here is logged, and the stream
					// is still removed from the map afterwards.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.valueOf(61 * 35, "") + ex.toString());
				}
				streamMap.removeStream(src);
				setStream(null);
			}
		}
	}

	@Override
	public void onData(ByteBuffer data)
	{
		// Decoding happens under lock, so frame callbacks never interleave with reconnect or
		// shutdown changes to the stream.
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte byteBuffer[] = null;
			int dataLen = data.limit();

			try
			{
				// array() can throw for buffers with no accessible backing array. In that case the
				// bytes from the current position are copied into a new array.
				byteBuffer = data.array();
			}
			catch(Exception e)
			{
			}
			
			if (byteBuffer == null)
			{
				byteBuffer = new byte[data.limit()];
				data.get(byteBuffer);
			}
			
			// Bytes are handed to the decoder from index 0 up to the buffer's limit.
			decoder.addData(byteBuffer, 0, dataLen);
			
			IMediaStream stream = getStream();
			// Counters are updated per received buffer: dataLen bytes as one message.
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(dataLen, 1);
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(dataLen, 1);
		}
	}

	@Override
	public void sessionOpened(IoSession ioSession)
	{
	}
	
	@Override
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if(stream != null)
		{
			if(stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.insert("", 69 - 11));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.insert("", 74 + 36));
		}
	}
	
	@Override
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		
		// The new FrameReceiver, with firstFrame set again, is created only when onData next
		// builds a decoder.
		frameReceiver = null;
		
		// Resetting the stall tracking keeps an old stall from counting against the new
		// connection.
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	@Override
	public void sessionClosed(IoSession ioSession)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.valueOf(13 * 61, ""));
		synchronized(lock)
		{
			boolean isCurrent = isCurrentSession(ioSession);
			removeSession(ioSession);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.valueOf(56 - 51, "") + isCurrent + FileChunk.valueOf(56 + 53, "") + reconnectable);
			// Only the loss of the current session triggers a reconnect, and only while
			// reconnecting is still allowed.
			if (isCurrent && reconnectable)
				scheduleReconnect();
		}
	}

	@Override
	public void shutdown(boolean restart)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.valueOf(19 * 21, "") + url);
		closeStream();
	}
	
	@Override
	public void registerPlayer(IMediaStreamPlay player)
	{

	}
	
	@Override
	public void unregisterPlayer(IMediaStreamPlay player)
	{

	}
	
	@Override
	public void resetConnection()
	{
		// The session is removed before it is closed, then a reconnect is scheduled if allowed.
		synchronized(lock)
		{
			IoSession ioSession = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.valueOf(58 - 31, "") + ioSession);
			if (ioSession != null)
			{
				removeSession(ioSession);
				ioSession.close();
			}
			if (reconnectable)
				scheduleReconnect();
		}
	}
  
	@Override
	public void forceReset()
	{
		resetConnection();
	}

	@Override
	public void doRedirect(String redirectUrlStr)
	{
		synchronized(lock)
		{
			// An unparsable address gives null, which clears the redirect so connectToServer falls
			// back to url. The new address is used on the next connection, not at once.
			this.redirectUrl = parseUrl(redirectUrlStr);	
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("", 32 - -51) + redirectUrl);
	}
	
	/**
	 * Skips the check while a reconnect is pending. Otherwise it sets watchdogRunning so the
	 * Reconnector defers its attempts, and it always clears the flag afterwards, even if the check
	 * throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean retval = false;

		synchronized(reconnectLock)
		{
			if (reconnectScheduled)
				return false;
			
			watchdogRunning = true;
		}
		try
		{
			retval = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.valueOf(106 + 63, "") + e.toString());
		}
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return retval;
	}
	
	/**
	 * Records why the stream is or is not timing out. Codes: 1 when the timeout is off, 2 with no
	 * session, 4 with no stream, 100 while packets flow, 101 while stalled. It forces a reconnect
	 * once a stall lasts longer than streamTimeout. It returns false on every path.
	 */
	public boolean doWatchdogInternal()
	{
		if(!validateMediaCaster())
			return false;
		boolean stale = false;
		int streamTimeoutReason = -1;
		long currTS = System.currentTimeMillis();
		
		if (streamTimeout <= 0)
			streamTimeoutReason = 1;
		else
		{
			synchronized(lock)
			{
				IoSession ioSession = getLastSession();
				if (ioSession == null)
				{
					streamTimeoutReason = 2;
				}
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
					{
						streamTimeoutReason = 4;
					}
					else
					{
						streamTimeoutReason = 100;
						List<AMFPacket> plist = stream.getPlayPackets();
						boolean isReset = false;
						// A stall is detected when the last play packet's sequence number has not
						// changed since the previous check, or when there are no play packets.
						if (plist.size() == 0)
							isReset = true;
						else
						{
							long seq = plist.get(plist.size()-1).getSeq();
							if (seq != streamLastSeq)
								streamLastSeq = seq;
							else
								isReset = true;
						}
						
						if (isReset)
						{
							streamTimeoutReason = 101;
							// The first stalled check starts the timer. For example, with
							// streamTimeout 12000 and a stall first seen at t=1000, a check at
							// t=14000 finds 13000 > 12000 and marks the stream stale.
							if (streamMissingTime == -1)
								streamMissingTime = currTS;
							else if (currTS-streamMissingTime > streamTimeout)
								stale = true;
						}
						else
							streamMissingTime = -1;
						
						if (stale)
						{
							if (resetMediaCaster())
							{
								setStreamRunning(false);
								setStreamTimeoutLastReset(currTS);

								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("", 164 / 35) + url + FileChunk.valueOf(11 * 37, ""));
								// forceReset closes the session and schedules a reconnect.
								forceReset();
							}
						}
						else if (!isReset)
							setStreamRunning(true);
					}
				}
			}
		}
		
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(currTS);
		
		return false;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	public void addMetaDataListener(IShoutCastMetaDataNotify notify)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(notify);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify notify)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(notify);
		}
	}

	/**
	 * Each notify method copies the listener set under its lock and calls the listeners outside
	 * it, so a listener can add or remove listeners during the callback. Exceptions thrown by a
	 * listener reach the caller.
	 */
	public void notifyMetaDataHeaderData(Map<String,String> headers)
	{
		List<IShoutCastMetaDataNotify> listener = new ArrayList<IShoutCastMetaDataNotify>();
		
			synchronized(metaDataListeners)
			{
				listener.addAll(metaDataListeners);
			}
			for(IShoutCastMetaDataNotify notify : listener)
			{
				notify.onHeaderData(this, headers);
			}
	}
	
	public void notifyMetaDataMetaData(Map<String,String> headers)
	{
		List<IShoutCastMetaDataNotify> listener = new ArrayList<IShoutCastMetaDataNotify>();
		
			synchronized(metaDataListeners)
			{
				listener.addAll(metaDataListeners);
			}
			for(IShoutCastMetaDataNotify notify : listener)
			{
				notify.onMetaData(this, headers);
			}
	}
	
	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listener = new ArrayList<IShoutCastMetaDataNotify>();
		
			synchronized(metaDataListeners)
			{
				listener.addAll(metaDataListeners);
			}
			for(IShoutCastMetaDataNotify notify : listener)
			{
				notify.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
			}
	}
	
	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listener = new ArrayList<IShoutCastMetaDataNotify>();
		
			synchronized(metaDataListeners)
			{
				listener.addAll(metaDataListeners);
			}
			for(IShoutCastMetaDataNotify notify : listener)
			{
				notify.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
			}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * Callers should add packets in ascending absolute timecode order, because onStreamStart stops
	 * scanning at the first later packet.
	 */
	public void addPacketToMetaDataPackets(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			metaDataPackets.add(amfPacket);
		}
	}
	
	public void setHeaderMetaDataPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			headerMetaDataPacket.set(amfPacket);
		}
	}
}
