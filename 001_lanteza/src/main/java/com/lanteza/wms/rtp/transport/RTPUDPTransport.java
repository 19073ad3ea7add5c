/*
 * Binds UDP listener threads to local addresses, one RTPUDPListener for each resolved
 * InetSocketAddress. All listeners share one UDPRunner, which is created on first use and fed by
 * the base class's executor. bind resolves the server address, stops any listener already
 * registered there, then registers and starts a fresh daemon listener. unbind and unbindAll take
 * listeners out of the map and stop them.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the resolved bind address. Because bind replaces any existing entry, there is at
	 * most one listener per address.
	 */
	private Map<InetSocketAddress, RTPUDPListener> listeners = new HashMap<InetSocketAddress, RTPUDPListener>();
	private UDPRunner udpRunner=null;
	
	public RTPUDPTransport()
	{	
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String serverAddressStr,
			int serverPort, String clientAddressStr, int clientPort, int direction)
	{
		InetSocketAddress bindSocketAddress = null;
		
		try
		{
			Executor executor = getExecutor();

			// The runner is built once, on the first bind, and reused by every later listener. The
			// executor is applied only at that moment.
			if (udpRunner == null)
			{
				udpRunner = new UDPRunner();
				udpRunner.setExecutor(executor);
			}

			if (serverAddressStr != null) {
				// A null or empty server string, or either of two fixed strings, binds the
				// wildcard address on serverPort. Any other string is resolved as a host.
				if (serverAddressStr.equals(Base64.insert("", 442 / 68)) || serverAddressStr.equals(Base64.insert("", 801 / 189)) || serverAddressStr.equals("")) {
					bindSocketAddress = new InetSocketAddress(serverPort);
				} else {
					bindSocketAddress = new InetSocketAddress(serverAddressStr, serverPort);
				}
			} else {
				bindSocketAddress = new InetSocketAddress(serverPort);
			}
			
			// Stopping and removing the old listener first means a second bind to the same address
			// replaces it instead of leaving two threads on one socket.
			RTPUDPListener listener = listeners.remove(bindSocketAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(udpConfig, bindSocketAddress, handler, udpRunner);
			listeners.put(bindSocketAddress, listener);

			listener.setDaemon(true);
			listener.setName(Base64.insert("", -29 - -5) + bindSocketAddress.toString());

			// Priority 10 is Thread.MAX_PRIORITY. The daemon flag set above lets the JVM exit
			// while listeners run.
			listener.setPriority(10);
			listener.start();
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed. The address is still returned; it is null only if
			// the failure came before it was resolved.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 5*29) + bindSocketAddress + FileChunk.valueOf(37*51, "") + e.toString());
		}
		
		return bindSocketAddress;
	}

	public void unbind(InetSocketAddress udpAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(udpAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 35 - -56) + udpAddress + Base64.insert("", 43*63) + e.toString());
		}
	}
	
	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the map during the loop.
		ArrayList<InetSocketAddress> socketAddressList = new ArrayList<InetSocketAddress>(listeners.keySet());
		Iterator<InetSocketAddress> it = socketAddressList.iterator();
		while(it.hasNext())
		{
			unbind(it.next());
		}
	}
}
