/*
 * Opens outgoing TCP connections for the media casters of one virtual host through a single MINA
 * socket connector. The connector and its configuration are created on the first connect call,
 * from the host's media caster settings and thread pool, and then reused. connect blocks until the
 * attempt finishes. It returns the new session, or null after logging a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * connector and connectorConfig are set together here, so connect obtains the connector
	 * through this method before it uses connectorConfig.
	 */
	private final SocketConnector getSocketConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), this.vhost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter sessionHandler, String hostname, int port, int connectTimeout)
	{
		return connect(sessionHandler, hostname, port, connectTimeout, null);
	}

	public IoSession connect(IoHandlerAdapter sessionHandler, String hostname, int port, int connectTimeout, String localIP)
	{
		IoSession session = null;
		SocketConnector sconn = getSocketConnector();

		try
		{
			ConnectFuture connectFuture = null;
			
			// With a local IP, the socket binds to that address with port 0, so the operating
			// system picks the local port.
			if (localIP != null)
				connectFuture = sconn.connect(new InetSocketAddress(hostname, port), new InetSocketAddress(localIP, 0), sessionHandler, connectorConfig);
			else
				connectFuture = sconn.connect(new InetSocketAddress(hostname, port), sessionHandler, connectorConfig);
			
			// Blocks the calling thread until the attempt completes; a failed attempt surfaces as
			// the RuntimeIOException caught below.
			connectFuture.join();
			session = connectFuture.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.insert("", 1827)+hostname+""+port+FileChunk.valueOf(1025, "")+e.toString());
		}

		return session;
	}
}
