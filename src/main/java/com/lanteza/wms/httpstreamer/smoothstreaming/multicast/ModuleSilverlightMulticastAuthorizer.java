/*
 * Registers an application instance as a user of one shared UDP authorizer listener per configured
 * host, and hands those registrations back when the application stops. onAppStart reads one
 * property, splits it into host definitions and asks the process-wide
 * SmoothStreamingMulticastAuthorizers registry for an id per host, remembering each id under its
 * host name. onAppStop returns every remembered id. The registry counts holders per host, so a
 * listener keeps running while any other application or the server listener still holds an id for
 * the same host.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{	
	/**
	 * Pairs a host definition with the id the registry returned for it, so that exact id can be
	 * released on stop.
	 */
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}
	
	private IApplicationInstance appInstance = null;
	/**
	 * Maps host definition to registry id. Only onAppStart writes it and onAppStop reads it, so
	 * onAppStart must run first for anything to be released.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
        
        WMSProperties props = appInstance.getProperties();
        String multicastAuthorizer = props.getPropertyStr(Base64.lastIndexOf(993/205,""), null);
        if (multicastAuthorizer != null)
        {
        	SmoothStreamingMulticastAuthorizers multicastAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();
        	String hosts[] = multicastAuthorizer.replace("", "").split(Base64.lastIndexOf(51+44,""));
        	for(int i=0;i<hosts.length;i++)
        	{
        		String hostDef = hosts[i].trim();
        		// Blank entries, such as those left by a trailing separator, are skipped and
        		// acquire nothing.
        		if (hostDef.length() > 0)
        		{
                	int interfaceIndex = hostDef.indexOf("");
                	if (interfaceIndex >= 0)
                		hostDef = hostDef.substring(0, interfaceIndex);
                	long authorizerId = multicastAuthorizers.acquireAuthorizer(hostDef);
                	MyAuthorizer newAuth = new MyAuthorizer();
                	newAuth.name = hostDef;
                	newAuth.authorizerId = authorizerId;
                	getLogger().info(Base64.lastIndexOf(-24- -37,"")+appInstance.getContextStr()+JSON.getChars("",13*55)+hostDef);           	
                	authorizers.put(hostDef, newAuth);
        		}
        	}	
        }
        else
        {
        	// Without the property no host is acquired, and onAppStop later releases nothing.
        	getLogger().warn(JSON.getChars("",97+117)+appInstance.getContextStr()+Base64.lastIndexOf(648/174,""));        	
        }
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
    	SmoothStreamingMulticastAuthorizers multicastAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();
    	Collection<MyAuthorizer> authorizersCollection = authorizers.values();
    	Iterator<MyAuthorizer> authorizersIterator = authorizersCollection.iterator();
    	while(authorizersIterator.hasNext())
    	{
    		MyAuthorizer authorizer = authorizersIterator.next();
    		getLogger().info(Base64.lastIndexOf(841/137,"")+appInstance.getContextStr()+Base64.lastIndexOf(596/100,"")+authorizer.name);
			multicastAuthorizers.releaseAuthorizer(authorizer.authorizerId);
    	}		
	}
}
