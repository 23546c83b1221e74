/*
 * Declares the server-wide control surface. It covers starting and stopping the command interface
 * and the virtual hosts, reporting IO and connection counters and uptime, exposing thread pools,
 * properties and UDP port managers, reading and writing named configs, and reporting feature and
 * licence state. Most members come in getter and setter pairs; members that only act are named
 * start, stop, suspend, unbind or reload.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostList;

import java.util.List;
import java.util.Properties;

public interface IServer {

	/**
	 * Fixed name for the default server entry.
	 */
	public static final String SERVER_DEFAULT = "_defaultServer_";

	/**
	 * Paired with stopCommandInterface; the address it uses is exposed by
	 * getCommandInterfaceHostPort and setCommandInterfaceHostPort.
	 */
	public void startCommandInterface();

	public void stopCommandInterface();

	public String getVersion();

	/**
	 * Rereads the VHost configuration, as distinct from the start and stop calls below that act on
	 * named or all VHosts.
	 */
	public void reloadVHostConfig();

	/**
	 * Stops the VHost with name <i>name</i>.
	 * 
	 * @param name the name of the virtual host to stop
	 */
	public void stopVHost(String name);

	/**
	 * Stops all the VHosts.
	 */
	public void stopVHosts();

	/**
	 * Starts the VHost with name <i>name</i>.
	 * 
	 * @param name the name of the virtual host to start
	 */
	public void startVHost(String name);

	/**
	 * Starts all the VHosts.
	 */
	public void startVHosts();

	/**
	 * Recent IO performance counter for the bytes sent and received accross all the VHosts.
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * Recent IO performance counter for the bytes sent and received sliced by VHost ordinal position.
	 * 
	 * @param i the 0 based index of the virtual host
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int i);

	/**
	 * Total connection counts for the server.
	 */
	@NoMBean
	public ConnectionCounter getConnectionCounter();

	/**
	 * Marked NoMBean, like the counter accessors around it.
	 */
	@NoMBean
	public long getPublishersMaximum();

	/**
	 * Per-index counterpart of getConnectionCounter(), taking an int index like
	 * getIoPerformanceCounter(int), but returning the simpler counter type.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int i);

	/**
	 * Uptime is offered three ways: the start date and the running time as strings, and the
	 * running time in seconds as a double.
	 */
	public String getDateStarted();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	@NoMBean
	public HostPort getCommandInterfaceHostPort();

	@NoMBean
	public void setCommandInterfaceHostPort(HostPort hostPort);

	/**
	 * Array-valued setting with a matching setter.
	 */
	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	/**
	 * Registration and removal of IServerNotify listeners are paired; a listener added here is
	 * dropped through removeServerListener.
	 */
	public void addServerListener(IServerNotify notify);

	public void removeServerListener(IServerNotify notify);

	public List getAdminInterfaceObjectList();

	/**
	 * Core sizes for two pools; getTransportThreadPool and getHandlerThreadPool expose pools of
	 * the same names.
	 */
	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreSize);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreSize);

	@NoMBean
	public ThreadPool getThreadPool();

	@NoMBean
	public ThreadPool getTransportThreadPool();

	@NoMBean
	public ThreadPool getHandlerThreadPool();

	public WMSProperties getProperties();
	
	public WMSProperties getManagerProperties();

	/**
	 * Shared generator for client ids.
	 */
	public RandomIdGenerator getClientIdGenerator();

	/**
	 * Log properties can be replaced at runtime through setDynamicLogProperties;
	 * isDynamicLogContextLoaded queries a context by name.
	 */
	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties logProperties);

	public boolean isDynamicLogContextLoaded(String context);

	public VHostList getVHostList();

	/**
	 * Suspend and unbind act on all VHosts at once; suspendServer and isSuspended act on the
	 * server as a whole.
	 */
	public void suspendAllVHosts();

	public void unbindAllVHosts();

	public void suspendServer();

	public boolean isSuspended();

	public void stopAdminAgent();

	public UDPPortManager getUDPPortManager();

	public UDPPortSharingManager getUDPPortSharingManager();

	/**
	 * Config text is read and written by name; writeConfig reports success as a boolean.
	 */
	public String readConfig(String configName);

	public boolean writeConfig(String configName, String configData);

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public boolean isAcceptWOWZConnections();

	public void setAcceptWOWZConnections(boolean acceptWOWZConnections);

	public boolean isInitiateWOWZConnections();

	public void setInitiateWOWZConnections(boolean initiateWOWZConnections);

	/**
	 * Session and licence counts are returned as long.
	 */
	public long getLiveStreamTranscoderSessionCount();

	public ServerTuningHandler getTuningHandler();

	public long getTranscoderLicenseInUse();

	public long getTranscoderLicenseTotal();

	public boolean isTranscoderWatermark();

	/**
	 * Feature checks come in available and in-use pairs for DVR and DRM.
	 */
	public boolean isDVRAvailable();

	public boolean isDVRInUse();

	public boolean isDRMAvailable();

	public boolean isDRMInUse();

	public boolean isHTTPOriginAvailable();

	public boolean isRESTAPIAvailable();

	public boolean isPushPublishAvailable();

	public void setRestServerEnabled(boolean restServerEnable);

	public boolean isRestServerEnabled();

	/**
	 * The two overloads differ only in the extra class path string; both return a boolean result.
	 */
	public boolean addAuthorizedRESTAPI(Class classz);

	public boolean addAuthorizedRESTAPI(Class classz, String classPath);

	public long getConnectionsMaximum();

	public String getDefaultStreamPrefix();

	public void setDefaultStreamPrefix(String streamPrefix);

	/**
	 * The server header names for RTMPT and HTTP responses are set separately.
	 */
	public String getRTMPTHeaderServer();

	public void setRTMPTHeaderServer(String name);

	public String getHTTPHeaderServer();

	public void setHTTPHeaderServer(String name);
}
