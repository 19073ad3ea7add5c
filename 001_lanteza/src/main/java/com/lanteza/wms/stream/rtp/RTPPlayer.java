/*
 * All state is guarded by one lock object, which setLock can replace so the player shares a lock
 * with its owner. Live play remembers the last sequence number it handed on and joins at the
 * source's last key frame. VOD play keeps a buffer filled from the media reader a little ahead of
 * a clock that maps elapsed wall time onto timecodes. Target sequence numbers set from outside are
 * what the next-sequence getters report until play sends a batch. reset returns both modes to
 * their start, and a reset flag on the RTP stream makes play do this once.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The RTP play engine of an RTSP player stream. Each call of play (from RTPStream.idle) takes the packets due
 * now - new packets of the live source stream, or packets of the media reader up to the wall clock (VOD throttling) -
 * and hands each to the packetizer of its track (audio, video, or the single MPEG-TS stream track), then flushes them.
 */
public class RTPPlayer
{
	/**
	 * How far past the current play timecode the VOD buffer is filled; the throttle clock advances
	 * one unit per elapsed millisecond.
	 */
	public static final int VODREADAHEAD = 250;

	private IMediaStream parent = null;
	/**
	 * Guards the fields below. play, reset, peekVODPackets and the target setters all take it, and
	 * resetVODThrottling re-enters it from inside play.
	 */
	private Object lock = new Object();

	// live
	private long lastSeq = -1;

	// VOD
	private LinkedList<AMFPacket> vodPackets = new LinkedList<AMFPacket>();
	/**
	 * Keeps the read position in the media reader between reads; reset resets it along with the
	 * buffer.
	 */
	private PlaylistCursor playlistCursor = new PlaylistCursor();
	private long[] writeCounters = new long[8];
	/**
	 * The timecode at which the throttle clock started; paired with vodThrottleStartTime.
	 */
	private long vodThrottleStartTC = 0;
	/**
	 * -1 means the clock has not started; the next VOD play then starts it at the VOD start
	 * timecode.
	 */
	private long vodThrottleStartTime = -1;
	/**
	 * Set once the reader reports its end or the play length is passed, and no reads happen after
	 * that until reset.
	 */
	private boolean vodHitEnd = false;

	/**
	 * -1 means no target; otherwise getNextAudioSequence reports this value in place of the
	 * packetizer's next sequence.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;

	public void init(IMediaStream parent)
	{
		this.parent = parent;
	}

	public void setLock(Object lock)
	{
		// A null lock is ignored, and the current lock is kept.
		if (lock != null)
			this.lock = lock;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetAudioSeq = seq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetVideoSeq = seq;
		}
	}

	private RTPStream getRTPStream()
	{
		return parent == null ? null : parent.getRTPStream();
	}

	private RTPTrack getTrack(RTPStream rtpStream, int packetType)
	{
		// A single stream track takes every packet. Otherwise type 8 goes to the audio track, type
		// 9 to the video track, and any other type gets no track.
		RTPTrack track = rtpStream.getStreamTrack();
		if (track != null)
			return track;
		if (packetType == 8)
			return rtpStream.getAudioTrack();
		if (packetType == 9)
			return rtpStream.getVideoTrack();
		return null;
	}

	private static int getNextSequence(RTPTrack track, long target)
	{
		// The target is cut to the 16 bits of an RTP sequence number: 70000 & 0xffff = 4464.
		if (target >= 0)
			return (int)(target & 0xffff);
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		// Gives 1 when there is no track or no packetizer yet.
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	/**
	 * The RTP sequence number the next video packet goes out with (RTP-Info)
	 */
	public int getNextVideoSequence()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 1;
		RTPTrack track = rtpStream.getStreamTrack();
		return getNextSequence(track != null ? track : rtpStream.getVideoTrack(), targetVideoSeq);
	}

	/**
	 * The RTP sequence number the next audio packet goes out with (RTP-Info)
	 */
	public int getNextAudioSequence()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 1;
		RTPTrack track = rtpStream.getStreamTrack();
		return getNextSequence(track != null ? track : rtpStream.getAudioTrack(), targetAudioSeq);
	}

	/**
	 * Reads VOD packets up to duration ms past the play start without sending them; they are sent first by play.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		synchronized(lock)
		{
			// Example: with a VOD start of 10000 and a duration of 2000, reading goes on until the
			// newest buffered packet reaches 12000. The returned copy leaves the buffer itself for
			// play.
			readVODPackets(rtpStream, rtpStream.getVODStartTimeTC() + duration);
			return new ArrayList<AMFPacket>(vodPackets);
		}
	}

	/**
	 * Starts the wall clock of VOD throttling at timecode startTC now
	 */
	public void resetVODThrottling(long startTC)
	{
		synchronized(lock)
		{
			vodThrottleStartTC = startTC;
			vodThrottleStartTime = System.currentTimeMillis();
		}
	}

	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
			vodPackets.clear();
			playlistCursor.reset();
			vodHitEnd = false;
			// Only the clock's start time is cleared, so the next VOD play restarts the clock from
			// the VOD start timecode. The target sequence numbers are left for play to clear.
			vodThrottleStartTime = -1;
		}
	}

	private void readVODPackets(RTPStream rtpStream, long maxTC)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null || !mediaReader.isOpen() || vodHitEnd)
			return;
		// Nothing is read while the newest buffered packet already reaches maxTC, so repeated
		// calls within one read-ahead window do no reader work.
		if (!vodPackets.isEmpty() && vodPackets.getLast().getAbsTimecode() >= maxTC)
			return;

		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		// The write control bounds this read at maxTC.
		writeControl.setMaxTC(maxTC);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		mediaReader.writePackets(packets, playlistCursor, writeControl, playlistCursor.getWriteResults(), writeCounters, null);
		vodPackets.addAll(packets);
		if (playlistCursor.getWriteResults().isHitEnd())
			vodHitEnd = true;
	}

	private List<AMFPacket> getVODPackets(RTPStream rtpStream)
	{
		long now = System.currentTimeMillis();
		if (vodThrottleStartTime < 0)
			resetVODThrottling(rtpStream.getVODStartTimeTC());

		// Example: the clock started at timecode 5000, and 1200 ms later playTC is 6200. The
		// buffer is then filled to 6450, and packets up to 6200 are due.
		long playTC = vodThrottleStartTC + (now - vodThrottleStartTime);
		readVODPackets(rtpStream, playTC + VODREADAHEAD);

		long playLen = rtpStream.getVODPlayLen();
		// A positive play length sets an end: a start of 5000 and a length of 30000 give 35000.
		// Otherwise the end is -1, meaning no end.
		long endTC = playLen > 0 ? rtpStream.getVODStartTimeTC() + playLen : -1;

		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (!vodPackets.isEmpty())
		{
			AMFPacket packet = vodPackets.getFirst();
			long tc = packet.getAbsTimecode();
			if (endTC >= 0 && tc > endTC)
			{
				// The first packet past the end drops the rest of the buffer and stops all
				// reading, so nothing later is ever sent.
				vodPackets.clear();
				vodHitEnd = true;
				break;
			}
			if (tc > playTC)
				break;
			ret.add(vodPackets.removeFirst());
		}
		return ret;
	}

	private IMediaStream getLiveSourceStream()
	{
		IMediaStream sourceStream = parent.getStreams() == null ? null : parent.getStreams().getStream(parent.getName());
		// A stream found under the parent's own name that is the parent itself counts as no
		// source, so no live packets are taken from it.
		return sourceStream == parent ? null : sourceStream;
	}

	private List<AMFPacket> getLivePackets(IMediaStream sourceStream)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		if (sourceStream == null)
			return ret;

		List<AMFPacket> playPackets = sourceStream.getPlayPackets();
		if (playPackets == null || playPackets.isEmpty())
			return ret;

		long startSeq = lastSeq + 1;
		// Before the first join, the start is the last key frame's sequence, or the newest
		// packet's sequence when there is no key frame.
		if (lastSeq == -1)
		{
			// join at the last key frame (or the newest packet of an audio only stream)
			AMFPacket keyFrame = sourceStream.getLastKeyFrame();
			startSeq = keyFrame != null ? keyFrame.getSeq() : playPackets.get(playPackets.size() - 1).getSeq();
		}

		// Example: not yet joined, key frame 120, packets 100 to 130. This gives 120 to 130 and
		// sets lastSeq to 130, so the next call starts at 131 and skips what was already sent.
		for (AMFPacket packet : playPackets)
		{
			if (packet.getSeq() >= startSeq)
			{
				ret.add(packet);
				lastSeq = packet.getSeq();
			}
		}
		return ret;
	}

	/**
	 * Packetizes and sends the packets due now; returns the bytes handed to the packetizers' output
	 */
	public int play(OutputStream out, long[] packetStats)
	{
		int bytesOut = 0;
		synchronized(lock)
		{
			RTPStream rtpStream = getRTPStream();
			// Returns 0 while there is no RTP stream or it is paused, and leaves all state as it
			// is.
			if (rtpStream == null || rtpStream.isPaused())
				return 0;

			if (rtpStream.isResetPlayStream())
			{
				reset();
				// The flag is cleared right away, so the reset runs once per request.
				rtpStream.setResetPlayStream(false);
			}

			// packetizers take stream properties and codec config from the live source, or from this stream for VOD
			IMediaStream codecStream = rtpStream.isLive() ? getLiveSourceStream() : parent;
			// Both paths can return an empty list. In that case nothing is flushed, and the target
			// sequence numbers stay set.
			List<AMFPacket> packets = rtpStream.isLive() ? getLivePackets(codecStream) : getVODPackets(rtpStream);
			if (packets.isEmpty())
				return 0;

			List<RTPTrack> usedTracks = new ArrayList<RTPTrack>();
			for (AMFPacket packet : packets)
			{
				int type = packet.getType();
				if (type != 8 && type != 9)
					continue;
				if (!rtpStream.isLive())
				{
					// For VOD, codec config packets are stored on the parent with their timecodes
					// before packetizing, because the parent is the codec stream the packetizers
					// read from.
					if (type == 8 && FLVUtils.isAudioCodecConfig(packet))
						parent.addAudioCodecConfigPacket(packet.getAbsTimecode(), packet);
					else if (type == 9 && FLVUtils.isVideoCodecConfig(packet))
						parent.addVideoCodecConfigPacket(packet.getAbsTimecode(), packet);
				}
				RTPTrack track = getTrack(rtpStream, type);
				IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
				// Packets with no track or no packetizer are skipped and not counted in the stats.
				if (packetizer == null)
					continue;
				try
				{
					bytesOut += packetizer.handleAMFPacket(out, codecStream, track, packet, packet.getAbsTimecode());
				}
				catch (Exception e)
				{
					// A failing packet is logged and the loop goes on; its track is still flushed
					// and counted.
					WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play: " + e.toString());
				}
				if (!usedTracks.contains(track))
					usedTracks.add(track);
				// Slot 0 counts the packets and slot 1 holds the last timecode, so the array must
				// have at least two slots.
				if (packetStats != null && packetStats.length > 1)
				{
					packetStats[0]++;
					packetStats[1] = packet.getAbsTimecode();
				}
				if (!rtpStream.isLive())
					rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
			}

			// Each used track is flushed once after the whole batch, in order of first use.
			for (RTPTrack track : usedTracks)
				bytesOut += track.getRTPPacketizer().flushPackets(out, codecStream, track);

			// Targets therefore apply only to the first batch sent after they are set.
			targetAudioSeq = -1;
			targetVideoSeq = -1;
		}
		return bytesOut;
	}
}
