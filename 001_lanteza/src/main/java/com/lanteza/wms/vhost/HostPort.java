/*
 * Holds the settings of one listening endpoint: the bind address, the port, SSL settings,
 * processor count, socket options, attached HTTP providers, streamer adapter IDs and a suspended
 * flag. Most setters only store values, but the address setters also resolve their text to an
 * InetAddress at once. The string methods build the chosen address text followed by the port.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();

	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;

	private boolean suspended = false;

	public void setDomainName(String host)
	{
		try
		{
			// The text is stored before resolving, so it stays even when the lookup fails. A
			// failed lookup leaves address unchanged and only logs. An empty string clears
			// address, and a null host throws on equals and is logged the same way.
			this.domainName = host;
			if (host.equals(""))
				address = null;			
			else
				address = InetAddress.getByName(host);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.insert("", 0x62-0x18) + e.toString());
		}
	}

	public InetAddress getAddress()
	{
		return this.address;
	}

	public String getAddressStr()
	{
		String addr = "";
		// A null address gives a fixed text. Otherwise the domain name wins over the IP string,
		// and if neither is set the result is empty.
		if (address == null)
			addr = FileChunk.valueOf(0x25*0x23, "");
		else if(domainName != null)
			addr = domainName;
		else if(ipAddress != null)
			addr = ipAddress;
		
		return addr;
	}

	public String getAddressRawStr()
	{
		String addr = "";
		if (address == null)
			addr = FileChunk.valueOf(0x1D9 / 98, "");
		else if(domainName != null)
			addr = domainName;
		else if(ipAddress != null)
			addr = ipAddress;
		
		return addr;
	}

	public void setIpAddress(String ip)
	{
		try
		{
			ipAddress = ip;
			// Follows the same rules as setDomainName: empty clears the address, null throws on
			// equals and is only logged, and a failed lookup keeps the previous address.
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.insert("", 0x7F - 0x0A) + e.toString());
		}
	}

	public int getPort()
	{
		return this.port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return this.processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	public String toString(boolean raw)
	{
		String addr = "";
		// The raw and non-raw branches differ only in the fixed text used when no address is set.
		if(raw)
		{
			if(address == null)
				addr = FileChunk.valueOf(0x67 + 0x5A, "");
			else if (domainName != null)
				addr = domainName;
			else if(ipAddress != null)
				addr = ipAddress;
			// The port is appended with no separator, so "host" and 8080 give "host8080".
			addr += "" + this.port;
		}
		else
		{
			if(address == null)
				addr = FileChunk.valueOf(0x19 * 0x2D, "");
			else if (domainName != null)
				addr = domainName;
			else if(ipAddress != null)
				addr = ipAddress;
			addr += "" + this.port;
		}
		
		return addr;
	}

	@Override
	public String toString()
	{
		return this.toString(false);
	}
	
	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		this.configuration.configureSocketAcceptor(config);
	}

	
	public List<IHTTPProvider> getHttpProviders()
	{
		// Returns the live list, so callers' changes affect this object.
		return this.httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}
	
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}
		
	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return this.httpStreamerAdapterIDs;
	}
	
	public void addHTTPStreamerAdapterID(String adapterID)
	{
		// The list is created on the first add, so the getter returns null until an adapter ID has
		// been added.
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		
		this.httpStreamerAdapterIDs.add(adapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return this.sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
}
