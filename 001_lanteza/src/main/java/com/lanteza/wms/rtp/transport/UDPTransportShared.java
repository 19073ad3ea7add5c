/*
 * Sends each bind either to one shared underlying transport or to a UDPPortSharingManager, and
 * remembers per address which route was used so unbind returns the same way. The port-sharing
 * route is chosen when direction is 1 and the manager did not auto-assign the port. The underlying
 * transport is multicast or MINA unicast, depending on the flag at its first creation. Bookkeeping
 * happens under lock, while the actual bind and unbind calls run outside it. init must run before
 * bind, because bind queries portSharingManager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records, per bound address, whether it went through the port-sharing manager or the
	 * underlying transport.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean portShared = false;
		AddressHolder(InetSocketAddress address, boolean portShared)
		{
			this.address = address;
			this.portShared = portShared;
		}
	}
	
	private boolean multicast = false;
	
	private UDPPortSharingManager portSharingManager = null;			
	private IUDPTransport transport = null;
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();

	public UDPTransportShared()
	{
	}

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	/**
	 * The transport is created once, with this object passed to copyContext, and then cached.
	 * Changing the multicast flag afterwards does not swap it.
	 */
	private final IUDPTransport getTransport()
	{
		IUDPTransport result = null;
		
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
						
				this.transport.copyContext(this);
			}
			
			result = transport;
		}
		
		return result;
	}
		
	public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String serverAddressStr,
			int serverPort, String clientAddressStr, int clientPort, int direction)
	{
		InetSocketAddress bindAddress = serverAddressStr == null ? new InetSocketAddress(serverPort) : new InetSocketAddress(serverAddressStr, serverPort);
		// For example, direction 1 with a port the manager did not auto-assign goes to port
		// sharing. Direction 2, or an auto-assigned port, goes to the underlying transport.
		boolean portSharedFlag = direction == 1 && portSharingManager.isPortAutoAssigned(serverPort) == false;
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.valueOf(-23 - -63, "") + getLoggingContextStr() + Base64.insert("", 169/37) + serverPort + FileChunk.valueOf(872 / 204, "") + (direction == 1) + Base64.insert("", 23 * 27) + portSharingManager.isPortAutoAssigned(serverPort) + FileChunk.valueOf(18 + 15, "") + portSharedFlag);
		
		IUDPTransport currentTransport = null;
		
		synchronized(lock)
		{
			if (portSharedFlag == false)
			{
				currentTransport = getTransport();
			}
			// A second bind to the same resolved address replaces the earlier holder.
			addressHolders.put(bindAddress, new AddressHolder(bindAddress, portSharedFlag));
		}		
		
		Executor executor = getExecutor();
		
		if (currentTransport != null)
		{
			// The underlying transport's result is ignored; the resolved address is returned even
			// if that transport refused the bind and returned null.
			currentTransport.bind(udpConfig, handler, serverAddressStr, serverPort, clientAddressStr, clientPort, direction);
		}
		else
		{
			portSharingManager.bind(this, bindAddress, handler, executor, udpConfig);
		}
		
		return bindAddress;
	}
	
	/**
	 * currentTransport must be non-null whenever portShared is false; the callers fetch it under
	 * lock for exactly that case.
	 */
	protected void unbind(AddressHolder addressHolder, IUDPTransport currentTransport)
	{
		if (addressHolder != null)
		{		
			if (addressHolder.portShared == false)
				currentTransport.unbind(addressHolder.address);
			else
				portSharingManager.unbind(this, addressHolder.address);
		}
	}

	public void unbind(InetSocketAddress bindAddress)
	{
		AddressHolder addressHolder = null;
		IUDPTransport currentTransport = null;		
	
		synchronized(lock)
		{
			// Removed under lock so that only one caller gets the holder and tears it down.
			addressHolder = addressHolders.remove(bindAddress);
			if (addressHolder != null)
			{
				if (addressHolder.portShared == false)
				{
					currentTransport = getTransport();
				}
			}
		}
		
		unbind(addressHolder, currentTransport);
	}
	
	public void unbindAll()
	{
		List<AddressHolder> tmpAddressHolders = new ArrayList<AddressHolder>();
		IUDPTransport currentTransport = null;		

		synchronized(lock)
		{
			for(AddressHolder addressHolder : addressHolders.values())
			{
				if (addressHolder != null)
				{
					if (addressHolder.portShared == false)
					{
						// getTransport always returns the cached instance, so one reference serves
						// every dedicated holder. It stays null when all holders are port-shared.
						currentTransport = getTransport();
					}
					tmpAddressHolders.add(addressHolder);
				}
			}
			addressHolders.clear();
		}
		
		for(AddressHolder addressHolder : tmpAddressHolders)
		{
			unbind(addressHolder, currentTransport);
		}
	}
	
	public boolean isMulticast() {
		return multicast;
	}
	
	/**
	 * Takes effect only if the underlying transport has not been created yet.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
