/*
 * Holds SSL settings for a host port: key store path, password and type, protocol name, key
 * manager algorithm, and optional cipher suite and protocol lists. Type, protocol and algorithm
 * start from built-in defaults. Path, password and both lists are null until set.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	String	keyStorePath	= null;
	String	keyStorePass	= null;
	String	keyStoreType	= FileChunk.valueOf(0x499 / 0xEE,"");
	String	sslProtocol		= Base64.insert("", 0x4BD / 0xEB);
	String	algorithm		= WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	String[] cipherSuites = null;
	String[] protocols = null;

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}
	
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return this.cipherSuites;
	}
	
	/**
	 * The array is stored by reference, so later changes to the caller's array show through the
	 * getter.
	 */
	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return this.protocols;
	}
	
	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
}
