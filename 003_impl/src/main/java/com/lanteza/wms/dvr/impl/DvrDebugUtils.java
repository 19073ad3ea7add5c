/*
 * Writes DVR packet holders and chunk parts to a logger at a log4j level, one line per holder.
 * Each line is built by describe from the holder's type, codec, packet count, time codes,
 * duration, and key and codec-config flags.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

/**
 *  Static utils to write DVR packet holders and chunks to the log.
 */
public class DvrDebugUtils
{
	/**
	 *  Logs a packet holder and, for a group, each holder in it.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		// A null logger makes every method here do nothing.
		if (logger == null)
			return;
		if (holder == null)
		{
			logger.log(level, prefix + "holder:null");
			return;
		}
		logger.log(level, prefix + describe(holder));
		// Only one level of grouping is expanded: each sub-holder is described on its own indented
		// line, but its own holders are not listed.
		if (holder.isGroup() && holder.getHolders() != null)
		{
			for (DvrPacketHolder subHolder : holder.getHolders())
				logger.log(level, prefix + "  " + describe(subHolder));
		}
	}

	/**
	 *  Logs the parts of a chunk: duration and packet holder of the video, audio and data parts.
	 */
	public static void logChunk(WMSLogger logger, Level level, String msg, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		if (logger == null)
			return;
		logger.log(level, msg);
		logPart(logger, level, "video", videoDuration, videoHolder);
		logPart(logger, level, "audio", audioDuration, audioHolder);
		logPart(logger, level, "data", dataDuration, dataHolder);
	}

	private static void logPart(WMSLogger logger, Level level, String name, int duration, DvrPacketHolder holder)
	{
		// Parts without a holder are skipped, so a chunk with no audio logs only its video and
		// data lines.
		if (holder == null)
			return;
		logger.log(level, "  " + name + " duration:" + duration + " " + describe(holder));
		AMFPacket first = DvrPacketHolder.getFirstPacket(holder);
		AMFPacket last = DvrPacketHolder.getLastPacket(holder);
		// The first and last absolute time codes are logged only when both packets are found.
		if (first != null && last != null)
			logger.log(level, "  " + name + " first:" + first.getAbsTimecode() + " last:" + last.getAbsTimecode());
	}

	private static String describe(DvrPacketHolder holder)
	{
		return "type:" + holder.getType() + " codec:" + holder.getCodec() + " packets:" + holder.getPacketCount()
			+ " timecode:" + holder.getPacketTimecode() + " utc:" + holder.getUtcTimecode() + " duration:" + holder.getDuration()
			+ " key:" + holder.isKey() + " codecConfig:" + holder.isCodecConfig();
	}
}
