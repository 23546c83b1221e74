package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler
{
	public static final String VAR_AUTOTUNE = "";

	// thread pool defaults
	public static final int MAX_THREADS_HANDLER = 600;
	public static final int MAX_THREADS_TRANSPORT = 400;
	public static final int MIN_THREADS_HANDLER = 120;
	public static final int MIN_THREADS_TRANSPORT = 80;

	// IVHostHostPort defaults
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;
	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;

	// idle worker defaults
	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	public static final int MIN_IDLEWORKERS_WORKERS = 4;

	// netconnection defaults
	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;

	// media caster defaults
	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;

	// RTP defaults
	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;
	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;

	// MediaCache defaults
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;
	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	// max pending write size is 1000Meg, min is 500Meg
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1024L * 1024L * 1000L;
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1024L * 1024L * 500L;
	// max pending read ahead size is 50Meg, min is 25Meg
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 1024L * 1024L * 50L;
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 1024L * 1024L * 25L;

	// estimate number of effective cores based on heap size.
	public static final long ESTIMATE_MEG_PER_CORE = 500;

	// the system tuning info class gives access
	// to basic system information that flags
	// can be computed against.  if you implement
	// your own flag computation, use this as
	// the starting framework for deriving the
	// suggested value...
	BootstrapSystemTuningInfo tuningInfo = null;

	boolean debugLogging = false;

	// init - initialize the tuning handler.  This
	// method should be overridden if there is any
	// bootstrapping to handle.
	public void init(IServer server)
	{
		debugLogging = server.getProperties().getPropertyBoolean(JSON.getChars("", 55 * 55), debugLogging);
		
		if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debugLogging = true;
	}

	// getEffectiveCoreCount - return the minimum of the number of actual cores and
	// the estimated number of cores based on the heap size.
	public int getEffectiveCoreCount()
	{
		int actualEffectiveCores =  (int)Math.min(tuningInfo.getCores(), Math.round((double)tuningInfo.getHeapMemory() / (double)ESTIMATE_MEG_PER_CORE));
		if (actualEffectiveCores < 1)
			actualEffectiveCores = 1;

		return actualEffectiveCores;
	}

	// getSuggestedServerHandlerThreadCount - return suggested number of handler threads
	public int getSuggestedServerHandlerThreadCount()
	{
		int handlerThreads = getEffectiveCoreCount() * 60;
		if (handlerThreads > MAX_THREADS_HANDLER)
			handlerThreads = MAX_THREADS_HANDLER;
		if (handlerThreads < MIN_THREADS_HANDLER)
			handlerThreads = MIN_THREADS_HANDLER;

		return handlerThreads;
	}

	// getSuggestedVHostHandlerThreadCount - return suggested number of handler threads
	public int getSuggestedVHostHandlerThreadCount()
	{
		return 0;
	}

	// getSuggestedServerTransportThreadCount - return suggested number of transport threads
	public int getSuggestedServerTransportThreadCount()
	{
		int transportThreads = getEffectiveCoreCount() * 40;
		if (transportThreads > MAX_THREADS_TRANSPORT)
			transportThreads = MAX_THREADS_TRANSPORT;
		if (transportThreads < MIN_THREADS_TRANSPORT)
			transportThreads = MIN_THREADS_TRANSPORT;

		return transportThreads;
	}

	// getSuggestedVHostTransportThreadCount - return suggested number of transport threads
	public int getSuggestedVHostTransportThreadCount()
	{
		return 0;
	}

	// getSuggestedHostPortAdminProcessorCount - return suggested number of host port processors for admin
	public int getSuggestedHostPortAdminProcessorCount()
	{
		int adminProcs = getEffectiveCoreCount() * 1;

		if (adminProcs > MAX_HOSTPORT_ADMIN_PROCESSORS)
			adminProcs = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (adminProcs < MIN_HOSTPORT_ADMIN_PROCESSORS)
			adminProcs = MIN_HOSTPORT_ADMIN_PROCESSORS;

		return adminProcs;
	}

	// getSuggestedHostPortStreamingProcessorCount - return suggested number of host port processors for streaming
	public int getSuggestedHostPortStreamingProcessorCount()
	{
		int streamingProcs = getEffectiveCoreCount() << 1;

		if (streamingProcs > MAX_HOSTPORT_STREAMING_PROCESSORS)
			streamingProcs = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (streamingProcs < MIN_HOSTPORT_STREAMING_PROCESSORS)
			streamingProcs = MIN_HOSTPORT_STREAMING_PROCESSORS;

		return streamingProcs;
	}

	// getSuggestedIdleWorkerCount - return suggested number of idle worker threads
	public int getSuggestedIdleWorkerCount()
	{
		int idleWorkerCount = getEffectiveCoreCount() << 1;

		if (idleWorkerCount > MAX_IDLEWORKERS_WORKERS)
			idleWorkerCount = MAX_IDLEWORKERS_WORKERS;
		if (idleWorkerCount < MIN_IDLEWORKERS_WORKERS)
			idleWorkerCount = MIN_IDLEWORKERS_WORKERS;

		return idleWorkerCount;
	}

	// getSuggestedNetConnectionProcessorCount - return suggested number of netconnection processors
	public int getSuggestedNetConnectionProcessorCount()
	{
		int ncproc = getEffectiveCoreCount() << 2;

		if (ncproc > MAX_NETCONNECTION_PROCESSORS)
			ncproc = MAX_NETCONNECTION_PROCESSORS;
		if (ncproc < MIN_NETCONNECTION_PROCESSORS)
			ncproc = MIN_NETCONNECTION_PROCESSORS;

		return ncproc;
	}

	// getSuggestedMediaCasterProcessorCount - return suggested number of media caster processors
	public int getSuggestedMediaCasterProcessorCount()
	{
		int mcproc = getEffectiveCoreCount() << 2;

		if (mcproc > MAX_MEDIACASTERS_PROCESSORS)
			mcproc = MAX_MEDIACASTERS_PROCESSORS;
		if (mcproc < MIN_MEDIACASTERS_PROCESSORS)
			mcproc = MIN_MEDIACASTERS_PROCESSORS;

		return mcproc;
	}

	// getSuggestedRTPIncomingCount - return suggested number of RTP incoming threads
	public int getSuggestedRTPIncomingCount()
	{
		int incomingCount = getEffectiveCoreCount() << 1;

		if (incomingCount > MAX_RTP_INCOMING_PROCESSORS)
			incomingCount = MAX_RTP_INCOMING_PROCESSORS;
		if (incomingCount < MIN_RTP_INCOMING_PROCESSORS)
			incomingCount = MIN_RTP_INCOMING_PROCESSORS;

		return incomingCount;
	}

	// getSuggestedRTPOutgoingCount - return suggested number of RTP outgoing threads
	public int getSuggestedRTPOutgoingCount()
	{
		int outgoingCount = getEffectiveCoreCount() << 1;

		if (outgoingCount > MAX_RTP_OUTGOING_PROCESSORS)
			outgoingCount = MAX_RTP_OUTGOING_PROCESSORS;
		if (outgoingCount < MIN_RTP_OUTGOING_PROCESSORS)
			outgoingCount = MIN_RTP_OUTGOING_PROCESSORS;

		return outgoingCount;
	}

	// getSuggestedMediaCacheThreadsWriterCount - return suggested number of media cache writer threads
	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		int threadsWriter = getEffectiveCoreCount() << 1;

		if (threadsWriter > MAX_MEDIACACHE_THREADS_WRITER)
			threadsWriter = MAX_MEDIACACHE_THREADS_WRITER;
		if (threadsWriter < MIN_MEDIACACHE_THREADS_WRITER)
			threadsWriter = MIN_MEDIACACHE_THREADS_WRITER;

		return threadsWriter;
	}

	// getSuggestedMediaCacheThreadsReadAheadCount - return suggested number of media cache read ahead threads
	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		int threadsReadAhead = getEffectiveCoreCount() * 1;

		if (threadsReadAhead > MAX_MEDIACACHE_THREADS_READAHEAD)
			threadsReadAhead = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (threadsReadAhead < MIN_MEDIACACHE_THREADS_READAHEAD)
			threadsReadAhead = MIN_MEDIACACHE_THREADS_READAHEAD;

		return threadsReadAhead;
	}

	// getSuggestedMediaCacheMaxPendingWriterRequestSize - suggested number of max pending write request size, in bytes
	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		long pendingSize = tuningInfo.getHeapMemory() / 20;
		if (pendingSize > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			pendingSize = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;

		if (pendingSize < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			pendingSize = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;

		return pendingSize;
	}

	// getSuggestedMediaCacheMaxPendingReadAheadRequestSize - suggested number of max pending request size, in bytes
	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		long pendingSize = tuningInfo.getHeapMemory() / 40;
		if (pendingSize > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			pendingSize = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;

		if (pendingSize < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			pendingSize = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;

		return pendingSize;
	}

	// ctor
	public ServerTuningHandler()
	{
		tuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}

	// tuneServerStart - override this if you need to take some action before auto tuning begins.
	public void tuneServerStart(IServer server) {}

	// tuneServerStop - override this if you need to take some action after auto tuning completes.
	public void tuneServerStop(IServer server) {}

	// tuneVHostStart - override this if you need to take some action before auto tuning of a vhost begins.
	public void tuneVHostStart(IVHost vhost) {}

	// tuneVHostStop - override this if you need to take some action after auto tuning of a vhost completes.
	public void tuneVHostStop(IVHost vhost) {}

	// override this if you need to take some action before auto tuning begins.
	public void tuneMediaCacheStart(MediaCacheConfig config) {}

	// override this if you need to take some action after auto tuning completes.
	public void tuneMediaCacheStop(MediaCacheConfig config) {}

	/**
	 * tuneServerThreadPools - set the core transport and handler thread pools for the server
	 *
	 * Call this to compute suggested values for the server handler and transport thread pools.
	 * Whatever is computed here will be set in the thread pools.
	 * 
	 * @param server server instance
	 * @param autoTransportThreads current auto detection value
	 * @param autoHandlerThreads current auto detection value
	 */
	public void tuneServerThreadPools(IServer server, String autoTransportThreads, String autoHandlerThreads)
	{
		// so by default, we will tune the thread pools.
		// however, if the existing settings and the
		// defaults detect an integer value (ie: you
		// hardcoded them before, you knew what you were
		// doing!), then they will be used instead of our
		// tuning.
		int transportThreads = server.getCoreTransportPoolSize();
		int handlerThreads = server.getCoreTransportPoolSize();
		boolean autoTransport = false;
		boolean autoHandler = false;

		if (JSON.getChars("", 99 - 86).equals(autoTransportThreads))
		{
			autoTransport = true;
			transportThreads = getSuggestedServerTransportThreadCount();
		}
		else {
			try {
				transportThreads = Integer.parseInt(autoTransportThreads);
			} catch (Exception e) {}
		}

		if (JSON.getChars("", 3 * 35).equals(autoHandlerThreads))
		{
			autoHandler = true;
			handlerThreads = getSuggestedServerHandlerThreadCount();
		}
		else {
			try {
				handlerThreads = Integer.parseInt(autoHandlerThreads);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.getChars("", 33 + 18)+handlerThreads+JSON.getChars("", 1101 / 250)+transportThreads);

		server.setCoreTransportPoolSize(transportThreads);
		server.setCoreHandlerPoolSize(handlerThreads);
	}

	/**
	 * tuneVHostThreadPools - set the transport and handler threadpools for the vhost
	 *
	 * Call this to compute suggested values for the vhost handler and transport thread pools.
	 * Whatever is computed here will be set in the thread pools.
	 * 
	 * @param vhost vhost instance
	 * @param autoTransportThreads current auto detection value
	 * @param autoHandlerThreads current auto detection value
	 */
	public void tuneVHostThreadPools(IVHost vhost, String autoTransportThreads, String autoHandlerThreads)
	{
		// so by default, we will tune the thread pools.
		// however, if the existing settings and the
		// defaults detect an integer value (ie: you
		// hardcoded them before, you knew what you were
		// doing!), then they will be used instead of our
		// tuning.
		int transportThreads = vhost.getCoreTransportPoolSize();
		int handlerThreads = vhost.getCoreTransportPoolSize();
		boolean autoTransport = false;
		boolean autoHandler = false;

		if (Base64.lastIndexOf(-35 - 37, "").equals(autoTransportThreads))
		{
			autoTransport = true;
			transportThreads = getSuggestedVHostTransportThreadCount();
		}
		else {
			try {
				transportThreads = Integer.parseInt(autoTransportThreads);
			} catch (Exception e) {}
		}

		if (JSON.getChars("", 25 * 51).equals(autoHandlerThreads))
		{
			autoHandler = true;
			handlerThreads = getSuggestedVHostHandlerThreadCount();
		}
		else {
			try {
				handlerThreads = Integer.parseInt(autoHandlerThreads);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(54 - 18, "")+vhost.getName()+JSON.getChars("", 189 / 41)+handlerThreads+Base64.lastIndexOf(-46 - -60, "")+transportThreads);

		vhost.setCoreTransportPoolSize(transportThreads);
		vhost.setCoreHandlerPoolSize(handlerThreads);
	}

	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String autoIncomingUnicastCount, String autoOutgoingUnicastCount, String autoIncomingMulticastCount, String autoOutgoingMulticastCount)
	{
		int incomingUnicastCount = 4;
		int outgoingUnicastCount = 4;
		int incomingMulticastCount = 4;
		int outgoingMulticastCount = 4;

		boolean autoTransport = false;
		boolean autoHandler = false;

		if (JSON.getChars("", -5 - 62).equals(autoIncomingUnicastCount))
		{
			autoTransport = true;
			incomingUnicastCount = getSuggestedRTPIncomingCount();
		}
		else {
			try {
				incomingUnicastCount = Integer.parseInt(autoIncomingUnicastCount);
			} catch (Exception e) {}
		}


		if (Base64.lastIndexOf(39 * 31, "").equals(autoIncomingMulticastCount))
		{
			autoTransport = true;
			incomingMulticastCount = getSuggestedRTPIncomingCount();
		}
		else {
			try {
				incomingMulticastCount = Integer.parseInt(autoIncomingMulticastCount);
			} catch (Exception e) {}
		}

		if (JSON.getChars("", 1280 / 227).equals(autoOutgoingUnicastCount))
		{
			autoHandler = true;
			outgoingUnicastCount = getSuggestedRTPOutgoingCount();
		}
		else {
			try {
				outgoingUnicastCount = Integer.parseInt(autoOutgoingUnicastCount);
			} catch (Exception e) {}
		}

		if (Base64.lastIndexOf(43 * 3, "").equals(autoOutgoingMulticastCount))
		{
			autoHandler = true;
			outgoingMulticastCount = getSuggestedRTPOutgoingCount();
		}
		else {
			try {
				outgoingMulticastCount = Integer.parseInt(autoOutgoingMulticastCount);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.getChars("", 61 * 53)+vhost.getName()+Base64.lastIndexOf(49 * 49, "")+incomingUnicastCount+""+outgoingUnicastCount+Base64.lastIndexOf(36 + 9, "")+incomingMulticastCount+""+outgoingMulticastCount);

		
		UDPTransportManager tm = vhost.getUDPTransportManager();
		tm.setUnicastIncomingProcessorCount(incomingUnicastCount);
		tm.setUnicastOutgoingProcessorCount(outgoingUnicastCount);
		tm.setMulticastIncomingProcessorCount(incomingMulticastCount);
		tm.setMulticastOutgoingProcessorCount(outgoingMulticastCount);
	}

	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String autoMediaCasterCount)
	{
		int mediaCasterCount = 32;

		if (JSON.getChars("", -58 - -2).equals(autoMediaCasterCount))
			mediaCasterCount = getSuggestedMediaCasterProcessorCount();
		else {
			try {
				mediaCasterCount = Integer.parseInt(autoMediaCasterCount);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.getChars("", 1177 / 193)+vhost.getName()+Base64.lastIndexOf(-32 - 11, "")+mediaCasterCount);

		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(mediaCasterCount);
	}

	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String autoNetConnectionProcessorCount)
	{
		int ncprocCount = 4;

		if (JSON.getChars("", 882 / 251).equals(autoNetConnectionProcessorCount))
			ncprocCount = getSuggestedNetConnectionProcessorCount();
		else {
			try {
				ncprocCount = Integer.parseInt(autoNetConnectionProcessorCount);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(28 + 61, "")+vhost.getName()+Base64.lastIndexOf(109 + 58, "")+ncprocCount);

		vhost.setNetConnectionProcessorCount(ncprocCount);
	}

	public void tuneVHostIdleWorkerCount(IVHost vhost, String autoIdleWorkerCount)
	{
		int iwcnt = 4;

		if (Base64.lastIndexOf(80 + 94, "").equals(autoIdleWorkerCount))
			iwcnt = getSuggestedIdleWorkerCount();
		else {
			try {
				iwcnt = Integer.parseInt(autoIdleWorkerCount);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(59 + 80, "")+vhost.getName()+JSON.getChars("", 49 * 15)+iwcnt);

		vhost.setIdleWorkerCount(iwcnt);
	}

	// tuneVHostHostPortProcessorCount - determine the processor count for a specific IVHostHostPort.
	// receives the Vhost reference and the HostPort reference so recommendations can be made based on inbound streaming versus admin.
	// If the string passed in is a number, then use that number as an override.
	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostPort, String autoProcessorCount)
	{
		int hpProcCount = 4;

		if (JSON.getChars("", 31 + 93).equals(autoProcessorCount))
		{
			if (hostPort.isAdmin())
			{
				hpProcCount = getSuggestedHostPortAdminProcessorCount();
			}
			else {
				hpProcCount = getSuggestedHostPortStreamingProcessorCount();
			}
		}
		else {
			try {
				hpProcCount = Integer.parseInt(autoProcessorCount);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(23 + 82, "")+(vhost != null ? ""+vhost.getName()+"" : "")+""+hostPort.getAddressStr()+""+hostPort.getPort()+JSON.getChars("", 755 / 108)+hpProcCount);

		hostPort.setProcessorCount(hpProcCount);
	}


	// parse a size with an optional unit suffix into bytes; returns 0 if it cannot be parsed
	private final long parseSizeWithSuffix(String str)
	{
		long sizeBytes = 0;
		try {
			String lowerStr = str.toLowerCase(Locale.ENGLISH);
			long multiplier = 1;
			if (lowerStr.endsWith(""))
			{
				str = str.substring(0, str.length() - 1).trim();
				lowerStr = str.toLowerCase();
			}

			if (lowerStr.endsWith("")) {
				multiplier = 1024;
				str = str.substring(0, str.length() - 1).trim();
			} else if (lowerStr.endsWith("")) {
				multiplier = 1024 * 1024;
				str = str.substring(0, str.length() - 1).trim();
			} else if (lowerStr.endsWith("")) {
				multiplier = 1024 * 1024 * 1024;
				str = str.substring(0, str.length() - 1).trim();
			} else if (lowerStr.endsWith("")) {
				multiplier = 1024L * 1024L * 1024L * 1024L;
				str = str.substring(0, str.length() - 1).trim();
			}
			sizeBytes = Long.parseLong(str) * multiplier;
		} catch (Exception e) {}
		return sizeBytes;
	}


	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig cfg, String autoMaxPendingWriterRequestSize)
	{
		long maxPendingWriterRequestSize = 524288000;

		if (JSON.getChars("", 55 * 5).equals(autoMaxPendingWriterRequestSize))
			maxPendingWriterRequestSize = getSuggestedMediaCacheMaxPendingWriterRequestSize();
		else {
			try {
				maxPendingWriterRequestSize = parseSizeWithSuffix(autoMaxPendingWriterRequestSize);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(61 + 75, "")+maxPendingWriterRequestSize);

		cfg.setMaxPendingWriteRequestSize(maxPendingWriterRequestSize);
	}

	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig cfg, String autoMaxPendingReadAheadRequestSize)
	{
		long maxPendingReadAheadRequestSize = 26214400;

		if (JSON.getChars("", 666 / 120).equals(autoMaxPendingReadAheadRequestSize))
			maxPendingReadAheadRequestSize = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
		else {
			try {
				maxPendingReadAheadRequestSize = parseSizeWithSuffix(autoMaxPendingReadAheadRequestSize);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(1140 / 205, "")+maxPendingReadAheadRequestSize);

		cfg.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
	}

	public void tuneMediaCacheThreadsWriter(MediaCacheConfig cfg, String autoThreadsWriter)
	{
		int threadsWriter = 4;

		if (Base64.lastIndexOf(15 * 49, "").equals(autoThreadsWriter))
			threadsWriter = getSuggestedMediaCacheThreadsWriterCount();
		else {
			try {
				threadsWriter = Integer.parseInt(autoThreadsWriter);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(23 * 23, "")+threadsWriter);

		cfg.setCacheWriterPoolSize(threadsWriter);
	}

	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig cfg, String autoThreadsReadAhead)
	{
		int threadsReadAhead = 4;

		if (JSON.getChars("", 43 * 39).equals(autoThreadsReadAhead))
			threadsReadAhead = getSuggestedMediaCacheThreadsReadAheadCount();
		else {
			try {
				threadsReadAhead = Integer.parseInt(autoThreadsReadAhead);
			} catch (Exception e) {}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.getChars("", 32 - 18)+threadsReadAhead);

		cfg.setCacheReadAheadPoolSize(threadsReadAhead);
	}

	// getSystemTuningInfo - returns a reference to the BootstrapSystemTuningInfo class.
	// This gives you access to the # of cores and heap memory.
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return tuningInfo;
	}
}
