/*
 * Holds the state of one virtual host: clients, lazily loaded applications, acceptors, sessions,
 * thread pools and the config lists read at startup. The constructor builds counters and tries to
 * load an optional extension by reflection. init loads config files, then starts logging, the
 * watchdog, the I/O scheduler, pools, idle workers and the UDP, RTP and HTTP streamer contexts;
 * shutdown stops them again. The clients and applications maps share applicationLock, which some
 * methods take again while holding its write side, so it must stay reentrant. doWatchdog does
 * periodic housekeeping, and the inner classes validate and count connections and licenses,
 * forwarding to the server's validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{
    /**
     * Maps client id to client. Entries are added by getClient(-1, true) and reparentClient and
     * removed by removeClient. Every read and write goes through applicationLock, reads under the
     * read side and changes under the write side.
     */
    private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
    
    /**
     * Maps application name to Application, guarded by applicationLock. getApplication adds an
     * entry the first time a name whose folder or remote config exists is asked for.
     * unloadApplication removes it, when called from shutdown, from shutdownApplication, or from
     * the watchdog once an application has no instances left.
     */
    private Map applications = new HashMap();
    private ClientID clientIdGenerator = new ClientID(100);
    /**
     * Both generators start at 100 and are only advanced in getNextNetConnectionId and
     * getNextMediaCasterId. Each of those does it inside a block synchronized on the generator
     * itself, so concurrent callers advance them one at a time.
     */
    private NetConnectionID netConnectionIdGenerator = new NetConnectionID(100);
    private MediaCasterID mediaCasterIdGenerator = new MediaCasterID(100);
    /**
     * Milliseconds a client may go untouched before checkClientTimeout kills it. The comparison is
     * strictly greater: with 90000, a client last touched at 1,000,000 survives a check at
     * 1,090,000 and is killed at 1,090,001.
     */
    private int clientTimeout = 90000;
    /**
     * From here through maximumSetBufferTime the values are only stored and returned through
     * getters and setters; nothing in this class reads them itself. The read limit starts at 1024
     * * 512 = 524288.
     */
    private int clientIdleFrequency = 250;
    private int rtpIdleFrequency = 1000;
    private int netConnectionIdleFrequency = 3000;
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
    private int maximumPendingReadBytes = 1024 * 512;
    private int maximumSetBufferTime = 0;

    /**
     * Idle worker settings are copied into idleWorkers once, in init, before the workers start.
     * Setting them later changes only the field, not the running workers.
     */
    private int idleWorkerCount = 4;
    private int idleCheckFrequency = 100;
    private int idleMinimumWaitTime = 5;
    private int keepAliveTimeout = 2000;

    /**
     * Pool sizes are read only in init. A size above zero gives this host its own named pool; zero
     * or less leaves the field null, so the pool getters fall back to the server's shared pools.
     * fileIOPoolSize sizes ioScheduler during the same init call.
     */
    private int coreTransportPoolSize = 100;
    private int coreHandlerPoolSize = 100;
    private int fileIOPoolSize = 20;

    /**
     * Stays null until init, which starts it as a daemon thread so it does not hold the JVM open;
     * shutdown halts it.
     */
    private VHostWatchdog watchDogThread = null;
    private HostPortList hostPortsList = new HostPortList();
    private HostPort adminInterfaceHostPort = null;

    // netconnection controller
    private int netConnectionProcessorCount = 2;
    private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();

    // mediacaster
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
    private MediaCasterList mediaCasterList = new MediaCasterList();

    // authentication
    private AuthenticationList authenticationList = new AuthenticationList();

    // acceptors by host port
    private Map acceptors = new HashMap();

    /**
     * Filled by loadConfigFiles during init, like mediaReaders and mediaWriters below; all three
     * are empty before that.
     */
    private StreamList streamTypes = new StreamList();

    private MediaReaderList mediaReaders = new MediaReaderList();
    private MediaWriterList mediaWriters = new MediaWriterList();

    /**
     * Set once by init and null before it, so methods that build paths from it, such as
     * applicationExists, getApplicationFolderNames or createApplication, need init to have run.
     */
    private String homePath = null;
    /**
     * Besides host settings, holds the loaded extension object and its Class under two fixed keys.
     * loadExtension writes them and invokeExtensionMethod reads them back.
     */
    protected WMSProperties properties = new WMSProperties();
    /**
     * Null when the configured size was zero or less, and again after shutdown. In both cases
     * getTransportThreadPool and getHandlerThreadPool return the server's pools instead.
     */
    private ThreadPool transportThreadPool = null;
    private ThreadPool handlerThreadPool = null;
    private String name;

    /**
     * Both connection objects are built in the constructor with this host;
     * setNetConnectionConnection can replace the first one later.
     */
    private NetConnectionConnection netConnectionConnection = null;
    private MediaCasterConnection mediaCasterConnection = null;

    /**
     * this is a set of IApplicationNotify objects which are notified when an application is created or deleted
     */
    private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();

    /**
     * this is a set of IAcceptorNotify objects which are notified when an acceptor is created or torn down
     */
    private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

    /**
     * This is shared among all of the threads which are doing File I/O
     */
    private IOScheduler ioScheduler = new IOScheduler();

    /*
     * these are performance counters which are updated when an application is shutdown or when the update method is called
     */
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

    /**
     * One counter per connection type, indexed 0 to 7. updateIOPerformance(int) and
     * getIoPerformanceCounter(int) index it directly, so a type outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    private IOPerformanceCounter[] ioPerformanceCounters=new IOPerformanceCounter[8];

    /**
     * Host-wide totals. ConnectionNotifier updates them for every application, and
     * ConnectionValidator compares their current value with connectionLimit.
     */
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * Twenty counters, one per license type, where the index equals the type given to new
     * LicenseCounter(i). getLicenseCounter returns null for any type of 20 or more.
     */
    private LicenseCounter[] licenseCounters=new LicenseCounter[20];
    private LicenseValidator licenseValidator=new LicenseValidator(this);

    /**
     * Filled in the same constructor loop as ioPerformanceCounters, whose length bounds that loop,
     * so both arrays must keep the same size. ConnectionNotifier indexes it by the holder's
     * connection type.
     */
    private ConnectionCounterSimple[] connectionCounterSimples=new ConnectionCounterSimple[8];

    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    /**
     * Set through setServer. The inner validators cast it to Server and call it, so it must be set
     * before any connection or license is validated.
     */
    private IServer server = null;
    /**
     * Source of getDateStarted, getTimeRunning, getTimeRunningSeconds and updateLoggingDuration.
     */
    private ElapsedTimer elapsedTimer=new ElapsedTimer();
    
    /**
     * Zero or less means no host-wide limit; ConnectionValidator only checks it when it is above
     * zero.
     */
    private int connectionLimit=0;
    /**
     * Filled by loadConfigFiles from the MP3 tag config; getMp3TagMap hands out this same map.
     */
    public Map mp3TagMap=new HashMap();

    /**
     * Guards clients and applications. shutdown, checkApplicationInstances,
     * startApplicationInstance and startStartupStreams hold the write side while calling methods
     * that lock it again. The lock must therefore allow reentry by the thread that owns it.
     */
    private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
    private boolean removeApplications = true;
    private IdleWorkersUtil idleWorkers = null;
    /**
     * Tracks the open network sessions. killClient and killRTSPSession scan it, and the scheduled
     * read and write figures are read from it.
     */
    private VHostSessionMap sessionMap=new VHostSessionMap(this);
    /**
     * Class name used by getOutputStream. The setter resolves it into outputStreamClass at once;
     * that field stays null when resolving fails, and getOutputStream then returns null.
     */
    private String byteArrayOutputStreamBaseClassPath = "";
    private Class outputStreamClass = null;

    private RTPContext rtpContext = new RTPContext(this);
    private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);

    private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
    private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

    /**
     * Only stored and read through isShuttingDown and setShuttingDown; shutdown itself does not
     * set it.
     */
    private boolean shuttingDown = false;
    /**
     * Taken from the Server singleton in the constructor, so the server must exist before any host
     * is built. getClient draws new client ids from it and removeClient hands them back.
     */
    private RandomIdGenerator clientIdGeneratorRandom = null;
    
  private Properties dynamicLogProperties = null;

    private UDPTransportManager udpTransportManager = new UDPTransportManager();
    
    private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
    
    // registry of HTTP streamer adapter implementations
    private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
    
    private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
    private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
    private DvrRecorderList dvrRecorderList=new DvrRecorderList();
    private DvrStoreList dvrStoreList = new DvrStoreList();
    
    /**
     * addStartupStream appends to this list under a lock on the list itself. startStartupStreams
     * and stopStartupStreams walk it in insertion order.
     */
    private List<StartupStream> startupStreams=new ArrayList<StartupStream>();
    /**
     * Only stored and returned by its accessors; startStartupStreams does not consult it.
     */
    private boolean startStartupStreams=true;
    
    /**
     * Order matters. The connection objects, idle worker holder and all counters exist before
     * loadExtension runs last, so an extension called with this host sees a fully built object.
     * The server singleton must already exist because the client id generator is fetched from it.
     */
    public VHost(String name)
    {
        this.name = name;
        netConnectionConnection = new NetConnectionConnection(this);
        mediaCasterConnection = new MediaCasterConnection(this);
       idleWorkers = new IdleWorkersUtil();
        clientIdGeneratorRandom = Server.getInstance().getClientIdGenerator();
        
        // Resolves the output stream class right away. If that fails, the error is logged and
        // getOutputStream returns null until a working name is set.
        setByteArrayOutputStreamBaseClassPath(FileChunk.valueOf(51 * 11,""));
        
        // One loop fills both eight-element arrays, so it relies on connectionCounterSimples being
        // at least as long as ioPerformanceCounters.
        for(int i=0;i<ioPerformanceCounters.length;i++)
        {
        	ioPerformanceCounters[i]=new IOPerformanceCounter();
        	connectionCounterSimples[i]=new ConnectionCounterSimple();
        }
        // Each license counter gets its type index and the shared licenseValidator, so license
        // checks from any counter go through LicenseValidator below.
        for(int i=0;i<licenseCounters.length;i++)
        {
        	licenseCounters[i]=new LicenseCounter(i);
        	licenseCounters[i].setLicenseValidator(licenseValidator);
        }
        
        loadExtension();
    }
    
    
    /**
     * Looks up an extension class by name, creates it through its no-argument constructor and
     * calls its method that takes an IVHost, passing this host. Only after that call succeeds are
     * the instance and its Class stored in properties, where invokeExtensionMethod finds them.
     * Every exception is swallowed: when the class is absent or the call fails, the host still
     * starts and the two properties stay unset.
     */
    private final void loadExtension()
    {
		try 
		{
			Class extensionClass = Class.forName(Base64.insert("",186 / 32));
			if(extensionClass!=null)
			{
				Object extension = extensionClass.newInstance();
				if(extension!=null)
				{
					Method method= extensionClass.getMethod(Base64.insert("",47 * 5),IVHost.class);
					if(method!=null)
					{
						method.invoke(extension, this);
						properties.put(Base64.insert("",206 / 32), extension);
						properties.put(FileChunk.valueOf(266 / 65,""),extensionClass);
					}
				}
			}
		} 
		catch (Exception e) {}
    }
    
    /**
     * Calls a public no-argument method with the given name on the stored extension instance. If
     * loadExtension stored nothing, one of the two lookups is null and nothing happens. Lookup and
     * invocation errors are swallowed, so an extension method that throws fails silently.
     */
    private final void invokeExtensionMethod(String method)
    {
    	try
		{
			Class extensionClass=(Class)properties.get(Base64.insert("",-47 - 9));
			if(extensionClass!=null)
			{
				Object extension=properties.get(Base64.insert("",15 * 33));
				if(extension!=null)
				{
					Method m = extensionClass.getMethod(method);
					if(m!=null)
						m.invoke(extension);
				}
			}
		}
		catch (Exception e) {}
    }
    
    /**
     * initWinMedia, startWinMedia and stopWinMedia each pass one fixed method name to
     * invokeExtensionMethod, and each does nothing when no extension was loaded. init calls only
     * initWinMedia.
     */
    public void initWinMedia()
    {
    	invokeExtensionMethod(FileChunk.valueOf(5 * 53,""));
    }
    
    public void startWinMedia()
    {
    	invokeExtensionMethod(FileChunk.valueOf(31 * 15,""));
    }
    
    public void stopWinMedia()
    {
    	invokeExtensionMethod(Base64.insert("",45 * 35));
    }
    
   /**
    * Must be a Server instance, since ConnectionValidator and LicenseValidator cast it to Server.
    */
   @NoMBean
    public void setServer(IServer server)
    {
    	this.server = server;
    }
    
    /**
     * Must run once, after construction. homePath is stored first because loadConfigFiles and
     * initLogging build every path from it. Config loading comes before the scheduler, pools and
     * idle workers are created, so any sizes the loaders set on this host are in place when those
     * fields are read.
     */
    @NoMBean
    public void init(String homePath)
    {
        this.homePath = normalizeHomePath(homePath);
        loadConfigFiles();

        initLogging();

        // A daemon thread, so the watchdog alone does not keep the JVM running; shutdown halts it.
        watchDogThread = new VHostWatchdog(this, 500);
        watchDogThread.setName(FileChunk.valueOf(125 - 50,""));
        watchDogThread.setDaemon(true);
        watchDogThread.start();

        ioScheduler.init(fileIOPoolSize);

        if (coreTransportPoolSize > 0)
        {
            // The pool name ends with the host name, so pools of different hosts can be told
            // apart.
            transportThreadPool = new ThreadPool(this, FileChunk.valueOf(278 / 92,"") + name);
            transportThreadPool.init(coreTransportPoolSize);
        }
        if (coreHandlerPoolSize > 0)
        {
            handlerThreadPool = new ThreadPool(this, FileChunk.valueOf(41 * 31,"") + name);
            handlerThreadPool.init(coreHandlerPoolSize);
        }

        // start idle workers
        idleWorkers.setWorkerCount(getIdleWorkerCount());
        idleWorkers.setPollFreq(getIdleCheckFrequency());
        idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
        // Workers start only after count, poll frequency and minimum wait have been set from the
        // fields. Later setter calls on this host do not reach the running workers.
        idleWorkers.start();

        // The UDP transport manager gets this host first, then the RTP and HTTP streamer contexts
        // start. shutdown stops these two contexts before anything else.
        udpTransportManager.init(this);
        rtpContext.init();
        httpStreamerContext.init();
        
        // The extension hook runs last, once every subsystem above is up.
        initWinMedia();
    }

    
    /**
     * Returns false whenever the server config comes from a URL. Otherwise it compares homePath
     * with the path Bootstrap.getServerHome(1) returns, using File.equals. That compares the path
     * strings as given without resolving them, so two spellings of one directory count as
     * different. initLogging uses this to skip per-host logging when the host shares that home.
     */
    public boolean isHomePathAppPath()
    {
    	if(Bootstrap.isServerURLConfig())
    		return false;
    	
    	String applicationsPath=Bootstrap.getServerHome(1);
    	return new File(homePath).equals(new File(applicationsPath));
    }
    
    /**
     * Applies only to a host with its own home. A local logging properties file wins; otherwise a
     * config URL with the host name appended is used. With neither, nothing happens and, unlike
     * loadConfigFiles, nothing is logged.
     */
    private final void initLogging()
    {
    	if (!isHomePathAppPath())
		{
			String propertiesPath = homePath + File.separatorChar + Base64.insert("",938 / 153) + File.separatorChar + Base64.insert("",7 - 33);
			File propertiesFile = new File(propertiesPath);
			if (propertiesFile.exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(propertiesPath),this);
			}
			else
			{
                if (Bootstrap.getConfigURL() != null)
                {
                    WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.insert("",41 - 33) 
                    		+ URLUtils.encodeValue(getName()) + FileChunk.valueOf(717 / 167,"") + URLUtils.encodeValue(FileChunk.valueOf(31 - 55,""))),this);
                }
			}
		}
    }
    
    /**
     * Teardown order: the RTP and HTTP streamer contexts and the idle workers stop first. Then,
     * under the write lock, every client is killed and every application is unloaded with force.
     * Only after that are the watchdog, both pools and the I/O scheduler stopped. Afterwards the
     * pool fields are null, so the getters fall back to the server pools, and getIOScheduler
     * returns null.
     */
    public void shutdown()
    {
        List list = new ArrayList();

        rtpContext.shutdown();
        httpStreamerContext.shutdown();
        idleWorkers.halt();

        applicationLock.writeLock().lock();
        try
        {
            // close active clients
            list.addAll(clients.keySet());

            // The ids were copied first because killClient ends in removeClient, which removes
            // from clients while this loop runs; iterating the live key set would fail.
            Iterator iterator = list.iterator();
            while (iterator.hasNext())
            {
                Integer id = (Integer) iterator.next();
                killClient(id.intValue());
            }
            list.clear();

        // shutdown applications
            iterator = applications.keySet().iterator();
            // Names are copied into the list before any unload, because unloadApplication removes
            // entries from applications.
            while (iterator.hasNext())
            {
                String appName = new String((String) iterator.next());
                list.add(appName);
            }
            iterator = list.iterator();
            while (iterator.hasNext())
            {
                String appName = (String) iterator.next();
                IApplication application = getApplication(appName);
		// The logging context is cleared before and after each unload, so one application's
		// context does not stay on the thread for the next one.
		VHostUtils.clearLoggingContext();
                if (application != null)
                    unloadApplication(application, true);
		VHostUtils.clearLoggingContext();

            }
            list.clear();

        }
        catch (Exception e)
        {
            // An exception here ends the rest of the client and application loops. The lock is
            // still released in finally, and the watchdog, pools and scheduler below are still
            // stopped.
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(21 * 35,"") + e.toString());
            e.printStackTrace();
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        watchDogThread.halt();
        if (transportThreadPool != null)  // only close thread pool if it was autoconfigured
        {
            transportThreadPool.terminate();
            transportThreadPool = null;
        }
        if (handlerThreadPool != null)  // only close thread pool if it was autoconfigured
        {
            handlerThreadPool.terminate();
            handlerThreadPool = null;
        }

        // The null check lets a second shutdown pass this step, since the field is set to null
        // right after.
        if(ioScheduler!=null)
        	ioScheduler.terminate();

        ioScheduler = null;
    }

    /**
     * Shuts down every instance of the named application and then unloads it without force; an
     * unknown name does nothing. The whole step holds the write lock, so unloadApplication and its
     * listeners run with the lock held.
     */
    public void shutdownApplication(String appName)
    {
        applicationLock.writeLock().lock();
        try
        {
            Application application = (Application)applications.get(appName);
            if (application != null)
            {
                Iterator iterator = application.getAppInstanceNames().iterator();
                while (iterator.hasNext())
                {
                    String instanceName = (String) iterator.next();
                    application.shutdownAppInstance(instanceName);
                }
                unloadApplication(application, false);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",167 / 35) + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
    }

    /**
     * The one-argument form passes null for the instance, which the two-argument form replaces
     * with the default instance name.
     */
    public boolean startApplicationInstance(String appName)
    {
    	return startApplicationInstance(appName,null);
    }
    
    /**
     * Missing application or instance names are replaced by defaults. getApplication loads the
     * application if its folder or remote config exists, and the result is true when
     * getAppInstance then returns an instance. A missing application or any exception gives false.
     * The write lock is held throughout.
     */
    public boolean startApplicationInstance(String appName, String appInstance)
    {
        boolean ret = false;
        applicationLock.writeLock().lock();
        try
        {
            if (appName == null)
                appName = Base64.insert("",1271 / 194);
            if (appInstance == null)
            	appInstance = FileChunk.valueOf(21 * 43,"");
            IApplication application = getApplication(appName);
            if (application != null)
            {
                ret = application.getAppInstance(appInstance) != null;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",32 - -24) + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        return ret;
    }

    public boolean touchApplicationInstance(String appName)
    {
    	return touchApplicationInstance(appName,null);
    }
    
    /**
     * Same lookup as startApplicationInstance, except that the instance found is touched and only
     * then is true returned. Null from getAppInstance gives false.
     */
    public boolean touchApplicationInstance(String appName, String appInstance)
    {
        boolean ret = false;
        applicationLock.writeLock().lock();
        try
        {
            if (appName == null)
                appName = FileChunk.valueOf(1070 / 218,"");
            if (appInstance == null)
            	appInstance = FileChunk.valueOf(11 * 59,"");
            IApplication application = getApplication(appName);
            if (application != null)
            {
                IApplicationInstance appInst = application.getAppInstance(appInstance);
                if (appInst != null)
                {
                    appInst.touch();
                    ret = true;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(753 / 236,"") + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        return ret;
    }

    /**
     * Joins local and remote names without removing duplicates, so one application can appear
     * twice. Local entries under the applications folder must pass a name-prefix test and be
     * existing directories. Remote names are added whenever a config URL is set. createApplication
     * and removeApplication decide whether an application exists from this list.
     */
    public List getApplicationFolderNames()
    {
    	List list = new ArrayList();
    	
    	String applicationsPath = getHomePath();
        applicationsPath = applicationsPath + FileChunk.valueOf(59 * 25,"");
    	File appsDir=new File(applicationsPath);
        if (appsDir.exists())
        {
        	File[] folders=appsDir.listFiles();
        	for(int i=0;i<folders.length;i++)
        	{
            	File folder = folders[i];
            	if (!folder.getName().startsWith(""))
            	{
            		if(folder.exists() && folder.isDirectory()) // add filename to list
                		list.add(folder.getName());
            	}
        	}
        }
    	
		if (Bootstrap.getConfigURL() != null)
		{
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.insert("",861 / 129) 
					+ URLUtils.encodeValue(getName()) + FileChunk.valueOf(27 + 96,"") + URLUtils.encodeValue(FileChunk.valueOf(47 + 59,"")))));
		}

		return list;
    }	

    /**
     * A snapshot of loaded application names only. Applications that exist on disk but were never
     * requested are not included.
     */
    public List getApplicationNames()
    {
    	List list = new ArrayList();

        applicationLock.readLock().lock();
        try
        {
            list.addAll(applications.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(-32 + 117,"") + e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }

        return list;
    }
    
    /**
     * The application's I/O figures are added to the host total before it shuts down, so they are
     * kept after it is gone. The map entry is removed only after shutdown returns. Listeners are
     * notified after this method drops its own hold on the lock, but callers such as shutdown and
     * checkApplicationInstances still hold the write lock at that point.
     */
    private final void unloadApplication(IApplication application, boolean force)
    {
        ((Application)application).addIOPerformance(ioPerformanceCounter);

        application.shutdown(force);

        applicationLock.writeLock().lock();
        try
        {
            String name = application.getName();
            applications.remove(name);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",790 / 225) + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }

        notifyApplicationDestroy(application);
    }

    /**
     * Returns the path unchanged, so init stores it exactly as given.
     */
    private final String normalizeHomePath(String homePath)
    {
        return homePath;
    }

    public String getProperty(String name)
    {
        return properties.getPropertyStr(name);
    }

    /**
     * Every config kind follows the same rule. A local file under the home path wins; otherwise,
     * when a config URL is set, the same data is loaded from that URL with the encoded host name
     * and a kind name added as parameters; otherwise an error naming the local path is logged. The
     * transcoder and DVR kinds have no error branch. HTTP streamer adapters are initialized last,
     * after every loader has run.
     */
    private final void loadConfigFiles()
    {
        String rootConfigURL = Bootstrap.getConfigURL();
        String streamTypesPath = homePath + File.separatorChar + FileChunk.valueOf(-12 - -47,"") + File.separatorChar + FileChunk.valueOf(36 - -9,"");
        File streamTypesFile = new File(streamTypesPath);
        if (streamTypesFile.exists())
        {
            StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamTypesPath));
        }
        else if (rootConfigURL != null)
        {
        	StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(rootConfigURL, 
        			Base64.insert("",-63 - -13) + URLUtils.encodeValue(getName()) + Base64.insert("",-36 - -55) + URLUtils.encodeValue(FileChunk.valueOf(122 - 84,""))));
        }
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",53 + 45) + streamTypesPath);
        }

        // Media reader definitions feed getMediaReaderContentType, where a reader type missing
        // from them counts as content type 1.
        String mediaReadersPath = homePath + File.separatorChar + FileChunk.valueOf(62 - 54,"") + File.separatorChar + FileChunk.valueOf(-64 - -15,"");
        File mediaReadersFile = new File(mediaReadersPath);
        if (mediaReadersFile.exists())
        {
            MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(mediaReadersPath));
        }
        else if (rootConfigURL != null)
        {
        	MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(rootConfigURL, 
        			FileChunk.valueOf(1143 / 175,"") + URLUtils.encodeValue(getName()) + FileChunk.valueOf(-32 - -46,"") + URLUtils.encodeValue(Base64.insert("",-45 - 18))));
        }
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",85 - 55) + mediaReadersPath);
        }

        String mediaWritersPath = homePath + File.separatorChar + Base64.insert("",324 / 92) + File.separatorChar + Base64.insert("",76 + 87);
        File mediaWritersFile = new File(mediaWritersPath);
        if (mediaWritersFile.exists())
        {
            MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(mediaWritersPath));
        }
        else if (rootConfigURL != null)
        {
        	MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(rootConfigURL, 
        			Base64.insert("",248 / 71) + URLUtils.encodeValue(getName()) + FileChunk.valueOf(894 / 254,"") + URLUtils.encodeValue(FileChunk.valueOf(41 + 5,""))));
        }
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",15 * 19) + mediaWritersPath);
        }

        String mp3TagsPath = homePath + File.separatorChar + Base64.insert("",44 + 103) + File.separatorChar + Base64.insert("",108 + 8);
        File mp3TagsFile = new File(mp3TagsPath);
        if (mp3TagsFile.exists())
        {
            VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagsPath));
        }
        else if (rootConfigURL != null)
        {
        	VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(rootConfigURL, 
        			FileChunk.valueOf(27 * 47,"") + URLUtils.encodeValue(getName()) + FileChunk.valueOf(-53 - -30,"") + URLUtils.encodeValue(FileChunk.valueOf(10 - -23,""))));
        }
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",75 + 114) + mp3TagsPath);
        }

        String httpStreamerPath = homePath + File.separatorChar + Base64.insert("",3 * 19) + File.separatorChar + FileChunk.valueOf(-37 - -63,"");
        File httpStreamerFile = new File(httpStreamerPath);
        if (httpStreamerFile.exists())
        {
            HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerPath));
        }
        else if (rootConfigURL != null)
        {
        	HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(rootConfigURL, 
        			FileChunk.valueOf(12 + 86,"") + URLUtils.encodeValue(getName()) + FileChunk.valueOf(14 - -34,"") + URLUtils.encodeValue(Base64.insert("",55 - 19))));
        }
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",122 - 88) + httpStreamerPath);
        }

        String liveStreamPacketizerPath = homePath + File.separatorChar + FileChunk.valueOf(724 / 133,"") + File.separatorChar + Base64.insert("",39 * 61);
        File liveStreamPacketizerFile = new File(liveStreamPacketizerPath);
        if (liveStreamPacketizerFile.exists())
        {
        	LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamPacketizerPath));
        }
        else if (rootConfigURL != null)
        {
        	LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(rootConfigURL, 
        			FileChunk.valueOf(29 - 2,"") + URLUtils.encodeValue(getName()) + Base64.insert("",61 * 47) + URLUtils.encodeValue(FileChunk.valueOf(8 + 108,""))));
        }
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",1370 / 236) + liveStreamPacketizerPath);
        }
        
        // With neither a local file nor a config URL, this kind is skipped without a log line; the
        // DVR kind below behaves the same way.
        String liveStreamTranscoderPath = homePath + File.separatorChar + FileChunk.valueOf(39 * 41,"") + File.separatorChar + Base64.insert("",1060 / 214);
        File liveStreamTranscoderFile = new File(liveStreamTranscoderPath);
        if (liveStreamTranscoderFile.exists())
        {
        	LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamTranscoderPath));
        }
        else if (rootConfigURL != null)
        {
        	LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(rootConfigURL, 
        			Base64.insert("",53 * 3) + URLUtils.encodeValue(getName()) + FileChunk.valueOf(13 * 5,"") + URLUtils.encodeValue(FileChunk.valueOf(15 * 31,""))));
        }

        String dvrPath = homePath + File.separatorChar + Base64.insert("",120 - 43) + File.separatorChar + FileChunk.valueOf(47 * 43,"");
        File dvrFile = new File(dvrPath);
        if (dvrFile.exists())
        {
        	DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrPath));
        }
        else if (rootConfigURL != null)
        {
        	DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(rootConfigURL, 
        			Base64.insert("",19 * 25) + URLUtils.encodeValue(getName()) + Base64.insert("",15 + 40) + URLUtils.encodeValue(FileChunk.valueOf(-25 - 48,""))));
        }


        
        // The host config loader is handed this host and runs after the component lists above have
        // been loaded.
        String vhostsPath = homePath + File.separatorChar + Base64.insert("",63 * 55) + File.separatorChar + FileChunk.valueOf(62 - -14,"");
        File vhostsFile = new File(vhostsPath);
        if(vhostsFile.exists())
        {
        	VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostsPath));
        }
        else if (rootConfigURL != null)
        {
        	VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(rootConfigURL, 
        			Base64.insert("",37 - 41) + URLUtils.encodeValue(getName()) + Base64.insert("",70 - 67) + URLUtils.encodeValue(Base64.insert("",581 / 136))));
        }
        else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",41 * 17) + vhostsPath);
		}
        
        String mediaCasterPath = homePath + File.separatorChar + FileChunk.valueOf(100 + 1,"") + File.separatorChar + FileChunk.valueOf(25 + 108,"");
        File mediaCasterFile = new File(mediaCasterPath);
        if (mediaCasterFile.exists())
        {
        	MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCasterPath));
        }
        else if (rootConfigURL != null)
        {
        	MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(rootConfigURL, 
        			Base64.insert("",45 * 51) + URLUtils.encodeValue(getName()) + FileChunk.valueOf(1478 / 222,"") + URLUtils.encodeValue(Base64.insert("",771 / 198))));
        }
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(37 * 9,"") + mediaCasterPath);
        }
        
        // The RTP loader is given the RTP context rather than this host.
        String rtpPath = homePath + File.separatorChar + FileChunk.valueOf(-21 - -12,"") + File.separatorChar + FileChunk.valueOf(29 - -47,"");
        File rtpFile = new File(rtpPath);
        if (rtpFile.exists())
        {
            RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(rtpPath));
        }
        else if (rootConfigURL != null)
        {
            RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(rootConfigURL, Base64.insert("",62 - -34) + URLUtils.encodeValue(getName()) + Base64.insert("",264 / 79) + URLUtils.encodeValue(FileChunk.valueOf(1092 / 160,""))));
        }
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",105 + 96) + rtpPath);
        }

        String authenticationPath = homePath + File.separatorChar + FileChunk.valueOf(45 * 5,"") + File.separatorChar + FileChunk.valueOf(6 - -31,"");
        File authenticationFile = new File(authenticationPath);
        if (authenticationFile.exists())
            AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationPath));
        else if (rootConfigURL != null)
            AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(rootConfigURL, FileChunk.valueOf(1199 / 242,"") + URLUtils.encodeValue(getName()) + Base64.insert("",1075 / 171) + URLUtils.encodeValue(FileChunk.valueOf(35 + 80,""))));
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",2 - 48) + authenticationPath);
        }
        
        

        // Startup stream definitions for this host are loaded here; startStartupStreams later acts
        // on the startupStreams list.
        String startupStreamsPath = homePath + File.separatorChar + FileChunk.valueOf(-40 - -38,"") + File.separatorChar + FileChunk.valueOf(25 * 61,"");
        File startupStreamsFile = new File(startupStreamsPath);
        if (startupStreamsFile.exists())
        	VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsPath));
        else if (rootConfigURL != null)
        	VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(rootConfigURL, FileChunk.valueOf(55 * 5,"") + URLUtils.encodeValue(getName()) + FileChunk.valueOf(51 * 63,"") + URLUtils.encodeValue(FileChunk.valueOf(51 * 33,""))));
        else
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(687 / 149,"") + startupStreamsPath);
        }
 
        
        // initialize adapters
        initHTTPStreamerAdapters();
    }

    @NoMBean
    public StreamList getStreamTypes()
    {
        return streamTypes;
    }

    public int getClientTimeout()
    {
        return clientTimeout;
    }

    /**
     * The increment happens inside a block synchronized on the generator, so callers on different
     * threads advance it one at a time.
     */
    public int getNextNetConnectionId()
    {
        synchronized(netConnectionIdGenerator)
        {
            return netConnectionIdGenerator.incNetConnectionID();
        }
    }

    /**
     * Same pattern as getNextNetConnectionId, with its own generator and its own monitor.
     */
    public int getNextMediaCasterId()
    {
        synchronized(mediaCasterIdGenerator)
        {
            return mediaCasterIdGenerator.incMediaCasterID();
        }
    }

    /**
     * An id of -1 asks for a new client. With create set, a fresh id comes from the server-wide
     * random generator before the lock is taken, and the client is built and put in the map under
     * the write lock; the method returns null if that throws. -1 without create returns null. Any
     * other id is a lookup under the read lock and returns null when absent.
     */
    @NoMBean
    public IClient getClient(int id, boolean create)
    {
        IClient clientServer = null;

        if(id==-1)
        {
		IClient tclientServer=null;

		if(create)
		{
	        	int nid=clientIdGeneratorRandom.getNextId();

	        	// If we need to create a new connection do it inside the lock
	            applicationLock.writeLock().lock();
	            try
	            {
	                tclientServer = new Client(this, nid);
	                clients.put(new Integer(nid), tclientServer);
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",880 / 150) + e.toString());
	            }
	            finally
	            {
	                applicationLock.writeLock().unlock();
	            }
	            
	            clientServer=tclientServer;
		}
        }
        else	// lookup of an existing client
        {
                applicationLock.readLock().lock();
                clientServer = clients.get(new Integer(id));
                applicationLock.readLock().unlock();
        }

        return clientServer;
    }

    /**
     * Moves a client from its current host's map into this one. The old host's lock is released
     * before this host's lock is taken, so no thread holds two hosts' locks at once; in between,
     * the client is in neither map. The client's own reparentClient runs before it is put here,
     * and its id is kept.
     */
    @NoMBean
    public void reparentClient(IClient client)
    {
        VHost oldParentVHost = (VHost) client.getVHost();

        oldParentVHost.applicationLock.writeLock().lock();
        
        int id = client.getClientId();
        try{
            oldParentVHost.clients.remove(new Integer(id));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(28 + 123,"") + e.toString());
        }
        finally
        {
            oldParentVHost.applicationLock.writeLock().unlock();
        }
        
        applicationLock.writeLock().lock();
        try
        {
            client.reparentClient(this);
            clients.put(new Integer(id), client);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(96 + 124,"") + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
    }
    
    @NoMBean
    public IClient getClient(int id)
    {
    	// Lookup only: since create is false, an id of -1 returns null.
    	return getClient(id,false);
    }

    /**
     * Takes a snapshot of loaded names under the read lock, then handles each application without
     * it. doWatchdog runs first; then, under the write lock, an application left with zero
     * instances is unloaded without force. getApplication does the lookup, so a name unloaded by
     * another thread since the snapshot is loaded again if its folder or remote config still
     * exists.
     */
    private final void checkApplicationInstances()
    {
        // doWatchdog on applicationInstances
        applicationLock.readLock().lock();
        List list = new ArrayList(applications.keySet());
        applicationLock.readLock().unlock();

        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            String appName = (String) iterator.next();
            Application application = (Application) getApplication(appName);
            if(application!=null)
            {
                VHostUtils.clearLoggingContext();

                application.doWatchdog();
                WMSReadWriteLock lock = getApplicationLock();
                lock.writeLock().lock();
                try
                {
                    // remove empty applications
                    if (application.getInstanceCount() == 0)
                    {
                        unloadApplication(application, false);
                    }
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.valueOf(-52 - 51,"") + e.toString());
                }
                finally
                {
                    lock.writeLock().unlock();
                }

                VHostUtils.clearLoggingContext();

            }
        }
        list.clear();
    }

    /**
     * Each housekeeping step has its own try block. A failure in one step, for example the client
     * timeout check, is logged and the later steps still run. The trace lines stay off because the
     * local flag is false.
     */
    @NoMBean
    public void doWatchdog()
    {
        boolean debugWatchdog = false;

        // check client timeouts
        try
        {
            if(debugWatchdog) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("",13 - -20));
            checkClientTimeout();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.valueOf(77 - 30,"") + e.toString());
        }

        // doWatchdog on applicationInstances
        try
        {
            if(debugWatchdog) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(48 + 95,""));
            checkApplicationInstances();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",35 - 18) + e.toString());
        }

        // update io performance from applications
        try
        {
            if(debugWatchdog) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(873 / 171,""));
            updateApplicationIOPerformance();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",-49 - -33) + e.toString());
        }
        
        // idle processing for the udp transport manager
        try
        {
            getUDPTransportManager().doIdle();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",41 * 21) + e.toString());
        }

        // doWatchdog RTP context
        try
        {
            getRTPContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.valueOf(388 / 80,"") + e.toString());
        }
        
        // doWatchdog HTTPStreamer context
        try
        {
            getHTTPStreamerContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",40 - -46) + e.toString());
        }
    }

    /**
     * Snapshots the loaded applications under the read lock and calls updateIOPerformance on each
     * one outside it, so the lock is not held while applications update.
     */
    @NoMBean
    public void updateApplicationIOPerformance()
    {
        List list = new ArrayList();

        boolean debugWatchdog = false;

        applicationLock.readLock().lock();
        list.addAll(applications.values());
        applicationLock.readLock().unlock();
        
        if(debugWatchdog) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(25 - -59,"") + list.size());

        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
        	Application application = (Application)iterator.next();
            
            if(debugWatchdog) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(272 / 53,"") + application.getName());

            application.updateIOPerformance();
        }
    }

    /**
     * Ids are copied under the read lock and each client is fetched with a short read lock, so
     * clients removed in the meantime are skipped. A client is marked for killing only when it is
     * not waiting for I/O, has a touch time above zero, and that time is older than clientTimeout.
     * A touch time of 0 is set to now instead, which starts its timer. Kills happen after the
     * scan.
     */
    @NoMBean
    public void checkClientTimeout()
    {
        long ctime = System.currentTimeMillis();
        List toKill = null;

        List<Integer> clientIds = new ArrayList<Integer>();
        applicationLock.readLock().lock();
        clientIds.addAll(clients.keySet());
        applicationLock.readLock().unlock();
        
        for (Integer key : clientIds)
        {
            applicationLock.readLock().lock();
            IClient obj = clients.get(key);
            applicationLock.readLock().unlock();
            if (obj != null)
            {
                long stime = ((Client)obj).getTouch();
                if (!((Client)obj).isWaitingForIO() &&
                        (stime > 0 &&
                        ctime - stime > clientTimeout))
                {
                    if (toKill == null)
                        toKill = new ArrayList();
                    toKill.add(key);
                }
                else if (stime == 0)
                {
                    ((Client)obj).touch();
                }
            }
        }

        if (toKill != null)
        {
            Iterator iterator = toKill.iterator();
            while (iterator.hasNext())
            {
                int clientid = ((Integer)iterator.next()).intValue();

                applicationLock.readLock().lock();
                Client client = (Client)clients.get(new Integer(clientid));
                applicationLock.readLock().unlock();
                
                // The client may already be gone; the log line and killClient still run with the
                // bare id.
                try
                {
                    if(client!=null)
                        client.setThreadContext();
                }
                catch (Exception e)
                {

                }

                WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("",53 * 47) + clientid + FileChunk.valueOf(-15 - -5,""),FileChunk.valueOf(-35 - 45,""),"", 401, (client!=null?client.getClientId():clientid)+"");
                killClient(clientid);

                try
                {
                    // When this runs on a VHostWorkerThread, clear() is called on that thread
                    // after each kill, because the context set above belongs to a single client.
                    if(Thread.currentThread() instanceof VHostWorkerThread)
                        ((VHostWorkerThread)Thread.currentThread()).clear();
                }
                catch (Exception e)
                {

                }
            }
        }
    }
    
    /**
     * Closes the first session whose session info carries the given RTSP session id, so only one
     * session is closed even if several share that id. Sessions without session info are skipped.
     * A null id matches nothing, because equals(null) is false.
     */
    public void killRTSPSession(String sessionId)
    {
    	try
        {
	    	IoSession foundSession = null;
	    	
	    	Iterator iterator = sessionMap.getSessions().iterator();
	        while (iterator.hasNext())
	        {
	            IoSession session = (IoSession) iterator.next();
	            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(19 - 14,""));
	            if(sessionInfo==null)
	            	continue;
	
	            String rtspSessionId=sessionInfo.getRTSPSessionId();
	            if(rtspSessionId!=null && rtspSessionId.equals(sessionId))
	            {
	            	foundSession=session;
	            	break;
	            }
	        }
    
	        
	        WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 31 * 31)+sessionId);
	
	        if(foundSession!=null)
	            foundSession.close();
	   } 
       catch (Exception e)
       {
           WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",-57 - -37) + e.toString());
       }    	
    }

    /**
     * Sessions for the client are gathered first and closed afterwards. Each close and each
     * removeSession is wrapped on its own, so one failing session does not stop the rest.
     * removeClient runs at the end even when no session matched, dropping the client from the map
     * and shutting it down.
     */
    public void killClient(int clientid)
    {
        Iterator iterator = sessionMap.getSessions().iterator();
        List list = new ArrayList();
        while (iterator.hasNext())
        {
            IoSession session = (IoSession) iterator.next();
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(777 / 232,""));
            if(sessionInfo==null || sessionInfo.getClientId()!=clientid)
            	continue;

            list.add(session);
        }

        // must use ArrayList to avoid ConcurrentModificationException
        iterator = list.iterator();
        while (iterator.hasNext())
        {
        	IoSession session = (IoSession) iterator.next();
            
            WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.valueOf(47 * 29,"") + clientid + "");
            
            try
            {
                session.close();
            }
            catch (Exception e)
            {

            }
            try
            {
                removeSession(session);
            }
            catch (Exception e)
            {

            }
        }
        
        WMSLoggerFactory.getLogger(VHost.class).debug(Base64.insert("",63 * 15) + clientid + "" + list.size() + "");

        try
        {
            removeClient(clientid);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The map entry is removed under the write lock. The id goes back to the random generator
     * whether or not a client was mapped. The client's internal shutdown runs after the lock is
     * released.
     */
    public void removeClient(int clientid)
    {
    	IClient client = null;
        applicationLock.writeLock().lock();
        try
        {
        	client = clients.remove(new Integer(clientid));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(-20 - 6,"") + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        clientIdGeneratorRandom.releaseId(clientid);
        
        if(client!=null)
            (((Client)client)).shutdownClientInternal();
    }

    
    public int getClientCount()
    {
        int size = 0;
        applicationLock.readLock().lock();
        size = clients.size();
        applicationLock.readLock().unlock();
        return size;
    }

    /**
     * Checks only the loaded map and never loads anything. An empty name gives false, and a null
     * name throws on length().
     */
    public boolean isApplicationLoaded(String appName)
    {
        if (appName.length() == 0)
            return false;

        boolean ret = false;

        applicationLock.readLock().lock();
        try
        {
            ret = applications.containsKey(appName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",59 - 5) + e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }

        return ret;
    }

  /**
   * Double-checked loading. A read-locked lookup comes first; on a miss the write lock is taken
   * and the map checked again, because another thread may have loaded the name between the two
   * locks. A new Application is made only when applicationExists says so. An empty name or an
   * unknown application returns null.
   */
  @NoMBean
    public IApplication getApplication(String appName)
    {
        
        IApplication application = null;

        if (appName.length() == 0)
            return null;


        applicationLock.readLock().lock();
        try
        {
            application = (IApplication) applications.get(appName);
        }
        catch (Exception e)
        {

            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",25 * 59));
        }
        finally
        {
            applicationLock.readLock().unlock();
        }

        if (application == null)
        {
            applicationLock.writeLock().lock();
            try
            {
                // double check this is still valid
                application = (IApplication) applications.get(appName);
                if (application == null)
                {
                    if (applicationExists(appName))
                    {

                        // Before listeners hear of the new application, it gets a logging context,
                        // a ConnectionNotifier on its connection counter, and one LicenseNotifier
                        // for each of the twenty license types. All of this happens while the
                        // write lock is held.
                        application = new Application(appName, this);
                        applications.put(appName, application);
		        
		        WMSLoggerFactory.initContextLogging(application);
		        
                        ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
                        application.getConnectionCounter().addConnectionListener(connectionNotifier);

                        for(int i=0;i<licenseCounters.length;i++)
                        {
                            LicenseNotifier licenseNotifier = new LicenseNotifier(this);
                            ((Application)application).getLicenseCounter(i).addLicenseListener(licenseNotifier);
                        }
                        
                        notifyApplicationCreate(application);

                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(37 * 27,""));
            }
            finally
            {
                applicationLock.writeLock().unlock();
            }
        }
        
        return application;
    }

    /**
     * True when a directory named after the application exists under the applications path. Only
     * when it does not, and a config URL is set, is the remote config asked, with the host name, a
     * kind name and the application name as parameters.
     */
    public boolean applicationExists(String appName)
    {
        String appPath = getHomePath() + FileChunk.valueOf(56 - 43,"") + appName;
        File appFile = new File(appPath);

        boolean exists = appFile.exists() && (appFile.isDirectory());

        if (!exists && Bootstrap.getConfigURL() != null)
        {
        	String appXML = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.insert("",63 - -43) 
        			+ URLUtils.encodeValue(getName()) + FileChunk.valueOf(111 + 84,"") + URLUtils.encodeValue(FileChunk.valueOf(45 * 53,"")) 
        			+ FileChunk.valueOf(17 * 11,"") + URLUtils.encodeValue(appName));
        	exists = VHostUtils.doesApplicationExist(appXML);
        }

        return exists;
    }

    public String getHomePath()
    {
        return homePath;
    }

    @NoMBean
    public WMSProperties getProperties()
    {
        return properties;
    }

    public int getCoreTransportPoolSize()
    {
        return coreTransportPoolSize;
    }

    /**
     * Like the other pool and I/O sizes, this takes effect only when set before init.
     */
    public void setCoreTransportPoolSize(int coreTransportPoolSize)
    {
        this.coreTransportPoolSize = coreTransportPoolSize;
    }

    public int getCoreHandlerPoolSize()
    {
        return coreHandlerPoolSize;
    }

    public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
    {
        this.coreHandlerPoolSize = coreHandlerPoolSize;
    }

    public void setClientTimeout(int clientTimeout)
    {
        this.clientTimeout = clientTimeout;
    }

    @NoMBean
    public HostPortList getHostPortsList()
    {
        return hostPortsList;
    }
    
    /**
     * Returns the same pool as getHandlerThreadPool.
     */
    @NoMBean
    public ThreadPool getThreadPool()
    {
    	return getHandlerThreadPool();
    }

    /**
     * Returns this host's pool when init made one, else the server's.
     */
    @NoMBean
    public ThreadPool getTransportThreadPool()
    {
    	return transportThreadPool==null?Server.getInstance().getTransportThreadPool():transportThreadPool;
    }

    @NoMBean
    public ThreadPool getHandlerThreadPool()
    {
    	return handlerThreadPool==null?Server.getInstance().getHandlerThreadPool():handlerThreadPool;
    }

    public String getName()
    {
        return name;
    }

    @NoMBean
    public HostPort getAdminInterfaceHostPort()
    {
        return adminInterfaceHostPort;
    }

    @NoMBean
    public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
    {
        this.adminInterfaceHostPort = adminInterfaceHostPort;
    }

    /**
     * Registers the acceptor and its handler as a two-entry map under the host port, replacing any
     * earlier entry for the same port. Listeners receive the same map and are called while the
     * acceptors monitor is held.
     */
    @NoMBean
    public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler)
    {
        synchronized(acceptors)
        {
            Map map = new HashMap();
            map.put(FileChunk.valueOf(18 - 42,""), acceptor);
            map.put(Base64.insert("",47 * 63), ioHandler);
            acceptors.put(hostPort, map);
            notifyAcceptorCreate(hostPort, map);
        }
    }

    /**
     * When no entry exists for the port, listeners receive a null map.
     */
    @NoMBean
    public void removeAcceptor(HostPort hostPort)
    {
        synchronized(acceptors)
        {
            Map map = (Map)acceptors.remove(hostPort);
            notifyAcceptorDestroy(hostPort, map);
        }
    }

    /**
     * A shallow copy: callers can iterate it without the lock, but the inner maps are the same
     * objects stored here.
     */
    @NoMBean
    public Map getAcceptors()
    {
        synchronized(acceptors)
        {
            return new HashMap(acceptors);
        }
    }

    @NoMBean
    public void addIdleWorkerListener(IIdleWorkerNotify listener)
    {
        idleWorkers.addIdleWorkerListener(listener);
    }

    @NoMBean
    public void removeIdleWorkerListener(IIdleWorkerNotify listener)
    {
        idleWorkers.removeIdleWorkerListener(listener);
    }

    /**
     * Session bookkeeping is delegated to sessionMap, which killClient and killRTSPSession scan.
     */
    @NoMBean
    public void addSession(Object session)
    {
    	sessionMap.addSession(session);
    }

    @NoMBean
    public void notifySessionOpen(Object object, int port, IClient client)
    {
        sessionMap.notifySessionOpen(object, port, client);
    }

    @NoMBean
    public void removeSession(Object session)
    {
    	sessionMap.removeSession(session);
    }
    
    @NoMBean
    public List getSessions()
    {
    	return sessionMap.getSessions();
    }
    
    public int getFileIOPoolSize() {
        return fileIOPoolSize;
    }

    /**
     * Read only by init, to size the I/O scheduler.
     */
    public void setFileIOPoolSize(int fileIOPoolSize) {
        this.fileIOPoolSize = fileIOPoolSize;
    }

    @NoMBean
    public NetConnectionConnection getNetConnectionConnection()
    {
        return netConnectionConnection ;
    }

    @NoMBean
    public MediaCasterConnection getMediaCasterConnection()
    {
        return mediaCasterConnection ;
    }

    
    @NoMBean
    public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
    {
        this.netConnectionConnection = netConnectionConnection;
    }

    public int getNetConnectionProcessorCount()
    {
        return netConnectionProcessorCount;
    }

    public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
    {
        this.netConnectionProcessorCount = netConnectionProcessorCount;
    }

    @NoMBean
    public void addApplicationListener(IApplicationNotify listener)
    {
        synchronized(applicationListeners)
        {
            applicationListeners.add(listener);
        }
    }

    @NoMBean
    public void removeApplicationListener(IApplicationNotify listener)
    {
        synchronized(applicationListeners)
        {
            applicationListeners.remove(listener);
        }
    }

    /**
     * The listener set is copied under its monitor and the listeners are called outside it, so a
     * listener can add or remove listeners without a ConcurrentModificationException. Call order
     * follows the HashSet and is not specified.
     */
    @NoMBean
    public void notifyApplicationCreate(IApplication application)
    {
        IApplicationNotify listener = null;

        List list = null;
        synchronized(applicationListeners)
        {
            list=new ArrayList(applicationListeners);
        }
        
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            listener = (IApplicationNotify)iterator.next();
            listener.onApplicationCreate(application);
        }
    }

    @NoMBean
    public void notifyApplicationDestroy(IApplication application)
    {
        IApplicationNotify listener = null;

        List list = null;
        synchronized(applicationListeners)
        {
            list=new ArrayList(applicationListeners);
        }
        
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            listener = (IApplicationNotify)iterator.next();
            listener.onApplicationDestroy(application);
        }
    }

    @NoMBean
    public void addAcceptorListener(IAcceptorNotify listener)
    {
        synchronized(acceptorListeners)
        {
            acceptorListeners.add(listener);
        }
    }

    @NoMBean
    public void removeAcceptorListener(IAcceptorNotify listener)
    {
        synchronized(acceptorListeners)
        {
            acceptorListeners.remove(listener);
        }
    }

    /**
     * Same copy-then-call pattern as notifyApplicationCreate, for acceptor listeners.
     */
    @NoMBean
    public void notifyAcceptorCreate(HostPort hostPort, Map map)
    {
        IAcceptorNotify listener = null;

        List list = null;
        synchronized(acceptorListeners)
        {
            list=new ArrayList(acceptorListeners);
        }
        
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            listener = (IAcceptorNotify)iterator.next();
            listener.onAcceptorCreate(hostPort, map);
        }
    }

    @NoMBean
    public void notifyAcceptorDestroy(HostPort hostPort, Map map)
    {
        IAcceptorNotify listener = null;

        List list = null;
        synchronized(acceptorListeners)
        {
            list=new ArrayList(acceptorListeners);
        }
        
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            listener = (IAcceptorNotify)iterator.next();
            listener.onAcceptorDestroy(hostPort, map);
        }
    }

    /**
     * Null after shutdown.
     */
    @NoMBean
    public IOScheduler getIOScheduler()
    {
        return ioScheduler;
    }

    /**
     * Passes the host's single total counter to each loaded application's addIOPerformance,
     * outside the lock. It returns that same object, so callers get the shared counter rather than
     * a copy.
     */
    @NoMBean
    public IOPerformanceCounter updateIOPerformance()
    {
        List list = null;

        applicationLock.readLock().lock();
        try
        {
            list = new ArrayList(applications.values());
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",49 * 29) + e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }

        if (list != null)
        {
            Iterator iterator = list.iterator();
            while (iterator.hasNext())
            {
            	Application application = (Application)iterator.next();
            	application.addIOPerformance(ioPerformanceCounter);
            }
        }

        return ioPerformanceCounter;
    }

    /**
     * connectionType must be 0 to 7. Each application works on the counter for that type, and that
     * counter is returned.
     */
    @NoMBean
    public IOPerformanceCounter updateIOPerformance(int connectionType)
    {
        List list = null;

        applicationLock.readLock().lock();
        try
        {
            list = new ArrayList(applications.values());
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(19 * 61,"") + e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }

        if (list != null)
        {
            Iterator iterator = list.iterator();
            while (iterator.hasNext())
            {
            	Application application = (Application)iterator.next();
            	application.addIOPerformance(connectionType, ioPerformanceCounters[connectionType]);
            }
        }

        return ioPerformanceCounters[connectionType];
    }

    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter()
    {
        return ioPerformanceCounter;
    }

    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
    {
        return ioPerformanceCounters[connectionType];
    }

    @NoMBean
    public ConnectionCounter getConnectionCounter()
    {
        return connectionCounter;
    }

    /**
     * connectionType must be 0 to 7, as for the I/O counters.
     */
    @NoMBean
    public ConnectionCounterSimple getConnectionCounter(int connectionType)
    {
        return connectionCounterSimples[connectionType];
    }
    
    @NoMBean
    public IConnectionValidator getConnectionValidator()
    {
    	return connectionValidator;
    }
    
    @NoMBean
    public ILicenseValidator getLicenseValidator()
    {
    	return licenseValidator;
    }
    
    public String getDateStarted()
    {
    	return elapsedTimer.getDateString();
    }
    
    public double getTimeRunningSeconds()
    {
    	return this.elapsedTimer.getTimeSeconds();
    }
    
    public String getTimeRunning()
    {
    	return this.elapsedTimer.getTimeString();
    }
    
    public int getConnectionLimit()
    {
    	return connectionLimit;
    }
    
    public void setConnectionLimit(int connectionLimit)
    {
    	this.connectionLimit=connectionLimit;
    }
    
    @NoMBean
    public MediaReaderList getMediaReaders()
    {
    	return mediaReaders;
    }
    
    @NoMBean
    public MediaWriterList getMediaWriters()
    {
    	return mediaWriters;
    }
    
    @NoMBean
    public Map getMp3TagMap()
    {
    	return mp3TagMap;
    }
    
    /**
     * getTime is divided by 1000.0, so 12345 becomes 12.345; the result is stored as a Double
     * global log value.
     */
    @NoMBean
    public void updateLoggingDuration()
    {
    	WMSLoggerFactory.putGlobalLogValue(Base64.insert("",587 / 138), new Double(elapsedTimer.getTime()/1000.0));
    }
    
    public int getApplicationTimeout()
    {
    	return applicationTimeout;
    }
    
    public void setApplicationTimeout(int applicationTimeout)
    {
    	this.applicationTimeout=applicationTimeout;
    }

    public int getPingTimeout()
    {
    	return pingTimeout;
    }
    
    public void setPingTimeout(int pingTimeout)
    {
    	this.pingTimeout=pingTimeout;
    }

    public int getValidationFrequency()
    {
    	return validationFrequency;
    }
    
    public void setValidationFrequency(int validationFrequency)
    {
    	this.validationFrequency=validationFrequency;
    }
    
    public int getMaximumPendingWriteBytes()
    {
    	return maximumPendingWriteBytes;
    }
    
    public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
    {
    	this.maximumPendingWriteBytes=maximumPendingWriteBytes;
    }
    
    public int getMaximumSetBufferTime()
    {
    	return maximumSetBufferTime;
    }
    
    public void setMaximumSetBufferTime(int maximumSetBufferTime)
    {
    	this.maximumSetBufferTime=maximumSetBufferTime;
    }
    
    /**
     * Exposed so callers such as startStartupStreams can hold the lock around several calls. Every
     * lock must be paired with an unlock in a finally block.
     */
    @NoMBean
    public WMSReadWriteLock getApplicationLock()
    {
    	return applicationLock;
    }

    public boolean isRemoveApplications()
    {
    	return removeApplications;
    }
    
    public void setRemoveApplications(boolean removeApplications)
    {
    	this.removeApplications=removeApplications;
    }

    public int getClientIdleFrequency()
    {
    	return clientIdleFrequency;
    }
    
    public void setClientIdleFrequency(int clientIdleFrequency)
    {
    	this.clientIdleFrequency=clientIdleFrequency;
    }

    public int getRTPIdleFrequency()
    {
    	return rtpIdleFrequency;
    }
    
    public void setRTPIdleFrequency(int rtpIdleFrequency)
    {
    	this.rtpIdleFrequency=rtpIdleFrequency;
    }
    
    public int getIdleCheckFrequency()
    {
    	return idleCheckFrequency;
    }
    
    public void setIdleCheckFrequency(int idleCheckFrequency)
    {
    	this.idleCheckFrequency=idleCheckFrequency;
    }

    public int getIdleWorkerCount()
    {
    	return idleWorkerCount;
    }
    
    public void setIdleWorkerCount(int idleWorkerCount)
    {
    	this.idleWorkerCount=idleWorkerCount;
    }

    public int getKeepAliveTimeout()
    {
        return keepAliveTimeout;
    }
    
    public void setKeepAliveTimeout(int keepAliveTimeout)
    {
    	this.keepAliveTimeout=keepAliveTimeout;
    }
    
    public HostPortConfig getNetConnectionHostPortConfig()
    {
    	return netConnectionHostPortConfig;
    }
    
    public MediaCasterSettings getMediaCasterSettings()
    {
    	return mediaCasterSettings;
    }

    public MediaCasterList getMediaCasterList()
    {
    	return mediaCasterList;
    }
    
    public int getNetConnectionIdleFrequency() {
        return netConnectionIdleFrequency;
    }
    
    public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) {
        this.netConnectionIdleFrequency=netConnectionIdleFrequency;
    }

    public String getByteArrayOutputStreamBaseClassPath()
    {
    	return byteArrayOutputStreamBaseClassPath;
    }
    
    /**
     * Class.forName runs on every call. outputStreamClass is cleared first, so a failed name
     * leaves null rather than the previous class.
     */
    public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
    {
    	this.byteArrayOutputStreamBaseClassPath=byteArrayOutputStreamBaseClassPath;
    	outputStreamClass=null;
    	try
        {
			outputStreamClass=Class.forName(byteArrayOutputStreamBaseClassPath);	
		} 
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(23 * 47,"") + byteArrayOutputStreamBaseClassPath + FileChunk.valueOf(7 * 55,"") + e.toString());
		}
    }
    
    /**
     * Creates a new instance on every call, using the no-argument constructor. Returns null when
     * no class is resolved or instantiation fails. It also returns null when the class does not
     * implement IFasterByteArrayOutputStream, because the resulting ClassCastException is caught
     * too.
     */
    public IFasterByteArrayOutputStream getOutputStream()
    {
    	IFasterByteArrayOutputStream ret=null;
    	try
        {
	    	if(outputStreamClass!=null)
	    		ret=(IFasterByteArrayOutputStream)outputStreamClass.newInstance();	
		} 
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(56 + 74,"") + e.toString());
		}
    	return ret;
    }

    /**
     * These figures are read from sessionMap at call time.
     */
    public long getScheduledWriteMaxSessionBytes()
    {
        return sessionMap.getScheduledWriteMaxSessionBytes();
    }
    
    public int getScheduledWriteMaxSessionClientId()
    {
    	return sessionMap.getScheduledWriteMaxSessionClientId();
    }
    
    public long getScheduledWriteSessions()
    {
        return sessionMap.getScheduledWriteSessions();
    }
    
    public long getScheduledWriteRequests()
    {
        return sessionMap.getScheduledWriteRequests();
    }
    
    public long getScheduledWriteBytes()
    {
        return sessionMap.getScheduledWriteBytes();
    }
    
    public long getScheduledReadMaxSessionBytes()
    {
    	return sessionMap.getScheduledReadMaxSessionBytes();
    }

    public long getWaitingReadBytes()
    {
    	return sessionMap.getWaitingReadBytes();
    }
    
    public RTPContext getRTPContext()
    {
    	return rtpContext;
    }
    
    public HTTPStreamerContext getHTTPStreamerContext()
    {
    	return httpStreamerContext;
    }    
    
    public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
    {
    	return rtpDatagramConfigIncoming;
    }

    public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
    {
    	return rtpDatagramConfigOutgoing;
    }

    public AuthenticationList getAuthenticationList()
    {
    	return authenticationList;
    }

    public int getIdleMinimumWaitTime()
    {
    	return idleMinimumWaitTime;
    }
    
    public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
    {
    	this.idleMinimumWaitTime=idleMinimumWaitTime;
    }
    
    public IdleWorkersUtil getIdleWorkers()
    {
    	return idleWorkers;
    }

    public boolean isShuttingDown()
    {
    	return shuttingDown;
    }
    
    public void setShuttingDown(boolean shuttingDown)
    {
    	this.shuttingDown=shuttingDown;
    }

    public Properties getDynamicLogProperties()
    {
    	return dynamicLogProperties;
    }
    
    public void setDynamicLogProperties(Properties dynamicLogProperties)
    {
    	this.dynamicLogProperties=dynamicLogProperties;
    }
    
    public UDPTransportManager getUDPTransportManager()
    {
    	return udpTransportManager;
    }
    

    /**
     * Works on a copy of the acceptors, so closeHostPort can be called for each port without the
     * lock.
     */
    public void unbindAllHostPorts()
    {
        Map map = getAcceptors();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext())
        {
            HostPort hostPort = (HostPort) iterator.next();
            closeHostPort(hostPort, false);
        }
    }

    /**
     * Same as unbindAllHostPorts except for the flag, which only changes the wording of the log
     * lines. Both paths unbind the addresses and mark the port suspended.
     */
    public void suspendAllHostPorts()
    {
        Map map = getAcceptors();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext())
        {
            HostPort hostPort = (HostPort) iterator.next();
            closeHostPort(hostPort, true);
        }
    }

    /**
     * True when every acceptor's host port is suspended. With no acceptors at all, the loop never
     * runs and the result is also true.
     */
    public boolean isSuspended()
    {
        boolean ret = true;
        Map map = getAcceptors();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext())
        {
            HostPort hostPort = (HostPort) iterator.next();
            if(!hostPort.isSuspended())
                ret = false;
        }

        return ret;
    }

    /**
     * The port must have been registered through addAcceptor, since its map is read without a null
     * check. Each managed address is unbound only for a SocketAcceptor; a failure is logged and
     * the next address is still tried. Then every non-null HTTP provider gets onUnbind and the
     * port is marked suspended. The entry stays in acceptors, so the port is still listed
     * afterwards.
     */
    @NoMBean
    public void closeHostPort(HostPort hostPort, boolean suspend)
    {
        Map map = (Map)acceptors.get(hostPort);
        IoAcceptor acceptor = (IoAcceptor) map.get(Base64.insert("",19 * 25));
        Iterator keys = acceptor.getManagedServiceAddresses().iterator();
        while (keys.hasNext())
        {
            SocketAddress socketAddress = (SocketAddress) keys.next();
            WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.valueOf(33 * 5,"") + (suspend ? FileChunk.valueOf(47 * 19,""): FileChunk.valueOf(126 / 36,"")) + "" + getName() + Base64.insert("",68 + 41) + socketAddress);
            try
            {
            	if(acceptor instanceof SocketAcceptor)
            		((SocketAcceptor) acceptor).unbind(socketAddress);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",72 + 39) + (suspend ? Base64.insert("",96 + 28): FileChunk.valueOf(6 + 22,"")) + "" + getName() + Base64.insert("",533 / 160) + socketAddress + Base64.insert("",46 - 18) + e.toString());
            }
        }

        /* turn off http providers */
        List providers = hostPort.getHttpProviders();
        if (providers != null)
        {
            for (int i = 0; i < providers.size(); i++)
            {
                IHTTPProvider obj = (IHTTPProvider)providers.get(i);
                if (obj == null)
                    continue;
                obj.onUnbind(this,hostPort);
            }
        }

        hostPort.setSuspended(true);
    }
    
    @NoMBean
    public HTTPStreamerList getHTTPStreamerList()
    {
    	return httpStreamerList;
    }
    
    @NoMBean
    public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId)
    {
    	IHTTPStreamerAdapter adapter=null;
        synchronized(httpStreamerAdapters)
        {
        	adapter=httpStreamerAdapters.get(adapterId);
        }
        return adapter;
    }
    
    /**
     * Replaces any adapter already registered under the same id.
     */
    public void putHTTPStreamerAdapter(String streamerId,IHTTPStreamerAdapter adapter)
    {
        synchronized(httpStreamerAdapters)
        {
        	httpStreamerAdapters.put(streamerId, adapter);
        }
    }

    /**
     * Adapters are copied under the lock and initialized outside it, so registering adapters
     * during an init does not disturb the iteration. Adapters added after this point are not
     * initialized here.
     */
    private final void initHTTPStreamerAdapters()
    {
    	List list=new ArrayList();

    	synchronized(httpStreamerAdapters)
        {
    		list.addAll(httpStreamerAdapters.values());
        }

    	Iterator<IHTTPStreamerAdapter> iterator=list.iterator();
    	while(iterator.hasNext())
    	{
    		IHTTPStreamerAdapter adapter=iterator.next();
    		adapter.init();
    	}
    }
    
    /**
     * A snapshot of the ids; later registrations do not change the returned list.
     */
    public List<String> getHTTPStreamerAdapterIDs()
    {
    	List<String> ids=new ArrayList<String>();

    	synchronized(httpStreamerAdapters)
        {
    		ids.addAll(httpStreamerAdapters.keySet());
        }

    	return ids;
    }

    @NoMBean
    public LiveStreamPacketizerList getLiveStreamPacketizerList()
    {
    	return liveStreamPacketizerList;
    }
    
    @NoMBean
    public LiveStreamTranscoderList getLiveStreamTranscoderList()
    {
    	return liveStreamTranscoderList;
    }
    

    @NoMBean
    public DvrRecorderList getDvrRecorderList()
    {
    	return dvrRecorderList;
    }

    @NoMBean
    public DvrStoreList getDvrStoreList()
    {
    	return dvrStoreList;
    }
    
    @NoMBean
    public List<StartupStream> getStartupStreams()
    {
    	return startupStreams;
    }
    
    /**
     * Appended under a lock on the list itself.
     */
    public void addStartupStream(StartupStream startupStream)
    {
    	synchronized(startupStreams)
        {
    		startupStreams.add(startupStream);
        }
    }
    
    public boolean isStartStarupStreams()
    {
    	return startStartupStreams;
    }
    
    public void setStartStarupStreams(boolean startStartupStreams)
    {
    	this.startStartupStreams=startStartupStreams;
    }
    
    /**
     * For each startup entry, resolves the application and instance, turns the stream name into
     * one or more media caster stream names, and starts each one with the entry's caster type.
     * Problems are logged and the loop moves on: a missing application or instance, an unknown
     * caster type, or a stream that fails to start.
     */
    public void startStartupStreams()
    {
    	Iterator<StartupStream> iterator=startupStreams.iterator();
    	while(iterator.hasNext())
    	{
	    	StartupStream startupStream=iterator.next();
	    	String applicationName=startupStream.getApplicationName();
			String applicationInstance=Base64.insert("",11 - 43);
			String mediaCasterType=startupStream.getMediaCasterType();
			String streamName=startupStream.getStreamName();
	    	// When indexOf finds the separator, the text after it becomes the instance name and
	    	// the text before it the application name. Otherwise the default instance name set
	    	// above is kept.
	    	int idx=applicationName.indexOf("");
	    	if(idx>=0)
	    	{
		    	applicationInstance=applicationName.substring(idx+1);
		    	applicationName=applicationName.substring(0, idx);
	    	}
	    	IApplication application=null;
			IApplicationInstance inst=null;
	
			WMSReadWriteLock appLock = getApplicationLock();
            // Resolution holds the write lock so getApplication can load the application. The
            // stream work below runs after the lock is released.
            appLock.writeLock().lock();
			try
			{
				application=getApplication(applicationName);
				if(application!=null)
				{
					inst=application.getAppInstance(applicationInstance);
					if(inst==null)
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",49 * 7) + applicationName + "" + applicationInstance);					
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",1098 / 171) + applicationName + Base64.insert("",950 / 212));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(76 + 118,"") + e.toString());
			}
            finally
            {
                appLock.writeLock().unlock();
            }
			
			// Stream work runs only when both the application and the instance were found.
			if(application!=null && inst!=null)
			{
				IApplicationInstance appInstance=inst;
				MediaStreamMap mediaStreamMap=appInstance.getStreams();
				boolean needMediaCaster=true;
				String defaultStreamType=FileChunk.valueOf(30 - 58,"");
				String dvrPlaybackStream="";
				if(streamName!=null)
				{
	    			String streamNameSpecified=streamName;
	    			// A play alias is resolved before the name is decoded, so the alias target
	    			// decides the stream type.
	    			streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				}
				List<String> mediaCasterStreamNames = new ArrayList<String>();
           		
				if(streamName!=null)
				{
           		
					// Splits the name into a file name and a type, using the default type when the
					// name carries none.
					String[] streamAndType = ModuleUtils.decodeStreamExtension(streamName, defaultStreamType);
                	String streamFileName = streamAndType[0];
                	String streamType = streamAndType[1];
                	
                	// split off the trailing part of the name unless it is a DVR path
                	boolean isWOWZDVRPath=streamFileName.indexOf(Base64.insert("",79 - 45))>=0;
               		int idxDVRSegment=streamFileName.indexOf("");
               		if(!isWOWZDVRPath && idxDVRSegment>=0)
               		{
               			dvrPlaybackStream=streamFileName.substring(idxDVRSegment+1);
               			streamFileName=streamFileName.substring(0, idxDVRSegment);
               		}
               		streamName=streamFileName;
					
                	
                	int mrtContentType = appInstance.getMediaReaderContentType(streamType);
                	// Content type 2 marks a media list source. The list is parsed and its first
                	// segment's renditions are read. Each rendition of type 9 that is not flagged
                	// audio-only adds its name once to both the caster names and a new name group,
                	// and the group is then registered in the stream map. Example: renditions a, b
                	// (audio-only) and a again give caster names [a] and a group holding only a.
                	if(mrtContentType==2)
                	{
                		try
                		{
                			WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.valueOf(203 / 34,"") + appInstance.getContextStr() + Base64.insert("",431 / 105) + streamType.toUpperCase() + FileChunk.valueOf(24 - 5,""));
                		
	                		MediaList mediaList = MediaListUtils.parseMediaList(appInstance,streamFileName,streamType,null);
	                    	if(mediaList==null) 
	                    	{
	                    		WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.valueOf(709 / 140,"") + appInstance.getContextStr() + FileChunk.valueOf(7 * 57,""));
	                    	}
	                    	else
	                    	{
	                			MediaListSegment mls=mediaList.getFirstSegment();
	                    		if(mls==null)
	                        		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",5 * 41) + appInstance.getContextStr() + FileChunk.valueOf(19 - 14,""));
	                    		else
	                    		{
			                    	List<MediaListRendition> mediaRenditionList = mls.getRenditions();
			                    	// A list with no segment or no renditions only logs a warning.
			                    	// No stream is started for this entry, because the caster name
			                    	// list stays empty.
			                    	if(mediaRenditionList.size()<=0)
			                        	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",29 - 52) + appInstance.getContextStr() + FileChunk.valueOf(8 + 19,""));
			                    	else
			                    	{
			                    		MediaStreamMapGroup mediaStreamGroup=new MediaStreamMapGroup();
			                    		mediaStreamGroup.setName(streamFileName);
			                    		mediaStreamGroup.setMediaList(mediaList);
	
				                    	// get the renditions
				                    	for(int i=0;i<mediaRenditionList.size();i++)
				                    	{
				                    		MediaListRendition mediaListRendition = mediaRenditionList.get(i);
	
				                        	if(mediaListRendition.getType()==9)
				                    		{
				                        		if(!mediaListRendition.isWowzaAudioOnly())
				                            	{
					                    			String stream= mediaListRendition.getName();
					                    			if(!mediaCasterStreamNames.contains(stream))
					                    			{
				                            			mediaCasterStreamNames.add(stream);     
					                                	mediaStreamGroup.add(stream);
					                    			}
				                            	}
				                    		}
				                    	}
				                    	mediaStreamMap.addNameGroup(mediaStreamGroup);
	                    			}
	                    		}
	                    	}
                		}
                		catch(Exception e)
                		{
                			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",117 - 67) + appInstance.getContextStr() + FileChunk.valueOf(1241 / 192,"") + e.toString());
                		}
                	}
                	else
                	{
                   		// Any other content type gives a single caster name built from the type
                   		// and the file name.
                   		mediaCasterStreamNames.add(streamType+""+streamFileName);
                	}
				}
				else
				{
					// Without a stream name there is nothing to start for this entry.
					needMediaCaster=false;
				}
				
				// start the media caster streams
				if(needMediaCaster)
				{
					MediaCasterStreamManager casterStreamManager=inst.getMediaCasterStreams().getStreamManager();
					
					
					// An unknown caster type skips the whole entry; continue moves on to the next
					// startup stream.
					if(getMediaCasterList().getMediaCasterDef(mediaCasterType)==null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",87 - 30) + appInstance.getContextStr() + FileChunk.valueOf(27 + 48,"") + mediaCasterType);					
						continue;
					}
					
					// A false result from startStream logs a warning and the loop goes on, but an
					// exception ends the remaining names of this entry.
					try
	                {
						for(int i=0;i<mediaCasterStreamNames.size();i++)
	                	{
							String mediaCasterStreamName=mediaCasterStreamNames.get(i);
		                	if(!casterStreamManager.startStream(mediaCasterStreamName,mediaCasterType))
		                		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",51 + 110) + appInstance.getContextStr() + FileChunk.valueOf(114 - 86,"") + mediaCasterStreamName);	
		                	else
		                		WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("",15 * 11) + appInstance.getContextStr() + Base64.insert("",875 / 223) + mediaCasterStreamName);	
	                	}
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(25 * 27,"") + appInstance.getContextStr() + "" + streamName + Base64.insert("",39 - 3) + e.toString());
	                }
				}
			}
    	}
    }
    
    /**
     * Mirrors startStartupStreams, except that the application and instance are used only if
     * already loaded, so stopping never loads either one. Media list groups are removed from the
     * stream map instead of added, and each caster stream is stopped by name. An entry whose
     * application or instance is not loaded only logs a warning. The caster type is not checked
     * here.
     */
    public void stopStartupStreams()
    {
    	Iterator<StartupStream> iterator=startupStreams.iterator();
    	while(iterator.hasNext())
    	{
	    	StartupStream startupStream=iterator.next();
	    	String applicationName=startupStream.getApplicationName();
			String applicationInstance=FileChunk.valueOf(92 + 5,"");
			String mediaCasterType=startupStream.getMediaCasterType();
			String streamName=startupStream.getStreamName();
	    	int idx=applicationName.indexOf("");
	    	if(idx>=0)
	    	{
		    	applicationInstance=applicationName.substring(idx+1);
		    	applicationName=applicationName.substring(0, idx);
	    	}
	    	IApplication application=null;
			IApplicationInstance inst=null;
	
			WMSReadWriteLock appLock = getApplicationLock();
            appLock.writeLock().lock();
			try
			{
				// isApplicationLoaded and isAppInstanceLoaded guard the lookups, so getApplication
				// and getAppInstance only fetch what already exists.
				if(isApplicationLoaded(applicationName)) 
				{
					application=getApplication(applicationName);
					if(application!=null)
					{
						if(application.isAppInstanceLoaded(applicationInstance))
							inst=application.getAppInstance(applicationInstance);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.valueOf(-56 - 56,"") + e.toString());
			}
            finally
            {
                appLock.writeLock().unlock();
            }
			
			if(application!=null && inst!=null)
			{
				IApplicationInstance appInstance=inst;
				MediaStreamMap mediaStreamMap=appInstance.getStreams();
				boolean needMediaCaster=true;
				String defaultStreamType=Base64.insert("",-38 - -21);
				String dvrPlaybackStream="";
				if(streamName!=null)
				{
	    			String streamNameSpecified=streamName;
	    			streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				}
				List<String> mediaCasterStreamNames = new ArrayList<String>();
           		
				if(streamName!=null)
				{
           		
					String[] streamAndType = ModuleUtils.decodeStreamExtension(streamName, defaultStreamType);
                	String streamFileName = streamAndType[0];
                	String streamType = streamAndType[1];
                	
                	// split off the trailing part of the name unless it is a DVR path
                	boolean isWOWZDVRPath=streamFileName.indexOf(Base64.insert("",96 - 47))>=0;
               		int idxDVRSegment=streamFileName.indexOf("");
               		if(!isWOWZDVRPath && idxDVRSegment>=0)
               		{
               			dvrPlaybackStream=streamFileName.substring(idxDVRSegment+1);
               			streamFileName=streamFileName.substring(0, idxDVRSegment);
               		}
					
                	
                	int mrtContentType = appInstance.getMediaReaderContentType(streamType);
                	if(mrtContentType==2)
                	{
                		try
                		{
                			WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.valueOf(99 - 9,"") + appInstance.getContextStr() + FileChunk.valueOf(44 - 5,"") + streamType.toUpperCase() + FileChunk.valueOf(1100 / 225,""));
                		
	                		MediaList mediaList = MediaListUtils.parseMediaList(appInstance,streamFileName,streamType,null);
	                    	if(mediaList==null) 
	                    	{
	                    		WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.valueOf(1460 / 226,"") + appInstance.getContextStr() + Base64.insert("",1137 / 245));
	                    	}
	                    	else
	                    	{
	                			MediaListSegment mls=mediaList.getFirstSegment();
	                    		if(mls==null)
	                        		WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.valueOf(86 + 53,"") + appInstance.getContextStr() + Base64.insert("",22 - -62));
	                    		else
	                    		{
			                    	List<MediaListRendition> mediaRenditionList = mls.getRenditions();
			                    	if(mediaRenditionList.size()<=0)
			                        	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("",94 + 116) + appInstance.getContextStr() + FileChunk.valueOf(59 * 51,""));
			                    	else
			                    	{
			                    		MediaStreamMapGroup mediaStreamGroup=new MediaStreamMapGroup();
			                    		mediaStreamGroup.setName(streamFileName);
			                    		mediaStreamGroup.setMediaList(mediaList);
	
				                    	// get the renditions
				                    	for(int i=0;i<mediaRenditionList.size();i++)
				                    	{
				                    		MediaListRendition mediaListRendition = mediaRenditionList.get(i);
	
				                        	if(mediaListRendition.getType()==9)
				                    		{
				                        		if(!mediaListRendition.isWowzaAudioOnly())
				                            	{
					                    			String stream= mediaListRendition.getName();
					                    			if(!mediaCasterStreamNames.contains(stream))
					                    			{
				                            			mediaCasterStreamNames.add(stream);     
					                                	mediaStreamGroup.add(stream);
					                    			}
				                            	}
				                    		}
				                    	}
				                    	// The group is rebuilt with the same name and renditions
				                    	// as in startStartupStreams before it is removed.
				                    	mediaStreamMap.removeNameGroup(mediaStreamGroup);
	                    			}
	                    		}
	                    	}
                		}
                		catch(Exception e)
                		{
                			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.valueOf(53 * 43,"") + appInstance.getContextStr() + Base64.insert("",48 + 31) + e.toString());
                		}
                	}
                	else
                	{
                   		mediaCasterStreamNames.add(streamType+""+streamFileName);
                	}
				}
				else
				{
					needMediaCaster=false;
				}
				
				// stop the media caster streams
				MediaCasterStreamManager casterStreamManager=inst.getMediaCasterStreams().getStreamManager();
				// Names are stopped one by one. A false result from stopStream logs a warning
				// naming the application, instance and stream, and the loop continues.
				if(needMediaCaster)
				{
					for(int i=0;i<mediaCasterStreamNames.size();i++)
                	{
						String mediaCasterStreamName=mediaCasterStreamNames.get(i);
	                	if(!casterStreamManager.stopStream(mediaCasterStreamName))
	                		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",616 / 103) + applicationName + "" + applicationInstance + Base64.insert("",11 * 11) + mediaCasterStreamName);	
	                	else
	                		WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("",6 + 2) + applicationName + "" + applicationInstance + FileChunk.valueOf(3 * 17,"") + mediaCasterStreamName);	
                	}
				}
			}
			else
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",11 * 15) + applicationName + "" + applicationInstance + FileChunk.valueOf(3 * 29,"") + streamName);

    	}
    }
    
    /**
     * Lists every entry under the applications path that passes the name-prefix test, whether
     * loaded or not. The folder must exist, because File.list returns null otherwise and the loop
     * would throw.
     */
    public List getApplicationNamesStatic()
    {
    	List list = new ArrayList();

    	String applicationsPath = getHomePath() + FileChunk.valueOf(72 - 51,"");

    	File appsDir = new File(applicationsPath);
    	String[] files = appsDir.list();

    	for(int i=0; i<files.length; i++)
    	{
    		if(!files[i].startsWith(""))
    			list.add(files[i]);	
    	}

    	return list;
    }

    /**
     * Refuses names already in getApplicationFolderNames. Creates the config and log folders,
     * creates the config file and copies a source config into it, then writes the description and
     * one template-driven element. Two recognised template values each clear a particular element;
     * any other value is written as the text of a third. A false step or an IOException returns
     * false, and folders already made stay in place. The results of updateXMLElementValue are not
     * checked.
     */
    public boolean createApplication(String application, String description, String template)
    {
    	boolean ret=true;

    	// Abort this step if the application already exists
    	List applicationFolders = getApplicationFolderNames();
		if(applicationFolders.contains(application))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",51 - -44) + application + "");
			ret = false;
			return ret;
		}

		// Step 1: Create application framework
		String configDir = getHomePath() + Base64.insert("",13 + 51) + application + "";		
		File configdir = new File(configDir);
		// mkdirs returns false when the folder already exists, so an existing config folder also
		// makes this fail.
		if(configdir.mkdirs())
		{
			String logDir = getHomePath() + FileChunk.valueOf(112 + 14,"") + application + "";
			File logdir = new File(logDir);
			if(!logdir.mkdirs())
			{
				ret = false;
				return ret;
			}
		}
		else
		{
			ret = false;
			return ret;
		}

		// Step 2: Create application configuration
		try
		{
			String newDir = getHomePath() + FileChunk.valueOf(31 * 39,"") + application + FileChunk.valueOf(224 / 66,"");
			File newFile = new File(newDir);
			// createNewFile returns false when the file already exists, which also ends with
			// false.
			if(newFile.createNewFile())
			{
				File sourceFile=new File(getHomePath()+Base64.insert("",73 - 71));
				FileUtils.copyFile2(sourceFile,newFile);
			}
			else
			{
				ret = false;
				return ret;
			}
			
			// Step 3: Modify app configuration
			String appxmlpath = getHomePath() + FileChunk.valueOf(31 * 39,"") + application + FileChunk.valueOf(224 / 66,"");			
			updateXMLElementValue(appxmlpath,FileChunk.valueOf(105 - 101,""),description);
			
			if(FileChunk.valueOf(47 * 27,"").equals(template))
				updateXMLElementValue(appxmlpath,FileChunk.valueOf(595 / 148,""),"");
			else if(FileChunk.valueOf(31 + 121,"").equals(template))
				updateXMLElementValue(appxmlpath,Base64.insert("",348 / 100),"");
			else
				updateXMLElementValue(appxmlpath,FileChunk.valueOf(51 + 75,""),template);
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",58 + 46));
			ret = false;
			return ret;
		}
			
    	return ret;
    }


    /**
     * Parses the file, requires exactly one element with the given tag, and sets the value of that
     * element's first child, adding an empty text node when it has none. Zero or two matches log a
     * warning, return false and leave the file untouched. If the first child is an element,
     * setNodeValue has no effect under DOM rules, yet true is returned. writeXmlFile swallows
     * write errors, so true means the value was set, not that it was saved.
     */
    public static boolean updateXMLElementValue(String xmlfile, String elementname, String value)
    {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder docBuilder;
	    Document xmldoc=null;

	    //parse the XML file and get the root node
	    try
	    {
	    	// do not resolve external entities or external DTDs
	    	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	docBuilderFactory.setExpandEntityReferences(false);
	    	docBuilder = docBuilderFactory.newDocumentBuilder();
	    	xmldoc = docBuilder.parse(xmlfile);
	    }
	    catch (ParserConfigurationException e)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",103 - 18));
	    	return false;
	    }
	    catch (IOException e)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",36 - -15));
	    	return false;
	    }
	    catch (SAXException e)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",56 + 89));
	    	return false;
	    }

	    // normalize merges adjacent text nodes, so for an element that holds only text the first
	    // child carries the whole text.
	    xmldoc.getDocumentElement().normalize();

	    // get a nodelist of elements
	    NodeList modifytag = xmldoc.getElementsByTagName(elementname);
	    if(modifytag.getLength()==1)
	    {
	    	Node element = modifytag.item(0);
	    	Node child = element.getFirstChild();
	    	if (child == null)
	    		child = element.appendChild(xmldoc.createTextNode(""));
	    	String oldvalue = child.getNodeValue();
	    	child.setNodeValue(value);
	    }
	    else
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.valueOf(813 / 169,""));
	    	return false;
	    }

	    writeXmlFile(xmldoc,xmlfile);

	    return true;
    }


    /**
     * Writes the document back over the file with a default identity transform. Transformer errors
     * are swallowed, so callers cannot tell whether the file was written.
     */
    public static void writeXmlFile(Document doc, String filename)
    {
	    // write the content into xml file
        try
    	{
			DOMSource source = new DOMSource(doc);
			File file = new File(filename);
		    StreamResult result = new StreamResult(file);
			TransformerFactory.newInstance().newTransformer().transform(source, result);
    	}
		catch (TransformerConfigurationException transErr) {}
	    catch (TransformerException transErr) {}
	}
    
    /**
     * The name must be in getApplicationFolderNames. The config folder is deleted first, and the
     * log folder only if that succeeded; the result is that of the log delete. Example: the config
     * is deleted but the log delete fails, giving false with the config already gone.
     */
    public boolean removeApplication(String application)
    {    	
    	boolean ret=false;

    	// Abort this step if the application does not exist
    	List applicationFolders = getApplicationFolderNames();
		if(!applicationFolders.contains(application))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",603 / 167) + application + "");
			return ret;
		}		

		String homePath = getHomePath();
    	File config = new File(homePath + Base64.insert("",1506 / 249) + application + "");
    	File log = new File(homePath + FileChunk.valueOf(-51 - -1,"") + application + "");

    	if(FileUtils.deleteDirectory(config))
    		ret = FileUtils.deleteDirectory(log);

    	return ret;
    }

    /**
     * Both config helpers place the given name under a fixed folder of the home path and delegate
     * to Server.
     */
    public String readVHostConfig(String hostconfig)
    {
        return Server.readXMLConfig(getHomePath() + FileChunk.valueOf(4 - 13,"") + hostconfig);
    }

    public boolean writeVHostConfig(String hostconfig, String rawxml)
    {
        return Server.writeXMLConfig(getHomePath() + FileChunk.valueOf(39 * 51,"") + hostconfig, rawxml);
    }
    
    public VHostWatchdog getWatchDogThread()
    {
    	return watchDogThread;
    }
    
    /**
     * Reader types are looked up in lowercase. An unknown type gives content type 1, and a null
     * type throws.
     */
    public int getMediaReaderContentType(String readerType)
    {
    	int contentType=1;
    	MediaReaderItem mediaReaderItem=mediaReaders.getMediaReaderDef(readerType.toLowerCase());
    	if(mediaReaderItem!=null)
    		contentType=mediaReaderItem.getContentType();
    	return contentType;
    }
    
    /**
     * Types 0 to 19 return their counter, 20 or more return null, and a negative type throws.
     */
    public LicenseCounter getLicenseCounter(int licenseType)
    {
    	LicenseCounter counter=null;
    	if(licenseType<licenseCounters.length)
    		counter=licenseCounters[licenseType];
    	return counter;
    }
    
    public int getMaximumPendingReadBytes()
    {
    	return maximumPendingReadBytes;
    }
    
    public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
    {
    	this.maximumPendingReadBytes=maximumPendingReadBytes;
    }
    
    /**
     * The same caller-supplied array is passed to every loaded application in turn, and each marks
     * its protocol usage in it. Null entries are skipped.
     */
    public void getProtocolUsage(boolean[] protocolTypes)
    {
    	List list=new ArrayList();

    	applicationLock.readLock().lock();
        try
        {
            list.addAll(applications.values());
       
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",11 * 35) + e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }
        
        Iterator<IApplication> iterator=list.iterator();
        while(iterator.hasNext())
        {
        	IApplication application=iterator.next();
        	if(application==null)
        		continue;
        	application.getProtocolUsage(protocolTypes);
        }
        
    }


    /**
     * Validates a new connection. The caller's key is changed in place, then the server's
     * validator decides, and a positive host connectionLimit can still reject. Example: with a
     * limit of 10 and 10 current connections, a limit notice is sent through AdminServerNotifier
     * and false is returned, whatever the server said.
     */
    class ConnectionValidator implements IConnectionValidator
    {
	     private VHost vHost = null;


	     public ConnectionValidator(VHost vHost)
	     {
	    	 this.vHost = vHost;
	     }

	     public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] key)
	     {
	    	 byte[] checkkey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(41 - -6,""))).toByteArray();

	    	 // Byte i is XORed with checkkey[(i + 2) % checkkey.length]; with a three-byte key and
	    	 // a two-byte checkkey, the indices used are 0, 1, 0. The array passed in is modified.
	    	 for(int i=0;i<key.length;i++) //xor
	    	 {
	    		 key[i]^=checkkey[(i+2)%checkkey.length];
	    	 }
	 	     boolean ret=false;

	    	 ret=((Server)vHost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder,key);

	    	 int connectionLimit=vHost.getConnectionLimit();
	    	 if(connectionLimit>0)
	    	 {
		    	 if(vHost.getConnectionCounter().getCurrent()>=connectionLimit)
		    	 {
		    		 AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(),Base64.insert("",3 * 57));
		    		 return false;
		    	 }
	    	 }
	    	 
	    	 return ret;
	     }


    }

    
    /**
     * Uses the same key step as ConnectionValidator. For license type 1, a positive maximum of
     * concurrent transcodes also applies: with a maximum of 4 and 4 current, the extra check
     * fails. The server validator always runs, and its result is ANDed with the extra check.
     */
    class LicenseValidator implements ILicenseValidator
    {
	     private VHost vHost = null;


	     public LicenseValidator(VHost vHost)
	     {
	    	 this.vHost = vHost;
	     }

	     public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] key)
	     {
	    	 byte[] checkkey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",-1 - -15))).toByteArray();

	    	 for(int i=0;i<key.length;i++) //xor
	    	 {
	    		 key[i]^=checkkey[(i+2)%checkkey.length];
	    	 }
	 	     boolean ret=false;

	 	     int licenseType = licenseCounter.getLicenseType();
	 	     
	 	     boolean additionalCheck=true;
	 	     long licenseCount = vHost.getLicenseCounter(licenseType).getCurrent();
	 	     
	 	     switch(licenseType)
	 	     {
	 	    	case 1:{
	 	    		int max = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
	 	    		if(max>0)
	 	    		{
			    		if(licenseCount>=max)
			    			additionalCheck=false;
	 	    		}
	 	    	}
	 	     }
	    
	    	 ret=(((Server)vHost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder,key) && additionalCheck);
	    
	    	 return ret;
	     }


    }

    /**
     * getApplication attaches one to each application's connection counter, and it feeds every
     * accept, reject and disconnect into this host's totals. The constructor stores the module key
     * bytes XORed with checkkey at offset 11. Each event passes a fresh copy to the host counter
     * and then verifies it.
     */
    class ConnectionNotifier implements IConnectionNotify
    {

            private VHost vHost = null;
            private byte[] key=null;

	    public ConnectionNotifier(VHost vHost)
	    {
	    	 this.vHost = vHost;

	    	 key=new byte[ModuleConnect.keyBytes.length];
	    	 System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);

	    	 byte[] checkkey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(-37 - 44,""))).toByteArray();
	    	 for(int i=0;i<key.length;i++) //xor
	    	 {
	    		 key[i]^=checkkey[(i+11)%checkkey.length];
	    	 }
	     }

             /**
              * The check passes only when the counter left each byte i equal to the stored byte
              * XOR checkkey[(i + 8) % length]. On the first mismatch it logs both bytes and calls
              * System.exit(0), ending the whole process.
              */
             private final void verifyKey(byte[] key)
	     {
	    	 byte[] checkkey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",-59 - 30))).toByteArray();

	    	 for(int i=0;i<ModuleConnect.keyBytes.length;i++) //xor
	    	 {
	    		 key[i]^=checkkey[(i+8)%checkkey.length];
			 if(key[i]!=this.key[i])
			 {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("",928 / 168) + key[i] + ""+this.key[i]);
				System.exit(0);
			 }
		}
	     }

	    /**
	     * A copy is passed, so the stored key never changes. The per-type simple counter is
	     * updated as well, indexed by the holder's connection type, which must be 0 to 7.
	     */
	    public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long ms)
            {
            	byte[] key=new byte[ModuleConnect.keyBytes.length];
            	System.arraycopy(this.key, 0, key, 0, ModuleConnect.keyBytes.length);
            	
                vHost.connectionCounter.incrementAccept(connectionHolder,date, ms, key);
                connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, ms);
                
                verifyKey(key);
            }

	    public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectType, Date date, long ms)
            {
            	byte[] key=new byte[ModuleConnect.keyBytes.length];
            	System.arraycopy(this.key, 0, key, 0, ModuleConnect.keyBytes.length);

            	
                vHost.connectionCounter.incrementReject(connectionHolder, rejectType, date, ms, key);
                connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectType, date, ms);

                verifyKey(key);
            }

	    public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean disconnectSuccess, Date date, long ms)
            {
            	byte[] key=new byte[ModuleConnect.keyBytes.length];
            	System.arraycopy(this.key, 0, key, 0, ModuleConnect.keyBytes.length);

                vHost.connectionCounter.decrement(connectionHolder, disconnectSuccess, date, ms, key);
                connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, disconnectSuccess, date, ms);

                verifyKey(key);
            }

    }
    
    /**
     * Same scheme as ConnectionNotifier, for licenses; getApplication attaches one per license
     * type. Events update the host's counter for the type of the counter that fired, so that type
     * must be below 20, or getLicenseCounter returns null and the call throws.
     */
    class LicenseNotifier implements ILicenseNotify
    {

            private VHost vHost = null;
            private byte[] key=null;

	    public LicenseNotifier(VHost vHost)
	    {
	    	 this.vHost = vHost;

	    	 key=new byte[ModuleConnect.keyBytes.length];
	    	 System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);

	    	 byte[] checkkey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(3 - -61,""))).toByteArray();
	    	 for(int i=0;i<key.length;i++) //xor
	    	 {
	    		 key[i]^=checkkey[(i+11)%checkkey.length];
	    	 }
	     }

             /**
              * Same check as ConnectionNotifier.verifyKey, also ending the process on a mismatch.
              */
             private final void verifyKey(byte[] key)
	     {
	    	 byte[] checkkey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",328 / 50))).toByteArray();

	    	 for(int i=0;i<ModuleConnect.keyBytes.length;i++) //xor
	    	 {
	    		 key[i]^=checkkey[(i+8)%checkkey.length];
			 if(key[i]!=this.key[i])
			 {
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(1073 / 216,"") + key[i] + ""+this.key[i]);
				System.exit(0);
			 }
		}
	     }

	    public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long ms)
            {
            	byte[] key=new byte[ModuleConnect.keyBytes.length];
            	System.arraycopy(this.key, 0, key, 0, ModuleConnect.keyBytes.length);
            	
                vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder,date, ms, key);
                
                verifyKey(key);
            }

	    public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectType, Date date, long ms)
            {
            	byte[] key=new byte[ModuleConnect.keyBytes.length];
            	System.arraycopy(this.key, 0, key, 0, ModuleConnect.keyBytes.length);

                vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, rejectType, date, ms, key);

                verifyKey(key);
            }

	    public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean disconnectSuccess, Date date, long ms)
            {
            	byte[] key=new byte[ModuleConnect.keyBytes.length];
            	System.arraycopy(this.key, 0, key, 0, ModuleConnect.keyBytes.length);

                vHost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, disconnectSuccess, date, ms, key);

                verifyKey(key);
            }

    }

}
