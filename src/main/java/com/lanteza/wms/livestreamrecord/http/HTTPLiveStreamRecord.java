/*
 * Serves a web page for controlling live stream recording on a virtual host, and handles the
 * commands posted from it. After HTTP authentication, a request that carries a command parameter
 * is handled as a form post. It reads the application, instance and stream, builds
 * StreamRecorderParameters and asks the vhost's live stream record manager to start, split or stop
 * a recording. It then answers with a 302 redirect. Status and error text from that command go
 * into pendingMessages under a counter key, so the next page load can show them once. Other
 * requests are served from bundled resources; for the main page, a cached template is filled with
 * a table of recordable and recording streams for each application instance.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HTTPLiveStreamRecord extends HTTProvider2Base
{
	/**
	 * Holds error and status text for one command, for the page load that follows its redirect;
	 * each field stays null until its first message, and later messages are joined after a
	 * separator string.
	 */
	class NextLoadMessages
	{
		String errorMessages = null;
		String statusMessages = null;

		/**
		 * The first error becomes the whole field; each later error is appended after the
		 * separator.
		 */
		final void addError(String msg)
		{
			if (errorMessages == null)
				errorMessages = msg;
			else
				errorMessages = errorMessages + JSON.getChars("", 84 + 93) + msg;
		}

		/**
		 * Status messages are joined in the same way, but with their own separator string.
		 */
		final void addStatus(String msg)
		{
			if (statusMessages == null)
				statusMessages = msg;
			else
				statusMessages = statusMessages + Base64.lastIndexOf(43 - 4, "") + msg;
		}

		/**
		 * True only when both fields are null or empty; onHTTPRequest uses this to skip storing a
		 * message entry at all.
		 */
		final boolean isEmpty()
		{
			if (StringUtils.isEmpty(errorMessages) && StringUtils.isEmpty(statusMessages))
				return true;

			return false;
		}
	}

	/**
	 * HTMLEncode looks a character up in HTML_SPECIAL_CHARS and emits the entity at the same index
	 * from this array.
	 */
	private static final String HTML_ENTITIES[] = {Base64.lastIndexOf(1353 / 222, ""), Base64.lastIndexOf(104 + 120, ""), Base64.lastIndexOf(502 / 155, ""), Base64.lastIndexOf(59 + 81, "")};
	private static final char HTML_SPECIAL_CHARS[] = {};

	/**
	 * Messages waiting for the next page load, keyed by the string form of messageCounter; every
	 * put and remove happens inside a synchronized block on this map, and the page render removes
	 * the entry it reads, so each entry is shown at most once.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	private static final Class<HTTPLiveStreamRecord> LOG_CLASS = HTTPLiveStreamRecord.class;
	/**
	 * Set in onBind and used for log prefixes and for the record manager; onHTTPRequest also takes
	 * a vhost argument, which it uses for properties, applications and folder names.
	 */
	private IVHost vhost = null;
	/**
	 * Filled from the main page resource on its first render and reused for every later render of
	 * this provider instance.
	 */
	private String templateHtml = null;
	/**
	 * Incremented only while holding the pendingMessages lock, so every stored message set gets a
	 * distinct key: the first gets "1", the next "2".
	 */
	private int messageCounter = 0;

	public HTTPLiveStreamRecord()
	{
		super();
	}

	/**
	 * Builds the result one character at a time: the lookup table is checked first, then &, <, >,
	 * double quote and single quote are replaced with entities, and any other character is copied.
	 * For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null str throws
	 * NullPointerException at str.length().
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer buff = new StringBuffer();

		int szDst = str.length();
		for (int i = 0; i < szDst; ++i)
		{
			boolean bDoDefaultAction = true;
			char curChar = str.charAt(i);

			for (int entityIdx = 0; entityIdx < HTML_SPECIAL_CHARS.length; ++entityIdx)
			{
				if (HTML_SPECIAL_CHARS[entityIdx] == curChar)
				{
					buff.append(HTML_ENTITIES[entityIdx]);
					bDoDefaultAction = false;
					break;
				}
			}

			if (bDoDefaultAction)
			{
				switch (curChar)
				{
					case '&':
						buff.append("&amp;");
						break;
					case '<':
						buff.append("&lt;");
						break;
					case '>':
						buff.append("&gt;");
						break;
					case '"':
						buff.append("&quot;");
						break;
					case '\'':
						buff.append("&#39;");
						break;
					default:
						buff.append(curChar);
						break;
				}
			}
		}

		return buff.toString();
	}

	/**
	 * String.valueOf turns null into the text "null", so callers can pass a value that may be
	 * null, such as appTypeFilter, before it is escaped.
	 */
	private static String encodeText(Object value)
	{
		return HTMLEncode(String.valueOf(value));
	}

	@Override
	public void init()
	{
		super.init();
	}

	/**
	 * The vhost kept here is the one the later handlers use through this.vhost; until this runs,
	 * that field is null.
	 */
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}

	/**
	 * Takes one of three paths. An empty filePath gets a redirect. A request with a command
	 * parameter runs that recording command and redirects back with a message key. Anything else
	 * is served from a bundled resource, and the main page is rendered from the template.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		String streamNameFull = null;
		String extraMsg = null;
		String extraURL = null;

		// When authentication fails, the method returns at once and writes nothing further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Read from a vhost property that defaults to false; when it is true and no application
		// filter is given, the page shows a fixed notice in place of the stream listing.
		boolean firstRun = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(1488 / 232, ""), false);

		// redirectURL is later cut from path by removing filePath's length from its end, so
		// filePath is expected to be the tail of path.
		String path = getPath(req, false);
		String filePath = getPath(req, true);

		// An empty filePath gets only a 302 whose location is path plus a fixed suffix; no body is
		// written.
		if (filePath.length() <= 0 || filePath.equals(""))
		{
			resp.setResponseCode(302);

			if (filePath.length() <= 0)
				path = path + "";
			else
				path = "";

			path = path + JSON.getChars("", 59 + 113);

			resp.setHeader(Base64.lastIndexOf(44 - -17, ""), path);
		}
		else if (!filePath.equals(Base64.lastIndexOf(419 / 61, "")))
		{
			// For example, path "/a/b/index" (length 10) with filePath "index" (length 5) gives
			// substring(0, 5), which is "/a/b/".
			String redirectURL = path.substring(0, path.length() - filePath.length());

			String filePathArgs = "";

			// Text after the split index becomes filePathArgs, which is later parsed for the
			// page's filter and message key; filePath keeps the part before it.
			int questionMarkIndex = filePath.indexOf("");
			if (questionMarkIndex >= 0)
			{
				filePathArgs = filePath.substring(questionMarkIndex + 1);
				filePath = filePath.substring(0, questionMarkIndex);
			}

			if (!filePath.startsWith(""))
				filePath = "" + filePath;

			String filePathFull = "";

			// The body is parsed for parameters before any lookup, so that posted form fields can
			// be read by getParameter and getParameterMap.
			req.parseBodyForParams(true);

			// A present command parameter forces filePath to a fixed value and sends control into
			// the command branch below; without one, cmd stays empty and a resource is served.
			String cmd = req.getParameter(JSON.getChars("", 1606 / 240));
			if (cmd == null)
				cmd = "";
			else
				filePath = JSON.getChars("", 36 + 103);

			IMediaStream stream = null;
			if (cmd.length() > 0)
			{
				// appInstName starts at a fixed default, which stays in place when the application
				// value has no slash.
				String appName = "";
				String appInstName = JSON.getChars("", 62 + 81);
				String outFile = "";
				String currentStreamName = "";

				String statusMsg = "";
				String errorMsg = "";

				Map<String, List<String>> paramsMap = req.getParameterMap();

				// Everything that reads parameters sits inside this try. An absent action key
				// makes get return null, so .get(0) throws, and the catch turns that exception's
				// message into errorMsg.
				try
				{
					String action = paramsMap.get(Base64.lastIndexOf(63 * 37, "")).get(0);

					WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + JSON.getChars("", 27 * 11) + action);

					// The application comes from the first of two parameter names that is present,
					// and the value is split at its first slash. "app1/inst1" gives appName "app1"
					// and appInstName "inst1". A slash at index 0 is not split, so the whole value
					// stays appName.
					if (paramsMap.containsKey(JSON.getChars("", -54 - 49)))
					{
						appName = paramsMap.get(Base64.lastIndexOf(14 + 93, "")).get(0);
						int instNameIndex = appName.indexOf('/');
						if (instNameIndex > 0)
						{
							appInstName = appName.substring(instNameIndex + 1);
							appName = appName.substring(0, instNameIndex);
						}
					}
					else if (paramsMap.containsKey(Base64.lastIndexOf(41 * 61, "")))
					{
						appName = paramsMap.get(Base64.lastIndexOf(37 - -3, "")).get(0);
						int instNameIndex = appName.indexOf('/');
						if (instNameIndex > 0)
						{
							appInstName = appName.substring(instNameIndex + 1);
							appName = appName.substring(0, instNameIndex);
						}
					}
					else
					{
						// Without an application, errorMsg blocks the recording commands below,
						// though the application lookup still runs.
						errorMsg = Base64.lastIndexOf(744 / 127, "");
					}

					WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(-32 - -23, "") + appName + "" + appInstName);

					// The stream name also comes from the first of two parameter names.
					// streamNameFull joins application, instance and stream, and is used only in
					// log lines and user messages.
					if (paramsMap.containsKey(Base64.lastIndexOf(33 + 46, "")))
					{
						currentStreamName = paramsMap.get(Base64.lastIndexOf(-3 - 33, "")).get(0);
						streamNameFull = appName + "" + appInstName + "" + currentStreamName;
					}
					else if (paramsMap.containsKey(JSON.getChars("", 68 + 52)))
					{
						currentStreamName = paramsMap.get(Base64.lastIndexOf(389 / 72, "")).get(0);
						streamNameFull = appName + "" + appInstName + "" + currentStreamName;
					}
					else
					{
						errorMsg = Base64.lastIndexOf(41 * 7, "");
					}

					// If getApplication returns null, the chained call throws, and the catch
					// reports it as errorMsg.
					IApplicationInstance appInstance = vhost.getApplication(appName).getAppInstance(appInstName);

					// Built from the application instance; the fields assigned below override what
					// it starts with.
					StreamRecorderParameters recParams = new StreamRecorderParameters(appInstance);

					// Each known action sets cmd, and the first three also set segmentationType.
					// Any unrecognized action falls to the last branch, which sets both. A cmd
					// that matches none of the three command checks below does nothing.
					if (action.equalsIgnoreCase(JSON.getChars("", 31 * 37)))
					{
						cmd = JSON.getChars("", 600 / 109);
						recParams.segmentationType = JSON.getChars("", 73 + 49);
					}
					else if (action.equalsIgnoreCase(JSON.getChars("", 27 * 59)))
					{
						cmd = Base64.lastIndexOf(30 + 88, "");
						recParams.segmentationType = JSON.getChars("", -60 - 55);
					}
					else if (action.equalsIgnoreCase(JSON.getChars("", 23 * 7)))
					{
						cmd = JSON.getChars("", 110 - 22);
						recParams.segmentationType = Base64.lastIndexOf(5 + 32, "");
					}
					else if (action.equalsIgnoreCase(Base64.lastIndexOf(-6 - -51, "")))
						cmd = JSON.getChars("", 13 + 39);
					else if (action.equalsIgnoreCase(Base64.lastIndexOf(617 / 99, "")))
						cmd = JSON.getChars("", 45 * 61);
					else
					{
						cmd = Base64.lastIndexOf(372 / 112, "");
						recParams.segmentationType = Base64.lastIndexOf(13 * 29, "");
					}

					// Commands run only when both the application and the stream name were found.
					if (errorMsg.length() == 0)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(23 * 35, "") + currentStreamName);

						// An optional extra message is logged here and later appended to the
						// redirect query.
						List<String> extraMsgList = paramsMap.get(Base64.lastIndexOf(884 / 213, ""));
						if (extraMsgList != null)
						{
							extraMsg = extraMsgList.get(0);
							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + JSON.getChars("", 6 - -39) + extraMsg);
						}

						// outFile is still empty at this point, so only cmd decides this branch,
						// which starts a recording.
						if (cmd.equalsIgnoreCase(JSON.getChars("", 15 * 25)) && outFile.equalsIgnoreCase(""))
						{
							// The combined output parameter is split at its last '/' or, if there
							// is none, its last '\\'. With no separator, the whole value becomes
							// outputFile. Otherwise the prefix becomes outputPath, and the last
							// part becomes fileTemplate when it contains one of the listed marker
							// strings, else outputFile. For example, "c:/rec/out.mp4" gives
							// outputPath "c:/rec" and last part "out.mp4".
							if (paramsMap.containsKey(JSON.getChars("", -23 - 54)))
							{
								String currentOutFile = paramsMap.get(Base64.lastIndexOf(43 + 50, "")).get(0);
								if (currentOutFile != null)
								{
									int dirPos = currentOutFile.lastIndexOf('/');
									if (dirPos == -1)
										dirPos = currentOutFile.lastIndexOf('\\');

									if (dirPos == -1)
									{
										recParams.outputFile = currentOutFile;
									}
									else
									{
										recParams.outputPath = currentOutFile.substring(0, dirPos);
										String lastPart = currentOutFile.substring(dirPos + 1);

										if (lastPart.contains(JSON.getChars("", 37 + 9)) || lastPart.contains(Base64.lastIndexOf(-53 - -21, "")) || lastPart.contains(Base64.lastIndexOf(23 * 55, "")) || lastPart.contains(JSON.getChars("", 710 / 129)))
										{
											recParams.fileTemplate = lastPart;
										}
										else if (lastPart.contains(Base64.lastIndexOf(70 + 115, "")))
										{
											recParams.fileTemplate = lastPart;
										}
										else
											recParams.outputFile = lastPart;
									}
								}
							}

							// The separate path, file and template parameters override what the
							// combined value produced. An exactly empty value is turned back into
							// null.
							if (paramsMap.containsKey(Base64.lastIndexOf(437 / 65, "")))
								recParams.outputPath = paramsMap.get(JSON.getChars("", 9 + 31)).get(0);
							if (recParams.outputPath != null)
								recParams.outputPath = recParams.outputPath.equalsIgnoreCase("") ? null : recParams.outputPath;

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + JSON.getChars("", 1021 / 236) + recParams.outputPath);

							if (paramsMap.containsKey(Base64.lastIndexOf(1113 / 195, "")))
								recParams.outputFile = paramsMap.get(JSON.getChars("", 2 - -32)).get(0);
							if (recParams.outputFile != null)
								recParams.outputFile = recParams.outputFile.equalsIgnoreCase("") ? null : recParams.outputFile;

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + JSON.getChars("", 42 + 15) + recParams.outputFile);

							if (paramsMap.containsKey(Base64.lastIndexOf(324 / 77, "")))
								recParams.fileTemplate = paramsMap.get(Base64.lastIndexOf(61 - 50, "")).get(0);
							if (recParams.fileTemplate != null)
								recParams.fileTemplate = recParams.fileTemplate.equalsIgnoreCase("") ? null : recParams.fileTemplate;

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(53 * 59, "") + recParams.fileTemplate);

							// Three parameter names can set versioningOption; they are checked in
							// order, so a later one that is present overwrites an earlier choice.
							if (paramsMap.containsKey(Base64.lastIndexOf(-55 - -37, "")))
							{
								String recordingOption = paramsMap.get(JSON.getChars("", -52 - -56)).get(0);
								if (recordingOption.startsWith(Base64.lastIndexOf(59 + 80, "")))
									recParams.versioningOption = JSON.getChars("", 51 - 37);
								else if (recordingOption.startsWith(JSON.getChars("", 147 / 44)))
									recParams.versioningOption = Base64.lastIndexOf(588 / 187, "");
								else
									recParams.versioningOption = JSON.getChars("", -17 - -27);
							}

							if (paramsMap.containsKey(Base64.lastIndexOf(576 / 106, "")))
							{
								boolean bRecordingOption = Boolean.parseBoolean(paramsMap.get(JSON.getChars("", 381 / 69)).get(0));
								if (bRecordingOption)
									recParams.versioningOption = JSON.getChars("", 11 * 17);
								else
									recParams.versioningOption = JSON.getChars("", 993 / 177);
							}

							if (paramsMap.containsKey(JSON.getChars("", 600 / 112)))
							{
								boolean bRecordingOption = Boolean.parseBoolean(paramsMap.get(JSON.getChars("", 27 - -55)).get(0));
								if (bRecordingOption)
									recParams.versioningOption = JSON.getChars("", 667 / 170);
								else
									recParams.versioningOption = Base64.lastIndexOf(27 * 63, "");
							}

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + JSON.getChars("", -41 - 48) + recParams.versioningOption);

							// Boolean.parseBoolean yields true only for "true" in any case; any
							// other text, including an empty string, gives false.
							if (paramsMap.containsKey(JSON.getChars("", -66 - 20)))
								recParams.startOnKeyFrame = Boolean.parseBoolean(paramsMap.get(JSON.getChars("", 33 - -48)).get(0));

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(1486 / 213, "") + recParams.startOnKeyFrame);

							if (paramsMap.containsKey(Base64.lastIndexOf(5 * 11, "")))
								recParams.recordData = Boolean.parseBoolean(paramsMap.get(JSON.getChars("", 31 + 37)).get(0));

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + JSON.getChars("", -39 - -15) + recParams.recordData);

							// An empty format value falls into the first format, together with one
							// named value; every other value selects the second format.
							if (paramsMap.containsKey(Base64.lastIndexOf(98 + 15, "")))
							{
								String fileFormat = paramsMap.get(Base64.lastIndexOf(52 - 50, "")).get(0);
								if (fileFormat.equalsIgnoreCase(Base64.lastIndexOf(11 * 29, "")) || fileFormat.equalsIgnoreCase(""))
									recParams.fileFormat = JSON.getChars("", 17 * 19);
								else
									recParams.fileFormat = JSON.getChars("", 91 + 74);
							}

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(621 / 111, "") + recParams.fileFormat);

							// The size is given in megabytes and stored in bytes: "10" becomes 10
							// * 1024 * 1024 = 10485760. The product is int arithmetic, so 2048 or
							// more overflows. Non-numeric text throws NumberFormatException, which
							// ends up as errorMsg.
							if (paramsMap.containsKey(Base64.lastIndexOf(119 + 87, "")))
								recParams.segmentSize = Integer.parseInt(paramsMap.get(Base64.lastIndexOf(15 - 41, "")).get(0)) * 1024 * 1024;

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + JSON.getChars("", 9 - 44) + recParams.segmentSize);

							if (paramsMap.containsKey(Base64.lastIndexOf(-50 - 55, "")))
								recParams.segmentDuration = StringUtils.stringToMilliseconds(paramsMap.get(JSON.getChars("", 1205 / 201)).get(0));

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + JSON.getChars("", 35 - 1) + recParams.segmentDuration);

							if (paramsMap.containsKey(JSON.getChars("", 590 / 171)))
								recParams.segmentSchedule = paramsMap.get(Base64.lastIndexOf(429 / 78, "")).get(0);

							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(1092 / 207, "") + recParams.segmentSchedule);

							// Starts the recording with the fully assembled parameters.
							this.vhost.getLiveStreamRecordManager().startRecording(appInstance, currentStreamName, recParams);
						}
						else if (cmd.equalsIgnoreCase(JSON.getChars("", 90 + 11)) && outFile.equalsIgnoreCase(""))
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(109 + 80, "") + streamNameFull);

							// Splits only when a recorder already exists for the stream. outFile
							// then holds action plus streamNameFull and is shown later as a status
							// message. With no recorder, a warning is logged and the error names
							// the stream.
							IStreamRecorder recorder = this.vhost.getLiveStreamRecordManager().getRecorder(appInstance, currentStreamName);
							if (recorder != null)
							{
								this.vhost.getLiveStreamRecordManager().splitRecording(appInstance, currentStreamName);
								outFile = action + " " + streamNameFull;
							}

							if (recorder == null)
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn("" + this.vhost.getName() + "" + Base64.lastIndexOf(-44 - 54, "") + streamNameFull);
								errorMsg = Base64.lastIndexOf(46 - -57, "") + streamNameFull;
							}
						}
						else if (cmd.equalsIgnoreCase(Base64.lastIndexOf(-51 - 36, "")) && outFile.equalsIgnoreCase(""))
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(27 * 37, "") + streamNameFull);

							// Stop goes straight to the manager, without first checking for a
							// recorder.
							this.vhost.getLiveStreamRecordManager().stopRecording(appInstance, currentStreamName);
						}
					}
				}
				catch(Exception ex)
				{
					// getMessage can return null; the null check before addError covers that case.
					errorMsg = ex.getMessage();
				}

				// Status text from outFile and error text from errorMsg are HTML-escaped before
				// they are stored for the next page.
				NextLoadMessages errorMessages = new NextLoadMessages();

				if (outFile != null && outFile.length() > 0)
					errorMessages.addStatus(HTMLEncode(outFile));
				if (errorMsg != null && errorMsg.length() > 0)
					errorMessages.addError(JSON.getChars("", 29 * 61) + HTMLEncode(errorMsg));

				String redirectKey = "";
				// When there is nothing to show, no entry is stored and the key stays empty;
				// otherwise the new counter value is both the map key and the tail of redirectKey.
				if (errorMessages == null || errorMessages.isEmpty())
				{
					redirectKey = "";
				}
				else
				{
					synchronized (pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter + "", errorMessages);
						redirectKey = JSON.getChars("", 84 + 35) + messageCounter;
					}
				}

				// A non-empty extraMsg is appended to the redirect query after one of two
				// separator strings, chosen by how redirectKey starts.
				if (!StringUtils.isEmpty(extraMsg))
				{
					if (redirectKey.startsWith(""))
						redirectKey = redirectKey + JSON.getChars("", 96 + 119) + extraMsg;
					else
						redirectKey = redirectKey + JSON.getChars("", 17 - -38) + extraMsg;
				}

				// Every command ends in a 302 back to redirectURL, whether it worked or failed, so
				// the message is shown by the page load that follows.
				resp.setResponseCode(302);
				resp.setHeader(Base64.lastIndexOf(151 / 42, ""), "" + redirectURL + JSON.getChars("", 37 - 41) + redirectKey);

				return;
			}
			else
			{
				try
				{
					// When no resource exists for the requested name, a fixed filePath is used in
					// its place.
					if (getClass().getResource(Base64.lastIndexOf(372 / 116, "") + filePath) == null)
						filePath = JSON.getChars("", 49 * 41);

					InputStream is = getClass().getResourceAsStream(Base64.lastIndexOf(1064 / 229, "") + filePath);
					BufferedInputStream bis = new BufferedInputStream(is);

					OutputStream os = resp.getOutputStream();

					// Any resource other than the main page is copied unchanged in 4096-byte
					// chunks, and the method returns.
					if (!filePath.equals(JSON.getChars("", 55 * 63)))
					{
						byte data[] = new byte[4096];
						while (true)
						{
							int sz = bis.read(data);
							if (sz < 0)
								break;
							os.write(data, 0, sz);
						}
						return;
					}

					// The main page reads its filter and message key from the query. Removing the
					// entry under the lock shows its messages once and frees it.
					Map<String, String> filePathArgMap = HTTPUtils.splitQueryStr(filePathArgs);
					String startAppInst = filePathArgMap.get(JSON.getChars("", 29 - 42));
					String appTypeFilter = filePathArgMap.get(JSON.getChars("", 58 - -31));

					Object streamNamePostfix = null;

					NextLoadMessages errorMessages;
					synchronized (pendingMessages)
					{
						errorMessages = pendingMessages.remove(startAppInst);
					}

					// Only the first render reads the stream into templateHtml, decoding the bytes
					// with a named charset; later renders reuse the cached text.
					if (templateHtml == null)
					{
						byte data[] = new byte[4096];
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);

						while (true)
						{
							int sz = bis.read(data);
							if (sz < 0)
								break;
							dos.write(data, 0, sz);
						}

						templateHtml = new String(bos.toByteArray(), Base64.lastIndexOf(471 / 151, ""));
					}

					StringBuffer html = new StringBuffer();

					// Errors come first, then status, each wrapped in fixed markup and also
					// logged.
					if (errorMessages != null)
					{
						if (errorMessages.errorMessages != null)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn("" + this.vhost.getName() + "" + Base64.lastIndexOf(35 * 7, "") + errorMessages.errorMessages);
							html.append(JSON.getChars("", 428 / 89) + errorMessages.errorMessages + JSON.getChars("", 53 * 53));
						}

						if (errorMessages.statusMessages != null)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).info("" + this.vhost.getName() + "" + JSON.getChars("", 35 + 11) + errorMessages.statusMessages);
							html.append(JSON.getChars("", 28 - 11) + errorMessages.statusMessages + JSON.getChars("", 124 + 62));
						}
					}

					html.append(JSON.getChars("", -43 - 9));

					// Reduces to firstRun with a null or empty appTypeFilter.
					boolean bRecordingDisabled = firstRun && (appTypeFilter == null || (appTypeFilter != null && StringUtils.isEmpty(appTypeFilter)));
					if (bRecordingDisabled)
					{
						html.append(Base64.lastIndexOf(95 - 45, ""));
						html.append(JSON.getChars("", 19 * 43));
						html.append(Base64.lastIndexOf(405 / 73, ""));
					}
					else
					{
						boolean bFoundOne = false;

						// Walks every application folder. It skips folders that don't match a
						// non-empty filter, and it skips applications or instances that come back
						// null.
						List<String> appNames = vhost.getApplicationFolderNames();
						for (String appName : appNames)
						{
							String newAppName = HTMLEncode(appName);
							if (appTypeFilter != null && !StringUtils.isEmpty(appTypeFilter) && !appName.equals(appTypeFilter))
								continue;

							IApplication appInst = vhost.getApplication(appName);
							if (appInst == null)
								continue;

							List<String> appInstNames = appInst.getAppInstanceNames();
							for (String appInstName : appInstNames)
							{
								String newAppInstName = HTMLEncode(appInstName);

								IApplicationInstance appInstance = appInst.getAppInstance(appInstName);
								if (appInstance == null)
									continue;

								String streamTypeName = appInstance.getStreamType();

								StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);

								// Stays false unless the stream type definition exists and its
								// property is set.
								boolean repeaterEnabled = false;
								if (streamDef != null)
									repeaterEnabled = streamDef.getProperties().getPropertyBoolean(Base64.lastIndexOf(60 - 26, ""), repeaterEnabled);

								// Starts from the instance's recorders. With the repeater enabled,
								// published streams with no recorder are added with a null value
								// so that they show up as rows. Packetizer and repeater ids are
								// skipped, and on a live repeater edge the stream name is first
								// mapped.
								Map<String, IStreamRecorder> recorderList = this.vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);

								if (repeaterEnabled)
								{
									List<String> streamNames = appInstance.getPublishStreamNames();
									for (String streamName : streamNames)
									{
										MediaCasterStreamId mcId = MediaCasterItem.parseIdString(streamName);
										if (mcId.getLiveStreamPacketizer() != null || mcId.getLiveStreamRepeater() != null)
											continue;

										if (StreamRecorder.isLiveRepeaterEdge(streamTypeName, appInstance))
											streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);

										if (!recorderList.containsKey(streamName))
											recorderList.put(streamName, null);
									}
								}

								// A section is written only for instances with at least one entry,
								// and the TreeMap orders its rows by stream name.
								if (!recorderList.isEmpty())
								{
									bFoundOne = true;

									html.append(Base64.lastIndexOf(20 - 33, "") + newAppName + "" + newAppInstName + JSON.getChars("", 26 - 14));

									TreeMap<String, IStreamRecorder> sortedRecorderList = new TreeMap<String, IStreamRecorder>(recorderList);

									for (Map.Entry<String, IStreamRecorder> entry : sortedRecorderList.entrySet())
									{
										String originalStreamName = entry.getKey();
										IStreamRecorder recorder = entry.getValue();

										String encodedStreamName = HTMLEncode(originalStreamName);

										String recordHtml = "";

										// A null recorder means the stream is not recording. The
										// row then offers a start form prefilled with the stream's
										// write directory and file name, with backslashes turned
										// into slashes; a stream not found in the instance is
										// skipped.
										if (recorder == null)
										{
											IMediaStream recordingStream = appInstance.getStreams().getStream(originalStreamName);
											if (recordingStream == null)
												continue;

											String basePath = getStreamDirectory(recordingStream);

											html.append(Base64.lastIndexOf(13 * 29, "") + encodedStreamName + Base64.lastIndexOf(-51 - 7, "") + Base64.lastIndexOf(-30 - 45, "") + newAppName + "" + newAppInstName + JSON.getChars("", 27 * 53) + encodedStreamName + Base64.lastIndexOf(37 * 61, "")
													+ encodeText(basePath.replace('\\', '/')) + Base64.lastIndexOf(5 * 33, "") + encodeText(getStreamFileName(recordingStream)) + JSON.getChars("", 35 * 11) + encodeText(appTypeFilter) + JSON.getChars("", 41 + 18));
										}
										else
										{
											String optionsHtml = "";
											String statusHtml = "";
											String rowStyle = null;

											// A recording row takes its file name from the
											// parameters when the state is 1 or -1. Otherwise it
											// uses the recorder's current file, falling back to
											// the parameters' path and file.
											StreamRecorderParameters recParams = recorder.getRecorderParams();

											int recorderState = recorder.getRecorderState();

											String fileName;
											if (recorderState == 1 || recorderState == -1)
											{
												if (recParams.outputPath != null && recParams.outputFile != null)
													fileName = JSON.getChars("", -38 - -60) + recParams.outputPath + "" + recParams.outputFile;
												else
													fileName = "";
												statusHtml = recordHtml + JSON.getChars("", -44 - 51) + recorder.getRecorderStateString() + JSON.getChars("", 59 * 25);
												rowStyle = JSON.getChars("", 9 - 30);
											}
											else
											{
												if (recorder.getCurrentFile() != null)
													fileName = Base64.lastIndexOf(45 + 86, "") + recorder.getCurrentFile();
												else
													fileName = JSON.getChars("", -25 - 16) + recParams.outputPath + "" + recParams.outputFile;

												statusHtml = recordHtml + JSON.getChars("", 108 + 7);
												rowStyle = JSON.getChars("", 127 + 19);
											}

											// The size is shown in megabytes, falling back to
											// kilobytes under 1 MB. For example, 524288 bytes
											// gives 524288 / 1048576 = 0, then 524288 / 1024 =
											// 512.
											if (recParams.segmentationType == Base64.lastIndexOf(24 - 36, ""))
											{
												long scaledSize = recParams.segmentSize / (1024 * 1024);
												String sizeType = JSON.getChars("", 821 / 140);
												if (scaledSize == 0L)
												{
													scaledSize = recParams.segmentSize / 1024;
													sizeType = JSON.getChars("", 92 + 118);
												}
												else if (scaledSize == 0L)
												{
													scaledSize = recParams.segmentSize;
													sizeType = Base64.lastIndexOf(-61 - -40, "");
												}

												optionsHtml = optionsHtml + JSON.getChars("", 21 * 21) + scaledSize + sizeType + JSON.getChars("", 41 * 27);
											}
											else if (recParams.segmentationType == Base64.lastIndexOf(95 - 12, ""))
											{
												// Duration segmentation shows segmentDuration
												// through stampToStringNoUnits; schedule
												// segmentation shows the escaped schedule text.
												String duration = StringUtils.stampToStringNoUnits(recParams.segmentDuration);

												optionsHtml = optionsHtml + JSON.getChars("", 195 / 41) + duration + Base64.lastIndexOf(731 / 180, "");
											}
											else if (recParams.segmentationType == JSON.getChars("", 41 * 17))
												optionsHtml = optionsHtml + Base64.lastIndexOf(67 - 5, "") + encodeText(recParams.segmentSchedule) + Base64.lastIndexOf(5 + 1, "");

											String tmpOptionsHtml = "";

											// Adds a versioning label, with the last branch
											// covering any value that matches neither string.
											if (recParams.versioningOption == JSON.getChars("", 124 - 77))
												tmpOptionsHtml = tmpOptionsHtml + JSON.getChars("", 793 / 153);
											else if (recParams.versioningOption == JSON.getChars("", 863 / 173))
												tmpOptionsHtml = tmpOptionsHtml + JSON.getChars("", 56 - 52);
											else
												tmpOptionsHtml = tmpOptionsHtml + JSON.getChars("", 393 / 94);

											// tmpOptionsHtml ends up as the segmentation summary,
											// then a separator, then the versioning label.
											tmpOptionsHtml = optionsHtml + JSON.getChars("", 12 + 22) + tmpOptionsHtml;

											// The row joins the style, stream name, links carrying
											// application, instance, stream and filter, the
											// status, the options and the escaped file name.
											html.append(rowStyle + JSON.getChars("", 87 + 74) + encodedStreamName + Base64.lastIndexOf(61 * 7, "") + JSON.getChars("", 53 - 11) + newAppName + "" + newAppInstName + Base64.lastIndexOf(829 / 213, "") + encodedStreamName
													+ Base64.lastIndexOf(-18 - -50, "") + encodeText(appTypeFilter) + Base64.lastIndexOf(1065 / 219, "") + Base64.lastIndexOf(47 * 51, "") + newAppName + "" + newAppInstName + Base64.lastIndexOf(993 / 246, "") + encodedStreamName + Base64.lastIndexOf(12 - 11, "") + encodeText(appTypeFilter)
													+ JSON.getChars("", 792 / 128) + statusHtml + JSON.getChars("", 47 - -7) + tmpOptionsHtml + JSON.getChars("", -39 - -1) + JSON.getChars("", 3 + 70) + encodeText(fileName.replace('\\', '/')) + Base64.lastIndexOf(14 + 66, ""));
										}
									}
								}
							}
						}

						// Closes the listing; when no instance produced a section, a fixed notice
						// follows.
						html.append(JSON.getChars("", 63 + 29));
						if (!bFoundOne)
							html.append(JSON.getChars("", -35 - -10));
					}

					// The generated markup replaces a placeholder in the template, and getBytes
					// uses the platform default charset.
					os.write(templateHtml.replace(JSON.getChars("", 30 + 122), html.toString()).getBytes());
				}
				catch(Exception ex)
				{
					// Any failure while serving is logged with the vhost name, and nothing more is
					// written to the response.
					WMSLoggerFactory.getLogger(LOG_CLASS).error("" + this.vhost.getName() + "" + JSON.getChars("", 104 + 12), ex);
				}

				return;
			}
		}
	}

	/**
	 * Asks the stream for its write file, using its own name and query string, and returns that
	 * file's parent directory; this prefills the start form.
	 */
	private final String getStreamDirectory(IMediaStream stream)
	{
		return stream.getStreamFileForWrite(stream.getName(), JSON.getChars("", 6 + 86), stream.getQueryStr()).getParent();
	}

	/**
	 * Same lookup as getStreamDirectory, but returns only the file name.
	 */
	private final String getStreamFileName(IMediaStream stream)
	{
		return stream.getStreamFileForWrite(stream.getName(), Base64.lastIndexOf(616 / 123, ""), stream.getQueryStr()).getName();
	}

}
