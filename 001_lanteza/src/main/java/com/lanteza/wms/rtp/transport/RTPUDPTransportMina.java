/*
 * Binds UDP endpoints through Apache MINA. Direction 2 opens an outgoing connector session; any
 * other direction binds an acceptor on a local address. Connectors and acceptors are taken
 * round-robin from the transport manager in rtpContext. bind first reserves the address through
 * the base class under getSocketLock, then builds a MINA config whose filter chain hands events to
 * the executor, and records an AcceptorHolder keyed by the requested address. unbind and unbindAll
 * remove holders, release the reservation, unbind any MINA acceptor and close the handler's active
 * sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address the caller asked for, which can differ from the address actually bound
	 * after the wildcard fallback. Writes synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptors = new HashMap<InetSocketAddress, AcceptorHolder>();

	/**
	 * Tests whether a local address can be bound by opening a DatagramSocket on it and closing it
	 * at once. Any exception counts as unavailable.
	 */
	private final boolean isAddressAvailable(InetSocketAddress bindSocketAddress)
	{
		boolean available = false;
		DatagramSocket skt = null;
		try 
		{ 
			skt = new DatagramSocket(bindSocketAddress);
			available = true;
		}
		catch (Exception e) 
		{
		}
		
		// Closing sits in its own try so that a failed close cannot change the result already
		// decided above.
		try
		{
			if (skt != null)
				skt.close();
			skt = null;
		} catch(Exception e) {}
		
		return available;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String serverAddressStr,
			int serverPort, String clientAddressStr, int clientPort, int direction)
	{
		InetSocketAddress bindSocketAddress = serverAddressStr == null ? new InetSocketAddress(serverPort) : new InetSocketAddress(serverAddressStr, serverPort);

		boolean addressAcquired = false;
		// The requested address is kept as both map key and return value, so callers unbind with
		// what they passed in even after a fallback.
		InetSocketAddress origSocketAddress = bindSocketAddress;

		synchronized(getSocketLock())
		{
			// When the base class reports the address already reserved, bind logs a warning and
			// returns null without creating any MINA endpoint.
			if (!acquireSocketAddress(bindSocketAddress))
			{
				addressAcquired = false;
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.valueOf(5*35, "") + loggingContextStr + Base64.insert("", 78+121) + bindSocketAddress.toString());
			}
			else
			{
				// fall back to the wildcard address if the given address cannot be bound
				if (serverAddressStr != null)
				{
					// This probe runs only for an explicit host. If a test socket cannot bind
					// there, the same port on the wildcard address is used instead; for example, a
					// host that is not local leads to binding on all interfaces.
					if (!isAddressAvailable(bindSocketAddress))
					{
						bindSocketAddress = new InetSocketAddress(serverPort);
					}
				}
				
				addressAcquired = true;
			}
		}
		if (addressAcquired == false)
			return null;
		
		Executor executor = getExecutor();		

		boolean success = false;
		String failureStr = null;

		try
		{
			if (direction == 2)
			{
				InetSocketAddress remoteSocketAddress = null;
				// With clientPort 0 or below, the remote address stays null and is passed to
				// connect as null.
				if (clientPort > 0)
					remoteSocketAddress = clientAddressStr == null ? new InetSocketAddress(clientPort) : new InetSocketAddress(clientAddressStr, clientPort);

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();

				// With ThreadModel.MANUAL, MINA adds no thread pool of its own, so the
				// ExecutorFilter is what moves session events onto the executor.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(Base64.insert("", 650 / 97), new ExecutorFilter(executor));
				// The recycler comes from the connector chosen above, so sessions from this bind
				// are kept with that connector's other sessions.
				connectorConfig.setSessionRecycler(connector.getRecycler());

				IoSessionConfig udpSessionConfig = connectorConfig.getSessionConfig();
				// udpConfig is optional and is applied only when MINA's session config is the
				// datagram type.
				if (udpConfig != null && udpSessionConfig instanceof DatagramSessionConfig)
					udpConfig.configureSessionConfig((DatagramSessionConfig) udpSessionConfig);

				RTPUDPHandler mpegUDPServerHandler = new RTPUDPHandler(handler, bindSocketAddress, rtpContext);

				DatagramConnector minaConnector = connector.getConnector();
				
				// A fixed message is preset here and replaced with the exception text if connect
				// throws.
				failureStr = FileChunk.valueOf(63 * 21, "");
				try
				{
					minaConnector.connect(remoteSocketAddress, bindSocketAddress, mpegUDPServerHandler, connectorConfig);
					success = true;
				} catch (Exception e) {
					failureStr = e.toString();
				}

				if (success == true)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", -35 - 62) + loggingContextStr + Base64.insert("", 295 / 43) + bindSocketAddress.toString() + FileChunk.valueOf(-21 - 61, "")
							+ (remoteSocketAddress == null ? FileChunk.valueOf(94 - 48, "") : remoteSocketAddress.toString()));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", 335/71) + loggingContextStr + FileChunk.valueOf(-18 + 59, "") + bindSocketAddress.toString() + FileChunk.valueOf(830 / 240, "") + failureStr);
				}

				// success is forced true even when connect failed. The holder is still registered
				// and the address stays reserved; the failure is only logged.
				success = true;

				// Connector-side holders have no acceptor, so teardown only unbinds the handler
				// and closes its sessions.
				AcceptorHolder acceptorHolder = new AcceptorHolder(mpegUDPServerHandler, null, direction, bindSocketAddress);
				synchronized (acceptors)
				{
					acceptors.put(origSocketAddress, acceptorHolder);
				}
			}
			else
			{
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.insert("", 566 / 161), new ExecutorFilter(executor));
				// Unbinding the acceptor does not close its sessions by itself; unbind and
				// unbindAll close the handler's active sessions explicitly.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(acceptor.getRecycler());

				IoSessionConfig udpSessionConfig = acceptorConfig.getSessionConfig();
				if (udpConfig != null && udpSessionConfig instanceof DatagramSessionConfig)
					udpConfig.configureSessionConfig((DatagramSessionConfig) udpSessionConfig);

				RTPUDPHandler mpegUDPServerHandler = new RTPUDPHandler(handler, bindSocketAddress, rtpContext);

				DatagramAcceptor minaAcceptor = acceptor.getAcceptor();

				failureStr = Base64.insert("", 59 * 21);
				try
				{
					minaAcceptor.bind(bindSocketAddress, mpegUDPServerHandler, acceptorConfig);
					success = true;
				} catch (Exception e) {
					failureStr = e.toString();
				}
				if (success == true)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(9+39, "") + loggingContextStr + Base64.insert("", 60 - -37) + bindSocketAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", 17*27) + loggingContextStr + FileChunk.valueOf(19 - -54, "") + bindSocketAddress.toString() + FileChunk.valueOf(-57 - -56, "") + failureStr);
				}

				// As on the connector path, a failed acceptor bind still registers the holder and
				// keeps the address reserved.
				success = true;
				AcceptorHolder acceptorHolder = new AcceptorHolder(mpegUDPServerHandler, minaAcceptor, direction, bindSocketAddress);
				synchronized (acceptors)
				{
					acceptors.put(origSocketAddress, acceptorHolder);
				}
			}
		}
		catch (Exception e)
		{
			// Only exceptions from building the config, handler or endpoint reach here. They leave
			// success false, so the reservation is released below.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.valueOf(31+63, "") + loggingContextStr + FileChunk.valueOf(49*63, "") + e.toString());
			e.printStackTrace();
		}
		
		// Even when the reservation is released, the requested address is still returned, so a
		// non-null result does not prove a socket is bound.
		if (success == false && origSocketAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", -13 - -25) + loggingContextStr + FileChunk.valueOf(37*35, "") + origSocketAddress.toString());
			releaseSocketAddress(origSocketAddress);
		}
		
		return origSocketAddress;
	}

	public void unbindAll()
	{
		AcceptorHolder acceptorHolder = null;
		try
		{
			// The map is copied and cleared under its lock, and teardown runs outside it, so new
			// binds and lookups are not held up by socket work.
			Map<InetSocketAddress, AcceptorHolder> tmpAcceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
			
			synchronized (acceptors)
			{
				tmpAcceptors.putAll(acceptors);
				acceptors.clear();
			}
			
			Iterator<InetSocketAddress> it=tmpAcceptors.keySet().iterator();
			while(it.hasNext())
			{
				InetSocketAddress address = it.next();
				acceptorHolder = tmpAcceptors.get(address);
				if (acceptorHolder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 25*35) + loggingContextStr + Base64.insert("", 555/153) + address.toString());
					
					// The reservation is released before the socket is unbound. Teardown errors
					// for one holder are ignored so the remaining holders are still processed.
					releaseSocketAddress(address);
					
					try
					{
						if (acceptorHolder.acceptor != null)
							acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
						acceptorHolder.handlerAdapter.unbind();
						
						List<IoSession> sessions = acceptorHolder.handlerAdapter.getActiveSessions();
						for(IoSession session : sessions)
						{
							session.close();
						}
					}
					catch (Exception e)
					{
					}
				}
			}						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 439/99) + loggingContextStr + Base64.insert("", 1071/182) + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns 0 for an address with no holder. Look up with the address originally passed to bind,
	 * not the fallback address.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		long count = 0;
		AcceptorHolder acceptor = acceptors.get(address);
		if (acceptor != null)
			count = acceptor.handlerAdapter.getReceivedPacketCount();
		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long count = 0;
		AcceptorHolder acceptor = acceptors.get(address);
		if (acceptor != null)
			count = acceptor.handlerAdapter.getSentPacketCount();
		return count;
	}

	public void unbind(InetSocketAddress bindSocketAddress)
	{
		AcceptorHolder acceptorHolder = null;
		synchronized (acceptors)
		{
			// The holder is taken out under the lock before teardown, so a concurrent unbind of
			// the same address finds nothing and does no second release.
			acceptorHolder = acceptors.remove(bindSocketAddress);
		}
		
		try
		{
			if (acceptorHolder != null)
			{
				long r = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long s = acceptorHolder.handlerAdapter.getSentPacketCount();
				// Logs the sent and received totals before the handler is shut down.
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(573/187, "") + loggingContextStr + FileChunk.valueOf(908/157, "") + bindSocketAddress.toString() + FileChunk.valueOf(120-34, "") + s + FileChunk.valueOf(53 - -10, "") + r);
				
				releaseSocketAddress(bindSocketAddress);

				try
				{
					if (acceptorHolder.acceptor != null)
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
					
					acceptorHolder.handlerAdapter.unbind();
					
					List<IoSession> sessions = acceptorHolder.handlerAdapter.getActiveSessions();
					for(IoSession session : sessions)
					{
						session.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.valueOf(17*31, "") + loggingContextStr + Base64.insert("", 31*27) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds everything bind needs for teardown. acceptor is null for connector sessions.
	 * bindAddress is the address actually bound, after any wildcard fallback, and is what gets
	 * passed to acceptor.unbind.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			super();
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
		
	}
}
