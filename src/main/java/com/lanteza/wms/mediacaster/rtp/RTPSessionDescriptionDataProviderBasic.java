/*
 * Builds the session description data for an RTP media caster from a stream alias, then watches
 * the chosen source for changes. getSessionDescriptionData resolves the alias, which may be a JSON
 * object carrying a URI and settings, and takes one of four routes: composing description text
 * from a URI's host, port and query; connecting an rtspWorker and polling it for description data;
 * fetching the text over HTTP; or reading a file under the application's stream storage path. The
 * HTTP and file routes record a checksum or file stamp under lock. doIdle later compares against
 * these and calls forceReset on the caster when the source changed. sessionStop closes the worker
 * and clears the watch state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * 基本资料提供者<br/>
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider {
	/**
	 * Upper bound in bytes (25600, i.e. 25 KiB) passed to every HTTP fetch of description text,
	 * both the first fetch and the background recheck.
	 */
	public static final long MAXSDPFILESIZE = 25600L;

	/**
	 * Default millisecond limits used until init or the per-call provider context supplies others;
	 * the session limit bounds how long the description polling loop waits.
	 */
	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;
	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;

	/**
	 * Background task that fetches the HTTP description again and compares its CRC32 with a stored
	 * checksum. It reports back only through httpChanged and httpCheckRunning, under the outer
	 * lock, and doIdle reads them on its next pass.
	 */
	class SDPHTTPCheck implements Runnable {
		private String url = null;
		/**
		 * Reference checksum handed over when doIdle submitted the task; reassigning httpChecksum
		 * later does not change what this run compares against.
		 */
		private Checksum checksum = null;

		public SDPHTTPCheck(String url, Checksum checksum) {
			this.url = url;
			this.checksum = checksum;
		}

		@Override
		public void run() {
			boolean changeDetected = false;

			byte[] dataBytes = null;
			try {
				// A null result or any exception leaves changeDetected false, so a failed or
				// unreachable fetch is never reported as a change.
				dataBytes = HTTPUtils.HTTPRequestToByteArray(url, JSON.getChars("", -1 - -22), null, null, null, MAXSDPFILESIZE);
				if (dataBytes != null) {
					Checksum newChecksum = new CRC32();
					newChecksum.update(dataBytes, 0, dataBytes.length);

					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.getChars("", 390 / 73) + url + Base64.lastIndexOf(232 / 42, "") + newChecksum.getValue() + "" + checksum.getValue());
					// Only a differing CRC32 value counts as a change; identical content fetched
					// again leaves the flag untouched.
					if (newChecksum.getValue() != checksum.getValue()) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.getChars("", 403 / 92) + url + Base64.lastIndexOf(41 * 17, "") + newChecksum.getValue() + "" + checksum.getValue());
						changeDetected = true;
					}
				} else {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(-39 - 34, "") + url + JSON.getChars("", -24 - 12));
				}
			} catch (Exception e) {
			}

			// The lock guards both flags against doIdle; httpCheckRunning is cleared on every exit
			// path, including failures.
			synchronized (lock) {
				if (changeDetected)
					httpChanged = true;
				httpCheckRunning = false;
			}
		}
	}

	/**
	 * Current worker for the negotiated route; replaced, closed and read only while holding lock,
	 * and null when that route is not in use.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;

	/**
	 * Monitor guarding the worker and all file and HTTP watch fields, shared by the request
	 * thread, doIdle, the session callbacks and the background check.
	 */
	private Object lock = new Object();

	// 以毫秒为单位的rtsp会话超时
	private int rtspSessionTimeout = DEFAULT_RTSPSESSIONTIMEOUT;

	// 以毫秒为单位的rtsp连接超时
	private int rtspConnectionTimeout = DEFAULT_RTSPCONNECTIONTIMEOUT;

	// 单位 ms
	private int fileCacheTimeout = 0;
	/**
	 * Milliseconds between background HTTP rechecks; 0 turns HTTP rechecking off, just as
	 * fileCacheTimeout at 0 turns file rechecking off in doIdle.
	 */
	private int httpCheckInterval = 0;

	/**
	 * Time of the first fetch or of the last submitted recheck; -1 while no HTTP source is
	 * watched.
	 */
	private long lastHttpCheckTime = -1L;

	/**
	 * Set only after a successful first fetch; doIdle watches the HTTP source only while this is
	 * non-null.
	 */
	private String httpSourceUrl = null;
	private Checksum httpChecksum = null;
	/**
	 * httpCheckRunning blocks doIdle from submitting a check while it is true; httpChanged is set
	 * by the task and consumed by doIdle.
	 */
	private boolean httpCheckRunning = false;
	private boolean httpChanged = false;

	/**
	 * Path, modified time, length and check time recorded after a successful file read; doIdle
	 * compares the file's current modified time and length against these.
	 */
	private String fileSourcePath = null;
	private long fileCheckTime = -1L;
	private long fileLastModified = -1L;
	private long fileLength = -1L;

	private MediaCaster mediaCaster = null;

	/**
	 * 初始化<br/>
	 * 
	 * @param mediaCaster mediacaster实例
	 */
	@Override
	public void init(MediaCaster mediaCaster) {
		// Keeps the caster so every later call can load its properties into fresh stream and
		// provider contexts.
		this.mediaCaster = mediaCaster;

		// Each lookup takes the current field as its default, so the constants above stay in force
		// when a property gives no value.
		rtspSessionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(43 * 33, ""), rtspSessionTimeout);
		rtspConnectionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(22 - 17, ""), rtspConnectionTimeout);

		// Each of these two settings is read from two keys in turn; the first result is the
		// default of the second lookup, so the second key decides whenever it yields a value.
		fileCacheTimeout = mediaCaster.getProperties().getPropertyInt(JSON.getChars("", 126 + 62), fileCacheTimeout);
		fileCacheTimeout = mediaCaster.getProperties().getPropertyInt(JSON.getChars("", 581 / 105), fileCacheTimeout);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.getChars("", 13 * 61), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.getChars("", 29 * 43), httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.getChars("", 3 * 5) + rtspSessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.getChars("", 755 / 222) + rtspConnectionTimeout);
	}

	/**
	 * 获取会话描述数据<br/>
	 * 
	 * @param appInstance 应用实例
	 * @param streamName 流名称
	 * @param quiet 安静模式（是否显示警告日志）
	 * @param sessionHandler 会话处理句柄
	 * @param mediaCaster mediacaster实例
	 * @return 会话描述数据
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int quiet, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster) {
		boolean isJSON = false;
		JSON json = null;
		byte[] dataBytes = null;

		// A fresh result and fresh contexts are built on every call; caster properties are loaded
		// first and JSON settings from the alias after, so JSON values override them.
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();

		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();

		String sessionDescriptionString = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;

		if (this.mediaCaster != null) {
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
			rtpProviderContext.loadSettings(this.mediaCaster.getProperties());
		}

		sessionDescriptionData.setRTPStreamContext(rtpStreamContext);
		sessionDescriptionData.setRTPProviderContext(rtpProviderContext);

		// The cast requires appInstance to be an ApplicationInstance.
		String originalAlias = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName, mediaCaster);

		if (originalAlias != null && originalAlias.length() > 0) {
			String trimmedAlias = originalAlias.trim();
			if (trimmedAlias.startsWith("")) {
				// The alias is tried as JSON; if it yields a URI, that URI becomes the alias and
				// the JSON settings are applied below. A parse failure is logged and nulls the
				// alias, so no route runs and the description stays null.
				try {
					json = new JSON(originalAlias);
					String jsonAlias = RTPStreamContext.getURI(json);
					if (jsonAlias != null) {
						originalAlias = jsonAlias;
						isJSON = true;
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.getChars("", 11 * 41) + e.toString() + " " + originalAlias, e);
					originalAlias = null;
				}
			}
		}

		if (isJSON) {
			rtpStreamContext.loadSettings(json);
			rtpProviderContext.loadSettings(json);
		}

		// These assign the instance fields, so values taken from one call's context remain the
		// defaults for later calls.
		rtspSessionTimeout = rtpProviderContext.rtspSessionTimeout.get(rtspSessionTimeout);
		rtspConnectionTimeout = rtpProviderContext.rtspConnectionTimeout.get(rtspConnectionTimeout);

		if (originalAlias != null) {
			// First route: the description is composed locally from the URI, and the result is
			// flagged single-port.
			if (originalAlias.indexOf(Base64.lastIndexOf(55 + 42, "")) >= 0) {
				singlePort = true;

				if (quiet == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(861 / 215, "") + appInstance.getContextStr() + JSON.getChars("", 821 / 150) + originalAlias);

				String serverAddress = null;
				String query = null;
				int port = -1;
				URI uri;
				try {
					// A malformed URI is logged and leaves serverAddress null, which sends control
					// to the warning branch below.
					uri = new URI(originalAlias);
					if (uri != null) {
						serverAddress = uri.getHost();
						port = uri.getPort();
						query = uri.getQuery();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(55 * 43, ""), e);
				}

				if (serverAddress != null) {
					String sdp = "";
					// A clock-seeded random number is written twice into one line of the composed
					// text, giving each composition its own value.
					Random idRand = new Random(System.currentTimeMillis());
					int id = idRand.nextInt();
					sdp += Base64.lastIndexOf(71 + 31, "");
					sdp += JSON.getChars("", -118) + id + " " + id + Base64.lastIndexOf(141 / 38, "");
					sdp += JSON.getChars("", 95);
					sdp += Base64.lastIndexOf(27 * 15, "");
					sdp += Base64.lastIndexOf(642 / 121, "");
					// Host and port come straight from the URI; a URI without a port makes getPort
					// return -1, and that value is written.
					sdp += JSON.getChars("", -1 - -29) + serverAddress + "\n";
					sdp += Base64.lastIndexOf(822 / 190, "") + port + Base64.lastIndexOf(1314 / 230, "");
					sdp += JSON.getChars("", 629);
					sdp += Base64.lastIndexOf(523 / 161, "");
					sessionDescriptionString = sdp;

					String audioPID = null;
					String videoPID = null;
					String progPID = null;
					String language = null;
					int audioBitrate = -1;
					int videoBitrate = -1;

					// Query keys are matched ignoring case; a bitrate that is missing or fails to
					// parse stays at -1 and is skipped later.
					if (query != null) {
						String[] params = query.split(JSON.getChars("", 537 / 153));
						for (int i = 0; i < params.length; ++i) {
							String paramString = params[i].trim();
							if (paramString.length() > 0) {
								String key = paramString;
								String value = null;
								int pos = paramString.indexOf("");
								if (pos < 0) {
									value = null;
								} else {
									key = paramString.substring(0, pos).trim();
									value = paramString.substring(pos + 1).trim();
								}

								if (key.equalsIgnoreCase(Base64.lastIndexOf(29 - -15, "")))
									audioPID = value;
								else if (key.equalsIgnoreCase(Base64.lastIndexOf(125 + 38, "")))
									videoPID = value;
								else if (key.equalsIgnoreCase(JSON.getChars("", 25 * 51)))
									progPID = value;
								else if (key.equalsIgnoreCase(Base64.lastIndexOf(1126 / 193, "")))
									language = value;
								else if (key.equalsIgnoreCase(JSON.getChars("", 9 - -1))) {
									try {
										audioBitrate = Integer.parseInt(value);
									} catch (Exception e) {
									}
								} else if (key.equalsIgnoreCase(Base64.lastIndexOf(13 * 37, ""))) {
									try {
										videoBitrate = Integer.parseInt(value);
									} catch (Exception e) {
									}
								}
							}
						}
					}

					RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = sessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					// With JSON, its depacketizer filters win: any PID filter other than -1, or a
					// non-null language, replaces the query value, and each bitrate falls back to
					// its query value when JSON gives none. Without JSON, the query values are
					// pushed into the depacketizer context instead.
					if (isJSON) {
						dePacketizerMPEGTSContext.loadSettings(json);

						if (((Integer) (dePacketizerMPEGTSContext.audioPIDFilter.get(Integer.valueOf(-1)))).intValue() != -1)
							audioPID = dePacketizerMPEGTSContext.audioPIDFilter.get(-1).toString();
						if (((Integer) (dePacketizerMPEGTSContext.videoPIDFilter.get(Integer.valueOf(-1)))).intValue() != -1)
							videoPID = dePacketizerMPEGTSContext.videoPIDFilter.get(-1).toString();
						if (((Integer) (dePacketizerMPEGTSContext.programIDFilter.get(Integer.valueOf(-1)))).intValue() != -1)
							progPID = dePacketizerMPEGTSContext.programIDFilter.get(-1).toString();
						if (dePacketizerMPEGTSContext.audioLanguageFilter.get(null) != null)
							language = (String) dePacketizerMPEGTSContext.audioLanguageFilter.get(null);

						audioBitrate = dePacketizerMPEGTSContext.audioBitrate.get(audioBitrate);
						videoBitrate = dePacketizerMPEGTSContext.videoBitrate.get(videoBitrate);

						rtspSessionTimeout = rtpProviderContext.rtspSessionTimeout.get(rtspSessionTimeout);
						rtspConnectionTimeout = rtpProviderContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
					} else {
						if (audioPID != null)
							dePacketizerMPEGTSContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPID));
						if (videoPID != null)
							dePacketizerMPEGTSContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPID));
						if (progPID != null)
							dePacketizerMPEGTSContext.programIDFilter.set(MediaCasterStreamContext.getInt(progPID));
						if (language != null)
							dePacketizerMPEGTSContext.audioLanguageFilter.set(language);
						// Bitrates are applied only when positive, so a -1 from a missing or bad
						// value leaves the context as it was.
						if (audioBitrate > 0)
							dePacketizerMPEGTSContext.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							dePacketizerMPEGTSContext.videoBitrate.set(videoBitrate);
					}

					// Each value found by either source is appended as its own newline-terminated
					// line after the composed header.
					if (audioPID != null)
						sessionDescriptionString += Base64.lastIndexOf(63 * 23, "") + audioPID + "\n";
					if (videoPID != null)
						sessionDescriptionString += Base64.lastIndexOf(373 / 77, "") + videoPID + "\n";
					if (progPID != null)
						sessionDescriptionString += JSON.getChars("", 28 - -29) + progPID + "\n";
					if (language != null)
						sessionDescriptionString += Base64.lastIndexOf(18 + 59, "") + language + "\n";
					if (audioBitrate > 0)
						sessionDescriptionString += JSON.getChars("", 36 - 61) + audioBitrate + "\n";
					if (videoBitrate > 0)
						sessionDescriptionString += Base64.lastIndexOf(71 + 118, "") + videoBitrate + "\n";
				} else {
					if (quiet == 0) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf(115 + 81, "") + originalAlias);
					}
				}
			} else if (originalAlias.indexOf(JSON.getChars("", 823 / 188)) >= 0) {
				// Second route: a worker negotiates the session, so the result is flagged
				// portsNegotiated.
				portsNegotiated = true;
				String rtspURL = originalAlias;

				boolean rc2;
				// Any earlier worker is closed before the new one is created and connected, all
				// under lock, so doIdle and the session callbacks never see a half-replaced
				// worker.
				synchronized (lock) {
					if (rtspWorker != null)
						rtspWorker.close();

					rtspWorker = null;

					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, sessionDescriptionData.getRTPProviderContext());
					rc2 = rtspWorker.doConnect(rtspURL, rtspConnectionTimeout);
				}

				String sessionDescriptionData2 = null;
				if (rc2) {
					// Polls every 250 ms until the worker has description data or
					// rtspSessionTimeout elapses; with the 8000 ms default that is about 32 polls.
					// An interrupted sleep ends the wait early and leaves the description null.
					long startTime = System.currentTimeMillis();
					while (true) {
						synchronized (lock) {
							sessionDescriptionData2 = rtspWorker.getSDPData();
						}

						if (sessionDescriptionData2 != null) {
							sessionDescriptionString = sessionDescriptionData2;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(25 * 43, "") + appInstance.getContextStr() + JSON.getChars("", -37 - -63));
							break;
						}

						long now = System.currentTimeMillis();
						if (now - startTime > rtspSessionTimeout) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.getChars("", 33 * 63));
							break;
						}
						try {
							Thread.sleep(250L);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.getChars("", 107), e);
							break;
						}
					}
				} else {
					// A failed connect drops the worker, so doIdle and sessionStart have nothing
					// to act on.
					if (quiet == 0) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.getChars("", 1323) + originalAlias);
					}

					synchronized (lock) {
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			} else if (originalAlias.indexOf(Base64.lastIndexOf(95 + 8, "")) >= 0) {
				// Third route: the text is fetched once, capped at MAXSDPFILESIZE bytes.
				String httpURL = originalAlias;
				if (quiet == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(436 / 68, "") + appInstance.getContextStr() + JSON.getChars("", 156) + originalAlias);

				dataBytes = HTTPUtils.HTTPRequestToByteArray(httpURL, JSON.getChars("", 649), null, null, null, MAXSDPFILESIZE);

				// httpSourceUrl is reset first so a failed fetch ends any earlier watch; on
				// success the bytes' CRC32 and the fetch time become the baseline for
				// SDPHTTPCheck.
				synchronized (lock) {
					httpSourceUrl = null;
					if (dataBytes != null) {
						httpSourceUrl = originalAlias;
						httpChecksum = new CRC32();
						httpChecksum.update(dataBytes, 0, dataBytes.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}

				}

				if (dataBytes != null) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.getChars("", 188) + dataBytes.length);
				} else {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.getChars("", 27 * 57));
				}
			} else {
				// Fourth route: the alias is used as a path appended to the application's stream
				// storage path.
				BufferedInputStream bis = null;
				String streamFile = appInstance.getStreamStoragePath() + "" + originalAlias;

				if (quiet == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.getChars("", 1176 / 240) + appInstance.getContextStr() + Base64.lastIndexOf(34 - 22, "") + streamFile.replace("", ""));

				File file = new File(streamFile);
				if (file.exists()) {
					int sdpSize = (int) file.length();
					// Files larger than 2097152 bytes (2 MiB) are refused with a warning.
					if (sdpSize <= 2097152) {
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							// Reads in 4096-byte chunks until read returns 0 or -1; a 5000-byte
							// file takes reads of 4096 and 904 bytes.
							int readSize = 4096;
							byte[] data = new byte[readSize];
							bis = new BufferedInputStream(new FileInputStream(file));
							while (true) {
								int count = bis.read(data, 0, readSize);
								if (count <= 0) {
									break;
								}
								dos.write(data, 0, count);
							}
							dataBytes = baos.toByteArray();
							// The file stamp is recorded only after a complete read, so doIdle
							// watches only files that loaded.
							synchronized (lock) {
								fileSourcePath = streamFile;
								fileLastModified = file.lastModified();
								fileLength = file.length();
								fileCheckTime = System.currentTimeMillis();
							}

						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(122 + 112, "") + streamFile + Base64.lastIndexOf(43 * 21, "") + e.toString());
						}

						// Closing sits in its own try, so the stream is also closed after a read
						// failure.
						try {
							if (bis != null)
								bis.close();
							bis = null;
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(-67, "") + streamFile + JSON.getChars("", 64) + e.toString());
						}
					} else {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf(1415 / 247, "") + streamFile + Base64.lastIndexOf(9 * 11, "") + sdpSize);
					}
				} else {
					if (quiet == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.getChars("", 585) + streamFile.replace("", ""));
				}
			}
		}

		// Bytes from the HTTP or file route are decoded with the platform default charset and
		// replace any text set earlier; the first two routes leave dataBytes null, so their text
		// is kept.
		if (dataBytes != null) {
			try {
				sessionDescriptionString = new String(dataBytes);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.getChars("", -55 - 48) + originalAlias + Base64.lastIndexOf(772 / 209, "") + e.toString());
			}
		}

		// The filter hook runs on every result, including a null description.
		sessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sessionDescriptionString));

		sessionDescriptionData.setPortsNegotiated(portsNegotiated);
		sessionDescriptionData.setSinglePort(singlePort);

		return sessionDescriptionData;
	}

	/**
	 * Checks the watched file or HTTP source; when a change is found it ends that watch, forces a
	 * caster reset and returns true.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster) {
		boolean changeDetected = false;

		long now = System.currentTimeMillis();
		synchronized (lock) {
			// The file is rechecked only after fileCacheTimeout ms; with 5000 ms and a check at
			// 10000, the next runs once now exceeds 15000. A vanished file, or a changed modified
			// time or length, counts as a change and ends the watch.
			if (fileSourcePath != null && fileCacheTimeout > 0 && now - fileCheckTime > fileCacheTimeout) {
				try {
					File file = new File(fileSourcePath);
					if (file.exists()) {
						long newFileLastModified = file.lastModified();
						long newFileLength = file.length();

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.lastIndexOf(-8, "") + file.getAbsolutePath() + JSON.getChars("", 1195 / 208) + fileLastModified + "" + newFileLastModified + Base64.lastIndexOf(750 / 161, "") + fileLength + "" + newFileLength);

						if (fileLastModified != newFileLastModified || fileLength != newFileLength) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(94 + 115, "") + file.getAbsolutePath() + Base64.lastIndexOf(23 * 53, "") + fileLastModified + "" + newFileLastModified + JSON.getChars("", 133 / 32) + fileLength + "" + newFileLength);

							fileSourcePath = null;
							changeDetected = true;
						}
					} else {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(591 / 179, "") + file.getAbsolutePath() + Base64.lastIndexOf(6 + 104, ""));
						fileSourcePath = null;
						changeDetected = true;
					}
				} catch (Exception e) {
				}

				// fileCheckTime advances even when probing threw, so a failing probe also waits a
				// full interval.
				fileCheckTime = now;
			}

			// A change reported by the background task ends the watch; otherwise a new check goes
			// to the vhost thread pool once httpCheckInterval has passed and none is running.
			if (httpSourceUrl != null) {
				if (httpChanged) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.getChars("", 59 * 17) + httpSourceUrl + Base64.lastIndexOf(541 / 92, ""));
					httpSourceUrl = null;
					changeDetected = true;
				} else {
					if (httpCheckInterval > 0) {
						if ((now - lastHttpCheckTime) > httpCheckInterval && !httpCheckRunning) {
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl, httpChecksum));
							lastHttpCheckTime = now;
						}
					}
				}
			}

			// The worker's idle step is skipped on a pass that found a change.
			if (!changeDetected && rtspWorker != null)
				rtspWorker.doIdle();
		}

		// forceReset is called after the lock has been released.
		if (changeDetected)
			mediaCaster.forceReset();

		return changeDetected;
	}

	/**
	 * Returns its input unchanged; subclasses can override it to rewrite the description text
	 * before it is stored.
	 */
	protected String filterSessionDescriptionData(String sessionDescriptionData) {
		return sessionDescriptionData;
	}

	/**
	 * Logs each request message passed in, only when debug logging is enabled.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest msg) {
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.lastIndexOf(53 * 55, "") + msg.toString());
	}

	@Override
	public void sessionStart(RTPSession session) {
		// Forwards the session to the current worker, if there is one, under lock.
		synchronized (lock) {
			if (rtspWorker != null)
				rtspWorker.sessionStart(session);
		}
	}

	@Override
	public void sessionStop(RTPSession session) {
		// Closes the worker and resets the file stamp, HTTP URL, check time, checksum and change
		// flag, so doIdle watches nothing until a new description is fetched.
		synchronized (lock) {
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;

			fileSourcePath = null;
			fileCheckTime = -1L;
			fileLastModified = -1L;
			fileLength = -1L;

			httpSourceUrl = null;
			lastHttpCheckTime = -1L;
			httpChecksum = null;
			httpChanged = false;
		}
	}

	public MediaCaster getMediaCaster() {
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
	}
}
