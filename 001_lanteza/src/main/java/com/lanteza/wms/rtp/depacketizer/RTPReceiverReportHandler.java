package com.lanteza.wms.rtp.depacketizer;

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

		int seq = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
		long rtpTimestamp = ((long)(data[offset + 4] & 0xff) << 24) | ((data[offset + 5] & 0xff) << 16) | ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
		ssrc = ((long)(data[offset + 8] & 0xff) << 24) | ((data[offset + 9] & 0xff) << 16) | ((data[offset + 10] & 0xff) << 8) | (data[offset + 11] & 0xff);

		int timescale = track == null ? 0 : track.getTimescale();
		handlePacket(seq, rtpTimestamp, timescale, System.currentTimeMillis());
	}

	// sequence and jitter bookkeeping for a packet that arrived at arrivalTime (ms)
	private void handlePacket(int seq, long rtpTimestamp, int timescale, long arrivalTime)
	{
		if (!haveData)
		{
			initSeq(seq);
			maxSeq = seq - 1;
			haveData = true;
		}

		int udelta = (seq - maxSeq) & 0xffff;
		if (udelta < MAX_DROPOUT)
		{
			if (seq < maxSeq)
				cycles += 0x10000;
			maxSeq = seq;
		}
		else if (udelta <= 0x10000 - MAX_MISORDER)
		{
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
		received++;

		if (timescale > 0)
		{
			long arrival = (arrivalTime * timescale) / 1000;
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

	private long getExtendedHighestSequence()
	{
		return cycles + maxSeq;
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

		long extMax = getExtendedHighestSequence();
		long expected = extMax - baseSeq + 1;
		long lost = expected - received;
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

		putInt(b, offset, ssrc);
		b[offset + 4] = (byte)fraction;
		b[offset + 5] = (byte)((lost >> 16) & 0xff);
		b[offset + 6] = (byte)((lost >> 8) & 0xff);
		b[offset + 7] = (byte)(lost & 0xff);
		putInt(b, offset + 8, extMax);
		putInt(b, offset + 12, (long)jitter);
		putInt(b, offset + 16, lastSRReceiveTime == -1 ? 0 : lastSR);
		putInt(b, offset + 20, lastSRReceiveTime == -1 ? 0 : dlsr);
		return true;
	}

	private static void putInt(byte[] b, int offset, long value)
	{
		b[offset] = (byte)((value >> 24) & 0xff);
		b[offset + 1] = (byte)((value >> 16) & 0xff);
		b[offset + 2] = (byte)((value >> 8) & 0xff);
		b[offset + 3] = (byte)(value & 0xff);
	}
}
