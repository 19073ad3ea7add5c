/*
 * Binds incoming unicast UDP ports through MINA, spreading them over a fixed array of
 * DatagramAcceptors and counting the connections on each. init sizes that array from its first
 * argument and takes the vhost transport executor, and must run before bind. bind picks an
 * acceptor, binds the address with a fallback to the wildcard address, and returns a
 * UnicastIncomingConnection that records the acceptor index; unbind uses that index to lower the
 * count again. The counters, the connection list and the acceptor slots change only under lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Per-acceptor load below which an acceptor keeps taking new connections before later slots
	 * are looked at.
	 */
	public static int MINCONNECTIONS = 20; 

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
		
	}
	
	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{
	}
	
	public void init(int connectionsPerThread, IVHost vhost)
	{
		this.maxConnectors = connectionsPerThread;
		connectorHolders = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		executor = vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Takes the first empty slot, creating its acceptor there, or the first acceptor under
	 * MINCONNECTIONS; if every slot holds at least that many, the least loaded one. Example:
	 * counts 25, 21, 30 give index 1. With a zero-length array the loop never runs and 0 comes
	 * back, so the caller's array access throws, which bind's outer catch logs before returning
	 * null.
	 */
	private final int findConnectorIndex()
	{
		int n = 0;
		int min = Integer.MAX_VALUE;		
		
		for (int i = 0; i < connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				n= i;
				break;			
			}
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				n = i;
				break;
			}
			else if (connectorHolders[i].count < min)
			{
				min = connectorHolders[i].count;
				n = i;				
			}
		}

		return n;
	}
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handlerCallback, String address, int port)
	{
		UnicastIncomingConnection ret = null;
		
		try
		{
			synchronized (lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder holder = connectorHolders[connectorIndex];
				boolean bound = false;
				String bindErrorMessage = FileChunk.valueOf(43 * 11, "");
				InetSocketAddress saddress = null;
				
				RTPUDPHandler handlerAdapter = null;
				
				if (address == null)
					saddress = new InetSocketAddress(port);
				else
					saddress = new InetSocketAddress(address, port);
				
				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
 				// MANUAL adds no thread model of its own, so the ExecutorFilter alone decides that
 				// session events run on the vhost transport executor.
 				config.setThreadModel(ThreadModel.MANUAL);
		        config.getFilterChain().addLast(FileChunk.valueOf(61 * 9, ""), new ExecutorFilter(executor));
		        
		        IoSessionConfig sessionConfig = config.getSessionConfig();
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				handlerAdapter = new RTPUDPHandler(handlerCallback, saddress, null);
				
				// try with address
				try
				{
					holder.acceptor.bind(saddress, handlerAdapter, config);
					bound = true; 						
				}
				catch (Exception e)
				{
					bindErrorMessage = e.toString();
				}
				
				// try wildcard
				if (bound == false && saddress.getAddress() != null) // if not already binding to wildcard
				{
					saddress = new InetSocketAddress(saddress.getPort());
					handlerAdapter = new RTPUDPHandler(handlerCallback, saddress, null);
					
					try
					{
						holder.acceptor.bind(saddress, handlerAdapter, config);
						bound = true; 						
					}
					catch (Exception e)
					{
						bindErrorMessage = e.toString();
					}
				}

				if (bound)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 71 + 54) + saddress.toString());	
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.valueOf(-35 + 57, "") + saddress.toString() + FileChunk.valueOf(63 + 115, "") + bindErrorMessage);
				}

				// The connection is created, listed and counted whether or not either bind attempt
				// succeeded.
				ret = new UnicastIncomingConnection(this, holder.acceptor, connectorIndex, handlerAdapter);
				connections.add(ret);
				holder.count++;
				connectionCount++;
			}       			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.valueOf(23 * 45, "") + e.toString());
			e.printStackTrace();
		}

		return ret;
	}
	
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection sessionHolder = null;
		
		try
		{
			synchronized (lock)
			{
				// Connections not made by this object, or already unbound, are ignored, so calling
				// unbind twice does nothing the second time.
				if (connection instanceof UnicastIncomingConnection && connections.contains(connection)){

					sessionHolder = (UnicastIncomingConnection)connection;
					int connectorIndex = sessionHolder.connectorIndex;
					connectorHolders[connectorIndex].count--;
					connectionCount--;
					connections.remove(sessionHolder);
				}
			}

			if (sessionHolder != null)
			{
				// Unbinding runs after the counts drop and outside the shared lock, holding only
				// this connection's monitor, so other binds and unbinds are not held up meanwhile.
				synchronized (sessionHolder)
				{
					sessionHolder.handlerAdapter.unbind();
					sessionHolder.acceptor.unbind(sessionHolder.getAddress());					
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.valueOf(5 * 15, "") + e.toString());			
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionCount;
		}
	}
	
}
