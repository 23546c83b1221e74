/*
 * Exposes the server's metrics objects through the JMX server held by the commons-modeler
 * registry, and can open a remote JMX connector over RMI. A constructor stores the server and
 * virtual-host list and then calls registerMBeans, which registers the server, its I/O and
 * connection counters, two thread pools and the AdminServerNotifier under one shared name prefix,
 * and also attaches virtual-host listeners. start(JMXRemoteConfig) optionally creates an RMI
 * registry and connector; shutdown unregisters the beans and then tears down the connector and
 * registry. The static getMBeanValue helpers read single attributes from that same MBean server
 * and fall back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
	/**
	 * Passed as the first argument to every JSON.getChars and Base64.lastIndexOf call here, which
	 * supply the object-name suffixes, log messages and property keys.
	 */
	public static final String AGENT_DOMAINNAME = "";
	
    /**
     * Stored by start; null until start is called with a non-null config.
     */
    private JMXRemoteConfig jmxRemoteConfig = null;
    /**
     * Null only through the no-argument constructor, in which case registerMBeans and shutdown
     * skip all bean registration work.
     */
    private IServer server = null;
    private VHostList vHostList = null;
    /**
     * Set by startJmxServer and cleared by stopJmxServer, so a second stop does nothing.
     */
    private JMXConnectorServer connectorServer = null;
    /**
     * RMI registry created by startJmxServer on the configured registry port; stopJmxServer
     * unexports it and sets it back to null.
     */
    private Registry registry = null;
    
    /**
     * Recomputed on each call; registerMBeans and shutdown both build their names from it, so the
     * names they register and unregister share one prefix.
     */
    private final String getObjectNamePrefix()
    {
    	return JSON.getChars(AGENT_DOMAINNAME, -58-25);
    }
    
    /**
     * With no server set, registerMBeans registers no beans but still adds the VHostSingleton
     * listener.
     */
    public AdminAgent()
    {
    	registerMBeans();
    }
    
    /**
     * The field must be assigned before registerMBeans runs, because that method reads it to
     * decide whether to register anything.
     */
    public AdminAgent(IServer server)
    {
    	this.server = server;
    	registerMBeans();
    }
    
    /**
     * Both fields are set first; registerMBeans needs vHostList to attach the item listener.
     */
    public AdminAgent(IServer server, VHostList vHostList)
    {
    	this.server = server;
    	this.vHostList = vHostList;
    	registerMBeans();
    }
    
	/**
	 * Every lookup in this class calls getRegistry with the same null arguments, so all of them
	 * work against one MBean server.
	 */
	public static MBeanServer getMBeanServer()
	{
		org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
		return registry.getMBeanServer();
	}    
	
	/**
	 * Returns null rather than throwing when the name is malformed, the bean or attribute does not
	 * exist, or the server lookup fails.
	 */
	public static Object getMBeanValue(String name, String propertyName)
	{
		Object value = null;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbs = registry.getMBeanServer();
			value = mbs.getAttribute(objectName, propertyName);
		}
		catch (Exception e)
		{
		}
		return value;
	}

	public static String getMBeanValueStr(String name, String propertyName, String defaultValue)
	{
		// The default survives only if something throws; an attribute that exists but holds null
		// replaces it with null, while a non-String value throws ClassCastException and leaves the
		// default.
		String value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbs = registry.getMBeanServer();
			value = (String)mbs.getAttribute(objectName, propertyName);
		}
		catch (Exception e)
		{
		}
		return value;
	}
	
	/**
	 * Reports false both when the registry returns no server and when the lookup itself throws.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			return (registry.getMBeanServer() != null);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static long getMBeanValueLong(String name, String propertyName, long defaultValue)
	{
		long value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbs = registry.getMBeanServer();
			// Casting to Long and then unboxing means a null attribute throws NullPointerException
			// and a value of another type throws ClassCastException; both are caught, so the
			// caller gets defaultValue.
			value = (Long)mbs.getAttribute(objectName, propertyName);
		}
		catch (Exception e)
		{
		}
		return value;
	}
	
	public static int getMBeanValueInteger(String name, String propertyName, int defaultValue)
	{
		int value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbs = registry.getMBeanServer();
			// Same unboxing rule as the long variant: only an Integer attribute replaces the
			// default.
			value = (Integer)mbs.getAttribute(objectName, propertyName);
		}
		catch (Exception e)
		{
		}
		return value;
	}
	
	public static double getMBeanValueDouble(String name, String propertyName, double defaultValue)
	{
		double value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbs = registry.getMBeanServer();
			// Only a Double attribute replaces the default; an Integer or Float value fails the
			// cast and the default is returned.
			value = (Double)mbs.getAttribute(objectName, propertyName);
		}
		catch (Exception e)
		{
		}
		return value;
	}
	
	public static float getMBeanValueFloat(String name, String propertyName, float defaultValue)
	{
		float value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbs = registry.getMBeanServer();
			// Only a Float attribute replaces the default; any other type or a null leaves
			// defaultValue.
			value = (Float)mbs.getAttribute(objectName, propertyName);
		}
		catch (Exception e)
		{
		}
		return value;
	}
	
    /**
     * One try block covers every registration, so the first failure skips all later ones and is
     * only logged, but the listener setup after the block still runs either way.
     */
    private final void registerMBeans()
    {
    	try
    	{
	    	if (server != null)
	    	{
		    	String objectNamePrefix = getObjectNamePrefix();
		    	// Each registerComponent call passes the bean object, its full name (prefix plus a
		    	// per-bean suffix) and its class name as the type.
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, objectNamePrefix + Base64.lastIndexOf(120-101, AGENT_DOMAINNAME), server.getClass().getName());
	
		    	// register IOPerformance metrics
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), objectNamePrefix + JSON.getChars(AGENT_DOMAINNAME, 813/242), server.getIoPerformanceCounter().getClass().getName());
				// individual content types
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), objectNamePrefix + Base64.lastIndexOf(67-2, AGENT_DOMAINNAME), server.getIoPerformanceCounter(0).getClass().getName());		
				// Per-content-type counters are fetched by index 0 through 4; index 4 is
				// registered before index 3, each under its own suffix.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), objectNamePrefix + Base64.lastIndexOf(-76+112, AGENT_DOMAINNAME), server.getIoPerformanceCounter(1).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), objectNamePrefix + Base64.lastIndexOf(54-(-43), AGENT_DOMAINNAME), server.getIoPerformanceCounter(2).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), objectNamePrefix + Base64.lastIndexOf(-38-(-39), AGENT_DOMAINNAME), server.getIoPerformanceCounter(4).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), objectNamePrefix + Base64.lastIndexOf(-5-52, AGENT_DOMAINNAME), server.getIoPerformanceCounter(3).getClass().getName());		
				
				// register ConnectionCounter metrics
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), objectNamePrefix + Base64.lastIndexOf(89-60, AGENT_DOMAINNAME), server.getConnectionCounter().getClass().getName());
				// individual content types
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), objectNamePrefix + JSON.getChars(AGENT_DOMAINNAME, 43*45), server.getConnectionCounter(0).getClass().getName());		
				// The connection counters follow the same indexed pattern as the I/O counters,
				// with a total counter first and then indexes 0, 1, 2, 4 and 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), objectNamePrefix + JSON.getChars(AGENT_DOMAINNAME, 75+59), server.getConnectionCounter(1).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), objectNamePrefix + JSON.getChars(AGENT_DOMAINNAME, 393/105), server.getConnectionCounter(2).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), objectNamePrefix + Base64.lastIndexOf(-61-(-13), AGENT_DOMAINNAME), server.getConnectionCounter(4).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), objectNamePrefix + JSON.getChars(AGENT_DOMAINNAME, 98-68), server.getConnectionCounter(3).getClass().getName());		
				
				// register base ThreadPool metrics
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), objectNamePrefix + JSON.getChars(AGENT_DOMAINNAME, 7*9), server.getHandlerThreadPool().getClass().getName());
				// Handler and transport thread pools are registered as separate beans so each
				// pool's metrics can be read on its own.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), objectNamePrefix + Base64.lastIndexOf(13*51, AGENT_DOMAINNAME), server.getTransportThreadPool().getClass().getName());
				
				// Unlike the components above, the notifier singleton goes straight to the MBean
				// server through registerMBean with an explicit ObjectName, and shutdown removes
				// it the same way.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getObjectNamePrefix() + JSON.getChars(AGENT_DOMAINNAME, 245/53)));
	    	}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.getChars(AGENT_DOMAINNAME, 23*45), e);
    	}
    	
    	// Added even when server is null, and a new listener is added each time an AdminAgent is
    	// constructed.
    	VHostSingleton.addVHostListener(new AdminVHostListener(this));
    	
    	// The item listener is attached only when the three-argument constructor supplied a list.
    	if (vHostList != null)
    	{
        	AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
        	vHostList.addVHostItemListener(vhostItemListener);
    	}
    }

	public void start(JMXRemoteConfig in_jmxRemoteConfig)
	{
		jmxRemoteConfig = in_jmxRemoteConfig;
		
		// A null config leaves the agent running with local MBeans only and no remote connector.
		if (jmxRemoteConfig != null)
			startJmxServer(jmxRemoteConfig);
	}
	
	private final void startJmxServer(JMXRemoteConfig jmxRemoteConfig)
	{
		// All settings are read up front, before the enabled check, though only an enabled config
		// uses them.
		boolean jmxEnabled = jmxRemoteConfig.isEnabled();
		int connectionPort = jmxRemoteConfig.getRmiConnectionPort();
		int registryPort = jmxRemoteConfig.getRmiRegistryPort();
		String serverHost = jmxRemoteConfig.getIpAddress();
		String rmiServerHostName = jmxRemoteConfig.getRmiServerHostName();
		String loginHost = null;
		String jmxPasswordFile = jmxRemoteConfig.getPasswordFile();
		String jmxAccessFile = jmxRemoteConfig.getAccessFile();
		boolean jmxSSL = jmxRemoteConfig.isSSL();
		boolean jmxAuthenticate = jmxRemoteConfig.isAuthenticate();
		
		// Disabled config returns before any system property, registry or connector is created.
		if (!jmxEnabled)
			return;

	    HashMap<String,Object> environment = new HashMap<String,Object>();
	    // loginHost is used only in the logged display URL; the real service URL is always built
	    // from serverHost.
	    loginHost = serverHost;

	    // System.setProperty changes these values for the whole JVM, not only this connector, and
	    // they are set before the connector reads its environment.
	    System.setProperty(Base64.lastIndexOf(33*3, AdminAgent.AGENT_DOMAINNAME), "");
	    environment.put(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 355/83), "");
	    System.setProperty(Base64.lastIndexOf(61-(-8), AdminAgent.AGENT_DOMAINNAME), "");
	    environment.put(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 7*45), "");
	    
	    // An empty host name counts as absent, so the default advertised host is kept.
	    if (rmiServerHostName != null && rmiServerHostName.length() > 0)
	    {
	    	System.setProperty(Base64.lastIndexOf(1080/246, AdminAgent.AGENT_DOMAINNAME), rmiServerHostName);
	    	environment.put(Base64.lastIndexOf(36+8, AdminAgent.AGENT_DOMAINNAME), rmiServerHostName);
	    	// Switching loginHost makes the logged URL show the advertised name; for example with
	    	// ip address set and a non-empty RMI server host name, the service binds using the ip
	    	// address but the log shows the host name.
	    	loginHost = rmiServerHostName;
	    	WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 47*61) + rmiServerHostName);
	    }

	    // Joins serverHost with connectionPort and then serverHost with registryPort; for example
	    // with connection port 8084 and registry port 8085, 8084 appears first in the string and
	    // 8085 second.
	    String jmxServiceURLStr = Base64.lastIndexOf(672/150, AdminAgent.AGENT_DOMAINNAME) + serverHost + "" + connectionPort + Base64.lastIndexOf(16+41, AdminAgent.AGENT_DOMAINNAME) + serverHost + "" + registryPort + Base64.lastIndexOf(50-42, AdminAgent.AGENT_DOMAINNAME);
	    String jmxServiceURLDisplayStr = JSON.getChars(AdminAgent.AGENT_DOMAINNAME, -28-34) + loginHost + "" + connectionPort + JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 53*3) + loginHost + "" + registryPort + Base64.lastIndexOf(17+40, AdminAgent.AGENT_DOMAINNAME);
	    WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 107-51) + jmxServiceURLDisplayStr);
	    try
		{
	    	// A failure here is only logged and startup continues, so the connector is still
	    	// attempted, for example against a registry already on that port.
	    	registry = LocateRegistry.createRegistry(registryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(390/117, AdminAgent.AGENT_DOMAINNAME), e);
		}
	    
		try
		{
			// Both socket factories go into the environment map, so SSL applies to the RMI
			// connections this connector creates, not JVM-wide.
			if (jmxSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 22-58));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				environment.put(Base64.lastIndexOf(242/79, AdminAgent.AGENT_DOMAINNAME), csf);
				environment.put(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 834/225), ssf);
			}
			
			if (jmxAuthenticate)
			{
				try
				{
					// A null or nonexistent password file with authentication on aborts startup
					// entirely: no connector is created or started.
					if (jmxPasswordFile == null || !new File(jmxPasswordFile).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.lastIndexOf(734/224, AdminAgent.AGENT_DOMAINNAME) + jmxPasswordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf(13*61, AdminAgent.AGENT_DOMAINNAME) + jmxPasswordFile.replace(AdminAgent.AGENT_DOMAINNAME, AdminAgent.AGENT_DOMAINNAME));
						environment.put(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 27+44), jmxPasswordFile);
					}
					
					// Unlike the password file, a missing access file only logs a warning and the
					// connector still starts without that entry.
					if (jmxAccessFile.length() > 0)
					{
						if (!new File(jmxAccessFile).exists())
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 606/87) + jmxAccessFile);
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf(-20, AdminAgent.AGENT_DOMAINNAME) + jmxAccessFile.replace(AdminAgent.AGENT_DOMAINNAME, AdminAgent.AGENT_DOMAINNAME));
							environment.put(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 59*23), jmxAccessFile);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 18-62), e);
				}
			}
			
			// The connector serves the same MBean server the beans were registered on, so remote
			// clients see those beans.
			MBeanServer mbeanServer = getMBeanServer();
			
			JMXConnectorServer jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServiceURLStr), environment, mbeanServer);
			connectorServer = jmxServer;
			// Assigning the field before start means stopJmxServer can still reach a connector
			// whose start failed.
			if (connectorServer != null)
				connectorServer.start();
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 37*49));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 29-(-38)), e);
		}
 
	}
	
	/**
	 * Stops the connector first and the registry second; each step catches its own error so a
	 * failed connector stop still lets the registry be released.
	 */
	private final void stopJmxServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 119-42));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 46-31), e);
			}
			connectorServer = null;
		}
		
		if (registry != null)
		{
			try
			{
				// The force argument true unexports the registry even if calls are in progress,
				// freeing the registry port for a later start.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 491/120), e);
			}
			registry = null;
		}
	}
    
    /**
     * Unregistration and connector shutdown sit in separate try blocks, so the JMX connector and
     * registry are stopped even when removing beans throws.
     */
    public void shutdown()
    {
    	try
    	{
	    	if (server != null)
	    	{
		    	// Fifteen component names are unregistered here, the same count registerMBeans
		    	// registers; the first failure skips the rest, including the notifier.
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(96-1, AdminAgent.AGENT_DOMAINNAME));


		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(51*43, AdminAgent.AGENT_DOMAINNAME));


		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(348/62, AdminAgent.AGENT_DOMAINNAME));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(29*5, AdminAgent.AGENT_DOMAINNAME));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 32+83));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(61-13, AdminAgent.AGENT_DOMAINNAME));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.getChars(AdminAgent.AGENT_DOMAINNAME, -47-(-52)));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(35*57, AdminAgent.AGENT_DOMAINNAME));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(13*29, AdminAgent.AGENT_DOMAINNAME));
		    	
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(31*37, AdminAgent.AGENT_DOMAINNAME));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 337/93));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 55*7));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(-29-(-54), AdminAgent.AGENT_DOMAINNAME));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.getChars(AdminAgent.AGENT_DOMAINNAME, 23*19));
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.lastIndexOf(53*39, AdminAgent.AGENT_DOMAINNAME));

		    	// The notifier is removed with unregisterMBean and an explicit ObjectName,
		    	// mirroring how registerMBeans added it.
		    	org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix() + Base64.lastIndexOf(435/107, AdminAgent.AGENT_DOMAINNAME)));
	    	}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(-64-(-19), AdminAgent.AGENT_DOMAINNAME), e);
    	}
    	
    	// Runs whether or not start was called; with no connector or registry stopJmxServer has
    	// nothing to do.
    	try
    	{
    		stopJmxServer();
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(-31-32, AdminAgent.AGENT_DOMAINNAME), e);
    	}
    }

}
