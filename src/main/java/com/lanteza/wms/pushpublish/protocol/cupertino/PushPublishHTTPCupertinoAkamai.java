/*
 * Pushes a live Cupertino (HLS) stream to an Akamai HTTP ingest endpoint. createOutputItem takes a
 * snapshot of the packetizer's chunklist text and chunks for each enabled rendition, and parses
 * out each chunk's playlist tags. sendOutput then POSTs each chunk's media, rebuilds and POSTs the
 * chunklist for each rendition from the shared playlistMap, and POSTs the master playlist while
 * playlistPending is set. It also DELETEs entries that addPlaylistEntry marked as aged out. The
 * private `lock` guards playlistPending and the sampled bitrates, and playlistMap is the monitor
 * for every chunklist edit. The adaptive-group methods combine several such publishers' rendition
 * descriptions into one group playlist and send it.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 *  Push Publish to Akamai via HTTP Cupertino (Apple-formatted HLS).
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	/**
	 * Class token used for every logger lookup in this class.
	 */
	public static final Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public static final String CLASSNAME = "";

    public static final String LIVESTREAMPACKETIZER_NAME = "";
    public static final String HTTPADAPTER_NAME = "";
        
	/**
	 * Number of digits the directory index is zero-padded to in chunk paths; for example,
	 * padInt(7, 8) gives "00000007".
	 */
	public static final int DIRINDEXPADDING = 8;
    /**
     * Created by connect and set back to null by disconnect; getRenditionDescription reads the
     * last packetizer through it.
     */
    private PushPublishHTTPPusher pusher = null;

    /**
     * Bitmask of RENDITION_* flags that selects which renditions createOutputItem processes; the
     * default is audio+video only.
     */
    private int renditions = RENDITION_AUDIOVIDEO;
    private String renditionsStr = null;
    /**
     * Counts successful chunk POSTs since the directory index last advanced; sendOutput resets it
     * to 0 when it reaches chunkLimit.
     */
    private int dirChunkCount = 0;
    /**
     * Zero-padded into every chunk path, so advancing it moves later chunks under a new path
     * segment.
     */
    private int directoryIndex = 0;
    /**
     * When true, sendOutput issues an HTTP DELETE for each aged-out entry it removes from the
     * playlist map.
     */
    private boolean deleteSentChunks = false;
    /**
     * Attempt counters rise once per request whatever its outcome, while success counters rise
     * only on a 2xx status; the failed-message statistic is their difference.
     */
    private int counterPOSTChunkAttempts = 0;
    private int counterPOSTChunkSuccess = 0;
    private int counterDELETEChunkAttempts = 0;
    private int counterDELETEChunkSuccess = 0;
    private int counterPOSTChunklistAttempts = 0;
    private int counterPOSTChunklistSuccess = 0;
    private int counterPOSTPlaylistAttempts = 0;
    private int counterPOSTPlaylistSuccess = 0;
    /**
     * Adds the chunk fragment list size for media, and the string length for chunklist and
     * playlist bodies.
     */
    private long bytesSent = 0;
    
    public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
    public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
    public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
    public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
    public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";
    public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
    public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";

    public static final String PLAYLISTNAME = "";
    public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
    public static final String CHUNKLISTNAME_AUDIOONLY = "";
    public static final String CHUNKLISTNAME_VIDEOONLY = "";
    public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";
    /**
     * Indexed by RENDITIONINDEX_*, so its four entries must stay in the same order as those
     * constants.
     */
    public static final String[] CHUNKLISTNAMES = {Base64.lastIndexOf(82 + 116, ""), JSON.getChars("", 55 + 114), Base64.lastIndexOf(1156 / 223, ""), Base64.lastIndexOf(42 + 94, "")};

    public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
    public static final int RENDITIONINDEX_AUDIOONLY = 1;
    public static final int RENDITIONINDEX_VIDEOONLY = 2;
    public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
    public static final int RENDITIONINDEX_COUNT = 4;

    /**
     * Each flag is 1 shifted by its index (1, 2, 4, 8), so `1 << i` in the loops converts an index
     * back to its flag.
     */
    public static final int RENDITION_AUDIOVIDEO = 1 << RENDITIONINDEX_AUDIOVIDEO;
    public static final int RENDITION_AUDIOONLY = 1 << RENDITIONINDEX_AUDIOONLY;
    public static final int RENDITION_VIDEOONLY = 1 << RENDITIONINDEX_VIDEOONLY;
    public static final int RENDITION_KEYFRAMEONLY = 1 << RENDITIONINDEX_KEYFRAMEONLY;
    
    /**
     * Guards playlistPending, the two calculated bitrates and bitrateSampleCount, which the
     * packetizer-reset path and the output path both touch.
     */
    private Object lock = new Object();
    /**
     * A value of -1 means not yet sampled; createOutputItem fills both bitrates once the sample
     * count reaches 3.
     */
    private long calculatedVideoBitrate = -1;
    private long calculatedAudioBitrate = -1;
    private int bitrateSampleCount = 0;
    /**
     * Stays true until a master playlist POST succeeds, and resetNewPacketizer sets it back to
     * true.
     */
    private boolean playlistPending = true;
    
    /**
     * Reflects the last sendOutput call: a failed chunk POST, or any chunklist, playlist or delete
     * error, clears it.
     */
    private boolean connected = false;
    /**
     * Increments once for each failed request and once for each successful request that reported
     * retries.
     */
    private long retries = 0;
    
	/**
	 * Reads values from MediaStreamBase.sinfo, derives a string from them and throws
	 * LicensingException unless that string contains one of two required substrings. Any exception
	 * raised during the check is also turned into LicensingException, so construction fails either
	 * way.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		super();
		
		try
		{
			String pk = (String)MediaStreamBase.sinfo.get("");
			String ml = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pk);
			if ((ml.indexOf(JSON.getChars("", 27 * 33) + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0) && 
				(ml.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(48 + 23, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0))
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

    /**
     * Assigns defaults for the cross-session key, playlist name, protocol name and domain suffix
     * before super.init, then lets application properties override the domain settings and the
     * redundancy-manifest flag.
     */
    @Override
    public void init(IApplicationInstance appInstance, String baseName, IMediaStream stream, HashMap<String,String> controlParams, HashMap<String,String> targetParams, boolean windowsSocketBugWorkaround)
    {
        // This cross-session key is built from the application context and base name, and
        // disconnect uses it to find the shared playlist map again.
        playlistCrossName = JSON.getChars("", -3 - -38) + appInstance.getContextStr() + "" + baseName;
        playlistName = JSON.getChars("", -50 + 86);
        akamaiProtocolName = Base64.lastIndexOf(575 / 165, "");
        httpIngressDomainSuffix = Base64.lastIndexOf(34 - -8, "");
        
    	super.init(appInstance, baseName, stream, controlParams, targetParams, windowsSocketBugWorkaround);
    	WMSProperties props = appInstance.getProperties();
		httpIngressDomainSuffix = props.getPropertyStr(JSON.getChars("", -6 - 18), httpIngressDomainSuffix);
		// The second lookup uses the first result as its default, so when both properties are set
		// the second one wins.
		httpIngressDomainSuffix = props.getPropertyStr(JSON.getChars("", 87 - 70), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(JSON.getChars("", 1000 / 227), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(Base64.lastIndexOf(53 - 31, ""), httpPlaybackDomainOverride);
		supportRedundancyManifests = props.getPropertyBoolean(Base64.lastIndexOf(-20 - 39, ""), supportRedundancyManifests);
    }

    /**
     * Combines the application context with the source and destination stream names; every log
     * line in this class uses it as a prefix.
     */
    @Override
    public String getContextStr()
    {
        return appInstance.getContextStr() + "" + srcStreamName + JSON.getChars("", 59 * 27) + dstStreamName;
    }
    	
    /**
     * Path prefix for every chunk, chunklist, playlist and delete request in sendOutput; the
     * event-name segment appears only when akamaiEventName is non-null.
     */
    @Override
    public String getIngressPath()
    {
        return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName;
    }

    /**
     * Built like getIngressPath, but ends with the group name instead of the destination stream,
     * for the adaptive-group playlist upload.
     */
    @Override
    public String getAkamaiIngressAdaptiveGroupPath(String adaptiveGroupName)
    {
        return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + adaptiveGroupName;
    }

    /**
     * With an override configured, the host id is substituted into the override text; otherwise
     * the domain is a primary or backup prefix, chosen by sendToBackupServer, followed by the host
     * id and the domain suffix.
     */
    @Override
    public String getIngressDomain()
    {
		String domain = null;
    	if (httpIngressDomainOverride != null)
    		domain = httpIngressDomainOverride.replace(JSON.getChars("", 9 * 53), akamaiHostId);
    	else
    		domain = (sendToBackupServer ? Base64.lastIndexOf(76 - 19, "") : Base64.lastIndexOf(115 + 110, "")) + akamaiHostId + "" + httpIngressDomainSuffix;
    	return domain;
    }
    
    /**
     * Returns the first set flag in the fixed order audio+video, audio-only, video-only,
     * keyframe-only, or 0 when none is set. For example, a mask of 6 (audio-only plus video-only)
     * gives 2.
     */
    private int lowestRenditionFlag(int renditions)
    {
    	int renditionFlag = 0;
    	if ((renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
			renditionFlag = RENDITION_AUDIOVIDEO;
    	else if ((renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
			renditionFlag = RENDITION_AUDIOONLY;
    	else if ((renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
			renditionFlag = RENDITION_VIDEOONLY;
    	else if ((renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
			renditionFlag = RENDITION_KEYFRAMEONLY;
    	
    	return renditionFlag;
    }
    /**
     * Maps exactly one flag to its index. Anything else, including a combined mask such as 3,
     * gives -1, which is why callers first reduce a mask with lowestRenditionFlag.
     */
    private int renditionIndexOf(int renditionFlag)
    {
    	int i = -1;
    	switch(renditionFlag)
    	{
    	case RENDITION_AUDIOVIDEO:
    		i = RENDITIONINDEX_AUDIOVIDEO;
    		break;
    	case RENDITION_AUDIOONLY:
    		i = RENDITIONINDEX_AUDIOONLY;
    		break;
    	case RENDITION_VIDEOONLY:
    		i = RENDITIONINDEX_VIDEOONLY;
    		break;
    	case RENDITION_KEYFRAMEONLY:
    		i = RENDITIONINDEX_KEYFRAMEONLY;
    		break;
    	}
    	return i;
    }

    /**
     * Builds the playback URL of the chunklist for the lowest enabled rendition in the mask, and
     * returns null when the mask holds no known flag.
     */
    public String getAkamaiPlaybackChunklistURL(int renditions)
    {
    	int tmpRenditions = lowestRenditionFlag(renditions);
    	if (tmpRenditions > 0)
    	{
        	int i = renditionIndexOf(tmpRenditions);
        	return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.getChars("", -53 - 63) + "" + 
        		getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + 
        		CHUNKLISTNAMES[i];
    	}
    	return null;
    }
    
    /*
     * Push-Publish Builder IFace methods
     * 
     */
    
    @Override
    public void resetNewPacketizer(ILiveStreamPacketizer livePacketizer)
    {
        // This runs when a new packetizer takes over: it forces the master playlist to be resent
        // and the bitrates to be sampled again, and it takes the chunklist length from the new
        // packetizer.
        synchronized(lock)
        {
        	playlistPending = true;
        	calculatedVideoBitrate = -1;
        	calculatedAudioBitrate = -1;
        	bitrateSampleCount = 0;
        	setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)livePacketizer).getPlaylistChunkCount());
        }
    }

    /*
     * PushPublish Output Builder IFace methods
     * 
     */
    
    @Override
    public String getLiveStreamPacketizerName()
    {
    	// Name of the packetizer type this builder consumes; the casts to
    	// LiveStreamPacketizerCupertino throughout depend on it.
    	return JSON.getChars("", 406 / 89);
    }
    @Override
    public int getLastChunkId(ILiveStreamPacketizer packetizer)
    {
    	// With a null packetizer this returns 0; getChunkDurationTarget and getPacketizerLock use
    	// the same null guard, returning 0 and null.
    	int chunkId = 0;
    	if (packetizer != null)
    		chunkId = ((LiveStreamPacketizerCupertino)packetizer).getLastChunkId();
    	return chunkId;
    }
    @Override
    public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
    {
    	int value = 0;
    	if (packetizer != null)
    		value = ((LiveStreamPacketizerCupertino)packetizer).getChunkDurationTarget();
    	return value;
    }
    @Override
    public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
    {
    	Object lock = null;
    	if (packetizer != null)
    		lock = ((LiveStreamPacketizerCupertino)packetizer).getLock();
    	return lock;
    }
    
    
    @Override
    public void connect()
    {
    	// The pusher is named from the source stream; disconnect must release it.
    	pusher = new PushPublishHTTPPusher(this, JSON.getChars("", 95 - 50) + srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 846 / 175) + getContextStr() + JSON.getChars("", 77 - 32) + akamaiHostId + Base64.lastIndexOf(1535 / 234, "") + getResolvedAkamaiStreamId() + JSON.getChars("", 90 + 46) + (akamaiEventName == null ? Base64.lastIndexOf(119 + 82, "") : akamaiEventName) + Base64.lastIndexOf(33 * 29, "") + getAkamaiIngressURL() + JSON.getChars("", 524 / 96) + getAkamaiPlaybackURL());
    }
    @Override
    public void disconnect()
    {
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 113 - 106) + getContextStr() + JSON.getChars("", 1 + 99) + akamaiHostId + Base64.lastIndexOf(-18 - 4, "") + getResolvedAkamaiStreamId() + Base64.lastIndexOf(105 - 100, "") + (akamaiEventName == null ? Base64.lastIndexOf(27 + 71, "") : akamaiEventName) + JSON.getChars("", 37 * 41) + getAkamaiIngressURL() + JSON.getChars("", 542 / 105) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 100 + 104) + getContextStr() + Base64.lastIndexOf(12 - -23, "") + JSON.getChars("", 53 * 47) + counterPOSTChunkSuccess + "" + counterPOSTChunkAttempts + 
				JSON.getChars("", 3 * 51) + counterDELETEChunkSuccess + "" + counterDELETEChunkAttempts +
				Base64.lastIndexOf(255 / 66, "") + counterPOSTChunklistSuccess + "" + counterPOSTChunklistAttempts + 
				JSON.getChars("", 37 * 27) + counterPOSTPlaylistSuccess + "" + counterPOSTPlaylistAttempts);

		// Under the vhost's cross-session lock, the builder is cleared only if it is still this
		// instance, so a publisher that has since taken over the same key keeps its registration.
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap playlistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (playlistMap != null)
			{
				if (playlistMap.getBuilder() == this)
					playlistMap.setBuilder(null);
			}
		}
		
    	// The pusher is stopped after the playlist map is released and is then dropped, so a later
    	// connect creates a fresh one.
    	if (pusher != null)
    		pusher.disconnect();
    	pusher = null;
    }

    @Override
    public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int startChunkId)
    {
    	// Returns null when the application has no Cupertino HTTP streamer context or the
    	// packetizer is not a Cupertino packetizer.
    	PushPublishHTTPOutputItem out = null;
		HTTPStreamerApplicationContextCupertinoStreamer appCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.getChars("", 47 + 24), false);
    	if (appCtx == null || !(packetizer instanceof LiveStreamPacketizerCupertino))
    		return out;
    	    	
    	// Holds one chunklist slot per rendition index; slots for skipped renditions stay null,
    	// and sendOutput relies on that.
    	out = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
    	out.liveStreamPacketizer = packetizer;
    	LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)packetizer;
    	boolean playlistPending = false;
    	synchronized(lock)
    	{
    		// Bitrates are first read on the third call. They are read only once, unless the
    		// packetizer's bitrate is still negative, in which case the read repeats on later
    		// calls.
    		bitrateSampleCount++;
    		if (bitrateSampleCount >= 3 && calculatedVideoBitrate < 0)
    		{
    			calculatedVideoBitrate = cupertinoPacketizer.getCalculatedBitrate();
    			calculatedAudioBitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
    		}
    		// Copying playlistPending under the lock keeps the master-playlist decision for this
    		// item fixed even if another thread resets it partway through.
    		playlistPending = this.playlistPending;
    	}
    	
    	// The master playlist text is built only while a playlist upload is pending; its version
    	// line is added only when the configured version is positive.
    	StringBuffer playlistStr = null;
    	if (playlistPending)
    	{
    		playlistStr = new StringBuffer();
    		playlistStr.append(Base64.lastIndexOf(10 - 49, ""));
            int extXVersion = appCtx.getExtXVersion();
            if (extXVersion > 0)
           		playlistStr.append(JSON.getChars("", 21 + 79).replace("", extXVersion + "") + "\n");
    	}
    	
    	for(int i=0; i<RENDITIONINDEX_COUNT; i++)
    	{
    		// Renditions missing from the mask are skipped; for example, a mask of 3 processes
    		// only indexes 0 and 1.
    		if ((this.renditions & (1 << i)) != (1 << i))
    			continue;
    		
    		String chunklistStr = null;
    		String audioMediaSuffix = "";
    		// Each media rendition adds its description and chunklist URL to the master playlist.
    		// Keyframe-only leaves chunklistStr null, so the check below skips it.
    		switch(i)
    		{
    		case RENDITIONINDEX_AUDIOVIDEO:
    			chunklistStr = cupertinoPacketizer.getPlaylistStr();
    	       	if (playlistStr != null)
    	       	{
    	       		playlistStr.append(describeRendition((1 << i), appCtx, cupertinoPacketizer) + "\n");
    	       		playlistStr.append(getAkamaiPlaybackChunklistURL((1 << i)) + "\n");
    	       	}
    			break;
    		case RENDITIONINDEX_AUDIOONLY:
    			chunklistStr = cupertinoPacketizer.getPlaylistAudioStr();
    	       	if (playlistStr != null)
    	       	{
    	       		playlistStr.append(describeRendition((1 << i), appCtx, cupertinoPacketizer) + "\n");
    	       		playlistStr.append(getAkamaiPlaybackChunklistURL((1 << i)) + "\n");
    	       	}

    	        audioMediaSuffix = Base64.lastIndexOf(185 / 31, "");
    			break;
    		case RENDITIONINDEX_VIDEOONLY:
    			chunklistStr = cupertinoPacketizer.getPlaylistVideoStr();
    	       	if (playlistStr != null)
    	       	{
    	       		playlistStr.append(describeRendition((1 << i), appCtx, cupertinoPacketizer) + "\n");
    	       		playlistStr.append(getAkamaiPlaybackChunklistURL((1 << i)) + "\n");
    	       	}
    	        audioMediaSuffix = Base64.lastIndexOf(269 / 59, "");
    			break;
    		case RENDITIONINDEX_KEYFRAMEONLY:
    			break;
    		}
    		if (chunklistStr == null)
    			continue;
    		// A fixed sequence of substitutions rewrites the packetizer's chunklist text. Exactly
    		// one of them inserts the rendition's media suffix, and every other one removes its
    		// target text.
    		chunklistStr = chunklistStr.replace(Base64.lastIndexOf(57 - -2, ""), "")
    									.replace(JSON.getChars("", 73 - 23), "")
    									.replace(JSON.getChars("", 222 / 62), "")
    									.replace(JSON.getChars("", 17 * 13), "")
    									.replace(Base64.lastIndexOf(61 * 31, ""), "")
    									.replace(Base64.lastIndexOf(-42 - 47, ""), "")
    									.replace(Base64.lastIndexOf(494 / 79, ""), audioMediaSuffix)
    									.replace(JSON.getChars("", 73 - 49), "")
    									.replace(JSON.getChars("", 475 / 141), "")
    									.replace(JSON.getChars("", 576 / 175), "")
    									.replace(Base64.lastIndexOf(3 - -7, ""), "")
    									.replace(JSON.getChars("", 51 * 27), "");
    		out.chunkLists[i] = chunklistStr;
    		// These lines are scanned once for every chunk below to find the chunk's own tags.
    		String[] chunklistLines = chunklistStr.split("\n");

    		int chunksInRendition = cupertinoPacketizer.getChunkCount();
    		int firstChunkId = cupertinoPacketizer.getFirstChunkId();
    		// Only the newest chunks are taken, limited by the packetizer's chunklist length, this
    		// publisher's count and the chunks available. For example, with a first id of 100, 10
    		// chunks and a limit of 6, the ids run from 104 to 109.
    		int chunklistChunkCount = Math.min(Math.min(cupertinoPacketizer.getPlaylistChunkCount(),getPlaylistCount()), chunksInRendition);
    		firstChunkId = firstChunkId + (chunksInRendition - Math.min(chunklistChunkCount, chunksInRendition));
    		
    		for(int j=0; j< chunklistChunkCount; j++)
    		{
    			LiveStreamPacketizerCupertinoChunk chunk = null;
    			int chunkId = firstChunkId + j;

    			// Each rendition reads from its own chunk store under the same id; keyframe-only
    			// has none, so its chunk stays null.
    			switch(i)
        		{
        		case RENDITIONINDEX_AUDIOVIDEO:
        			chunk = cupertinoPacketizer.getChunkById(chunkId);
        			break;
        		case RENDITIONINDEX_AUDIOONLY:
        			chunk = cupertinoPacketizer.getChunkAudioById(chunkId);
        			break;
        		case RENDITIONINDEX_VIDEOONLY:
        			chunk = cupertinoPacketizer.getChunkVideoById(chunkId);
        			break;
        		case RENDITIONINDEX_KEYFRAMEONLY:
        			break;
        		}
    			if (chunk == null)
    				continue;
    			// A chunk whose stored index differs from the requested id is logged and skipped
    			// rather than uploaded under the wrong name.
    			if (chunkId != chunk.getChunkIndex())
    			{
    	    		WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-58 + 82, "") + getContextStr() + Base64.lastIndexOf(88 + 78, "") + chunkId + "" + chunk.getChunkIndex() + "");
    	    		continue;
    			}

    			// Chunks up to and including startChunkId have already been handled by the caller,
    			// so only newer chunks are emitted.
    			if (chunkId <= startChunkId)
    				continue;
    			
    			// The cast at the entry assignment below requires this chunk's playlistEntry to be
    			// a PushPublishHTTPCupertinoPlaylistEntry.
    			PushPublishHTTPOutputItemChunk playlistChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);
    			
    			String chunkDescription = null;
    			String chunkMediaName = null;
    			String chunkKey = null;
    			String chunkDiscontinuity = null;
    			String chunkMap = null;
    			String chunkByteRange = null;
    			String playlistHeader = "";
    			// Lines before the first playlist tag form the chunklist header, which is saved
    			// with each entry so addPlaylistEntry can rewrite it.
    			boolean inHeader = true;
    			double chunkDuration = 0.0;
    			String tag = null;
    			long chunkIndexForPlaylist = chunk.getChunkIndexForPlaylist();
    			for(int k=0; k<chunklistLines.length; k++)
    			{
    				tag = chunklistLines[k];
    				if (inHeader)
    				{
    					if (isPlaylistTag(tag))
    						inHeader = false;
    					else
    					{
    						if (playlistHeader.length() > 0)
    							playlistHeader += "\n";
    						playlistHeader += tag;
    					}
    				}
    				
    				// Key, discontinuity, map and byte-range tags are remembered as they appear,
    				// so the segment line that follows inherits the most recent ones.
    				if (tag.startsWith(JSON.getChars("", 62 + 26)))
        				chunkKey = tag; 
    				if (tag.startsWith(JSON.getChars("", -48 - -62)))
        				chunkDiscontinuity = tag; 
    				if (tag.startsWith(Base64.lastIndexOf(35 - 9, "")))
        				chunkMap = tag; 
    				if (tag.startsWith(Base64.lastIndexOf(21 * 31, "")))
        				chunkByteRange = tag; 

    				// A line with the segment prefix that contains this chunk's playlist index is
    				// the media name, and the line before it is the description the duration is
    				// parsed from.
    				if (tag.startsWith(JSON.getChars("", 13 - 51)) && tag.indexOf("" + chunkIndexForPlaylist + "") >= 0)
    				{
    					if (k>0)
    					{
    						chunkDescription = chunklistLines[k-1];
    						chunkMediaName = chunklistLines[k];
    						// The duration is the text between the two markers searched for here;
    						// if it does not parse, the duration stays 0.0.
    						int ofs = chunkDescription.indexOf("");
    						if (ofs >= 0)
    						{
    							String durationStr = chunkDescription.substring(ofs+1);
    							int end = durationStr.indexOf("");
    							if (end >= 0)
    								durationStr = durationStr.substring(0, end);
    							try
    							{
    								chunkDuration = Double.parseDouble(durationStr);
    							}
    							catch(Exception e)
    							{
    								// an unparsable duration leaves it at 0.0
    							}
    						}
    					}
    					// Scanning stops at the first matching segment line, so later tags cannot
    					// overwrite this chunk's tags.
    					break;
    				}
    				else
    				{
    					// A line with this prefix clears the remembered per-segment tags, so tags
    					// belonging to an earlier segment are not attached to this chunk.
    					if (tag.startsWith(JSON.getChars("", -4 - -2)))
    					{
    						chunkKey = null;
    						chunkDiscontinuity = null;
    						chunkMap = null;
    						chunkByteRange = null;
    					}
    				}
    			}
    			
    			// When the chunk's segment line was not found in the chunklist, the chunk is
    			// logged together with the full chunklist text and dropped from this item.
    			if (chunkDescription == null || chunkMediaName == null)
    			{
    	    		WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 16 - -42) + getContextStr() + JSON.getChars("", 3 * 17) + chunkIndexForPlaylist + Base64.lastIndexOf(15 - 5, "") + chunklistStr);
    				continue;
    			}

    			playlistChunk.chunk = chunk;
    			playlistChunk.renditionIndex = i;
    			PushPublishHTTPCupertinoPlaylistEntry entry = (PushPublishHTTPCupertinoPlaylistEntry)playlistChunk.playlistEntry;
    			
    			entry.playlistChunkDescription = chunkDescription;
    			entry.playlistChunkMediaName = chunkMediaName;
    			entry.playlistDuration = chunkDuration;
    			
    			entry.playlistChunkKey = chunkKey;
    			entry.playlistChunkDiscontinuity = chunkDiscontinuity;
    			entry.playlistChunkMap = chunkMap;
    			entry.playlistChunkByteRange = chunkByteRange;
    			entry.playlistHeader = playlistHeader;

				// This holds the packetizer's playlist index for now; addPlaylistEntry later
				// renumbers it to the rendition's own sequence.
				entry.chunkListId = chunkIndexForPlaylist;
    			out.chunks.add(playlistChunk);
    		}
    	}
    	// The master playlist is attached only when it was pending at the snapshot, and it is
    	// logged when playlist debugging is on.
    	if (playlistPending && playlistStr != null)
    	{
			out.playlistStrA = playlistStr.toString();
	    	if (pushPublishHTTPPlayListDebug)
	    	{
				String redundantId = redundant ? (sendToBackupServer ? Base64.lastIndexOf(289 / 92, "") : Base64.lastIndexOf(221 / 45, "")) : "";
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(59 - 31, "") + getContextStr() + JSON.getChars("", 31 * 33) + redundantId + JSON.getChars("", 853 / 225) + out.playlistStrA);
    		}
    	}
    	return out;
    }
    
    @Override
    public void sendOutput(PushPublishHTTPOutputItem out, HTTPByteWriter writer, int chunkLimit)
    {
    	// Every chunk in out.chunks belongs to a rendition whose chunklist slot was filled, so
    	// indexing by renditionIndex finds a split array.
    	String[][] chunkLists = new String[RENDITIONINDEX_COUNT][];
    	for(int i=0; i<RENDITIONINDEX_COUNT; i++)
    		if (out.chunkLists[i] != null)
    			chunkLists[i] = out.chunkLists[i].split("\n");
  
    	// Taking the delete setting and chunklist limit once keeps them the same for every request
    	// in this call.
    	boolean doDeletes = deleteSentChunks;
    	String handlerPrefix = this.getIngressPath();
		int chunklistLimit = getPlaylistCount();
		HTTPByteReaderResult result = null;
    	// The packetizer's session string goes into every chunk path, so each packetizer's chunks
    	// get distinct names.
    	String sessionId = ((LiveStreamPacketizerCupertino)out.liveStreamPacketizer).getRandomSessionStr();
		for(PushPublishHTTPOutputItemChunk playlistChunk : out.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)playlistChunk.chunk;
			PacketFragmentList fragmentList = getChunkFragments(chunk);
			// This fallback entry is replaced by the first chunklist line that contains the
			// chunk's playlist index.
			String defaultPlaylistEntry = JSON.getChars("", 14 - 29) + chunk.getChunkIndexForPlaylist() + Base64.lastIndexOf(-90 + 124, "");
			String streamNameStr = "" + chunk.getChunkIndexForPlaylist() + "";
			
			for(int i=0; i<chunkLists[playlistChunk.renditionIndex].length; i++)
			{
				if (chunkLists[playlistChunk.renditionIndex][i].indexOf(streamNameStr) >= 0)
				{
					defaultPlaylistEntry = chunkLists[playlistChunk.renditionIndex][i];
					break;
				}
			}
			// chunkHandler is the full ingress path; chunkplaylistHandler is the same without the
			// ingress prefix, and addPlaylistEntry puts it in front of the media name.
			String chunkHandler = handlerPrefix + "" + sessionId + "" + padInt(directoryIndex, DIRINDEXPADDING);
			String chunkplaylistHandler = sessionId + "" + padInt(directoryIndex, DIRINDEXPADDING);
			String playlistEntry = chunkHandler + "" + defaultPlaylistEntry;
			
            // Write Chunk to Akamai
			PushPublishHTTPCupertinoPlaylistEntry playlistEntryObj = addPlaylistEntry(playlistChunk.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)playlistChunk.playlistEntry, chunkplaylistHandler, chunklistLimit);
			// When an entry comes back, the POST target is the ingress prefix plus the rewritten
			// media name, which matches the name written into the chunklist.
			if (playlistEntryObj != null)
				playlistEntry = handlerPrefix + "" + playlistEntryObj.playlistChunkMediaName;

			result = null;
			// With fakePosts set, a synthetic 200 result stands in for the network request, so the
			// counters and state change as if the upload succeeded.
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = writer.write(Base64.lastIndexOf(960 / 213, ""), playlistEntry, fragmentList);
				if (!reuseSockets)
					writer.close();
			}
			counterPOSTChunkAttempts++;
			
			// A null or non-2xx result clears connected and ends the chunk loop. The remaining
			// chunks in this item are not posted, and the chunklist, playlist and delete phase
			// below is skipped.
			if (result == null || (result.status < 200 || result.status >= 300))
			{
				connected = false;
				retries++;
				break;
			}
			
			counterPOSTChunkSuccess++;
			bytesSent += fragmentList.size(); 
			connected = true;
			// A request that succeeded after internal retries adds one to retries, however many
			// retries it took.
			if (result.retries > 0)
				retries++;
			
	        if (pushPublishStreamDebug)
	            WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 21 * 39) + getContextStr() + JSON.getChars("", 4 - 32) + renditionLabel(playlistChunk.renditionIndex) + JSON.getChars("", 15 * 39) + chunk.getChunkIndex() + Base64.lastIndexOf(96 - 15, "") + playlistEntry + Base64.lastIndexOf(780 / 126, "") + (result == null ? Base64.lastIndexOf(-58 - -27, "") : Integer.valueOf(result.status)));
	        
			// Only successful uploads advance the count. For example, with chunkLimit 100, the
			// 100th success moves directoryIndex from 0 to 1 and new paths then contain
			// "00000001".
			dirChunkCount++;
			if (dirChunkCount >= chunkLimit)
			{
				dirChunkCount = 0;
				directoryIndex++;
			}
		}
		
		// This runs when connected is true; for an item with no chunks, that is the state the
		// previous call left.
		if (connected)
		{
			boolean chunkListError = false;
			boolean playlistError = false;
			boolean deleteError = false;

			for(int i=0; i<RENDITIONINDEX_COUNT; i++)
			{
				// A rendition with no list in the playlist map yields null and is not posted.
				String chunkListStr = buildChunklistString(i);
				if (chunkListStr == null)
					continue;
				
		        // Chunklists are posted under the fixed per-rendition names, which match the URLs
		        // written into the master playlist.
		        String chunkListHandler = handlerPrefix + "" + CHUNKLISTNAMES[i];
				result = null;
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(JSON.getChars("", 846 / 196), chunkListHandler, chunkListStr);
					if (!reuseSockets)
						writer.close();
				}
				counterPOSTChunklistAttempts++;
				
				if (result == null || (result.status < 200 || result.status >= 300))
				{
					chunkListError = true;
					retries++;
				}
				else
				{
					counterPOSTChunklistSuccess++;
					bytesSent += chunkListStr.length(); 
					if (result.retries > 0)
						retries++;
				}
		        
		        if (pushPublishStreamDebug)
		            WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(21 * 49, "") + getContextStr() + Base64.lastIndexOf(33 * 47, "") + renditionLabel(i) + JSON.getChars("", 49 * 31) + chunkListHandler + Base64.lastIndexOf(113 - 3, "") + (result == null ? Base64.lastIndexOf(-36 + 91, "") : Integer.valueOf(result.status)));
			}
			
			boolean sendPlaylist = false;
			// The pending flag is read again here, because a packetizer reset after the snapshot
			// sets it again and a playlist already sent elsewhere clears it.
			synchronized(lock)
			{
				sendPlaylist = playlistPending;
			}
			if (out.playlistStrA != null && sendPlaylist)
			{
		        String playlistHandler = handlerPrefix + "" + JSON.getChars("", 15 * 37);
				result = null;
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(JSON.getChars("", 41 - 39), playlistHandler, out.playlistStrA);
					if (!reuseSockets)
						writer.close();
				}
				counterPOSTPlaylistAttempts++;
				
				if (result == null || (result.status < 200 || result.status >= 300))
				{
					playlistError = true;
					retries++;
				}
				else
				{
					// Only a successful POST clears the pending flag; after a failure the next
					// item carries the playlist again.
					synchronized(lock)
					{
						playlistPending = false;
					}
					counterPOSTPlaylistSuccess++;
					bytesSent += out.playlistStrA.length(); 
					if (result.retries > 0)
						retries++;
				}
		        if (pushPublishStreamDebug)
		            WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 94 - 47) + getContextStr() + Base64.lastIndexOf(7 * 55, "") + playlistHandler + Base64.lastIndexOf(33 * 55, "") + (result == null ? JSON.getChars("", 25 * 61) : Integer.valueOf(result.status)));
			}
			
			// clean-up old segments and their playlist entries
			synchronized(playlistMap)
			{
				for(int renditionIndex = 0; renditionIndex<RENDITIONINDEX_COUNT; renditionIndex++)
				{
					Integer renditionKey  = new Integer(renditionIndex);
					PushPublishHTTPPlaylistList renditionList = playlistMap.map.get(renditionKey);
					if (renditionList == null)
						continue;
					while(true)
					{
						boolean deleteChunk = false;
						PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)renditionList.entries.get(0);
						if (playlistEntry.delete)
						{
							deleteChunk = true;
						}
						if (deleteChunk)
						{
							// The entry leaves the list before its DELETE is sent, so a failed
							// DELETE is counted but not retried.
							renditionList.entries.remove(0);
							if (doDeletes)
							{
		                        String deleteHandler = handlerPrefix + "" + playlistEntry.playlistChunkMediaName;
								result = null;
								if (fakePosts)
								{
									result = new HTTPByteReaderResult();
									result.status = 200;
								}
								else
								{
									result = writer.delete(deleteHandler);
									if (!reuseSockets)
										writer.close();
								}
								counterDELETEChunkAttempts++;
								
								if (result == null || (result.status < 200 || result.status >= 300))
								{
									deleteError = true;
									retries++;
								}
								else
								{
									counterDELETEChunkSuccess++;
									if (result.retries > 0)
										retries++;
								}
						        if (pushPublishStreamDebug)
						            WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(7 * 31, "") + getContextStr() + JSON.getChars("", 59 * 61) + renditionLabel(renditionIndex) + JSON.getChars("", 30 - 26) + deleteHandler + JSON.getChars("", 51 * 47) + (result == null ? JSON.getChars("", -51 - 5) : Integer.valueOf(result.status)));
							}
						}
						else
						{
							break;
						}
					}
				}
			}
			
			// Any error in the chunklist, playlist or delete phase marks the publisher
			// disconnected for the statistics and for the next call.
			if (chunkListError || playlistError || deleteError)
				connected = false;
		}
    }
    
    /*
     * Non-Interface functions 
     * 
     */
    private final PacketFragmentList getChunkFragments(LiveStreamPacketizerCupertinoChunk chunk)
    {
    	// Each block with positive length becomes one fragment with the block's buffer, offset and
    	// length; empty blocks are skipped.
    	List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		PacketFragmentList fragmentList = null;

		fragmentList = new PacketFragmentList();
		for(LiveStreamingCupertinoBlock block : blockList)
		{
			if (block.getLen() <= 0)
				continue;
			fragmentList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}
		
    	return fragmentList;
    }
    
    private final String buildChunklistString(int renditionIndex)
    {
    	// Rebuilds the rendition's chunklist from the non-deleted entries in the shared map. It
    	// returns null when the rendition has no list yet.
    	String playlistStr = null;
		Integer renditionKey  = new Integer(renditionIndex);
		
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList renditionList = playlistMap.map.get(renditionKey);
			if (renditionList == null)
				return null;
	
			playlistStr = "";
    		int i = 0;
			for(PushPublishHTTPCupertinoPlaylistEntry playlistEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)renditionList.entries)
			{
				if (playlistEntry.delete)
					continue;
				
	    		// The header comes from the first surviving entry, which addPlaylistEntry rewrote
	    		// with the current target duration and sequence number.
	    		if (playlistStr.length() <= 0)
	    			playlistStr += playlistEntry.playlistHeader + "\n";
	    		
				String playlistChunkDiscontinuity = null;
				String playlistChunkKey = null;
				String playlistChunkMap = null;
				String playlistChunkByteRange = null;
				double playlistDuration = 0.0;
					
				// A discontinuity tag is left out for the first emitted entry and written for
				// every later entry that carries one.
				if (i > 0 && playlistEntry.playlistChunkDiscontinuity != null)
		    		playlistStr += playlistEntry.playlistChunkDiscontinuity + "\n";
								
				// Tags are written in a fixed order: key, map, byte range, description and then
				// media name.
				if (playlistEntry.playlistChunkKey != null)
		    		playlistStr += playlistEntry.playlistChunkKey + "\n";
								
				if (playlistEntry.playlistChunkMap != null)
		    		playlistStr += playlistEntry.playlistChunkMap + "\n";
								
				if (playlistEntry.playlistChunkByteRange != null)
		    		playlistStr += playlistEntry.playlistChunkByteRange + "\n";
								
				if (playlistEntry.playlistChunkDescription != null)
		    		playlistStr += playlistEntry.playlistChunkDescription + "\n";

				if (playlistEntry.playlistChunkMediaName != null)
		    		playlistStr += playlistEntry.playlistChunkMediaName + "\n";
				
				i++; 
			}
		}
    	return playlistStr;
    }

    /**
     * Appends an entry to the rendition's list and renumbers it to the rendition's own sequence.
     * It also marks the oldest entries beyond retainDeltaCount for deletion and rewrites the
     * header of the first surviving entry, all while holding playlistMap.
     */
    private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionIndex, PushPublishHTTPCupertinoPlaylistEntry entryToAdd, String sessionId, int retainDeltaCount)
    {
    	PushPublishHTTPCupertinoPlaylistEntry newPlaylistEntry = null;
    	
    	long now = System.currentTimeMillis();
    	String playlistStr = null;
    	Integer renditionIndexKey  = new Integer(renditionIndex);
		synchronized(playlistMap)
		{
	    	PushPublishHTTPPlaylistList renditionList = (PushPublishHTTPPlaylistList)playlistMap.map.get(renditionIndexKey);
	    	// The list for a rendition is created on first use, so buildChunklistString returns
	    	// null for a rendition until its first entry arrives.
	    	if (renditionList == null)
	    	{
	    		renditionList = new PushPublishHTTPPlaylistList();
	    		playlistMap.map.put(renditionIndexKey, renditionList);
	    	}
	    	
	    	// Add playlist entry and mark old entries for delete; sendOutput
	    	//  uses these marks to delete chunks.
	    	renditionList.entries.add(entryToAdd);
    		// groupPlaylistNeedsUpdating compares this time stamp with the caller's last update.
    		playlistMap.lastUpdate = now;

    		if (pushPublishStreamDebug)
    		{
    			// With debugging on, this logs when the packetizer's index does not match the next
    			// sequence number, for example after a packetizer reset.
    			if (entryToAdd.chunkListId != renditionList.nextChunkId)
    				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(111 - 8, "") + getContextStr() + Base64.lastIndexOf(114 + 52, "") + entryToAdd.chunkListId + "" + renditionList.nextChunkId); 
    		}

    		// re-write media name
			entryToAdd.playlistChunkMediaName = sessionId + "" + entryToAdd.playlistChunkMediaName.replace("" + entryToAdd.chunkListId + "", "" + renditionList.nextChunkId + "");
			entryToAdd.chunkListId = renditionList.nextChunkId;
			renditionList.nextChunkId++;
    		
			// The discontinuity request is one-shot: the flag is cleared here and only this entry
			// receives the tag.
			if (renditionList.markEntryAsDiscontinuity)
			{
				 renditionList.markEntryAsDiscontinuity = false;
				 entryToAdd.playlistChunkDiscontinuity = JSON.getChars("", 400 / 117);
			}
			
	    	int entryCount = renditionList.entries.size();
	    	int base = 0;
	    	// Entries are marked from the front until only retainDeltaCount remain unmarked. For
	    	// example, 7 entries with a retain count of 5 marks entries 0 and 1, and entries
	    	// marked earlier but not yet removed are counted again.
	    	int toDelete = entryCount;
			while(toDelete > 0 && toDelete > retainDeltaCount && base < entryCount)
			{
				PushPublishHTTPCupertinoPlaylistEntry existingEntry = (PushPublishHTTPCupertinoPlaylistEntry)renditionList.entries.get(base);

				existingEntry.delete = true;

				// carry the key forward so the next entry still references it
				if (existingEntry.playlistChunkKey != null)
				{
					// When a marked entry carries a key and the next entry has none, the key is
					// copied forward so the surviving chunklist still opens with a key tag.
					PushPublishHTTPCupertinoPlaylistEntry nextEntry = (base + 1) < entryCount ? (PushPublishHTTPCupertinoPlaylistEntry)renditionList.entries.get(base + 1) : null;
					if (nextEntry != null && nextEntry.playlistChunkKey == null)
						nextEntry.playlistChunkKey = existingEntry.playlistChunkKey; 
				}
				toDelete--;
				base++;
			}			

	    	// calculate longest duration of entries remaining after push-pop 
	    	double longestDuration = 0.0;
	    	PushPublishHTTPCupertinoPlaylistEntry firstEntry = null;
			for(PushPublishHTTPCupertinoPlaylistEntry existingEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)renditionList.entries)
			{
				if (!existingEntry.delete)
    			{
    				// Durations are rounded up before comparison; for example, 5.2 and 6.0 give a
    				// longest duration of 6.
    				double chunkDuration = Math.ceil(existingEntry.playlistDuration);
    				if (chunkDuration > longestDuration)
    					longestDuration = chunkDuration;
    				if (firstEntry == null)
    					firstEntry = existingEntry;
    			}
			}

	        // Replace header line(s) in the first remaining entry with the updated target duration and sequence number
			String newPlaylistHeader = "";
			String[] headerLines = firstEntry.playlistHeader.split("\n");
			for(int i=0; i<headerLines.length; i++)
			{
				String headerLine = headerLines[i];
				// The header line with the first prefix gets the longest rounded duration as an
				// int, and the line with the second prefix gets the first surviving entry's
				// sequence number.
				if (headerLine.startsWith(JSON.getChars("", -65 - -3)))
					headerLine = Base64.lastIndexOf(2 - -4, "") + ((int)longestDuration);
				if (headerLine.startsWith(Base64.lastIndexOf(737 / 211, "")))
					headerLine = Base64.lastIndexOf(105 - 9, "") + (firstEntry.chunkListId);
				
				if (newPlaylistHeader.length() > 0)
					newPlaylistHeader += "\n";
				newPlaylistHeader += headerLine;
			}
			// When the rewrite changed nothing, the original string is kept.
			if (newPlaylistHeader.equals(firstEntry.playlistHeader))
				newPlaylistHeader = firstEntry.playlistHeader;
			firstEntry.playlistHeader = newPlaylistHeader;
        	newPlaylistEntry = entryToAdd;
		}
		
    	return newPlaylistEntry;
    }
    
    private final boolean isPlaylistTag(String line)
    {
    	
		// These six prefixes mark the end of the header block when createOutputItem scans a
		// chunklist.
		if (line.startsWith(JSON.getChars("", 27 * 11)))
			return true;
		if (line.startsWith(Base64.lastIndexOf(61 * 37, "")))
			return true;
		if (line.startsWith(JSON.getChars("", 25 * 63)))
			return true;
		if (line.startsWith(Base64.lastIndexOf(117 + 108, "")))
			return true;
		if (line.startsWith(Base64.lastIndexOf(38 + 38, "")))
			return true;
		if (line.startsWith(JSON.getChars("", 95 + 17)))
			return true;

    	return false;
    }
   
    public String getRenditionDescription()
    {
    	String 	playlistRenditionDescription = null;
    	// The packetizer comes from pusher, which connect creates and disconnect clears.
    	LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
    	if (liveStreamPacketizer != null)
    	{
    		// Only the lowest enabled rendition is described, matching the chunklist URL that
    		// getPlaylistRenditionDescription pairs with it.
    		int renditionFlag = lowestRenditionFlag(renditions);
    		if (renditionFlag != 0)
    		{
        		HTTPStreamerApplicationContextCupertinoStreamer appCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.getChars("", -9 - -48), false);
        		if (appCtx != null)
        			return describeRendition(renditionFlag, appCtx, liveStreamPacketizer);
    		}
    	}
		return playlistRenditionDescription;
    }
    private final String describeRendition(int renditionFlag, HTTPStreamerApplicationContextCupertinoStreamer appCtx, LiveStreamPacketizerCupertino liveStreamPacketizer)
    {
    	String audioOnlyStr = null;
    	String codecsStr = null;
    	String videoOnlyStr = null;
    	String descriptionLine = "";
    	// A packetizer whose playlist is still empty gives no description, so group playlists
    	// leave this member out until it has chunks.
    	boolean unblocked = !liveStreamPacketizer.isEmptyPlaylist();
    	if (!unblocked)
    		return null;
    	    		
    	int codecStringFormatId = appCtx.getCodecStringFormatId();
    	int defaultVideoBitrate = appCtx.getDefaultVideoBitrate();
    	int defaultAudioBitrate = appCtx.getDefaultAudioBitrate();
		int programId = appCtx.getPlaylistProgramId();
		
    	switch(renditionFlag)
    	{
    	case RENDITION_AUDIOVIDEO:
    		videoOnlyStr = liveStreamPacketizer.getResolutionStr();
    		codecsStr = liveStreamPacketizer.getCodecsStr(codecStringFormatId);
    		long videoBitrate = -1;
    		synchronized(lock)
    		{
    			videoBitrate = this.calculatedVideoBitrate;
    		}
    		// The bitrate falls back in steps: first the sampled value, then the packetizer's
    		// getCalculatedBitrate, then the application default. For example, a sampled value of
    		// -1 and a packetizer value of 0 give the default.
    		if (videoBitrate <= 0)
    			videoBitrate = liveStreamPacketizer.getCalculatedBitrate();
    		if (videoBitrate <= 0)
    			videoBitrate = defaultVideoBitrate;
    		audioOnlyStr = videoBitrate + "";
    		break;
    	case RENDITION_AUDIOONLY:
    		codecsStr = liveStreamPacketizer.getCodecsAudioStr(codecStringFormatId);
    		long audioBitrate = -1;
    		synchronized(lock)
    		{
    			audioBitrate = this.calculatedAudioBitrate;
    		}
    		// The audio-only branch follows the same fallback steps, starting from the sampled
    		// audio bitrate and ending at the default audio bitrate.
    		if (audioBitrate <= 0)
    			audioBitrate = liveStreamPacketizer.getCalculatedBitrate();
    		if (audioBitrate <= 0)
    			audioBitrate = defaultAudioBitrate;
    		audioOnlyStr = audioBitrate + "";
    		break;
    	case RENDITION_VIDEOONLY:
    		break;
    	case RENDITION_KEYFRAMEONLY:
    		break;
    	}
    	// The codec and resolution parts appear only when present, and the program id appears only
    	// when it is zero or more.
    	codecsStr = codecsStr != null ? JSON.getChars("", 68 + 9) + codecsStr + "" : "";
    	videoOnlyStr = videoOnlyStr != null ? JSON.getChars("", 983 / 141) + videoOnlyStr : "";   			
    	String programIdStr = programId >= 0 ? JSON.getChars("", 20 - 39) + programId + "" : "";

    	return Base64.lastIndexOf(106 - 66, "") + programIdStr + Base64.lastIndexOf(23 * 37, "") + audioOnlyStr + codecsStr + videoOnlyStr + descriptionLine;
    }


    /*
     *  PushPublishHTTPAdaptiveGroup method(s)
     * 
     */
    
    @Override
    public Boolean groupPlaylistNeedsUpdating(long lastUpdateTime, List<List<IPushPublishHTTPAdaptiveGroup>> alternateGroups, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroups)
    {
    	// Reports true when any member of any adaptive group has updated its playlist map since
    	// lastUpdateTime; alternateGroups is not consulted.
    	boolean groupNeedsUpdating = false;

    	// check for rendition groups
    	if (adaptiveGroups.size() <= 0)
    		return Boolean.valueOf(groupNeedsUpdating);
    	for(List<IPushPublishHTTPAdaptiveGroup> list : adaptiveGroups)
    	{
    		if (list.size() <= 0)
    			continue;
    		for(IPushPublishHTTPAdaptiveGroup adaptiveGroup : list)
    		{
    			// The cast requires every group member to be an instance of this class.
    			PushPublishHTTPCupertinoAkamai adaptiveGroupBase = (PushPublishHTTPCupertinoAkamai)adaptiveGroup;
				synchronized(adaptiveGroupBase.playlistMap)
				{
					if  (adaptiveGroupBase.playlistMap.lastUpdate > lastUpdateTime)
					{
						groupNeedsUpdating = true;
						// The break leaves only the inner loop; the outer loop keeps going, but
						// the result stays true.
						break;
					}
				}
			}
    	}
        return Boolean.valueOf(groupNeedsUpdating);
    }
    
    @Override
    public String createGroupPlaylist(String playlistName, List<List<IPushPublishHTTPAdaptiveGroup>> streamIds, List<List<IPushPublishHTTPAdaptiveGroup>> alternateStreamIds)
    {		
		StringBuffer result = new StringBuffer();
		StringBuilder entry = null;
    	try
    	{
        	// The primary groups are used when non-empty, and otherwise the alternate groups.
        	List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroups = null;
        	if (streamIds != null && streamIds.size() > 0)
        		adaptiveGroups = streamIds;
        	else if (alternateStreamIds != null && alternateStreamIds.size() > 0)
        		adaptiveGroups = alternateStreamIds;
        	
        	if (adaptiveGroups != null && adaptiveGroups.size() > 0)
    		{
    			result.append(Base64.lastIndexOf(1292 / 226, ""));
                int extXVersion = 0;
        		HTTPStreamerApplicationContextCupertinoStreamer appCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.lastIndexOf(442 / 145, ""), false);
        		if (appCtx != null)
        			extXVersion = appCtx.getExtXVersion();
                if (extXVersion > 0)
                	result.append(Base64.lastIndexOf(-36 - -2, "").replace("", extXVersion + "") + "\n");

                StringBuilder audioEntries = new StringBuilder();
    			StringBuilder videoEntries = new StringBuilder();

    			// Within a group the member descriptions are concatenated, and groups with any
    			// output are separated by a newline.
    			for(List<IPushPublishHTTPAdaptiveGroup> list : adaptiveGroups)
    			{
    				if (audioEntries.length() > 0)
    					audioEntries.append("\n");
    				videoEntries.setLength(0);
    				for(IPushPublishHTTPAdaptiveGroup object : list)
    				{
    					String groupName = object.getPlaylistRenditionDescription();
    					if (groupName == null)
							continue;
    					videoEntries.append(groupName);
    				}
    				if (videoEntries.length() > 0)
    					audioEntries.append(videoEntries);
    			}
    			// If no member produced a description, the header is discarded as well, so an
    			// empty string is returned.
    			if (audioEntries.length() > 0)
    				result.append(audioEntries);
    			else
        			result.setLength(0);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(40 - 10, ""), e);
    	}
    	return result.toString();
    }

    @Override
    public String getPlaylistRenditionDescription()
    {
    	// Returns null unless both the rendition description and the chunklist URL exist;
    	// otherwise each is followed by a newline.
    	String description = null;
    	String renditionDescription = getRenditionDescription();
    	if (renditionDescription != null)
    	{
    		String chunklistURL = getAkamaiPlaybackChunklistURL(renditions);
    		if (chunklistURL != null)
    			description = renditionDescription + "\n" + chunklistURL + "\n";
    	}
    	return description;
    }
    @Override
    public String getGroupId()
    {
    	// Members with matching host, stream id, event, destination stream and renditions text
    	// share a group id, and primary and backup targets are kept apart.
    	String groupId = sendToBackupServer ? "" : "";
    	return groupId + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + getRenditionsStr();
    }
 
    @Override
    public String getGroupMemberName()
    {
    	// Adds the primary/backup choice and the redundancy flag to the group key, giving each
    	// member of a group its own name.
    	String redundantPrefix = sendToBackupServer ? "" : "";
    	return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + getRenditionsStr() + "" + redundantPrefix + (redundant ? "" : "");
    }

    @Override
    public String getRedundancyPairId()
    {
    	// Returns null unless the publisher is redundant; the id pairs primary and backup
    	// publishers of the same source and destination.
    	String pairId = null;
    	if (isRedundant())
    	{
    		String redundantPrefix = sendToBackupServer ? "" : "";
        	pairId = redundantPrefix + "" + getSrcStreamName() + "" + getDstStreamName() + "" + Base64.lastIndexOf(56 + 57, "") + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
    	}
    	return pairId;
    }
    
    @Override
    public String sendAdaptiveGroupPlaylist(String adaptiveGroupName, String playlistStr)
    {
        // Posts the group playlist through its own writer instead of the pusher's, using the same
        // retry and timeout settings.
        String playlistName = getAkamaiIngressAdaptiveGroupPath(adaptiveGroupName) + "" + JSON.getChars("", 3 + 30);
    	String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(adaptiveGroupName);
		try
		{
			if (pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", -52 - -2) + getContextStr() + JSON.getChars("", 49 - 35) + adaptiveGroupName + Base64.lastIndexOf(1031 / 163, "") + playlistStr);

	        HTTPByteWriter writer = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
	        writer.setMaxRetries(maxRetries);
	        writer.setConnectionTimeout(connectionTimeout);
	        writer.setReadWriteTimeout(readWriteTimeout);
	        writer.setDebugOn(httpWriterDebug);
	        HTTPByteReaderResult result = null;
	        // The playback URL is returned whatever the upload result; failures appear only in
	        // debug logs or the logged exception.
	        if (fakePosts)
	        {
	        	result = new HTTPByteReaderResult();
	        	result.status = 200;
	        }
	        else
	        	result = writer.write(JSON.getChars("", 127 - 125), playlistName, playlistStr);
	        if (pushPublishStreamDebug)
	            WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 1183 / 185) + getContextStr() + Base64.lastIndexOf(-58 - 3, "") + playlistName + Base64.lastIndexOf(16 + 63, "") + (result == null ? Base64.lastIndexOf(11 * 11, "") : Integer.valueOf(result.status)));
	        writer.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", -41 - 45) + getContextStr() + Base64.lastIndexOf(33 * 47, ""), e);
		}
		return playbackURL;
    }

    /**
     * Gives a log label for a rendition index; an unknown index keeps the default label.
     */
    private final String renditionLabel(int renditionIndex)
    {
    	String rendition = Base64.lastIndexOf(26 + 113, "");
		switch(renditionIndex)
		{
		case RENDITIONINDEX_AUDIOVIDEO:
			rendition = Base64.lastIndexOf(259 / 61, "");
			break;
		case RENDITIONINDEX_AUDIOONLY:
			rendition = JSON.getChars("", 907 / 214);
			break;
		case RENDITIONINDEX_VIDEOONLY:
			rendition = Base64.lastIndexOf(3 * 63, "");
			break;
		case RENDITIONINDEX_KEYFRAMEONLY:
			rendition = Base64.lastIndexOf(56 - -21, "");
			break;
		}
		return rendition;
    }

    public int getRenditions()
    {
    	return renditions;
    }
    
    public void setRenditions(int renditions)
    {
    	this.renditions = renditions;
    }

    public boolean isDeleteSentChunks()
    {
    	return deleteSentChunks;
    }
    
    public void setDeleteSentChunks(boolean deleteSentChunks)
    {
    	this.deleteSentChunks = deleteSentChunks;
    }
    
    /**
     * Left-pads with zeros up to the given width; for example, padInt(42, 8) gives "00000042", and
     * values already that wide or wider are returned unchanged.
     */
    public String padInt(int i, int padding)
    {
    	String str = i + "";
    	while(str.length() < padding)
    		str = "0" + str;
    	return str;
    }

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}
    
    /*
     * Getters/Setters
     * 
     */
    
	public String getRenditionsStr()
	{
		return renditionsStr;
	}
	
	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts()
	{
		return counterPOSTChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return counterPOSTChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return counterDELETEChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return counterDELETEChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return counterPOSTChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return counterPOSTChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return counterPOSTPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return counterPOSTPlaylistSuccess;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}
	
	@Override
	public Boolean isConnected() {
		return connected;
	}

	/**
	 * Adds up the attempts for all four request kinds made by sendOutput.
	 */
	@Override
	public long getMessagesAttemptedCount() {
		return (long) (counterPOSTChunkAttempts + counterPOSTChunklistAttempts + counterPOSTPlaylistAttempts + counterDELETEChunkAttempts);
	}

	@Override
	public long getMessagesRetriedCount() {
		return retries;
	}

	/**
	 * Each request kind contributes its attempts minus its successes, so fake posts and successes
	 * after retries do not count as failures.
	 */
	@Override
	public long getMessagesFailedCount() {
		return (long) ((counterPOSTChunkAttempts - counterPOSTChunkSuccess) + (counterPOSTChunklistAttempts - counterPOSTChunklistSuccess) +
				(counterPOSTPlaylistAttempts - counterPOSTPlaylistSuccess) + (counterDELETEChunkAttempts - counterDELETEChunkSuccess));
	}
}
