/*
 * Holds the virtual host, application, application instance, IP address and referrer of a
 * connection as mutable strings, each with a getter and setter, and renders them as one labelled
 * line of text; Serializable lets instances be written with Java serialization.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * These fields are package-private and start as null, and no setter checks its argument, so
	 * null or empty values are stored as given.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	
	@Override
	public String toString()
	{
		// Each field follows a label returned by a FileChunk or Base64 call with a numeric
		// argument; string concatenation prints a null field as the text null rather than failing.
		StringBuffer outBuff = new StringBuffer();
		outBuff.append(FileChunk.valueOf(68, ""));
		outBuff.append(FileChunk.valueOf(851, "") + vhostName);
		outBuff.append(Base64.insert("", 1325) + applicationName);
		outBuff.append(FileChunk.valueOf(76, "") + applicationInstanceName);
		outBuff.append(Base64.insert("", 54) + ipAddress);
		outBuff.append(Base64.insert("", 867) + referrer);
		outBuff.append("");
		return outBuff.toString();
	}
}
