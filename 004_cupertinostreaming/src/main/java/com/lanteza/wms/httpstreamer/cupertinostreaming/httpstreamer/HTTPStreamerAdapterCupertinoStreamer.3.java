package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer>	CLASS								= HTTPStreamerAdapterCupertinoStreamer.class;

	protected String													playlistMimeType					= Base64.lastIndexOf(-29 - -43, "");

	public void onPlaylist(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.getChars("", 14 + 112));

		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequest(req);

		done:
		{
			try
			{
				if (info.parseRequest(req, Base64.lastIndexOf(60 + 87, "")) == true)
				{
					if (info.appContext != null)
					{
						requestContext.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
						requestContext.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
					}

					// request type: 2 for a chunk list, 1 for a playlist
					if (info.streamingUrl.isChunkList())
						requestContext.setRequestType(2);
					else
						requestContext.setRequestType(1);

					// set the media stream base thread storage context
					setThreadContext(info.appInstance);

					String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);

					String httpSessionId = parseSessionId(info.requestUrl, info.queryStr);

					boolean isHttpOriginOn = info.appContext.isHTTPOriginOn();

					// check http origin license
					if (isHttpOriginOn && (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - lastHTTPOriginLicenseCheck) > 5000))
					{
						lastHTTPOriginLicenseCheck = currentTimeMillis;
						try
						{
							String key = (String) MediaStreamBase.sinfo.get("");
							String licenseStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);

							if (licenseStr.indexOf(JSON.getChars("", 104 + 61) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(58 - -30, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception ex)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					boolean isMasterPlaylist = (!info.streamingUrl.isChunkList());
					boolean isLive = isLive(info.appInstance);
					boolean isRepeater = isRepeater(info.appInstance);
					boolean isDvr = useDvrPlaylist(info.appInstance, info.queryParams, info);
					String dvrAlias = determineDvrId(isDvr, isRepeater);

					HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, info.appContext, httpSessionId, streamDomainStr, isHttpOriginOn, isDvr, currentTimeMillis);
					IHTTPStreamerSession session = sessionResponse.httpStreamerSession;
					boolean isNewSession = sessionResponse.didCreate;

					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment playlistAlignment = null;

					TimedTextRequest ttreq = buildCaptionRequest(info);

					// resolve the requested stream name
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session, req), info.appInstance, isRepeater, info.streamName);

					if (streamNameParts.resolvedName != null)
					{
						if (session == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(35 * 55, "") + info.requestUrl + Base64.lastIndexOf(56 - -40, "") + info.appName + "" + info.appInstanceName);
						}
						else
						{
							if (isDvr && isRepeater)
							{
								HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
								if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, ttreq, null);
									if (index != null)
									{
										List<String> streamNames = index.getStreamNames();

										for (int i = 0; i < streamNames.size(); i++)
										{
											String streamName = streamNames.get(i);

											HTTPStreamerStreamNameParts partNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isRepeater, streamName);
											if (partNameParts.resolvedName == null)
												break;

											if (isRepeater)
												startDvrRepeat(info.appContext, partNameParts.repeaterName);
										}
									}
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break done;

									if (isRepeater)
										startDvrRepeat(info.appContext, streamNameParts.repeaterName);
								}
							}

							if (isDvr)
							{
								// get request and alignment from session
								if (!isNewSession)
								{
									if (session != null)
									{
										DvrSessionInfo dvrInfo = session.getDvrSessionInfo();
										if (dvrInfo != null)
										{
											dvrPlaylistRequest = dvrInfo.getPlaylistRequest();
											playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(session);
										}
									}
								}
								// get request and alignment from dvr store manager
								else if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									if (doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, session))
									{
										HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
										IHTTPStreamerCupertinoIndex index = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, ttreq, null);
										List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
										List<Long> streamBitrates = new ArrayList<Long>();
										if (index != null)
										{
											List<Long> streamNamesRawBitrates = index.getStreamBitrates();
											List<String> streamNamesRawNames = index.getStreamNames();
											for (int i = 0; i < streamNamesRawNames.size(); i++)
											{
												String dvrName = streamNamesRawNames.get(i);
												long partBitrate = streamNamesRawBitrates.get(i);

												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, true);
												if (dvrStreamManager == null)
												{
													if (isRepeater)
														info.isReady = true;
													else
														WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.getChars("", 4 + 29), JSON.getChars("", 788 / 127), info.requestUrl, dvrName));
													continue;
												}

												String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

												if (dvrStreamStore != null && dvrStreamStore.isLoaded())
												{
													streamStores.add(dvrStreamStore);
													streamBitrates.add(Long.valueOf(partBitrate));
												}
												else
												{
													if (isRepeater)
														info.isReady = true;
													else
														WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.getChars("", 698 / 127), Base64.lastIndexOf(57 + 36, ""), info.requestUrl, dvrName, dvrVersion));
												}
											}

											if (!streamStores.isEmpty())
											{
												// get request
												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, streamStores, info.queryParams);

												// get alignment
												if (playlistAlignment == null)
												{
													playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, streamBitrates, streamStores);
												}
											}
										}
									}
								}
								else
								{
									IDvrStreamStore dvrStreamStore = null;
									String dvrName = streamNameParts.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, true);
									if (dvrStreamManager == null)
									{
										if (isRepeater)
											info.isReady = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(30 + 78, ""), Base64.lastIndexOf(501 / 162, ""), info.requestUrl, dvrName));
										break done;
									}

									String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
									dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

									if (dvrStreamStore != null && dvrStreamStore.isLoaded())
									{
										// set request
										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStore, info.queryParams);
									}
									else
									{
										if (isRepeater)
											info.isReady = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(-9 - 32, ""), Base64.lastIndexOf(89 + 21, ""), info.requestUrl, dvrName, dvrVersion));
										break done;
									}
								}

								// check if stream ready
								if (info.isReady)
								{
									break done;
								}
							}

							// set the stream name
							if (isNewSession)
							{
								session.setStreamExt(streamNameParts.streamExt);
								session.setStreamName(streamNameParts.resolvedName);
							}

							// set the request and alignment
							if (isDvr && (session != null && (isNewSession || session.getDvrSessionInfo() == null)))
							{
								String alignmentId = null;
								if (playlistAlignment != null)
									alignmentId = playlistAlignment.getId();

								session.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrAlias, null, dvrPlaylistRequest, alignmentId));
							}

							String queryStr = HTTPUtils.assembleQueryStr(filterQueryParameters(info.appInstance, info.appContext.filterQueryStr(info.queryParams)));

							// Add this session to the TCP session
							if (session != null)
								session.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);

							// check if the steam exists on repeater
							if (isDvr && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								// start dvr repeat
								if (isRepeater)
									startDvrRepeat(info.appContext, streamNameParts.repeaterName);

								IDvrStreamStore dvrStreamStore = null;
								String dvrName = streamNameParts.resolvedName;

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, false);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
										info.isReady = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.getChars("", 155 / 40), JSON.getChars("", 112 - 95), info.requestUrl, dvrName));
									break done;
								}

								String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
								dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
										info.isReady = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(19 * 39, ""), JSON.getChars("", -16 - -4), info.requestUrl, dvrName, dvrVersion));
									break done;
								}

							}
							// check if the live steam is active
							else if (isLive && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
								// start live stream repeat
								if (isRepeater)
									startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

								if (mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false) == null)
								{
									if (isRepeater)
										info.isReady = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(53 * 5, "") + info.requestUrl + Base64.lastIndexOf(9 * 33, "") + streamNameParts.resolvedName);
									break done;
								}
							}

							boolean isSessionActive = false;
							boolean isSessionValidated = false;

							if (session != null)
							{
								HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, JSON.getChars("", 53 * 29), session, req.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
								isSessionValidated = sessionValid.isValidated;
								isSessionActive = sessionValid.isActive;
							}

							if (isSessionValidated == false)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 491 / 131) + info.requestUrl + Base64.lastIndexOf(923 / 194, ""));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, info.appContext);
								info.isValid = true;
							}
							else if (isSessionActive == false)
							{
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, info.appContext);
								info.isValid = true;
							}
							else
							{
								if (session.getAndClearNotifyCreate())
									notifySessionCreate(session, info.appInstance);

								notifyStreamerRequest((HTTPStreamerSessionCupertino) session, info.appInstance, requestContext);

								long playStart = session == null ? 0 : session.getPlayStart();
								long playDuration = session == null ? -1 : session.getPlayDuration();
								long playSeek = session == null ? 0 : session.getPlaySeek();
								String ngrp = session == null ? null : session.getVODTranscodeNGRP();

								if (info.ngrpStr != null)
									ngrp = info.ngrpStr;
								if (info.playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(info.playStartStr);
									}
									catch (Exception ex)
									{
									}
								}

								if (info.playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(info.playDurationStr);
									}
									catch (Exception ex)
									{
									}
								}

								if (info.playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(info.playSeekStr);
									}
									catch (Exception ex)
									{
									}
								}

								if (session.isAcceptSession() == false)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 109 + 109) + info.requestUrl + JSON.getChars("", 550 / 109) + session.getSessionId() + "");
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, info.appContext);
									info.isValid = true;
								}
								else if (session.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(73 - 44, "") + info.requestUrl + Base64.lastIndexOf(-31 - 20, "") + session.getSessionId() + Base64.lastIndexOf(29 * 15, "") + session.getRedirectSessionURL());
									session.doSessionRedirect(resp);
									info.isValid = true;
								}
								else if (!session.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(48 + 45, "") + info.requestUrl + JSON.getChars("", -54 - 12) + session.getSessionId() + JSON.getChars("", 357 / 54) + streamDomainStr + Base64.lastIndexOf(45 - -63, "") + session.validStreamDomainToString());
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, info.appContext);
									info.isValid = true;
								}
								else
								{
									String playlist = "";
									boolean useModifier = false;
									boolean isEmptyPlaylist = false;
									boolean useGzip = false;
									int gzipThreshold = 4000;
									IHTTPStreamerCupertinoIndex index = null;

									if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (!doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, session))
											break done;

										HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
										index = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);

										if (index == null)
											break done;

										if (session != null)
										{
											session.addStreamDomainStrs(index.getStreamNamesRaw());

											if (isRepeater && !isDvr)
												session.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
											else if (isDvr && isRepeater)
												session.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
										}
									}

									if (info.bitrate <= 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										String configQueryStr = session.getUserQueryStr();
										if (configQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += configQueryStr;
										}

										if (index == null)
											break done;

										playlist = index.getPlaylistStr(info.rendition);

										useModifier = true;
									}
									else if (isMasterPlaylist)
									{
										String configQueryStr = session.getUserQueryStr();
										if (configQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += configQueryStr;
										}

										boolean autoCreate = info.appContext.isAutoCreateMultibitratePlaylist();
										boolean useCalculatedVideoBitrate = info.appContext.isUseCalculatedVideoBitrate();
										boolean useCalculatedAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
										boolean calcBitrates = info.appContext.isCalculatePlaylistBitrates();
										boolean calcCodec = info.appContext.isCalculateCodecs();
										boolean calcResolution = info.appContext.isCalculateResolution();

										boolean isRelativePlaylistPlaylists = info.appContext.isRelativePlaylistPlaylists();

										boolean isSetPlaylistNameToStreamName = info.appContext.isSetPlaylistNameToStreamName();
										boolean addKeyFrameOnlyPlaylist = (isLive || isDvr) ? false : info.appContext.isCreateKeyFrameOnlyPlaylist();
										int extXVersion = info.appContext.getExtXVersion();
										int codecStringFormatId = info.appContext.getCodecStringFormatId();
										info.appContext.isFloatingPointDurations();
										int bitrate = info.appContext.getDefaultVideoBitrate();
										int calculatedAudioBitrateValue = info.appContext.getDefaultAudioBitrate();
										int calculatedVideoBitrateValue = info.appContext.getDefaultVideoBitrate();
										int calculatedKeyFrameBitrateValue = 0;
										int dvrAudioBitrate = calculatedAudioBitrateValue;
										int dvrBitrate = bitrate;
										String chunklistName = Base64.lastIndexOf(55 + 37, "").replace("", info.appContext.getChunklistName());
										int maxCalulatedAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
										int maxCalulatedVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();
										int calculatedBitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();
										int sourceProgramId = info.appContext.getPlaylistProgramId();
										String closedCaptionsValue = info.appContext.getClosedCaptionValue();

										String resolutionModifier = "";
										String codecModifier = "";
										String audioCodecModifier = "";
										String videoCodecModifier = "";
										String subtitlesModifier = "";
										String closedCaptionsModifier = "";

										if (closedCaptionsValue != null)
										{
											String captionsValue = closedCaptionsValue;
											if (!captionsValue.toLowerCase(Locale.ENGLISH).equals(JSON.getChars("", 70 + 98)))
												captionsValue = "" + captionsValue + "";

											closedCaptionsModifier = JSON.getChars("", 85 + 3) + captionsValue;
										}

										ITimedTextProviderWebVTT webvttCaptionProvider = null;
										ITimedTextProviderCEA608 cea608CaptionProvider = null;
										List<String> captionLanguages = null;

										// check for transcoded playlist
										TranscoderVODSession transcoderVODSession = session.getTranscoderVODSession();
										if (transcoderVODSession != null)
										{
											if (((HTTPStreamerSessionCupertino) session).getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp) != null)
											{
												Object lock = transcoderVODSession.getLock();
												StringBuffer sb = new StringBuffer();
												sb.append(JSON.getChars("", 762 / 232));

												if (extXVersion > 0)
													sb.append(JSON.getChars("", -23 - 23).replace("", extXVersion + "") + "\n");

												synchronized (lock)
												{
													List<String> order = session.getTranscoderVODIndexDestinationsOrder();
													Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> trancoderVODIndexDestinationsMap = session.getTranscoderVODIndexDestinationsMap();
													for (String key : order)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex transcoderVODDestinationIndex = trancoderVODIndexDestinationsMap.get(key);
														if (transcoderVODDestinationIndex == null)
															continue;

														String codecStr = transcoderVODDestinationIndex.codecStr;
														String resolutionStr = transcoderVODDestinationIndex.resolutionStr;

														if (codecStr.length() > 0)
															codecStr = JSON.getChars("", 55 * 41) + codecStr + "";
														if (resolutionStr.length() > 0)
															resolutionStr = JSON.getChars("", 92 - 57) + resolutionStr;

														String s = "";

														if (sourceProgramId >= 0)
														{
															s = Base64.lastIndexOf(35 - 4, "") + sourceProgramId + "";
														}

														sb.append(Base64.lastIndexOf(31 * 19, "") + s + Base64.lastIndexOf(23 * 43, "") + key + codecStr + resolutionStr + "\n");

														String indexItem;
														if (!isRelativePlaylistPlaylists)
															indexItem = Base64.lastIndexOf(80 + 70, "");
														else
															indexItem = Base64.lastIndexOf(646 / 116, "");
														indexItem = indexItem.replace(Base64.lastIndexOf(16 + 44, ""), chunklistName + JSON.getChars("", 5 + 117)).replace(Base64.lastIndexOf(-19 - 28, ""), Base64.lastIndexOf(43 * 55, "") + key);

														String keyFrameOnlyModifier = "";
														if (transcoderVODDestinationIndex.addAudioOnlyParam)
															keyFrameOnlyModifier = JSON.getChars("", 57 * 21);
														else if (transcoderVODDestinationIndex.addVideoOnlyParam)
															keyFrameOnlyModifier = JSON.getChars("", 60 - 45);
														else if (transcoderVODDestinationIndex.addKeyFrameOnlyParam)
															keyFrameOnlyModifier = JSON.getChars("", 57 - 61);

														indexItem = indexItem.replace(JSON.getChars("", -12 - 55), keyFrameOnlyModifier).replace(Base64.lastIndexOf(-65 - 35, ""), "").replace(Base64.lastIndexOf(1 - 36, ""), "");

														sb.append(indexItem + "\n");
													}
												}

												playlist = sb.toString();

												// define the modifier
												useModifier = true;
											}
										}
										else
										{
											LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;

											boolean isAudioOnly = false;
											boolean isVideoOnly = false;
											boolean isAudioVideo = true;

											IHTTPStreamerCupertinoIndex index1 = null;

											if (autoCreate || calcBitrates)
											{
												if (isDvr)
												{
													if (isRepeater)
														startDvrRepeat(info.appContext, streamNameParts.repeaterName);

													String dvrName = streamNameParts.resolvedName;

													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, true);
													if (dvrStreamManager == null)
													{
														if (isRepeater)
															info.isReady = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(6 + 110, ""), JSON.getChars("", 2 + 49), info.requestUrl, dvrName));
													}
													else
													{
														String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

														if (dvrStreamStore != null && dvrStreamStore.isLoaded())
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															DvrPlaylistRequest conformPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

															isAudioOnly = info.appContext.isAutoCreateMultibitratePlaylist();
															if (!dvrStreamStore.hasVideo())
																isAudioOnly = false;

															// sample types: 8 audio, 9 video
															String audioCodecInfoText = null;
															if (dvrStreamStore.hasAudio())
															{
																DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(conformPlaylistRequest.getPlaylistStart());
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																{
																	audioCodecInfoText = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry) codecEntry).getAudioCodec());
																}

																dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, conformPlaylistRequest.getPlaylistStart());
																dvrBitrate = dvrAudioBitrate;
															}

															String videoCodecInfoText = null;
															String resolutionInfoText = null;
															if (dvrStreamStore.hasVideo())
															{
																DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo codecInfoVideo = ((DvrManifestCodecEntry) codecEntry).getVideoCodec();
																	videoCodecInfoText = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId, false);
																	resolutionInfoText = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfoVideo);
																}

																dvrBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, conformPlaylistRequest.getPlaylistStart());
															}

															String codecInfoText;
															if (videoCodecInfoText != null && audioCodecInfoText != null)
																codecInfoText = videoCodecInfoText + "" + audioCodecInfoText;
															else if (videoCodecInfoText != null)
																codecInfoText = videoCodecInfoText;
															else if (audioCodecInfoText != null)
																codecInfoText = audioCodecInfoText;
															else
																codecInfoText = null;

															if (audioCodecInfoText != null)
																audioCodecModifier = Base64.lastIndexOf(23 * 41, "") + audioCodecInfoText + "";
															if (videoCodecInfoText != null)
																videoCodecModifier = Base64.lastIndexOf(1645 / 251, "") + videoCodecInfoText + "";

															String resolutionStr = resolutionInfoText;

															if (codecInfoText != null)
																codecModifier = JSON.getChars("", 529 / 158) + codecInfoText + "";
															if (resolutionStr != null)
																resolutionModifier = Base64.lastIndexOf(61 - -34, "") + resolutionStr;
														}
														else
														{
															if (isRepeater)
																info.isReady = true;
															else
																WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(99 + 42, ""), JSON.getChars("", 91 + 101), info.requestUrl, dvrName, dvrVersion));
														}
													}
												}
												else if (isLive)
												{
													MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
													if (isRepeater)
														startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

													ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);

													if (streamPacketizer == null)
													{
														if (isRepeater)
															info.isReady = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 29 + 91) + info.requestUrl + Base64.lastIndexOf(45 * 11, "") + streamNameParts.resolvedName);
													}
													else
													{
														liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino) streamPacketizer;

														ILiveTimedTextProvider liveCaptionProvider = liveStreamPacketizerCupertino.getCaptionProvider();
														if (liveCaptionProvider != null)
														{
															if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
															{
																if (liveCaptionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
																{
																	webvttCaptionProvider = (ITimedTextProviderWebVTT) liveCaptionProvider;
																	captionLanguages = liveCaptionProvider.getExpectedLanguages();
																}
															}
															else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608())
															{
																if (liveCaptionProvider.supportsInterface(ITimedTextProviderCEA608.class))
																{
																	cea608CaptionProvider = (ITimedTextProviderCEA608) liveCaptionProvider;
																	captionLanguages = liveCaptionProvider.getExpectedLanguages();
																}
															}
														}

														// is audio only
														isAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();

														// is video only
														isVideoOnly = liveStreamPacketizerCupertino.isVideoOnlyRendition();

														// is audio video
														isAudioVideo = liveStreamPacketizerCupertino.isAudioVideoRendition();

														// build the codec string
														if (isAudioVideo)
														{
															String codecStr = liveStreamPacketizerCupertino.getCodecsStr(codecStringFormatId);
															if (codecStr != null)
																codecModifier = JSON.getChars("", 13 * 17) + codecStr + "";
														}
														else
														{
															String audioCodecStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatId);
															String videoCodecStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatId);

															if (audioCodecStr != null && videoCodecStr != null)
															{
																codecModifier = Base64.lastIndexOf(121 + 38, "") + videoCodecStr + "" + audioCodecStr + "";
															}
															else if (audioCodecStr != null)
															{
																codecModifier = Base64.lastIndexOf(43 * 19, "") + audioCodecStr + "";
															}
															else if (videoCodecStr != null)
															{
																codecModifier = JSON.getChars("", 102 + 95) + videoCodecStr + "";
															}
														}

														// split codec modifier
														String audioCodecStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatId);
														if (audioCodecStr != null)
															audioCodecModifier = Base64.lastIndexOf(-11 - 63, "") + audioCodecStr + "";

														String videoCodecStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatId);
														if (videoCodecStr != null)
															videoCodecModifier = Base64.lastIndexOf(479 / 96, "") + videoCodecStr + "";

														String resolutionStr = liveStreamPacketizerCupertino.getResolutionStr();
														if (resolutionStr != null)
															resolutionModifier = Base64.lastIndexOf(15 - 31, "") + resolutionStr;
													}
												}
												else
												{
													boolean isFile = doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, session);

													if (isFile)
													{
														HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
														index1 = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);

														if (index1 != null)
														{
															webvttCaptionProvider = index1.getWebVTTCaptionProvider();
															if (webvttCaptionProvider != null && extXVersion >= 3)
															{
																TimedTextRepresentation ttr = webvttCaptionProvider.getTimedTextRepresentation();
																if (ttr != null)
																	captionLanguages = ttr.getLanguageKeys();
															}

															cea608CaptionProvider = index1.getCEA608CaptionProvider();
															if (cea608CaptionProvider != null)
															{
																TimedTextRepresentation ttr = cea608CaptionProvider.getTimedTextRepresentation();
																if (ttr != null)
																	captionLanguages = ttr.getLanguageKeys();
															}

															isAudioOnly = index1.getAudioBitrate() > 0 && index1.getVideoBitrate() > 0;

															// build the codec string
															String codecStr = index1.getCodecsStr(codecStringFormatId);
															if (codecStr != null)
																codecModifier = JSON.getChars("", 57 * 19) + codecStr + "";

															// split codec modifier
															String audioCodecStr = index1.getCodecsAudioStr(codecStringFormatId);
															if (audioCodecStr != null)
																audioCodecModifier = Base64.lastIndexOf(470 / 127, "") + audioCodecStr + "";

															String videoCodecStr = index1.getCodecsVideoStr(codecStringFormatId);
															if (videoCodecStr != null)
																videoCodecModifier = JSON.getChars("", 97 + 33) + videoCodecStr + "";

															String resolutionStr = index1.getResolutionStr();
															if (resolutionStr != null)
																resolutionModifier = Base64.lastIndexOf(342 / 93, "") + resolutionStr;

															calculatedKeyFrameBitrateValue = index1.getKeyFrameOnlyBitrate();

															if (index1.getVideoBitrate() <= 0 || calculatedKeyFrameBitrateValue <= 0)
																addKeyFrameOnlyPlaylist = false;
														}
													}
													if (!isFile)
													{
														break done;
													}
												}
											}

											// check if stream ready
											if (info.isReady)
											{
												break done;
											}

											if (useCalculatedVideoBitrate)
											{
												long calcVideoBitrate = 0;

												if (liveStreamPacketizerCupertino != null)
													calcVideoBitrate = liveStreamPacketizerCupertino.getCalculatedBitrate();
												else if (isDvr)
													calcVideoBitrate = dvrBitrate;
												else if (index1 != null)
													calcVideoBitrate = index1.getAudioBitrate() + index1.getVideoBitrate() + index1.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());

												if (calcVideoBitrate > 0)
													calcVideoBitrate = calcVideoBitrate * calculatedBitrateAdjustmentFactor / 100L;

												if (calcVideoBitrate > 0)
												{
													bitrate = (int) calcVideoBitrate;

													if (maxCalulatedVideoBitrate > 0 && bitrate > maxCalulatedVideoBitrate)
														bitrate = maxCalulatedVideoBitrate;
												}
											}

											if (useCalculatedAudioBitrate)
											{
												long calcAudioBitrate = 0;

												if (liveStreamPacketizerCupertino != null)
													calcAudioBitrate = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
												else if (isDvr)
													calcAudioBitrate = dvrAudioBitrate;
												else if (index1 != null)
													calcAudioBitrate = index1.getAudioBitrate() + index1.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());

												if (calcAudioBitrate > 0)
													calcAudioBitrate = calcAudioBitrate * calculatedBitrateAdjustmentFactor / 100L;

												if (calcAudioBitrate > 0)
												{
													calculatedAudioBitrateValue = (int) calcAudioBitrate;

													if (maxCalulatedAudioBitrate > 0 && calculatedAudioBitrateValue > maxCalulatedAudioBitrate)
														calculatedAudioBitrateValue = maxCalulatedAudioBitrate;
												}
											}

											if (useCalculatedVideoBitrate)
											{
												long calcVideoBitrate = 0;

												if (liveStreamPacketizerCupertino != null)
													calcVideoBitrate = liveStreamPacketizerCupertino.getCalculatedVideoBitrate();

												if (calcVideoBitrate > 0)
												{
													calculatedVideoBitrateValue = (int) calcVideoBitrate;

													if (maxCalulatedVideoBitrate > 0 && calculatedVideoBitrateValue > maxCalulatedVideoBitrate)
														calculatedVideoBitrateValue = maxCalulatedVideoBitrate;
												}
											}

											if (!calcCodec)
											{
												codecModifier = "";
												audioCodecModifier = "";
												videoCodecModifier = "";
											}

											if (!calcResolution)
												resolutionModifier = "";

											StringBuffer sb = new StringBuffer();
											sb.append(JSON.getChars("", 112 + 92));

											if (extXVersion > 0)
												sb.append(Base64.lastIndexOf(31 * 35, "").replace("", extXVersion + "") + "\n");

											if (playSeek > 0 && !isDvr && !isLive)
											{
												String playSeekStr = playSeek / 1000.0 + "";
												sb.append(JSON.getChars("", 57 * 3) + playSeekStr + JSON.getChars("", 671 / 185) + (info.appContext.isPreciseStartValue() ? Base64.lastIndexOf(34 - 1, "") : JSON.getChars("", 73 + 53)) + "\n");
											}

											// create the subtitle group
											if (webvttCaptionProvider != null && captionLanguages != null && extXVersion >= 3)
											{
												boolean foundCaptionsForTimedRange = true;

												if (isLive)
												{
													LiveStreamPacketizerCupertino lspc = (LiveStreamPacketizerCupertino) info.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
													foundCaptionsForTimedRange = lspc.hasCaptionChunks();
												}

												if (foundCaptionsForTimedRange && captionLanguages.isEmpty() == false)
												{
													String groupId = info.appContext.getSubtitleGroupName();
													boolean first = true;
													boolean isDefault = false;
													for (String language : captionLanguages)
													{
														String playlistFilename = Base64.lastIndexOf(55 * 41, "").replace("", new StringBuilder().append(info.appContext.getSubtitleListName()).append("").append("").append(language).toString()) + Base64.lastIndexOf(612 / 105, "");
														String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(language);
														sb.append(String.format(Base64.lastIndexOf(150 / 50, ""), groupId, languageName, isDefault ? JSON.getChars("", 76 + 40) : Base64.lastIndexOf(1032 / 247, ""), first ? JSON.getChars("", 50 - 47) : JSON.getChars("", 377 / 89), playlistFilename, language) + "\n");
													}

													subtitlesModifier = Base64.lastIndexOf(-48 - -17, "") + groupId + "";
												}
											}
											// create the closed caption group
											else if (cea608CaptionProvider != null)
											{
												String name = JSON.getChars("", 30 - 54);
												boolean first = true;
												if (!captionLanguages.isEmpty())
												{
													String language = captionLanguages.get(0);
													String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(language);
													String twoLetterLanguage = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(language);
													if (twoLetterLanguage != null)
														language = twoLetterLanguage;
													sb.append(String.format(JSON.getChars("", 111 + 32), name, languageName, first ? JSON.getChars("", 499 / 77) : JSON.getChars("", 90 + 37), language) + "\n");
												}
											}

											// build alternate group streaming rendition
											String videoPlaylistFilename;
											if (!isRelativePlaylistPlaylists)
												videoPlaylistFilename = JSON.getChars("", 82 - 70);
											else
												videoPlaylistFilename = Base64.lastIndexOf(5 * 47, "");
											videoPlaylistFilename = videoPlaylistFilename.replace(Base64.lastIndexOf(13 * 25, ""), chunklistName + Base64.lastIndexOf(57 - -40, "")).replace(JSON.getChars("", 161 / 51), "").replace(Base64.lastIndexOf(20 - 5, ""), "");

											String audioPlaylistFilename = "";
											if (isAudioOnly)
											{
												String audioPlaylistTemplate;
												if (!isRelativePlaylistPlaylists)
													audioPlaylistTemplate = JSON.getChars("", 256 / 77);
												else
													audioPlaylistTemplate = Base64.lastIndexOf(27 * 53, "");
												audioPlaylistFilename = audioPlaylistTemplate.replace(Base64.lastIndexOf(8 - 50, ""), chunklistName + Base64.lastIndexOf(-29 - 45, "")).replace(JSON.getChars("", 115 - 109), "").replace(Base64.lastIndexOf(290 / 58, ""), "").replace(Base64.lastIndexOf(51 * 63, ""), "");
											}

											String keyFrameOnlyPlaylistFilename = "";
											if (addKeyFrameOnlyPlaylist)
											{
												String keyFrameOnlyPlaylistTemplate;
												if (!isRelativePlaylistPlaylists)
													keyFrameOnlyPlaylistTemplate = Base64.lastIndexOf(220 / 32, "");
												else
													keyFrameOnlyPlaylistTemplate = JSON.getChars("", 59 * 55);
												keyFrameOnlyPlaylistFilename = keyFrameOnlyPlaylistTemplate.replace(JSON.getChars("", 86 - 14), chunklistName + JSON.getChars("", 21 * 17)).replace(Base64.lastIndexOf(728 / 142, ""), "").replace(Base64.lastIndexOf(-38 - 56, ""), "").replace(JSON.getChars("", -37 - -47), "");
											}

											String isAudioOnlyValue = "";
											String isAudioNotOnlyValue = "";

											if (isSetPlaylistNameToStreamName)
											{
												String playlistName = JSON.getChars("", 5 - 32) + info.streamName + "";
											}

											String streamInf = JSON.getChars("", 37 - -16) + bitrate;

											boolean addAudioOnly = autoCreate && isAudioOnly && !info.rendition.isAudioOnly();
											boolean addKeyFrameOnly = addKeyFrameOnlyPlaylist && calculatedKeyFrameBitrateValue > 0;

											if (!isAudioVideo)
											{
												if (isAudioOnly && isVideoOnly)
												{
													sb.append(new StringBuilder().append(Base64.lastIndexOf(36 - 1, "")).append(info.streamName).append(Base64.lastIndexOf(108 - 47, "")).append(JSON.getChars("", 293 / 73)).append("").append(Base64.lastIndexOf(25 * 39, "")).append(audioPlaylistFilename).append("").append("\n").toString());

													isAudioOnlyValue = JSON.getChars("", 1445 / 224);
													isAudioNotOnlyValue = Base64.lastIndexOf(1498 / 240, "");
													streamInf = Base64.lastIndexOf(547 / 118, "") + (calculatedAudioBitrateValue + calculatedVideoBitrateValue);

													videoPlaylistFilename = videoPlaylistFilename.replace(Base64.lastIndexOf(63 - -39, ""), "");
												}
												else if (isAudioOnly && !isVideoOnly)
												{
													streamInf = Base64.lastIndexOf(157 / 42, "") + calculatedAudioBitrateValue;
													videoPlaylistFilename = videoPlaylistFilename.replace(JSON.getChars("", 33 + 16), "");
													codecModifier = audioCodecModifier;

													addAudioOnly = false;
													addKeyFrameOnly = false;
												}
												else if (!isAudioOnly && isVideoOnly)
												{
													streamInf = JSON.getChars("", 39 * 23) + calculatedVideoBitrateValue;
													videoPlaylistFilename = videoPlaylistFilename.replace(Base64.lastIndexOf(566 / 145, ""), "");
													codecModifier = videoCodecModifier;
												}
											}

											String sourceProgramString = "";
											if (sourceProgramId >= 0)
												sourceProgramString = JSON.getChars("", -38 - 26) + sourceProgramId + "";

											sb.append(Base64.lastIndexOf(-21 - -33, "") + sourceProgramString + streamInf + codecModifier + resolutionModifier + closedCaptionsModifier + subtitlesModifier + isAudioOnlyValue + "\n");
											sb.append(videoPlaylistFilename + "\n");

											if (addKeyFrameOnly)
											{
												sb.append(new StringBuilder().append(JSON.getChars("", 55 * 21)).append(sourceProgramString).append(JSON.getChars("", 90 + 98)).append(calculatedKeyFrameBitrateValue).append(videoCodecModifier).append(subtitlesModifier).append(Base64.lastIndexOf(27 + 24, "")).append(keyFrameOnlyPlaylistFilename).append("").append("\n").toString());
											}

											if (addAudioOnly)
											{
												sb.append(Base64.lastIndexOf(95 - 73, "") + sourceProgramString + Base64.lastIndexOf(77 + 101, "") + calculatedAudioBitrateValue + audioCodecModifier + closedCaptionsModifier + subtitlesModifier + isAudioNotOnlyValue + "\n");
												sb.append(audioPlaylistFilename + "\n");
											}

											playlist = sb.toString();

											useModifier = true;
										}
									}
									else
									{
										HTTPStreamerStreamNameParts playNameParts = streamNameParts;
										String streamName = info.streamName;

										if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex index1 = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);
											if (index1 != null)
											{
												String bitrateStr = index1.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
												if (bitrateStr != null)
												{
													streamName = bitrateStr;
													playNameParts = resolveStreamName(session, info.appInstance, isRepeater, streamName);
												}
											}
										}

										// repeat the streams as required
										if (isDvr)
										{
											if (isRepeater)
												startDvrRepeat(info.appContext, playNameParts.repeaterName);

											IDvrStreamStore dvrStreamStore = null;
											String dvrName = playNameParts.resolvedName;

											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, true);
											if (dvrStreamManager == null)
											{
												if (isRepeater)
													info.isReady = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.getChars("", 87 + 98), JSON.getChars("", 47 * 55), info.requestUrl, dvrName));
												break done;
											}

											String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
											dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

											if (dvrStreamStore != null && dvrStreamStore.isLoaded())
											{
												if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
												{
													info.isReady = true;
													break done;
												}

												boolean isMultibitrate = playlistAlignment != null && playlistAlignment.size() > 1;
												boolean isAudioOnly = info.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
												byte[] playlistBytes = null;
												if (isMultibitrate)
													playlistBytes = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, playlistAlignment);
												else
													playlistBytes = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, playlistAlignment);

												if (ArrayUtils.isEmpty(playlistBytes))
												{
													info.isReady = true;
													break done;
												}

												String dvrPlaylist = new String(playlistBytes);

												if (queryStr.length() == 0)
													playlist = dvrPlaylist.replace(Base64.lastIndexOf(15 - 6, ""), queryStr).replace(JSON.getChars("", 36 + 103), queryStr);
												else
													playlist = dvrPlaylist.replace(JSON.getChars("", -1 - -61), queryStr);

												DvrPlayerAdapterContextCupertino adapterContext = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
												useGzip = adapterContext.useGzip;
												gzipThreshold = adapterContext.gzipThreshold;
											}
											else
											{
												if (isRepeater)
													info.isReady = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(57 - -48, ""), JSON.getChars("", 541 / 128), info.requestUrl, dvrName, dvrVersion));
												break done;
											}
										}
										else if (isLive)
										{
											MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
											if (isRepeater)
												startLiveStreamRepeat(info.appContext, playNameParts.repeaterName);

											ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(playNameParts.resolvedName, liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												if (isRepeater)
													info.isReady = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(35 + 35, "") + info.requestUrl + JSON.getChars("", -57 - 48) + playNameParts.resolvedName);
												break done;
											}
											switch (info.rendition.getRendition())
											{
												case 1:
													playlist = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistAudioStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyAudioPlaylist();
													break;
												case 2:
													playlist = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistVideoStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyVideoPlaylist();
													break;
												case 3:
													playlist = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyPlaylist();
													break;
												default:
													WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 79 + 16) + info.requestUrl + Base64.lastIndexOf(-49 - -14, "") + info.rendition.toString());
													break;
											}

											if (isEmptyPlaylist)
											{
												info.isReady = true;
												break done;
											}
										}
										else
										{
											if (!doesFileExist(info.appContext, streamName, playNameParts.streamExt, playNameParts.resolvedName, session))
												break done;

											HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex index1 = cupertinoSession.getIndex(info.appContext, session, streamName, playNameParts.streamExt, playNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);

											if (index1 == null)
												break done;

											playlist = index1.getPlaylistStr(info.rendition);
										}

										useModifier = true;
									}

									if (playlist != null && playlist.length() > 0)
									{
										String urlPrefix = "";

										if (!isHttpOriginOn)
										{
											String prefix = Base64.lastIndexOf(65 + 118, "");

											if (httpSessionId == null)
												urlPrefix = prefix + session.getSessionId();
											else
												urlPrefix = prefix + httpSessionId;

											playlist = playlist.replace(Base64.lastIndexOf(49 * 57, ""), JSON.getChars("", 801 / 218) + session.getSessionId());
										}
										else
										{
											playlist = playlist.replace(Base64.lastIndexOf(-31 - -47, ""), "");
										}

										playlist = playlist.replace(JSON.getChars("", 598 / 111), urlPrefix);

										if (useModifier)
										{
											playlist = playlist.replace(JSON.getChars("", 111 + 7), HTTPStreamerUtils.urlEncode(info.playlistHostPrefix)).replace(Base64.lastIndexOf(31 * 43, ""), HTTPStreamerUtils.urlEncode(info.appName)).replace(Base64.lastIndexOf(-66 - -61, ""), HTTPStreamerUtils.urlEncode(info.appInstanceName)).replace(JSON.getChars("", 886 / 127), HTTPStreamerUtils.urlEncode(info.streamName)).replace(JSON.getChars("", -7 - 23), info.bitrate > 0 ? Base64.lastIndexOf(22 - 20, "") + info.bitrate : "").replace(Base64.lastIndexOf(880 / 200, ""), info.playStartStr != null ? Base64.lastIndexOf(309 / 92, "") + info.playStartStr : "").replace(Base64.lastIndexOf(57 - 25, ""), info.playDurationStr != null ? JSON.getChars("", 5 * 31) + info.playDurationStr : "").replace(JSON.getChars("", 51 * 17), info.playSeekStr != null ? Base64.lastIndexOf(8 + 107, "") + info.playSeekStr : "").replace(Base64.lastIndexOf(360 / 60, ""), isDvr ? Base64.lastIndexOf(203 / 33, "") : "");

											String rep = "";
											if (info.rendition.isAudioOnly())
												rep = JSON.getChars("", 27 * 27);
											else if (info.rendition.isVideoOnly())
												rep = Base64.lastIndexOf(49 - 39, "");
											else if (info.rendition.isKeyFrameOnly())
												rep = Base64.lastIndexOf(23 * 59, "");
											playlist = playlist.replace(JSON.getChars("", 562 / 182), rep);

											playlist = playlist.replace(Base64.lastIndexOf(49 * 59, ""), info.ngrpStr != null ? JSON.getChars("", 115 - 106) + info.ngrpStr : "");

											if (info.titleStr != null)
											{
												try
												{
													String b64title = Base64.encodeBytes(info.titleStr.getBytes(Base64.lastIndexOf(27 + 119, "")), 8).replace("", "").replace("", "");
													playlist = playlist.replace(JSON.getChars("", 1227 / 188), Base64.lastIndexOf(235 / 43, "") + b64title);
												}
												catch (Exception e)
												{
													playlist = playlist.replace(JSON.getChars("", 25 - 33), "");
												}
											}
											else
											{
												playlist = playlist.replace(JSON.getChars("", 52 + 73), "");
											}

											if (info.languageStr != null)
											{
												playlist = playlist.replace(JSON.getChars("", 31 * 3), Base64.lastIndexOf(9 - 42, "") + info.languageStr);
											}
											else
											{
												playlist = playlist.replace(Base64.lastIndexOf(9 * 41, ""), "");
											}

											String securityToken = ModuleCoreSecurity.getTokenBase64(info.appInstance, req);
											playlist = playlist.replace(Base64.lastIndexOf(950 / 237, ""), securityToken != null ? Base64.lastIndexOf(-66 - -63, "") + securityToken : "");

											if (queryStr.length() == 0)
												playlist = playlist.replace(Base64.lastIndexOf(46 + 100, ""), queryStr).replace(JSON.getChars("", 31 - -38), queryStr);
											else
												playlist = playlist.replace(Base64.lastIndexOf(587 / 132, ""), queryStr);
										}

										if (session != null)
											session.addUserHTTPHeaders(resp);

										boolean acceptsGzip = acceptsGzipEncoding(req);

										if (useGzip && playlist.length() > gzipThreshold)
											useGzip = true;
										else
											useGzip = false;

										if (acceptsGzip && useGzip)
										{
											resp.setHeader(JSON.getChars("", 554 / 170), "");
										}

										resp.setHeader(JSON.getChars("", 62 + 30), playlistMimeType);
										resp.setHeader(JSON.getChars("", 101 - 18), info.appContext.getCacheControlPlaylist());
										resp.setHeader(Base64.lastIndexOf(-13 - 2, ""), getHTTPDate());

										byte[] playlistBytes = playlist.getBytes();

										if (playlistBytes != null)
										{
											if (acceptsGzip && useGzip)
											{
												playlistBytes = ZipUtils.toGzip(playlistBytes);
												resp.setHeader(JSON.getChars("", 779 / 135), "");
											}

											setResponseBody(playlistBytes, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
											// If this isn't a HEAD request and we have a playlist
											// to send
											if (req.isHeadRequest() != true && (playlistBytes != null && session != null))
											{
												session.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length + resp.getHeaderSize(), 1);
											}
										}

										info.isValid = true;
									}
									else if (isRepeater)
									{
										info.isReady = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 13 * 23), e);
			}
		}

		// If this isn't a valid request
		if (info.isValid != true)
		{
			// Check and see if we are flagged as being ready, if so, then put this request in a pending state
			if (info.isReady)
			{
				// queue the message
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			// return an error in this case because it isn't valid and we aren't ready
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}
}
