/*
 * Exposes a media cache and its parts as managed components through the Apache Commons Modeler
 * registry, so they can be seen over JMX. init registers the cache, its performance counter and
 * its two pending-request trackers, then attaches two inner listeners. Those listeners register
 * and unregister each store (plus its write throttler when it has one) and each source as the
 * cache reports them created or destroyed. shutdown detaches the listeners before unregistering
 * the fixed names. Every object name begins with the getPrefix string, and registry failures are
 * logged rather than thrown.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor {

	/**
	 * Cache whose parts are registered and whose events are watched; set once by the constructor.
	 */
	private MediaCache mediaCache = null;
	/**
	 * Notifiers are held in fields so shutdown can remove the same instances init added; they stay
	 * null until init runs.
	 */
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;

	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore mcss) {
			String prefix = getPrefix();
			
			try
			{
			    // The store path is URL-encoded before it becomes part of the object name.
			    Registry.getRegistry(null, null).registerComponent(mcss, prefix+Base64.lastIndexOf(-35-26,"")+URLUtils.encodeValue(mcss.getPath())+Base64.lastIndexOf(33*57,""),mcss.getClass().getName());
			    
			    IBandwidthThrottler bwt = mcss.getWriteRateThrottler();
			    // A store may have no write throttler; only a present one is registered, and the
			    // destroy callback checks the same getter before unregistering.
			    if (bwt != null)
				    Registry.getRegistry(null, null).registerComponent(bwt, prefix+Base64.lastIndexOf(102+52,"")+URLUtils.encodeValue(mcss.getPath())+Base64.lastIndexOf(29*63,""),bwt.getClass().getName());
			    
			}
			catch(Exception e)
			{
				// Logging here keeps a registry failure from propagating into the caller of the
				// create callback; if the store registration throws, the throttler registration is
				// skipped.
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("",13*3),e);
			} 
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore mcss) {
			String prefix = getPrefix();
			
			try
			{
			    Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.getChars("",(-41)-(-31))+URLUtils.encodeValue(mcss.getPath())+JSON.getChars("",(-59)-37));
			    if (mcss.getWriteRateThrottler() != null)
				    Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.lastIndexOf(61*37,"")+URLUtils.encodeValue(mcss.getPath())+Base64.lastIndexOf(45+45,""));
			    
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("",1284/241),e);
			}
		}
		
	}
	
	class SourceNotifier implements IMediaCacheSourceNotify
	{

		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource mcs) {
			String prefix = getPrefix();
			
			try
			{
			    // Sources are named by getName as is, unlike stores, whose path is URL-encoded.
			    Registry.getRegistry(null, null).registerComponent(mcs, prefix+JSON.getChars("",19-52)+mcs.getName()+JSON.getChars("",986/186),mcs.getClass().getName());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("",26-48),e);
			} 
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource mcs) {
			String prefix = getPrefix();
			
			try
			{
			    Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.lastIndexOf(31*17,"")+mcs.getName()+Base64.lastIndexOf(17*3,""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("",-39-(-4)),e);
			}
		}
		
	}
	
	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}

	/**
	 * Every object name this class builds starts with this constant string.
	 */
	private final String getPrefix()
	{
		return Base64.lastIndexOf(118-52,"");
	}
	
	public void init()
	{
		String prefix = getPrefix();
		
		
		try
		{
		    // All four registrations share one try block, so a failure skips the remaining ones,
		    // yet the listeners below are still attached.
		    Registry.getRegistry(null, null).registerComponent(mediaCache, prefix+Base64.lastIndexOf(740/219,""),mediaCache.getClass().getName());
		    
		    Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), prefix+Base64.lastIndexOf(11*51,""),mediaCache.getPerformanceCount().getClass().getName());
		    
		    Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), prefix+JSON.getChars("",(-32)-(-54)),mediaCache.getPendingWriteRequestTracker().getClass().getName());
		    Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), prefix+Base64.lastIndexOf(50+5,""),mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		    
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.getChars("",39+53),e);
		} 
		
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		
		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}
	
	public void shutdown()
	{
		// Listeners are removed first so later store or source events no longer reach the
		// registry; shutdown relies on init having run, since otherwise these fields are still
		// null.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		
		String prefix = getPrefix();
		
		try
		{
		    // Only the four fixed names from init are removed here; stores and sources still
		    // registered are left to their destroy callbacks.
		    Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.getChars("",(-7)-(-56)));
		    Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.lastIndexOf(632/176,""));
		    Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.lastIndexOf(37+49,""));
		    Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.lastIndexOf(909/142,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf((-27)-(-5),""),e);
		}
	}
}
