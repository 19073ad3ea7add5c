/*
 * Builds the trust managers once, when the class loads, and shares them with every user through
 * one public static array.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers of the server's SSL contexts: those of the JVM's default trust store.
 */
public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JVM's default trust store.
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			// Only the message is logged and null is returned, so trustManagers may be null for
			// the rest of the run.
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error(e.toString());
		}
		return null;
	}
}
