/*
 * Does the server-wide counterpart of the per-application module. When the server initialises, it
 * acquires one authorizer listener per configured host from the shared
 * SmoothStreamingMulticastAuthorizers registry, and when shutdown starts it releases them. Hosts
 * come from one server property, split on a separator and trimmed; each non-empty result is used
 * as a registry name. Ids are kept in a map keyed by host so onServerShutdownStart can hand each
 * one back. The registry stops a host's listener thread only once no holder of that host remains.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}
	
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	/**
	 * The creation and config-loaded events need no action; acquisition waits for onServerInit.
	 */
	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
        WMSProperties props = server.getProperties();
        String multicastAuthorizer = props.getPropertyStr(JSON.getChars("",107-5), null);
        if (multicastAuthorizer != null)
        {
        	SmoothStreamingMulticastAuthorizers multicastAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();
        	String hosts[] = multicastAuthorizer.replace("","").split(Base64.lastIndexOf(19+60,""));
        	for(int i=0;i<hosts.length;i++)
        	{
        		String hostDef = hosts[i].trim();
        		if (hostDef.length() > 0)
        		{
                	int interfaceIndex = hostDef.indexOf("");
                	if (interfaceIndex >= 0)
                		hostDef = hostDef.substring(0, interfaceIndex);
                	// Each call yields a new id, even for a host already acquired by an
                	// application. Only the first acquisition of a name starts its listener
                	// thread.
                	long authorizerId = multicastAuthorizers.acquireAuthorizer(hostDef);
                	MyAuthorizer newAuth = new MyAuthorizer();
                	newAuth.name = hostDef;
                	newAuth.authorizerId = authorizerId;
                	WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.lastIndexOf(-19- -28,"")+hostDef);           	
                	authorizers.put(hostDef, newAuth);
        		}
        	}	
        }
        else
        {
        	WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(Base64.lastIndexOf(43+24,""));        	
        }
	}
	
	public void onServerConfigLoaded(IServer server) 
	{}

	/**
	 * Releasing here clears the running flag of every listener no longer held elsewhere. Each such
	 * thread then exits within one socket timeout.
	 */
	public void onServerShutdownStart(IServer server)
	{
    	SmoothStreamingMulticastAuthorizers multicastAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();
    	Collection<MyAuthorizer> authorizersCollection = authorizers.values();
    	Iterator<MyAuthorizer> authorizersIterator = authorizersCollection.iterator();
    	while(authorizersIterator.hasNext())
    	{
    		MyAuthorizer authorizer = authorizersIterator.next();
    		WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.getChars("",8- -61)+authorizer.name);
			multicastAuthorizers.releaseAuthorizer(authorizer.authorizerId);
    	}
	}
	
	public void onServerShutdownComplete(IServer server) 
	{}
}
