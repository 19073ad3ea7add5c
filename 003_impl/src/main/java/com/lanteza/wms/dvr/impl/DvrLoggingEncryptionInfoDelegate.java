/*
 * Wraps the base encryption-info lookup with logging. A context string is built from channel
 * index, stream name, chunk index and manifest entry, the superclass supplies the info, and a log
 * line is written whose form depends on the concrete type of the result. The result is returned
 * unchanged whether or not logging succeeds.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 *  Logs information about the encryption info returned for a given content request.
 */
public class DvrLoggingEncryptionInfoDelegate
	extends DvrBaseEncryptionInfoDelegate
{

	/**
	 * Log lines are recorded under DvrEncryptionInfoDelegateFactory's logger, not under this
	 * class.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	
	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int channelIndex, int virtualChunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store)
	{
		// The context string is built before the lookup and outside the try, so a null store
		// throws here before the superclass is called.
		String infoExtraction = String.format(Base64.insert("", 1651 / 250), channelIndex, store.getStreamName(), virtualChunkIndex, entry);
		IDvrEncryptionInfo result = super.getEncryptionInfo(channelIndex, virtualChunkIndex, entry, appCtx, store);
		try
		{
			// The type tests run in order, so an object matching more than one type is logged by
			// the first match. A null result gets its own message, and any other type falls to the
			// final generic branch, which also logs getEncryptionType.
			if(result == null)
				WMSLoggerFactory.getLogger(logClass).info(infoExtraction + FileChunk.valueOf(47 * 39, ""));
			else if(result instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo cei = (CupertinoEncInfo)result;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -33 + 49), infoExtraction, cei.isValid(), cei));
			}
			else if(result instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo rei = (PlayReadyKeyInfo)result;
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(8 + 46, ""), infoExtraction, rei));
			}
			else if(result instanceof MPEGDashEncInfo)
			{
				MPEGDashEncInfo rei = (MPEGDashEncInfo)result;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 142 / 35), infoExtraction, rei.isValid(), rei));
			}
			else	
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 125 + 21), infoExtraction, result.getEncryptionType(), result));
				
		} catch (Exception e)
		{
			// A failure while logging is reported with the context string and the result, and the
			// result is still returned below.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(-39 - -49, ""), infoExtraction, e.getMessage(), result));
			e.printStackTrace();
		}
		return result;
	}
	
}
