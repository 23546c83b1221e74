/*
 * Starts and stops a media cache at server, virtual host or application-instance scope, and finds
 * the cache registered for a given scope. start uses the most specific scope it is given and loads
 * that scope's config file from disk, or from the bootstrap config URL when the file is missing.
 * It then builds the MediaCache and adds one store for each configured folder that exists or can
 * be created. Only when at least one store was added does it register sources, reload or clear the
 * stores, launch a daemon worker and publish the cache as a property. stop ends the worker and
 * shuts down the cache and the admin monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE = "";

	/**
	 * With no application instance the lookup falls through to the server-wide cache.
	 */
	public static MediaCache getMediaCache()
	{
		return getMediaCache((IApplicationInstance) null);
	}

	public static MediaCache getMediaCache(IVHost vhost)
	{
		return getMediaCache(vhost, false);
	}

	/**
	 * Checks the vhost's properties, then the server's properties unless ignoreDefault is set. For
	 * example, a vhost with no cache and ignoreDefault true gives null.
	 */
	public static MediaCache getMediaCache(IVHost vhost, boolean ignoreDefault)
	{
		MediaCache mediaCache = null;

		if (mediaCache == null && vhost != null)
			mediaCache = (MediaCache) vhost.getProperties().get(JSON.getChars("", 93 - 6));

		if (!ignoreDefault && mediaCache == null)
			mediaCache = (MediaCache) Server.getInstance().getProperties().get(Base64.lastIndexOf(37 * 59, ""));

		return mediaCache;
	}
	
	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return getMediaCache(appInstance, false);
	}

	/**
	 * Checks the application's properties (not the instance's), then, unless ignoreDefault is set,
	 * the vhost's and then the server's. With ignoreDefault true, a cache held only by the vhost
	 * is not returned.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean ignoreDefault)
	{
		MediaCache mediaCache = null;

		if (mediaCache == null && appInstance != null)
			mediaCache = (MediaCache) appInstance.getApplication().getProperties().get(Base64.lastIndexOf(13 * 15, ""));

		if (!ignoreDefault)
		{
			if (mediaCache == null && appInstance != null)
				mediaCache = (MediaCache) appInstance.getVHost().getProperties().get(Base64.lastIndexOf(101 + 91, ""));

			if (mediaCache == null)
				mediaCache = (MediaCache) Server.getInstance().getProperties().get(Base64.lastIndexOf(34 + 73, ""));
		}

		return mediaCache;
	}

	/**
	 * Per-start state that start fills in and stop reads: the built cache, its monitor, the worker
	 * thread, the scope objects, and the postFix suffix used in log lines and in the worker's
	 * name.
	 */
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	private IVHost vhost = null;
	private IApplication appContext = null;
	private IApplicationInstance appInstance = null;
	private String postFix = "";

	/**
	 * A file under the server home wins; otherwise the config is requested from the bootstrap URL
	 * with an encoded query parameter. If there is neither, the missing path is logged and config
	 * keeps its defaults.
	 */
	private final void loadServerConfig(MediaCacheConfig config)
	{
		String configURL = Bootstrap.getConfigURL();
		String rootPath = Bootstrap.getServerHome(2);
		String configFile = rootPath + File.separatorChar + Base64.lastIndexOf(-51 - 42, "") + File.separatorChar + JSON.getChars("", 604 / 132);
		if (new File(configFile).exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(-17 - -20, "") + URLUtils.encodeValue(Base64.lastIndexOf(30 + 109, ""))));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(1440 / 242, "") + configFile);
	}

	/**
	 * Returns true when the vhost-level file exists, and also whenever a config URL is set,
	 * without fetching anything from that URL.
	 */
	static boolean configExists(IVHost vhost)
	{
		boolean exists = false;

		String configURL = Bootstrap.getConfigURL();
		String rootPath = vhost.getHomePath();
		String configFile = rootPath + File.separatorChar + JSON.getChars("", -61 - -4) + File.separatorChar + JSON.getChars("", 400 / 60);
		if (new File(configFile).exists())
			exists = true;
		else if (configURL != null)
			exists = true;

		return exists;
	}
	
	/**
	 * Follows the same precedence as loadServerConfig, but rooted at the vhost home; the URL
	 * request carries the encoded vhost name plus one more parameter.
	 */
	private final void loadHostConfig(MediaCacheConfig config, IVHost vhost)
	{
		String configURL = Bootstrap.getConfigURL();

		String rootPath = vhost.getHomePath();
		String configFile = rootPath + File.separatorChar + Base64.lastIndexOf(1403 / 240, "") + File.separatorChar + JSON.getChars("", 13 * 31);
		
		if (new File(configFile).exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(29 * 21, "") + URLUtils.encodeValue(vhost.getName()) + Base64.lastIndexOf(515 / 98, "") + URLUtils.encodeValue(JSON.getChars("", 53 - -41))));
		}
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.getChars("", 438 / 94) + configFile);

	}

	/**
	 * The file path contains a folder named after the application, so every instance of one
	 * application reads the same file; the URL request carries the vhost and application names.
	 */
	private final void loadInstanceConfig(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		String configURL = Bootstrap.getConfigURL();

		String rootPath = vhost.getHomePath();
		String configFile = rootPath + File.separatorChar + Base64.lastIndexOf(156 / 37, "") + File.separatorChar + appInstance.getApplication().getName() + File.separatorChar + Base64.lastIndexOf(882 / 137, "");
		if (new File(configFile).exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
		{
			MediaCacheUtils.loadConfigFile(
					config,
					URLUtils.appendParamsToUrl(configURL, JSON.getChars("", -64 - 20) + URLUtils.encodeValue(vhost.getName()) + Base64.lastIndexOf(53 * 39, "") + URLUtils.encodeValue(JSON.getChars("", 55 - 21))
							+ JSON.getChars("", 1399 / 242) + URLUtils.encodeValue(appInstance.getApplication().getName())));
		}
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(-34 - -12, "") + configFile);

	}

	public void start()
	{
		start(null, null);
	}

	/**
	 * appInstance must be non-null here, because its vhost is read before delegating.
	 */
	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(), appInstance);
	}

	public void start(IVHost vhost)
	{
		start(vhost, null);
	}

	/**
	 * When appInstance is given, vhost must be non-null too, since its name is read to build
	 * postFix.
	 */
	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		WMSLogger logger = null;

		// logger is non-null only when debug logging is on, and it is used only to decide whether
		// the loaded config gets logged.
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);

		IServer server = Server.getInstance();

		IApplication appContext = null;

		if (appInstance != null)
			appContext = appInstance.getApplication();

		this.vhost = vhost;
		this.appContext = appContext;
		this.appInstance = appInstance;

		// Reset on every start so that repeated starts do not keep appending. It is vhost name
		// plus context string for an instance, vhost name alone for a vhost, and empty at server
		// scope.
		this.postFix = "";
		if (appInstance != null)
		{
			this.postFix += "" + vhost.getName() + "" + appInstance.getContextStr();
		}
		else if (vhost != null)
			this.postFix += "" + vhost.getName();

		// Any exception from here on is logged and ends start, so the steps after the failing one
		// do not run.
		try
		{
			if (appInstance != null)
				loadInstanceConfig(this.config, appInstance);
			else if (vhost != null)
				loadHostConfig(this.config, vhost);
			else
				loadServerConfig(this.config);

			// Variables for expanding store paths and source base paths. Server-home entries are
			// always present, vhost name and home are added when a vhost is given, and application
			// and instance names when an instance is given.
			HashMap<String, String> envMap = new HashMap<String, String>();
			envMap.put(JSON.getChars("", -45 - -64), Bootstrap.getServerHome(2));
			envMap.put(Base64.lastIndexOf(108 - 75, ""), Bootstrap.getServerHome(1));

			if (vhost != null)
			{
				envMap.put(Base64.lastIndexOf(254 / 57, ""), vhost.getName());
				envMap.put(Base64.lastIndexOf(67 - 45, ""), vhost.getHomePath());
			}
			if (appInstance != null)
			{
				envMap.put(JSON.getChars("", 26 - -31), appInstance.getApplication().getName());
				envMap.put(Base64.lastIndexOf(7 * 5, ""), appInstance.getName());
			}

			if (logger != null)
				config.log();

			// Picks the most specific scope's properties. At instance scope the cache is published
			// on the application's properties further down, which matches the application-level
			// lookup in getMediaCache.
			WMSProperties props = server.getProperties();
			if (appInstance != null)
				props = appInstance.getProperties();
			else if (vhost != null)
				props = vhost.getProperties();

			// The cache is configured and initialised before the admin monitor is built around it.
			mediaCache = new MediaCache();

			config.configureMediaCache(mediaCache);

			mediaCache.init();

			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.setPostFix(postFix);
			adminMonitor.init();

			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(39 * 27, "") + postFix + Base64.lastIndexOf(13 + 61, "") + mediaCache.getCacheWriterPoolSize() + "" + mediaCache.getCacheReadAheadPoolSize());
			// Dividing by 1048576 (2^20) scales the pending sizes, so a value of 268435456 is
			// logged as 256.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.getChars("", 798 / 220) + postFix + JSON.getChars("", 1444 / 224) + mediaCache.getMaxPendingWriteRequestSize() / 1048576L + Base64.lastIndexOf(-49 - -11, "") + mediaCache.getMaxPendingReadAheadRequestSize() / 1048576L + "");

			int storeCount = 0;
			for (MediaCacheConfigStoreItem storeConfig : config.getStoreList().getItems())
			{
				// Expansion overwrites the path on the config item itself, so the item holds the
				// expanded path after start.
				storeConfig.setPath(SystemUtils.expandEnvironmentVariables(storeConfig.getPath(), envMap));
				MediaCacheStore store = new MediaCacheStore();
				storeConfig.configureMediaCacheStore(store);

				String storePath = store.getPath();
				File storeFolder = new File(storePath);
				if (!storeFolder.exists())
				{
					try
					{
						storeFolder.mkdirs();
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.getChars("", 35 * 35) + postFix + Base64.lastIndexOf(59 * 33, "") + storePath + Base64.lastIndexOf(-7 - -45, ""), ex);
					}
				}
				// Existence is checked again rather than trusting mkdirs, so a folder that could
				// not be created is skipped with a warning.
				if (storeFolder.exists())
				{

					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(55 * 35, "") + postFix + Base64.lastIndexOf(-25 - 10, "") + storePath + JSON.getChars("", 271 / 73) + store.getMaxSize());
					// initFolders runs before init. storeCount counts only stores whose folder
					// exists, and it gates everything below.
					store.initFolders();
					store.init();
					mediaCache.addStore(store);
					storeCount++;
				}
				else
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.lastIndexOf(3 + 92, "") + postFix + JSON.getChars("", 25 - 19) + storePath);
			}

			// With zero usable stores, no sources are added, no worker is started and nothing is
			// published; only a warning is logged.
			if (storeCount > 0)
			{

				MediaCacheConfigSourceList sources = config.getSourceList();
				Set<String> keys = sources.getItems().keySet();
				// Each source's base path is expanded with the same envMap, and the source is
				// registered under its config key.
				for (String name : keys)
				{
					MediaCacheConfigSourceItem sourceConfig = sources.getSource(name);
					sourceConfig.setBasePath(SystemUtils.expandEnvironmentVariables(sourceConfig.getBasePath(), envMap));

					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					sourceConfig.configureMediaCacheSource(source);

					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(47 * 39, "") + postFix + JSON.getChars("", 347 / 61) + name + Base64.lastIndexOf(1 - 44, "") + source.getPrefix() + Base64.lastIndexOf(-14 - -29, "") + source.getSourcePath());
					mediaCache.addSource(name, source);
				}

				// Either reloads the existing store contents, optionally verifying them against
				// sources, or clears the stores. A failure is logged, and start still goes on to
				// launch the worker.
				if (config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(10 - 53, "") + postFix + Base64.lastIndexOf(662 / 133, "") + config.isOnStartReloadCacheVerifySource() + JSON.getChars("", 287 / 52));
					try
					{
						mediaCache.loadStores(config.isOnStartReloadCacheVerifySource());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.getChars("", 127 - 34) + postFix + JSON.getChars("", 781 / 122), e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.getChars("", 101 - 44) + postFix + Base64.lastIndexOf(-27 - 9, ""));
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(612 / 130, "") + postFix + JSON.getChars("", 29 * 11));
					try
					{
						mediaCache.clearStores();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.getChars("", 29 * 37) + postFix + JSON.getChars("", 59 * 63), e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.getChars("", -22 + 28) + postFix + JSON.getChars("", 9 * 27));
				}

				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(15 * 51, "") + postFix + JSON.getChars("", 7 * 11));
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.getChars("", 242 / 61) + postFix);
				// A daemon thread does not keep the JVM alive on its own; its name ends with
				// postFix so each scope's worker can be told apart.
				worker.setDaemon(true);
				worker.start();

				// Publishing is the last step, so getMediaCache finds the cache only once stores,
				// sources and the worker are all in place.
				if (appInstance != null)
					appInstance.getApplication().getProperties().setProperty(JSON.getChars("", 75 + 96), mediaCache);
				else
					props.setProperty(Base64.lastIndexOf(51 * 57, ""), mediaCache);
			}
			else
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.lastIndexOf(-27 - -18, "") + postFix + Base64.lastIndexOf(15 * 21, ""));

			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(21 * 37, "") + postFix + Base64.lastIndexOf(13 * 7, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.getChars("", 367 / 60) + postFix + Base64.lastIndexOf(5 + 118, ""), e);
		}
	}

	/**
	 * The worker is quit and nulled, so a second stop skips it; the cache and monitor are then
	 * shut down in that order.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(63 + 92, "") + postFix + JSON.getChars("", 205 / 46));

		if (worker != null)
			worker.quit();
		worker = null;

		mediaCache.shutdown();
		adminMonitor.shutdown();
	}
}
