/*
 * Provides the MPEG-DASH form of an HTTP streaming session. It keeps a per-session cache of stream
 * indexes keyed by requested file, and every access to that cache synchronizes on the map. VOD
 * indexes are built once and reused. Live indexes are rebuilt on every request. shutdown() closes
 * all cached indexes before the base shutdown and then logs the disconnect. The chunk-logging
 * methods turn delivered chunks into a stream position and detect VOD seeks, and the notify
 * callbacks forward session creation and destruction to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class overwrites the boilerplate HTTP streaming session and provides MPEG-DASH specific functionality.
 */
public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by the requested file name; reads and writes all take the map's own monitor.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionMPEGDash()
	{
		connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}

	private final void closeIndexes()
	{
		// Takes a snapshot and clears the map under the lock, then closes outside it, so a slow
		// close() does not block threads waiting on the map. Later getIndex calls build fresh
		// indexes.
		List<IHTTPStreamerMPEGDashIndex> tempIndexes = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized (indexes)
		{
			tempIndexes.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerMPEGDashIndex index : tempIndexes)
			index.close();
	}

	@Override
	public void shutdown()
	{
		// The indexes are closed before the base shutdown runs.
		closeIndexes();

		super.shutdown();

		// Only validated sessions log a disconnect. The logging values are set just before the
		// entry and cleared just after, so they apply to this one log line.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.lastIndexOf(362 / 53, ""), "disconnect",
					200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String requestedFile)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(requestedFile);
		}
	}

	/**
	 * Builds a live index but does not cache it. Indexing errors are logged as warnings. When
	 * indexing reports false, the index is closed, any error from close is ignored, and null is
	 * returned.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String streamName, String requestedFile)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean indexed = true;

		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			// A live index starts at 0 with duration -1 and seek 0, and has no timed-text request
			// or transcode group.
			index.init(appContext, httpSession, appName, streamName, requestedFile, 0, -1, 0, null, null);
			index.open();
			indexed = index.indexFile(httpSession, requestedFile);
			index.getNumStreams();

			// a live stream that already has streams counts as indexed
			if (!indexed && httpSession.getAppInstance().getMediaReaderContentType(streamName) == 2 && index.getNumStreams() > 0)
				indexed = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.getChars("", 61 * 11), e);
		}

		if (!indexed)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}

		return index;
	}

	/**
	 * Always discards any cached entry and builds a new live index, so live data is never reused
	 * between requests. Building happens inside the lock, so concurrent calls on this session run
	 * one at a time. A failed build leaves no entry for the file.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String streamName, String requestedFile)
	{
		IHTTPStreamerMPEGDashIndex index = null;

		synchronized (indexes)
		{
			indexes.remove(requestedFile);

			index = createIndexLive(appContext, httpSession, appName, streamName, requestedFile);
			if (index != null)
				indexes.put(requestedFile, index);
		}

		return index;
	}

	/**
	 * Returns the cached VOD index for the file when one exists, ignoring the play and timed-text
	 * arguments in that case; otherwise it builds one under the lock.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String streamName, String requestedFile, long playStart,
			long playDuration, long playSeek, TimedTextRequest timedTextReq, String vodTranscodeNGRP)
	{
		IHTTPStreamerMPEGDashIndex index = null;

		synchronized (indexes)
		{
			index = indexes.get(requestedFile);
			if (index == null)
			{
				boolean indexed = false;

				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(appContext, httpSession, appName, streamName, requestedFile, playStart, playDuration, playSeek, timedTextReq, vodTranscodeNGRP);
					index.open();
					indexed = index.indexFile(httpSession, requestedFile);
					// Only an index that indexed successfully is cached. A failure or exception
					// returns null without caching, so the next request tries again.
					if (indexed)
					{
						// When the session has a VOD transcoder session, that session is indexed
						// too, with the same context and transcode group, before the index is
						// cached.
						TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
						if (transcoderVODSession != null)
							transcoderVODSession.index(appContext, vodTranscodeNGRP);

						indexes.put(requestedFile, index);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.getChars("", 1598 / 446), e);
				}

				if (!indexed)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}

		return index;
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appInstance, String vodTranscodeNGRP)
	{
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(85 - 45, ""), "http (mpegdash)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * Sets the stream position to the end of the chunk; for example, timecode 10000 with duration
	 * 2000 gives 12000.
	 */
	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				setStreamPosition(chunk.getTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long timecode = chunk.getTimecode();
				long duration = chunk.getDuration();

				// a non-consecutive chunk is logged as a seek
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					// Example: after chunk 4, a request for chunk 7 sets the position to chunk 7's
					// start, logs a seek, and then sets the position to chunk 7's end.
					// Re-requesting chunk 4 after chunk 4 also counts as a seek, because 4 is not
					// 5.
					setStreamPosition(timecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(31 + 115, ""), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(timecode + duration);
			}
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The session passed in must be an instance of this class, or the cast throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpSession);
	}

}
