/*
 * Holds the server-side state of one RTP stream: its tracks, the media stream it feeds or plays,
 * an optional file reader for on-demand playback, a UDP transport and many per-stream settings. A
 * caller normally runs createStream, then describe to build the session description and create
 * tracks, then play or record through playOrRecord, then idle periodically, and finally shutdown,
 * which tears everything down in a fixed order. The application instance is resolved lazily
 * through getAppInstance, and that call also pulls settings in once through initProperties. Most
 * mutable state is guarded by the shared streamLock monitor, which createStream also hands to the
 * internal RTP player. The session-timeout counter uses a separate touchLock, and repeater stream
 * acquisition uses the repeaterLock list as its monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

public class RTPStream
{
    /**
     * Section selectors for extra SDP lines: describe emits each RTSPExtraLine only in the section
     * whose location matches its lineType.
     */
    public static final int SDPLOCATION_STREAM = 0;
    public static final int SDPLOCATION_AUDIO = 1;
    public static final int SDPLOCATION_VIDEO = 2;

    /**
     * The mode is fixed by the first play or record call, which only replaces MODE_UNKNOWN;
     * setMode can still change it directly.
     */
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_PLAY = 1;
    public static final int MODE_PUBLISH = 2;

    /**
     * Audio/video sync strategies. isAVSyncNonSR treats system clock and RTP timecode as the
     * non-sender-report group, and avSyncNameToId maps configured names onto these ids.
     */
    public static final int AVSYNCMETHODS_UNKNOWN = 0;
    public static final int AVSYNCMETHODS_SENDERREPORT = 1;
    public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
    public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

    public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
    public static final String STREAMINFO_SESSIONPORIGIN = "";
    public static final String STREAMINFO_SESSIONNAME = "";
    public static final String STREAMINFO_SESSIONINFORMATION = "";
    public static final String STREAMINFO_SESSIONURI = "uri";
    public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
    public static final String STREAMINFO_SESSIONPHONENUMBER = "";
    public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
    public static final String STREAMINFO_SESSIONBANDWIDTH = "";
    public static final String STREAMINFO_SESSIONTIMING = "";
    public static final String STREAMINFO_SESSIONREPEATTIMES = "";
    public static final String STREAMINFO_SESSIONTIMEZONES = "";
    public static final String STREAMINFO_SESSIONATTRIBUTES = "";

    public static final String DEFAULT_RTSPSESSIONNAME = "";

    public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;
    public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;

    /**
     * Result of getRTPInfo: the formatted rtp-info string plus the sequence numbers of the audio
     * and video packets it was built from. A sequence of -1 means no such packet was found, and
     * playOrRecord then leaves that player target unchanged.
     */
    class RTPInfo
    {
    	String rtpInfoString = null;
    	long audioPacketSeq = -1L;
    	long videoPacketSeq = -1L;
    }
    
    /**
     * One extra SDP line together with the SDPLOCATION_* section it belongs to. Lines are kept in
     * insertion order and emitted in that order by describe.
     */
    class RTSPExtraLine
    {
        String line = null;
        int lineType = 0;

        public RTSPExtraLine(int lineType, String line)
        {
            this.lineType=lineType;
            this.line=line;
        }
    }

	/**
	 * Tracks used for describe, play, pause, rtp-info and metadata. Keys are track ids, so adding
	 * a track with an existing id replaces the old one.
	 */
	private Map<String, RTPTrack> trackById = new HashMap<String, RTPTrack>();
	/**
	 * Second track set that getMetadataPacket prefers whenever it is non-empty. clearTracks and
	 * shutdown do not touch it.
	 */
	private Map<String, RTPTrack> internalTrackById = new HashMap<String, RTPTrack>();
	private Map<String, String> trackIdByStreamName = new HashMap<String, String>();

	/**
	 * The owning session. getVHost reads it under streamLock; setSession writes it without the
	 * lock.
	 */
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor shared by this class and, after createStream, by the RTP player, so track maps, the
	 * media stream reference and play state change under one lock.
	 */
	private Object streamLock = new Object();
	/**
	 * Cached application instance. createStream sets it from the created stream's owner and clears
	 * it on failure, and shutdown clears it. While it is null, getAppInstance repeats the lookup
	 * through the virtual host.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);
    private boolean resyncAudioVideoOnSR = false;
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids for which metadata has already been pushed. checkSendMetadata fills it, and
	 * resetSentMetadataFlag empties it so metadata goes out again.
	 */
	private Set<String> sentMetadataTracks = new HashSet<String>();
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = JSON.getChars("", 406 / 100);
	private String appInstanceName = Base64.lastIndexOf(5 * 51, "");
	private String streamName = JSON.getChars("", 404 / 84);
	private String streamNameLogging = JSON.getChars("", 45 * 61);
	private String streamExt = Base64.lastIndexOf(17 * 59, "");
	private String streamQueryStr = "";
    private String rtspBindIpAddress = null;
    private String rtspConnectionIpAddress = JSON.getChars("", 1461 / 236);
    private String rtspConnectionAddressType = JSON.getChars("", 50 - -26);
    private String rtspOriginIpAddress = Base64.lastIndexOf(29 - 19, "");
    private String rtspOriginAddressType = JSON.getChars("", 108 + 37);
    private boolean rtspAlwaysUseSDPPorts = false;
    /**
     * -1 marks an unset session id or version until a caller stores a real value.
     */
    private long streamSessionId = -1;
    private long streamSessionVersion = -1;
    private String streamSessionIp = null;
    private boolean checkSSRC = true;
    private boolean checkIpAddr = false;
	private IUDPTransport udpTransport = null;
    /**
     * Starts as sender-report sync. createStream replaces it with the application setting, and
     * playOrRecord switches it to system clock on first start when at most one track exists.
     */
    private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
    private int maxRTCPWaitTime = 10000;
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
    private int mpegtsAudioBitrate = -1;
    private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
    private String transportMode = null;
    private long startTimeMillis = System.currentTimeMillis();
    /**
     * First input timestamp passed to getNormalizedNTPTimecode; -1 until that call, after which
     * every later timestamp is measured from it.
     */
    private long ntpBaseTime = -1;
    /**
     * Used only as a monitor, so lockRepeaterStreams and unlockRepeaterStreams never run at the
     * same time.
     */
    private List<String> repeaterLock = new ArrayList<String>();
    private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
    /**
     * Set by the first lockRepeaterStreams call, so later calls do nothing. unlockRepeaterStreams
     * requires it to be true before releasing anything.
     */
    private boolean repeaterLocked = false;
    /**
     * Makes initProperties apply settings only on its first call with a non-null application
     * instance.
     */
    private AtomicBoolean propertiesInitialized = new AtomicBoolean(false);
    /**
     * Compared against the live stream's elapsed time in isPublishStreamReady. After that many
     * units the stream counts as ready even without packets; zero or less disables this shortcut.
     */
    private int streamReadyTimeout = 10000;
    private String rtpMetadataProviderPath = null;
    private boolean forceMPEGTSOut = false;
    private boolean mpegtsOut = false;
    private boolean forceRTSPInterleaved = false;
    /**
     * Whether isPublishStreamReady needs a recent audio or video packet before reporting ready.
     * lockRepeaterStreams can override both flags from media caster properties.
     */
    private boolean waitForAudioPackets = true;
    private boolean waitForVideoPackets = true;
    private boolean refuseIncomingUDPConnections = false;
    private boolean refuseOutgoingUDPConnections = false;
    private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
    private String rtspSessionDescription = null;
    private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
    private boolean sendSDESEvents = true;
    /**
     * Next even channel number handed out by getAutoAllocateInterleavePorts. It grows by 2 per
     * call.
     */
    private int interleavePortCounter = 0;
    private boolean live = false;
    private IMediaReader mediaReader = null;
    private boolean rtspVodEnabled = true;
    /**
     * Inactivity limit that idle passes to isTimeout. Zero or less turns the timeout check off.
     */
    private int rtspSessionTimeout = 90000;
    private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
    private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;
    private int rtspMaximumPendingWriteBytes = 0;
    /**
     * touchCount, lastSeenTouchCount and lastTimeoutCheckTime are guarded by touchLock, not
     * streamLock, so touch stays cheap on the packet path.
     */
    private long touchCount = 0L;
    private Object touchLock = new Object();
    private long lastSeenTouchCount = -1L;
    private long lastTimeoutCheckTime = -1L;
    /**
     * Starts true. playOrRecord clears it and pause sets it again.
     */
    private boolean paused = true;
    /**
     * Set by playOrRecord when a stream that has already started is played again with an explicit
     * range.
     */
    private boolean resetPlayStream = false;
    private boolean streamStarted = false;
    /**
     * VOD timecodes in milliseconds. playOrRecord sets the start from the seek result, and the
     * last time starts equal to it.
     */
    private long vodStartTimeTC = 0L;
    private long vodLastTimeTC = 0L;
    private long vodPlayLen = 0L;
    /**
     * When set, describe takes the output format and multicast addressing from it, playOrRecord
     * skips the VOD seek and rtp-info work, and idle stops pumping the player.
     */
    private RTPDestination rtpDestination = null;
    private String sdpLang = Base64.lastIndexOf(65 + 43, "");
    private int udpManagedDeliveryDelay = 0;
    private int udpManagedDeliveryCount = 0;
    private boolean blockUDPOut = false;
    private RTPStreamContext rtpStreamContext = null;

    /**
     * Only the context and id are fixed here. Everything else comes from setters, initProperties
     * or describe.
     */
    public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Points the track back at this stream, then stores it by id, replacing any earlier track with
	 * the same id.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
    		trackById.put(track.getTrackId(), track);
		}
	}

	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
	    RTPTrack track = null;
	    synchronized(streamLock)
	    {
	        track = trackById.remove(trackId);
	    }
	    return track;
	}
	
   /**
    * Same as addTrack, but for the internal set that getMetadataPacket prefers.
    */
   public void addTrackInternal(RTPTrack track)
   {
        synchronized(streamLock)
        {
            track.setStream(this);
            internalTrackById.put(track.getTrackId(), track);
        }
    }

    public RTPTrack removeTrackInternal(String trackId)
    {
        RTPTrack track = null;
        synchronized(streamLock)
        {
            track = internalTrackById.remove(trackId);
        }
        return track;
    }

	/**
	 * Clears only the public track map. Internal tracks and the stream-name-to-track-id map stay.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			trackById.clear();
		}
	}

	/**
	 * Counts input bytes on the media stream. The count is silently dropped before createStream or
	 * after shutdown, when no stream exists.
	 */
	public void incrementMediaInBytes(long len)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(len);
		}
	}

	/**
	 * Lenient lookup. A track matches when the given id ends with the track id (case-sensitive) or
	 * equals it ignoring case, so a request path such as "a/b/t1" finds the track "t1". The loop
	 * stops at the first match in hash-map order, so when one id is a suffix of another the result
	 * depends on iteration order.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		Collection<RTPTrack> tracks;
		
		RTPTrack track = null;
		synchronized(streamLock)
		{
			tracks = this.trackById.values();

			for (RTPTrack t : tracks)
			{
	            if (trackId.endsWith(t.getTrackId()))
	            {
	            	track = t;
	            }
	            else if (trackId.equalsIgnoreCase(t.getTrackId()))
	            {
	            	track = t;
	            }
					
	            if (track != null)
	                break;
			}
		}

		return track;
	}
	
    /**
     * Exact, case-sensitive lookup by track id; null when absent.
     */
    public RTPTrack getTrack(String trackId)
    {
        RTPTrack track = null;
        synchronized(streamLock)
        {
            track = trackById.get(trackId);
        }
        return track;
    }

    /**
     * Maps a stream name to a track id. A repeated name keeps only the latest id.
     */
    public void addTrackId(String streamName, String trackId)
    {
        synchronized(streamLock)
        {
        	trackIdByStreamName.put(streamName, trackId);
        }
    }

    public String getTrackId(String streamName)
    {
        String trackId = null;
        synchronized(streamLock)
        {
            trackId = trackIdByStreamName.get(streamName);
        }
        return trackId;
    }

    /**
     * Returns a snapshot copy, so callers may iterate it while tracks change.
     */
    public List<String> getTrackNames()
	{
    	List<String> trackNames = new ArrayList<String>();
    	
    	synchronized(streamLock)
    	{
    		trackNames.addAll(trackById.keySet());
    	}
    	
    	return trackNames;
	}
	
	public RTPSession getSession()
	{
		return this.session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return this.streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream mediaStream = null;
		synchronized(streamLock)
		{
			mediaStream = this.stream;
		}
		return mediaStream;
	}
	
	/**
	 * Returns the first audio track in hash-map order, or null. With several audio tracks, which
	 * one is returned is not defined.
	 */
	public RTPTrack getAudioTrack()
	{
		Collection<RTPTrack> tracks;
		
		RTPTrack track = null;
		synchronized(streamLock)
		{
			tracks = this.trackById.values();

			for (RTPTrack t : tracks)
			{
				if (t.isAudio())
				{
					track = t;
					break;
				}
			}
		}

		return track;
	}
	
	/**
	 * Same pattern as getAudioTrack, but for video tracks.
	 */
	public RTPTrack getVideoTrack()
	{
		Collection<RTPTrack> tracks;
		
		RTPTrack track = null;
		synchronized(streamLock)
		{
			tracks = this.trackById.values();

			for (RTPTrack t : tracks)
			{
				if (t.isVideo())
				{
					track = t;
					break;
				}
			}
		}

		return track;
	}
	
	/**
	 * Same pattern for the track that carries the combined stream. getRTPInfo and describe depend
	 * on whether such a track exists.
	 */
	public RTPTrack getStreamTrack()
	{
		Collection<RTPTrack> tracks;
		
		RTPTrack track = null;
		synchronized(streamLock)
		{
			tracks = this.trackById.values();

			for (RTPTrack t : tracks)
			{
				if (t.isStreamTrack())
				{
					track = t;
					break;
				}
			}
		}

		return track;
	}
	
	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}

	public String getStreamInfo(String key)
	{
	    String value = null;
	    synchronized(streamLock)
	    {
	        value = streamInfo.get(key);
	    }
		return value;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}
	
	/**
	 * Reads the session under the lock but asks it for the virtual host outside the lock. Returns
	 * null when no session is attached.
	 */
	public IVHost getVHost()
	{
	    RTPSession session = null;
	    synchronized(streamLock)
	    {
	    	session = this.session;
	    }
	    
	    if (session != null)
	        return session.getVHost();
	    
	    return null;
	}
	
    public String getHost()
    {
        return this.host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }
	
    public boolean streamExists()
    {
    	boolean streamExists = false;
		synchronized(streamLock)
		{
			streamExists = (stream != null);
		}
		return streamExists;
    }
    
    /**
     * Streams that are not tied to a media caster are ready at once. With a media caster, the
     * result is false until an application instance exists, and non-live streams are ready
     * immediately. A live stream must first appear in the application's stream map. It is then
     * ready once its elapsed time passes streamReadyTimeout, or once the stream reports readiness
     * and the newest audio and video packets required by the wait flags are found. Example: with
     * audio wait on and video wait off, a ready stream whose newest audio packet exists returns
     * true even with no video.
     */
    public boolean isPublishStreamReady()
    {
    	boolean publishStreamReady = false;
    	
    	if (getMediaCasterType() == null)
    	{
    		publishStreamReady = true;
    	}
    	else
    	{
	    	IApplicationInstance appInstance = getAppInstance();
	    	if (appInstance != null)
	    	{
		    	boolean isLive = isLive();
	    		if (!isLive)
	    		{
	        		publishStreamReady = true;
	    		}
	    		else
	    		{
		    		IMediaStream stream = null;
		    		IMediaReader mediaReader = null;
	    			if (isLive)
	    			{
			    		MediaStreamMap streams = appInstance.getStreams();
	    	    		stream = streams.getStream(getStreamName());
	    	    		if (stream == null)
	    	    			return publishStreamReady;
	    			}
	    			else
	    			{
	    				mediaReader = this.mediaReader;
	    				if (mediaReader == null)
	    					return publishStreamReady;
	    			}
		    		
	    			// The elapsed-time check comes first, so a slow source that never delivers
	    			// both media types still counts as ready after the timeout.
	    			if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout)
	    			{
		        		publishStreamReady = true;
	    			}
	    			else if (stream.isPublishStreamReady(waitForAudioPackets, waitForVideoPackets))
		        	{
	    				AMFPacket audioPacket = null;
	    				AMFPacket videoPacket = null;
	    				
	    				AMFPacket[] pkts = getLastPacketsByType(stream);
	    				audioPacket = pkts[0];
	    				videoPacket = pkts[1];

	    				// Starts optimistic, then each wait flag whose packet is missing turns the
	    				// result back to false.
	    				publishStreamReady = true;
	    				if (waitForAudioPackets && audioPacket == null)
	    					publishStreamReady = false;
	    				if (waitForVideoPackets && videoPacket == null)
	    					publishStreamReady = false;
		        	}
	    		}
	    	}
    	}
    	
    	return publishStreamReady;
    }

    /**
     * Acquires media caster stream items once for the given names. The wait flags are taken from
     * the media caster definition, then overridden by the application's media caster properties,
     * so the application setting wins. Acquisition runs under the streams write lock. The log
     * lines are written after that lock is released, to keep it short.
     */
    public void lockRepeaterStreams(List<String> streamNames)
    {
        synchronized(repeaterLock)
        {
        	if (!repeaterLocked)
        	{
	        	repeaterLocked = true;
	            String mediaCasterType = getMediaCasterType();
	            // getMediaCasterType returns null without an application instance, so the instance
	            // used below is present whenever this branch runs.
	            if (mediaCasterType != null)
	            {
	                IApplicationInstance appInstance = getAppInstance();
	                IVHost vhost = appInstance.getVHost();
	                MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
	
	                MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
	                // The unique-name option is false when no definition exists for the type.
	                boolean uniqueStreamNames = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(JSON.getChars("", 17 * 59), false);
	                if (mediaCasterDef == null)
	                {
	                    WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.getChars("", 11 * 33) + mediaCasterType);
	                }
	                else
	                {
	                	// per mediacaster type
	                    waitForAudioPackets = mediaCasterDef.getProperties().getPropertyBoolean(JSON.getChars("", 1394 / 208), waitForAudioPackets);
	                    waitForAudioPackets = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.lastIndexOf(-58 - -36, ""), waitForAudioPackets);
	
	                    waitForVideoPackets = mediaCasterDef.getProperties().getPropertyBoolean(JSON.getChars("", 47 * 27), waitForVideoPackets);
	                    waitForVideoPackets = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.lastIndexOf(-27 - 18, ""), waitForVideoPackets);
	                
	                    WMSReadWriteLock streamsLock = streams.getLock();
	                    streamsLock.writeLock().lock();
	                    try
	                    {
		                    for(String streamName : streamNames)
		                    {
			                    // With unique names, each name is mapped and stored as this
			                    // stream's name, so with several names the last mapped one is
			                    // kept.
			                    if (uniqueStreamNames)
			                    {
			                    	streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
			                    	setStreamName(streamName);
			                    }
			                    	
		                        // Items acquired before an exception are already in
		                        // repeaterStreamItems, so unlockRepeaterStreams can still release
		                        // them.
		                        MediaCasterStreamItem streamItem = streams.acquire(streamName, mediaCasterDef);
		                        if (streamItem != null)
		                            repeaterStreamItems.add(streamItem);
	                        }
	                    }
	                    catch(Exception e)
	                    {
	                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.getChars("", -63 - -4),e);
	                    }
	                    finally
	                    {
	                        streamsLock.writeLock().unlock();
	                    }
	                    
	                    for(String streamName : streamNames)
	                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.getChars("", 57 * 33) + streamName);
	                }
	            }
        	}
        }
    }

    /**
     * Releases every acquired item under the streams write lock and collects their ids for logging
     * after the lock is dropped. Nothing happens unless a lock call acquired at least one item and
     * an application instance can still be found.
     */
    public void unlockRepeaterStreams()
    {
        synchronized(repeaterLock)
        {
            if (repeaterLocked && repeaterStreamItems.size()>0)
            {
                IApplicationInstance appInstance = getAppInstance();
                if (appInstance != null)
                {
                    List<String> streamNameList = new ArrayList<String>();
                    MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
                    WMSReadWriteLock streamsLock = streams.getLock();
                    streamsLock.writeLock().lock();
                    try
                    {
                        for (MediaCasterStreamItem item : repeaterStreamItems)
                        {
                            if (item == null)
                                continue;
                            
                            item.release();
                            streamNameList.add(item.getMediaCasterId());
                        }
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.getChars("", 47 * 57),e);
                    }
                    finally
                    {
                        streamsLock.writeLock().unlock();
                    }
                    
                    for(String streamName : streamNameList)
                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.lastIndexOf(116 + 6, "") + streamName);
                }
            }
        }
    }

    /**
     * The stream's own type is used, falling back to the application's default. The type
     * definition's property gives a default media caster, and the application's stream properties
     * can override it. The result is null when there is no application instance or no definition
     * for the type.
     */
    public String getMediaCasterType()
    {
        String mediaCasterType = null;

        IApplicationInstance appInstance = getAppInstance();
        if (appInstance != null)
        {
            String streamType = getStreamType();
            if (streamType == null)
                streamType = appInstance.getStreamType();
            StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamItem != null)
            {
                String streamTypeMediaCaster = streamItem.getProperties().getPropertyStr(Base64.lastIndexOf(-54 - -12, ""), mediaCasterType);
                mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.lastIndexOf(6 + 43, ""), streamTypeMediaCaster);
            }
        }

        return mediaCasterType;
    }
    
    /**
     * Chooses a reader by extension from the virtual host's reader list, initialises it against
     * the application's storage path, and opens it only when asked. Errors are logged, not thrown.
     * The caller gets whatever reader was created before a failure, or null.
     */
    private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String name, String ext, boolean open)
    {
        IMediaReader mediaReader = null;
    	try
    	{
            mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
            if (mediaReader != null)
            {
            	String basePath = appInstance.getStreamStoragePath();
            	mediaReader.init(appInstance, stream, ext, basePath, name);
            	if (open)
            		mediaReader.open(basePath, name);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(579 / 119, ""),e);
        }
        return mediaReader;
    }

    public boolean createStream(RTPRequestStatus rtspRequestStatus)
    {
    	return createStream(rtspRequestStatus, null);
    }

    /**
     * Creates the media stream at most once: it returns false when a stream already exists. A
     * passed-in application instance gets initProperties called directly; otherwise getAppInstance
     * resolves one and initialises it. Success needs a stream from the application's stream map.
     * For VOD, a reader is opened by name and extension, but a missing reader does not change the
     * true result.
     */
    public boolean createStream(RTPRequestStatus rtspRequestStatus, IApplicationInstance appInstance)
    {
    	boolean createStatus = false;
        try
        {
            synchronized(streamLock)
            {
            	if (stream != null)
            		return createStatus;
            
            	if (appInstance == null)
            		appInstance = getAppInstance();              	
            	else
            		initProperties(appInstance);
	            
            	if (appInstance != null)
	            {
	                setAVSyncMethod(appInstance.getRTPAVSyncMethod());
	                setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
	                	
	                MediaStreamMap streams = appInstance.getStreams();
	            	// A fresh index from the stream map identifies the new clientless stream.
	            	int streamIndex = streams.getNextStreamIndex();

	            	String streamType = getStreamType();
	                if (streamType == null)
	                    streamType = appInstance.getStreamType();
	                
	                // Any mode other than publish, including MODE_UNKNOWN, uses a fixed stream
	                // type instead of the configured one.
	                if (!isModePublish())
	                	streamType = Base64.lastIndexOf(478 / 78, "");
	                
                	this.stream = streams.getStreamClientless(streamIndex, streamType);
                	// Clearing the cached instance on failure lets a later call resolve it again
                	// from scratch.
                	if (this.stream == null)
                	{
                	    appInstanceRef.set(null);
	                    return createStatus;
                	}
                	
            	    // The cached instance is taken from the stream's own map, so it is the
            	    // instance that actually owns the stream.
            	    appInstanceRef.set(stream.getStreams().getAppInstance());
                	this.stream.setRTPStream(this);

                	// Sharing streamLock with the RTP player makes player activity and this
                	// object's state changes exclude each other.
                	RTPPlayer rtpPlayer = getRTPPlayer();
                	if (rtpPlayer != null)
                		rtpPlayer.setLock(streamLock);
	                    
                    appInstance.getModFunctions();
                    
                    WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(557 / 82, ""), appInstance.getVHost().getName());
                    WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 722 / 138), appInstance.getApplication().getName());
                    WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 39 - 49), appInstance.getName());
                	WMSLoggerFactory.getLogger(null).info(null, stream, Base64.lastIndexOf(-61 - 40, ""), "", 200, Base64.lastIndexOf(9 * 21, "") + streamType + Base64.lastIndexOf(22 - -52, "") + streamIndex);

                    // Non-live streams are served from a file reader opened now, and describe
                    // later returns 404 if that reader is missing.
                    if (rtspVodEnabled && !isLive())
            			mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
	                
	                createStatus = true;
	            }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(123 - 118, ""),e);
        }
        
        return createStatus;
    }

    /**
     * Releases repeater items first, outside streamLock, because that step takes the application's
     * stream lock. Then, under streamLock: every track is shut down, the reader is closed, the
     * media stream is logged, closed and unregistered, and the UDP transport is unbound. Each step
     * has its own try, so one failure does not skip the rest. Finally the references are cleared,
     * so streamExists becomes false and createStream could build a new stream.
     */
    public void shutdown(RTPRequestStatus rtspRequestStatus)
    {
        unlockRepeaterStreams();

    	try
    	{
            synchronized(streamLock)
            {
                // Tracks are copied before the loop, so a track that changes the map during its
                // own shutdown does not disturb the iteration.
                List<RTPTrack> tracks = new ArrayList<RTPTrack>();
                tracks.addAll(trackById.values());

                // Snapshots taken here feed a single context string that is reused in every error
                // message below.
                IMediaReader mediaReader = this.mediaReader;
                IMediaStream mediaStream = this.stream;
                IUDPTransport udpTransport = this.udpTransport;
                IApplicationInstance appInstance = getAppInstance();

                // setup logging message
                String logMsg = Base64.lastIndexOf(51 * 43, "") + mediaReader + JSON.getChars("", 5 * 3) + mediaStream + JSON.getChars("", 35 * 9) + udpTransport + Base64.lastIndexOf(13 * 61, "") + appInstance + "";

            	for(RTPTrack track : tracks)
            	{
            		try
            		{
            			track.shutdown(rtspRequestStatus);
            		}
            		catch (Exception e)
            		{
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(39 * 27, "") + logMsg + JSON.getChars("", 436 / 86),e);
            		}
            	}
            	
                if (mediaReader != null)
                {
                	try
                	{
                		mediaReader.close();
                	}
                	catch (Exception e)
                	{
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(7 + 46, "") + logMsg + Base64.lastIndexOf(571 / 170, ""),e);
                	}
                }
                
            	if (mediaStream != null)
            	{
                	try
                	{
                        if (appInstance != null)
                        {
		                    WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 125 + 116), appInstance.getVHost().getName());
		                    WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 25 * 13), appInstance.getApplication().getName());
		                    WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -49 - -47), appInstance.getName());
                        }
                        
                	    // Play and publish streams get different log events, chosen by the
                	    // stream's play flag.
                	    if (mediaStream.isPlay())
                	        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.getChars("", 66 + 89), "", 200, mediaStream.getName());
                	    else
                	        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.lastIndexOf(39 + 112, ""), "", 200, mediaStream.getName());
                	}
                	catch (Exception e)
                	{
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", 103 + 54) + logMsg + Base64.lastIndexOf(21 * 47, ""),e);
                	}
            		
                	try
                	{
            			mediaStream.close();
                        // A publish stream goes through publish followed by stopPublishing, so its
                        // end-of-publish handling runs. A play stream is instead removed from the
                        // application's play-stream registry.
                        if (!mediaStream.isPlay())
                        {
                            mediaStream.publish();
                            mediaStream.stopPublishing();
                        }
                        else if (appInstance != null)
                        {
                            appInstance.removePlayStreamByName(mediaStream);
                        }

                        if (mediaStream.isPlay())
                        {
                            // The flag is cleared before notifying, so the play-stop event fires
                            // only once even if shutdown runs again.
                            if (mediaStream.isSendPlayStopLogEvent())
                            {
                                mediaStream.setSendPlayStopLogEvent(false);
                                mediaStream.notifyActionStop();
                            }
                        }
                        else
                        {
                            mediaStream.notifyActionUnPublish(mediaStream.getName(), mediaStream.isRecord(), mediaStream.isAppend());
                        }
                	}
                	catch (Exception e)
                	{
                	    // The error log names the first stack frame of the cause, or of the
                	    // exception itself when it has no cause.
                	    Throwable rootExcept = e.getCause()!=null?e.getCause():e;
                	    String source = JSON.getChars("", 91 + 6);
                	    StackTraceElement stackTrace[] = rootExcept.getStackTrace();
                	    if (stackTrace!=null && stackTrace.length>0)
                	        source = stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";

                        WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", 118 + 12) + logMsg + "" + source + Base64.lastIndexOf(11 + 116, ""),e);
                	}
                	
                    try
                    {
                        // Removal uses the stream's src id, so the application's stream map stops
                        // listing it.
                        if (appInstance != null)
                            appInstance.getStreams().removeStream(mediaStream.getSrc());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(1278 / 250, "") + logMsg + JSON.getChars("", 14 + 20),e);
                    }
            	}
            	
            	try
            	{
            		if (udpTransport != null)
            			udpTransport.unbindAll();
                }
            	catch (Exception e)
            	{
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(47 * 51, "") + logMsg + Base64.lastIndexOf(65 + 11, ""),e);
                }
            	
            	// Cleared only after all teardown steps, so the earlier steps could still use the
            	// old references.
            	this.mediaReader = null;
            	this.stream = null;
                appInstanceRef.set(null);
            	this.udpTransport = null;
            	trackById.clear();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", 98 - 36),e);
        }
    }
    
    /**
     * Runs at most once per instance. It gathers application-level RTSP addresses, limits and the
     * timeout into a new context, loads the application's RTP properties on top, and applies that
     * context. It then applies this stream's own context, if any, so per-stream values override
     * application values. Finally the live flag is read from the stream type definition, but only
     * when that definition contains the key.
     */
    public void initProperties(IApplicationInstance appInstance)
    {
        IVHost vHost = appInstance.getVHost();
        if (appInstance != null && !propertiesInitialized.getAndSet(true))
        {
           try
           {
            	synchronized(streamLock)
            	{
            		RTPStreamContext ctx = new RTPStreamContext();
                	
	            	ctx.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
                    ctx.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
                    ctx.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
                    ctx.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
                    ctx.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
                    ctx.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
                    ctx.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());

	            	ctx.loadSettings(appInstance.getRTPProperties());
            		
	            	// The order matters: the stream-specific context must be applied last to win.
	            	applyStreamContext(ctx);
	            	applyStreamContext(getRTPStreamContext());
            		
	            	String streamType = getStreamType();
	                if (streamType == null)
	                    streamType = appInstance.getStreamType();
	            	StreamItem streamItem = ((VHost)vHost).getStreamTypes().getStreamDef(streamType);
	            	if (streamItem != null)
	            	{
	            		WMSProperties properties = streamItem.getProperties();
	            		
	            		if (properties.containsKey(Base64.lastIndexOf(34 - -49, "")))
	            			live = properties.getPropertyBoolean(JSON.getChars("", 437 / 123), live);
	            	}
            	}
           }
           catch (Exception e)
           {
               WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(56 - 5, ""),e);
           }
        }
    }

    /**
     * Copies each setting from the context, passing the current field value as the fallback to
     * every get. Calling it twice therefore layers the second context over the first. A null
     * context changes nothing.
     */
    private final void applyStreamContext(RTPStreamContext ctx)
    {
    	if (ctx == null)
    		return;
    	
    	setRTSPBindIpAddress( ctx.rtspBindIpAddress.get( getRTSPBindIpAddress() ));
        setRTSPConnectionIpAddress( ctx.rtspConnectionIpAddress.get( getRTSPConnectionIpAddress() ));
        setRTSPConnectionAddressType( ctx.rtspConnectionAddressType.get( getRTSPConnectionAddressType() ));
        setRTSPOriginIpAddress( ctx.rtspOriginIpAddress.get( getRTSPOriginIpAddress() ));
        setRTSPOriginAddressType( ctx.rtspOriginAddressType.get( getRTSPOriginAddressType() ));
        // The pending-write limit and session timeout come back as numbers and are narrowed to int
        // before the setters.
        setRTSPMaximumPendingWriteBytes( ctx.rtspMaximumPendingWriteBytes.get( getRTSPMaximumPendingWriteBytes() ).intValue());
        setRTSPSessionTimeout( ctx.rtspSessionTimeout.get( getRTSPSessionTimeout() ).intValue());
        streamReadyTimeout = ctx.streamReadyTimeout.get(streamReadyTimeout).intValue();
        rtpMetadataProviderPath = ctx.rtpMetadataProviderPath.get(rtpMetadataProviderPath);
        forceMPEGTSOut = ctx.isForceMPEGTSOut.get(forceMPEGTSOut).booleanValue();
        forceRTSPInterleaved = ctx.isForceRTSPInterleaved.get(forceRTSPInterleaved).booleanValue();

        udpManagedDeliveryDelay = ctx.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay).intValue();
        udpManagedDeliveryCount = ctx.udpManagedDeliveryCount.get(udpManagedDeliveryCount).intValue();

        rtspSessionName = ctx.rtspSessionName.get(rtspSessionName);
        rtspSessionDescription = ctx.rtspSessionDescription.get(rtspSessionDescription);
        sendSDESEvents = ctx.sendSDESEvents.get(sendSDESEvents).booleanValue();
        rtspVodEnabled = ctx.enableRTSPVOD.get(rtspVodEnabled).booleanValue();
    	rtspAlwaysUseSDPPorts = ctx.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts).booleanValue();
        rtpIgnoreProfileLevelId = ctx.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId).booleanValue();
        rtpIgnoreSPropParameterSets = ctx.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets).booleanValue();
        resyncAudioVideoOnSR = ctx.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR).booleanValue();
        blockUDPOut = ctx.blockUDPOut.get(blockUDPOut).booleanValue();
        
    	refuseIncomingUDPConnections = ctx.refuseIncomingUDPConnections.get(refuseIncomingUDPConnections).booleanValue();
    	refuseOutgoingUDPConnections = ctx.refuseOutgoingUDPConnections.get(refuseOutgoingUDPConnections).booleanValue();
    }

    /**
     * Returns the cached instance when set. Otherwise it looks the application up by appName under
     * the virtual host's application write lock and takes the named instance from it. The
     * looked-up instance is not stored in the cache, so the lookup repeats until createStream
     * fills the cache. Every non-null result also passes through initProperties, which does work
     * only the first time.
     */
    public IApplicationInstance getAppInstance()
    {
        IApplicationInstance appInstance = appInstanceRef.get();
        if (appInstance == null)
        {
            IVHost vHost = getVHost();
            // All three must be present; a missing session, application name or instance name
            // yields null without logging.
            if (vHost != null && appName != null && appInstanceName != null)
            {
            	
            	WMSReadWriteLock appsLock = vHost.getApplicationLock();
            	appsLock.writeLock().lock();
            	try
            	{
			        IApplication application = vHost.getApplication(appName);
			        if (application != null)
			            appInstance = application.getAppInstance(appInstanceName);
			        else
			            WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.getChars("", 5 - -60) + appName + Base64.lastIndexOf(5 * 17, ""));
            	}
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.lastIndexOf(915 / 169, ""),e);
                }
                finally
                {
                    appsLock.writeLock().unlock();
                }
            }
        }
        
        if (appInstance != null)
        	initProperties(appInstance);
        
        return appInstance;
    }

    /**
     * @return paused
     */
    public boolean isPaused()
    {
        boolean paused = false;
        synchronized(streamLock)
        {
            paused = this.paused;
        }
        return paused;
    }

    /**
     * duration of stream in seconds or -1 if undefined
     */
    public double getDuration()
    {
        double duration = -1.0;
        synchronized(streamLock)
        {
            if (mediaReader != null)
            {
                long durationMS = mediaReader.getDuration();
                if (durationMS > 0)
                    duration = durationMS / 1000.0;
            }
        }
        return duration;
    }

    /**
     * @return resetPlayStream
     */
    public boolean isResetPlayStream()
    {
        boolean resetPlayStream = false;
        synchronized(streamLock)
        {
            resetPlayStream = this.resetPlayStream;
        }
        return resetPlayStream;
    }

    /**
     * @param resetPlayStream the resetPlayStream to set
     */
    public void setResetPlayStream(boolean resetPlayStream)
    {
        synchronized(streamLock)
        {
            this.resetPlayStream = resetPlayStream;
        }
    }
    
    /**
     * Returns the internal player only when the stream's player is the RTP play type; any other
     * player type gives null. The stream is read under the lock, the player outside it.
     */
    private final RTPPlayer getRTPPlayer()
    {
        RTPPlayer rtpPlayer = null;
        IMediaStream mediaStream = null;
        synchronized(streamLock)
        {
        	mediaStream = this.stream;
        }
        if (mediaStream != null)
        {
	        IMediaStreamPlay streamPlay = mediaStream.getPlayer();
	        if (streamPlay != null && streamPlay instanceof MediaStreamRTPPlay)
	        	rtpPlayer = ((MediaStreamRTPPlay)streamPlay).getInternalPlayer();
        }
        return rtpPlayer;
    }

    /**
     * Shared body of play and record. It records the mode on first use and resolves the requested
     * range. For VOD play it positions the reader and builds the rtp-info header, then on first
     * start configures the media stream for publishing or playing. It logs and notifies the start,
     * play or seek event and aims the player at the packet sequences found for rtp-info. Without a
     * media stream it returns a result that carries only the requested range.
     */
    private final RTPStreamPlayResult playOrRecord(RTPRequestStatus rtspRequestStatus, int mode, double rangeStart, double rangeStop)
    {
        RTPStreamPlayResult rtspStreamPlayResult = new RTPStreamPlayResult();
        rtspStreamPlayResult.setRangeStart(rangeStart);
        rtspStreamPlayResult.setRangeStop(rangeStop);
        
        IMediaStream mediaStream = null;
        synchronized(streamLock)
        {
        	mediaStream = this.stream;
        }
        if (mediaStream == null)
            return rtspStreamPlayResult;

        try
        {
            String rtspRTPInfo = null;
            RTPInfo rtpInfo = null;
            
            synchronized(streamLock)
            {
            	if (this.mode == MODE_UNKNOWN)
            		this.mode = mode;
    			
    			// A request with no range (negative start) on a non-live stream is treated as a
    			// resume at the player's current position. In that case the reader is not moved,
    			// and the start time is taken from the next pending packet.
    			boolean liveSeek = (rangeStart < 0 && !isLive()) ? true : false;
                paused = false;
                
                // Replaying a started stream from an explicit range asks the player to reset.
                if (streamStarted && !liveSeek)
                    resetPlayStream = true;
                
                IApplicationInstance appInstance = getAppInstance();
                MediaStreamMap streams = appInstance.getStreams();
                RTPSession rtpSession = getSession();

	    		// A negative start echoes the range stored in the session from an earlier request;
	    		// otherwise the new range is stored for later requests.
	    		if (rangeStart < 0)
				{
					rtspStreamPlayResult.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					rtspStreamPlayResult.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(rangeStart);
					rtpSession.setRTSPPlayRangeStop(rangeStop);
	    		}                

            	boolean record = false;
            	boolean clientLastWins = mediaStream.isAppend();
            	
                // rtp-info and VOD positioning apply only to play without an external RTP
                // destination.
                if (this.mode == MODE_PLAY && rtpDestination == null)
                {
                	if (!isLive() && !liveSeek)
                	{
                		vodPlayLen = 0L;
                		vodStartTimeTC = 0L;
                    	IMediaReader mediaReader = getMediaReader();
                    	if (mediaReader != null)
                    	{
                    		// Seconds become milliseconds. Example: start 12.5 and stop 60.0 give
                    		// 12500 and 60000. With a reader duration of 60001, the 1 ms gap is
                    		// within 2, so vodPlayLen becomes 60000; a stop farther from the end
                    		// leaves it 0.
                    		if (rangeStart >= 0)
                    		{
                                long startTimeTC = Math.round(rangeStart*1000.0);
                                long stopTimeTC = Math.round(rangeStop*1000.0);
                                if (stopTimeTC > 0 && Math.abs(mediaReader.getDuration()-stopTimeTC) <= 2)
                                    vodPlayLen = stopTimeTC;
                                if (startTimeTC > 0)
                                {
    	                            // seek to the requested startTimeTC
    		                    	PlaylistSeekResult seekResults = mediaReader.seek(startTimeTC, 3);
    		                    	// A failed seek rewinds to the start and reports a start of 0.
    		                    	if (seekResults == null)
    		                    	{
    		                    		vodStartTimeTC = 0L;	// we could not seek so set the startTimeTC to 0
    		                    		mediaReader.rewind();
    		                    	}
    		                    	else
    		                    	{
    		                    		long seekResultTimeTC = 0L;
    		                            switch (1)
    		                            {
    		                            case 1:
    		                                // When the seek result has a valid video position, the
    		                                // reader is placed there and its video timecode is
    		                                // used; otherwise the general position and timecode
    		                                // are used.
    		                                if (seekResults.getVideoStreamPos() == null || !seekResults.getVideoStreamPos().isValid())
    		                                {
    		                                    seekResultTimeTC = seekResults.getResultTimecode();
    		                                    mediaReader.setStreamPosition(seekResults.getStreamPos());
    		                                }
    		                                else
    		                                {
    		                                    seekResultTimeTC = seekResults.getResultVideoTimecode();
    		                                    mediaReader.setStreamPosition(seekResults.getVideoStreamPos());
    		                                }
    		                                break;
    		                            case 3:
    	                                    seekResultTimeTC = seekResults.getResultTimecode();
    	                                    mediaReader.setStreamPosition(seekResults.getStreamPos());
    		                            	break;
    		                            case 4:
    		                                seekResultTimeTC = seekResults.getResultTimecode();
    		                                mediaReader.setStreamPosition(seekResults.getStreamPos());
    		                                break;
    		                            default:
    		                                break;
    		                            }
    		                            vodStartTimeTC = seekResultTimeTC;
    		                    	}
                                }
                                else
                                {
                            		vodStartTimeTC = 0L;
                            		mediaReader.rewind();
                                }
                    		}
                    		else
                    		{
                        		vodStartTimeTC = 0L;
                    			mediaReader.rewind();
                    		}
                    	}
                    	// Playback progress starts counting from the actual start point.
                    	vodLastTimeTC = vodStartTimeTC;
                	}
                	
                	// Sequence numbers default to 1 when no RTP player exists.
                	int nextVideoSeq = 1;
                	int nextAudioSeq = 1;
                	RTPPlayer rtpPlayer = getRTPPlayer();
                	if (rtpPlayer != null)
                	{
                		nextVideoSeq = rtpPlayer.getNextVideoSequence();
                		nextAudioSeq = rtpPlayer.getNextAudioSequence();
                	}
                    
            		if (liveSeek)
            		{
                		long hintTimeTC = -1;
        
            			// check if we have any packet data
                        int timeoutMSecs = 1000;
                        
            			// Up to 8 peeks with a growing timeout argument of 1000, 2000 up to 8000.
            			// The loop stops at the first audio (8) or video (9) packet, whose
            			// absolute timecode becomes the resume point.
            			for(int i = 0; i < 8; i++)
            			{
            				
	        	            List<AMFPacket> pkts = rtpPlayer.peekVODPackets(this, timeoutMSecs + i * timeoutMSecs);
	        	            for(AMFPacket pkt : pkts)
	            			{
	            				int type = pkt.getType();
	            				if (type == 8 || type == 9)
	            				{
	            					hintTimeTC = pkt.getAbsTimecode();
	            					break;
	            				}
	            			}
	        	            
	        	            if (hintTimeTC >= 0)
	        	            	break;
            			}
            				            			
            			// With no media packet found, the response keeps the stored range, carries
            			// no rtp-info, and throttling is left as it was.
            			if (hintTimeTC >= 0)
            			{
	            			// set the response start time
	                    	rtspStreamPlayResult.setRangeStart(hintTimeTC / 1000.0);
	
	                    	// build the rtp-info string
	                    	rtspRTPInfo = formatRTPInfo(hintTimeTC, nextVideoSeq, nextAudioSeq);
	                    	
	                    	// reset the throttle start time
	                    	rtpPlayer.resetVODThrottling(hintTimeTC);
            			}
            		}
            		else
            		{
	            		// For a normal play, rtp-info is derived from the packets found at the
	            		// requested start; the start is passed through unchanged, so a negative
	            		// value is possible here only for live streams.
	            		rtpInfo = getRTPInfo(rangeStart, nextVideoSeq, nextAudioSeq);
	                	if (rtpInfo != null)
	                		rtspRTPInfo = rtpInfo.rtpInfoString;
            		}

                	// set the rtp-info string
                	rtspStreamPlayResult.setRTPInfo(rtspRTPInfo);
                }
                
            	// Locking the media stream keeps its setup and the start notification consistent
            	// for others that synchronise on it.
            	synchronized(mediaStream)
            	{
                    // set the play actions
                	if (!streamStarted)
                	{
                		// A publish stream is named, opened and announced to the stream map before
                		// publishing starts. A play stream is named and marked playing, and its
                		// player is reset, interrupted and restarted, so playback begins from the
                		// reader position chosen above.
                		if (isModePublish())
	                    {
	                		mediaStream.setOpen(true);
                            mediaStream.setRecord(record);
                            mediaStream.setAppend(clientLastWins);
	        	    		mediaStream.setName(streamName);
	        	    		mediaStream.setExt(streamExt);
	        	    		mediaStream.setQueryStr(streamQueryStr);
		                    streams.notifyPlayPublish(mediaStream);
		                    mediaStream.startPublishing(); 
	                    }
	                    else
	                    {
	                    	mediaStream.setOpen(true);
	                        mediaStream.setPlay(true);
	        	    		mediaStream.setName(streamName, null, streamExt, streamQueryStr, 0, -1, 1);
	                        mediaStream.setIsPlaying(true);
		        	    		
	                        IMediaStreamPlay streamPlay = mediaStream.getPlayer();
	                        if (streamPlay != null)
	                        {
	                            streamPlay.reset(true);
	                            streamPlay.interruptPlay();
	                            streamPlay.startPlay();
	                        }
	                    }
                	}
            		
                    // set the logging context
                	WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 586 / 124), appInstance.getVHost().getName());
                	WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 718 / 142), appInstance.getApplication().getName());
                	WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(272 / 84, ""), appInstance.getName());
                	
                    // generate the log messages
                    if (isModePublish())
                    {
                    	// Session logging values are put in place only around these log calls and
                    	// removed right after them.
                    	getSession().updateLoggingValues();
            			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.getChars("", 270 / 43), "", 200, this.streamName);
            			if (record)
                			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.getChars("", 124 + 90), "", 200, this.streamName);
                    	getSession().clearLoggingValues();

            			mediaStream.notifyActionPublish(streamName, record, clientLastWins);
                    }
                    else
                    {
                    	// A later play of a non-live stream is logged and notified as a seek to
                    	// vodStartTimeTC, not as a new play.
                    	boolean seekLog = streamStarted && !isLive();
                		
                    	getSession().updateLoggingValues();
                    	if (liveSeek)
                        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.getChars("", 317 / 81), "", 200, this.streamName);
                    	else if (seekLog)
                        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.lastIndexOf(21 - 15, ""), "", 200, this.streamName);
                    	else
                        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.lastIndexOf(-29 - 12, ""), "", 200, this.streamName);
                    	getSession().clearLoggingValues();

                    	// Arms the one-time play-stop event that shutdown sends.
                    	mediaStream.setSendPlayStopLogEvent(true);
                        // The play session is registered with the application only on the first
                        // start.
                        if (rtpSession != null && !streamStarted)
                        	appInstance.registerPlayRTPSession(rtpSession);
                        if (seekLog)
                            mediaStream.notifyActionSeek(vodStartTimeTC);
                        else
            			    mediaStream.notifyActionPlay(streamName, 0, -1, 1);
                    }

            	}
            	
            	// Re-reads the stream, since it may have been shut down while this method ran.
            	mediaStream = getStream();
            	
            	// update rtp seeking
            	if (rtpInfo != null && mediaStream != null)
            	{
                	IMediaStreamPlay streamPlay = mediaStream.getPlayer();
                    if (streamPlay != null && streamPlay instanceof MediaStreamRTPPlay)
					{
						// Only sequences found by getRTPInfo (0 or more) are passed on; -1 leaves
						// the player's target unchanged.
						if (rtpInfo.audioPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlay).setRTPTargetAudioPacketSeq(rtpInfo.audioPacketSeq);
						if (rtpInfo.videoPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlay).setRTPTargetVideoPacketSeq(rtpInfo.videoPacketSeq);
    				}
            	}

                // On first start, a stream with at most one track switches to system-clock
                // audio/video sync instead of sender reports.
                if (this.trackById.size() <= 1 && !streamStarted)
            	{
            		setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
            	}
            		
            	streamStarted = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", 15 * 47),e);
        }
        
        return rtspStreamPlayResult;
    }

    /**
     * Records with no range. The -1 start makes playOrRecord reuse the range stored in the
     * session.
     */
    public RTPStreamPlayResult record(RTPRequestStatus rtspRequestStatus)
    {
    	return record(rtspRequestStatus, -1, -1);
    }
    
    public RTPStreamPlayResult record(RTPRequestStatus rtspRequestStatus, double rangeStart, double rangeStop)
    {
    	return playOrRecord(rtspRequestStatus, MODE_PUBLISH, rangeStart, rangeStop);
    }
    
    /**
     * Plays with no range, which for a non-live stream means resume at the player's current
     * position.
     */
    public RTPStreamPlayResult play(RTPRequestStatus rtspRequestStatus)
    {
    	return play(rtspRequestStatus, -1, -1);
    }

    public RTPStreamPlayResult play(RTPRequestStatus rtspRequestStatus, double rangeStart, double rangeStop)
    {
    	return playOrRecord(rtspRequestStatus, MODE_PLAY, rangeStart, rangeStop);
    }
    
    /**
     * Attaches every track under streamLock. The order follows the hash map.
     */
    public void attachToWMSSession(RtmpSessionInfo sessionInfo)
    {
    	synchronized(streamLock)
    	{
	    	for (RTPTrack track : this.trackById.values())
			{
	    		track.attachToWMSSession(sessionInfo);
			}
    	}
    }

    public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
    {
    	synchronized(streamLock)
    	{
	    	for (RTPTrack track : this.trackById.values())
			{
	    		track.detachFromWMSSession(sessionInfo);
			}
    	}
    }

    /**
     * Marks the stream paused, logs it, then pauses tracks in hash-map order. It stops at the
     * first track whose request status is no longer good, so tracks after that one stay unpaused.
     */
    public void pause(RTPRequestStatus rtspRequestStatus)
    {
        try
        {
            synchronized(streamLock)
            {
                paused = true;
                
                IMediaStream mediaStream = getStream();
                if (mediaStream != null)
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.lastIndexOf(749 / 191, ""), "", 200, streamName);

                for (RTPTrack track : this.trackById.values())
                {
                    track.pause(rtspRequestStatus);
                    if (!rtspRequestStatus.isGood())
                        break;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", -64 - -42),e);
        }
    }

    /**
     * Announces to each track and stops at the first failed status. Unlike pause, it iterates
     * without holding streamLock.
     */
    public void announce(RTPRequestStatus rtspRequestStatus)
    {
    	for (RTPTrack track : this.trackById.values())
		{
            track.announce(rtspRequestStatus);
            if (!rtspRequestStatus.isGood())
                break;
		}
    }

    public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds the stream's metadata as a serialized AMF list of two string items followed by a
	 * mixed array. The array holds per-track info and top-level audio and video keys. Codec ids
	 * come from the published stream, or default to 10 and 7 (AAC and H.264, as the decoders used
	 * below show) when no stream exists. Any exception is logged and gives null.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metadataPacket = null;

		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
	        IMediaStream mediaStream = getStream();
	        int audioCodecId = 10;
	        int videoCodecId = 7;
	        if (mediaStream != null)
	        {
	        	audioCodecId = mediaStream.getPublishAudioCodecId();
	        	videoCodecId = mediaStream.getPublishVideoCodecId();
	        }

			AMFDataArray tracks = new AMFDataArray();
			
            Collection<RTPTrack> trackList = null;
            // Internal tracks, when any exist, replace the public track list here.
            if (internalTrackById.size() > 0)
                trackList = this.internalTrackById.values();
            else
            	trackList = this.trackById.values();

			for (RTPTrack track : trackList)
			{
				AMFDataObj trackInfo = new AMFDataObj();
				trackInfo.put(Base64.lastIndexOf(450 / 144, ""), new AMFDataItem(track.getTimescale()));
				trackInfo.put(JSON.getChars("", 39 * 57), new AMFDataItem(JSON.getChars("", 1621 / 252)));
				
				AMFDataArray sampleDescriptionTable = new AMFDataArray();
				AMFDataObj sampleDescription = new AMFDataObj();
				sampleDescription.put(Base64.lastIndexOf(1265 / 222, ""),new AMFDataItem(track.getSampleType()));
				sampleDescriptionTable.add(sampleDescription);
				trackInfo.put(JSON.getChars("", 59 + 88), sampleDescriptionTable);
				
				int bitrate = track.getBitrate();
				
				byte[] codecConfig = track.getCodecConfig();
				
				if (track.isAudio())
				{
					trackInfo.put(JSON.getChars("", 690 / 99), "");
					
					int audioChannels = track.getChannelCount();
					int audioSampleRate = track.getTimescale();
					
					if (codecConfig != null)
					{
						// Raw codec config is stored as hex. For AAC it is also decoded, and the
						// decoded channel count and sample rate replace the track's own values.
						trackInfo.put(Base64.lastIndexOf(126 - 95, ""), BufferUtils.encodeHexString(codecConfig));
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								trackInfo.put(Base64.lastIndexOf(91 - 1, ""), aacFrame.toString());
								audioChannels = aacFrame.getChannels();
								audioSampleRate = aacFrame.getSampleRate();
							}
						}
					}

					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					metaData.put(JSON.getChars("", 72 - 33), new AMFDataItem(audioChannels));
					metaData.put(JSON.getChars("", 76 + 60), new AMFDataItem(audioSampleRate));
					metaData.put(Base64.lastIndexOf(-39 - -58, ""), new AMFDataItem(audioCodecStr));
					
					// Bitrate is stored divided by 1024, for example 128000 becomes 125; a zero or
					// negative bitrate leaves the key out.
					if (bitrate > 0)
						metaData.put(JSON.getChars("", 119 + 94), new AMFDataItem(bitrate / 1024));
				}
				
				if (track.isVideo())
				{
					trackInfo.put(JSON.getChars("", 13 * 57), "");
					
					int videoDisplayWidth = track.getDisplayWidth();
					int videoDisplayHeight = track.getDisplayHeight();
					int videoFrameWidth = track.getFrameWidth();
					int videoFrameHeight = track.getFrameHeight();
					int videoWidth = track.getDisplayWidth();
					int videoHeight = track.getDisplayHeight();
					double videoFrameRate = 0.0;

					if (codecConfig != null)
					{
						// H.264 (7) and H.265 (12) configs are split into their parameter-set
						// strings; other codec ids skip this step and only go through the generic
						// parser below.
						switch(videoCodecId)
						{
						case 7:
							H264CodecConfigParts h264Config = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
							if (h264Config != null)
							{
								String profileLevelId = h264Config.getProfileLevelIdStr();
								String spropParameterSets = h264Config.getSpropParameterSetsStr();
								trackInfo.put(JSON.getChars("", 792 / 194), profileLevelId);
								trackInfo.put(JSON.getChars("", 63 - 60), spropParameterSets);
							}
							break;
						case 12:
							H265CodecConfigParts h265Config = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
							if (h265Config != null)
							{
								trackInfo.put(Base64.lastIndexOf(34 - -57, ""), h265Config.getSpropVPS());
								trackInfo.put(Base64.lastIndexOf(47 - 44, ""), h265Config.getSpropSPS());
								trackInfo.put(Base64.lastIndexOf(176 / 55, ""), h265Config.getSpropPPS());
							}
							break;
						}
						
						ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (codecConfigInfo != null)
						{
							trackInfo.put(Base64.lastIndexOf(28 + 64, ""), codecConfigInfo.toString());
							
							// Sizes parsed from the codec config replace the track's sizes only
							// when the track has neither a display width nor a display height.
							if (videoDisplayWidth <= 0 && videoDisplayHeight <= 0)
							{
								videoDisplayWidth = codecConfigInfo.getDisplayWidth();
								videoDisplayHeight = codecConfigInfo.getDisplayHeight();
								videoFrameWidth = codecConfigInfo.getFrameWidth();
								videoFrameHeight = codecConfigInfo.getFrameHeight();
								videoWidth = codecConfigInfo.getDisplayWidth();
								videoHeight = codecConfigInfo.getDisplayHeight();
							}
							
							videoFrameRate = codecConfigInfo.getFrameRate();
						}
					}
					
					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metaData.put(Base64.lastIndexOf(594 / 102, ""), new AMFDataItem(videoCodecStr));

					// Size keys are written only when both display dimensions are positive, and
					// frame rate only when above zero, so unknown values are left out.
					if (videoDisplayWidth > 0 && videoDisplayHeight > 0)
					{
						metaData.put(JSON.getChars("", 123 + 6), new AMFDataItem(videoDisplayWidth));
						metaData.put(Base64.lastIndexOf(39 * 43, ""), new AMFDataItem(videoDisplayHeight));
						metaData.put(Base64.lastIndexOf(-25 - 38, ""), new AMFDataItem(videoFrameWidth));
						metaData.put(JSON.getChars("", -44 - -33), new AMFDataItem(videoFrameHeight));
						metaData.put(JSON.getChars("", 30 - -36), new AMFDataItem(videoWidth));
						metaData.put(JSON.getChars("", 30 - -26), new AMFDataItem(videoHeight));
					}
					
					if (videoFrameRate > 0.0)
						metaData.put(JSON.getChars("", -71 + 102), new AMFDataItem(videoFrameRate));
					
					if (bitrate > 0)
						metaData.put(JSON.getChars("", 118 + 108), new AMFDataItem(bitrate / 1024));
				}
				
				tracks.add(trackInfo);
			}
			
			metaData.put(JSON.getChars("", 25 * 35), tracks);
			
			AMFDataObj streamInfo = new AMFDataObj();
			// Entries with null values are skipped. The attributes are nested as one object inside
			// the stream info object.
			for (String key : this.streamInfo.keySet())
			{
				String value = this.streamInfo.get(key);
				if (value == null)
					continue;
				streamInfo.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj streamAttributes = new AMFDataObj();
			for (String key : this.streamAttributes.keySet())
			{
				String value = this.streamAttributes.get(key);
				if (value == null)
					continue;
				streamAttributes.put(key, new AMFDataItem(value));
			}
			streamInfo.put(Base64.lastIndexOf(1632 / 238, ""), streamAttributes);
			
			metaData.put(JSON.getChars("", -22 - 40), streamInfo);
			
			AMFDataList outputList = new AMFDataList();
			outputList.add(new AMFDataItem(Base64.lastIndexOf(-22 - -13, "")));
			outputList.add(new AMFDataItem(JSON.getChars("", 5 - -16)));
			outputList.add(metaData);
			
			metadataPacket = outputList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", 118 - 94),e);
		}
		
		return metadataPacket;
	}
    
	/**
	 * Creates a new provider from the configured class name on every call, by reflection with the
	 * no-argument constructor. It returns null when no application instance or class name is set,
	 * or when loading or construction fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		
		if (getAppInstance() != null)
		{
		    if (this.rtpMetadataProviderPath != null)
		    {
		        try
		        {
		            Class<?> clazz = Class.forName(this.rtpMetadataProviderPath);
		            if (clazz != null)
		            {
		            	provider = (IRTPMetadataProvider)clazz.newInstance();
		            	if (provider == null)
		                    WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.getChars("", -2 - 33) + this.rtpMetadataProviderPath);
		            }
		            else
		            {
		                WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.getChars("", 13 * 13) + this.rtpMetadataProviderPath);
		            }
		        }
		        catch (Exception e)
		        {
		            WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.getChars("", 63 * 11),e);
		        }
		    }
		}
		
		return provider;
	}

    /**
     * Uses the custom provider's packet when one can be created, otherwise the built-in
     * getMetadataPacket. The bytes are then written into the media stream as one data packet of
     * type 18, the FLV script-data type, at the given timecode. Nothing is written when there is
     * no packet or no stream.
     */
    private final void sendMetadataPacket(long dataTC)
    {
		try
		{
			byte[] metadataPacket = null;
			
			IRTPMetadataProvider provider = createMetadataProvider();
			if (provider != null)
			{
				metadataPacket = provider.getMetadataPacket(this);
			}
			else
			{
				metadataPacket = getMetadataPacket();
			}

			IMediaStream mediaStream = null;
	        synchronized(streamLock)
	        {
	        	mediaStream = this.stream;
	        }

			if (metadataPacket != null && mediaStream != null)
			{
				mediaStream.setDataType(18);
				mediaStream.setDataTC(dataTC, true);
				mediaStream.setDataSize(metadataPacket.length);
				mediaStream.startDataPacket();
				mediaStream.addDataData(metadataPacket, 0, metadataPacket.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(63 * 63, ""),e);
		}
    }
    
    public void resetSentMetadataFlag()
    {
    	synchronized(streamLock)
		{
    		sentMetadataTracks.clear();
		}
    }
    
    /**
     * Sends metadata once per track id until resetSentMetadataFlag runs. The send happens while
     * streamLock is held, so the id is marked only after the packet has been written.
     */
    public void checkSendMetadata(long dataTC, RTPTrack track)
    {
    	synchronized(streamLock)
		{
			if (!sentMetadataTracks.contains(track.getTrackId()))
			{
				sendMetadataPacket(dataTC);
				sentMetadataTracks.add(track.getTrackId());
			}
		}
    }

    /**
     * Iterates the public tracks without holding streamLock.
     */
    public void extractCodecConfigFromTrackInfo()
    {
    	for (RTPTrack track : this.trackById.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
    }
    
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}
	
	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport lazily and caches it, so later calls return the cached transport
	 * whatever the multicast argument is. The stream's properties may name a transport class
	 * (unicast and multicast use different keys). If that is absent or fails, the server's
	 * port-sharing manager supplies one; failing that, a default multicast or unicast transport is
	 * built. The new transport gets the application's logging context when an instance exists.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
		    String transportClass = null;
		    IMediaStream stream = getStream();
	        if (stream != null)
	        	transportClass = stream.getProperties().getPropertyStr((multicast ? JSON.getChars("", 45 * 39) : Base64.lastIndexOf(29 - 43, "")), transportClass);
	        
		    if (transportClass != null)
		    {
		        try
		        {
		            Class<?> clazz = Class.forName(transportClass);
		            if (clazz != null)
		            {
		                udpTransport = (IUDPTransport) clazz.newInstance();
		            }
		        }
		        catch(Exception e)
		        {
		            WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.getChars("", 11 * 21) + transportClass + JSON.getChars("", 14 - 12),e);
		        }
		        if (udpTransport == null)
		            WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.getChars("", 47 + 41) + transportClass);
		    }
	        
		    if (udpTransport == null)
		    {
		    	UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
		    	if (udpPortSharingManager != null)
		    		udpTransport = udpPortSharingManager.getTransport(multicast);
		    }
	        
	        if (udpTransport == null)
	        {
		        if (multicast)
		        	udpTransport = new RTPMulticastTransport();
		        else
		        	udpTransport = new RTPUDPTransportMina();
	        }
	        
        	if (udpTransport != null && getAppInstance() != null)
        		udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		return udpTransport;
	}
	
	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True only for the system-clock and RTP-timecode methods. Sender-report and unknown both give
	 * false.
	 */
	public boolean isAVSyncNonSR()
	{
		boolean nonSR = false;
		if (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE)
			nonSR = true;
		
		return nonSR;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy, so callers can change it without affecting this stream.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfo = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamInfo.putAll(this.streamInfo);
		}
		return streamInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
        Map<String, String> streamAttributes = new HashMap<String, String>();
        synchronized(streamLock)
        {
        	streamAttributes.putAll(this.streamAttributes);
        }
		return streamAttributes;
	}

	/**
	 * Matches the lower-cased value by prefix against three names in turn and returns the first
	 * match, or AVSYNCMETHODS_UNKNOWN. A null value throws a NullPointerException.
	 */
	public static int avSyncNameToId(String value)
	{
		int syncId = AVSYNCMETHODS_UNKNOWN;
    	if (value.toLowerCase().startsWith(JSON.getChars("", 774 / 253)))
    		syncId = AVSYNCMETHODS_SENDERREPORT;
    	else if (value.toLowerCase().startsWith(JSON.getChars("", -23 - -38)))
    		syncId = AVSYNCMETHODS_SYSTEMCLOCK;
    	else if (value.toLowerCase().startsWith(Base64.lastIndexOf(7 - -56, "")))
    		syncId = AVSYNCMETHODS_RTPTIMECODE;
		return syncId;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return this.mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return this.mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return this.mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Periodic housekeeping. When an IoSession is given and the timeout is positive, an inactivity
	 * timeout closes that session and any RTSP-over-HTTP POST sessions tied to this session.
	 * Without a timeout, a playing stream that is not a publish stream and has no external RTP
	 * destination gets one player pump that writes to the response output. execStep records
	 * progress so the warning log shows how far the call got.
	 */
	public void idle(IoSession session, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = null;
		IApplicationInstance appInstance = null;
		IMediaStream mediaStream = null;
		String ctxStr = JSON.getChars("", -17 - 31);
		int execStep = 0;
		
		try
		{
			synchronized(streamLock)
			{
				boolean sessionTimeout = false;
				if (session != null)
				{
				    execStep = 1;
					int timeoutMS = getRTSPSessionTimeout();
		            if (timeoutMS > 0)
		            {
			        	long currentTimeMS = System.currentTimeMillis();
		            	// isTimeout compares against the last time activity was seen, not the time
		            	// of this call.
		            	sessionTimeout = isTimeout(currentTimeMS, timeoutMS);
		            	
					    execStep = 2;
			            if (sessionTimeout)
			            {
			            	// The context string joins the session id, application context and
			            	// stream name; missing parts are simply left out.
			            	rtpSession = getSession();
			            	if (rtpSession != null)
			            		ctxStr = rtpSession.getSessionId() + "";
			            	
			                appInstance = getAppInstance();
			            	if (appInstance != null)
			            		ctxStr += appInstance.getContextStr() + "";
			            	
			                mediaStream = getStream();
			                if (mediaStream != null)
			                    ctxStr += mediaStream.getName();
			                    
						    execStep = 3;
			                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.getChars("", 49 * 57) + ctxStr + JSON.getChars("", 51 * 47) + timeoutMS);
			                
			                try
			                {
			                	// Close failures are logged and the cleanup continues with the
			                	// tunneling sessions.
			                	session.close();
			                }
			                catch (Exception e)
			                {
			                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(-61 - 7, "") + ctxStr + Base64.lastIndexOf(3 * 13, ""),e);
			                }
			                
				            execStep = 4;
			                if (rtpSession != null)
			                {
			                    String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
			                    IVHost vHost = rtpSession.getVHost();
			                    if (rtspTunnelingSessionId != null && vHost != null)
			                    {
			                    	RTPContext rtpContext = vHost.getRTPContext();
				                    RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
				                    if (rtspTunnelingSession != null)
				                    {
					                    try
					                    {
						                	rtspTunnelingSession.closeAllPOSTSessions();
					                    }
					                    catch (Exception e)
					                    {
					                        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.getChars("", 1375 / 226) + ctxStr + JSON.getChars("", 76 - 9),e);
					                    }
				                    }
			                    }
			                }
				            execStep = 5;
			            }
		            }
				}
				
			    execStep = 6;
	            // A timed-out session gets no pumping in the same call.
	            if (!sessionTimeout && !isModePublish())
				{
			    	execStep = 7;
					if (mediaStream == null)
						mediaStream = getStream();
					if (mediaStream != null)
			    	{
				    	execStep = 8;
						if (mediaStream.isPlaying())
				    	{
				    		execStep = 9;
							IMediaStreamPlay streamPlay = mediaStream.getPlayer();
		                	if (streamPlay != null)
				    		{
				    			execStep = 10;
			                	if (rtpDestination == null)
			                	{
			                		// The player fills this array with seek information; the
			                		// values are not used here.
			                		long[] seekInfo = new long[8];
			            			streamPlay.play( (responseMessage == null) ? null : responseMessage.getOutputStream(), null, null, null, seekInfo);
			                    	execStep = 11;
			                	}
				    		}
	                	}
			    	}
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.getChars("", 206 / 65) + ctxStr + "" + execStep + Base64.lastIndexOf(7 + 66, ""),e);
		}
	}

	/**
	 * Scans the stream's play packets from newest to oldest and returns a 4-element array: last
	 * audio, last video, and the codec-config packets the stream holds at those packets'
	 * timecodes. Missing entries stay null. For AAC (codec 10) only packets whose second byte is 1
	 * count, so config packets are skipped; for video, FLVUtils decides what is config. Packets
	 * shorter than 2 bytes are ignored, and the scan stops once both media packets are found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
        AMFPacket audioPacket = null;
        AMFPacket videoPacket = null;
        AMFPacket audioCodecConfigPacket = null;
        AMFPacket videoCodecConfigPacket = null;
        
    	AMFPacket[] pkts = new AMFPacket[4];
    	
        int audioCodecId = stream.getPublishAudioCodecId();
        stream.getPublishVideoCodecId();
        
    	List<AMFPacket> publishPackets = stream.getPlayPackets();
    	if (publishPackets != null && publishPackets.size() > 0)
    	{
    		AMFPacket publishPacket = null;
        	int pktSize = publishPackets.size();
        	
            for(int i=pktSize-1; i>=0; i--)
            {
            	publishPacket = publishPackets.get(i);

            	int type = publishPacket.getType();
            	if (type == 8)
            	{
            		if (audioPacket == null && publishPacket.getSize() >= 2)
            		{
		            	int tag = publishPacket.getSecondByte();
	                    if (audioCodecId != 10 || tag == 1)
	                    {
	                    	audioPacket = publishPacket;
	                    	audioCodecConfigPacket = stream.getAudioCodecConfigPacket(publishPacket.getAbsTimecode());
	                    }
            		}
            	}
            	else if (type == 9)
            	{
            		if (videoPacket == null && publishPacket.getSize() >= 2)
            		{
		            	publishPacket.getSecondByte();
	                    if (!FLVUtils.isVideoCodecConfig(publishPacket))
	                    {
	                    	videoPacket = publishPacket;
	                    	videoCodecConfigPacket = stream.getVideoCodecConfigPacket(publishPacket.getAbsTimecode());
	                    }
            		}
            	}

            	if (videoPacket != null && audioPacket != null)
            		break;
            }
        }
    	
    	pkts[0] = audioPacket;
    	pkts[1] = videoPacket;
    	pkts[2] = audioCodecConfigPacket;
    	pkts[3] = videoCodecConfigPacket;
    	
    	return pkts;
	}
    
	/**
	 * Finds the first audio and video packets at or after startTC (in seconds) by reading windows
	 * that grow by 1000 ms each pass. Example: startTC -1 starts at 0, with windows ending at
	 * 1000, 2000 up to 12000, so at most 12 passes. Config packets whose second byte is 0 are kept
	 * while the matching media packet is still missing. The reader position is saved first and
	 * restored at the end, so callers see no movement. The array layout is the same as the stream
	 * version.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTC)
	{
        AMFPacket audioPacket = null;
        AMFPacket videoPacket = null;
        AMFPacket audioCodecConfigPacket = null;
        AMFPacket videoCodecConfigPacket = null;
        	
    	AMFPacket[] pkts = new AMFPacket[4];
    	
        PlaylistCursor readCursor = new PlaylistCursor();
        long[] readStats = new long[8];
        PlaylistWriteControl readControl = readCursor.getWriteControl();
        PlaylistReaderWriteResults readResults = readCursor.getWriteResults();
        
        List<AMFPacket> readBuffer = new ArrayList<AMFPacket>();

        // A negative start is clamped to 0; otherwise seconds become milliseconds, for example 2.5
        // becomes 2500.
        long bufferStartTime = startTC < 0 ? 0 : Math.round(startTC*1000.0);
        long bufferLength = 1000L;
        long bufferIncrement = 1000L;
        long bufferMaxEndTC = bufferStartTime + 12*1000L;
        
        IMediaReaderStreamPosition pos = mediaReader.getStreamPosition();

        long bufferEndTC = bufferStartTime + bufferLength;
        AMFPacket packet = null;
        do
        {
			// The buffer is cleared before each pass and the read limit raised, so each pass works
			// on the packets read up to the new limit.
			readBuffer.clear();
			readControl.setMaxTC(bufferEndTC);

			mediaReader.writePackets(readBuffer, readCursor, readControl, readResults, readStats, null);

			int pktSize = readBuffer.size();
	        for(int i=0; i<pktSize; i++)
	        {
	        	packet = readBuffer.get(i);
	        	
				int packetType = packet.getType();
    	    	if (packetType == 8)
    	    	{
            		if (audioPacket == null && packet.getSize() >= 2)
            		{
		            	int tag = packet.getSecondByte();
		                int audioCodecId = FLVUtils.getAudioCodec(packet);
		                // For AAC, a packet whose second byte is not 1 is never taken as the audio
		                // packet; it is kept as config only when that byte is 0.
		                if (audioCodecId == 10 && tag != 1)
		                {
	                    	if (tag == 0)
	                    		audioCodecConfigPacket = packet;
		                }
		                else
		                {
	                    	audioPacket = packet;
		                }
            		}
    	    	}
    	    	else if (packetType == 9)
    	    	{
            		if (videoPacket == null && packet.getSize() >= 2)
            		{
		            	int tag = packet.getSecondByte();
		                FLVUtils.getVideoCodec(packet);
	                    if (FLVUtils.isVideoCodecConfig(packet))
	                    {
	                    	if (tag == 0)
	                    		videoCodecConfigPacket = packet;
	                    }
	                    else
	                    {
	                    	videoPacket = packet;
	                    }
            		}
    	    	}
	        	
            	if (videoPacket != null && audioPacket != null)
            		break;
	        }
	        
	    	if (videoPacket != null && audioPacket != null)
	    		break;

	        bufferEndTC += bufferIncrement;
        }
        while(bufferEndTC <= bufferMaxEndTC);
        
        mediaReader.setStreamPosition(pos);
    	
    	pkts[0] = audioPacket;
    	pkts[1] = videoPacket;
    	pkts[2] = audioCodecConfigPacket;
    	pkts[3] = videoCodecConfigPacket;
    	
    	return pkts;
	}
	
	public String describe(RTPSession rtpSession, RTPRequestStatus rtspRequestStatus)
	{
		return describe(rtpSession, 0, rtspRequestStatus);
	}
	
    /**
     * Expands placeholders in the configured session name with the virtual host name, home path,
     * application, instance and stream name. A null or empty name, before or after expansion,
     * falls back to the stream name. The instance must be non-null.
     */
    private final String resolveSessionName(IApplicationInstance appInstance)
    {
        String resolvedSessionName = rtspSessionName;
        if (resolvedSessionName != null && !resolvedSessionName.isEmpty())
        {
            // expand the SDP session name
            Map<String, String> properties = new HashMap<String, String>();       
            properties.put(JSON.getChars("", 33 * 55), appInstance.getVHost().getName());
            properties.put(JSON.getChars("", 39 * 13), appInstance.getVHost().getHomePath());
            properties.put(Base64.lastIndexOf(-56 - -33, ""), appInstance.getApplication().getName());
            properties.put(Base64.lastIndexOf(34 - -48, ""), appInstance.getName());
            properties.put(Base64.lastIndexOf(180 / 31, ""), getStreamName());
            
            resolvedSessionName = SystemUtils.expandEnvironmentVariables(resolvedSessionName, properties);
        }
            
        if (resolvedSessionName == null || resolvedSessionName.isEmpty())
            resolvedSessionName = getStreamName();

        return resolvedSessionName;        
    }
        
    /**
     * Same expansion as the session name, but a null description stays null and describe then
     * writes no description line.
     */
    private final String resolveSessionDescription(IApplicationInstance appInstance)
    {
        String resolvedSessionDescription = rtspSessionDescription;
        if (resolvedSessionDescription != null)
        {
            // expand the SDP session description
            Map<String, String> properties = new HashMap<String, String>();       
            properties.put(JSON.getChars("", 35 * 37), appInstance.getVHost().getName());
            properties.put(JSON.getChars("", -37 - -38), appInstance.getVHost().getHomePath());
            properties.put(JSON.getChars("", 1380 / 203), appInstance.getApplication().getName());
            properties.put(Base64.lastIndexOf(57 - 24, ""), appInstance.getName());
            properties.put(Base64.lastIndexOf(-48 - 38, ""), getStreamName());
            
            resolvedSessionDescription = SystemUtils.expandEnvironmentVariables(resolvedSessionDescription, properties);
        }
        return resolvedSessionDescription;        
    }
    
    /**
     * Applies only when MPEG-TS output is on. It replaces the public tracks with one combined
     * track whose packetizer (id 0) is fed by the last audio and video packets and their configs,
     * then takes the timescale from that packetizer. It returns early when the live stream or the
     * VOD reader is missing, and adds no track when the packetizer item or instance is
     * unavailable.
     */
    public void switchSetupToMPEGTS()
	{
		RTPContext rtpContext = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			rtpContext = appInstance.getVHost().getRTPContext();
			int timeScaleHint = -1;
			
            if (mpegtsOut == true)
            {
            	clearTracks();
            	
        		boolean live = isLive();
        		
                IMediaStream stream = null;
                IMediaReader mediaReader = null;
                if (live)
                {
        	    	MediaStreamMap streams = appInstance.getStreams();
        	    	stream = streams.getStream(streamName);
        	    	if (stream == null)
        	    		return;
                }
                else
                {
                	mediaReader = this.mediaReader;
                	if (mediaReader == null)
                		return;
                }
                
                AMFPacket audioPacket = null;
                AMFPacket videoPacket = null;

                AMFPacket audioCodecConfigPacket = null;
                AMFPacket videoCodecConfigPacket = null;

                AMFPacket[] pkts = null;
                if (live)
                	pkts = getLastPacketsByType(stream);
                else
                	pkts = getLastPacketsByType(mediaReader, -1.0);

				audioPacket = pkts[0];
				videoPacket = pkts[1];
				
				audioCodecConfigPacket = pkts[2];
				videoCodecConfigPacket = pkts[3];

            	int rtpPacketizerId = 0;
        	
        		RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, rtpPacketizerId);
        		if (packetizerItem == null)
        		{
                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(374 / 96, "") + rtpPacketizerId);
        		}
        		else
        		{
        			IRTPPacketizer streamPacketizer = packetizerItem.getInstance(appInstance, getSession());
	            	if (streamPacketizer == null)
	            	{
	                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(37 * 35, "") + rtpPacketizerId);
	            	}
	            	else
	            	{
                        JSON.getChars("", 51 + 101);

                        RTPTrack track = new RTPTrack(JSON.getChars("", 1165 / 212));
                        addTrack(track);
                        track.setTrackType(0);
                    	streamPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);

                    	streamPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);
                    	
                    	RTPDescribeInfo streamDescribeInfo = streamPacketizer.getDescribeInfo(track, stream, null, null, 0, timeScaleHint);
	                    int timeScale = streamDescribeInfo.getTimescale();
                        
                        track.setRTPPacketizer(streamPacketizer);
                        track.setTimescale(timeScale);
	            	}
        		}
			}
        }
	}
	
	/**
	 * Builds the SDP text for this stream and, as a side effect, creates the tracks that play will
	 * use. Status 403 is set when there is no application instance, and 404 when the live stream
	 * or VOD reader is missing; both then return null because the buffer is empty. The output has
	 * session-level lines first, then stream-level extra lines, then either one combined MPEG-TS
	 * media section or an audio section followed by a video section. Tracks reuse fixed ids, so a
	 * repeated describe replaces earlier tracks with the same id.
	 */
	public String describe(RTPSession rtpSession, int formatId, RTPRequestStatus rtspRequestStatus)
	{
		StringBuffer buff = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
            RTSPStatics.setStatus(rtspRequestStatus, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

	        String streamSessionIp = rtspConnectionIpAddress;
	        String rtspConnectAddressType = rtspOriginAddressType;
	        
	        // set defaults
	        String audioDestinationIp = null;
	        String videoDestinationIp = null;
	        int audioRTPPort = 0;
	        int videoRTPPort = 0;
	        int streamPort = 0;
	        int ttl = -1;
	        
			boolean multicastOut = false;
			// An external destination decides the format: a stream destination forces MPEG-TS (1),
			// any other forces separate tracks (-1). A multicast destination also supplies
			// addresses, TTL and any positive ports; otherwise ports stay 0.
			if (rtpDestination != null)
			{
				formatId = (rtpDestination.isStream() ? 1 : -1);
				multicastOut = rtpDestination.isMulticast();
				if (multicastOut)
				{
	           		rtspConnectAddressType = rtpDestination.getHostType();
	        		streamSessionIp = rtpDestination.getHost();
	        		audioDestinationIp = rtpDestination.getAudioHost();
	        		videoDestinationIp = rtpDestination.getVideoHost();
					ttl = rtpDestination.getTTL();
	
					if (rtpDestination.getAudioPort() > 0)
						audioRTPPort = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort() > 0)
						videoRTPPort = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort() > 0)
						streamPort = rtpDestination.getStreamPort();
				}
			}
        	
			// formatId above 0 means MPEG-TS, below 0 means separate tracks, and 0 uses the
			// forceMPEGTSOut setting. The result is stored in mpegtsOut, which
			// transportFindBestMatch reads later.
			if (formatId > 0)
        	{
        		mpegtsOut = true;
        	}
        	else if (formatId < 0)
        	{
            	mpegtsOut = false;
        	}
			else
			{
				mpegtsOut = this.forceMPEGTSOut;
			}

            IMediaStream stream = null;
            IMediaReader mediaReader = null;
            
            boolean live = isLive();
            
            if (live)
            {
    	    	MediaStreamMap streams = appInstance.getStreams();
    	    	stream = streams.getStream(streamName);
    	    	if (stream == null)
    	    	{
                    RTSPStatics.setStatus(rtspRequestStatus, 404);
                    return buff.length() == 0 ? null : buff.toString();
    	    	}
            }
            else
            {
            	mediaReader = this.mediaReader;
            	if (mediaReader == null)
            	{
                    RTSPStatics.setStatus(rtspRequestStatus, 404);
                    return buff.length() == 0 ? null : buff.toString();
            	}
            }

			String sdpNetType = Base64.lastIndexOf(1159 / 230, "");

            String sdpTTLStr = "";
            // TTL is appended to the connection address only for multicast output with a positive
            // TTL.
            if (multicastOut && ttl > 0)
            	sdpTTLStr = "" + ttl;
            
			String duration = Base64.lastIndexOf(6 + 110, "");
			// Live streams use a fixed range line; VOD streams state the reader duration in
			// seconds, for example 60000 ms becomes 60.0.
			if (!live)
				duration = JSON.getChars("", 109 + 14) + (mediaReader.getDuration() / 1000.0);
			
	        String sessionId = rtpSession.getSessionId();

		    String sdpSessionName = resolveSessionName(appInstance);
		    String sdpSessionDescription = resolveSessionDescription(appInstance);

	        buff.append(JSON.getChars("", 116 + 39));
	        
	        buff.append(Base64.lastIndexOf(-24 - 55, "") + sessionId + " " + sessionId + JSON.getChars("", 61 * 25) + rtspOriginAddressType + " " + rtspOriginIpAddress + JSON.getChars("", 17 * 17));
	        
	        buff.append(JSON.getChars("", -34 - 23) + sdpSessionName + JSON.getChars("", 1 + 125));
	        
	        if (sdpSessionDescription != null)
	        	buff.append(Base64.lastIndexOf(51 * 59, "") + sdpSessionDescription + Base64.lastIndexOf(9 - 46, ""));

	        if (streamSessionIp != null)
	        	buff.append(Base64.lastIndexOf(26 + 68, "") + rtspConnectAddressType + " " + streamSessionIp + sdpTTLStr + Base64.lastIndexOf(178 / 56, ""));

	        buff.append(Base64.lastIndexOf(83 + 16, ""));
				        
	        buff.append(JSON.getChars("", 46 - 29) + this.sdpLang + Base64.lastIndexOf(63 * 41, ""));

            buff.append(JSON.getChars("", 498 / 90) + duration + Base64.lastIndexOf(1077 / 206, ""));
            buff.append(JSON.getChars("", 127 - 42));

	        if (rtspExtraLines.size()>0)
	        {
	            for(RTSPExtraLine line : rtspExtraLines)
	            {
	                if (line.lineType != SDPLOCATION_STREAM)
	                    continue;
	                
	                buff.append(line.line+Base64.lastIndexOf(-74 + 123, ""));
	            }
	        }

            AMFPacket audioPacket = null;
            AMFPacket videoPacket = null;

            AMFPacket audioCodecConfigPacket = null;
            AMFPacket videoCodecConfigPacket = null;

            AMFPacket[] pkts = null;
            if (live)
            	pkts = getLastPacketsByType(stream);
            else
            	pkts = getLastPacketsByType(mediaReader, -1.0);

			audioPacket = pkts[0];
			videoPacket = pkts[1];
			
			audioCodecConfigPacket = pkts[2];
			videoCodecConfigPacket = pkts[3];
			
    		// -1 marks a media type with no packet found; that type gets no section.
    		int audioCodecId = -1;
    		if (audioPacket != null)
    			audioCodecId = FLVUtils.getAudioCodec(audioPacket);

    		int videoCodecId = -1;
    		if (videoPacket != null)
    			videoCodecId = FLVUtils.getVideoCodec(videoPacket);

            int timeScale = -1;
        	IRTPPacketizer streamPacketizer = null;
        	
        	// MPEG-TS output gets one combined track fed by both audio and video, described as a
        	// single media section. That section also takes the video-located extra lines.
        	if (mpegtsOut)
        	{
        		int rtpPacketizerId = 0;
        		RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, rtpPacketizerId);
        		if (packetizerItem == null)
        		{
                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.getChars("", 87 + 78) + rtpPacketizerId);
        		}
        		else
        		{
        			streamPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
                	if (streamPacketizer == null)
                	{
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(17 + 48, "") + rtpPacketizerId);
                	}
                	else
                	{
                        String trackId = JSON.getChars("", 21 * 53);

                        RTPTrack track = new RTPTrack(JSON.getChars("", 436 / 119));
                        addTrack(track);
                        track.setTrackType(0);
                    	streamPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);

                    	streamPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);
                    	
	                    RTPDescribeInfo streamDescribeInfo = streamPacketizer.getDescribeInfo(track, stream, null, null, 0, timeScale);
			            timeScale = streamDescribeInfo.getTimescale();

                        track.setRTPPacketizer(streamPacketizer);
                        track.setTimescale(timeScale);

                        if (rtpDestination != null)
                            track.setRTPWrapped(rtpDestination.isRTPWrapped());

	                    buff.append(JSON.getChars("", 55 * 29) + streamPort + " " + sdpNetType + " " + streamDescribeInfo.getSDPTypeId() + Base64.lastIndexOf(11 * 13, ""));

	                    buff.append(streamDescribeInfo.getSDPStr());

				        if (rtspExtraLines.size()>0)
				        {
				            for(RTSPExtraLine line : rtspExtraLines)
				            {
				                if (line.lineType != SDPLOCATION_VIDEO)
				                    continue;
				                
				                buff.append(line.line+JSON.getChars("", 57 * 57));
				            }
				        }

	                    buff.append(JSON.getChars("", 521 / 142) + trackId + Base64.lastIndexOf(1 + 3, ""));
        			}
            	}
        	}

            // Track ids are numbered in creation order from 1: with audio and video, audio is 1
            // and video 2; with video only, video is 1.
            int trackIndex = 1;

        	if (!mpegtsOut && audioCodecId != -1)
        	{
		    	RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
		    	if (packetizerItem == null)
		    	{
		            WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.getChars("", 36 - -59) + audioCodecId + JSON.getChars("", 48 - 15) + FLVUtils.audioCodecToString(audioCodecId));
		    	}
		    	else
		    	{
		    		IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
		        	if (packetizer == null)
		        	{
		                WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", 749 / 181) + audioCodecId + JSON.getChars("", 158 / 32) + FLVUtils.audioCodecToString(audioCodecId));
		        	}
		        	else
		        	{
		        		String trackId = JSON.getChars("", 9 + 13) + trackIndex;
		        		trackIndex++;
		        		
		                RTPTrack track = new RTPTrack(trackId);
		                addTrack(track);
		                track.setTrackType(8);

                    	packetizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);
		        		
		                // timeScale is still -1 here when no combined track was built, so the
		                // packetizer chooses the timescale.
		                RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, audioPacket, audioCodecConfigPacket, 0, timeScale);
                        
                        track.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : packetizer);
			            track.setTimescale(describeInfo.getTimescale());
                        track.setChannelCount(describeInfo.getChannels());

                        if (rtpDestination != null)
                            track.setRTPWrapped(rtpDestination.isRTPWrapped());

                        // An audio section is written only when separate tracks are produced. Its
                        // port is 0 unless a multicast destination supplied one, and a per-media
                        // address line is added only when the destination gave an audio host.
                        if (streamPacketizer == null)
                        {
    	                    buff.append(Base64.lastIndexOf(658 / 167, "") + audioRTPPort + " " + sdpNetType + " " + describeInfo.getSDPTypeId() + JSON.getChars("", 296 / 74));
    	                    if (audioDestinationIp != null)
    	                    	buff.append(JSON.getChars("", 526 / 173) + rtspConnectAddressType + " " + audioDestinationIp + sdpTTLStr + JSON.getChars("", 57 * 33));

    	                    buff.append(describeInfo.getSDPStr());

    				        if (rtspExtraLines.size()>0)
    				        {
    				            for(RTSPExtraLine line : rtspExtraLines)
    				            {
    				                if (line.lineType != SDPLOCATION_AUDIO)
    				                    continue;
    				                
    				                buff.append(line.line+Base64.lastIndexOf(323 / 57, ""));
    				            }
    				        }

        		        	buff.append(JSON.getChars("", 17 * 45) + trackId + Base64.lastIndexOf(1142 / 239, ""));
                        }
		        	}
		    	}
        	}
        	
        	// Video mirrors the audio branch with the video packetizer, codec id and destination
        	// fields. Its track takes the next index.
        	if (!mpegtsOut && videoCodecId != -1)
        	{
		    	RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
		    	if (packetizerItem == null)
		    	{
		            WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(9 * 61, "") + videoCodecId + Base64.lastIndexOf(908 / 202, "") + FLVUtils.videoCodecToString(videoCodecId));
		    	}
		    	else
		    	{
		    		IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
		        	if (packetizer == null)
		        	{
		                WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(911 / 173, "") + videoCodecId + Base64.lastIndexOf(1480 / 225, "") + FLVUtils.videoCodecToString(videoCodecId));
		        	}
		        	else
		        	{
		        		String trackId = JSON.getChars("", 23 - 24) + trackIndex;
		        		trackIndex++;
		        		
		                RTPTrack track = new RTPTrack(trackId);
		                addTrack(track);
		                track.setTrackType(9);

                    	packetizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);

		                RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, videoPacket, videoCodecConfigPacket, 0, timeScale);
		                
                        track.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : packetizer);
			            track.setTimescale(describeInfo.getTimescale());

                        if (rtpDestination != null)
                            track.setRTPWrapped(rtpDestination.isRTPWrapped());

                        if (streamPacketizer == null)
                        {
    	                    buff.append(JSON.getChars("", 124 - 109) + videoRTPPort + " " + sdpNetType + " " + describeInfo.getSDPTypeId() + JSON.getChars("", 103 + 73));
    	                    if (videoDestinationIp != null)
    	                    	buff.append(JSON.getChars("", 49 * 23) + rtspConnectAddressType + " " + videoDestinationIp + sdpTTLStr + JSON.getChars("", 470 / 74));

    	                    buff.append(describeInfo.getSDPStr());

    				        if (rtspExtraLines.size()>0)
    				        {
    				            for(RTSPExtraLine line : rtspExtraLines)
    				            {
    				                if (line.lineType != SDPLOCATION_VIDEO)
    				                    continue;
    				                
    				                buff.append(line.line+Base64.lastIndexOf(1159 / 206, ""));
    				            }
    				        }

        		        	buff.append(JSON.getChars("", 54 - 37) + trackId + Base64.lastIndexOf(33 * 39, ""));
                        }
		        	}
		    	}
        	}
		}
		
		return buff.length() == 0 ? null : buff.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps input timestamps onto wall-clock time measured from this object's creation, then
	 * converts to NTP format. Example: startTimeMillis 1000000 and first input 5000 set the base
	 * to 5000 and map to 1000000; a later input of 7500 maps to 1002500 before conversion.
	 */
	public long getNormalizedNTPTimecode(long inputTimestamp)
	{
		long inputMS = inputTimestamp;
		synchronized(streamLock)
		{
			if (ntpBaseTime == -1)
				ntpBaseTime = inputTimestamp;
			
			inputMS = startTimeMillis + (inputMS - ntpBaseTime); 
		}
		return RTCPUtils.toNtpTime(inputMS);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds rtp-info from the newest live packets, or from the first packets at startTC for VOD.
	 * When both exist, the audio packet's timecode wins because it is assigned last. It returns an
	 * empty result (null string, sequences -1) when a combined stream track exists, when no
	 * instance, stream or reader is found, or when no packet is found.
	 */
	public RTPInfo getRTPInfo(double startTC, int videoSeqNo, int audioSeqNo)
	{		
        RTPInfo rtpInfo = new RTPInfo();
        
        long rtpInfoTC = -1;
        
        try
        {
        	RTPTrack track = getStreamTrack();
			if (track != null)
				return rtpInfo;
			
        	IApplicationInstance appInstance = getAppInstance();
        	if (appInstance == null)
        		return rtpInfo;

        	boolean live = isLive();
        	
        	IMediaStream stream = null;
        	IMediaReader mediaReader = null;

			if (live)
        	{
        		MediaStreamMap streams = appInstance.getStreams();
        		stream = streams.getStream(streamName);
        		if (stream == null)
        			return rtpInfo;
        	}
        	else
        	{
        		mediaReader = this.mediaReader;
        		if (mediaReader == null)
        			return rtpInfo;
        	}

            AMFPacket audioPacket = null;
            AMFPacket videoPacket = null;

            AMFPacket[] pkts = null;
            
            if (live)
				pkts = getLastPacketsByType(stream);
			else
				pkts = getLastPacketsByType(mediaReader, startTC);
			
			audioPacket = pkts[0];
			videoPacket = pkts[1];

			if (audioPacket != null || videoPacket != null)
        	{
            	if (videoPacket != null)
            		rtpInfoTC = videoPacket.getAbsTimecode();
            	if (audioPacket != null)
            		rtpInfoTC = audioPacket.getAbsTimecode();

            	if (rtpInfoTC >= 0)
					{
                	    rtpInfo.rtpInfoString = formatRTPInfo(rtpInfoTC, videoSeqNo, audioSeqNo);
						
						if (audioPacket != null)
							rtpInfo.audioPacketSeq = audioPacket.getSeq();
						if (videoPacket != null)
							rtpInfo.videoPacketSeq = videoPacket.getSeq();
					}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(55 * 23, ""),e);
        }
        
        return rtpInfo;
	}

	/**
	 * Emits one entry per public track. The entry uses the track's setup URL when it has one,
	 * otherwise the track id, with the audio or video sequence number chosen by track type. The
	 * RTP timestamp is hintTimeTC times the timescale divided by 1000, wrapped to 32 bits.
	 * Example: 60000 ms at 90000 gives 5400000000, which wraps to 1105032704. With no tracks the
	 * result is null.
	 */
	public String formatRTPInfo(long hintTimeTC, int videoSeqNo, int audioSeqNo)
    {
		String rtpInfoResponse = null;
		
		// generate the rtp-info response
    	Set<String> trackNames = this.trackById.keySet();
    	for(String trackName : trackNames)
		{
    		RTPTrack track = this.trackById.get(trackName);
    		if (track == null)
    			continue;
    		
            // build the rtp-info response
        	String rtpInfoTrack = trackName;
        	String rtspSetupURL = track.getRTSPSetupURL();
        	if (rtspSetupURL != null)
            	rtpInfoTrack = rtspSetupURL;
        	
            int rtpSeqNo = audioSeqNo;
            if (track.isVideo())
            	rtpSeqNo = videoSeqNo;
    			
            long rtpTimescale = track.getTimescale();
            long hintTimeTS = ((hintTimeTC * rtpTimescale) / 1000L);
        	hintTimeTS = hintTimeTS % 0x100000000L;

        	rtpInfoResponse = rtpInfoResponse == null ? "" : (rtpInfoResponse + "");
        	rtpInfoResponse += JSON.getChars("", -13 - -41) + rtpInfoTrack + JSON.getChars("", 104 - 101) + rtpSeqNo + Base64.lastIndexOf(27 * 17, "") + hintTimeTS;
		}
		
    	return rtpInfoResponse;
    }
    
	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean flag;
		synchronized(streamLock)
		{
			flag = this.sendSDESEvents;
		}
		return flag;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
        boolean mpegtsOut = false;
        synchronized(streamLock)
        {
        	mpegtsOut = this.mpegtsOut;
        }
        return mpegtsOut;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks the client's transport option that best fits the current output. Options are split
	 * out, trimmed, kept in order, and indexed by their first two fields joined together;
	 * duplicate keys keep the last option. Fixed preferred keys are tried in order, using one list
	 * for MPEG-TS and another for separate tracks, each with a unicast or multicast suffix. Then
	 * the first key with the right prefix that contains the mode is taken. Failing that, the first
	 * option, or the whole input when there are none.
	 */
	public String transportFindBestMatch(String client_headers)
	{
		String newTransportHeader = client_headers;
		
        if (client_headers.indexOf("") >= 0)
        {
            try
            {
                Map<String, String> headers = new HashMap<String, String>();
                List<String> headersInOrder = new ArrayList<String>();
                
                String[] opts = client_headers.split(JSON.getChars("", 39 * 51));
                for (int i = 0; i < opts.length; i++)
                {
                    String header = opts[i].trim();
                    if (header.length() > 0)
                    {
                    	headersInOrder.add(header);
                        try
                        {
                            String[] h = header.split(Base64.lastIndexOf(15 * 47, ""));
                            if (h.length >= 2)
                                headers.put(h[0] + "" + h[1], header);
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", -13 - -63) + client_headers + " ",e);
                        }
                    }
                }

                // Depends on describe having set mpegtsOut, so this must run after describe.
                boolean mpegtsOut = isMPEGTSOut();
                
        		boolean multicastOut = false;
        		if (rtpDestination != null)
        			multicastOut = rtpDestination.isMulticast();
        		
                String optMode = multicastOut ? Base64.lastIndexOf(-61 - 2, "") : JSON.getChars("", 996 / 245);
            
                newTransportHeader = null;
                if (mpegtsOut)
                {
                	newTransportHeader = headers.get(Base64.lastIndexOf(229 / 56, "") + optMode);
                    if (newTransportHeader==null)
                    	newTransportHeader = headers.get(JSON.getChars("", 112 + 28) + optMode);
                    if (newTransportHeader==null)
                    	newTransportHeader = headers.get(JSON.getChars("", 24 + 56) + optMode);
                    if (newTransportHeader==null)
                    	newTransportHeader = headers.get(JSON.getChars("", 124 + 21) + optMode);
                    if (newTransportHeader==null)
                    	newTransportHeader = headers.get(JSON.getChars("", 102 + 84) + optMode);
                    if (newTransportHeader==null)
                    	newTransportHeader = headers.get(Base64.lastIndexOf(56 - 46, "") + optMode);
                    if (newTransportHeader==null)
                    {
                    	for(String key : headers.keySet())
                    	{
                			if (key.startsWith(Base64.lastIndexOf(119 - 74, "")) && key.indexOf(optMode) >= 0)
                			{
                				newTransportHeader = headers.get(key);
                				break;
                			}
                    	}
                    	
                    }
                }
                else
                {
                    newTransportHeader = headers.get(JSON.getChars("", 81 + 9) + optMode);
                    if (newTransportHeader==null)
                    	newTransportHeader = headers.get(JSON.getChars("", 49 * 21) + optMode);
                    if (newTransportHeader==null)
                    	newTransportHeader = headers.get(JSON.getChars("", 515 / 87) + optMode);
                    if (newTransportHeader==null)
                    	newTransportHeader = headers.get(Base64.lastIndexOf(8 - 32, "") + optMode);
                    if (newTransportHeader==null)
                    {
                    	for(String key : headers.keySet())
                    	{
                			if (key.startsWith(Base64.lastIndexOf(20 + 6, "")) && key.indexOf(optMode) >= 0)
                			{
                				newTransportHeader = headers.get(key);
                				break;
                			}
                    	}
                    }
                }

                if (newTransportHeader == null)
                {
                	if (headersInOrder.size() > 0)
                		newTransportHeader = headersInOrder.get(0);
                	else
                		newTransportHeader = client_headers;
                }
                
                WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.lastIndexOf(55 * 61, "") + newTransportHeader);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", 16 - 23) + client_headers + " ",e);
            }
        }
        
        return newTransportHeader;
	}

	/**
	 * Hands out even channel numbers 0, 2, 4 and so on; the caller uses the number for RTP and the
	 * next odd one for RTCP. Example: first call 0 (RTP 0, RTCP 1), second call 2.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int portSeq = 0;
		
		// RTCP always uses the next consecutive (odd) port number
		synchronized(streamLock)
		{
			portSeq = interleavePortCounter;
			interleavePortCounter += 2;
		}
		
		return portSeq;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
    {
        return mediaReader;
    }

    public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
    {
        return rtspMaximumPendingWriteBytes;
    }

    public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
    {
        this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
    }

	/**
	 * Reports a timeout only when touch has not been called since the previous check and more than
	 * timeoutMS have passed since activity was last seen. Example with 90000: a check at 0 records
	 * the count, a touch, a check at 60000 sees the change and restarts from 60000; with no
	 * further touches, a check at 100000 gives 40000 (no timeout) and one at 150001 gives 90001
	 * (timeout). The first call is never a timeout.
	 */
	public boolean isTimeout(long currentTimeMS, int timeoutMS)
    {
        boolean isTimeout = false;
        long lastCheckTouch = 0;
        synchronized(touchLock)
        {
            if (lastSeenTouchCount < 0 || touchCount != lastSeenTouchCount)
            {
                lastSeenTouchCount = touchCount;
                lastTimeoutCheckTime = currentTimeMS;
            }
            else
            {
                long diff = currentTimeMS - lastTimeoutCheckTime;
                if (diff > timeoutMS)
                {
                    isTimeout = true;
                }
            }
        }
        
        return isTimeout;
    }

	/**
	 * Called on activity. Only the counter changes, and isTimeout notices the change on its next
	 * check.
	 */
	public void touch()
    {
        synchronized(touchLock)
        {
            touchCount++;
        }
    }

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty string is stored as null, so an empty setting means no bind address.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress!=null && rtspBindIpAddress.length()<=0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	public long getVODStartTimeTC()
	{
        long timecode = -1;
        synchronized(streamLock)
        {
        	timecode = this.vodStartTimeTC;
        }
        return timecode;
	}

	public void setVODStartTimeTC(long timecode)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = timecode;
		}
	}
	
	public long getVODLastTimeTC()
	{
        long timecode = -1;
        synchronized(streamLock)
        {
        	timecode = this.vodLastTimeTC;
        }
        return timecode;
	}

	public void setVODLastTimeTC(long timecode)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = timecode;
		}
	}

	public long getVODPlayLen()
	{
        long playLen = -1;
        synchronized(streamLock)
        {
        	playLen = this.vodPlayLen;
        }
        return playLen;
	}

	public void setVODPlayLen(long playLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = playLen;
		}
	}

	public boolean isStreamStarted()
	{
        boolean streamStarted = false;
        synchronized(streamLock)
        {
        	streamStarted = this.streamStarted;
        }
		return streamStarted;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
        boolean value = false;
        synchronized(streamLock)
        {
        	value = this.rtspAlwaysUseSDPPorts;
        }
		return value;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines are appended in call order and describe writes them in that order within their
	 * section. Duplicates are kept.
	 */
	public void putRTSPSessionExtraLine(int sdpLocation, String line)
	{
        synchronized(streamLock)
        {
            rtspExtraLines.add(new RTSPExtraLine(sdpLocation, line));
        }
	}
	
	public void clearRTSPSessionExtraLines()
	{
        synchronized(streamLock)
        {
            rtspExtraLines.clear();
        }
	}

	/**
	 * Returns a copy taken under the lock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
        synchronized(streamLock)
        {
        	extraLines.addAll(rtspExtraLines);
        }
		return extraLines;
	}
	
	public RTPDestination getRTPDestination()
	{
        RTPDestination value = null;
        synchronized(streamLock)
        {
        	value = this.rtpDestination;
        }
		return value;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
        String value = null;
        synchronized(streamLock)
        {
        	value = this.sdpLang;
        }
		return value;
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
    {
        return udpManagedDeliveryDelay;
    }

    public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
    {
        this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
    }

    public int getUDPManagedDeliveryCount()
    {
        return udpManagedDeliveryCount;
    }

    public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
    {
        this.udpManagedDeliveryCount = udpManagedDeliveryCount;
    }

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
    {
        return blockUDPOut;
    }

    public void setBlockUDPOut(boolean blockUDPOut)
    {
        this.blockUDPOut = blockUDPOut;
    }

    public int getMPEGTSAudioBitrate()
    {
        return mpegtsAudioBitrate;
    }

    public void setMPEGTSAudioBitrate(int audioBitrate)
    {
        this.mpegtsAudioBitrate = audioBitrate;
    }

    public int getMPEGTSVideoBitrate()
    {
        return mpegtsVideoBitrate;
    }

    public void setMPEGTSVideoBitrate(int videoBitrate)
    {
        this.mpegtsVideoBitrate = videoBitrate;
    }

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}
	
	/**
	 * A per-stream context that initProperties applies after the application settings, so it must
	 * be set before the first initProperties call to take effect.
	 */
	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext value = null;
        synchronized(streamLock)
        {
        	value = this.rtpStreamContext;
        }
        return value;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
        synchronized(streamLock)
        {
        	this.rtpStreamContext = rtpStreamContext;
        }
	}

	public boolean isRefuseIncomingUDPConnections()
	{
		return refuseIncomingUDPConnections;
	}

	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
	{
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections()
	{
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections)
	{
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}
}
