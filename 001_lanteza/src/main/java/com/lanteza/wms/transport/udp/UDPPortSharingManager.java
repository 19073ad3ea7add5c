/*
 * Lets several transports bind the same UDP address by keeping one underlying transport per
 * address and passing its traffic to every registered handler. getTransport hands out
 * UDPTransportShared objects set up with this manager; bind creates a multicast or MINA unicast
 * transport the first time an address is bound and registers the caller, and unbind drops the
 * caller and releases the transport once no caller remains. The sharedPorts map is guarded by
 * lock, while each SharedPort guards its own handler map with handlersLock, and the open and close
 * callbacks to handlers run outside the manager lock. init must run before isPortAutoAssigned,
 * which reads the port manager it stores.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;
	/**
	 * An entry is added only after its transport bound without error, and it is removed as soon as
	 * its last handler is removed.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	
	private Object lock = new Object();
	
	
	// takes the port manager from the server
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{

	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
		
	// create a transport
	public IUDPTransport getTransport(boolean enableMulticast)
	{
		UDPTransportShared t = new UDPTransportShared();
		t.init(this, enableMulticast);
		return t;
	}
	
	// binds the address, sharing one underlying transport between all transports on the same address
	public void bind(UDPTransportShared transport, InetSocketAddress address, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		// Finds or creates the SharedPort under lock and registers the caller, then, outside the
		// lock, calls the handler's sessionOpened with the SharedPort itself as the session, so
		// the handler's writes go through SharedPort.write to the one underlying transport.
		SharedPort sharedPort = null;
		
		synchronized (lock)
		{
			// Later callers for a known address reuse its transport as it is, so their multicast
			// flag and datagramConfig are not consulted.
			sharedPort = sharedPorts.get(address);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();

				// create the underlying transport: multicast or unicast (MINA)
				try
				{
					if (transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					
					sharedPort.transport.copyContext(transport);

					// The SharedPort is passed as the handler, so it receives the new transport's
					// datagrams and session callbacks. A null result or an exception returns
					// before anything is put in the map and before the caller's handler is added
					// or notified.
					if (sharedPort.transport.bind(datagramConfig, sharedPort, address.getHostName(), address.getPort(), null, -1, 1) == null)
						return;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.valueOf(39 - 20, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.valueOf(20 - 7, "") + address.toString() + Base64.insert("", 45 + 51) + e.toString());
					return;
				}
				sharedPorts.put(address, sharedPort);	
			}

			// add to collection of sessions using this bound transport port
			sharedPort.addHandler(transport, handler, executor);	
		}
		
		// notify the handler
		handler.sessionOpened(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.insert("", 25 * 35) + transport.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.valueOf(890 / 204, "") + address.toString());
	}
	
	// unbinds the address, releasing the underlying transport when its last user is gone
	public void unbind(UDPTransportShared transport, InetSocketAddress address)
	{
		// holder stays null when the address is unknown or this transport was never registered
		// there, and then no sessionClosed is sent; the info log is written either way.
		SharedHandler holder = null;
		SharedPort sharedPort = null;
		
		synchronized (lock)
		{
			sharedPort = sharedPorts.get(address);
			if (sharedPort != null)
			{
				// remove from collection of sessions using this bound transport port
				holder = sharedPort.removeHandler(transport);
				
				// if last holder, release binding
				if (sharedPort.isEmpty())
				{
					// The entry leaves the map before the transport is unbound, so even if unbind
					// throws, the next bind of this address creates a fresh transport.
					sharedPorts.remove(address);
					
					try
					{
						sharedPort.transport.unbind(address);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.valueOf(611 / 184, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.insert("", 5 * 3) + address.toString() + Base64.insert("", 87 + 22) + e.toString());
					}				
				}			
			}
		}
		
		if (holder != null)
		{
			// notify the handler
			holder.handler.sessionClosed(sharedPort);
		}
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.insert("", 3 * 55) + transport.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.valueOf(29 * 37, "") + address.toString());
	}

	// a handler sharing a port, with its own runner that passes messages on through its executor
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		/**
		 * Carries the executor given at bind; handleMessage passes each incoming datagram for this
		 * handler through it.
		 */
		UDPRunner runner;
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.transport = transport;
			this.handler = handler;
			
			this.runner = new UDPRunner();
			this.runner.setExecutor(executor);
		}
	}

	/**
	 * Serves both ways: as the handler bound to the underlying transport, and as the session
	 * handed to every handler sharing the port.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write array that handleMessage reads without locking; it is rebuilt under
		 * handlersLock after each add or remove, so delivery never iterates the map while it
		 * changes.
		 */
		private AtomicReference<SharedHandler[]> handlersSnapshot = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);	
		private Object handlersLock = new Object();
		/**
		 * Set by the underlying transport's sessionOpened and cleared only when that same session
		 * closes, so a late close of an older session does not wipe a newer one.
		 */
		private IUDPTransportSession transportSession = null;

		public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
		{	
			IUDPTransportSession session = null;
			synchronized (handlersLock)
			{
				session = transportSession;
			}
			// Writes made before the transport session opens, or after it closes, are dropped
			// without error.
			if (session != null)
				session.write(data, offset, length, remoteAddress);
		}

		public void sessionOpened(IUDPTransportSession session)
		{
			synchronized (handlersLock)
			{
				transportSession = session;
			}
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			synchronized (handlersLock)
			{
				if (transportSession == session)
					transportSession = null;
			}
		}

		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			// The snapshot can lag one add or remove behind, so a handler removed a moment ago may
			// still receive this message.
			SharedHandler holders[] = handlersSnapshot.get();
			
			if (holders != null)
			{
				for (int i = 0; i < holders.length; i++)
					holders[i].runner.handleMessage(remoteAddress, holders[i].handler, message);
			}	
		}

		private final void refreshSnapshot() // called while holding handlersLock
		{
			SharedHandler[] holders = handlers.values().toArray(new SharedHandler[0]);
			handlersSnapshot.set(holders);
		}

		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized (handlersLock)
			{
				SharedHandler _handler = new SharedHandler(transport, handler, executor);
				// Keyed by transport, so binding the same transport twice on one address replaces
				// its earlier handler instead of adding a second one.
				handlers.put(transport, _handler);
				refreshSnapshot();
			}			
		}

		public boolean isEmpty()
		{
			synchronized (handlersLock)
			{
				return handlers.isEmpty();
			}
		}

		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler handler = null;
			
			synchronized (handlersLock)
			{
				// Returns null when the transport was not registered; the snapshot is rebuilt
				// anyway.
				handler = handlers.remove(transport);
				refreshSnapshot();
			}
			
			return handler;
		}

		
	}
}
