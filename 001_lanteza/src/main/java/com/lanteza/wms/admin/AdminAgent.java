/*
 * Exposes the server's monitoring objects as JMX MBeans through the commons-modeler Registry, and
 * can also serve that MBean server over an RMI JMX connector. Every constructor calls
 * registerMBeans. If a server was given, it registers the server, its aggregate and indexed I/O
 * and connection counters, both thread pools and the AdminServerNotifier singleton, then adds
 * vhost listeners. start() builds the remote connector from a JMXRemoteConfig. shutdown()
 * unregisters the MBeans by name and then stops the connector and the RMI registry. The static
 * getters read one attribute from the shared MBean server and fall back to a default on any error.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	
	private JMXRemoteConfig remoteConfig = null;
	/**
	 * Created in startRemoteServer and unexported in stopRemoteServer; it is set back to null
	 * afterwards, so a second stop skips it.
	 */
	private Registry rmiRegistry = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Left null if connector creation fails; stopRemoteServer stops it only when it is non-null.
	 */
	private JMXConnectorServer connectorServer = null;
	
	private final String getDomainName()
	{
		return(Base64.insert("", 449 / 118));
	}
	
	/**
	 * With no server, registerMBeans registers no MBeans and only adds the vhost listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	/**
	 * The registrations in this class and the static readers all go through the MBean server held
	 * by the modeler Registry from getRegistry(null, null).
	 */
	public static MBeanServer getMBeanServer()
	{
		org.apache.commons.modeler.Registry mr = org.apache.commons.modeler.Registry.getRegistry(null, null);
		MBeanServer MBS_MBeanServer = mr.getMBeanServer();

		return MBS_MBeanServer;
	}
	
	/**
	 * Returns null for a malformed name, a missing MBean or attribute, or any other failure, so a
	 * caller can't tell these apart from an attribute whose value is null.
	 */
	public static Object getMBeanValue(String MBeanName, String MBeanAttribute)
	{
		Object retObj = null;
		try
		{
			ObjectName oName = new ObjectName(MBeanName);
			MBeanServer MBS_MBeanServer = getMBeanServer();
			retObj = MBS_MBeanServer.getAttribute(oName, MBeanAttribute);
		}
		catch (Exception ex)
		{
		}

		return retObj;
	}

	/**
	 * The default is returned for a non-String attribute, because the cast throws inside the try.
	 * An attribute that exists but holds null returns null, not defaultVal.
	 */
	public static String getMBeanValueStr(String MBeanName, String MBeanAttribute, String defaultVal)
	{
		String retObj = defaultVal;
		try
		{
			ObjectName oName = new ObjectName(MBeanName);
			MBeanServer MBS_MBeanServer = getMBeanServer();
			retObj = (String)(MBS_MBeanServer.getAttribute(oName, MBeanAttribute));
		}
		catch (Exception ex)
		{
		}

		return retObj;
	}

	/**
	 * False if getMBeanServer returns null or throws.
	 */
	public static boolean isMBeanServerRunning()
	{ 
		try
		{
			MBeanServer mbeanServer = getMBeanServer();
			if (mbeanServer != null)
				return(true);
			return(false);
		} 
		catch (Exception e) {
			return(false);
		}
	}
	
	/**
	 * A null attribute fails to unbox and an attribute of another type fails the cast; both
	 * exceptions are swallowed. For example, an attribute holding Integer 5 returns defaultVal,
	 * not 5.
	 */
	public static long getMBeanValueLong(String MBeanName, String MBeanAttribute, long defaultVal)
	{
		long retObj = defaultVal;
		try
		{
			ObjectName oName = new ObjectName(MBeanName);
			MBeanServer MBS_MBeanServer = getMBeanServer();
			retObj = (Long)(MBS_MBeanServer.getAttribute(oName, MBeanAttribute));
		}
		catch (Exception ex)
		{
		}

		return retObj;
	}

	/**
	 * Needs an Integer attribute exactly; a Long or a null value gives defaultVal.
	 */
	public static int getMBeanValueInteger(String MBeanName, String MBeanAttribute, int defaultVal)
	{
		int retObj = defaultVal;
		try
		{
			ObjectName oName = new ObjectName(MBeanName);
			MBeanServer MBS_MBeanServer = getMBeanServer();
			retObj = (Integer)(MBS_MBeanServer.getAttribute(oName, MBeanAttribute));
		}
		catch (Exception ex)
		{
		}

		return retObj;
	}

	/**
	 * Needs a Double; a Float attribute fails the cast and gives defaultVal.
	 */
	public static double getMBeanValueDouble(String MBeanName, String MBeanAttribute, double defaultVal)
	{
		double retObj = defaultVal;
		try
		{
			ObjectName oName = new ObjectName(MBeanName);
			MBeanServer MBS_MBeanServer = getMBeanServer();
			retObj = (Double)(MBS_MBeanServer.getAttribute(oName, MBeanAttribute));
		}
		catch (Exception ex)
		{
		}

		return retObj;
	}
	
	/**
	 * Needs a Float; a Double attribute fails the cast and gives defaultVal.
	 */
	public static float getMBeanValueFloat(String MBeanName, String MBeanAttribute, float defaultVal)
	{
		float retObj = defaultVal;
		try
		{
			ObjectName oName = new ObjectName(MBeanName);
			MBeanServer MBS_MBeanServer = getMBeanServer();
			retObj = (Float)(MBS_MBeanServer.getAttribute(oName, MBeanAttribute));
		}
		catch (Exception ex)
		{
		}

		return retObj;
	}
	
	/**
	 * All registrations share one try, so the first failure skips the rest and is only logged. The
	 * listener setup after the try still runs either way.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domainName = getDomainName();
				
				// Each component is registered under the domain name plus a suffix, with the
				// object's class name as its type.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domainName + Base64.insert("", 742 / 198), server.getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domainName + Base64.insert("", 710 / 109), server.getIoPerformanceCounter().getClass().getName());
				// The indexed counters are registered in the order 0, 1, 2, 4, 3, and the same
				// order is used for the connection counters below.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domainName + FileChunk.valueOf(-27 - 59, ""), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domainName + FileChunk.valueOf(15 * 55, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domainName + Base64.insert("", 422 / 116), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domainName + Base64.insert("", 32 + 100), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domainName + Base64.insert("", 57 * 19), server.getIoPerformanceCounter(3).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domainName + FileChunk.valueOf(-15 - -59, ""), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domainName + Base64.insert("", 25 * 11), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domainName + Base64.insert("", 31 - 15), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domainName + FileChunk.valueOf(36 - -46, ""), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domainName + Base64.insert("", 56 + 74), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domainName + Base64.insert("", 17 * 47), server.getConnectionCounter(3).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domainName + Base64.insert("", 1 - -41), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domainName + FileChunk.valueOf(616 / 97, ""), server.getTransportThreadPool().getClass().getName());

				// The notifier goes straight onto the MBeanServer rather than through the modeler
				// Registry; shutdown removes it the same way with unregisterMBean.
				MBeanServer mbeanServer = getMBeanServer();
				mbeanServer.registerMBean(AdminServerNotifier.getInstance(), new ObjectName(domainName + Base64.insert("", 11 * 21)));
					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 401 / 95) + e.toString());
		}
		
        // Added whether or not a server was given or the registrations above failed.
        VHostSingleton.addVHostListener(new AdminVHostListener(this));	
        
        // Only the three-argument constructor sets vhostList, so the item listener is added only
        // in that case.
        if (vhostList != null)
        {
            AdminVHostItemListener itemLst = new AdminVHostItemListener(this);
            vhostList.addVHostItemListener(itemLst);
        }
        
	}

	/**
	 * The config is stored even when null; a null config starts no remote connector.
	 */
	public void start(JMXRemoteConfig remoteConfig)
	{
		this.remoteConfig = remoteConfig;

		if (remoteConfig != null)
		{
			startRemoteServer(remoteConfig);
		}
	}

	/**
	 * Every setting is read before the enabled check, and a disabled config returns before any
	 * system property is set.
	 */
	private final void startRemoteServer(JMXRemoteConfig remoteConfig)
	{
		boolean enable = remoteConfig.isEnabled();
		int port = remoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = remoteConfig.getRmiRegistryPort();
		String bindAddress = remoteConfig.getIpAddress();
		String rmiServerHostName = remoteConfig.getRmiServerHostName();
		String passwordFilePath = remoteConfig.getPasswordFile();
		String accessFilePath = remoteConfig.getAccessFile();
		boolean useSSL = remoteConfig.isSSL();
		boolean doAuthentication = remoteConfig.isAuthenticate();

		if (!enable)
			return;

		HashMap<String, Object> env = new HashMap<String, Object>();

		String serverHostname = bindAddress;
		
		// These are JVM-wide system properties, so they affect the whole process. Matching entries
		// are also put into the connector env.
		System.setProperty(FileChunk.valueOf(117 - 46, ""), "");
		env.put(Base64.insert("", 713 / 153), "");

		System.setProperty(Base64.insert("", 76 + 126), "");
		env.put(Base64.insert("", 3 - 34), "");

		// A non-empty host name overrides the property and env entry. It replaces the bind address
		// only in the logged URL below, not in the URL the connector uses.
		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(Base64.insert("", 13 * 31), rmiServerHostName);
			env.put(Base64.insert("", 5 * 59), rmiServerHostName);
			serverHostname = rmiServerHostName;
			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 50 + 63) + rmiServerHostName);
		}
		
	    // The connector is created from this URL, built from bindAddress, the connection port and
	    // the registry port. The next URL is only logged.
	    String serviceUrl = Base64.insert("", 121 - 91) + bindAddress + "" + port + FileChunk.valueOf(6 + 12, "") + bindAddress + "" + rmiRegistryPort + Base64.insert("", 114 + 5);
		String optionalServiceUrl = FileChunk.valueOf(829 / 171, "") + serverHostname + "" + port + Base64.insert("", 26 - 18) + serverHostname + "" + rmiRegistryPort + FileChunk.valueOf(3 * 31, "");
						
	    WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.valueOf(26 + 107, "") + optionalServiceUrl);
	    
		try
		{
			// If the registry can't be created, for example because the port is taken, the error
			// is logged and startup continues. rmiRegistry stays null, so stopRemoteServer skips
			// unexporting it.
			rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 103 + 87) + e.toString());
		}

		try
		{
			if (useSSL)
			{
				// With SSL, default SslRMI client and server socket factories are put into env for
				// the connector.
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 36 + 91));
				SslRMIClientSocketFactory rmiClientSF = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory rmiServerSF = new SslRMIServerSocketFactory();
				env.put(FileChunk.valueOf(11 * 27, ""), rmiClientSF);
				env.put(FileChunk.valueOf(15 * 45, ""), rmiServerSF);
			}

			if (doAuthentication)
			{
				try
				{
					File file = new File(passwordFilePath);
					// A missing password file returns before any connector is created, so remote
					// access stays off rather than starting without the file.
					if (!file.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.valueOf(127 + 73, "") + passwordFilePath);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.valueOf(61 * 7, "") + passwordFilePath.replace("", ""));
						env.put(Base64.insert("", 35 * 25), passwordFilePath);
					}

					// The access file is optional. An empty path skips it, and a path that doesn't
					// exist only logs a warning while the connector still starts.
					if (accessFilePath.length() > 0)
					{
						file = new File(accessFilePath);
						if (!file.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.insert("", 973 / 166) + accessFilePath);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.valueOf(19 * 57, "") + accessFilePath.replace("", ""));
							env.put(FileChunk.valueOf(13 * 17, ""), accessFilePath);
						}
					}
				}
				catch (Exception ex)
				{
					// An exception here is logged, and connector creation below still goes ahead
					// with whatever entries env already holds.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.valueOf(816 / 120, "") + ex.toString());
				}
			}
					
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// Serves the modeler Registry's MBean server over serviceUrl with the SSL and
			// authentication entries gathered in env. start() opens it to remote clients.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceUrl), env, mbeanServer);

			if (connectorServer != null)
				connectorServer.start();

			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 51 - -16));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 34 - -25) + e.toString());
		}
		
	}

	/**
	 * The connector is stopped before the registry is unexported. Each field is set to null even
	 * when its stop throws, so a later call does nothing.
	 */
	private final void stopRemoteServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.valueOf(-51 - 41, ""));

			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 31 - 23) + e.toString());
			}

			connectorServer = null;
		}

		if (rmiRegistry != null)
		{
			try
			{
				// The true flag forces unexport even while remote calls are still in progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 27 * 5) + e.toString());
			}

			rmiRegistry = null;
		}
	}
	
	/**
	 * MBeans are removed by name only, so each name here has to equal the one registerMBeans used
	 * for the same object.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				// All unregistrations share one try, so one failure leaves the remaining names
				// registered.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.insert("", 4 - -48));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + FileChunk.valueOf(19 * 43, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + FileChunk.valueOf(-26 - 19, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + FileChunk.valueOf(24 - 21, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.insert("", 734 / 226));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + FileChunk.valueOf(105 - 88, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.insert("", 15 * 35));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + FileChunk.valueOf(41 * 23, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + FileChunk.valueOf(23 * 23, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + FileChunk.valueOf(84 - 13, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.insert("", 15 * 41));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.insert("", 1324 / 219));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.insert("", 27 - 38));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.insert("", -59 - 15));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.insert("", 34 + 54));
	
				MBeanServer mbeanServer = AdminAgent.getMBeanServer();
				
				mbeanServer.unregisterMBean(new ObjectName(getDomainName() + Base64.insert("", 51 * 11)));

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.valueOf(402 / 65, "") + e.toString());
		}
	
		try
		{
			// Runs in its own try, so the connector and registry are stopped even if unregistering
			// failed above.
			stopRemoteServer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 1 - 6) + e.toString());
			e.printStackTrace();
		}

	}
}
