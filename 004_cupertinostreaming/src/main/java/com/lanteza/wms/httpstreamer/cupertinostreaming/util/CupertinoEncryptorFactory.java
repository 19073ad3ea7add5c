/*
 * Builds the encryptor that matches a stream's encryption method code. Before building it, the
 * factory tries once to register the Bouncy Castle security provider, under a shared static lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	/**
	 * Guards the check and the clearing of initProvider, so concurrent callers make only one
	 * registration attempt.
	 */
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;

	private static void initBouncyCastleProvider()
	{
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(1354 / 217, "") + e.toString());
				}
				// The flag is cleared even when registration throws, so a failure is logged once
				// and never retried.
				initProvider = false;
			}
		}
	}
	
	/**
	 * Codes 1, 2, 100 and 101 each map to their own encryptor, and any other code returns null;
	 * the result is not yet initialised.
	 */
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		ICupertinoEncryptor enc = null;

		initBouncyCastleProvider();
		switch(encInfo.getEncMethod())
		{
		case 1:
			enc = new CupertinoEncryptorAES128();
			break;
		case 2:
			enc = new CupertinoEncryptorSampleAES();
			break;
		case 100:
			enc = new CupertinoEncryptorEnvelopePlayReady();
			break;
		case 101:
			enc = new CupertinoEncryptorChunkPlayReady();
			break;
		}
		
		return enc;
	}
}
