/*
 * Serves a cached media item by reading it from an HTTP origin. init turns the media name into a
 * URL, parses host, port and path from it, gets the SourceInfo shared by every item on the same
 * host id, and sends a HEAD request to learn status, length and last-modified time. SourceInfo
 * owns a pool of byte readers built by a configurable factory. Each read borrows a reader, fetches
 * a byte range, copies the bytes or hands them over, and returns the reader. init must run before
 * read, and exists and length reflect the status that getItemInfo recorded.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	public static final String SOURCEINFOID = "";
		
	protected String mediaName = null;
	protected SourceInfo sourceInfo = null;
	protected String host = null;
	/**
	 * Stays 80 unless the parsed URL carries an explicit port, because decodeURL only overwrites
	 * it when url.getPort() is positive.
	 */
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	/**
	 * Holds the URL path with the query appended when there is one; it is passed unchanged to
	 * every head and read call.
	 */
	protected String path = null;
	
	/**
	 * SourceInfo.init reads this field from its enclosing item, so the pool size comes from
	 * whichever item first created the SourceInfo for a host.
	 */
	protected int maxPoolSize = 25;
	/**
	 * Set to the parsed host in init and used as the key for the per-host SourceInfo lookup.
	 */
	protected String hostId = null;
	/**
	 * Defaults to 200 so a cached length and last-modified time count as existing without a
	 * network call; exists accepts only 2xx.
	 */
	protected long status = 200;
	protected boolean requestFullURL = false;
	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65000;
	protected String httpReaderFactoryClass = null;
	
	/**
	 * Per-host state shared by all items that resolve to the same host id: connection settings,
	 * factory properties and the reader pool. Being an inner class, it also reads the enclosing
	 * item's maxPoolSize and httpReaderFactoryClass.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;
		
		protected String host = null;
		protected int port = 80;
		protected String proxyHost = null;
		protected int proxyPort = 80;
		protected boolean requestFullURL = false;
		protected String name = null;
		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65000;
		protected IMediaCacheItem mediaCacheItem = null;
		protected WMSProperties properties = new WMSProperties();
		protected boolean debugLog = false;
		/**
		 * A value of -1 means no pool report has been logged yet, so the first doDebugLog call
		 * always reports.
		 */
		protected long debugPoolLastReport = -1;
		/**
		 * Guards debugPoolLastReport so that only one thread wins each reporting window.
		 */
		protected Object lock = new Object();

		
		@SuppressWarnings("unchecked")
		public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;
			this.host = host;
			this.port = port;
			// The proxy defaults to the destination itself, and setProxyAddress replaces it only
			// when the item has a proxy host configured.
			this.proxyHost = host;
			this.proxyPort = port;
			// Starts from the cache-wide debug flag, and the next line lets a source property
			// override it, keeping the cache value as the default.
			debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(Base64.lastIndexOf(348/57,""), debugLog);
		}
		
		/**
		 * Limits the pool statistics log line to one per 5000 ms across all threads. The
		 * check-and-set happens under the lock, and the logging happens outside it. Example: a
		 * report at t=0 stores 0, a call at t=3000 returns silently, and a call at t=5001 reports
		 * and stores 5001.
		 */
		public void doDebugLog()
		{
			long now = System.currentTimeMillis();
			boolean report = false;
			synchronized(lock)
			{
				if (debugPoolLastReport < 0 || now-debugPoolLastReport > 5000)
				{
					debugPoolLastReport = now;
					report = true;
				}
			}
			if (!report)
				return;
			
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(18- -34,"")+mediaCacheItem.getMediaCacheSource().getName()+Base64.lastIndexOf(-46-36,"")+getHost()+""+getPort()+JSON.getChars("",193/31)+getReaderPoolMaxSize()+Base64.lastIndexOf(457/143,"")+getReaderPoolActiveCount());
		}

		
		public void setProxyAddress(String proxyHost, int proxyPort)
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}
		
		/**
		 * Builds the reader factory, configures it from this SourceInfo and creates the pool. It
		 * must run before any reader is acquired, and the pool getters dereference readerPool
		 * without a null check.
		 */
		@SuppressWarnings("unchecked")
		public void init()
		{
			IMediaCacheItemHTTPReaderFactory factory = null;
			// If the named class cannot be loaded or instantiated, the error is logged and factory
			// stays null, which leads to the default factory below.
			if (httpReaderFactoryClass != null)
			{
				try
				{
					Class factoryClass = Class.forName(httpReaderFactoryClass);
					if (factoryClass != null)
					{
						factory = (IMediaCacheItemHTTPReaderFactory)factoryClass.newInstance();
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.getChars("",59- -24)+this.host+""+this.port+JSON.getChars("",121+21)+httpReaderFactoryClass);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("",1036/229)+this.host+""+this.port+JSON.getChars("",64+34)+httpReaderFactoryClass+Base64.lastIndexOf(107-19,""), e);
				}
				
			}
			
			if (factory == null)
				factory = new MediaCacheItemHTTPReaderFactory();
			
			if (factory != null)
			{
				factory.setMediaCacheItem(mediaCacheItem);
				factory.setDestinationAddress(this.host, this.port);
				factory.setProxyAddress(proxyHost, proxyPort);
				factory.setRequestFullURL(requestFullURL);
				factory.setReadTimeout(httpReadTimeout);
				factory.setConnectionTimeout(httpConnectionTimeout);
				factory.setReadRetries(httpReadRetries);
				factory.setSendBufferSize(httpSendBufferSize);
				factory.setReceiveBufferSize(httpReceiveBufferSize);
				// Passes on whatever properties addSourceProperties merged before init ran;
				// properties added later never reach the factory.
				factory.addProperties(properties);
				factory.init();
				// The pool's capacity is the enclosing item's maxPoolSize as it stood when this
				// SourceInfo was created.
				this.readerPool = new GenericPool<IMediaCacheHTTPByteReader>(factory, maxPoolSize);
			}
		}
		
		public void addSourceProperties(WMSProperties properties)
		{
			this.properties.putAll(properties);
		}
		
		public int getReaderPoolActiveCount()
		{
			return readerPool.getActiveCount();
		}
		
		public int getReaderPoolWaitingCount()
		{
			return readerPool.getWaitingCount();
		}

		public int getReaderPoolMaxSize()
		{
			return readerPool.getMaxSize();
		}
		
		/**
		 * Returns null instead of throwing when the pool fails, so every caller checks for null
		 * before using the reader.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader reader = null;
			try
			{
				reader = readerPool.acquire();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(7*7,"")+host+""+port+Base64.lastIndexOf(19- -12,""), e);
			}
			return reader;
		}
		
		/**
		 * Swallows and logs pool errors, so a failed release never aborts the caller's read path.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader)
		{
			try
			{
				readerPool.release(reader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(25*3,"")+host+""+port+JSON.getChars("",1259/250), e);
			}
		}

		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}
		
		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}
		
		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}
		public boolean isDebugLog()
		{
			return debugLog;
		}
		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
	}
	
	/**
	 * Resolves the media name to a URL, attaches the shared SourceInfo and fetches item metadata.
	 * It returns false if URL parsing fails, no SourceInfo is available or the HEAD step fails.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		this.mediaName = mediaName;
		boolean result = true;
		
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		WMSProperties properties = mediaCacheSource.getProperties();
		// Each property falls back to the field's current value, so absent keys keep the defaults
		// declared above.
		if (properties != null)
		{
			proxyHost = properties.getPropertyStr(JSON.getChars("",47*61), proxyHost);
			proxyPort = properties.getPropertyInt(Base64.lastIndexOf(45*29,""), proxyPort);
			requestFullURL = properties.getPropertyBoolean(JSON.getChars("",39-5), requestFullURL);
			maxPoolSize = properties.getPropertyInt(JSON.getChars("",742/109), maxPoolSize);
			httpReadTimeout = properties.getPropertyInt(Base64.lastIndexOf(693/217,""), httpReadTimeout);
			httpConnectionTimeout = properties.getPropertyInt(Base64.lastIndexOf(63*45,""), httpReadTimeout);
			httpReadRetries = properties.getPropertyInt(Base64.lastIndexOf(-65- -52,""), httpReadRetries);
			httpSendBufferSize = properties.getPropertyInt(JSON.getChars("",19-13), httpSendBufferSize);
			httpReceiveBufferSize = properties.getPropertyInt(Base64.lastIndexOf(1197/178,""), httpReceiveBufferSize);
			httpReaderFactoryClass = properties.getPropertyStr(JSON.getChars("",-61- -23), httpReaderFactoryClass);
		}
		
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
		{
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
		}

		String sourcePath = mediaCacheSource.getSourcePath();
		// Sources that are not MediaCacheSourceBasic use an empty prefix, so the name is taken
		// whole.
		String prefix = mediaCacheSourceBasic==null?"":mediaCacheSourceBasic.getPrefix();
		
		String actualMediaName = mediaName;
		WMSProperties sourceProperties = getMediaCacheSource().getProperties();
		boolean urlEncodedNames = sourceProperties.getPropertyBoolean(JSON.getChars("",115-70), false);
		boolean base64Names = sourceProperties.getPropertyBoolean(Base64.lastIndexOf(108-107,""), false);
		if (urlEncodedNames)
		{
			// Drops the leading prefix length before decoding, so the prefix must actually start
			// the media name.
			actualMediaName = mediaName.substring(prefix.length());
			
			try
			{
				// If decoding fails, the debug log records it and the prefix-stripped,
				// still-encoded name is used.
				actualMediaName = URLDecoder.decode(actualMediaName, JSON.getChars("",2+91));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(50- -43,"")+actualMediaName);
			}
			// The source path is prepended only when the decoded name lacks the given substring.
			if (actualMediaName.indexOf(Base64.lastIndexOf(49*3,""))<0)
			{
				actualMediaName = sourcePath+actualMediaName;
			}
		}
		else if (base64Names)
		{
			actualMediaName = mediaName.substring(prefix.length());
			
			// urlBase64 selects which flag value, 16 or 0, is passed to Base64.decode.
			boolean urlBase64 = false;
			if ((actualMediaName.indexOf("")>=0) || (actualMediaName.indexOf("")>=0))
			{
				urlBase64 = true;
			}
			try
			{
				byte[] urlDecoded = Base64.decode(actualMediaName, urlBase64?16:0);
				// If decoding throws, the prefix-stripped encoded text is kept and the source-path
				// check below still applies.
				actualMediaName = new String(urlDecoded,Base64.lastIndexOf(21*3,""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(1203/202,"")+actualMediaName);
			}
			if (actualMediaName.indexOf(JSON.getChars("",33*29))<0)
			{
				actualMediaName = sourcePath+actualMediaName;
			}
		}
		else
		{
			// For plain names, the prefix is swapped for the source path only when a source path
			// is set. Otherwise the full media name, prefix included, is parsed as the URL.
			if (sourcePath!=null && sourcePath.length()>0)
				actualMediaName = sourcePath+mediaName.substring(prefix.length());
		}
		
		boolean isAmazonS3 = sourceProperties.getPropertyBoolean(JSON.getChars("",6+40), false);
		// The bucket-first layout is the default when the property is absent.
		boolean isAmazonS3BucketFirst = sourceProperties.getPropertyBoolean(JSON.getChars("",102-66), true);
	    
	    if (isAmazonS3)
	    {
	    	actualMediaName = fixAmazonS3URL(actualMediaName, isAmazonS3BucketFirst);
	    }
	    
	    if (decodeURL(actualMediaName))
	    {
	    	// hostId follows the freshly parsed host, so items on the same host share one
	    	// SourceInfo whatever their paths.
	    	if (host != null)
	    		hostId = host;
	    	WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(Base64.lastIndexOf(3*25,"")+hostId+Base64.lastIndexOf(49*45,"")+actualMediaName);

	    	sourceInfo = getSourceInfo(mediaCacheSourceBasic,hostId);
	    	if (sourceInfo != null)
	    	{
		    	if (!getItemInfo())
		    		result = false;
	    	}
	    	else
	    	{
	    		result = false;
	    	}
	    }
	    else
	    {
	    	result = false;
	    }
	    
		// The base init runs even when URL resolution or metadata lookup failed. Its result is
		// returned only if every step here succeeded.
		boolean itemInitResult = super.init(mediaName, mediaCacheStoreItem);
		if (!result)
			return false;
		
		return itemInitResult;
	}
	
	/**
	 * Moves an auth user name within an S3-style URL. The protocol part runs up to three
	 * characters past the marker. The segment up to the next delimiter is the bucket, and the
	 * remainder is clientName. The name is then rebuilt in bucket-first or bucket-second order. If
	 * no rewrite applies, the input is returned unchanged.
	 */
	protected String fixAmazonS3URL(String mediaName, boolean isAmazonS3BucketFirst)
	{
		boolean fixedS3URL = false;
		
	    int httpPos = mediaName.indexOf(JSON.getChars("",34+62));
	    if (httpPos>=0)
	    {
	    	int hostPos = mediaName.indexOf("",httpPos+3);
	    	if (hostPos>=0)
	    	{
	    		String protocol = mediaName.substring(0,httpPos+3);
	    		String bucketName = mediaName.substring(httpPos+3,hostPos);
	    		// The lowercased copy is used only for searching, so the output keeps the original
	    		// casing.
	    		String lowerCaseBucketName = bucketName.toLowerCase();
	    		String clientName = mediaName.substring(hostPos+1);
	    		String authUserName = "";
	    		
    			int slashPos = lowerCaseBucketName.indexOf(JSON.getChars("",-26- -51));
    			// A separator found in the bucket segment splits it: the part before becomes
    			// authUserName, and the part after stays as the bucket.
    			if (slashPos >= 0)
    			{
    				fixedS3URL = true;
    				
    				authUserName = bucketName.substring(0,slashPos);
    				bucketName = bucketName.substring(slashPos+1);
    			}
    			else if (lowerCaseBucketName.indexOf(Base64.lastIndexOf(61*51,""))>=0)
    			{
    				int dotPos = clientName.indexOf("");
    				// Requires a position greater than zero, so an empty user name is never taken
    				// from clientName.
    				if (dotPos>0)
    				{
    					fixedS3URL = true;

    					authUserName = clientName.substring(0, dotPos);
    					clientName = clientName.substring(dotPos+1);
    				}
    			}
    			
    			if (fixedS3URL)
    			{
    				if (isAmazonS3BucketFirst)
    					mediaName = protocol+authUserName+""+bucketName+""+clientName;
    				else
    					mediaName = protocol+bucketName+""+authUserName+""+clientName;
    			}
	    	}
	    }
		
	    return mediaName;
	}
	
	/**
	 * Fills status, length and lastModified for this item, returning true once that metadata is
	 * known. A non-2xx HEAD response still returns true, but exists then reports false.
	 */
	protected boolean getItemInfo()
	{
		boolean result = false;
		
		IMediaCacheHTTPByteReader reader = null;
		try
		{
			// A non-negative length with a positive lastModified is treated as already known,
			// which skips the network request and forces status to 200.
			if (length >= 0 && lastModified > 0)
			{
				status = 200;
				result = true;
			}
			else
			{
				reader = sourceInfo.acquireReader();
				if (reader != null)
				{
					MediaCacheHTTPByteReaderResult headResult = reader.head(path);
					if (headResult != null)
					{
						status = headResult.status;
						length = headResult.contentLength;
						lastModified = headResult.lastModified;
						
						// Responses outside 200–299 are only logged; the values are kept so that
						// exists and length reflect them.
						if (status < 200 || status >= 300)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(3*21,"")+host+path+JSON.getChars("",-5-43)+status);
						}
						WMSLoggerFactory.getLogger(null).debug(JSON.getChars("",561/107)+length);
						
						result = true;
						
						if (sourceInfo.isDebugLog())
						{
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-8- -4,"")+sourceInfo.getHost()+""+sourceInfo.getPort()+path+Base64.lastIndexOf(666/212,"")+headResult.status+JSON.getChars("",34-25)+headResult.tries+JSON.getChars("",88+103)+headResult.contentLength+Base64.lastIndexOf(208/55,"")+headResult.lastModified+Base64.lastIndexOf(-19- -6,"")+headResult.elapseTime);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception leaves result false, and the reader is still released below.
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("",1567/234)+e.toString());
		}
		// The release sits outside the try, so the borrowed reader returns to the pool on success,
		// on failure and after an exception.
		if (reader != null)
		{
			sourceInfo.releaseReader(reader);
		}
		reader = null;
		return result;
	}
	
	/**
	 * Parses the name with java.net.URL and updates host, port and path. A malformed name logs an
	 * error and returns false, leaving the earlier values. Example: a name with host h, port 8080,
	 * path /a/b.mp4 and query x=1 sets port to 8080 and path to /a/b.mp4 joined with x=1.
	 */
	protected boolean decodeURL(String mediaName)
	{
		boolean isDecoded = false;
		try
		{
			URL url = new URL(mediaName);
			host = url.getHost();
			// URL.getPort returns -1 when no port is given, so the current port is kept in that
			// case.
			if (url.getPort() > 0)
				port = url.getPort();
			if (url.getPath() != null)
				path = url.getPath();
			if (url.getQuery() != null)
				path += ""+url.getQuery();
			isDecoded = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(319/63,"")+mediaName+Base64.lastIndexOf(53*23,""), e);
		}
		
		return isDecoded;
	}
	
	/**
	 * Looks up or creates the SourceInfo for the id while holding the source's per-source lock, so
	 * concurrent items on one host create and register only one SourceInfo and one pool. Settings
	 * come from the item that creates it; later items reuse it unchanged.
	 */
	@SuppressWarnings("unchecked")
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic sourceBasic, String id)
	{
		SourceInfo sourceInfo = null;
		synchronized(sourceBasic.getPerSourceInfoLock())
		{
			sourceInfo = (SourceInfo)sourceBasic.getPerSourceInfo(id);
			if (sourceInfo == null)
			{
				sourceInfo = new SourceInfo(this, id, host, port);
				
				// Without a proxy host, the constructor's default of proxying to the destination
				// itself stays in place.
				if (proxyHost != null)
					sourceInfo.setProxyAddress(proxyHost, proxyPort);
				
				sourceInfo.setRequestFullURL(this.requestFullURL);
				sourceInfo.setHTTPReadTimeout(this.httpReadTimeout);
				sourceInfo.setHTTPConnectionTimeout(this.httpConnectionTimeout);
				sourceInfo.setHTTPReadRetries(this.httpReadRetries);
				sourceInfo.setHTTPSendBufferSize(this.httpSendBufferSize);
				sourceInfo.setHTTPReceiveBufferSize(this.httpReceiveBufferSize);
				sourceInfo.addSourceProperties(sourceBasic.getProperties());
				// init must finish before registration, so no other item can obtain a SourceInfo
				// whose pool is not yet built.
				sourceInfo.init();
				sourceBasic.addPerSourceInfo(id, sourceInfo);
			}
		}
		return sourceInfo;
	}
	
	public boolean exists()
	{
		return (status>=200 && status<300);
	}

	public long length()
	{
		// Reports 0 for a missing or failed item instead of whatever length the HEAD request
		// returned.
		return (exists()?length:0);
	}
	
	public MediaCacheReadResult read(MediaCacheReadContext mediaCacheReadContext, long pos, long len)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		// The result starts with a null buffer, so the core read hands over the reader's buffer
		// and header offset without copying.
		result.len = read(result, mediaCacheReadContext, pos, 0, len);
		return result;
	}
	
	public long read(MediaCacheReadContext mediaCacheReadContext, long pos, byte[] b, long off, long len)
	{	
		MediaCacheReadResult cacheReadResult = new MediaCacheReadResult();
		// Supplying the caller's array makes the core read copy the bytes into it at off, and the
		// return value is the byte count copied.
		cacheReadResult.buffer = b;
		cacheReadResult.offset = off;
		cacheReadResult.len = read(cacheReadResult, mediaCacheReadContext, pos, off, len);
		return cacheReadResult.len;
	}

	/**
	 * Reads len bytes at pos through a pooled reader and returns the content length the reader
	 * reported, which may differ from len. It returns 0 if there is no SourceInfo, no reader is
	 * available or the read fails.
	 */
	protected long read(MediaCacheReadResult cacheReadResult, MediaCacheReadContext mediaCacheReadContext, long pos, long off, long len)
	{		
		IMediaCacheHTTPByteReader httpByteReader = null;
		MediaCacheHTTPByteReaderResult result = null;
		
		long actualLength = 0;
		
		// A local copy keeps the same SourceInfo for the acquire, release and debug steps even if
		// the field is reassigned meanwhile.
		SourceInfo sourceInfo = this.sourceInfo;
		try
		{
			if (sourceInfo != null)
			{
				httpByteReader = sourceInfo.acquireReader();
				if (httpByteReader == null)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("",1045/150)+getMediaCacheSource().getName()+JSON.getChars("",55*15)+pos+""+len+Base64.lastIndexOf(9-56,"")+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
				}
				else
				{
					result = httpByteReader.read(path, pos, (int)len);
					if (result != null)
					{
						actualLength = result.contentLength;
						if (cacheReadResult.buffer != null)
						{
							// Skips the response header and copies contentLength bytes, so the
							// caller's array must have that much room from its offset.
							System.arraycopy(result.buffer, (int)result.headerLength, cacheReadResult.buffer, (int)cacheReadResult.offset, (int)result.contentLength);
							cacheReadResult.len = result.contentLength;
						}
						else
						{
							cacheReadResult.buffer = result.buffer;
							cacheReadResult.offset = result.headerLength;
							cacheReadResult.len = result.contentLength;
						}
					}
					else
					{						
						WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(534/82,"")+getMediaCacheSource().getName()+JSON.getChars("",416/83)+pos+""+len+Base64.lastIndexOf(69+26,"")+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("",6+75)+pos+""+len+Base64.lastIndexOf(82+20,""), e);
		}
		
		// The reader is released whether the read succeeded, failed or threw.
		if (httpByteReader != null)
		{
			try
			{
				sourceInfo.releaseReader(httpByteReader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("",44+33), e);
			}
		}
		httpByteReader = null;
		

		if (result !=null)
		{
			if (sourceInfo !=null && sourceInfo.isDebugLog())
			{
				// A returned range offset of zero or less counts as a match. Otherwise pos and len
				// must equal the returned range, and the range must end within the item length.
				// Example: pos 1000 and len 500 against roffset 1000, rlen 500 and length 10000
				// match.
				boolean rangeMatch = (result.roffset <= 0);
				if (!rangeMatch)
				{
					rangeMatch = (pos==result.roffset && len==result.rlen && result.roffset+result.rlen <= length);
				}
				// The rate is in kilobits per second to two decimals. Example: len 128000 and
				// elapseTime 1000 ms give 102400000000 / 1024000 = 100000, which divided by 100.0
				// is 1000.0.
				WMSLoggerFactory.getLogger(null).info(JSON.getChars("",29-52)+getMediaCacheSource().getName()+Base64.lastIndexOf(236/72,"")+rangeMatch+""+pos+""+len+""+result.roffset+""+result.rlen+""+length+Base64.lastIndexOf(47*39,"")+sourceInfo.getHost()+""+sourceInfo.getPort()+path+JSON.getChars("",471/144)+result.status+JSON.getChars("",17*19)+result.tries+Base64.lastIndexOf(615/191,"")+((len*8L*1000L*100L)/(result.elapseTime*1024L))/100.0+Base64.lastIndexOf(-64- -42,"")+result.elapseTime);
				// Adds the rate-limited pool statistics line for this host.
				sourceInfo.doDebugLog();
			}
		}
		result = null;
		
		return actualLength;
	}
	
	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	/**
	 * Takes effect only for SourceInfo pools created after the change, since existing pools keep
	 * their size.
	 */
	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}
	
	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	/**
	 * Read by SourceInfo.init, so it affects only pools built after it is set.
	 */
	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
}
