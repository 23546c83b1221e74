package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.restlet.routing.Router;

/**
 * The server: loads Server.xml and VHosts.xml, starts the command interface, the virtual hosts
 * with an acceptor on each of their host ports, JMX, the watchdog and the licence client.
 */
public class Server implements IServer
{
	private static Server instance = null;

	public static ILogNotify logNotifier = null;

	public boolean debugWOWZProtocol = false;

	private ElapsedTimer timer = new ElapsedTimer();
	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private ServerTuningHandler tuningHandler = new ServerTuningHandler();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private Map<HostPort, IoAcceptor> hostPortAcceptors = new HashMap<HostPort, IoAcceptor>();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageTracker protocolUsageTracker = new ProtocolUsageTracker();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();

	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private SubCL licenseClient = null;
	private Object restServer = null;
	private Object documentationServer = null;

	private ThreadPool threadPool = null;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;

	private String[] userAgents = new String[0];
	private String defaultStreamPrefix = "mp4";
	private String rtmptHeaderServer = null;
	private String httpHeaderServer = null;
	private boolean acceptWOWZConnections = false;
	private boolean initiateWOWZConnections = false;
	private boolean restServerEnabled = false;
	private boolean suspended = false;
	private boolean running = false;

	/**
	 * Random for each Server instance, so all three GUIDs are new at every start of the process.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();

	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Each loop fills two arrays from one length, so ioPerformanceCounters and connectionCounters
	 * must stay at the same size (8), as must licenseCounters and licenseTrackers (20).
	 */
	private Server()
	{
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
	}

	/**
	 * Starts the server in the order the parts need: logging, tuning, Server.xml, server
	 * listeners, command interface, virtual hosts and their ports, JMX, watchdog, licence client,
	 * REST server, startup streams.
	 */
	public synchronized void start()
	{
		// Logging comes first so every later step, including failures while loading the
		// configuration, can be logged.
		WMSLoggerFactory.initializeLogging(Bootstrap.getServerLog4jPropertiesURL());
		WMSLoggerFactory.getLogger(Server.class).info("Server starting: " + Bootstrap.getServerHome(2));

		// Heap buffers and the allocator must be set before any MINA acceptor is created below.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		udpPortSharingManager.init(this);
		tuningHandler.init(this);
		// The suggested sizes are read before Server.xml is loaded, and the pools are only built
		// after it. A pool size set through the setters while the file loads therefore replaces
		// the suggestion.
		coreHandlerPoolSize = tuningHandler.getSuggestedServerHandlerThreadCount();
		coreTransportPoolSize = tuningHandler.getSuggestedServerTransportThreadCount();
		ServerUtils.loadConfigFile(this, Bootstrap.getServerXMLURL());
		clientIdGenerator.init(properties);
		notifyServerCreate();
		notifyServerConfigLoaded();

		// Both the general pool and the handler pool use the handler thread count.
		threadPool = new ThreadPool(null, "ServerThreadPool");
		threadPool.init(coreHandlerPoolSize);
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(coreTransportPoolSize);

		// Commands are registered before the interface is bound, so the first connection finds
		// them all.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		startCommandInterface();

		adminAgent = new AdminAgent(this, vhostList);
		// The server is handed to VHostSingleton before the vhost list loads and the vhosts start.
		VHostSingleton.setServer(this);
		vhostList.loadConfig();
		startVHosts();

		adminAgent.start(jmxRemoteConfig);

		// A daemon thread, so it never keeps the JVM alive by itself.
		watchdog = new ServerWatchdog(this, 1000);
		watchdog.setDaemon(true);
		watchdog.start();

		licenseClient = new SubCL();
		// A failure here is only logged; startup carries on.
		try
		{
			licenseClient.cs(ModuleConnect.lc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Licence check failed: no licence data", e);
		}

		if (restServerEnabled)
			startRESTServer();
		invokeStatsManager("startManager", this);

		// running is set before listeners hear onServerInit, and startup streams start only after
		// that notice.
		running = true;
		notifyServerInit();

		Iterator<String> names = vhostList.getVHostMap().keySet().iterator();
		while(names.hasNext())
		{
			// A vhost that is listed but did not start gives null and is skipped.
			IVHost vhost = VHostSingleton.getInstance(names.next());
			if (vhost != null)
				vhost.startStartupStreams();
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server started");
	}

	private void startRESTServer()
	{
		try
		{
			// Loaded by name, so when the classes or methods are absent only an error is logged
			// and the server runs without REST.
			Class<?> restClass = Class.forName("com.lanteza.wms.rest.restserver.RESTServer");
			restServer = restClass.getConstructor(String.class).newInstance(Bootstrap.getServerHome(1));
			restClass.getMethod("start").invoke(restServer);
			Object restApp = restClass.getMethod("getRestletApplication").invoke(restServer);
			Class<?> docClass = Class.forName("com.lanteza.wms.rest.restserver.DocumentationRESTServer");
			documentationServer = docClass.getConstructor(String.class).newInstance(Bootstrap.getServerHome(1));
			// If the application is null, the documentation server is initialised with a null
			// router.
			docClass.getMethod("init", Router.class).invoke(documentationServer, restApp == null ? null : restApp.getClass().getMethod("getApiAuthorizedRouter").invoke(restApp));
			docClass.getMethod("start").invoke(documentationServer);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("REST server: " + e.toString(), e);
		}
	}

	// the statistics manager of the stats part, by class name like the REST server
	private void invokeStatsManager(String methodName, IServer server)
	{
		try
		{
			Object manager = Class.forName("com.lanteza.wms.stats.StatsManager").getMethod("getInstance").invoke(null);
			// A null server selects the overload with no arguments. Reflection failures are logged
			// and never thrown.
			if (server != null)
				manager.getClass().getMethod(methodName, IServer.class).invoke(manager, server);
			else
				manager.getClass().getMethod(methodName).invoke(manager);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Stats manager: " + e.toString(), e);
		}
	}

	public synchronized void stopServer()
	{
		// Calling this a second time, or before start(), does nothing.
		if (!running)
			return;
		running = false;
		notifyServerShutdownStart();
		try
		{
			if (restServer != null)
				restServer.getClass().getMethod("stop").invoke(restServer);
			if (documentationServer != null)
				documentationServer.getClass().getMethod("stop").invoke(documentationServer);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("REST server: " + e.toString(), e);
		}
		// The REST and stats services stop before the vhosts. The thread pools are terminated
		// last, after every acceptor has been unbound.
		invokeStatsManager("stopManager", null);
		stopVHosts();
		stopCommandInterface();
		stopAdminAgent();
		if (watchdog != null)
			watchdog.halt();
		if (threadPool != null)
			threadPool.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
	}

	public void doWatchdog()
	{
		if (licenseClient != null)
			licenseClient.pg();
		// The id generator gets its idle work on every watchdog tick.
		clientIdGenerator.doIdle();
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	// IServer: command interface

	@Override
	public void startCommandInterface()
	{
		// Does nothing when no host port is configured or when the interface is already bound.
		if (commandInterfaceHostPort == null || commandInterfaceAcceptor != null)
			return;
		try
		{
			SocketAcceptorConfig cfg = new SocketAcceptorConfig();
			cfg.setReuseAddress(true);
			cfg.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new CommandInterfaceCodecFactory()));
			SocketAcceptor acceptor = new SocketAcceptor();
			acceptor.bind(toSocketAddress(commandInterfaceHostPort), new CommandInterface(this), cfg);
			// The acceptor is stored only after bind succeeds, so a failed bind leaves it null and
			// a later call can try again.
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface: " + commandInterfaceHostPort.toString());
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Command interface: " + e.toString(), e);
		}
	}

	@Override
	public void stopCommandInterface()
	{
		// Clearing the field lets startCommandInterface bind again; repeated calls are harmless.
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;
	}

	static class CommandInterfaceCodecFactory extends DemuxingProtocolCodecFactory
	{
		public CommandInterfaceCodecFactory()
		{
			super.register(CommandInterfaceRequestDecoder.class);
			super.register(CommandInterfaceRequestEncoder.class);
		}
	}

	private static InetSocketAddress toSocketAddress(HostPort hostPort)
	{
		// A null address binds the port on all local addresses.
		if (hostPort.getAddress() == null)
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	// IServer: virtual hosts

	@Override
	public VHostList getVHostList()
	{
		return vhostList;
	}

	public boolean isVHostRunning(String name)
	{
		return VHostSingleton.getVHostNames().contains(name);
	}

	@Override
	public void startVHosts()
	{
		// Iterates over a copy of the names, so the map can change while vhosts start.
		Iterator<String> names = new ArrayList<String>(vhostList.getVHostMap().keySet()).iterator();
		while(names.hasNext())
			startVHost(names.next());
	}

	@Override
	public void startVHost(String name)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(name);
		// Unknown names and vhosts that are already running are ignored.
		if (vhostItem == null || isVHostRunning(name))
			return;
		VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
		// The connection limit is set before the vhost is initialised from its config directory.
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		VHostSingleton.init(name, vhostItem.getConfigDir());
		Iterator<HostPort> hostPorts = vhost.getHostPortsList().iterator();
		while(hostPorts.hasNext())
			startHostPort(vhost, hostPorts.next());
	}

	private void startHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			SocketAcceptorConfig cfg = new SocketAcceptorConfig();
			cfg.setReuseAddress(true);
			cfg.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			hostPort.configureSocketAcceptor(cfg);
			// Uses at least one I/O processor even if the host port reports 0 or fewer. The
			// acceptor runs on the transport pool, so start() must create that pool first.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), transportThreadPool.getExecutor());
			ServerHandler handler = new ServerHandler(vhost.getName(), hostPort.getSSLConfig() != null, hostPort, this);
			acceptor.bind(toSocketAddress(hostPort), handler, cfg);
			// The acceptor is recorded both here and on the vhost; stopVHost removes it from both.
			hostPortAcceptors.put(hostPort, acceptor);
			vhost.addAcceptor(hostPort, acceptor, handler);
			for(IHTTPProvider provider : hostPort.getHttpProviders())
				provider.onBind(vhost, hostPort);
			WMSLoggerFactory.getLogger(Server.class).info("Bind " + vhost.getName() + ": " + hostPort.toString());
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Bind " + vhost.getName() + ": " + hostPort.toString() + ": " + e.toString(), e);
		}
	}

	@Override
	public void stopVHosts()
	{
		// A copy, because shutting vhosts down changes the set of running names.
		Iterator names = new ArrayList(VHostSingleton.getVHostNames()).iterator();
		while(names.hasNext())
			stopVHost((String)names.next());
	}

	@Override
	public void stopVHost(String name)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(name);
		if (vhost == null)
			return;
		// A copy of the keys, because removeAcceptor changes the vhost's acceptor map inside the
		// loop.
		Iterator<HostPort> hostPorts = new ArrayList<HostPort>(vhost.getAcceptors().keySet()).iterator();
		while(hostPorts.hasNext())
		{
			HostPort hostPort = hostPorts.next();
			hostPortAcceptors.remove(hostPort).unbindAll();
			vhost.removeAcceptor(hostPort);
		}
		// The vhost is shut down only after all its ports are unbound.
		VHostSingleton.shutdown(name);
	}

	@Override
	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	@Override
	public void suspendAllVHosts()
	{
		Iterator names = VHostSingleton.getVHostNames().iterator();
		while(names.hasNext())
		{
			IVHost vhost = VHostSingleton.getInstance((String)names.next());
			if (vhost != null)
				vhost.suspendAllHostPorts();
		}
	}

	@Override
	public void unbindAllVHosts()
	{
		Iterator names = VHostSingleton.getVHostNames().iterator();
		while(names.hasNext())
		{
			IVHost vhost = VHostSingleton.getInstance((String)names.next());
			if (vhost != null)
				vhost.unbindAllHostPorts();
		}
	}

	@Override
	public void suspendServer()
	{
		// The flag is set before the vhosts suspend their ports.
		suspended = true;
		suspendAllVHosts();
	}

	@Override
	public boolean isSuspended()
	{
		return suspended;
	}

	@Override
	public void stopAdminAgent()
	{
		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;
	}

	// IServer: listeners

	@Override
	public void addServerListener(IServerNotify notify)
	{
		synchronized(serverListeners)
		{
			serverListeners.add(notify);
		}
	}

	@Override
	public void removeServerListener(IServerNotify notify)
	{
		synchronized(serverListeners)
		{
			serverListeners.remove(notify);
		}
	}

	/**
	 * Listeners are notified from a copy taken under the lock. Callbacks therefore run outside the
	 * lock and may add or remove listeners without breaking the loop.
	 */
	private List<IServerNotify> getServerListeners()
	{
		synchronized(serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private void notifyServerCreate()
	{
		for(IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private void notifyServerConfigLoaded()
	{
		for(IServerNotify listener : getServerListeners())
		{
			// Only listeners that also implement IServerNotify2 receive this event.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private void notifyServerInit()
	{
		for(IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private void notifyServerShutdownStart()
	{
		for(IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private void notifyServerShutdownComplete()
	{
		for(IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	// IServer: licence

	/**
	 * Decodes the licence feature string. This server holds no licence data and no key, so
	 * nothing decodes: the answer is always empty.
	 */
	public static String fS(byte[] encryptedBytes, String s2)
	{
		return "";
	}

	/**
	 * Checks a serial key typed at the console. No key decodes without licence data: refused.
	 */
	public static boolean decodeSS(String sKey)
	{
		return false;
	}

	// the server-level check that the vhost and application validators hand on to
	class LicenseValidator implements ILicenseValidator
	{
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder holder, byte[] keyBytes)
		{
			return ApplicationUtils.isGood();
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, byte[] keyBytes)
		{
			return ApplicationUtils.isGood();
		}
	}

	// usage of a licensed feature, read and cleared by the licence client
	public class LicenseSessionTracker
	{
		private long sessions = 0;
		private long maximum = 0;

		public synchronized void add(long count)
		{
			sessions += count;
			maximum = Math.max(maximum, sessions);
		}

		/**
		 * Returns {sessions, maximum} and then lowers the maximum to the current count; the count
		 * itself is kept. For example, add(3), add(2), add(-4) leaves sessions 1 and maximum 5, so
		 * this returns {1, 5} and the next period's maximum starts at 1.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			long[] ret = new long[]{sessions, maximum};
			maximum = sessions;
			return ret;
		}
	}

	public class ProtocolUsageTracker
	{
		private boolean[][] used = new boolean[2][8];

		/**
		 * direction must be 0..1 and protocol 0..7; anything else throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public synchronized void set(int direction, int protocol)
		{
			used[direction][protocol] = true;
		}

		/**
		 * Swaps in a fresh array, so the caller gets a snapshot that later set() calls never
		 * change.
		 */
		public synchronized boolean[][] getAndClear(byte[] key)
		{
			boolean[][] ret = used;
			used = new boolean[2][8];
			return ret;
		}
	}

	/**
	 * No bounds check: type must be 0..19.
	 */
	public LicenseSessionTracker getLicenseTracker(int type)
	{
		return licenseTrackers[type];
	}

	public ProtocolUsageTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public LicenseCounter getLicenseCounter(int type)
	{
		// Returns null for type 20 or above; a negative type throws.
		if (type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] licenseBytes)
	{
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.add(transcoder);
		}
	}

	@Override
	public long getLiveStreamTranscoderSessionCount()
	{
		synchronized(liveStreamTranscoders)
		{
			return liveStreamTranscoders.size();
		}
	}

	@Override
	public long getTranscoderLicenseInUse()
	{
		return licenseCounters[1].getCurrent();
	}

	@Override
	public long getTranscoderLicenseTotal()
	{
		return 0;
	}

	@Override
	public boolean isTranscoderWatermark()
	{
		return !ApplicationUtils.isGood();
	}

	@Override
	public boolean isDVRAvailable()
	{
		return ApplicationUtils.isGood();
	}

	@Override
	public boolean isDVRInUse()
	{
		return isDVRAvailable() && licenseCounters[2].getCurrent() > 0;
	}

	@Override
	public boolean isDRMAvailable()
	{
		return ApplicationUtils.isGood();
	}

	@Override
	public boolean isDRMInUse()
	{
		return isDRMAvailable() && licenseCounters[3].getCurrent() > 0;
	}

	@Override
	public boolean isHTTPOriginAvailable()
	{
		return ApplicationUtils.isGood();
	}

	@Override
	public boolean isRESTAPIAvailable()
	{
		return ApplicationUtils.isGood();
	}

	@Override
	public boolean isPushPublishAvailable()
	{
		return ApplicationUtils.isGood();
	}

	@Override
	public long getConnectionsMaximum()
	{
		return 0;
	}

	@Override
	public long getPublishersMaximum()
	{
		return 0;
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

	// IServer: configuration files

	public static String readXMLConfig(String filePath)
	{
		// Returns null when the file cannot be read. The cause is logged without a stack trace.
		try
		{
			return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + filePath + ": " + e.toString());
			return null;
		}
	}

	public static boolean writeXMLConfig(String filePath, String configData)
	{
		try
		{
			// Replaces the whole file; returns false if it cannot be written.
			Files.write(new File(filePath).toPath(), configData.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + filePath + ": " + e.toString());
			return false;
		}
	}

	private static String configPath(String configName)
	{
		// Config files live in the conf directory under the server home.
		return Bootstrap.getServerHome(2) + File.separator + "conf" + File.separator + configName;
	}

	@Override
	public String readConfig(String configName)
	{
		return readXMLConfig(configPath(configName));
	}

	@Override
	public boolean writeConfig(String configName, String configData)
	{
		return writeXMLConfig(configPath(configName), configData);
	}

	// IServer: the rest

	@Override
	public String getVersion()
	{
		return ReleaseInfo.getVersion();
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int i)
	{
		// i must be 0..7.
		return ioPerformanceCounters[i];
	}

	@Override
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@Override
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int i)
	{
		// i must be 0..7.
		return connectionCounters[i];
	}

	@Override
	public String getDateStarted()
	{
		return timer.getDateString();
	}

	@Override
	public String getTimeRunning()
	{
		return timer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return timer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue("server-duration", Double.valueOf(getTimeRunningSeconds()));
	}

	@Override
	@NoMBean
	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	@Override
	@NoMBean
	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	@Override
	public String[] getUserAgents()
	{
		return userAgents;
	}

	@Override
	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	@Override
	public List getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	@Override
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	@Override
	public void setCoreTransportPoolSize(int coreSize)
	{
		this.coreTransportPoolSize = coreSize;
	}

	@Override
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	@Override
	public void setCoreHandlerPoolSize(int coreSize)
	{
		this.coreHandlerPoolSize = coreSize;
	}

	@Override
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return threadPool;
	}

	@Override
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	@Override
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	@Override
	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	@Override
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	@Override
	public void setDynamicLogProperties(Properties logProperties)
	{
		this.dynamicLogProperties = logProperties;
	}

	// true once a context has had its dynamic logging set up; the first call marks it loaded
	@Override
	public boolean isDynamicLogContextLoaded(String context)
	{
		synchronized(dynamicLogContexts)
		{
			// Set.add returns false only when the context is already present. So the first call
			// for a context returns false and records it, and every later call returns true.
			return !dynamicLogContexts.add(context);
		}
	}

	@Override
	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	@Override
	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	@Override
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	@Override
	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	@Override
	public void setAcceptWOWZConnections(boolean acceptWOWZConnections)
	{
		this.acceptWOWZConnections = acceptWOWZConnections;
	}

	@Override
	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	@Override
	public void setInitiateWOWZConnections(boolean initiateWOWZConnections)
	{
		this.initiateWOWZConnections = initiateWOWZConnections;
	}

	@Override
	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	@Override
	public void setRestServerEnabled(boolean restServerEnable)
	{
		this.restServerEnabled = restServerEnable;
	}

	@Override
	public boolean isRestServerEnabled()
	{
		return restServerEnabled;
	}

	@Override
	public boolean addAuthorizedRESTAPI(Class classz)
	{
		return addAuthorizedRESTAPI(classz, null);
	}

	// hands the class on to the REST server's application, where one runs
	@Override
	public boolean addAuthorizedRESTAPI(Class classz, String classPath)
	{
		// Returns false when no REST server has been created, for example when it is disabled or
		// its classes could not be loaded.
		if (restServer == null)
			return false;
		try
		{
			Object restApp = restServer.getClass().getMethod("getRestletApplication").invoke(restServer);
			// A null classPath selects the single-argument overload.
			if (classPath == null)
				return (Boolean)restApp.getClass().getMethod("addAuthorizedRESTAPI", Class.class).invoke(restApp, classz);
			return (Boolean)restApp.getClass().getMethod("addAuthorizedRESTAPI", Class.class, String.class).invoke(restApp, classz, classPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("addAuthorizedRESTAPI: " + e.toString(), e);
			return false;
		}
	}

	@Override
	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	@Override
	public void setDefaultStreamPrefix(String streamPrefix)
	{
		this.defaultStreamPrefix = streamPrefix;
	}

	@Override
	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	@Override
	public void setRTMPTHeaderServer(String name)
	{
		this.rtmptHeaderServer = name;
	}

	@Override
	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	@Override
	public void setHTTPHeaderServer(String name)
	{
		this.httpHeaderServer = name;
	}
}
