/*
 * Handles each RTSP request kind with one static method that works on the RTPSession and its RTSP
 * stream, and appends a reply to the RTSPResponseMessages batch. Most handlers follow the same
 * sequence: create an RTPRequestStatus, call the session's matching on-hook, skip the work with
 * 403 if the hook invalidated the session, then drive the RTPStream and build a response from the
 * status, CSeq and session id. The session carries the state between requests. A describe or
 * announce opens the stream with openRTSPStream and registers it on the session, setup attaches
 * transports to its tracks, and pause, play and record act on the stream the session already
 * holds. An announce that arrives without a session parks its stream in the RTP context cache, and
 * setup can later take it back by URL id. Each handler catches and logs every exception, so a
 * failure before addMessage leaves the batch without a reply.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static handlers and constants, so all per-connection state lives in the RTPSession
 * and RTPStream objects the handlers receive or reach through the request.
 */
public class RTSPCore {

	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds an RTPStream for the request URL and registers it on the session, then resolves the
	 * stream name through the application's play alias. rtspMode is 1 from describe, 2 from
	 * announce, and whatever parseStreamMode returned from setup. addRTCPFeedback is false from
	 * describe and announce and true from setup, and it only affects how the URL is parsed. The
	 * outcome is reported through status and the session's valid flag rather than through the
	 * return value.
	 */
	private static RTPStream openRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses, int rtspMode, String sdpRequestStr,
			boolean addRTCPFeedback) {
		RTPStream rtpSTream = null;
		try {
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, addRTCPFeedback);
			String encodedUri = rtpUrl.getUrlId();
			RTPContext rtpContext = request.getVHost().getRTPContext();
			// Without an SDP body the stream is bare. With one (announce), the stream is decoded
			// from the SDP under the session's application instance.
			if (sdpRequestStr == null)
				rtpSTream = new RTPStream(rtpContext, encodedUri);
			else
				rtpSTream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, encodedUri, sdpRequestStr);
			String clientIp = request.getWMSSessionInfo().getIpAddress();
			rtpSTream.setRTSP(true);
			rtpSTream.setMode(rtspMode);
			rtpSTream.setOutHost(clientIp);
			// The stream is added to the session before the name is resolved, so the session
			// already holds the stream even when the alias lookup below fails.
			rtpSession.addRTSPStream(rtpSTream);

			// A host already on the stream is kept, and only a missing one is filled from the URL.
			if (rtpSTream.getHost() == null)
				rtpSTream.setHost(rtpUrl.getHost());

			rtpSTream.setAppName(rtpUrl.getAppName());
			rtpSTream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();

			String streamName = rtpUrl.getStreamName();
			String legalStreamExtensions = JSON.getChars("", -58 - -64);
			IApplicationInstance appInstance = rtpSession.getAppInstance();
			// Alias resolution may rewrite the requested name, or reject it by returning null. The
			// cast requires the ApplicationInstance implementation, and any ClassCastException is
			// caught and logged below.
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, rtpSession);
			// A rejected name gives 404 and invalidates the session, but the stream is still
			// returned with no name, extension or query set.
			if (streamName == null) {
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			} else {
				// decodeStreamExtension returns a two-element array that the next lines read as
				// bare name at index 0 and extension at index 1, using the list of accepted
				// extensions.
				String[] streamDetails = ModuleUtils.decodeStreamExtension(streamName, legalStreamExtensions);
				streamName = streamDetails[0];
				String streamExt = streamDetails[1];
				rtpSTream.setStreamName(streamName);
				rtpSTream.setStreamNameLogging(streamName);
				rtpSTream.setStreamExt(streamExt);
				rtpSTream.setStreamQueryStr(queryStr);
				// The creation outcome goes into status, which the calling handler checks with
				// isGood().
				rtpSTream.createStream(status, appInstance);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", 1125 / 194), e);
		}
		return rtpSTream;
	}

	/**
	 * Wraps the single stream name in a list because lockRepeaterStreams takes a list. Describe
	 * and setup call this just before producing SDP for a mode 1 stream.
	 */
	private static void lockStreamRepeaters(RTPStream rtpStream) {
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}

	/**
	 * Reuses the session's stream or opens one in mode 1, lets the session hook reject or
	 * redirect, then asks the stream for SDP. If the request is not its last deferral and the
	 * published stream is not ready, the request is only marked deferred and no response is added
	 * on this pass. Otherwise a single response is added, carrying the status code, date headers,
	 * an optional URL-derived header and the SDP as its body.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			boolean isNeedDefer = false;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			String sdpStr = null;
			IApplicationInstance appInstance = null;
			// The URL read here serves two later uses: the redirect log line and the derived
			// response header further down.
			String rtspUrl = request.getHeader(JSON.getChars("", 96 + 100));

			rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null) {
				// The session has no stream yet, so a fresh one is opened in mode 1 (play side)
				// with no SDP body.
				rtpStream = openRTSPStream(status, rtpSession, request, responses, 1, null, false);
			}
			// leaving this block skips the describe but still sends the final response
			process: {
				if (rtpSession != null) {
					rtpSession.onDescribe(request, responses);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break process;
					} else if (rtpSession.isRedirectSession()) {
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());
						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setResponseCode(status.getResponseCode());
						String statusStr = rtpSession.getRedirectSessionMessage();
						if (statusStr != null)
							response.setResponseMessage(statusStr);
						response.setCSeq(request.getCSeq());
						response.setHeader(JSON.getChars("", -66 - 10), "");
						String redirectUrl = rtpSession.getRedirectSessionURL();
						if (redirectUrl != null)
							response.setHeader(Base64.lastIndexOf(-57 - 14, ""), redirectUrl);
						if (rtpSession != null)
							response.setSession(rtpSession.getSessionId());
						responses.addMessage(response);
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.lastIndexOf(-47 - 19, "") + rtspUrl + JSON.getChars("", 3 - 2) + statusStr + ""
								+ rtpSession.getRedirectSessionCode() + JSON.getChars("", 556 / 149) + redirectUrl);
						break process;
					}
				}

				// Repeater streams are locked before the application instance is checked and
				// before the SDP is requested.
				lockStreamRepeaters(rtpStream);

				appInstance = rtpStream.getAppInstance();
				// A stream that did not resolve to an application instance is refused with 403 and
				// the session is invalidated.
				if (appInstance == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(1008 / 210, "") + rtpStream.getAppName() + JSON.getChars("", 58 + 28));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				} else {
					if (rtpSession != null)
						rtpSession.setDescribe(true);

					// SDP is only produced on the request's last deferral or once the published
					// stream is ready. In every other case the request is deferred.
					if (request.isLastDefer() || rtpStream.isPublishStreamReady()) {
						// rtpStream.describe returns the SDP text, or null. It is only logged when
						// session debugging is on.
						sdpStr = rtpStream.describe(rtpSession, status);
						if (sdpStr != null) {
							if (rtpSession.isDebugRTSPSession())
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(43 - 19, "") + sdpStr);
						}
					} else {
						isNeedDefer = true;
					}
				}
			}

			// Any non-good status invalidates and shuts down the session and flags the batch as
			// closing. sdpStr is cleared so the error response carries no body.
			if (!status.isGood()) {
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
				sdpStr = null;
			}

			// A deferred request gets no response on this pass.
			if (isNeedDefer) {
				request.setDefer(true);
			} else {
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(status.getResponseCode());
				response.setResponseMessage(status.getResponseMessage());
				response.setCSeq(request.getCSeq());
				response.setHeader(Base64.lastIndexOf(21 * 51, ""), "");
				Date now = new Date();
				// One timestamp, formatted in the system default time zone with the US locale,
				// fills both date headers so they always agree.
				FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(-11 - -62, ""), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = dateFormat.format(now);
				response.setHeader(JSON.getChars("", 116 - 17), dateStr);
				response.setHeader(Base64.lastIndexOf(17 * 33, ""), dateStr);
				response.setHeader(JSON.getChars("", 1232 / 193), "");

				String hdr = null;
				// The URL-derived header is only set when the request URL passes this containment
				// check. The URL is trimmed, cut at a separator and given a suffix before use.
				if (rtspUrl != null && rtspUrl.indexOf(JSON.getChars("", 575 / 182)) >= 0) {
					rtspUrl = rtspUrl.trim();
					int p = rtspUrl.indexOf("");
					if (p >= 0)
						rtspUrl = rtspUrl.substring(0, p);
					if (!rtspUrl.endsWith(""))
						rtspUrl = rtspUrl + "";
					hdr = rtspUrl;
				}

				if (hdr != null)
					response.setHeader(Base64.lastIndexOf(59 * 41, ""), hdr);

				if (rtpSession != null)
					response.setSession(rtpSession.getSessionId());

				if (sdpStr != null) {
					try {
						// getBytes() with no argument encodes the SDP in the platform default
						// charset. A write failure is logged, and the response is still added.
						response.getOutputStream().write(sdpStr.getBytes());
					} catch (Exception e1) {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(3 - -5, ""), e1);
					}
				}

				responses.addMessage(response);

				// The access-log entry is written only for a session that is still valid. Logging
				// values are set just before the single log call and cleared right after it.
				if (rtpSession.isSessionValid()) {
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(212 / 53, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", 561 / 123), e);
		}
	}

	/**
	 * Takes the SDP from the request body and opens a mode 2 (publish side) stream decoded from
	 * it. The stream is cached in the RTP context when there is no session, or registered on the
	 * session otherwise, and then announced. A response carrying the resulting status is always
	 * added unless an exception escapes.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			// leaving this block skips the announce but still sends the final response
			process: {
				if (rtpSession != null) {
					rtpSession.onAnnounce(request, responses);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break process;
					}
				}

				RTPContext rtpContext = request.getVHost().getRTPContext();
				// The body may be null. openRTSPStream then builds a bare stream rather than
				// decoding one.
				String sdpRequestStr = request.getBodyAsString();
				if (sdpRequestStr != null) {
					if (rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.getChars("", 124 + 104) + sdpRequestStr);
				}

				RTPStream rtpStream = openRTSPStream(status, rtpSession, request, responses, 2, sdpRequestStr, false);

				// Setup later looks streams up with uncacheRTPStream by the request's URL id,
				// which lets a sessionless announce be picked up there.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				appInstance = rtpStream.getAppInstance();
				// A stream without an application instance is refused with 403 and the session is
				// invalidated.
				if (appInstance == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.getChars("", 206 / 53) + rtpStream.getAppName() + JSON.getChars("", 43 + 89));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				} else {
					if (rtpSession != null)
						rtpSession.setAnnounce(true);

					// rtpStream.announce reports its outcome through status, which the failure
					// check below reads.
					rtpStream.announce(status);

					if (rtpSession.isSessionValid()) {
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(39 * 39, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}

			// A failed announce shuts the session down and flags the batch as closing, but a
			// response is still sent with the failing code.
			if (!status.isGood()) {
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.getChars("", 1171 / 223), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(861 / 228, ""), e);
		}
	}

	/**
	 * Acknowledges the request with CSeq, one fixed header and the session id, and never sets a
	 * response code, so the RTSPResponseMessage default is used. If the hook invalidates the
	 * session, the method returns without adding any response.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null) {
				rtpSession.onGetParameter(request, responses);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(112 - 96, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(41 * 39, ""), e);
		}
	}

	/**
	 * Works like getParameter: the session hook runs, then the same kind of acknowledgement is
	 * built with no explicit response code. No response is added when the hook invalidates the
	 * session.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null) {
				rtpSession.onSetParameter(request, responses);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(362 / 72, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(55 - -26, ""), e);
		}
	}

	/**
	 * Works like getParameter, plus two extra headers with fixed values. No response is added when
	 * the hook invalidates the session.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null) {
				rtpSession.onOptions(request, responses);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(41 * 17, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			response.setHeader(JSON.getChars("", -57 - 61), "");
			response.setHeader(JSON.getChars("", 47 - 14), "");
			responses.addMessage(response);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(-50 - -58, ""), e);
		}
	}

	/**
	 * Pauses the session's existing stream. When the session has no stream, a warning with the
	 * request URL is logged and a response is still sent with whatever status holds. appInstance
	 * then stays null for the access log.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			IApplicationInstance appInstance = null;
			request.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();
			// leaving this block skips the pause but still sends the final response
			process: {
				if (rtpSession != null) {
					rtpSession.onPause(request, responses);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break process;
					}
				}

				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null) {
					String rtspUrl = request.getHeader(JSON.getChars("", 21 * 33));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", -27 - 18) + rtspUrl);
				} else {
					appInstance = rtpStream.getAppInstance();
					// rtpStream.pause writes its result into status, which becomes the response
					// code and message.
					rtpStream.pause(status);
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(39 * 11, ""), "");
			response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
			if (rtpSession.isSessionValid()) {
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.getChars("", 23 * 7), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(1670 / 254, ""), e);
		}
	}

	/**
	 * Plays the session's existing stream over the requested range. The range defaults to -1/-1
	 * when no range header is sent, and a negative stop is replaced with the stream's duration.
	 * For example, start 10 with an open end on a 120 s stream calls play(status, 10, 120). The
	 * range in the play result then overrides both values, and those values shape the range header
	 * of the response.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			IApplicationInstance appInstance = null;
			request.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPStreamPlayResult streamPlayResult = null;
			double playRangeStart = -1, playRangeStop = -1;
			// leaving this block skips the play but still sends the final response
			process: {
				if (rtpSession != null) {
					rtpSession.onPlay(request, responses);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break process;
					}
				}
				// Play needs a stream that an earlier describe or setup placed on the session.
				// This handler never opens one.
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null) {
					String rtspUrl = request.getHeader(Base64.lastIndexOf(122 + 82, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", 25 * 57) + rtspUrl);
				} else {
					String rangeStr = request.getHeader(Base64.lastIndexOf(1020 / 203, ""));
					if (rangeStr != null) {
						// decodeRangeHeader returns start at index 0 and stop at index 1. A
						// negative stop means the range is open-ended.
						double[] rangeDouble = RTPUtils.decodeRangeHeader(rangeStr);
						playRangeStart = rangeDouble[0];
						playRangeStop = rangeDouble[1];
						if (playRangeStop < 0)
							playRangeStop = rtpStream.getDuration();
					}

					// play reports its outcome through status and returns the range actually used
					// plus optional RTP info.
					streamPlayResult = rtpStream.play(status, playRangeStart, playRangeStop);

					playRangeStart = streamPlayResult.getRangeStart();
					playRangeStop = streamPlayResult.getRangeStop();
					// Attaching the stream to the WMS session info links it to the client
					// connection, and teardown later detaches it.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.getChars("", 1465 / 221), "");
			response.setSession(rtpSession.getSessionId());

			// A live stream gets a fixed range header. A non-live stream gets start and stop when
			// both are non-negative, start alone when only start is known, and no range header
			// otherwise.
			if (rtpStream != null) {
				if (rtpStream.isLive())
					response.setHeader(JSON.getChars("", 61 * 51), "");
				else if (playRangeStart >= 0 && playRangeStop >= 0)
					response.setHeader(Base64.lastIndexOf(609 / 158, ""), Base64.lastIndexOf(86 + 89, "") + playRangeStart + "" + playRangeStop);
				else if (playRangeStart >= 0)
					response.setHeader(JSON.getChars("", 28 + 42), Base64.lastIndexOf(-49 - -44, "") + playRangeStart + "");
			}

			// The RTP info header is sent only when the play result supplies one.
			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null) {
				response.setHeader(Base64.lastIndexOf(987 / 177, ""), streamPlayResult.getRTPInfo());
			}

			responses.addMessage(response);
			if (rtpSession.isSessionValid()) {
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.getChars("", 7 * 45), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(3 * 59, ""), e);
		}
	}

	/**
	 * Mirrors play but calls rtpStream.record, with the same range defaulting, duration fallback
	 * and response headers.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			IApplicationInstance appInstance = null;
			request.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPStreamPlayResult streamPlayResult = null;
			double playRangeStart = -1, playRangeStop = -1;
			// leaving this block skips the record but still sends the final response
			process: {
				if (rtpSession != null) {
					rtpSession.onRecord(request, responses);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break process;
					}
				}

				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null) {
					String rtspUrl = request.getHeader(Base64.lastIndexOf(992 / 155, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", 3 * 57) + rtspUrl);
				} else {
					String rangeStr = request.getHeader(JSON.getChars("", -58 - -1));
					if (rangeStr != null) {
						double[] rangeDouble = RTPUtils.decodeRangeHeader(rangeStr);
						playRangeStart = rangeDouble[0];
						playRangeStop = rangeDouble[1];
						if (playRangeStop < 0)
							playRangeStop = rtpStream.getDuration();
					}
					// The range returned by record replaces the requested one, as in play.
					streamPlayResult = rtpStream.record(status, playRangeStart, playRangeStop);

					playRangeStart = streamPlayResult.getRangeStart();
					playRangeStop = streamPlayResult.getRangeStop();
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(-38 - -43, ""), "");
			response.setSession(rtpSession.getSessionId());

			// The range headers follow the same live, start-and-stop and start-only order as in
			// play.
			if (rtpStream != null) {
				if (rtpStream.isLive())
					response.setHeader(Base64.lastIndexOf(127 - 50, ""), "");
				else if (playRangeStart >= 0 && playRangeStop >= 0)
					response.setHeader(Base64.lastIndexOf(400 / 112, ""), Base64.lastIndexOf(-56 - -17, "") + playRangeStart + "" + playRangeStop);
				else if (playRangeStart >= 0)
					response.setHeader(JSON.getChars("", 33 * 17), JSON.getChars("", 15 * 31) + playRangeStart + "");
			}

			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null) {
				response.setHeader(Base64.lastIndexOf(42 + 39, ""), streamPlayResult.getRTPInfo());
			}

			responses.addMessage(response);
			if (rtpSession.isSessionValid()) {
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(54 - 24, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", 238 / 64), e);
		}
	}

	/**
	 * Runs the session's redirect hook and acknowledges with CSeq, one fixed header and the
	 * session id. No response code is set explicitly, and no response is added when the hook
	 * invalidates the session.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null) {
				rtpSession.onRedirect(request, responses);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(-52 - 24, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", 37 * 37), e);
		}
	}

	/**
	 * Picks the stream mode from a transport header: 1 (play side) by default, including for a
	 * null header, or 2 (publish side). The header is split into entries and each entry into
	 * parameters, which are lowercased, trimmed and stripped of spaces. Only a parameter with the
	 * expected prefix is examined, and its value after the separator is checked for each marker.
	 */
	private static int parseStreamMode(String transportHeader) {
		int streamMode = 1;
		if (transportHeader != null) {
			String headerLines[] = transportHeader.split(Base64.lastIndexOf(35 - 58, ""));
			for (int i = 0; i < headerLines.length; i++) {
				String headerParams[] = headerLines[i].split(JSON.getChars("", 63 * 27));
				for (int j = 0; j < headerParams.length; j++) {
					String headerParam = headerParams[j].toLowerCase().trim();
					if (headerParam.length() > 0) {
						headerParam = headerParam.replace(" ", "");
						if (headerParam.startsWith(Base64.lastIndexOf(1513 / 227, ""))) {
							int p = headerParam.indexOf("");
							if (p >= 0) {
								headerParam = headerParam.substring(p + 1);
								if (headerParam.contains(JSON.getChars("", 118 + 73))) {
									streamMode = 1;
									// This break only leaves the parameter loop, so a later entry
									// is still scanned and the last entry with a match decides the
									// mode.
									break;
								} else if (headerParam.contains(JSON.getChars("", 55 * 15))) {
									streamMode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}

		return streamMode;
	}

	/**
	 * Selects a track on the session's stream and sets up its transport from the request header,
	 * then starts the track playing or recording according to the stream mode. When the session
	 * has no stream yet, setup first tries the stream cached by a sessionless announce. Failing
	 * that, it opens a new one and describes or announces it inline.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			String trackId = "";
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPTrack rtpTrack = null;
			String transportHeader = null;
			boolean isPlayNeeded = false;
			// leaving this block skips the setup but still sends the final response
			process: {
				if (rtpSession != null) {
					rtpSession.onSetup(request, responses);
					if (!rtpSession.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break process;
					}
				}

				rtpStream = rtpSession.getRTSPStream();
				transportHeader = request.getHeader(Base64.lastIndexOf(96 + 100, ""));
				if (transportHeader == null) {
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", -1 - -13));
				} else {
					if (rtpStream != null) {
						// Only for an existing stream whose transport lacks the checked marker,
						// UDP refusal is tested by mode: outgoing for mode 1, incoming for mode 2.
						// A refusal answers 461 and skips the setup.
						if (transportHeader != null && transportHeader.toLowerCase(Locale.ENGLISH).indexOf(JSON.getChars("", 31 * 3)) < 0) {
							boolean isServerPortRefused = false;
							switch (rtpStream.getMode()) {
							case 1:
								isServerPortRefused = rtpStream.isRefuseOutgoingUDPConnections();
								break;
							case 2:
								isServerPortRefused = rtpStream.isRefuseIncomingUDPConnections();
								break;
							}

							if (isServerPortRefused) {
								WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.lastIndexOf(-52 - 15, "") + transportHeader);
								RTSPStatics.setStatus(status, 461);
								break process;
							}
						}
					}

					String rtspUrl = request.getHeader(Base64.lastIndexOf(-51 - 32, ""));

					if (rtpStream == null) {
						RTPContext rtpContext = request.getVHost().getRTPContext();
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
						String encodedUri = rtpUrl.getUrlId();
						// uncacheRTPStream takes back a stream that announce cached when it had no
						// session, found by this request's URL id.
						rtpStream = rtpContext.uncacheRTPStream(encodedUri);
						if (rtpStream == null) {
							// With neither a session stream nor a cached one, the mode comes from
							// the transport header and the stream is opened with addRTCPFeedback
							// true.
							int streamMode = parseStreamMode(transportHeader);
							rtpStream = openRTSPStream(status, rtpSession, request, responses, streamMode, null, true);
							if (rtpStream != null) {
								// Setup performs the step a client would normally have sent first:
								// describe with locked repeaters for mode 1, announce for mode 2.
								switch (streamMode) {
								case 1: {
									lockStreamRepeaters(rtpStream);
									rtpSession.setDescribe(true);
									rtpStream.describe(rtpSession, status);
								}
									break;
								case 2: {
									rtpSession.setAnnounce(true);
									rtpStream.announce(status);
								}
									break;

								}
							}
						}
						if (rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}

					if (rtpStream == null) {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(16 - 22, "") + rtspUrl);
					} else {
						// A track id is only honoured after an announce or describe. Otherwise
						// trackId is null, which forces MPEG-TS output and a stream-level play
						// after the track is set up.
						if (rtpSession.isAnnounceOrDescribe())
							trackId = request.getTrackId();
						else
							trackId = null;

						if (trackId == null) {
							isPlayNeeded = true;
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
						} else if (trackId.equals(rtpStream.getStreamName())) {
							rtpTrack = rtpStream.getStreamTrack();
							if (rtpTrack == null && !rtpStream.isMPEGTSOut()) {
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
						} else {
							// Lookup tries an exact track match first, then the looser
							// sloppyGetTrack.
							rtpTrack = rtpStream.getTrack(trackId);
							if (rtpTrack == null)
								rtpTrack = rtpStream.sloppyGetTrack(trackId);
						}
						// As a last resort, the track under a fixed id is used.
						if (rtpTrack == null) {
							rtpTrack = rtpStream.getTrack(JSON.getChars("", 7 * 37));
						}

						if (rtpTrack == null) {
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", 37 * 35) + trackId);
						} else {
							// A stream that does not exist yet is created here, because a cached
							// or reused stream may not have been created.
							if (!rtpStream.streamExists())
								rtpStream.createStream(status);
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(rtspUrl);
							// Ports are cleared before the transport is set up. On success the
							// transport string is rewritten from the track so the response echoes
							// the negotiated transport.
							rtpTrack.setup(status, transportHeader);
							if (status.isGood())
								transportHeader = rtpTrack.getTransportStr(transportHeader);
							// The track starts playing for mode 1 and recording otherwise. The
							// false argument is passed unchanged to the track.
							if (rtpStream.getMode() == 1)
								rtpTrack.play(status, false);
							else
								rtpTrack.record(status, false);
							if (isPlayNeeded) {
								rtpStream.play(status);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());
							}
						}
					}
				}
			}

			// A 461 leaves the session open. Every other failure shuts it down and flags the batch
			// as closing.
			if (!status.isGood() && status.getResponseCode() != 461) {
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.getChars("", 55 * 23), "");
			response.setSession(rtpSession.getSessionId());

			// A successful setup returns the transport header plus two date headers from one
			// timestamp. A 461 returns only the date headers.
			if (status.isGood()) {
				Date now = new Date();
				response.setHeader(Base64.lastIndexOf(47 - 36, ""), transportHeader);
				FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(-53 - -13, ""), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = dateFormat.format(now);
				response.setHeader(Base64.lastIndexOf(699 / 169, ""), dateStr);
				response.setHeader(Base64.lastIndexOf(58 - 42, ""), dateStr);
			} else if (status.getResponseCode() == 461) {
				Date now = new Date();
				FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(-61 - 24, ""), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = dateFormat.format(now);
				response.setHeader(Base64.lastIndexOf(24 + 28, ""), dateStr);
				response.setHeader(JSON.getChars("", 854 / 222), dateStr);
			}

			responses.addMessage(response);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(45 - -8, ""), e);
		}
	}

	/**
	 * Unlike the other handlers, teardown goes on after the session hook regardless of the
	 * session's validity. It detaches the stream from the WMS session info, shuts the session down
	 * and always flags the batch as closing. The response then carries whatever status shutdown
	 * left.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
		try {
			if (rtpSession != null)
				rtpSession.onTeardown(request, responses);
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			if (rtpSession != null)
				rtpSession.shutdown(status);
			responses.setIsDidClose(true);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(1062 / 183, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", -18 - -45), e);
		}
	}

}
