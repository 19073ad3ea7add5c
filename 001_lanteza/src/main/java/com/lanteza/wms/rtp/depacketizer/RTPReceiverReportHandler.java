/*
 * Updates the sequence, loss and jitter counters on every incoming RTP packet and writes them as
 * one report block when a receiver report is built. handleRTPPacket and fillInRTCP share these
 * counters under the object lock. Each fillInRTCP call also restarts the interval used for the
 * fraction lost.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the receiver statistics of one RTP source (RFC 3550 section 6.4.1 and appendix A.3, A.8)
 * and fills them into the report block of an RTCP receiver report.
 */
public class RTPReceiverReportHandler
{
	private static final int MAX_DROPOUT = 3000;
	private static final int MAX_MISORDER = 100;

	private long ssrc = -1;
	private int maxSeq = 0;
	private long cycles = 0;
	private long baseSeq = 0;
	private long badSeq = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;
	private boolean haveData = false;

	private long lastSR = 0;
	private long lastSRReceiveTime = -1;

	public synchronized void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		if (length < 12)
			return;

		int seq = BufferUtils.byteArrayToInt(data, offset + 2, 2);
		long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);

		if (!haveData)
		{
			initSeq(seq);
			// Set one below seq, so this first packet passes as an in-order step of one.
			maxSeq = seq - 1;
			haveData = true;
		}

		int udelta = (seq - maxSeq) & 0xffff;
		if (udelta < MAX_DROPOUT)
		{
			// A small forward step that lands below maxSeq is a wrap. Example: with maxSeq 65530
			// and seq 5, udelta is 11, so cycles grows by 65536.
			if (seq < maxSeq)
				cycles += 0x10000;
			maxSeq = seq;
		}
		else if (udelta <= 0x10000 - MAX_MISORDER)
		{
			// A large jump is accepted only when the next packet follows it. The first such packet
			// is dropped and remembered in badSeq; a packet that matches badSeq restarts all
			// counts.
			if (seq == badSeq)
			{
				initSeq(seq);
			}
			else
			{
				badSeq = (seq + 1) & 0xffff;
				return;
			}
		}
		// Late or duplicate packets up to MAX_MISORDER behind also reach here. They are counted as
		// received but leave maxSeq unchanged.
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Arrival time is taken in the track's RTP clock units, so transit differences compare
			// with timestamp differences. Jitter then moves one sixteenth of the way toward each
			// new difference.
			long arrival = (System.currentTimeMillis() * timescale) / 1000;
			long transit = arrival - rtpTimestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	private void initSeq(int seq)
	{
		baseSeq = seq;
		maxSeq = seq;
		badSeq = -1;
		cycles = 0;
		received = 0;
		receivedPrior = 0;
		expectedPrior = 0;
	}

	/**
	 * Fills a 24 byte RTCP report block at offset. senderTime is the LSR value of the sender report
	 * just received (-1 if none). Returns false if no RTP packet has been seen yet.
	 */
	public synchronized boolean fillInRTCP(byte[] b, int offset, long senderTime)
	{
		if (!haveData || ssrc == -1 || b.length < offset + 24)
			return false;

		long now = System.currentTimeMillis();
		if (senderTime != -1)
		{
			lastSR = senderTime & 0xffffffffL;
			lastSRReceiveTime = now;
		}

		long extMax = cycles + maxSeq;
		long expected = extMax - baseSeq + 1;
		long lost = expected - received;
		// Clamped to the signed 24-bit range of the lost field.
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		expectedPrior = expected;
		long receivedInterval = received - receivedPrior;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		if (expectedInterval > 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);
		if (fraction > 255)
			fraction = 255;

		long dlsr = 0;
		if (lastSRReceiveTime != -1)
			dlsr = ((now - lastSRReceiveTime) * 65536) / 1000;

		BufferUtils.longToByteArray(ssrc, b, offset, 4);
		b[offset + 4] = (byte)fraction;
		BufferUtils.longToByteArray(lost, b, offset + 5, 3);
		BufferUtils.longToByteArray(extMax, b, offset + 8, 4);
		BufferUtils.longToByteArray((long)jitter, b, offset + 12, 4);
		BufferUtils.longToByteArray(lastSRReceiveTime == -1 ? 0 : lastSR, b, offset + 16, 4);
		BufferUtils.longToByteArray(lastSRReceiveTime == -1 ? 0 : dlsr, b, offset + 20, 4);
		return true;
	}
}
