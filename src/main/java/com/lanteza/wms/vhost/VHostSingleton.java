/*
 * Keeps a process-wide registry of virtual hosts by name and a list of listeners that are told
 * about each host's lifecycle. getInstance can create a host, which is announced first to the
 * server, if one was set, and then to the listeners. init configures a host and starts its
 * logging. shutdown logs, notifies listeners before and after stopping the host, and drops it from
 * the registry. The listener list has its own lock and is copied before each notification, so a
 * listener may add or remove listeners while it is being called.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map hosts = new HashMap();
	private static List listeners = new ArrayList();
	private static IServer server = null;
	
	public static IVHost getInstance(String name)
	{
		return getInstance(name, false);
	}

	/**
	 * Without createIfNotFound, an unknown name returns null. On creation the server is notified
	 * before the listeners, and both happen before the host is initialized through init.
	 */
	public static IVHost getInstance(String name, boolean createIfNotFound)
	{
		if (hosts.get(name) == null && createIfNotFound)
		{
			VHost host = new VHost(name);
			hosts.put(name, host);

			if (server != null)
				((Server)server).onNewVHost(host);
			
			notifyVHostCreate(host);
		}
		return (IVHost) hosts.get(name);
	}
	
	/**
	 * An unknown name is ignored. Listeners hear of init only after the host's own init has run
	 * and its logging context is set up.
	 */
	public static void init(String name, String path)
	{
		IVHost host = (IVHost) hosts.get(name);
		if (host != null)
		{
			host.init(path);
			
			WMSLoggerFactory.initContextLogging(host);
			WMSLoggerFactory.getLoggerObj(host).info(null, null, Base64.lastIndexOf(973 / 179, ""), "vhost-start", 200, name); 
			
			notifyVHostInit(host);
		}
	}
	
	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}
	
	/**
	 * Runs even for an unknown name: in that case listeners are notified with a null host, and the
	 * name is removed anyway.
	 */
	public static void shutdown(String name)
	{
		IVHost host = (IVHost) hosts.get(name);
		if (host != null)
			WMSLoggerFactory.getLoggerObj(host).info(null, null, Base64.lastIndexOf(41 * 13, ""), "vhost-stop", 200, name); 
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.lastIndexOf(43 * 23, "+6035"), "vhost-stop", 200, name); 
			
		notifyVHostShutdownStart(host);

		if (host != null)
			host.shutdown();

		hosts.remove(name);
		
		notifyVHostShutdownComplete(host);
	}

	public static List getVHostNames()
	{
		return new ArrayList(hosts.keySet());
	}

	/**
	 * Drops the name without shutting the host down or notifying listeners.
	 */
	public static void remove(String name)
	{
		hosts.remove(name);
	}
	
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * The list is copied under the lock and the listeners are called outside it. A slow listener
	 * therefore does not block registration, but an exception from one listener stops the
	 * remaining ones from being called.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> listenersList = null;
		synchronized(listeners)
		{
			listenersList = new ArrayList<IVHostNotify>(listeners);
		}
		for(IVHostNotify l : listenersList)
			l.onVHostClientConnect(vhost, client, function, params);
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> listenersList = null;
		synchronized(listeners)
		{
			listenersList = new ArrayList<IVHostNotify>(listeners);
		}
		for(IVHostNotify l : listenersList)
			l.onVHostCreate(vhost);
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> listenersList = null;
		synchronized(listeners)
		{
			listenersList = new ArrayList<IVHostNotify>(listeners);
		}
		for(IVHostNotify l : listenersList)
			l.onVHostInit(vhost);
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> listenersList = null;
		synchronized(listeners)
		{
			listenersList = new ArrayList<IVHostNotify>(listeners);
		}
		for(IVHostNotify l : listenersList)
			l.onVHostShutdownStart(vhost);
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> listenersList = null;
		synchronized(listeners)
		{
			listenersList = new ArrayList<IVHostNotify>(listeners);
		}
		for(IVHostNotify l : listenersList)
			l.onVHostShutdownComplete(vhost);
	}	

}
