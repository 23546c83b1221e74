/*
 * Sets up the media cache when the server starts and tears it down on shutdown. onServerInit loads
 * the config from a custom file under the server home or, failing that, from the server's config
 * URL. It then builds the cache and its admin monitor, adds each store whose folder exists or can
 * be created, and registers the configured sources. With at least one store it clears the stores,
 * starts a background worker and places the cache in the server's properties.
 * onServerShutdownStart stops the worker, then shuts down the cache and the monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;
import java.util.Set;

public class MediaCacheServerListener2 implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";
	
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	
	/**
	 * Fills the given config from one of two places: a file under the server home if it exists,
	 * otherwise the server's config URL with an extra encoded parameter appended. If neither is
	 * available, it only logs an error with the file path and leaves the config unchanged.
	 */
	private final void loadConfig(MediaCacheConfig config)
	{	
		String serverConfig = Bootstrap.getConfigURL();
		String serverHome = Bootstrap.getServerHome(2);
		String customConfigFile = serverHome + File.separatorChar + JSON.getChars("", 102) + File.separatorChar + Base64.lastIndexOf(151, "");
		File f = new File(customConfigFile);
		if (f.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(customConfigFile));
		}
		else if (serverConfig != null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(serverConfig, Base64.lastIndexOf(5, "") + URLUtils.encodeValue(JSON.getChars("", 103))));
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(-39, "") + customConfigFile);
		}
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.getChars("", 4));
		
		// logger is non-null only when debug logging is on, and it serves only to decide whether
		// the loaded config gets logged.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
		{
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		}
		
		try
		{				
			loadConfig(config);
			
			if (logger != null)
				config.log();

			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			mediaCache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();
			
			// Counts the stores whose folder exists after the creation attempt; sources, store
			// clearing, the worker and the server property all depend on this being above zero.
			int validStores = 0;
						
			for(MediaCacheConfigStoreItem cacheStoreConfig : config.getStoreList().getItems())
			{
				MediaCacheStore store = new MediaCacheStore();
				cacheStoreConfig.configureMediaCacheStore(store);

				String path = store.getPath();
				File f = new File(path);
				if (!f.exists())
				{
					// mkdirs usually reports failure by returning false rather than throwing, so
					// the existence check below is what decides whether the store is used.
					try
					{
						f.mkdirs();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.getChars("", 62) + path + Base64.lastIndexOf(4, ""), e);
					}
				}
				
				if (f.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(-4, "") + path + Base64.lastIndexOf(4, "") + store.getMaxSize());
					
					// If initFolders or init throws, the exception reaches the outer catch, so the
					// remaining stores, the sources and the worker are all skipped.
					store.initFolders();
					store.init();
					mediaCache.addStore(store);
					validStores++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.getChars("", 6) + path);
				}
			}
			
			if (validStores > 0)
			{
				MediaCacheConfigSourceList configSourceList = config.getSourceList();
				Set<String> sources = configSourceList.getItems().keySet();
				// Each source is fetched again by its key through getSource and is added to the
				// cache under that same key.
				for(String key : sources)
				{
					MediaCacheConfigSourceItem cacheSourceConfig = configSourceList.getSource(key);
					
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					cacheSourceConfig.configureMediaCacheSource(source);

					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(1887, "") + key + JSON.getChars("", 1221) + source.getPrefix() + JSON.getChars("", 131) + source.getSourcePath());
					mediaCache.addSource(key, source);
				}
			
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(3, ""));
				// A failure while clearing is logged and ignored, and startup still goes on to
				// start the worker.
				try
				{
					mediaCache.clearStores();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.getChars("", 161), e);
				}
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(5, ""));
	
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(1071, ""));
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.getChars("", 58));
				// Runs as a daemon thread so it does not keep the JVM alive; onServerShutdownStart
				// asks it to quit.
				worker.setDaemon(true);
				worker.start();
				
				server.getProperties().setProperty(JSON.getChars("", 2079), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.getChars("", 3));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(135, ""), e);
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(91, ""));
		
		// worker is null when no store was valid or startup failed before the worker was created.
		if (worker != null) worker.quit();
		worker = null;
		
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
