/*
 * Opens outgoing TCP sessions for a virtual host through Apache MINA. The first connect lazily
 * builds one SocketConnector from the vhost's processor count and thread pool. It fills a shared
 * config from the vhost's host and port settings and adds an RTMP codec filter, and later connects
 * reuse both. connect blocks until the attempt completes and returns the session, or logs a
 * warning and returns null when MINA reports an I/O failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection {
  private VHost vhost = null;
  private SocketConnector connector = null;
  private SocketConnectorConfig connectorConfig = null;

  /**
   * Guards the lazy creation, so threads that connect at the same time build only one connector
   * and one config.
   */
  private Object lock = new Object();

  public NetConnectionConnection(VHost vhost) {
    this.vhost = vhost;
  }

  private final SocketConnector getConnector() {
    synchronized (lock) {
      if (connector == null) {
        connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
        connectorConfig = new SocketConnectorConfig();
        vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
        connectorConfig.getFilterChain().addLast(Base64.insert("",  47 * 31), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
      }
    }
    return connector;
  }

  public IoSession connect(INetConnection netConnection, String host, int port, int connectTimeout) {
    // A null handler makes the five-argument overload wrap netConnection in a
    // NetConnectionSessionHandler.
    return connect(netConnection, host, port, connectTimeout, null);
  }

  public IoSession connect(INetConnection netConnection, String host, int port, int connectTimeout, IoHandlerAdapter ioHandler) {
    SocketConnector connector = getConnector();

    IoSession session = null;
    try {
      if (ioHandler == null)
        ioHandler = new NetConnectionSessionHandler(netConnection);

      // The timeout comes in milliseconds but is set in whole seconds. Integer division truncates,
      // so 2500 becomes 2, and anything under 1000 becomes 0, which is then raised to 1.
      connectTimeout = connectTimeout / 1000;
      if (connectTimeout == 0)
        connectTimeout = 1;

      connectorConfig.setConnectTimeout(connectTimeout);

      // Connect to the given host and port
      ConnectFuture future = connector.connect(new InetSocketAddress(host, port), ioHandler, connectorConfig);

      // Wait for the TCP connection to be established
      future.join();

      // getSession throws RuntimeIOException when the attempt failed, and the catch below turns
      // that into a null return.
      session = future.getSession();
    } catch (RuntimeIOException e) {
      WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.insert("", -15 - -13) + host + "" + port + FileChunk.valueOf(9 * 27, "") + e.toString());
    }

    return session;
  }

}
