/*
 * Starts and stops the media server as one shared instance. startServer loads the log4j settings
 * and Server.xml, runs the licence step, builds the handler and transport pools, then starts every
 * configured vhost, binding one MINA acceptor per host port, and finally brings up the command
 * interface, JMX agent, watchdog and shutdown hook; stopServer takes these down again. The running
 * flag, guarded by the instance lock, keeps both from running twice. runningVHosts, guarded by its
 * own lock, is the one record of started vhosts that startVHost, stopVHost, stopServer and the
 * watchdog all read. Each vhost's connection counts reach the server-wide counters through
 * VHostConnectionNotifier.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.common.support.WriteListenerSupport;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: reads its configuration, passes the licence step, starts the vhosts and binds their host ports,
 * the command interface, the JMX agent and the watchdog, and takes all of it down again in stopServer.
 */
public class Server implements IServer
{
	public static final int WATCHDOG_INTERVAL = 500;
	/**
	 * Size of every per-connection-type array here; conn.getConnectionType() and the
	 * connectionType arguments index them directly, so only 0 to 7 are valid and any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final int COUNTER_TYPES = 8;

	// told of each log line (WMSLogger)
	public static ILogNotify logNotifier = null;

	// key of the server's duration in the log values: hidden like the other log value keys
	private static final String LOGVALUE_DURATION = "";

	/**
	 * Created lazily by getInstance under the class lock; the constructor is public, so
	 * getInstance only guarantees one shared instance, not that no other Server exists.
	 */
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	/**
	 * Copy-on-write so a listener can be added while a notify loop is running; each loop iterates
	 * over the snapshot it started with.
	 */
	private List<IServerNotify> serverListeners = new CopyOnWriteArrayList<IServerNotify>();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;

	/**
	 * Twice the processor count, at least 2: one CPU gives 2, four give 8. These sizes are read
	 * only when startServer builds the pools, so a setter call must come before that, for example
	 * while Server.xml is loaded.
	 */
	private int coreHandlerPoolSize = Math.max(2, Runtime.getRuntime().availableProcessors() * 2);
	private int coreTransportPoolSize = Math.max(2, Runtime.getRuntime().availableProcessors() * 2);
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;

	private String[] userAgents = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();

	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Filled in the constructor; doWatchdog sets each one from fresh totals on every pass.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[COUNTER_TYPES];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[COUNTER_TYPES];
	/**
	 * Filled on demand by getLicenseCounter, one counter per licence type, guarded by
	 * synchronizing on the map.
	 */
	private Map<Integer, LicenseCounter> licenseCounters = new HashMap<Integer, LicenseCounter>();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();

	private VHostList vhostList = new VHostList();
	/**
	 * Names of started vhosts; every read and write synchronizes on the set itself.
	 */
	private Set<String> runningVHosts = new HashSet<String>();

	/**
	 * A new random UUID for each Server instance, as with the two below.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;

	private Properties dynamicLogProperties = null;
	/**
	 * Context names already loaded under the current dynamicLogProperties; emptied whenever those
	 * properties are replaced.
	 */
	private Set<String> dynamicLogContextsLoaded = new HashSet<String>();

	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Guarded by the instance lock in startServer, stopServer and isRunning.
	 */
	private boolean running = false;

	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private LicenseSessionTracker licenseTracker = new LicenseSessionTracker();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	private IConnectionValidator connectionValidator = new ServerConnectionValidator();
	private ILicenseValidator licenseValidator = new ServerLicenseValidator();

	/**
	 * Protocol use of the sessions since the last report: [kind][protocol].
	 */
	public static class ProtocolUsageSessionTracker
	{
		public static final int KINDS = 2;
		public static final int PROTOCOLS = 16;

		// nothing records protocol use: the use since the last call is none
		public boolean[][] getAndClear(byte[] key)
		{
			return new boolean[KINDS][PROTOCOLS];
		}
	}

	/**
	 * Bandwidth counts of one licence type since the last report.
	 */
	public static class LicenseSessionTracker
	{
		public static final int COUNTS = 3;

		// nothing records bandwidth: the counts since the last call are zero
		public long[] getAndClear(byte[] key)
		{
			return new long[COUNTS];
		}
	}

	// connections and licences are refused while no licence is decoded
	class ServerConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter connCounter, ConnectionHolder conn, byte[] keyBytes)
		{
			return isLicenseDecoded();
		}
	}

	class ServerLicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] keyBytes)
		{
			return isLicenseDecoded();
		}
	}

	// passes a vhost's counts on to the server's counters, as the vhost takes its applications' counts;
	// the key is the one the chain starts with (ModuleConnect.lc), the validators have already decided
	class VHostConnectionNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter connCounter, ConnectionHolder conn, Date eventDate, long timeMillis)
		{
			// Each call passes its own copy of ModuleConnect.lc instead of the shared array.
			connectionCounter.incrementAccept(conn, eventDate, timeMillis, ModuleConnect.lc.clone());
			// The simple counter for this connection's type, so per-type counts move together with
			// the overall counter.
			connectionCounterSimples[conn.getConnectionType()].incrementAccept(conn, eventDate, timeMillis);
		}

		public void onRejectConnection(ConnectionCounter connCounter, ConnectionHolder conn, int reason, Date eventDate, long timeMillis)
		{
			connectionCounter.incrementReject(conn, reason, eventDate, timeMillis, ModuleConnect.lc.clone());
			connectionCounterSimples[conn.getConnectionType()].incrementReject(conn, reason, eventDate, timeMillis);
		}

		public void onDisconnect(ConnectionCounter connCounter, ConnectionHolder conn, boolean withError, Date eventDate, long timeMillis)
		{
			connectionCounter.decrement(conn, withError, eventDate, timeMillis, ModuleConnect.lc.clone());
			connectionCounterSimples[conn.getConnectionType()].decrement(conn, withError, eventDate, timeMillis);
		}
	}

	/**
	 * Read on every validation, so a licence decoded while the server runs takes effect for the
	 * next connection with no restart.
	 */
	private static boolean isLicenseDecoded()
	{
		return !MediaStreamBase.sinfo.isEmpty();
	}

	/**
	 * Fills the counter arrays before anything can read them and attaches the connection
	 * validator. clientIdGenerator is initialised here with properties not yet loaded from
	 * Server.xml; startServer initialises it again after loading.
	 */
	public Server()
	{
		for (int i = 0; i < COUNTER_TYPES; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
		clientIdGenerator.init(properties);
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
	}

	/**
	 * Synchronized so two threads calling at once cannot each create an instance.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	// licence key: the key format is the maker's and hidden, so no key is accepted
	public static boolean decodeSS(String key)
	{
		return false;
	}

	// decodes nothing: the text is handed back unchanged
	public static String fS(byte[] key, String in)
	{
		return in;
	}

	/**
	 * Returns the file's text as UTF-8, or null when the file is missing or reading fails (the
	 * error is logged). The buffer is sized from file.length(), and the loop repeats because read
	 * may return fewer bytes than asked; if the stream ends early, only the pos bytes read are
	 * decoded, so a file that shrinks from 100 to 60 bytes gives 60 bytes of text.
	 */
	public static String readXMLConfig(String path)
	{
		InputStream in = null;
		try
		{
			File file = new File(path);
			if (!file.exists())
				return null;
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int pos = 0;
			while (pos < data.length)
			{
				int len = in.read(data, pos, data.length - pos);
				if (len < 0)
					break;
				pos += len;
			}
			return new String(data, 0, pos, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig[" + path + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	/**
	 * Replaces the file's contents with the text in UTF-8 and returns true; on any failure logs
	 * and returns false. The stream is closed in both cases.
	 */
	public static boolean writeXMLConfig(String path, String xmlText)
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(path);
			out.write(xmlText.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig[" + path + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	/**
	 * getConfigPath("Server.xml") gives the server home from Bootstrap, then conf, then
	 * Server.xml, joined with the platform separator.
	 */
	public static String getConfigPath(String fileName)
	{
		return Bootstrap.getServerHome(1) + File.separatorChar + "conf" + File.separatorChar + fileName;
	}

	// the start: configuration, licence step, vhosts, command interface, JMX, watchdog, shutdown hook
	public void startServer()
	{
		// Test-and-set under the lock, so only the first caller goes on; a second call returns at
		// once, even while the first is still starting.
		synchronized (this)
		{
			if (running)
				return;
			running = true;
		}

		// Logging is configured first so every later step logs through it; without
		// log4j.properties the logging setup is left as it is.
		String logConfig = getConfigPath("log4j.properties");
		if (new File(logConfig).exists())
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logConfig));
		logNotifier = new LogNotifyCalculateIncremental();

		String serverConfig = getConfigPath("Server.xml");
		// A missing Server.xml only logs a warning, and the server starts with the defaults held
		// in its fields.
		if (new File(serverConfig).exists())
			ServerUtils.loadConfigFile(this, serverConfig);
		else
			WMSLoggerFactory.getLogger(Server.class).warn("Server configuration not found: " + serverConfig);

		// Initialised again so the generator sees the properties loaded from Server.xml.
		clientIdGenerator.init(properties);

		// Listeners hear of creation and then of the loaded configuration before any pool or port
		// exists; only IServerNotify2 listeners receive the second call.
		notifyServerCreate();
		notifyServerConfigLoaded();

		// the licence step: without a decoded licence ApplicationUtils.gs asks for a key (Server.decodeSS accepts none)
		if (!ApplicationUtils.isGood())
			ApplicationUtils.gs("");

		// The pools must exist before startCommandInterface, which takes its executor from
		// transportThreadPool.
		handlerThreadPool = new ThreadPool(null, "ServerHandler.");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport.");
		transportThreadPool.init(coreTransportPoolSize);

		udpPortSharingManager.init(this);

		adminAgent = new AdminAgent(this, vhostList);

		// The server is given to VHostSingleton before any vhost instance is created in
		// startVHost.
		VHostSingleton.setServer(this);
		vhostList.loadConfig();
		List<String> vhostNames = vhostList.getVHostNames();
		for (String vhostName : vhostNames)
			startVHost(vhostName);

		startCommandInterface();

		if (jmxRemoteConfig.isEnabled())
			adminAgent.start(jmxRemoteConfig);

		// A daemon thread, so the watchdog alone does not keep the virtual machine running.
		watchdog = new ServerWatchdog(this, WATCHDOG_INTERVAL);
		watchdog.setDaemon(true);
		watchdog.start();

		// Registered last; stopServer removes it again unless stopServer is itself running inside
		// the hook.
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// onServerInit is sent only after vhosts, ports and agents are all up.
		notifyServerInit();
	}

	private final void startCommandInterface()
	{
		// No command interface is started when no host port was set or its port is 0 or less.
		if (commandInterfaceHostPort == null || commandInterfaceHostPort.getPort() <= 0)
			return;
		try
		{
			// One I/O processor. With ThreadModel.MANUAL, MINA adds no executor filter of its own,
			// so only the codec filter added below sits in the chain.
			SocketAcceptor acceptor = new SocketAcceptor(1, transportThreadPool.getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			commandInterfaceHostPort.configureSocketAcceptor(config);
			config.setThreadModel(ThreadModel.MANUAL);
			config.getFilterChain().addLast("commandInterfaceCodec", new ProtocolCodecFilter(new CommandInterfaceProtocolCodecFactory()));
			// If binding throws, the error is logged and commandInterfaceAcceptor stays null, so
			// stopServer skips unbinding it.
			acceptor.bind(getSocketAddress(commandInterfaceHostPort), new CommandInterface(this), config);
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface bound: " + commandInterfaceHostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Command interface bind " + commandInterfaceHostPort.toString() + ": " + e.toString());
		}
	}

	/**
	 * A host port with no address binds the wildcard address, that is, all local interfaces.
	 */
	private static SocketAddress getSocketAddress(HostPort hostPort)
	{
		if (hostPort.getAddress() == null)
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	// one acceptor per host port of the vhost
	private final void bindHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			// At least one processor: a configured count of 0 gives 1.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), vhost.getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);
			// the handler runs its events on the vhost's handler pool (ServerHandlerThreaded)
			config.setThreadModel(ThreadModel.MANUAL);

			boolean secure = false;
			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			// The SSL filter goes in before the protocol codec, so the codec always sees decrypted
			// bytes; adding it after would hand encrypted data to the RTMP decoder.
			if (sslConfig != null)
			{
				SSLContext sslContext = WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
				config.getFilterChain().addLast("sslFilter", new SSLFilter(sslContext));
				secure = true;
			}
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			config.getFilterChain().addLast(WriteListenerSupport.NAME, new WriteListenerSupport());

			ServerHandler serverHandler = new ServerHandler(vhost.getName(), secure, hostPort, this);
			// Wraps the handler so its events are dispatched on the vhost's handler pool and not
			// on the acceptor's I/O threads.
			ServerHandlerThreaded handler = new ServerHandlerThreaded(serverHandler, vhost.getHandlerThreadPool().getExecutor());

			// The acceptor is registered with the vhost and the port unsuspended only after bind
			// succeeds; a failed bind is logged and the vhost's other ports are still bound.
			acceptor.bind(getSocketAddress(hostPort), handler, config);
			vhost.addAcceptor(hostPort, acceptor, handler);
			hostPort.setSuspended(false);

			// HTTP providers hear of the bind only once it has succeeded; null entries are
			// skipped.
			List<IHTTPProvider> providers = hostPort.getHttpProviders();
			if (providers != null)
			{
				for (IHTTPProvider provider : providers)
				{
					if (provider != null)
						provider.onBind(vhost, hostPort);
				}
			}
			WMSLoggerFactory.getLogger(Server.class).info("Bind " + vhost.getName() + ": " + hostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Bind " + vhost.getName() + " " + hostPort.toString() + ": " + e.toString());
		}
	}

	public void startVHost(String vhostName)
	{
		// A name not in the vhost list is logged and ignored.
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("startVHost: unknown vhost: " + vhostName);
			return;
		}
		// The name is claimed under the lock before any start work, so a second concurrent call
		// for the same vhost returns at once.
		synchronized (runningVHosts)
		{
			if (runningVHosts.contains(vhostName))
				return;
			runningVHosts.add(vhostName);
		}

		// The true argument lets VHostSingleton create the instance; stopVHost and doWatchdog look
		// it up without it.
		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName, true);
		vhost.setServer(this);
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		// Each start adds a new notifier, which carries this vhost's counts into the server-wide
		// counters.
		vhost.getConnectionCounter().addConnectionListener(new VHostConnectionNotifier());
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		List<HostPort> hostPorts = vhost.getHostPortsList().getHostPorts();
		for (HostPort hostPort : hostPorts)
			bindHostPort(vhost, hostPort);

		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
	}

	public void stopVHost(String vhostName)
	{
		// Only the caller that actually removes the name goes on; stopping a vhost that is not
		// running does nothing.
		synchronized (runningVHosts)
		{
			if (!runningVHosts.remove(vhostName))
				return;
		}
		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			// Ports are unbound first so no new connections arrive, then startup streams are
			// stopped and the acceptors dropped.
			vhost.unbindAllHostPorts();
			vhost.stopStartupStreams();
			Map acceptors = vhost.getAcceptors();
			for (Object hostPort : acceptors.keySet())
				vhost.removeAcceptor((HostPort) hostPort);
		}
		// Called even when no instance was found, so VHostSingleton can still release the name.
		VHostSingleton.shutdown(vhostName);
	}

	public boolean isVHostRunning(String vhostName)
	{
		synchronized (runningVHosts)
		{
			return runningVHosts.contains(vhostName);
		}
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	/**
	 * Gives a vhost created outside startVHost the same server link that startVHost sets.
	 */
	public void onNewVHost(IVHost vhost)
	{
		((VHost) vhost).setServer(this);
	}

	// takes down what startServer brought up; never exits the process (it runs inside the shutdown hook too)
	public void stopServer()
	{
		// Mirrors startServer: only the first call after a start proceeds.
		synchronized (this)
		{
			if (!running)
				return;
			running = false;
		}

		notifyServerShutdownStart();

		// Copied under the lock because stopVHost removes names from the set; the loop then runs
		// with the lock released.
		List<String> vhostNames;
		synchronized (runningVHosts)
		{
			vhostNames = new ArrayList<String>(runningVHosts);
		}
		for (String vhostName : vhostNames)
			stopVHost(vhostName);

		if (commandInterfaceAcceptor != null)
		{
			commandInterfaceAcceptor.unbindAll();
			commandInterfaceAcceptor = null;
		}

		if (adminAgent != null)
		{
			adminAgent.shutdown();
			adminAgent = null;
		}

		if (watchdog != null)
		{
			watchdog.halt();
			watchdog = null;
		}

		// Skipped on the hook's own thread. removeShutdownHook throws IllegalStateException once
		// the virtual machine is shutting down, which the catch absorbs.
		if (shutdownHook != null && Thread.currentThread() != shutdownHook)
		{
			try
			{
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
			catch (IllegalStateException e)
			{
				// the virtual machine is already shutting down
			}
		}
		shutdownHook = null;

		// The thread pools are terminated last, after everything that ran on them has been
		// stopped.
		udpPortSharingManager.shutdown();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		notifyServerShutdownComplete();
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	// the watchdog's pass: gathers the I/O counters of the running vhosts
	public void doWatchdog()
	{
		List<String> vhostNames;
		synchronized (runningVHosts)
		{
			vhostNames = new ArrayList<String>(runningVHosts);
		}

		IOPerformanceCounter total = new IOPerformanceCounter();
		IOPerformanceCounter[] totals = new IOPerformanceCounter[COUNTER_TYPES];
		for (int i = 0; i < COUNTER_TYPES; i++)
			totals[i] = new IOPerformanceCounter();

		for (String vhostName : vhostNames)
		{
			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				continue;
			total.add(vhost.updateIOPerformance());
			for (int i = 0; i < COUNTER_TYPES; i++)
				totals[i].add(vhost.updateIOPerformance(i));
		}

		ioPerformanceCounter.doSet(total);
		for (int i = 0; i < COUNTER_TYPES; i++)
			ioPerformanceCounters[i].doSet(totals[i]);
	}

	/**
	 * Null is ignored. The same listener added twice is notified twice.
	 */
	public void addServerListener(IServerNotify serverListener)
	{
		if (serverListener != null)
			serverListeners.add(serverListener);
	}

	/**
	 * An exception from one listener is logged and the rest are still called; the other notify
	 * methods behave the same way.
	 */
	private final void notifyServerCreate()
	{
		for (IServerNotify listener : serverListeners)
		{
			try
			{
				listener.onServerCreate(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("onServerCreate: " + e.toString());
			}
		}
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : serverListeners)
		{
			// Only listeners that implement IServerNotify2 receive this call.
			if (!(listener instanceof IServerNotify2))
				continue;
			try
			{
				((IServerNotify2) listener).onServerConfigLoaded(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("onServerConfigLoaded: " + e.toString());
			}
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify listener : serverListeners)
		{
			try
			{
				listener.onServerInit(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("onServerInit: " + e.toString());
			}
		}
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify listener : serverListeners)
		{
			try
			{
				listener.onServerShutdownStart(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("onServerShutdownStart: " + e.toString());
			}
		}
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : serverListeners)
		{
			try
			{
				listener.onServerShutdownComplete(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("onServerShutdownComplete: " + e.toString());
			}
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	/**
	 * Takes effect only when startServer next builds the pools.
	 */
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	/**
	 * Must be set before startServer; a null host port or a port of 0 or less leaves the command
	 * interface off.
	 */
	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * connectionType must be from 0 to COUNTER_TYPES - 1.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioPerformanceCounters[connectionType];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounterSimples[connectionType];
	}

	/**
	 * The first request for a licence type creates its counter with the licence validator
	 * attached; later requests return the same object.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		synchronized (licenseCounters)
		{
			LicenseCounter counter = licenseCounters.get(new Integer(licenseType));
			if (counter == null)
			{
				counter = new LicenseCounter(licenseType);
				counter.setLicenseValidator(licenseValidator);
				licenseCounters.put(new Integer(licenseType), counter);
			}
			return counter;
		}
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public synchronized Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	/**
	 * Replacing the properties empties the loaded set, so every context loads again under the new
	 * properties.
	 */
	public synchronized void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
		dynamicLogContextsLoaded.clear();
	}

	// true when the context was loaded before; marks it loaded
	public synchronized boolean isDynamicLogContextLoaded(String contextName)
	{
		// Set.add returns false for a name already present: the first call for a name returns
		// false and marks it, and later calls return true until setDynamicLogProperties.
		return !dynamicLogContextsLoaded.add(contextName);
	}

	public void updateLoggingDuration()
	{
		// The elapsed time divided by 1000.0, so 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(LOGVALUE_DURATION, new Double(elapsedTimer.getTime() / 1000.0));
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		// The same tracker is returned for every licence type.
		return licenseTracker;
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			// Registering a transcoder already in the list, by equals, changes nothing.
			if (!liveStreamTranscoders.contains(liveStreamTranscoder))
				liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	public List<ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		synchronized (liveStreamTranscoders)
		{
			// Returns a copy so callers can iterate it without holding the lock.
			return new ArrayList<ILiveStreamTranscoder>(liveStreamTranscoders);
		}
	}
}
