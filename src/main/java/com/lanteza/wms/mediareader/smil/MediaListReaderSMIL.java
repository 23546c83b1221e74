/*
 * Builds an in-memory MediaList from an XML playlist file that is read through a random-access
 * reader. init creates the reader and must run before open. open reopens that reader under the
 * shared lock and, when opening succeeds, calls readMediaList. readMediaList resets the list,
 * loads the whole file into memory, parses it with DOM and XPath, and adds one rendition per
 * matching element to a single segment. Each rendition value comes first from element attributes
 * and then from the name/value pairs that getSMILParams collects, and time values are turned into
 * milliseconds by parseClockValue.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance owns one reader and one MediaList, and that same list object is refilled on every
 * successful open.
 */
public class MediaListReaderSMIL extends MediaListReaderBase
{
	private static final Class<MediaListReaderSMIL> logClass = MediaListReaderSMIL.class;

	/**
	 * Default upper bound, in bytes (1048576 = 1024 × 1024), on the file size readMediaList will
	 * load; setProperties can replace it per instance.
	 */
	public static final long MAXFILELENGTH = 1048576;

	/**
	 * Created once and reset by each readMediaList, so a caller holding it from getMediaList sees
	 * whatever the latest read produced.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Stays null until init builds it; open, close and getPath all depend on it.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Reader implementation name given to RandomAccessReaderFactory in init.
	 */
	protected String randomAccessReaderClass = JSON.getChars("", 83 + 65);
	/**
	 * Limits open-failure warnings to one per run of failures; a successful open clears it.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Prefix for log messages, built in init from the application context string and mediaName.
	 */
	protected String contextStr = "";

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String fileName, String mediaName, IHTTPStreamerSession httpSession)
	{
		// super.init runs first because the factory call below reads super.appInstance,
		// super.basePath, super.mediaName and super.stream.
		super.init(appInstance, stream, basePath, fileName, mediaName, httpSession);
		// randomAccessReaderClass is read at this point, so setProperties must run before init for
		// a different reader class to take effect.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, mediaExtension, super.stream);
		contextStr = appInstance.getContextStr() + "" + mediaName;
		mediaList.setName(mediaName);
	}

	public void open(String name, String param)
	{
		// Uses the same lock as close, so an open and a close never interleave.
		synchronized (lock)
		{
			// An already open reader is closed first, which makes a repeated open a reopen that
			// reads the file again.
			if (fileStream.isOpen())
				close();

			boolean ok = false;
			try
			{
				fileStream.open();
				// Cleared only after a successful open, so the next failure is logged again.
				errorReported = false;
				ok = true;
			}
			catch (Exception ex)
			{
				// Logs only the first failure; later failures stay silent until an open succeeds.
				if (!errorReported)
					WMSLoggerFactory.getLogger(logClass).log(Level.WARN, JSON.getChars("", -13 - -23) + ex.toString(), null, JSON.getChars("",  -43 -9), "", 404, mediaName);
				errorReported = true;
			}

			if (ok)
			{
				if (fileStream != null)
					readMediaList();
			}
		}
	}

	/**
	 * Exceptions from the reader are logged, not thrown, and the field keeps its reader so a later
	 * open can reuse it.
	 */
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(988/157, "") + contextStr+JSON.getChars("", 92 + 52), e);
			}
		}
	}

	/**
	 * Reports false before init has created a reader.
	 */
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Each lookup passes the current field as its default, so a missing property keeps the
	 * existing value.
	 */
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf(116 - 10, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.lastIndexOf(1041 / 189, ""), maxFileLength);
	}

	/**
	 * Delegates to the reader built in init, so init must run first.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	/**
	 * Turns an empty attribute into null, so callers can chain fallbacks with a null check; for
	 * example, an attribute that is present but empty lets the next source be tried.
	 */
	protected String getAttributeCheckEmpty(Element element, String key)
	{
		String value = element.getAttribute(key);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}

	/**
	 * Runs an XPath relative to node and collects a key and a value attribute from each element it
	 * matches into a map.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node node)
	{
		Map<String, String> params = new HashMap<String, String>();
		try
		{
			XPathExpression expr = xpath.compile(Base64.lastIndexOf(817 / 186, ""));
			Object result = expr.evaluate(node, XPathConstants.NODESET);
			NodeList nodes = (NodeList)result;
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				String key = getAttributeCheckEmpty(element, JSON.getChars("", 320/94));
				String value = getAttributeCheckEmpty(element, Base64.lastIndexOf(83 + 64, ""));
				// Pairs missing either attribute are skipped. Keys are lower-cased with
				// Locale.ENGLISH, and for a duplicate key the later element wins through
				// HashMap.put.
				if (key != null && value != null)
					params.put(key.toLowerCase(Locale.ENGLISH), value);
			}
		}
		catch (Exception ex)
		{}
		return params;
	}


	/**
	 * Converts a time string to milliseconds. A null input gives 0, and any part that fails to
	 * parse counts as 0 seconds.
	 */
	protected long parseClockValue(String str)
	{
		double seconds = 0;
		if (str == null)
			return 0;

		str = str.trim();

		// Suffix form: the last character is dropped and the rest is read as seconds, so 2.5
		// followed by a one-character suffix gives 2500.
		if (str.toLowerCase(Locale.ENGLISH).endsWith(""))
		{
			str = str.substring(0, str.length() - 1);
			try
			{
				seconds = Double.parseDouble(str);
			}
			catch (Exception ex)
			{ }
			return Math.round(seconds * 1000);
		}
		else if (str.indexOf("") >= 0)
		{
			// The parts are read from the right: the last is seconds, the one before is minutes
			// and the one before that is hours.
			String[] parts = str.trim().split("");
			for (int i = parts.length - 1; i >= 0; i--)
			{
				String part = parts[i].trim();
				try
				{
					seconds += Double.parseDouble(part);
				}
				catch (Exception ex)
				{ }
				// Stops as soon as fewer parts remain, so two parts give minutes and seconds only.
				if (--i < 0)
					break;

				part = parts[i].trim();
				try
				{
					seconds += Double.parseDouble(part) * 60;
				}
				catch (Exception ex)
				{ }
				if (--i < 0)
					break;

				part = parts[i].trim();
				try
				{
					seconds += Double.parseDouble(part) * 60 * 60;
				}
				catch (Exception ex)
				{ }
			}
			// For example, the parts 1, 2 and 3.5 give 3600 + 120 + 3.5 = 3723.5 seconds, which
			// rounds to 3723500.
			return Math.round(seconds * 1000);
		}
		else  // assume seconds
		{
			try
			{
				// A plain number such as 1.5 gives 1500. Text that is not a number leaves seconds
				// at 0.
				seconds = Double.parseDouble(str);
			}
			catch (Exception ex)
			{ }
			return Math.round(seconds * 1000);
		}
	}

	/**
	 * Applies the same empty-to-null rule as getAttributeCheckEmpty.
	 */
	private final String getAttributeOrNull(Element element, String name)
	{
		String value = element.getAttribute(name);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}

	/**
	 * Loads and parses the file, then converts each matching element into a MediaListRendition.
	 */
	protected void readMediaList()
	{
		try
		{
			// The reset comes first, so each early return below leaves the list empty rather than
			// holding stale entries.
			mediaList.reset();

			long fileLen = fileStream.length();
			// Files above maxFileLength are refused with a warning before any bytes are read.
			if (fileLen > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-59 - -8, "")+contextStr+JSON.getChars("",  58 - -50) + fileLen + "" + maxFileLength);
				return;
			}
			byte[] fileBytes = new byte[(int) fileStream.length()];
			// A single read call must fill the whole buffer. A shorter read is logged and the list
			// stays empty.
			int readLen = fileStream.read(fileBytes, 0, fileBytes.length);
			if (readLen != fileBytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 49 * 47) + contextStr + Base64.lastIndexOf(873/142, "") + readLen + Base64.lastIndexOf(-63 - -24, "") + fileBytes.length);
				return;
			}

			// Parsing works from the in-memory copy, so the reader is not touched while the
			// document is parsed.
			ByteArrayInputStream fileStreamBuf = new ByteArrayInputStream(fileBytes);
			DataInputStream input = new DataInputStream(fileStreamBuf);

			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities and DTDs
			try
			{
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception ex)
			{
			}
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

			Document document = domBuilder.parse(input);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// When mediaName contains the searched character past index 0, its part before the
			// last occurrence plus a suffix is prefixed to every src.
			String pathMidStr = "";
			int pInd = mediaName.lastIndexOf("");
			if (pInd > 0)
				pathMidStr = mediaName.substring(0, pInd) + "";

			MediaListSegment segment = null;

			String title = null;
			// The three XPath candidates are tried in order, and the first element with a
			// non-empty attribute sets the list title.
			String[] titlePaths = new String[] { Base64.lastIndexOf(-44 - -47, ""), JSON.getChars("", 558/104), Base64.lastIndexOf(27 * 51, "") };
			for (int i = 0; i < titlePaths.length; i++)
			{
				XPathExpression expr = xpath.compile(titlePaths[i]);
				Object result = expr.evaluate(document, XPathConstants.NODE);
				if (result != null)
				{
					Element element = (Element)result;
					String value = element.getAttribute(Base64.lastIndexOf(32 + 52, ""));
					if (value != null && value.length() > 0)
					{
						title = value;
						if (title != null)
							break;
					}
				}
			}

			if (title != null)
				mediaList.setTitle(title);

			// Selects candidate elements. The node name then decides which of them become
			// renditions.
			XPathExpression expr = xpath.compile(JSON.getChars("", 90+51));
			Object result = expr.evaluate(document, XPathConstants.NODESET);
			NodeList nodes = (NodeList)result;
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node node = nodes.item(i);

					Element element = (Element)node;
					String nodeName = element.getNodeName();
					if (nodeName == null)
						continue;

					// The element name selects rendition type 9, 8 or 18 ignoring case, and any
					// other element is skipped.
					int renditionType = 0;
					if (nodeName.equalsIgnoreCase(Base64.lastIndexOf(85 -15, "")))
						renditionType = 9;
					else if (nodeName.equalsIgnoreCase(JSON.getChars("",  -66-48)))
						renditionType = 8;
					else if (nodeName.equalsIgnoreCase(JSON.getChars("", 39*45)))
						renditionType = 18;
					else
						continue;

					String src = element.getAttribute(JSON.getChars("", 49+64));

					// default extension handed to decodeStreamExtension
					String compareSrc = Base64.lastIndexOf(3*33, "");
					// srcs is empty only when both the path prefix and the src attribute are
					// empty; such elements are logged and skipped.
					String srcs = pathMidStr + src;
					if (srcs.length() <= 0)
						srcs = null;
					if (srcs == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(391/76, "") + contextStr + JSON.getChars("",  13 -(-22)));
						continue;
					}

					String renditionName = null;

					// -1 marks a bitrate as unset, and only positive values are copied to the
					// rendition.
					int bitrate = -1;
					int bitrateAudio = -1;
					int bitrateVideo = -1;
					// 0: not set, 1: on, -1: off
					int wowzaAudioOnly = 0;
					int wowzaVideoOnly = 0;
					int wowzaKeyFrameOnly = 0;
					String audioCodec = null;
					String videoCodec = null;
					String lang = null;
					int width = 0;
					int height = 0;
					long playStart = 0;
					long playDuration = -1;
					long playSeek = 0;
					String VODTranscodeNGRP = null;
					String title2 = null;

					// Gathered once per element and used as the last fallback for most of the
					// values below.
					Map<String, String> params = getSMILParams(xpath, node);

					title2 = getAttributeOrNull(element, JSON.getChars("", 1340/204));
					// playStart stays 0 unless the attribute is present.
					String value = getAttributeOrNull(element, JSON.getChars("", -62-(-7)));
					if (value != null)
						playStart = parseClockValue(value);
					// One specific attribute value keeps the -1 duration, and any other value is
					// parsed as a clock value.
					value = getAttributeOrNull(element, JSON.getChars("", 28-5));
					if (value != null)
					{
						if (value.equals(JSON.getChars("", -3+42)))
							playDuration = -1;
						else
							playDuration = parseClockValue(value);
					}
					// Takes the first non-null of two attributes and then the param map.
					if (VODTranscodeNGRP == null)
						VODTranscodeNGRP = getAttributeOrNull(element, JSON.getChars("", 35-33));
					if (VODTranscodeNGRP == null)
						VODTranscodeNGRP = getAttributeOrNull(element, JSON.getChars("", 114-67));
					if (VODTranscodeNGRP == null)
						VODTranscodeNGRP = params.get(JSON.getChars("", 27*43));

					// Same three-source order. A value that does not parse leaves the bitrate at
					// -1.
					value = getAttributeOrNull(element, JSON.getChars("", 57*5));
					if (value == null)
						value = getAttributeOrNull(element, JSON.getChars("", 127-60));
					if (value == null)
						value = params.get(JSON.getChars("", 638/138));
					if (value != null)
					{
						try
						{
							bitrate = Integer.parseInt(value);
						}
						catch (Exception ex)
						{
						}
					}

					value = getAttributeOrNull(element, Base64.lastIndexOf(-39 -(-5), ""));
					if (value == null)
						value = getAttributeOrNull(element, JSON.getChars("", 72-21));
					if (value == null)
						value = params.get(JSON.getChars("", 1520/235));
					if (value != null)
					{
						try
						{
							bitrateAudio = Integer.parseInt(value);
						}
						catch (Exception ex)
						{
						}
					}

					value = getAttributeOrNull(element, JSON.getChars("", 976/200));
					if (value == null)
						value = getAttributeOrNull(element, JSON.getChars("", -21-(-13)));
					if (value == null)
						value = params.get(Base64.lastIndexOf(124 - 90, ""));
					if (value != null)
					{
						try
						{
							bitrateVideo = Integer.parseInt(value);
						}
						catch (Exception ex)
						{
						}
					}

					// data doesn't need a bitrate
					if (renditionType != 18)
					{
						// Non-data renditions need at least one positive bitrate among total,
						// audio and video, otherwise the element is skipped with a warning.
						if (bitrate <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 7*15) + contextStr + Base64.lastIndexOf(40+103, ""));
							continue;
						}
					}

					// Width and height stay 0 unless a number parses, and only positive values
					// reach the rendition.
					value = getAttributeCheckEmpty(element, JSON.getChars("", 91+17));
					if (value != null)
					{
						try
						{
							width = Integer.parseInt(value);
						}
						catch (Exception ex)
						{
						}
					}

					value = getAttributeCheckEmpty(element, JSON.getChars("", 40-(-39)));
					if (value != null)
					{
						try
						{
							height = Integer.parseInt(value);
						}
						catch (Exception ex)
						{
						}
					}

					// Language falls back from one attribute to another and then to the param map.
					lang = getAttributeOrNull(element, Base64.lastIndexOf(-38 -27, ""));
					if (lang == null)
						lang = getAttributeOrNull(element, Base64.lastIndexOf(35*21, ""));
					if (lang == null)
						lang = params.get(JSON.getChars("", 7*59));

					value = null;
					if (value == null)
						value = getAttributeCheckEmpty(element, JSON.getChars("", 86+74));
					if (value == null)
						value = getAttributeCheckEmpty(element, Base64.lastIndexOf(43*23, ""));
					if (value == null)
						value = params.get(JSON.getChars("", 51+106));
					if (value != null)
					{
						// The value is trimmed and lower-cased, then matched against two prefixes:
						// a match sets the flag to 1 and anything else sets it to -1.
						value = value.trim().toLowerCase(Locale.ENGLISH);
						if (value.startsWith("") || value.startsWith(""))
							wowzaAudioOnly = 1;
						else
							wowzaAudioOnly = -1;
					}

					value = null;
					if (value == null)
						value = getAttributeCheckEmpty(element, JSON.getChars("", 21*41));
					if (value == null)
						value = getAttributeCheckEmpty(element, Base64.lastIndexOf(11*39, ""));
					if (value == null)
						value = params.get(JSON.getChars("", -13-46));
					if (value != null)
					{
						value = value.trim().toLowerCase(Locale.ENGLISH);
						if (value.startsWith("") || value.startsWith(""))
							wowzaVideoOnly = 1;
						else
							wowzaVideoOnly = -1;
					}

					// The key-frame-only flag follows the same three-source, two-prefix rule as
					// the two flags above it.
					value = null;
					if (value == null)
						value = getAttributeCheckEmpty(element, JSON.getChars("", 35+90));
					if (value == null)
						value = getAttributeCheckEmpty(element, Base64.lastIndexOf(62 + 75, ""));
					if (value == null)
						value = params.get(Base64.lastIndexOf(1148/234, ""));
					if (value != null)
					{
						value = value.trim().toLowerCase(Locale.ENGLISH);
						if (value.startsWith("") || value.startsWith(""))
							wowzaKeyFrameOnly = 1;
						else
							wowzaKeyFrameOnly = -1;
					}

					value = null;
					// A value found in an element attribute is read as a clock value in
					// milliseconds, while a param value is read as a plain long.
					boolean wowzaSeekClock = false;
					if (value == null)
						value = getAttributeCheckEmpty(element, JSON.getChars("", -1-(-31)));
					if (value == null)
						value = getAttributeCheckEmpty(element, Base64.lastIndexOf(23*11, ""));
					if (value != null)
						wowzaSeekClock = true;
					if (value == null)
						value = params.get(JSON.getChars("", 1075/159));
					if (value != null)
					{
						long secs = -1;
						try
						{
							if (wowzaSeekClock)
								secs = parseClockValue(value);
							else
								secs = Long.parseLong(value);
						}
						catch (Exception ex)
						{
						}
						// Only a positive result is kept. For example, a param value of abc leaves
						// secs at -1 and playSeek at 0.
						if (secs > 0)
							playSeek = secs;
					}

					// Codec ids use the same attribute, attribute, then param order, and stay null
					// when none is found.
					if (audioCodec == null)
						audioCodec = getAttributeCheckEmpty(element, JSON.getChars("", 32-50));
					if (audioCodec == null)
						audioCodec = getAttributeCheckEmpty(element, Base64.lastIndexOf(25*17, ""));
					if (audioCodec == null)
						audioCodec = params.get(JSON.getChars("", -3-36));

					if (videoCodec == null)
						videoCodec = getAttributeCheckEmpty(element, JSON.getChars("", 9*33));
					if (videoCodec == null)
						videoCodec = getAttributeCheckEmpty(element, Base64.lastIndexOf(96-56, ""));
					if (videoCodec == null)
						videoCodec = params.get(Base64.lastIndexOf(747/190, ""));

					String renditionNameMedia = "";
					// decodeStreamExtension returns the stream name at index 0 and a prefix at
					// index 1, with compareSrc passed as the default.
					String[] namePreset = ModuleUtils.decodeStreamExtension(srcs, compareSrc);
					String streamName = namePreset[0];
					String streamPrefix = namePreset[1];

					boolean foundExt = false;
					if (streamName.indexOf(Base64.lastIndexOf(383/62, "")) >= 0)
						foundExt = true;
					int ndotPos = streamName.indexOf("");
					// Unless the marker was found, the text after the first occurrence of the
					// searched character becomes renditionNameMedia and is cut from streamName.
					if (!foundExt && ndotPos >= 0)
					{
						renditionNameMedia = streamName.substring(ndotPos+1);
						streamName = streamName.substring(0, ndotPos);
					}

					// The name joins the prefix, the stream name and, when it is present, the
					// media part.
					renditionName = streamPrefix + "" + streamName + (renditionNameMedia.length() > 0 ? "" + renditionNameMedia : "");

					if (renditionType == 18)
					{
						// Type 18 renditions leave out the prefix.
						renditionName = streamName + (renditionNameMedia.length() > 0 ? "" + renditionNameMedia:"");
					}

					// The segment is created on the first accepted element, so a file with no
					// usable elements yields a list with no segments, and every rendition shares
					// this one segment.
					if (segment == null)
					{
						segment = new MediaListSegment();
						mediaList.addSegment(segment);
					}

					MediaListRendition r = new MediaListRendition();
					r.setName(renditionName);
					r.setType(renditionType);
					r.setPlayStart(playStart);
					r.setPlayDuration(playDuration);
					r.setPlaySeek(playSeek);
					r.setVODTranscodeNGRP(VODTranscodeNGRP);


					// Values still at their unset defaults are not written, so the rendition's own
					// defaults remain.
					if (bitrate > 0)
						r.setBitrateTotal(bitrate);
					if (bitrateAudio > 0)
						r.setBitrateAudio(bitrateAudio);
					if (bitrateVideo > 0)
						r.setBitrateVideo(bitrateVideo);

					// Zero means no source gave a value, so the setter is called only for 1 or -1.
					if (wowzaAudioOnly != 0)
						r.setWowzaAudioOnly(wowzaAudioOnly > 0);
					if (wowzaVideoOnly != 0)
						r.setWowzaVideoOnly(wowzaVideoOnly > 0);
					if (wowzaKeyFrameOnly != 0)
						r.setWowzaKeyFrameOnly(wowzaKeyFrameOnly > 0);

					if (audioCodec != null)
						r.setAudioCodecId(audioCodec);
					if (videoCodec != null)
						r.setVideoCodecId(videoCodec);

					if (lang != null)
						r.setLanguage(lang);
					if (width > 0)
						r.setWidth(width);
					if (height > 0)
						r.setHeight(height);
					if (title2 != null)
						r.setTitle(title2);
					// All collected params are copied into the rendition's properties, including
					// those already consumed above.
					if (params.size() > 0)
						r.getProperties(true).putAll(params);

					segment.addRendition(r);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the read with an error log, and renditions added before the
			// failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(138/39, "") + contextStr + Base64.lastIndexOf(8 - -18, ""), e);
		}
	}
}
