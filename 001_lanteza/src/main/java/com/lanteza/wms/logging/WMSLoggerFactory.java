/*
 * Serves as the log4j LoggerFactory that builds WMSLogger objects, and also caches loggers per
 * context name in loggerMap behind the singleton's lock. initializeLogging loads properties from a
 * URL and moves entries whose keys contain any of three computed markers into a separate dynamic
 * set stored on the vhost or the server. It then configures log4j with the remaining entries. The
 * initContextLogging overloads later filter those dynamic properties by a key marker and expand
 * variables built from server home paths and vhost, application and instance names before
 * configuring log4j again. The static get/put/remove value helpers wrap log4j's per-thread MDC,
 * which WMSLogger fills for each event.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	/**
	 * Created lazily by getInstance; the static getLoggerObj overloads read this field directly,
	 * so getInstance must already have run (WMSLogger's static field does this).
	 */
	private static WMSLoggerFactory instance = null;
	/**
	 * Context name to WMSLogger; accessed only inside synchronized instance methods, and entries
	 * are never removed.
	 */
	private Map loggerMap = new HashMap();

	/**
	 * WMSLogger.getLogger may call back into forceNewLoggerInstance on this same singleton; Java
	 * monitors are reentrant, so the nested synchronized call does not block.
	 */
	public synchronized WMSLogger getLoggerObj(String logger)
	{
		WMSLogger lgr = (WMSLogger)loggerMap.get(logger);
		
		if (lgr == null)
		{
			lgr = WMSLogger.getLogger(logger);
			loggerMap.put(logger, lgr);
		}
		
		return lgr;
	}

	/**
	 * The first logger registered for a name wins; a later call with a different logger still
	 * returns the first wrapper.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger logger)
	{
		WMSLogger lgr = (WMSLogger)loggerMap.get(name);

		if (lgr == null)
		{
			lgr = new WMSLogger(name, logger);
			loggerMap.put(name, lgr);
		}

		return lgr;
	}

	public static synchronized WMSLoggerFactory getInstance()
	{
		if (instance == null)
			instance = new WMSLoggerFactory();

		return instance;
	}

	/**
	 * Always adds the two server home values; vhost, application and instance entries are added
	 * only when that object is non-null. The map supplies the variables for
	 * expandEnvironmentVariables.
	 */
	private static void populateLogContext(Map<String, String> hostContext, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		hostContext.put(com.lanteza.util.Base64.insert("", 53*59), Bootstrap.getServerHome(1));
		hostContext.put(FileChunk.valueOf(58, ""), Bootstrap.getServerHome(2));
		if (vhost != null)
		{
			hostContext.put(FileChunk.valueOf(9-(-34), ""), vhost.getName());
			hostContext.put(FileChunk.valueOf(1260 / 251, ""), vhost.getHomePath());
		}
		if (app != null)
		{
			hostContext.put(FileChunk.valueOf(17-51, ""), app.getName());
		}
		if (appInstance != null)
		{
			hostContext.put(com.lanteza.util.Base64.insert("", 51*33), appInstance.getName());
		}		
	}
	
	private static void setContextDefaults(Properties contextProps)
	{
		contextProps.setProperty(com.lanteza.util.Base64.insert("", 47-27), com.lanteza.util.Base64.insert("", 217 / 53));
	}
	
	/**
	 * A key whose text contains any skips entry is dropped. Otherwise it is copied only if it
	 * contains logMatch, with variables expanded in both key and value. Example: with two skips
	 * and a key containing only the second, the loop breaks at s = 1, 1 < 2, so the key is
	 * skipped; with no match, s ends at 2 and the key moves on to the logMatch test.
	 */
	private static void copyFilteredProperties(Properties dest, Properties src, Map<String, String> map, String logMatch, String[] skips)
	{
		Set set=src.keySet();
		for(Iterator iter=set.iterator();iter.hasNext();)
		{
			String key = (String)iter.next();
			String value = src.getProperty(key);
			boolean skip = false;
			if (skips.length > 0)
			{
				int s = 0;
				for(;s<skips.length;s++)
				{
					if (key.indexOf(skips[s]) >= 0)
						break;
				}
				
				if (s < skips.length)
					skip = true;
			}
			
			if (skip)
				continue;
	        	
	        if (key.indexOf(logMatch) >= 0)
	        	dest.put(SystemUtils.expandEnvironmentVariables(key, map), SystemUtils.expandEnvironmentVariables(value, map));
	    }
	}
	
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = com.lanteza.wms.server.Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		// Vhost-level dynamic properties take precedence, and the server's set is the fallback.
		Properties vhostLogProps = vhost.getDynamicLogProperties();
		if (vhostLogProps == null)
			vhostLogProps = server.getDynamicLogProperties();
				
		// Returns early when there is nothing to apply or when the server reports this vhost's
		// context as already loaded.
		if (vhostLogProps == null || vhostLogProps.size() <= 0 || server.isDynamicLogContextLoaded(vhost.getName()))
			return;

		Properties tmpProps = new Properties();
		setContextDefaults(tmpProps);
		
		Map<String, String> map = new HashMap<String, String>();
		populateLogContext(map, vhost, null, null);

		String[] skips = new String[]{com.lanteza.util.Base64.insert("", 5*23), com.lanteza.util.Base64.insert("", 47*17)};
		
		copyFilteredProperties(tmpProps, vhostLogProps, map, FileChunk.valueOf(262/56, ""), skips);

        if (tmpProps.size() > 0)
        	PropertyConfigurator.configure(tmpProps);
	}

	/**
	 * app must be non-null. The loaded check uses the vhost name followed by the application name,
	 * and unlike the vhost overload there is no empty-properties check.
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = com.lanteza.wms.server.Server.getInstance();
		if (server == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		
		Properties appLogProps = vhost.getDynamicLogProperties();
		if (appLogProps == null)
			appLogProps = server.getDynamicLogProperties();
				
		if (appLogProps == null || server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
			return;
		
		Properties tmpProps = new Properties();
		setContextDefaults(tmpProps);
		
		Map<String, String> map = new HashMap<String, String>();
		populateLogContext(map, vhost, app, null);

		String[] skips = new String[]{com.lanteza.util.Base64.insert("", 7-(-42))};
		
		copyFilteredProperties(tmpProps, appLogProps, map, FileChunk.valueOf(425/111, ""), skips);

        if (tmpProps.size() > 0)
        	PropertyConfigurator.configure(tmpProps);
	}

	/**
	 * With an empty skips array, every key containing the marker is copied. The loaded check key
	 * joins vhost, application and instance names.
	 */
	public static void initContextLogging(IApplicationInstance app)
	{
		IServer server = com.lanteza.wms.server.Server.getInstance();
		if (server == null)
			return;

		IApplication appObj = app.getApplication();
		if (appObj == null)
			return;
		
		IVHost vhost = appObj.getVHost();
		if (vhost == null)
			return;
		
		Properties appInstanceLogProps = vhost.getDynamicLogProperties();
		if (appInstanceLogProps == null)
			appInstanceLogProps = server.getDynamicLogProperties();
				
		if (appInstanceLogProps == null || server.isDynamicLogContextLoaded(vhost.getName()+""+appObj.getName()+""+app.getName()))
			return;
		
		Properties tmpProps = new Properties();
		setContextDefaults(tmpProps);
		
		Map<String, String> map = new HashMap<String, String>();
		populateLogContext(map, vhost, appObj, app);
	
		String[] skips = new String[]{};
		
		copyFilteredProperties(tmpProps, appInstanceLogProps, map, com.lanteza.util.Base64.insert("", 3*31), skips);

        if (tmpProps.size() > 0)
        	PropertyConfigurator.configure(tmpProps);
	}

	public static WMSLogger initializeLogging(String urlStr)
	{
		return initializeLogging(urlStr, null);
	}
	
	/**
	 * Without a vhost, any dynamic properties are stored on the Server.
	 */
	public static WMSLogger initializeLogging(String urlStr, IVHost vhost)
	{
		WMSLogger log = null;

		try
		{
			System.out.println(FileChunk.valueOf(87, "")+urlStr);
			
			String defaultKey = FileChunk.valueOf(49*43, "");
			String defaultValue = FileChunk.valueOf(52-11, "");
			
			// Seed the properties with a default entry before loading the configuration
			Properties props = new Properties();
			props.setProperty(defaultKey, defaultValue);
			
			// A failed fetch or parse is only reported, and configuration continues with the
			// seeded entry.
			try
			{
				URL url = new URL(urlStr);
				URLConnection connection = url.openConnection();
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				props.load(in);
				in.close();
			}
			catch (Exception e)
			{
				System.out.println(FileChunk.valueOf(547/128, "")+urlStr);
			}
			
			// Keys are copied into a separate set so that removing entries from props inside the
			// loop does not disturb iteration.
			Set propNames = new HashSet();
			propNames.addAll(props.keySet());
			Iterator ip = propNames.iterator();
			
			Properties dynamicProps = new Properties();
			while(ip.hasNext())
			{
				String key = (String)ip.next();

				boolean remove = false;
				if (key.indexOf(com.lanteza.util.Base64.insert("", 1223 / 236))>=0)
					remove = true;
				else if (key.indexOf(com.lanteza.util.Base64.insert("", 33*29))>=0)
					remove = true;
				else if (key.indexOf(FileChunk.valueOf(301, ""))>=0)
					remove = true;
				
				if (remove)
				{
					// Matching entries are moved rather than copied: stored in dynamicProps, then
					// removed from props, so PropertyConfigurator never sees them here.
					dynamicProps.put(key, props.get(key));
				}
				
				if (remove)
					props.remove(key);
			}
			
			// Existing dynamic properties are replaced only when at least one key matched.
			if (dynamicProps.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(dynamicProps);
				else
					Server.getInstance().setDynamicLogProperties(dynamicProps);
			}			
			
			PropertyConfigurator.configure(props);
		}
		catch (Exception e)
		{
			System.out.println(com.lanteza.util.Base64.insert("", 21*7)+urlStr+com.lanteza.util.Base64.insert("", 114+76)+e.toString());
		}
		finally
		{
			// Runs even after an exception, so the caller gets a logger whether or not
			// configuration succeeded.
			log = WMSLoggerFactory.getLogger(Server.class);
		}
		
		
		
		return log;
	}

	/**
	 * Called by log4j when its repository has no logger under the name, which makes
	 * Logger.getLogger(name, factory) return WMSLogger objects.
	 */
	public Logger makeNewLoggerInstance(String name) 
	{
		return new WMSLogger(name);
	}

	public static void resetMDC()
	{
		// MDC.getContext can be null on a thread that never stored a value, hence the check.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}
	
	public static boolean isGlobalLogValueSet(String key)
	{
		return (MDC.get(key) != null);
	}
	
	/**
	 * A null value removes the key rather than storing it.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}
	
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		// A computed default name is used when vhost is null.
		String vhostName = FileChunk.valueOf(37*59, "");
		if (vhost != null)
			vhostName = vhost.getName();
		
		return instance.getLoggerObj(vhostName);
	}

	public static WMSLogger getLoggerObj(IApplication appInstance)
	{
		String cname = FileChunk.valueOf(444/93, "");
		if (appInstance != null)
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				// The name is the vhost name followed by the application name, so vhost "v1" and
				// application "live" give "v1live", the same scheme initContextLogging uses for
				// its loaded check.
				cname = vhost.getName()+""+appInstance.getName();
			}
		}
		return instance.getLoggerObj(cname);
	}

	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String cname = FileChunk.valueOf(24-11, "");
		if (appInstance != null)
		{
			IApplication application = appInstance.getApplication();
			if (application != null)
			{
				IVHost vhost = application.getVHost();
				if (vhost != null)
				{
					// Three-part name of vhost, application and instance; if any link in the chain
					// is null, the computed default name is used.
					cname = vhost.getName()+""+application.getName()+""+appInstance.getName();
				}
			}	
		}
		return instance.getLoggerObj(cname);
	}

	/**
	 * The logger name depends only on the current thread: a VHostWorkerThread supplies its log
	 * context, and any other thread gets a computed default. theClass does not affect the result.
	 */
	public static WMSLogger getLogger(Class theClass)
	{
		WMSLoggerFactory wmsLoggerFactory = getInstance();
		String contextLogName = FileChunk.valueOf(43*3, "");
		
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				contextLogName = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.valueOf(63*41, "")+e.toString());
		}		
		
		return wmsLoggerFactory.getLoggerObj(contextLogName);
	}	
}
