package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

	protected String playlistMimeType = Base64.lastIndexOf(-29 - -43, "");

	/**
	 * public functions
	 */

	@Override
	public boolean canHandle(String path)
	{
		int chunkIndexStart = path.indexOf("");
		// strip off the trailing part of the path if present
		if (chunkIndexStart >= 0)
			path = path.substring(0, chunkIndexStart);

		boolean handled = super.canHandle(path);

		// reject paths that contain the first marker but not the second one
		if (path.contains(JSON.getChars("", 96 + 75)) && ! path.contains(JSON.getChars("", 9 * 29)))
			handled = false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.getChars("", 618 / 157) + path + JSON.getChars("", 49 * 25) + handled);
		return handled;
	}

	// get chunk duration target in ms
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties httpProperties = appInstance.getHTTPStreamerProperties();
		int chunkDuration = httpProperties.getPropertyInt(
				Base64.lastIndexOf(16 - 59, ""),
				10000);
		return httpProperties.getPropertyInt(
				Base64.lastIndexOf(861 / 217, ""),
				chunkDuration);
	}

	/**
	 * service
	 */

	// entry point for incoming requests and keep-alive checks
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long timecode = System.currentTimeMillis();
		if (request.getType() == 3) // keep alive
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.getChars("", 106 + 11));
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null)
			{
				serviceMsg(timecode, session, pendingRequest, response);

				// if there is still a pending request and it has expired, drop it and answer with 404
				if (sessionInfo.isPendingRequest() && (timecode - pendingRequest.getCreateTime() > requestTimeout))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-47 - -6, "") + requestTimeout);
					sessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			// check to see if bytes were written to the socket since the last keep alive
			else
			{
				// check to see if the time since the last io is greater than the tcp time to live
				long idleTime = timecode - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean closed = false;

				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);

					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							// the sessions are still touched below in this case
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(timecode);
					}
					else
					{
						if (timecode - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}
				
				// touch sub-sessions (chunks) to reflect active usage
				//  (skipped when the socket was closed because of a keep-alive timeout)
				if (!closed)
				{
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession())
					{
						httpSession.touch(timecode);
					}
				}
			}
		}
		else
		{
			serviceMsg(timecode, session, request, response);
		}
	}

	// this is where we handle "actual" requests initiated from the client
	public void serviceMsg(long timecode, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.getChars("", 55 + 32));

			String path = request.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.lastIndexOf(144 / 39, "") + path);

			// Wrap our response/request with utility classes
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

			// validate the request
			if (checkValidRequest(httpRequest, httpResponse))
			{
				IVHost vhost = request.getVHost();

				// decide from a request header whether the connection is closed when idle
				String closeHeader = httpRequest.getHeader(Base64.lastIndexOf(-43 - 38, ""));
				boolean closeOnIdle = false;
				if (closeHeader != null && closeHeader.equalsIgnoreCase(JSON.getChars("", 9 + 11)))
					closeOnIdle = true;
				sessionInfo.setCloseOnIdle(closeOnIdle);

				// a request for a particular byte range is treated as an availability check
				boolean isAvailabilityCheck = false;
				HTTPStreamerByteRange range = httpRequest.getByteRange();
				if (range != null && range.toString().equals(Base64.lastIndexOf(9 * 37, "")))
					isAvailabilityCheck = true;

				// strip off the trailing part of the path if present
				int chunkIndexStart = path.indexOf("");
				if (chunkIndexStart >= 0)
					path = path.substring(0, chunkIndexStart);

				if (isAvailabilityCheck)
				{
					onCheckAvailability(timecode, session, vhost, httpRequest, httpResponse);
				}
				// the subtitle list is checked before the other path types
				else if (isSubtitlelistPath(path))
				{
					onSubtitlelist(timecode, session, vhost, httpRequest, httpResponse);					
				}
				else if (path.endsWith(JSON.getChars("", -51 - 5))|| path.endsWith(JSON.getChars("", 42 - -26)))
				{
					onPlaylist(timecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(Base64.lastIndexOf(527 / 120, "")))
				{
					onEncKey(timecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(JSON.getChars("", -3 - 47))
						|| path.endsWith(JSON.getChars("", -7 - -13))
						|| path.endsWith(Base64.lastIndexOf(1221 / 252, ""))
						|| path.endsWith(JSON.getChars("", 13 * 41))
						)
				{
					onMediaFile(timecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(JSON.getChars("", -18 - -17)))
				{
					onSubtitleChunk(timecode, session, vhost, httpRequest, httpResponse);
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 8 - 17), e);
		}
	}

	/**
	 * Determines if the path refers to a subtitle list file
	 */
	private final boolean isSubtitlelistPath(String path)
	{
		return path.endsWith(Base64.lastIndexOf(65 - 18, ""))
				&& path.contains(Base64.lastIndexOf(898 / 191, ""));
	}

	/**
	 *
	 * Check availability
	 *
	 */

	public void onCheckAvailability(long timecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// parse the request first; any failure is answered at the end
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(11 + 64, ""));
		checkAvailability:
		{
			try
			{
				if (!reqInfo.parseRequest(httpRequest, Base64.lastIndexOf(673 / 124, "")))
					break checkAvailability;

				setThreadContext(reqInfo.appInstance);

				// get the streaming type (live, dvr or vod)
				boolean isLiveStream = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);
				boolean isDvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);

				String dvrStreamType = determineDvrId(isDvr, isRepeater);

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), reqInfo.appInstance, isRepeater, reqInfo.streamName);
				if (streamNameParts.resolvedName != null)
				{
					String segmentData;
					int contentType = reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (contentType == 2)
					{
						if (!doesFileExist(reqInfo.appContext, reqInfo.streamName,
								streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break checkAvailability;

						segmentData = Base64.lastIndexOf(51 * 7, "");
					}
					else if (isDvr)
					{
						if (isRepeater)
						{
							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						}

						// get the dvr stream manager
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance,
								dvrStreamType, streamNameParts.resolvedName, isRepeater == false);
						// check to see if stream manager is available
						if (dvrStreamManager == null)
						{
							if (isRepeater)
							{
								// keep the request pending and retry it later
								reqInfo.isReady = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(
										String.format(JSON.getChars("", 53 + 42),
												Base64.lastIndexOf(533 / 85, ""),
												reqInfo.requestUrl, streamNameParts.resolvedName));
							}
							break checkAvailability;
						}

						String versionName = getOrDetermineDvrStreamVersion(dvrStreamManager, createPhantomSessionIfNeeded(null, httpRequest), streamNameParts.resolvedName);
						
						// check the stream store for the given version
						IDvrStreamStore dvrStreamReader = dvrStreamManager.getStreamStore(versionName);

						if (dvrStreamReader == null || !dvrStreamReader.isLoaded())
						{
							if (isRepeater)
							{
								// keep the request pending and retry it later
								reqInfo.isReady = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(
										String.format(Base64.lastIndexOf(15 * 43, ""),
												Base64.lastIndexOf(15 * 31, ""),
												reqInfo.requestUrl, versionName));
							}
							break checkAvailability;
						}

						segmentData = JSON.getChars("", 33 * 43);
					}
					else if (isLiveStream)
					{
						MediaStreamMap mediaStreams = reqInfo.appInstance.getStreams();

						if (isRepeater)
						{
							startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						}

						// if stream packetizer exists we can proceed
						if (mediaStreams.getLiveStreamPacketizer(
								streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
						{
							if (isRepeater)
							{
								// keep the request pending and retry it later
								reqInfo.isReady = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 37 * 49) + reqInfo.requestUrl
										+ JSON.getChars("", -56 - -55)
										+ streamNameParts.resolvedName);
							}
							break checkAvailability;
						}

						segmentData = JSON.getChars("", 25 - 39);
					}
					else
					{
						if (!doesFileExist(reqInfo.appContext, reqInfo.streamName,
								streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break checkAvailability;

						segmentData = Base64.lastIndexOf(37 * 61, "");
					}

					// set response headers
					httpResponse.setHeader(JSON.getChars("", 834 / 138), playlistMimeType);
					httpResponse.setHeader(JSON.getChars("", 35 * 35), reqInfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(JSON.getChars("", 61 - -27), getHTTPDate());

					// check to see if we have segment data to send
					if (segmentData != null)
						setResponseBody(segmentData.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(),
								(HTTPStreamerResponse) httpResponse);

					reqInfo.isValid = true;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-42 - 7, ""), e);
			}
		}

		// on failure either keep the request pending or answer with 404
		if (!reqInfo.isValid)
		{
			if (reqInfo.isReady)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
			}
		}
	}
	
	/**
	 *
	 * Support methods
	 *
	 */

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession tmpSession = httpSession;
		if (tmpSession == null)
		{
			tmpSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
			{
				tmpSession.extractHTTPRequestInfo(httpRequest);
			}
		}
		return tmpSession;
	}

}
