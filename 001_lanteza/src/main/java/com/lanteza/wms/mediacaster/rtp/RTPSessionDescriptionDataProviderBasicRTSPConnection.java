/*
 * Shares one MINA `SocketConnector` and config across RTSP providers through a lazily created
 * singleton. `connect` opens a TCP connection to the given host and port, optionally bound to a
 * local address, blocks until the connect completes and returns the session. It returns null when
 * the connect fails with `RuntimeIOException`. Keep-alive and address reuse are set in the
 * constructor and copied into the connector config when the connector is first created.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * Created once under `instanceLock` by `getInstance`.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();

			return instance;
		}
	}

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	
	/**
	 * Creates the connector and its config together on first use, so `connectorConfig` is non-null
	 * whenever this returns.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter wowzaMediaPlayClient, String destAddress, int destPort, int socketConnectTimeout, String bindAddressLocal)
	{
		IoSession destSession = null;
  		try
		{
  			SocketConnector connector = getConnector();
  			// The timeout is written into the shared config before each connect.
  			connectorConfig.setConnectTimeout(socketConnectTimeout);
			
			Object oid = null;
			if (bindAddressLocal != null)
			{
				// Local port 0 lets the operating system choose an ephemeral port on the given
				// local address.
				ConnectFuture connectFuture = connector.connect(new InetSocketAddress(destAddress, destPort), new InetSocketAddress(bindAddressLocal, 0), wowzaMediaPlayClient, connectorConfig);
				// `join` blocks until the attempt finishes; `getSession` throws
				// `RuntimeIOException` if it failed, which is logged below.
				connectFuture.join();
				destSession = connectFuture.getSession();
			}
			else
			{
				ConnectFuture connectFuture = connector.connect(new InetSocketAddress(destAddress, destPort), wowzaMediaPlayClient, connectorConfig);
				connectFuture.join();
				destSession = connectFuture.getSession();
			}
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(FileChunk.valueOf(594 / 156, "") + destAddress + "" + destPort + FileChunk.valueOf(65 + 59, "") + e.toString());
		}
		
  		// Null when the connection failed.
  		return destSession;
	}
}
