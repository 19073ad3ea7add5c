/*
 * Runs one RTPMulticastListener thread for each bound address and keeps it in a map keyed by that
 * address, so later calls can stop the thread or read its packet counters. bind uses the plain
 * host and port when datagramType is 1 and the multicast host and port otherwise, and builds the
 * map key from that same choice. It then binds the listener with the base executor, registers it,
 * applies TTL and interface settings, and starts it as a daemon thread at maximum priority. unbind
 * and unbindAll stop listeners and remove them from the map, and the counter getters return 0 for
 * any address with no listener.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address that bind returns, so callers must pass an equal address to unbind and
	 * to the counter getters. Binding an equal address a second time replaces the entry, and the
	 * earlier listener can then no longer be reached here.
	 */
	private Map<InetSocketAddress, MulticastListener> listenersByAddress = new HashMap<InetSocketAddress,MulticastListener>();
	
	/**
	 * Pairs a listener with the key address it was stored under.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	public RTPMulticastTransport()
	{
		super();
	}

	/**
	 * Failures are logged, not thrown. The return value is the key address even when a later step
	 * failed, or null if the address itself could not be built. Example: datagramType 1, host null
	 * and port 5004 give a wildcard address on port 5004, and hostMC and portMC are ignored.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config,IUDPMessageHandler messageHandler,String host, int port, String hostMC, int portMC, int datagramType)
	{
		InetSocketAddress addr = null;
		try
		{
			String hmc = null;
			int pmc = 0;
			if(datagramType == 1)
			{
				hmc = host;
				pmc = port;
				addr = host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
			}
			else
			{
				hmc = hostMC;
				pmc = portMC;
				addr = hmc == null ? new InetSocketAddress(portMC) : new InetSocketAddress(hmc, portMC);
			}
			
			RTPMulticastListener listener = new RTPMulticastListener();
			Executor streamExecutor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
			listener.bind(config, streamExecutor, messageHandler, hmc, pmc, datagramType);
			// The listener is registered before it is configured and started, so if a later step
			// throws, unbind can still reach it through the map.
			listenersByAddress.put(addr,new MulticastListener(addr, listener));
			// Applied before start, so these settings are in place before the listener thread
			// begins to run.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.valueOf(24 + 37, "")+e.toString());
			e.printStackTrace();
		}

		return addr;
	}

	/**
	 * Unbinds each listener and then empties the map. If one listener throws, the loop stops, the
	 * clear is skipped and the remaining entries stay in the map.
	 */
	public void unbindAll()
	{
		try
		{
			for(InetSocketAddress addr : listenersByAddress.keySet())
			{
				MulticastListener mc = listenersByAddress.get(addr);
				if(mc != null)
					mc.listener.unbind();
			}
			listenersByAddress.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.valueOf(47 * 39, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The entry is removed before the listener is unbound, so the address leaves the map even if
	 * unbind throws. Unknown addresses are ignored.
	 */
	public void unbind(InetSocketAddress addr)
	{
		try
		{
			MulticastListener mc = listenersByAddress.remove(addr);
			if(mc != null)
				mc.listener.unbind();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.valueOf(-16 - -42, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when addr has no listener, which looks the same as a listener that has received
	 * nothing yet.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress addr)
	{
		long ret = 0;
		MulticastListener mc = listenersByAddress.get(addr);
		if(mc != null)
			ret = mc.listener.getReceivedPacketCount();
		return ret;
	}

	/**
	 * Returns 0 for an unknown address, the same as a listener that has sent nothing.
	 */
	@Override
	public long getSentPacketCount(InetSocketAddress addr)
	{
		long ret = 0;
		MulticastListener mc = listenersByAddress.get(addr);
		if(mc != null)
			ret = mc.listener.getSentPacketCount();
		return ret;
	}

}
