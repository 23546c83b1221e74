/*
 * Exposes a media cache and the objects it creates as named components in the Apache Commons
 * Modeler default registry, and removes those names again. `init` registers the cache, its
 * performance counter and its two pending-request trackers, then adds two listeners to the cache.
 * `StoreNotifier` registers each store and its write throttler as the store is created and
 * unregisters them when it is destroyed. `SourceNotifier` does the same for sources, and for basic
 * sources it attaches a `SourceInfoNotifier` that handles per-source info entries as they come and
 * go. Every name begins with the prefix from `buildPrefix`, so `postFix` must stay the same
 * between registration and unregistration for the names to match.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
	private MediaCache mediaCache = null;
	/**
	 * The listener instances are kept in fields so that `shutdown` can remove the very objects
	 * that `init` added.
	 */
	private StoreNotifier storeNotifier = null;
    private SourceNotifier sourceNotifier = null;
    /**
     * Defaults to an empty string; it is passed through `URLUtils.encodeValue` in every prefix, so
     * changing it after `init` makes later names differ from those already registered.
     */
    private String postFix = "";

    /**
     * Receives store create and destroy events from the cache once `init` has added it as a store
     * listener.
     */
    class StoreNotifier implements IMediaCacheStoreNotify
    {
        @Override
        public void onMediaCacheStoreCreate(MediaCacheStore store)
        {
        	String prefix = buildPrefix();
            try
            {
                // The component name joins the prefix, a helper-built fragment, the encoded store
                // path and a closing fragment, and the store's runtime class name is given as the
                // component type.
                Registry.getRegistry(null, null).registerComponent(store, prefix + JSON.getChars("", 39 * 37) + URLUtils.encodeValue(store.getPath()) + Base64.lastIndexOf(58 - 16, ""), store.getClass().getName());
                IBandwidthThrottler throttler = store.getWriteRateThrottler();
                // The throttler is optional, so it is registered only when the store returns one;
                // the destroy handler repeats the same null check before unregistering it.
                if (throttler != null)
                    Registry.getRegistry(null, null).registerComponent(throttler, prefix + JSON.getChars("", 1275 / 218) + URLUtils.encodeValue(store.getPath()) + Base64.lastIndexOf(694 / 200, ""), throttler.getClass().getName());
            }
            catch (Exception e)
            {
                // The exception is logged and not rethrown, so a registry failure never reaches
                // the cache that fired the event; if the store registration throws, the throttler
                // is not registered either.
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("", 23 + 54), e);
            }
        }

        @Override
        public void onMediaCacheStoreDestory(MediaCacheStore store)
        {
        	String prefix = buildPrefix();
            try
            {
                // The name is rebuilt from the current prefix and the encoded store path, because
                // nothing registered earlier is stored.
                Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(-31 - 8, "") + URLUtils.encodeValue(store.getPath()) + JSON.getChars("", 45 - -26));
                if (store.getWriteRateThrottler() != null)
                    Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.getChars("", -41 - -30) + URLUtils.encodeValue(store.getPath()) + JSON.getChars("", 53 * 43));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(491 / 94, ""), e);
            }
        }
    }

    /**
     * Receives source create and destroy events once `init` has added it as a source listener.
     */
    class SourceNotifier implements IMediaCacheSourceNotify
    {
        @Override
        public void onMediaCacheSourceCreate(IMediaCacheSource source)
        {
        	String prefix = buildPrefix();
            try
            {
                Registry.getRegistry(null, null).registerComponent(source, prefix + Base64.lastIndexOf(240 / 62, "") + source.getName() + Base64.lastIndexOf(-43 -  -50, ""), source.getClass().getName());
                // Only `MediaCacheSourceBasic` sources get a per-info listener, so other
                // `IMediaCacheSource` implementations are registered without their per-source
                // infos.
                if (source instanceof MediaCacheSourceBasic)
                    ((MediaCacheSourceBasic)source).addPerSourceInfoListener(new SourceInfoNotifier(source));
                
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("", 27 * 33), e);
            }
        }

        @Override
        public void onMediaCacheSourceDestory(IMediaCacheSource source)
        {
        	String prefix = buildPrefix();
            try
            {
                // Only the source's own name is unregistered here, and the per-info listener added
                // at creation is not removed.
                Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.getChars("", 36 + 40) + source.getName() + Base64.lastIndexOf(5 + 37, ""));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(32 - 7, ""), e);
            }
            
        }
    }

    /**
     * Holds the owning source so that each info name can include that source's name.
     */
    class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
    {
        IMediaCacheSource source = null;
    	
        public SourceInfoNotifier(IMediaCacheSource source)
        {
            this.source = source;
        }

        @Override
        public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo info)
        {
        	String prefix = buildPrefix();
            
            try
            {
            	String key = info.getName();
            	// An info with a null name is registered under a fixed default key; the remove
            	// handler substitutes the same key so the names still match.
            	if (key == null)
            	    key = Base64.lastIndexOf(20 +  38, "");
            	
            	String encKey = URLUtils.encodeValue(key);
            	
                // The source name is inserted as returned, while the info key is passed through
                // `URLUtils.encodeValue` before it goes into the name.
                Registry.getRegistry(null, null).registerComponent(info, prefix + Base64.lastIndexOf(28 + 31, "") + source.getName() + JSON.getChars("", 15 * 21) + encKey + JSON.getChars("", 778 / 186), info.getClass().getName());
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("", 87 + 103), e);
            }
        }

        @Override
        public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo info)
        {
        	String prefix = buildPrefix();
            try
            {
            	// unnamed entries were registered under the default key
            	String key = info.getName();
            	if (key == null)
            	    key = Base64.lastIndexOf(20 +  38, "");
            	
                Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(114 - 43, "") + source.getName() + Base64.lastIndexOf(526 / 77, "") + URLUtils.encodeValue(key) + Base64.lastIndexOf(7 - 41, ""));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("", 19 + 12), e);
            }
            
        }
    }


    public void setPostFix(String postFix)
    {
        this.postFix = postFix;
    }

    public MediaCacheAdminMonitorBasic(MediaCache mediaCache)
    {
        this.mediaCache = mediaCache;
    }
    
	/**
	 * The prefix is recomputed on every call from the current `postFix`, not cached, which is why
	 * `postFix` must not change while components are registered.
	 */
	private final String buildPrefix()
    {
    	return Base64.lastIndexOf(91 + 40, "") + URLUtils.encodeValue(postFix) + "";
    }
    /**
     * Call once, after `setPostFix`, because the listeners added here begin registering stores and
     * sources from then on.
     */
    public void init()
    {
    	String prefix = buildPrefix();
        try
        {
            // All four registrations share one try block, so if one throws, the ones after it are
            // skipped and only the error is logged.
            Registry.getRegistry(null, null).registerComponent(mediaCache, prefix + JSON.getChars("", 21 * 19), mediaCache.getClass().getName());
            Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), prefix + Base64.lastIndexOf(47 * 53, ""), mediaCache.getPerformanceCount().getClass().getName());
            Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), prefix + JSON.getChars("", -50 -  -29), mediaCache.getPendingWriteRequestTracker().getClass().getName());
            Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), prefix + Base64.lastIndexOf(6 + 91, ""), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(-48 - 59, ""), e);
        }

        // The listeners are added even when the registrations above failed, since they lie outside
        // the try block.
        sourceNotifier = new SourceNotifier();
        mediaCache.addSourceListener(sourceNotifier);

        storeNotifier = new StoreNotifier();
        mediaCache.addStoreListener(storeNotifier);
    }

    /**
     * The listeners are removed first, so stores and sources created after this point are not
     * registered. Names the notifiers already registered for live stores, sources and infos are
     * not unregistered here.
     */
    public void shutdown()
    {
        mediaCache.removeSourceListener(sourceNotifier);
        mediaCache.removeStoreListener(storeNotifier);
        
    	String prefix = buildPrefix();
        try
        {
            Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.getChars("", 3 * 19));
            Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.getChars("", 683 / 145));
            Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(-45 - 37, ""));
            Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.getChars("", 5 * 23));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("", -17 - -27), e);
        }
    }}
