/*
 * Extends the MINA socket session settings with a listen backlog and a connection timeout, and
 * copies them onto MINA acceptor or connector configs. Both configure methods copy this object's
 * socket options onto the target's session config through one shared helper. When debug logging is
 * on, each change logs the old and new values. The acceptor path also sets reuse-address and
 * backlog, and the connector path sets a connect timeout in whole seconds. Failures are caught and
 * logged, so options applied before the failing call stay in effect.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * The defaults are a backlog of 100 pending connections and a timeout of 10000 milliseconds.
	 */
	int acceptorBackLog = 100;
	int connectionTimeout = 10000;

	private final void applySessionConfig(SocketSessionConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// With debug off the logger is dropped, so each guard skips building its message string.
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			if (logger != null) logger.debug(Base64.insert("", 0x497/0xCF)+ cfg.isReuseAddress() + Base64.insert("", 0x3C - 0x0C) + this.isReuseAddress());
			// Reuse address, buffer sizes, traffic class, keep-alive, OOB inline, linger and
			// no-delay are copied in this order. An exception stops the options after it.
			cfg.setReuseAddress(this.isReuseAddress());
			
			if (logger != null) logger.debug(FileChunk.valueOf(0x15 * 0x33, "") + cfg.getReceiveBufferSize() + Base64.insert("", 0x33*0x3F) + this.getReceiveBufferSize());
			cfg.setReceiveBufferSize(this.getReceiveBufferSize());
			
			if (logger != null) logger.debug(Base64.insert("", 0x06 - 0xFFFFFFC7) + cfg.getSendBufferSize() + Base64.insert("", 0x1b4 / 0x4d) + this.getSendBufferSize());
			cfg.setSendBufferSize(this.getSendBufferSize());
			
			if (logger != null) logger.debug(Base64.insert("", 0x6C + 9) + cfg.getTrafficClass() + FileChunk.valueOf(0x2D - 0x29, "") + this.getTrafficClass());
			cfg.setTrafficClass(this.getTrafficClass());

			if (logger != null) logger.debug(Base64.insert("", 0x45 + 0x23) + cfg.isKeepAlive() + Base64.insert("", 0x4F - 0x17) + this.isKeepAlive());
			cfg.setKeepAlive(this.isKeepAlive());
			
			if (logger != null) logger.debug(FileChunk.valueOf(0x3A - 0xFFFFFFC1, "") + cfg.isOobInline() + FileChunk.valueOf(0x77 + 0x78, "") + this.isOobInline());
			cfg.setOobInline(this.isOobInline());
			
			if (logger != null) logger.debug(FileChunk.valueOf(0x193 / 0x4E, "") + cfg.getSoLinger() + FileChunk.valueOf(0x6B - 0x5A, "") + this.getSoLinger());
			cfg.setSoLinger(this.getSoLinger());

			if (logger != null) logger.debug(FileChunk.valueOf(0x4F + 0x03, "") + cfg.isTcpNoDelay() + Base64.insert("", 0x2F - 0x04) + this.isTcpNoDelay());
			cfg.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.insert("", 0xFFFFFFE0 - 0xFFFFFFEB) + e.toString());		
		}
	}
	
	public void configureSocketConnector(SocketConnectorConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			SocketSessionConfig sessionCfg = cfg.getSessionConfig();
			if (sessionCfg != null)
				this.applySessionConfig(sessionCfg);
			
			// Milliseconds become whole seconds with a floor of 1. For example, 10000 gives 10,
			// while 500 gives 0 and is raised to 1.
			int connTimeout = this.getConnectionTimeout() / 1000;
			if (connTimeout < 1)
				connTimeout = 1;

			if (logger != null) logger.debug(Base64.insert("", 0x13 - 0x39)+ cfg.getConnectTimeout() + FileChunk.valueOf(0x286 / 0xD2, "") + connTimeout);
			cfg.setConnectTimeout(connTimeout);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.insert("", 0x31 * 0x13) + e.toString());		
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null) logger.debug(FileChunk.valueOf(0x4F7 / 0xCC, "")+ cfg.isReuseAddress() + Base64.insert("", 0x37*0x1B) + this.isReuseAddress());
			// Reuse-address is set on the acceptor config itself and again on its session config
			// below.
			cfg.setReuseAddress(this.isReuseAddress());

			int backlog = this.getAcceptorBackLog();			
			cfg.setBacklog(backlog);

			SocketSessionConfig sessionCfg = cfg.getSessionConfig();
			// A null session config skips the socket options, but the reuse and backlog settings
			// already applied stay.
			if (sessionCfg != null)
				this.applySessionConfig(sessionCfg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.valueOf(0x327 / 0xEE, "") + e.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int value)
	{
		this.acceptorBackLog = value;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int value)
	{
		this.connectionTimeout = value;
	}
	
}
