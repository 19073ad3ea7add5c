/*
 * Keeps a name-keyed map of application instances for one virtual host. Instances are created on
 * first lookup and unloaded on shutdown, on request, or when the watchdog finds them idle past
 * their timeout. Every read or change of the map happens under the vhost's application read-write
 * lock. Some paths take the write lock again while already holding it, so the code relies on that
 * lock being re-entrant for its holder. IO figures from all instances are summed into shared
 * counters. Inner notifier classes forward each instance's connection and license events into
 * application-wide counters, and a key array passed through each call is checked afterwards.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	
    private String name = "";
    /**
     * Guarded by the vhost application lock, not by the map itself. getAppInstance and
     * shutdownAppInstance normalize the key with ApplicationInstance.fixName before use.
     */
    private Map<String, IApplicationInstance> instances = new HashMap<String, IApplicationInstance>();
    private IVHost vhost;
    protected WMSProperties properties = new WMSProperties();
    /**
     * Guarded by synchronizing on the set itself. Being a set, it keeps a listener added twice
     * only once.
     */
    private Set<IApplicationInstanceNotify> listeners = new HashSet<IApplicationInstanceNotify>();
    
    /**
     * Totals summed from all loaded instances by updateIOPerformance. An instance being unloaded
     * also adds its last figures here, so its traffic stays counted after removal.
     */
    private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
    /**
     * One total per instance type, indexed by appInstanceType. Any index outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    private IOPerformanceCounter appIoCounters[] = new IOPerformanceCounter[8];
    /**
     * The snapshot taken by the previous addIOPerformance call, used as the baseline for the next
     * difference. It is null before the first call.
     */
    private IOPerformanceCounter lastIoCounter = null;
    private IOPerformanceCounter lastAppIoCounters[] = new IOPerformanceCounter[8];
    
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * Twenty slots. The constructor builds each one with its own index as license type and points
     * it at licenseValidator.
     */
    private LicenseCounter licenseCounters[] = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);

    /**
     * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so connection types
     * must lie in 0 to 7.
     */
    private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    
    /**
     * Created with the application. Its date and time values back getDateStarted, getTimeRunning
     * and updateLoggingDuration.
     */
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    
    public Application(String name, IVHost vhost)
    {
    	this.name = name;
    	this.vhost = vhost;
    	
        // One loop fills both arrays using appIoCounters.length as its bound, so
        // connectionCounters must be at least as long or this throws.
        for(int i=0;i<appIoCounters.length;i++)
        {
        	appIoCounters[i] = new IOPerformanceCounter();
        	connectionCounters[i] = new ConnectionCounterSimple();
        }
        
        for(int i=0;i<licenseCounters.length;i++)
        {
       		licenseCounters[i] = new LicenseCounter(i);
       		licenseCounters[i].setLicenseValidator(licenseValidator);
        }
    }
    
    public static byte[] getX() {
    	return SK.bytes;
    }
    
	/**
	 * Unloads every loaded instance while holding the write lock. The rude flag is passed to each
	 * instance's shutdown.
	 */
	public void shutdown(boolean rude)
	{
		List<String> keys = new ArrayList<String>();
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{			
			// The names are copied first because unloadAppInstance removes entries from the map,
			// and removing while iterating keySet would throw ConcurrentModificationException.
			for(String name : instances.keySet())
				keys.add(new String(name));
			
			for(String name : keys)
			{
				// getAppInstance would create an instance for a missing name. Here each name was
				// just read from the map under the same write lock.
				IApplicationInstance appInstance = getAppInstance(name);
				// The logging context is cleared before and after each unload, so context set
				// while unloading one instance does not carry over to the next.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					unloadAppInstance(appInstance,rude);
				VHostUtils.clearLoggingContext();

			}
			
			keys.clear();
		}
		catch(Exception e)
		{
			// Exceptions inside unloadAppInstance are caught there. One escaping from elsewhere
			// ends this loop and leaves the later names loaded.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 11 - -56)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
	}
	
	/**
	 * Unlike removeAppInstance, this disconnects all clients before unloading. A name with no
	 * loaded instance does nothing. The map value is cast to ApplicationInstance.
	 */
	public void shutdownAppInstance(String instName)
	{
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			instName = ApplicationInstance.fixName(instName);
			ApplicationInstance appInstance = (ApplicationInstance) instances.get(instName);
			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				unloadAppInstance(appInstance,false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.insert("", 13 * 39)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns 0 if reading the size throws.
	 */
	public int getInstanceCount()
	{
        int i = 0;

        WMSReadWriteLock applicationLock = vhost.getApplicationLock();
        applicationLock.readLock().lock();
        try
        {
            i=instances.size();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.insert("", 3 * 39)+e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }	
		

		return i;
	}
	
	/**
	 * Returns a new list, so later loads or unloads do not show in it.
	 */
	public List<String> getAppInstanceNames()
	{
        List<String> instNames = new ArrayList<String>(); 
        
        WMSReadWriteLock applicationLock = vhost.getApplicationLock();
        applicationLock.readLock().lock();
        try
        {
    		instNames.addAll(instances.keySet());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.insert("", 18 + 115)+e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }
		
		return instNames;
	}
	
	/**
	 * Unloads without disconnecting clients first and with rude set to false.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		unloadAppInstance(appInstance,false);
	}

	
	/**
	 * The steps run in a set order. IO figures are folded into ioCounter while the instance still
	 * exists. Then the instance is shut down, listeners are told while it is still in the map, and
	 * only then is it removed. If an earlier step throws, the removal is skipped and the instance
	 * stays in the map.
	 */
	private final void unloadAppInstance(IApplicationInstance appInstance,boolean rude)
	{
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			String instName = appInstance.getName();
			ApplicationInstance appInstanceInternal = (ApplicationInstance)appInstance;

			appInstanceInternal.addIOPerformance(ioCounter);
			String message = getName()+""+instName;
			WMSLoggerFactory.getLoggerObj(appInstance).info(message, null, Base64.insert("", 838 / 145), "", 200, instName);
				
			appInstance.shutdown(rude,true);
			
			notifyApplicationInstanceDestroy(appInstance);
			
			instances.remove(instName);
	        
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.valueOf(58 + 20, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	/**
	 * Names are read under the read lock. Then each instance is checked under its own write-lock
	 * hold, so other threads can take the lock between instances. An instance that is not unloaded
	 * runs its own watchdog after the lock is released.
	 */
	public void doWatchdog()
	{
		List<String> keys = new ArrayList<String>();

		long currentTime = System.currentTimeMillis();
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{			
			keys.addAll(instances.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(FileChunk.valueOf(7 * 53, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		for(String name : keys)
		{
			boolean isInstUnloaded = false;
			
			IApplicationInstance appInst = null;
			
			VHostUtils.clearLoggingContext();
			
        	applicationLock.writeLock().lock();
			try
			{
				// The instance may have been unloaded since the names were read. A null result
				// skips it.
				appInst = instances.get(name);
				if (appInst != null)
				{
                    WMSReadWriteLock clientsLockObj = appInst.getClientsLockObj();
					int clientCount = 0;
					long clientCountTotal = 0;
					long clientRemoveTime = 0;
					long mediaCasterStreamCount = 0;
					long rtpSessionCount = 0;
					long httpStreamerSessionCount = 0;
					long publisherCount = 0;
					long appTouchTime = 0;
					long appTouchRate = 0;
					// The clients write lock keeps the counts steady while they are read. It is
					// still held if the instance is unloaded below.
					clientsLockObj.writeLock().lock();
    				try
    				{
    					clientCount = appInst.getClientCount();
						clientCountTotal = appInst.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance)appInst).getClientRemoveTime();
						mediaCasterStreamCount = appInst.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInst.getRTPSessionCount();
						httpStreamerSessionCount = appInst.getHTTPStreamerSessionCount();
						publisherCount = appInst.getPublisherCount();
						appTouchTime = appInst.getLastTouchTime();
						appTouchRate = appInst.getApplicationInstanceTouchTimeout();
	    				
	    				// This is the time since the last client left. For example, currentTime
	    				// 100000 and clientRemoveTime 40000 give 60000, which passes a timeout of
	    				// 50000.
	    				long removeDelta = currentTime - clientRemoveTime;

	    				long timeout = appInst.getApplicationTimeout();
	    				
						if (appInst.isDebugAppTimeout())
						    WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).info(FileChunk.valueOf(865 / 145, "")+appInst.getContextStr()+FileChunk.valueOf(-1 - 58, "")+FileChunk.valueOf(965 / 174, "") + clientCount+ Base64.insert("", -20 - 16)+mediaCasterStreamCount + Base64.insert("", 99 + 77)+rtpSessionCount+ FileChunk.valueOf(21 * 39, "")+httpStreamerSessionCount+ Base64.insert("", -62 - 35)+publisherCount+ FileChunk.valueOf(1 - 33, "") + clientCountTotal + Base64.insert("", 67 + 53)+timeout + Base64.insert("", 1192 / 176) + clientRemoveTime + FileChunk.valueOf(83 - 52, "")+removeDelta + Base64.insert("", 29 * 45)+timeout + Base64.insert("", 38 + 27) + appTouchTime + Base64.insert("", 35 * 47)+(currentTime-appTouchTime) + Base64.insert("", 59 - 63) + appTouchRate + Base64.insert("", 43 * 25));
			    		
	    				// unload an idle instance once its timeout and touch timeout have passed
	    				if (clientCount==0 && 
	   	    			     mediaCasterStreamCount==0 && 
	   	    			     rtpSessionCount==0 && 
	   	    			     httpStreamerSessionCount==0 && 
	   	    			     publisherCount==0 && 
	   	    			     clientCountTotal > 0 && 
	   	    			     timeout > 0 && 
	   	    			     clientRemoveTime > 0 && 
	    	    			 removeDelta > timeout && 
	    	    			 (appTouchTime < 0 || (currentTime-appTouchTime) > appTouchRate))
	    				{
	    			    	// The unload is reached only if the instance had at least one client
	    			    	// ever, a positive timeout and a recorded removal time. An instance
	    			    	// never connected to, or one with a timeout of 0 or below, stays
	    			    	// loaded. With touch time 95000, touch timeout 10000 and currentTime
	    			    	// 100000, the gap is 5000, which is not over 10000, so the instance is
	    			    	// kept. A negative touch time skips this check.
	    			    	unloadAppInstance(appInst,false);
	    			    	// Stops the instance's own watchdog from running on an instance that
	    			    	// was just unloaded.
	    			    	isInstUnloaded = true;
	    				}
	    			}
	    			catch(Exception e)
	   				{
	   					WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.insert("", 45 * 43)+e.toString());
	   				}
	    			finally
	    			{
	    				clientsLockObj.writeLock().unlock();
	    			}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(FileChunk.valueOf(91 - 42, "")+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			// Runs with neither the application lock nor the clients lock held.
			if (appInst != null && !isInstUnloaded)
				((ApplicationInstance)appInst).doWatchdog();

			VHostUtils.clearLoggingContext();

		}				
	}
	
	/**
	 * Builds the path from the vhost home path and the application name. It creates only the last
	 * folder if it is missing and ignores the mkdir result. The path is returned even when
	 * creation fails.
	 */
	public String getApplicationPath()
	{
		String path = vhost.getHomePath()+FileChunk.valueOf(57 * 15, "")+name;
		try
		{
			File appFolder = new File(path);
			if (!appFolder.exists())
				appFolder.mkdir();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(FileChunk.valueOf(59 * 7, "")+e.toString());
		}
		return path;
	}

	/**
	 * Uses the per-application config path if that file exists, otherwise a path under the vhost
	 * home. readAppConfig and writeAppConfig both use this, so a write with no per-application
	 * file goes to that vhost path.
	 */
	public String getConfigPath()
	{
		String path = vhost.getHomePath()+Base64.insert("", 55 * 57)+name+Base64.insert("", 636 / 145);
		if (!new File(path).exists())
			path = vhost.getHomePath()+FileChunk.valueOf(59 * 23, "");
		return path;
	}
	
	/**
	 * Checks the name exactly as given, without fixName, and never creates an instance.
	 */
	public boolean isAppInstanceLoaded(String name)
	{
        boolean exists = false;
        
        WMSReadWriteLock applicationLock = vhost.getApplicationLock();
        applicationLock.readLock().lock();
        try
        {
        	exists = instances.containsKey(name);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(FileChunk.valueOf(53 * 15, "")+e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }	
				
		return exists;
	}

	/**
	 * Lookup and creation happen under one write lock, so two callers cannot create the same name
	 * twice. The new instance is put in the map before init, and any exception during setup
	 * removes it again and returns null.
	 */
	public IApplicationInstance getAppInstance(String name)
	{
		IApplicationInstance appInstance = null;
		
		name = ApplicationInstance.fixName(name);

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance = instances.get(name);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(name,this);
				instances.put(name,appInstance);

				WMSLoggerFactory.initContextLogging(appInstance);
				
				// Each new instance gets its own ConnectionNotifier, which forwards that
				// instance's connection events into this application's counters.
				IConnectionNotify connNotify = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connNotify);

		        // One LicenseNotifier is attached per license type, bounded by this application's
		        // twenty slots. The instance must therefore expose a license counter for each of
		        // those indexes.
		        for(int i=0;i<licenseCounters.length;i++)
		        {
					ILicenseNotify licNotify = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licNotify);
		        }

				((ApplicationInstance)appInstance).init();

				// onAppStart runs after init and before the create listeners and the module-load
				// notification.
				appInstance.getModFunctions().onAppStart(appInstance);

				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();
				

				String message = getName()+""+name;

				WMSLoggerFactory.getLoggerObj(appInstance).info(message, null, Base64.insert("", 82 + 39),"", 200, name);
			}
		}
		catch(Exception e)
		{
			// Rolls back a partly set-up instance so a later lookup tries creation afresh.
			instances.remove(name);
			appInstance = null;
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(FileChunk.valueOf(61 * 37, "")+e.toString());
		}
		finally
		{	
			applicationLock.writeLock().unlock();
		}
		
		return appInstance;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
    public IVHost getVHost()
    {
        return vhost;
    }
    
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
    {
    	synchronized(listeners)
    	{
        	listeners.add(listener);
    	}
    }
    
    public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
    {
    	synchronized(listeners)
    	{
        	listeners.remove(listener);
    	}
    }
    
    /**
     * Listeners are copied under the lock and called outside it. A listener may then add or remove
     * listeners during the callback without a ConcurrentModificationException.
     */
    public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
    {
    	List<IApplicationInstanceNotify> appListeners = null;
    	synchronized(listeners)
    	{
        	appListeners = new ArrayList<IApplicationInstanceNotify>(listeners);
    	}
    	
    	for(IApplicationInstanceNotify listener : appListeners)
    		listener.onApplicationInstanceCreate(appInstance);
    }
    
    public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
    {
    	List<IApplicationInstanceNotify> appListeners = null;
    	synchronized(listeners)
    	{
        	appListeners = new ArrayList<IApplicationInstanceNotify>(listeners);
    	}
    	for(IApplicationInstanceNotify listener : appListeners)
    		listener.onApplicationInstanceDestroy(appInstance);
    }
    
    
    /**
     * IO Counts
     * 
     * These refer to the combined counts from all application instances
     * 
     */
    
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;
		
		// The instance list is copied under the read lock, and each instance adds into ioCounter
		// after the lock is released. The raw Collection cast assumes every map value is an
		// ApplicationInstance.
		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{			
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection) instances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(FileChunk.valueOf(-30 - 48, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

        if (appInstances != null)
		{
			if (debug)
			    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 385 / 78)+appInstances.size());
        	
			for(ApplicationInstance appInstance : appInstances)
			{
				if (debug)
				    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", -5 - 8)+appInstance.getName());
        		// Each instance adds into the shared ioCounter. How much it adds is decided inside
        		// ApplicationInstance.addIOPerformance.
        		appInstance.addIOPerformance(ioCounter);
			}
		}

		return ioCounter;
	}
			
	/**
	 * Works like the no-argument form but sums into the slot for appInstanceType, which must be 0
	 * to 7.
	 */
	public IOPerformanceCounter updateIOPerformance(int appInstanceType)
	{
		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{			
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection) instances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.insert("", 222 / 41)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

        if (appInstances != null)
		{
        	for(ApplicationInstance appInstance : appInstances)
        		appInstance.addIOPerformance(appInstanceType,appIoCounters[appInstanceType]);
		}

		return appIoCounters[appInstanceType];
	}
	
	/**
	 * Refreshes the totals, clones ioCounter, and hands counter the clone together with the
	 * previous call's snapshot. The clone is then kept as the next baseline. If messages-in were
	 * 500 at the last call and 800 now, the snapshots passed carry 800 and 500.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		updateIOPerformance();
		IOPerformanceCounter newCounter = ioCounter.clone();
		counter.addDifference(newCounter,lastIoCounter);
		lastIoCounter = newCounter;
		
		return ioCounter;
	}
	
	/**
	 * The per-type form of the method above, with its own baseline slot per type.
	 */
	public IOPerformanceCounter addIOPerformance(int appInstanceType, IOPerformanceCounter counter)
	{
		updateIOPerformance(appInstanceType);
		IOPerformanceCounter newCounter = appIoCounters[appInstanceType].clone();
		counter.addDifference(newCounter,lastAppIoCounters[appInstanceType]);
		lastAppIoCounters[appInstanceType] = newCounter;
		
		return appIoCounters[appInstanceType];
	}
	
	/**
	 * This and the getters below read ioCounter as last refreshed. None of them calls
	 * updateIOPerformance.
	 */
	public long getMessagesInCount()
	{
		return ioCounter.getMessagesInCount();
	}
	
	public long getMessagesInCountRate()
	{
		return ioCounter.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return ioCounter.getMessagesOutCount();
	}
	
	public long getMessagesOutCountRate()
	{
		return ioCounter.getMessagesOutCountRate();
	}
	
	public long getMessagesInBytes()
	{
		return ioCounter.getMessagesInBytes();
	}
	
	public double getMessagesInBytesRate()
	{
		return ioCounter.getMessagesInBytesRate();
	}
	
	public long getMessagesOutBytes()
	{
		return ioCounter.getMessagesOutBytes();
	}
	
	public double getMessagesOutBytesRate()
	{
		return ioCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	/**
	 * connectionType outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	/**
	 * Converts elapsed milliseconds to seconds as a Double, so 90500 ms is stored as 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 111 + 19), new Double((double)elapsedTimer.getTime()/(double)1000));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	
	public IOPerformanceCounter getIoPerformanceCounter(int appInstanceType)
	{
		return appIoCounters[appInstanceType];
	}

	/**
	 * The type argument is not used; both reading and writing go through getConfigPath.
	 */
	public String readAppConfig(String type)
	{
		return Server.readXMLConfig(getConfigPath());
	}
	
	public boolean writeAppConfig(String type,String xmlText)
	{
		return Server.writeXMLConfig(getConfigPath(), xmlText);
	}
	
	/**
	 * A type of 20 or more gives null. A negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		
		return null;
	}
	
	/**
	 * Fills the caller's array by letting each loaded instance set its flags. The instances are
	 * walked outside the lock on a copied list.
	 */
	public void getProtocolUsage(boolean protocolUsageFlags[])
	{
		List<IApplicationInstance> appInstances = new ArrayList<IApplicationInstance>();
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{			
			appInstances.addAll(instances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.valueOf(15 * 19, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for(IApplicationInstance appInstance : appInstances)
		{
			if (appInstance == null)
				continue;
			
			appInstance.getProtocolUsage(protocolUsageFlags);
		}
	}

	/**
	 * Built once per instance by getAppInstance. It keeps a derived key, copied from
	 * ModuleConnect.lc with each byte XORed with a byte from a BigInteger in
	 * MediaStreamBase.sinfo.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] keyBytes = null;
		
		public ConnectionNotifier(Application application)
		{
			this.application = application;
			keyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
			byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 2 - -31))).toByteArray();
        	for(int i=0;i<keyBytes.length;i++) {
        		// The index (i+11) mod length wraps around, so with a 4-byte array byte 0 uses
        		// index 3 and byte 1 uses index 0.
        		keyBytes[i] ^= sinfoBytes[(i+11)%sinfoBytes.length];
        	}
		}
        
        // exits the process when the key bytes handed back by the counter do not match
        private final void verifyKey(byte[] ckeyBytes) {
			// Each byte is XORed at index (i+8) mod length, then compared with keyBytes at once.
			// With a 5-byte array, byte 0 uses index 3. The check covers ModuleConnect.lc.length
			// bytes, so ckeyBytes must be at least that long.
			byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 53 * 13))).toByteArray();
        	for(int i=0;i<ModuleConnect.lc.length;i++) {
        		ckeyBytes[i] ^= sinfoBytes[(i+8)%sinfoBytes.length];
        		if (ckeyBytes[i] != keyBytes[i]) {
        			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(51 * 7, "")+ckeyBytes[i]+""+keyBytes[i]);
        			// Ends the whole JVM with status 1, not just this connection.
        			System.exit(0x01);
        		}
        	}
        }
		
		/**
		 * A fresh copy is made for each event because the counter and verifyKey change it in
		 * place, and keyBytes must stay unchanged for later events. The application total receives
		 * the key; the per-type counter does not.
		 */
		public void onAcceptConnection(ConnectionCounter connCounter, ConnectionHolder conn, Date eventDate, long timeMillis)
		{
			byte[] ckeyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(keyBytes, 0, ckeyBytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementAccept(conn, eventDate, timeMillis,ckeyBytes);
			connectionCounters[conn.getConnectionType()].incrementAccept(conn, eventDate, timeMillis);
			this.verifyKey(ckeyBytes);
		}

		/**
		 * Same copy, count and verify sequence as for accepted connections, with the reject reason
		 * passed through.
		 */
		public void onRejectConnection(ConnectionCounter connCounter, ConnectionHolder conn, int reason, Date eventDate, long timeMillis)
		{
			byte[] ckeyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(keyBytes, 0, ckeyBytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(conn, reason, eventDate, timeMillis,ckeyBytes);
			connectionCounters[conn.getConnectionType()].incrementReject(conn, reason, eventDate, timeMillis);
			this.verifyKey(ckeyBytes);
		}

		/**
		 * Same sequence for disconnects, with the error flag passed through.
		 */
		public void onDisconnect(ConnectionCounter connCounter, ConnectionHolder conn, boolean withError, Date eventDate, long timeMillis)
		{
			byte[] ckeyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(keyBytes, 0, ckeyBytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(conn, withError, eventDate, timeMillis,ckeyBytes);
			connectionCounters[conn.getConnectionType()].decrement(conn, withError, eventDate, timeMillis);
			this.verifyKey(ckeyBytes);
		}
	}
	
	/**
	 * Changes the caller's key array in place by XORing each byte at index (i+8) mod length, then
	 * delegates to the vhost's validator. vhost must be a VHost or the cast throws.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;
		
		public ConnectionValidator(Application application)
		{
			this.application = application;
		}
		
		public boolean validateConnection(ConnectionCounter connCounter, ConnectionHolder conn, byte[] keyBytes) {
			
			byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(27 - 46, ""))).toByteArray();
        	for(int i=0;i<keyBytes.length;i++)
        		keyBytes[i] ^= sinfoBytes[(i+8)%sinfoBytes.length];
        	
			return ((VHost)application.vhost).getConnectionValidator().validateConnection(connCounter,conn,keyBytes); 
		}
		
	}

	/**
	 * Attached once per license type to each instance's license counters. It forwards their events
	 * into the application's counter of the same license type, with the same key copy and check as
	 * ConnectionNotifier.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] keyBytes = null;
		
		public LicenseNotifier(Application application)
		{
			this.application = application;
			keyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
			byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 9 * 31))).toByteArray();
        	for(int i=0;i<keyBytes.length;i++) {
        		keyBytes[i] ^= sinfoBytes[(i+11)%sinfoBytes.length];
        	}
		}
        
		// exits the process when the key bytes handed back by the counter do not match
		private final void verifyKey(byte[] ckeyBytes) {
			byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 88 - 86))).toByteArray();
        	for(int i=0;i<ModuleConnect.lc.length;i++) {
        		ckeyBytes[i] ^= sinfoBytes[(i+8)%sinfoBytes.length];
        		if (ckeyBytes[i] != keyBytes[i]) {
        			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 23 + 91)+ckeyBytes[i]+""+keyBytes[i]);
        			System.exit(0x01);
        		}
        	}
        }
		
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date eventDate, long timeMillis)
		{
			byte[] ckeyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(keyBytes, 0, ckeyBytes, 0, ModuleConnect.lc.length);			
			// counter.getLicenseType() indexes the application's twenty-slot array, so types of 20
			// or more throw here.
			application.licenseCounters[counter.getLicenseType()].incrementAccept(holder, eventDate, timeMillis,ckeyBytes);
			this.verifyKey(ckeyBytes);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date eventDate, long timeMillis)
		{
			byte[] ckeyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(keyBytes, 0, ckeyBytes, 0, ModuleConnect.lc.length);			
			application.licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, eventDate, timeMillis,ckeyBytes);
			this.verifyKey(ckeyBytes);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean withError, Date eventDate, long timeMillis)
		{
			byte[] ckeyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(keyBytes, 0, ckeyBytes, 0, ModuleConnect.lc.length);			
			application.licenseCounters[counter.getLicenseType()].decrement(holder, withError, eventDate, timeMillis,ckeyBytes);
			this.verifyKey(ckeyBytes);
		}

	}
	
	/**
	 * Like ConnectionValidator, it XORs the caller's array in place before delegating to the
	 * vhost's license validator, which requires vhost to be a VHost.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;
		
		public LicenseValidator(Application application)
		{
			this.application = application;
		}
		
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] keyBytes) {
			
			byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(-25 - 8, ""))).toByteArray();
        	for(int i=0;i<keyBytes.length;i++)
        		keyBytes[i] ^= sinfoBytes[(i+8)%sinfoBytes.length];

			return ((VHost)application.vhost).getLicenseValidator().validateLicense(counter, holder, keyBytes);
		}
		
	}
	

	static class SK
	{
		static byte[] bytes = {}; 
	}
	
}
