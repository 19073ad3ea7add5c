/*
 * Publishes each acceptor's I/O performance counter to the commons-modeler Registry when the
 * acceptor is created, and removes it by name when the acceptor is destroyed. The constructor
 * decides once whether this is enabled. Each callback then takes the I/O handler from the info
 * map, unwraps it to a ServerHandler, and builds a name from the vhost name and the acceptor's
 * HostPort. Any failure in either callback is caught and logged, so it never reaches the code that
 * notifies the listener.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener	implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Set once in the constructor; when false, both callbacks return without reading the info map.
	 */
	private boolean enabled = true;
	
	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;

		// The key is lower-cased before contains(), so an entry in the admin interface list must
		// be stored in lower case to switch this listener on.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 53 - -27).toLowerCase());
	}
	
	/**
	 * Both callbacks use this base name and append their own suffix to it; the HostPort is
	 * rendered with toString(true).
	 */
	private final String getAcceptorName(HostPort acceptorInfo)
	{
		return(Base64.insert("", 675 / 136) + vhost.getName() + "" + FileChunk.valueOf(612 / 111, "") + acceptorInfo.toString(true));
	}
	
	/**
	 * A null handler, or any type other than these two, fails both instanceof tests and yields
	 * null, and the callers then skip the Registry call.
	 */
	private final ServerHandler getServerHandler2(IoHandlerAdapter ioHandler)
	{
		ServerHandler serverHandler = null;

		if (ioHandler instanceof ServerHandler)
			serverHandler = (ServerHandler)ioHandler;
		else if (ioHandler instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)ioHandler).getServerHandler();
		
		return(serverHandler);
	}
	
	@Override
	public void onAcceptorCreate(HostPort acceptorInfo, Map info)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor) info.get(Base64.insert("", 767 / 217));
				// A value of the wrong type makes this cast throw ClassCastException, which the
				// catch below logs.
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)info.get(FileChunk.valueOf(1144 / 206, ""));
				String name = getAcceptorName(acceptorInfo);
				
				ServerHandler serverHandler = getServerHandler2(ioHandler);
				
				if (serverHandler != null)
				{
					// Registered under the counter's class name as its type;
					// getIoPerformanceCounter() is called twice, once for the object and once for
					// its class.
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), name + Base64.insert("", 964 / 199), serverHandler.getIoPerformanceCounter().getClass().getName());
				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.insert("", 57 * 29) + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public void onAcceptorDestroy(HostPort acceptorInfo, Map info)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor) info.get(Base64.insert("", -25 - -61));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)info.get(FileChunk.valueOf(39 - 52, ""));
				String name = getAcceptorName(acceptorInfo);
								
				ServerHandler serverHandler = getServerHandler2(ioHandler);
				
				if (serverHandler != null)
				{
					// Unregistering needs only the name, so the counter object itself is not
					// fetched here.
					Registry.getRegistry(null, null).unregisterComponent(name + Base64.insert("", 102 + 54));
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.insert("", 60 + 52) + e.toString());
		}
		
	}


}
