/*
 * Restlet application that builds the request chain for the license update REST service. The
 * constructor sets logging levels, the application's descriptive fields and the status service.
 * createInboundRoot then prepares authenticators through loadAuthentication, attaches resource
 * classes to a router and wraps that router in filters. Each filter is linked in front of the node
 * built so far, so the last stage added sees a request first. The authenticator fields are shared
 * between loadAuthentication, which creates them, and createInboundRoot, which links them into the
 * chain.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application
{
	/**
	 * Static, so every construction of this class reassigns the one logger shared by all
	 * instances.
	 */
	static Logger logger = null;
	/**
	 * Created lazily by loadAuthentication and reused on later calls; a call creates at most one
	 * of the two authenticators, and digest takes precedence.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	RESTConfig restConfig;

    public LicenseUpdateApplication(RESTConfig _restConfig)
    {
		logger = WMSRestLogger.getLogger();

		restConfig = _restConfig;

		// The named java.util.logging logger is held at WARNING by default; with the debug option
		// set, a second named logger is opened up to ALL.
		java.util.logging.Logger.getLogger(Severity.getChars(2+56, "")).setLevel(Level.WARNING);
		if (restConfig.isDebugRestlet())
			java.util.logging.Logger.getLogger(Severity.getChars(336/77, "")).setLevel(Level.ALL);
		
		setName(Severity.getChars(57*7, ""));
		setDescription(Utils.indexOf("", 69-56));
		setOwner(Utils.indexOf("", 31-19));
		setAuthor("");
		
		// Error responses produced by this application are rendered by this status service.
		setStatusService(new WowzaStatusService());
    }

    /**
     * Restlet calls this to obtain the root. loadAuthentication runs before any authenticator is
     * linked, because the chain below calls setNext on the authenticator fields. With a whitelist
     * and digest enabled, the returned chain is digest, then whitelist, then API authorization
     * filter, then router.
     */
    public Restlet createInboundRoot()
    {
    	Diag diag =  new Diag(getContext());  	

    	// Router
        Router router = new Router(getContext());
		Router accessControlRouter = new Router(getContext());
         
         // Application authentication
		loadAuthentication();
		
    	// Root resource
        router.attach("", RootResource.class); 
        // The diagnostic restlet shares this router with the resource routes attached below.
        router.attach(Severity.getChars(-7-(-52), ""), diag);
		
		// Central-config mode attaches at most one controller loaded by name; the other mode
		// attaches a fixed list of classes.
		if (restConfig.isCentralConfig())
		{
			logger.warn(Severity.getChars(-13-(47), ""));
			
			try 
			{		
				// Loaded reflectively; if the class is absent, the warning is logged and the
				// router keeps only the root and diagnostic routes.
				Class<?> controllerClass = Class.forName(Severity.getChars(69-(8), ""));
				
				WMSConfig wmsConfigController = controllerClass.getAnnotation(WMSConfig.class);
				// A class without a WMSConfig annotation is loaded but gets no route.
				if (wmsConfigController != null)
					router.attach(wmsConfigController.restLocation(), controllerClass);
			} 
			catch (ClassNotFoundException e) 
			{
				logger.warn(Severity.getChars(42-(25+2),""),e);
			}	
			
		}
		else
		{
			try 
			{	
				int controllerCount = 0;
				
				// Each class is routed under whichever of the WMSConfig and WMSAction annotations
				// it carries; a class with both gets two routes. LicenseUpdateServerAction, for
				// example, carries WMSAction and is attached at
				// /v2/servers/{serverName}/actions/{action}.
				String[] actionClassList = new String[]{UserConfig.class.getCanonicalName(),
					ServerLicensesConfig.class.getCanonicalName(),
					LicenseUpdateRESTInfoConfig.class.getCanonicalName(),
					LicenseUpdateServerAction.class.getCanonicalName()
					};
				
				for(String actionClassName : actionClassList)
				{
					Class<?> controllerClass = Class.forName(actionClassName);
					
					WMSConfig wmsConfigController = controllerClass.getAnnotation(WMSConfig.class);
					if (wmsConfigController != null)
						router.attach(wmsConfigController.restLocation(), controllerClass);

					WMSAction wmsConfigAction = controllerClass.getAnnotation(WMSAction.class);
					if (wmsConfigAction != null)
						router.attach(wmsConfigAction.restLocation(), controllerClass);
					
					controllerCount++;
				}
				
				if (controllerCount == 0)
					logger.warn(Utils.indexOf("",735/232));


			} 
			catch (ClassNotFoundException e) 
			{
				// A load failure ends the loop at that class; routes already attached for earlier
				// classes stay in place.
				logger.warn(Utils.indexOf("",23-(-20-27)),e);

			}		
		}
    	
      	Router wowzaRouter = router;
		// The API authorization filter is always present and always directly in front of the
		// router, so it runs after every other stage.
		Filter apiKeyAuthFilter = getAPIAuthorizationFilter();
		apiKeyAuthFilter.setNext(wowzaRouter);
    	Restlet currentNode = apiKeyAuthFilter;
    	
		// The blacklist stage is added only for a non-null, non-empty list and wraps the API
		// filter.
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter ipBlackListFilter = new IPBlackListFilter(getContext());
			for(String ipAddress: restConfig.getIpBlackList())
			{
				ipBlackListFilter.getBlockedAddresses().add(ipAddress);
			}
			ipBlackListFilter.setNext(currentNode);
			currentNode = ipBlackListFilter;
		}
		
		// The whitelist wraps the blacklist, so a request is checked against the allowed addresses
		// before the blocked ones.
		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter ipWhiteListFilter = new IPWhiteListFilter(getContext());
			for(String ipAddress : restConfig.getIpWhiteList())
			{
				ipWhiteListFilter.getAllowedAddresses().add(ipAddress);
			}
			ipWhiteListFilter.setNext(currentNode);    		
			currentNode = ipWhiteListFilter;
		}

		// Relies on loadAuthentication having created digestAuthenticator when digest is enabled.
		if (restConfig.isDigestEnabled())
		{
            digestAuthenticator.setNext(currentNode);
            currentNode = digestAuthenticator;
		}
		
		if (restConfig.isBasicAuthEnabled())
		{
            basicAuthenticator.setNext(currentNode);
            currentNode = basicAuthenticator;
		}

    	return currentNode;
    }

    /**
     * Protected so a subclass can override it to supply a different filter at the innermost
     * position.
     */
    protected Filter getAPIAuthorizationFilter()
    {
    	return new APIAuthorizationFilter(getContext());
    }
    
    /**
     * Installs a new verifier on the existing authenticator on each call, so a reload swaps
     * verification without rebuilding the chain. Always returns true.
     */
    public Boolean loadAuthentication()
    {
		if (restConfig.isDigestEnabled())
		{
        	if (digestAuthenticator == null)
        		digestAuthenticator = new DigestAuthenticator(null, Severity.getChars(32+71,""), "");
        	HTTPVerifierWowzaDigest digestVerifier = new HTTPVerifierWowzaDigest(digestAuthenticator,null,null);
        	digestAuthenticator.setVerifier(digestVerifier);
		}
		else if (restConfig.isBasicAuthEnabled())
		{
	        if (basicAuthenticator == null)
	    	    basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.getChars(17*33,""));
	    	HTTPVerifierWowzaBasic basicVerifier = new HTTPVerifierWowzaBasic();
	    	basicAuthenticator.setVerifier(basicVerifier);            
		}   	

		return true;
    }
}
