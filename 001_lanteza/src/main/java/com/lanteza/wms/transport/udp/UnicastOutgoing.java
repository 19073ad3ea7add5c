/*
 * connect picks a connector, creating connectors lazily up to the fixed count given to init. It
 * opens a session to the address with its own executor filter, waits for the connect, and records
 * the connection with a per-connector count. disconnect undoes the bookkeeping under the lock,
 * then unbinds the handler and closes the session outside it. init must run first: it sizes both
 * arrays and takes the executor from the vhost's transport thread pool.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Outgoing unicast datagram connections spread over a fixed number of MINA connectors (the counterpart of UnicastIncoming)
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	private DatagramConnector[] connectors = null;
	/**
	 * Open connections per connector, at the same index as connectors; this count decides which
	 * connector is least loaded.
	 */
	private int[] counts = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;

	public void init(int connectionsPerThread, IVHost vhost)
	{
		connectors = new DatagramConnector[connectionsPerThread];
		counts = new int[connectionsPerThread];
		executor = vhost.getTransportThreadPool().getExecutor();
	}

	private final int findConnectorIndex()
	{
		// Empty slots are filled first, in order. Once all exist, the connector with the fewest
		// connections wins, with ties going to the lowest index.
		int n = 0;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new DatagramConnector(executor);
				return i;
			}
			if (counts[i] < counts[n])
				n = i;
		}
		return n;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handlerCallback, String address, int port)
	{
		UnicastOutgoingConnection ret = null;
		try
		{
			synchronized (lock)
			{
				int connectorIndex = findConnectorIndex();
				InetSocketAddress remoteAddress = new InetSocketAddress(address, port);

				DatagramConnectorConfig config = new DatagramConnectorConfig();
				// Under MINA's manual thread model no executor is added by default, so the only
				// one in the chain is the vhost-pool executor added next.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast("executor", new ExecutorFilter(executor));
				IoSessionConfig sessionConfig = config.getSessionConfig();
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handlerCallback, null, null);
				ConnectFuture connectFuture = connectors[connectorIndex].connect(remoteAddress, handlerAdapter, config);
				// Blocks until the connect finishes, while still holding the lock.
				connectFuture.join();

				ret = new UnicastOutgoingConnection(this, connectors[connectorIndex], connectorIndex, handlerAdapter, connectFuture);
				connections.add(ret);
				counts[connectorIndex]++;
			}
		}
		catch (Exception e)
		{
			// Any failure returns null, including init never having run or the arrays having been
			// sized to zero.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + e.toString());
		}
		return ret;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection conn = null;
		synchronized (lock)
		{
			// Only a connection still in the list is counted down, so a second disconnect does
			// nothing.
			if (connection instanceof UnicastOutgoingConnection && connections.remove(connection))
			{
				conn = (UnicastOutgoingConnection)connection;
				counts[conn.connectorIndex]--;
			}
		}

		if (conn != null)
		{
			conn.handlerAdapter.unbind();
			// The session is closed only when the connect had succeeded.
			IoSession session = conn.connectFuture.isConnected() ? conn.connectFuture.getSession() : null;
			if (session != null)
				session.close();
		}
	}
}
