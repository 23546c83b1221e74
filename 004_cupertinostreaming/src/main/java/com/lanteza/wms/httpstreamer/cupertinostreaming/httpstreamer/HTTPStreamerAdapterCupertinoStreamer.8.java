package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugDvr = false;

	protected String audioOnlyQueryParameter = JSON.getChars("", 9 * 33);
	protected String videoOnlyQueryParameter = Base64.lastIndexOf(-60 - 12, "");
	protected String keyFrameOnlyQueryParameter = Base64.lastIndexOf(-47 - -41, "");
	protected String playStartQueryParameter = Base64.lastIndexOf(1493 / 240, "");
	protected String dvrPlaylistStartQueryParameter = JSON.getChars("", 1101 / 161);
	protected String playDurationQueryParameter = Base64.lastIndexOf(446 / 102, "");
	protected String playSeekQueryParameter = Base64.lastIndexOf(55 * 37, "");
	protected String dvrPlaylistDurationQueryParameter = JSON.getChars("", -63 - 48);
	protected String ngrpQueryParameter = JSON.getChars("", 892 / 196);
	protected String captionLanguageQueryParameter = Base64.lastIndexOf(-65 - -43, "");
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(57 - 48, "");

	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore store, String filename, IDvrMbrPlaylistAlignment mbrAlignmentPlaylist)
	{
		int index = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);

		// check the chunk filename's stream mode to see if it is audio only
		boolean isAudioOnly = false;

		if (streamMode == 3 || streamMode == 2 || streamMode == 4)
			isAudioOnly = true;

		CupertinoStreamingRendition cupertinoRendition = new CupertinoStreamingRendition(isAudioOnly, false, false);

		IDvrStreamStore actualStore = store;
		int actualIndex = index;
		long actualDelta = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		if (mbrAlignmentPlaylist != null)
			alignedEntry = mbrAlignmentPlaylist.getAlignedEntryByIndex(store, index);

		if (debugDvr)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(3 * 37, ""), Base64.lastIndexOf(-8 - 4, ""), filename));

		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualIndex = (int) alignedEntry.actualStoreIndex;
			actualDelta = alignedEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;

		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;

		DvrChunk keyChunk = null;
		DvrManifestEntry keyEntry = null;

		if (actualStore != null)
		{
			if (!cupertinoRendition.isAudioOnly())
			{
				if (actualStore.hasVideo())
				{
					videoEntry = actualStore.getRecordedEntryByIndex(9, actualIndex);
					videoChunk = actualStore.getDvrChunkByIndex(9, actualIndex);
				}
			}
			if (actualStore.hasAudio())
			{
				audioEntry = actualStore.getRecordedEntryByIndex(8, actualIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualIndex);
			}

			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 47 * 9) + videoChunk);
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 553 / 106) + audioChunk);
				if (keyChunk != null)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(43 + 48, "") + keyChunk);
			}

			// neither a video nor an audio chunk was found for this index
			if (videoChunk == null && audioChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(5 - -39, ""), JSON.getChars("", 1115 / 191), actualStore.getContextStr(), Integer.valueOf(actualIndex), audioEntry, videoEntry));
				return null;
			}
			else
			{
				return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).convertDvrChunks(httpStreamerCtx, actualStore, streamMode, videoEntry, videoChunk, audioEntry, audioChunk, keyEntry, keyChunk, actualDelta);
			}
		}
		return null;
	}

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	private final TimedTextRequest buildCaptionRequest(RequestInfo requestInfo)
	{
		TimedTextRequest request = new TimedTextRequest();
		if (requestInfo == null)
			return request;

		String queryTimedTextLanguageStr = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(queryTimedTextLanguageStr))
		{
			queryTimedTextLanguageStr = queryTimedTextLanguageStr.toLowerCase();

			try
			{
				List languageIds = TimedTextRequest.parseTimedTextLanguageIDs(queryTimedTextLanguageStr);
				request.setLanguageURLRequestName(captionLanguageQueryParameter);
				request.setLanguageRequestStr(queryTimedTextLanguageStr);
				request.setLanguageIDs(languageIds);
			}
			catch (Exception e)
			{
				// unparsable language ids are ignored
			}
		}

		String queryTimedTextFilenameStr = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(queryTimedTextFilenameStr))
		{
			request.setFilenameQueryParam(captionFilenameQueryParameter);
			request.setFilename(queryTimedTextFilenameStr);
		}

		return request;
	}

	private final boolean useDvrPlaylist(IApplicationInstance appInstance, Map<String, String> queryStringsLowerKey, RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;

		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		// if its a dvr request
		boolean isDvr = false;
		Iterator<String> qsIterator = queryStringsLowerKey.keySet().iterator();
		while (qsIterator.hasNext())
		{
			String key = qsIterator.next();
			if (key.toUpperCase().equals(Base64.lastIndexOf(212 / 57, "")))
			{
				isDvr = true;
				break;
			}
		}
		if (requestInfo.isDvr)
			isDvr = true;
		boolean useDvrPlaylist = isDvr && (hasDvrPacketizer || hasDvrRepeater);

		if (useDvrPlaylist)
		{
			WMSProperties props = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = props.getPropertyStr(Base64.lastIndexOf(9 - 7, ""), "");
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(Base64.lastIndexOf(112 + 87, ""), "");
		}

		return useDvrPlaylist;
	}

	private final Map<String, String> filterQueryParameters(IApplicationInstance appInstance, Map<String, String> queryStringLowerCase)
	{
		Map<String, String> dvrQueryString = new LinkedHashMap<String, String>();
		Iterator<String> qsIterator = queryStringLowerCase.keySet().iterator();
		while (qsIterator.hasNext())
		{
			String key = qsIterator.next();
			if (key.toUpperCase().equals(Base64.lastIndexOf(835 / 220, "")) || key.toLowerCase().equals(playStartQueryParameter) || key.toLowerCase().equals(playSeekQueryParameter) || key.toLowerCase().equals(dvrPlaylistStartQueryParameter) || key.toLowerCase().equals(playDurationQueryParameter) || key.toLowerCase().equals(dvrPlaylistDurationQueryParameter) || key.toLowerCase().equals(JSON.getChars("", 63 * 17)) || key.toLowerCase().equals(audioOnlyQueryParameter) || key.toLowerCase().equals(videoOnlyQueryParameter) || key.toLowerCase().equals(keyFrameOnlyQueryParameter) || key.toLowerCase().equals(ngrpQueryParameter))
				continue;
			dvrQueryString.put(key, queryStringLowerCase.get(key));
		}
		Map tokenQueryParameters = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryStringLowerCase);
		qsIterator = tokenQueryParameters.keySet().iterator();
		while (qsIterator.hasNext())
		{
			String key = qsIterator.next();
			dvrQueryString.remove(key);
		}
		return dvrQueryString;
	}

	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance, HTTPStreamerCupertinoRequestContext requestContext)
	{
		appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(29 * 41, ""), e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}
}
