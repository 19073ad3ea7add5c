/*
 * Shares one RTPMulticastListener2 thread per local port among all bind calls for that port, and
 * each call adds its own host address to that listener. The port map is guarded by locking the map
 * itself. A listener is looked up or created inside the lock, while its bind and start run outside
 * it. unbind removes one address and stops and forgets the listener only when the listener's
 * unbind returns 0. unbindAll takes a snapshot of the map and clears it under the lock, then
 * unbinds and quits each listener outside the lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	/**
	 * One entry per port, whatever host addresses were bound on it.
	 */
	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer,MulticastListener>();

	public RTPMulticastTransport2()
	{
		super();
	}

	/**
	 * Only host and port are used; hostMC, portMC and datagramType are ignored here. Example: two
	 * binds on port 5004 with different hosts; the first creates and starts the listener, and the
	 * second only adds its host to it.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler,String host, int port, String hostMC, int portMC, int datagramType)
	{
		InetSocketAddress socketAddress = null;
		try
		{
			Executor streamExecutor = getExecutor();
			socketAddress = host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
			// For a host that cannot be resolved, getAddress returns null, so this line throws and
			// the error is logged. The textual address is the key the listener receives here and
			// later in unbind.
			String mAddr = socketAddress.getAddress().getHostAddress();
			Integer port2 = new Integer(port);
			boolean newListener = false;
			MulticastListener mc = null;
			synchronized(listenersByPort)
			{
				mc = listenersByPort.get(port2);
				if(mc == null)
				{
					mc = new MulticastListener(socketAddress, new RTPMulticastListener2(config, port, streamExecutor));
					listenersByPort.put(port2,mc);
					newListener = true;
				}
			}
			
			// Runs for every bind, whether the listener is new or reused.
			mc.listener.bind(mAddr, messageHandler);

			// Only the call that created the listener starts it, so each port's thread is started
			// once.
			if(newListener)
			{
				mc.listener.setDaemon(true);
				mc.listener.start();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.valueOf(53 - 41, "")+e.toString());
			e.printStackTrace();
		}

		return socketAddress;
	}
	
	public void unbindAll()
	{
		try
		{
			List<MulticastListener> list = new ArrayList<MulticastListener>();
			// After the clear, a concurrent bind creates a fresh listener instead of reusing one
			// that is being shut down. No listener calls run while the lock is held.
			synchronized(listenersByPort)
			{
				list.addAll(listenersByPort.values());				
				listenersByPort.clear();
			}
			
			for(MulticastListener m : list)
			{
				m.listener.unbindAll();
				m.listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.insert("", -43 - 52)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only the port and host address of addr are used, and the host must match the one given to
	 * the listener's bind.
	 */
	public void unbind(InetSocketAddress addr)
	{
		try
		{
			int port = addr.getPort();
			Integer port2 = new Integer(port);
			synchronized(listenersByPort)
			{
				MulticastListener mc = listenersByPort.get(port2);
				if(mc != null)
				{
					int rc = mc.listener.unbind(addr.getAddress().getHostAddress());
					// A return of 0 stops the listener and frees the port, so the next bind on it
					// creates a new listener.
					if(rc == 0)
					{
						mc.listener.quit();
						listenersByPort.remove(port2);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.insert("", 63 * 51)+e.toString());
			e.printStackTrace();
		}
	}
	

}
