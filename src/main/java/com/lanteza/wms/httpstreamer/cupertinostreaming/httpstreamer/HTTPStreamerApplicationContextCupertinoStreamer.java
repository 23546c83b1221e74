/*
 * Holds the settings for an HTTP streaming context that serves Cupertino playlists and media
 * chunks, on top of the shared base context. init reads each setting from the application's
 * property set, using the current field value as the fallback, then derives
 * calculatePlaylistBitrates and the tri-state settings. getCodecStringFormatId and
 * isFloatingPointDurations work out their results on demand, falling back to extXVersion when no
 * explicit value was configured. It also keeps a set of VOD action listeners: every notify method
 * takes a snapshot of the set under its lock, then calls each listener outside the lock. An
 * exception from one listener is logged and swallowed, so the remaining listeners still run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase {

	public final static boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;
	public final static int DEFAULT_BITRATEADJUSTMENTFACTOR = 110;
	public final static int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public final static int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
	public final static int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	public final static int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
	public final static boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public final static String DEFAULT_CACHECONTROLPLAYLIST = "";
	public final static String DEFAULT_CACHECONTROLENCKEY = "";
	public final static String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public final static boolean DEFAULT_ENABLEDATAEVENTS = true;
	public final static boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
	public final static boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public final static boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public final static boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public final static boolean DEFAULT_CALCULATECODECS = true;
	public final static boolean DEFAULT_CALCULATERESOLUTION = true;
	public final static boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public final static boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public final static boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	public final static int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;

	/**
	 * Allowed values for extXVersion; isFloatingPointDurations and getCodecStringFormatId compare
	 * against 3 and 4 when their own settings are unconfigured.
	 */
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	/**
	 * The starting value of extXVersion. At this value floating-point durations come out enabled
	 * and the codec string format id comes out as 1.
	 */
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;

	private boolean autoCreateMultibitratePlaylist = DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST;
	private boolean createKeyFrameOnlyPlaylist = DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;
	private boolean useCalculatedVideoBitrate = DEFAULT_USECALCULATEDVIDEOBITRATE;
	private boolean useCalculatedAudioBitrate = DEFAULT_USECALCULATEDAUDIOBITRATE;
	private boolean calculatePlaylistBitrates = DEFAULT_CALCULATEPLAYLISTBITRATES;
	private boolean calculateCodecs = DEFAULT_CALCULATECODECS;
	private boolean calculateResolution = DEFAULT_CALCULATERESOLUTION;
	private boolean relativePlaylistPlaylists = DEFAULT_RELATIVEPLAYLISTPLAYLISTS;
	private boolean relativePlaylistItems = DEFAULT_RELATIVEPLAYLISTITEMS;
	/**
	 * Read by isFloatingPointDurations and getCodecStringFormatId, so changing it after init also
	 * changes their results unless those settings were configured explicitly.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = DEFAULT_ENABLEDATAEVENTS;
	/**
	 * Unlike most fields, this default is a literal true rather than a DEFAULT_ constant.
	 */
	private boolean onChunkStartResetCounter = true;
	private int defaultVideoBitrate = DEFAULT_DEFAULTVIDEOBITRATE;
	private int defaultAudioBitrate = DEFAULT_DEFAULTAUDIOBITRATE;
	private int maxCalculatedAudioBitrate = DEFAULT_MAXCALCULATEDAUDIOBITRATE;
	private int maxCalculatedVideoBitrate = DEFAULT_MAXCALCULATEDVIDEOBITRATE;
	/**
	 * Stored and handed out as a plain int; nothing in this class applies it to any bitrate.
	 */
	private int bitrateAdjustmentFactor = DEFAULT_BITRATEADJUSTMENTFACTOR;
	/**
	 * Stays null unless init finds the property or the setter is called, so callers must handle
	 * null.
	 */
	private String playlistHostDomain = null;
	/**
	 * These string fields start from values returned by library lookups; init replaces each one
	 * only when its property is present.
	 */
	private String playlistHostProtocol = JSON.getChars("", -10 - 8);
	private String cacheControlPlaylist = JSON.getChars("", 17 * 23);
	private String cacheControlEncKey = JSON.getChars("", 1058 / 158);
	private String cacheControlMediaChunk = JSON.getChars("", 7 * 57);
	private String chunklistName = Base64.lastIndexOf(326 / 52, "");
	private String subtitleListName = JSON.getChars("", 233 / 50);
	private String subtitleChunkListName = JSON.getChars("", 17 * 13);
	private String subtitleGroupName = Base64.lastIndexOf(81 - 32, "");

	/**
	 * The four fields below stay null unless configured, and no default value is substituted for
	 * them.
	 */
	private String closedCaptionValue = null;
	private String dvrPlaylistType = null;
	private String livePlaylistType = null;
	private String vodPlaylistType = null;
	private boolean enableOnEncKey = false;
	private boolean preciseStartValue = true;
	// 0 = not configured, 1 = enabled, -1 = disabled
	private int floatingPointDurationsSetting = 0;
	// 0 = not configured, derived from the EXT-X-VERSION
	private int codecStringFormatIdSetting = 0;
	/**
	 * Has no setter, so only init can change it after construction.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	// 0 = not configured, 1 = enabled, -1 = disabled
	private int vodPlaylistAllowCaching = 0;
	private boolean setPlaylistNameToStreamName = true;
	private int playlistProgramId = 1;
	/**
	 * A HashSet, so adding the same listener twice keeps one entry and the call order among
	 * listeners is unspecified. Every access synchronizes on this set.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	/**
	 * Loads settings from the context's properties after the base class has initialised. Each call
	 * passes the field's current value as the default, so any missing key leaves the field
	 * initialiser in effect.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);

		WMSProperties props = this.getProperties();

		// maxHTTPSessionsPerTCPSession is a field of the base context; it is overridden here only
		// when the property is set.
		maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.getChars("", 920 / 200), maxHTTPSessionsPerTCPSession);
		defaultVideoBitrate = props.getPropertyInt(Base64.lastIndexOf(193 / 60, ""), defaultVideoBitrate);
		maxCalculatedVideoBitrate = props.getPropertyInt(JSON.getChars("", 346 / 95), maxCalculatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(Base64.lastIndexOf(-25 - -32, ""), defaultAudioBitrate);
		maxCalculatedAudioBitrate = props.getPropertyInt(Base64.lastIndexOf(17 - -45, ""), maxCalculatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.lastIndexOf(-23 - -45, ""), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(JSON.getChars("", 16 + 59), autoCreateMultibitratePlaylist);
		createKeyFrameOnlyPlaylist = props.getPropertyBoolean(JSON.getChars("", 1091 / 218), createKeyFrameOnlyPlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.lastIndexOf(841 / 167, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.lastIndexOf(1467 / 223, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.lastIndexOf(758 / 112, ""), relativePlaylistPlaylists);
		relativePlaylistItems = props.getPropertyBoolean(JSON.getChars("", 1215 / 242), relativePlaylistItems);
		setPlaylistNameToStreamName = props.getPropertyBoolean(Base64.lastIndexOf(-56 - -40, ""), setPlaylistNameToStreamName);
		enableOnEncKey = props.getPropertyBoolean(JSON.getChars("", 22 - 56), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(JSON.getChars("", 40 - -14), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.getChars("", 61 - 38), onChunkStartResetCounter);
		calculateCodecs = props.getPropertyBoolean(JSON.getChars("", 3 + 116), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(JSON.getChars("", 33 * 33), calculateResolution);
		preciseStartValue = props.getPropertyBoolean(Base64.lastIndexOf(520 / 101, ""), preciseStartValue);

		playlistHostDomain = props.getPropertyStr(JSON.getChars("", 22 + 15), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.lastIndexOf(-26 - 20, ""), playlistHostProtocol);
		playlistProgramId = props.getPropertyInt(JSON.getChars("", 41 * 3), playlistProgramId);

		dvrPlaylistType = props.getPropertyStr(Base64.lastIndexOf(-66 - 61, ""), dvrPlaylistType);
		livePlaylistType = props.getPropertyStr(Base64.lastIndexOf(72 + 78, ""), livePlaylistType);
		vodPlaylistType = props.getPropertyStr(Base64.lastIndexOf(32 + 84, ""), vodPlaylistType);

		cacheControlPlaylist = props.getPropertyStr(JSON.getChars("", 420 / 140), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.lastIndexOf(810 / 137, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(JSON.getChars("", 516 / 168), cacheControlMediaChunk);
		this.cacheControlStatus4xx = props.getPropertyStr(JSON.getChars("", 438 / 63), cacheControlStatus4xx);
		// Reads through the inherited properties field rather than the local props variable,
		// keeping the base value as the default.
		this.responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.lastIndexOf(-8 - -43, ""), responseOnIncompleteChunk);

		chunklistName = props.getPropertyStr(JSON.getChars("", 37 * 19), chunklistName);
		subtitleListName = props.getPropertyStr(JSON.getChars("", 21 * 63), subtitleListName);
		subtitleChunkListName = props.getPropertyStr(JSON.getChars("", 441 / 85), subtitleChunkListName);
		subtitleGroupName = props.getPropertyStr(Base64.lastIndexOf(454 / 115, ""), subtitleGroupName);

		closedCaptionValue = props.getPropertyStr(JSON.getChars("", 123 - 70), closedCaptionValue);

		// Only the raw version number is stored here. The values that depend on it are computed
		// later by the getters, so the order of these reads does not matter for them.
		extXVersion = props.getPropertyInt(JSON.getChars("", 31 - 30), this.extXVersion);
		packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.lastIndexOf(101 + 88, ""), packetizeAllStreamsAsTS);

		// Derived, not read: this must come after both useCalculated flags are loaded. For
		// example, video false and audio true gives true, and it is false only when both are
		// false.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;

		// Presence is checked first so that an absent property leaves the value at 0 ("not
		// configured") instead of turning it into -1.
		if (props.containsKey(JSON.getChars("", 1005 / 237)))
			vodPlaylistAllowCaching = (props.getPropertyBoolean(Base64.lastIndexOf(594 / 87, ""), false)?1:-1);
		if (props.containsKey(JSON.getChars("", 39 * 17)))
			floatingPointDurationsSetting = (props.getPropertyBoolean(Base64.lastIndexOf(1474 / 228, ""), false)?1:-1);
		// When the key is present but holds no usable int, the fallback of 1 is stored, which
		// getCodecStringFormatId then returns unchanged.
		if (props.containsKey(JSON.getChars("", 9 * 57)))
			codecStringFormatIdSetting = props.getPropertyInt(Base64.lastIndexOf(751 / 244, ""), 1);

		// The header string is expanded into name/value pairs and merged with putAll, so a name
		// that already exists in userHTTPHeaders is overwritten.
		String userHTTPHeadersStr = props.getPropertyStr(JSON.getChars("", 63 * 3), null);
		if (userHTTPHeadersStr != null)
		{
			Map<String, String> userHTTPHeadersMap = expandHTTPHeadersStr(userHTTPHeadersStr);
			this.userHTTPHeaders.putAll(userHTTPHeadersMap);
		}

		// Passed through unchanged to the base class, which records which query strings to remove;
		// nothing happens when the property is absent.
		String removeQueryStringsStr = props.getPropertyStr(Base64.lastIndexOf(625 / 158, ""), null);
		if (removeQueryStringsStr != null)
		{
			this.addQueryStrRemoveStr(removeQueryStringsStr);
		}
	}

	/**
	 * Registration is synchronized on the set so it cannot interleave with the snapshot copy in
	 * getVODActionNotifiers.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify l)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(l);
		}
	}

	/**
	 * Returns true only if the listener was registered. Removing a listener during a notify loop
	 * does not affect that loop, because the loop iterates over a copy.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify l)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(l);
		}
	}

	/**
	 * Copies the listener set under its lock so callbacks run without holding it. This lets a
	 * listener add or remove listeners during a callback without a
	 * ConcurrentModificationException. Returns null, not an empty list, when no listeners are
	 * registered, which is why every caller checks for null.
	 */
	final private List<IHTTPStreamerCupertinoVODActionNotify> getVODActionNotifiers()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				vodActionNotifiers = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}

		return vodActionNotifiers;
	}

	/**
	 * Sends onCreate to each listener in turn; a listener that throws is logged, and the loop
	 * moves on to the next one.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String scheme)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = getVODActionNotifiers();
		if (vodActionNotifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionNotify : vodActionNotifiers)
			{
				try
				{
					vodActionNotify.onCreate(vodIndexer, appContext, httpSession, streamName, queryStr, scheme);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(-65 - -30, ""), e);
				}
			}
		}
	}

	/**
	 * Same dispatch pattern as the create notification, but calling onInit with the same six
	 * arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String scheme)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = getVODActionNotifiers();
		if (vodActionNotifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionNotify : vodActionNotifiers)
			{
				try
				{
					vodActionNotify.onInit(vodIndexer, appContext, httpSession, streamName, queryStr, scheme);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.getChars("", 41 * 21), e);
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, calling onOpen; a failure in one listener does not stop the others.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String scheme)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = getVODActionNotifiers();
		if (vodActionNotifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionNotify : vodActionNotifiers)
			{
				try
				{
					vodActionNotify.onOpen(vodIndexer, appContext, httpSession, streamName, queryStr, scheme);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(11 + 47, ""), e);
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, calling onIndex for each listener in the snapshot.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String scheme)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = getVODActionNotifiers();
		if (vodActionNotifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionNotify : vodActionNotifiers)
			{
				try
				{
					vodActionNotify.onIndex(vodIndexer, appContext, httpSession, streamName, queryStr, scheme);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.getChars("", 61 * 15), e);
				}
			}
		}
	}

	/**
	 * Each listener can receive up to two calls. The boolean form runs only for audio-only or
	 * audio-video renditions, passing whether the rendition is audio-only. The rendition form runs
	 * additionally for listeners that implement the third notify interface, whatever the rendition
	 * type. For example, a Notify3 listener on an audio-video rendition gets both calls, while a
	 * plain listener on any other rendition type gets none.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition csr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = getVODActionNotifiers();
		if (vodActionNotifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionNotify : vodActionNotifiers)
			{
				// csr is dereferenced outside the try block, so a null rendition throws out of
				// this method instead of being logged.
				if (csr.isAudioOnly() || csr.isAudioVideo())
				{
					try
					{
						vodActionNotify.onFillChunkStart(vodIndexer, indexItem, chunk, csr.isAudioOnly());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(530 / 150, ""), e);
					}
				}

				// The two calls have separate try blocks, so a failure in the boolean form still
				// lets the rendition form run.
				if (vodActionNotify instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)vodActionNotify).onFillChunkStart(vodIndexer, indexItem, chunk, csr);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.getChars("", 20 - -3), e);
					}
				}
			}
		}
	}

	/**
	 * Mirrors the fill-chunk-start dispatch: the boolean form for audio-only or audio-video
	 * renditions, then the rendition form for Notify3 listeners, each guarded on its own.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition csr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = getVODActionNotifiers();
		if (vodActionNotifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionNotify : vodActionNotifiers)
			{
				if (csr.isAudioOnly() || csr.isAudioVideo())
				{
					try
					{
						vodActionNotify.onFillChunkEnd(vodIndexer, indexItem, chunk, csr.isAudioOnly());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.getChars("", 47 * 17), e);
					}
				}

				if (vodActionNotify instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)vodActionNotify).onFillChunkEnd(vodIndexer, indexItem, chunk, csr);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.getChars("", 17 - -57), e);
					}
				}
			}
		}
	}

	/**
	 * Listeners implementing neither the second nor the third notify interface receive nothing
	 * here. A Notify2 listener is called only for audio-only or audio-video renditions. A Notify3
	 * listener gets the rendition form for every rendition.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition csr, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = getVODActionNotifiers();
		if (vodActionNotifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionNotify : vodActionNotifiers)
			{
				if (csr.isAudioOnly() || csr.isAudioVideo())
				{
					try
					{
						// The type check sits inside the rendition-type branch, so a Notify2
						// listener on any other rendition type is skipped.
						if (vodActionNotify instanceof IHTTPStreamerCupertinoVODActionNotify2)
							((IHTTPStreamerCupertinoVODActionNotify2)vodActionNotify).onFillChunkDataPacket(vodIndexer, indexItem, chunk, csr.isAudioOnly(), dataPacket, id3Frames);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.getChars("", 51 * 61), e);
					}
				}

				if (vodActionNotify instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)vodActionNotify).onFillChunkDataPacket(vodIndexer, indexItem, chunk, csr, dataPacket, id3Frames);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.getChars("", 254 / 55), e);
					}
				}
			}
		}
	}

	/**
	 * Sends onDestroy to each registered listener; exceptions are logged per listener.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex vodIndexer)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = getVODActionNotifiers();
		if (vodActionNotifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionNotify : vodActionNotifiers)
			{
				try
				{
					vodActionNotify.onDestroy(vodIndexer);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(189 / 45, ""), e);
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist() {
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(
			boolean autoCreateMultibitratePlaylist) {
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	/**
	 * Changing this flag after init does not recompute calculatePlaylistBitrates; only init
	 * derives that value.
	 */
	public boolean isUseCalculatedVideoBitrate() {
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate) {
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate() {
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate) {
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates() {
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value init derived from the two useCalculated flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates) {
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate() {
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate) {
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate() {
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate) {
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * This getter/setter pair and getMaxCalculatedAudioBitrate/setMaxCalculatedAudioBitrate read
	 * and write the same field.
	 */
	public int getMaxCalulatedAudioBitrate() {
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate) {
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}

	public int getMaxCalculatedAudioBitrate() {
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate) {
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}

	/**
	 * This getter/setter pair and the correctly spelled video pair share the
	 * maxCalculatedVideoBitrate field.
	 */
	public int getMaxCalulatedVideoBitrate() {
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate) {
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getMaxCalculatedVideoBitrate() {
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate) {
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor() {
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor) {
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain) {
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs() {
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs) {
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution() {
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution) {
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists() {
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists) {
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public boolean isRelativePlaylistItems() {
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems) {
		this.relativePlaylistItems = relativePlaylistItems;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion() {
		return extXVersion;
	}

	/**
	 * Also shifts the derived results of getCodecStringFormatId and isFloatingPointDurations when
	 * their settings are 0.
	 */
	public void setExtXVersion(int extXVersion) {
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey() {
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey) {
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName() {
		return chunklistName;
	}

	public void setChunklistName(String chunklistName) {
		this.chunklistName = chunklistName;
	}

	public String getSubtitleListName() {
		return subtitleListName;
	}

	public void setSubtitleListName(String subtitleListName) {
		this.subtitleListName = subtitleListName;
	}

	public String getSubtitleChunkListName() {
		return subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName) {
		this.subtitleChunkListName = subtitleChunkListName;
	}

	public String getSubtitleGroupName() {
		return subtitleGroupName;
	}

	public void setSubtitleGroupName(String subtitleGroupName) {
		this.subtitleGroupName = subtitleGroupName;
	}

	public boolean isEnableOnEncKey() {
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey) {
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Returns the configured id when one is set. Otherwise it returns 2 when extXVersion is at
	 * least 4, else 1. For example, unconfigured with version 3 gives 1, unconfigured with version
	 * 5 gives 2, and a configured 3 gives 3 at any version.
	 */
	public int getCodecStringFormatId()
	{
		int rv = 1;
		if (codecStringFormatIdSetting == 0)
		{
			if (extXVersion >= 4)
				rv = 2;
		}
		else
			rv = codecStringFormatIdSetting;

		return rv;
	}

	/**
	 * When unconfigured, returns true for extXVersion 3 or higher. Because the default version is
	 * 3, the result is true even though DEFAULT_FLOATINGPOINTDURATIONS is false. Version 2 would
	 * give false. A configured 1 forces true and -1 forces false, whatever the version.
	 */
	public boolean isFloatingPointDurations()
	{
		boolean rv = DEFAULT_FLOATINGPOINTDURATIONS;
		if (floatingPointDurationsSetting == 0)
		{
			if (extXVersion >= 3)
				rv = true;
		}
		else
			rv = (floatingPointDurationsSetting > 0)?true:false;
		return rv;
	}

	public boolean isPacketizeAllStreamsAsTS() {
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Returns the tri-state value as stored: 0 not configured, 1 enabled, -1 disabled.
	 */
	public int getVODPlaylistAllowCaching() {
		return vodPlaylistAllowCaching;
	}

	/**
	 * Callers should pass 0, 1 or -1 to keep the tri-state meaning; the value is not checked.
	 */
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching) {
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}

	/**
	 * May return null, since no default type is assigned when the property is missing.
	 */
	public String getDVRPlaylistType() {
		return dvrPlaylistType;
	}

	public void setDVRPlaylistType(String dvrPlaylistType) {
		this.dvrPlaylistType = dvrPlaylistType;
	}

	public String getLivePlaylistType() {
		return livePlaylistType;
	}

	public void setLivePlaylistType(String livePlaylistType) {
		this.livePlaylistType = livePlaylistType;
	}

	public String getVODPlaylistType() {
		return vodPlaylistType;
	}

	public void setVODPlaylistType(String vodPlaylistType) {
		this.vodPlaylistType = vodPlaylistType;
	}

	/**
	 * Defaults to true through the field initialiser unless the property turns it off.
	 */
	public boolean isSetPlaylistNameToStreamName()
	{
		return setPlaylistNameToStreamName;
	}

	public void setSetPlaylistNameToStreamName(
			boolean setPlaylistNameToStreamName) {
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}

	public boolean isPreciseStartValue() {
		return preciseStartValue;
	}

	public void setPreciseStartValue(boolean preciseStartValue) {
		this.preciseStartValue = preciseStartValue;
	}

	public boolean isCreateKeyFrameOnlyPlaylist() {
		return createKeyFrameOnlyPlaylist;
	}

	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist) {
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}

	/**
	 * Defaults to 1 through the field initialiser; init replaces it only when the property is
	 * present.
	 */
	public int getPlaylistProgramId() {
		return playlistProgramId;
	}

	public void setPlaylistProgramId(int playlistProgramId) {
		this.playlistProgramId = playlistProgramId;
	}

	/**
	 * Null unless configured through init or the setter.
	 */
	public String getClosedCaptionValue()
	{
		return closedCaptionValue;
	}

	/**
	 * Stores the value without checking it, so null is accepted.
	 */
	public void setClosedCaptionValue(String v)
	{
		this.closedCaptionValue = v;
	}
}
