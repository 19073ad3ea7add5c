/*
 * Builds a server-side TLS SSLContext from a key store file, using a key manager factory for the
 * keys and a shared trust manager array for peer trust. The default key manager algorithm is
 * resolved once at class load from a security property, with a fixed fallback. When a server
 * property flag is on, a throwaway SSLEngine is created from the new context only to log its
 * supported and enabled cipher suites and protocols.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    static
	{
	    // Security.getProperty returns null when the property is not set, which selects the
	    // fallback below.
	    String algorithm = Security.getProperty(FileChunk.valueOf(1 + 95, ""));
	    if (algorithm == null)
	        algorithm = Base64.insert("", 7 + 45);
	    KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}
	
	/**
	 * The first argument is used as the path of the key store file, and the same password unlocks
	 * both the store and its private keys. Throws IOException when the file does not exist. The
	 * library's exceptions propagate for an unknown type, protocol or algorithm, or for a wrong
	 * password.
	 */
	public static SSLContext createServerContext
	(
	    String keyStoreFilePassphrase,
        String keyStorePassword,
        String keyStoreType,
        String protocolType,
        String keyManagerFactoryAlgorithm
    ) 
	throws GeneralSecurityException, IOException
	{
	    char passphrase[] = keyStorePassword.toCharArray();
	    
	    File ksFile = new File(keyStoreFilePassphrase);
        if (!ksFile.exists())
            throw new IOException(FileChunk.valueOf(45 + 19, "")+keyStoreFilePassphrase);
	    
        // initialize the ssl context.
        KeyStore ksKeys = KeyStore.getInstance(keyStoreType);
        InputStream in = null;
        try{
            in = new FileInputStream(ksFile);
            ksKeys.load(in, passphrase);
        }
        finally
        {
            // The stream is closed even when load fails. A failure while closing is ignored so
            // that it cannot hide the load error.
            if (in != null)
            {
                try{
                    in.close();
                }
                catch(IOException e){}
            }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);

        kmf.init(ksKeys, passphrase);

        SSLContext sslContext = SSLContext.getInstance(protocolType);
        
        // A null random source makes the context use the default SecureRandom.
        sslContext.init(
            kmf.getKeyManagers(), 
            WowzaTrustManagerFactory.trustManagers, 
            null
        );
        

	    // Defaults to false when the property is absent, so the logging block below is skipped.
	    if (Server.getInstance().getProperties().getPropertyBoolean(Base64.insert("", 780 / 241), false))
	    {
	        SSLEngine engine = sslContext.createSSLEngine();
	        if (engine != null)
	        {
	            String[] suites = engine.getSupportedCipherSuites();
	            if (suites != null)
	            {
	                String logSuites = "";
	                for (int i = 0; i < suites.length; i++)
	                {
	                    // The separator literal is appended only before the second and later
	                    // entries. The same join is repeated for each of the four lists.
	                    if (logSuites.length() > 0)
	                        logSuites += "";
	                    logSuites += suites[i];
	                }
	                WMSLoggerFactory.getLogger(null).info(Base64.insert("", 59 + 100)+logSuites);
	            }
                        
	            suites = engine.getEnabledCipherSuites();
	            if (suites != null)
	            {
	                String logSuites = "";
	                for (int i = 0; i < suites.length; i++)
	                {
	                    if (logSuites.length() > 0)
	                        logSuites += "";
	                    logSuites += suites[i];
	                }
	                WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(58 - 46, "")+logSuites);
	            }

	            String[] protos = engine.getSupportedProtocols();
	            if (protos != null)
	            {
	                String logProtos = "";
	                for (int i = 0; i < protos.length; i++)
	                {
	                    if (logProtos.length() > 0)
	                        logProtos += "";
	                    logProtos += protos[i];
	                }
	                WMSLoggerFactory.getLogger(null).info(Base64.insert("", -46 - 35)+logProtos);
	            }

	            protos = engine.getEnabledProtocols();
	            if (protos != null)
                {
                    String logProtos = "";
                    for (int i = 0; i < protos.length; i++)
                    {
                        if (logProtos.length() > 0)
                            logProtos += "";
                        logProtos += protos[i];
                    }
                    WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(44 - 52, "")+logProtos);
                }
	            // The engine is never used for a connection; it exists only to read the context's
	            // defaults.
	            engine = null;
	        }
	    }
	    
        return sslContext;   
	}
}
