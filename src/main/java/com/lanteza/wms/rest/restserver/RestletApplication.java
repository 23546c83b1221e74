/*
 * Builds the Restlet request pipeline for the REST server: the RESTConfig constructor applies
 * settings and logging levels, and createInboundRoot assembles routers and filters from them.
 * Resource classes are found by scanning each package in packageNames, first through the context
 * class loader's directories and, if that finds nothing, through the jar holding ConfigBase.
 * Classes annotated with WMSConfig or WMSAction are attached at their restLocation on
 * apiAuthorizedRouter, which sits behind an authorization filter on apiRouter. CORS, IP list and
 * authentication filters are then wrapped around apiRouter, and loadAuthentication must create the
 * authenticators before they are chained.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;

public class RestletApplication extends Application
{
	protected static final String digestRealm = "";
	/**
	 * Server key handed to the DigestAuthenticator built in loadAuthentication.
	 */
	protected static final String digestKey = "";

	/**
	 * Holds the discovered resource routes and is created anew on each createInboundRoot call, so
	 * the addAuthorizedRESTAPI methods need that call to have run first.
	 */
	protected Router apiAuthorizedRouter;
	protected Router apiRouter;

	protected Logger log = null;

	/**
	 * Packages scanned in createInboundRoot; the RESTConfig constructor adds one entry, and
	 * entries added after the scan have no effect.
	 */
	protected List<String> packageNames = new ArrayList<String>();

	/**
	 * Created lazily by loadAuthentication and wrapped outermost by createInboundRoot when the
	 * matching config flag is set.
	 */
	protected ChallengeAuthenticator basicAuth = null;
	protected DigestAuthenticator digest = null;
	
	/**
	 * Leaves config and log null, while createInboundRoot reads config, so the RESTConfig
	 * constructor is the one that yields a working pipeline.
	 */
	public RestletApplication()
	{
	}
	
	/**
	 * Attaches c at the restLocation from its WMSConfig annotation; returns false and adds nothing
	 * when c lacks that annotation.
	 */
	public boolean addAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class c)
	{
		boolean bAdded = false;
		WMSConfig configAnnotation = (WMSConfig) c.getAnnotation(WMSConfig.class);
		if (configAnnotation != null)
		{
			apiAuthorizedRouter.attach(configAnnotation.restLocation(), c);
			bAdded = true;
		}
		return bAdded;
	}
	
	/**
	 * Attaches c at the given location whatever its annotations, so it always returns true.
	 */
	public boolean addAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class c, String restLocation) {
		apiAuthorizedRouter.attach(restLocation,c);
		return true;
	}

	
	public void addPackageName(String packageName)
	{
		packageNames.add(packageName);
	}
	
	public RestletApplication(RESTConfig restConfig) {
		
		new WMSRestLogger();
		log = WMSRestLogger.getLogger();
		packageNames.add(Utils.indexOf("", 45*23));

		this.config = restConfig;
		
		// Caps this java.util.logging logger at WARNING; in debug mode a second logger is opened
		// up to ALL.
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Severity.getChars(25*39, ""));
		logger.setLevel(Level.WARNING);
		
		if (config.isDebugRestlet())
		{
			logger = java.util.logging.Logger.getLogger(Utils.indexOf("", 1334/193));
			logger.setLevel(Level.ALL);
		}

		this.setName(Severity.getChars(9 - -2, ""));
		this.setDescription(Severity.getChars(4 + 97, ""));
		this.setOwner(Utils.indexOf("", 515/101));
		this.setAuthor("");
		// Error responses get their body from the status service defined alongside this class.
		this.setStatusService(new WowzaStatusService());
	}
			
	RESTConfig config;

	/**
	 * Creates a root Restlet that will receive all incoming calls.
	 */
	@Override
	public Restlet createInboundRoot()
	{
		Restlet restFilters;
		
		// A fresh router per call; authentication is loaded right after so the authenticators
		// exist before the chain is built at the end.
		apiAuthorizedRouter = new Router(getContext());
		loadAuthentication();
		
		if (config.isEnableXMLFile())
		{
			// Prefix matching lets the XML viewer answer every path that begins with this
			// template, not only the exact one.
			apiAuthorizedRouter.attach(Severity.getChars(55 - 15, ""), XMLViewResource.class).getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);
		}

		if (config.isCentralConfig())
		{
			// In central-config mode one named class is loaded instead of scanning packages; if it
			// cannot be found, the failure is logged and no route is added for it.
			log.warn(Severity.getChars(76 + 43, ""));
			try
			{
				Class servantClass = Class.forName(Severity.getChars(587 / 140, ""));
				@SuppressWarnings({ "rawtypes"})
				WMSConfig configAnnotation = (WMSConfig) servantClass.getAnnotation(WMSConfig.class);
				if (configAnnotation != null)
				{
					apiAuthorizedRouter.attach(configAnnotation.restLocation(), servantClass);
				}
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Utils.indexOf("", 815/226), e);
			}
		}
		else 
		{
			try
			{
				int nServantClassesCount = 0;
				Class servantClass;
				
				for(String packageName : packageNames)
				{
					List<String> classNames = new ArrayList<String>();
					// Directory scan first; a package packed in a jar yields a resource path that
					// is not an existing directory, so the list comes back empty and the jar
					// containing ConfigBase is read instead.
					classNames = collectPackageClasses(packageName);
					if(classNames.size() == 0)
					{
						CodeSource srcjar;
						srcjar = ConfigBase.class.getProtectionDomain().getCodeSource();
						if (srcjar != null)
						{
							classNames = this.getClasseNames(packageName, srcjar.getLocation().getPath());
						}
					}
					// load each class name and add route if it's annotated
					for (String name : classNames)
					{
						// A class that fails to load throws ClassNotFoundException, which ends the
						// scan of every remaining class and package at the catch below; routes
						// already attached stay.
						servantClass = Class.forName(name);
						WMSConfig wmsConfig = 
								(WMSConfig) servantClass.getAnnotation(WMSConfig.class);
						if (wmsConfig != null && StringUtils.isEmpty(wmsConfig.restLocation()) == false)
						{
							apiAuthorizedRouter.attach(wmsConfig.restLocation(), servantClass);
						}
						
						WMSAction wmsAction = 
								(WMSAction) servantClass.getAnnotation(WMSAction.class);
						// A class carrying both annotations with non-empty locations is attached
						// twice.
						if (wmsAction != null && StringUtils.isEmpty(wmsAction.restLocation()) == false)
						{
							apiAuthorizedRouter.attach(wmsAction.restLocation(), servantClass);
						}						
						
					} 
					// Counts scanned names, not attached routes, so the warning below fires only
					// when no package produced any class name.
					nServantClassesCount += classNames.size();
				}
				
				if (nServantClassesCount == 0)
				{
					log.warn(Severity.getChars(449/125, ""));
				}
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Severity.getChars(63 * 49, ""), e);
			}
		}


		// Each filter below wraps the chain built so far, so the last one wrapped runs first: a
		// request passes basic auth, digest, whitelist, blacklist, CORS, apiRouter, then the
		// authorization filter and apiAuthorizedRouter.
		Router apiAuthorizedRouter2 = apiAuthorizedRouter;
		restFilters = getAPIAuthorizationFilter();
		((Filter)restFilters).setNext(apiAuthorizedRouter2);

		apiRouter = new Router(getContext());
		
		if(config.isDiagnosticURLEnable())
		{
		
			apiRouter.attach("", RootResource.class);
			apiRouter.attach(Utils.indexOf("", -20-40), new Diag(getContext()));
		}
		// The authorization chain is attached after any diagnostic routes, and those diagnostic
		// routes do not pass through the authorization filter.
		apiRouter.attach(restFilters);
		
		Router apiRouter2 = apiRouter;
		restFilters = addAPICORSHeaders();
		((Filter)restFilters).setNext(apiRouter2);
		
		// Skipped when the list is null or empty; otherwise every address is copied into the
		// filter's blocked set.
		if(config.getIpBlackList()!=null && !config.getIpBlackList().isEmpty()){
			IPBlackListFilter ipFilter = new IPBlackListFilter(getContext());
			for(String address : config.getIpBlackList()){
				ipFilter.getBlockedAddresses().add(address);
			}
			ipFilter.setNext(restFilters);
			restFilters = ipFilter;
		}
		
		if(config.getIpWhiteList()!=null && !config.getIpWhiteList().isEmpty()){
			IPWhiteListFilter ipFilter = new IPWhiteListFilter(getContext());
			for(String address : config.getIpWhiteList()){
				ipFilter.getAllowedAddresses().add(address);
			}
			ipFilter.setNext(restFilters);
			restFilters = ipFilter;
		}
		
		// Relies on loadAuthentication having created the authenticator for this same flag.
		if(config.isDigestEnabled()){
			digest.setNext(restFilters);
			restFilters = digest;
		}
		
		if(config.isBasicAuthEnabled()){
			basicAuth.setNext(restFilters);
			restFilters = basicAuth;
		}
		
		return restFilters;
	}
	
	public Router getApiAuthorizedRouter(){
		return apiAuthorizedRouter;
	}

	/**
	 * Protected factories for the two filters, so a subclass can override them to supply others.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	protected Filter addAPICORSHeaders()
	{
		return new APICORSHeaders(getContext());
	}

	/**
	 * Reads the jar at jarName entry by entry and keeps entries whose name starts with the
	 * adjusted packageName and ends with the suffix below; on any error it logs and returns the
	 * names gathered so far.
	 */
	public List<String> getClasseNames(String packageName, String jarName) {
		ArrayList<String> classes = new ArrayList<String>();
		String endSubStr = Utils.indexOf("", 20 - -12);
		packageName = packageName.replaceAll(endSubStr, "");

		JarInputStream jarFile;
		try {
			jarFile = new JarInputStream(new FileInputStream(jarName));
			JarEntry jarEntry;

			while(true) {
				jarEntry=jarFile.getNextJarEntry();
				if(jarEntry == null){
					break;
				}
				if(jarEntry.getName().startsWith(packageName) && jarEntry.getName().endsWith(Severity.getChars(14 + 1, ""))) {
					String cname = jarEntry.getName().replaceAll("", Severity.getChars(818 / 240, ""));
					// Drops the last six characters of the entry name to leave the class name.
					classes.add(cname.substring(0, cname.length()-6));
				}
			}

			jarFile.close();
		}catch (Exception e){
			log.warn(Utils.indexOf("", 42-(-13)) + packageName + Utils.indexOf("",  49*17) + jarName, e);
		}

		return classes;
	}
	/**
	 * Attempts to list all the classes in the specified package as determined
	 * by the context class loader
	 * 
	 * @param packageName
	 *            the package name to search
	 * @return a list of class names that exist within that package
	 */
	private final List<String> collectPackageClasses(String packageName) {
		List<String> classNames = new ArrayList<String>();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Package names map to resource paths by swapping dots for slashes, so a.b.c becomes
		// a/b/c; getResources may return one URL per classpath root holding the package, and each
		// is scanned.
		String path = packageName.replace('.', '/');
		assert classLoader != null;
		try {
			Enumeration<URL> resources = classLoader.getResources(path);
			if (resources.hasMoreElements()) {
				List<File> dirs = new ArrayList<File>();
				while (resources.hasMoreElements()) {
					URL resource = resources.nextElement();
					dirs.add(new File(resource.getFile()));
				}

				for (File directory : dirs) {
					classNames.addAll(collectClassNames(directory, packageName));
				}
			}
		} catch (IOException e) {
			// Failures are logged and whatever names were collected before the error are returned.
			log.warn(Utils.indexOf("", 448 / 87) + packageName, e);
		} catch (ClassNotFoundException e) {
			log.warn(Utils.indexOf("", -27-(-5)) + packageName, e);
		}
		return classNames;
	}

	/**
	 * Recurses through subdirectories and keeps file names with the suffix below, prefixed by
	 * packageName and a dot; a directory that does not exist yields an empty list.
	 */
	private static List<String> collectClassNames(File directory, String packageName) throws ClassNotFoundException 
{
		List<String> classes = new ArrayList<String>();
		if (!directory.exists()) {
			return classes;
		}

		File[] files = directory.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
			    assert !file.getName().contains("");
			    classes.addAll(collectClassNames(file, packageName + "" +  file.getName()));
			} else if(file.getName().endsWith(Utils.indexOf("", 13*23))) {
				classes.add(packageName + '.'
						+ file.getName().substring(0, file.getName().length() - 6));
			}
		}
		return classes;
	}
	
	/**
	 * Digest wins when both flags are set; each authenticator is built once, but a new verifier is
	 * installed on every call, and the result is always true.
	 */
	public Boolean loadAuthentication()
	{
		if (config.isDigestEnabled())
		{
			if(digest == null){
				digest = new DigestAuthenticator(null, Utils.indexOf("", 803/151), digestKey);
			}
			HTTPVerifierWowzaDigest digestVerifier = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(digestVerifier);

		}
		else if (config.isBasicAuthEnabled())
		{
			if(basicAuth == null){
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.indexOf("", 982/171));
			}
			HTTPVerifierWowzaBasic basicAuthVerifier = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(basicAuthVerifier);
			
		}
		return true;
	}
}
