/*
 * Turns a live stream into MPEG-DASH chunks by handing nearly every operation to the current
 * MPEGDashWriterHandler, and answers 0, -1 or null while no handler exists. init reads packetizer
 * and application properties, makes a random session string, builds the repeater context and loads
 * CENC encryption info. Packets and chunk boundaries then reach the handler through
 * internalHandlePacket, startChunk, addToChunk and endChunk. Starting or resetting a stream
 * replaces the handler. resetStream keeps the old handler in previousWriterHandler until
 * repeaterItemsMPEGDashflushed drops it. The shared lock guards mediaStream, the codec fields, the
 * handler swap in resetStream and several of the queries.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{	
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;	
	public static final int AUDIOGROUPCOUNT=3;
	public static final int WAITFORCODECTIME = 8000;

	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected static final String CLASSNAME = "";

	protected WMSProperties props;
	protected WMSProperties appProps;

	/**
	 * Target of every packet, chunk call and query. It is rebuilt by createWriterHandler on stream
	 * start and reset, and created on demand when startChunk finds none.
	 */
	private MPEGDashWriterHandler writerHandler = null;
	/**
	 * Keeps the handler replaced by resetStream reachable until repeaterItemsMPEGDashflushed sets
	 * it back to null.
	 */
	private MPEGDashWriterHandler previousWriterHandler = null;
	/**
	 * Monitor shared with callers through getLock; held while mediaStream, the codecs or the
	 * handler swap change.
	 */
	private Object lock = new Object();

	private IMediaStream mediaStream = null;
	private int audioCodec = -1;
	private int videoCodec = -1;

	/**
	 * Set once in init to an 8-character random string and only read afterwards through
	 * getRandomSessionStr.
	 */
	protected String randomSessionStr = null;
	
	private boolean randomizeMediaName = false;
	protected String liveRepeaterEncryptionSharedSecret = null;
	protected String originRepeaterContext = null;


	private IHTTPStreamerApplicationContext httpStreamerAppContext = null;
	private CencInfo cencInfo = null;

	/**
	 * Stays -1 unless a packetizer property supplies a value in init.
	 */
	private long minimumUpdatePeriod = -1;
	private boolean mpdPublishTime = false;
	private boolean strictSpecComplianceForAST = false;
	private boolean hbbtvLiveProfileEnabled = false;
	private String additionalLiveProfiles = null;

	/**
	 * Calls the base init first so that getProperties and getContextStr have values. Each property
	 * read passes the field's current value as its default, so a missing key leaves the field's
	 * initial value.
	 */
	@Override
	public void init(String id, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(id, streamName, appInstance, liveStreamPacketizerItem);
		
		this.props=this.getProperties();
		this.appProps = appInstance.getProperties();
		this.httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(Base64.lastIndexOf(-23 - 46, ""), true);
		
		this.minimumUpdatePeriod = props.getPropertyLong(JSON.getChars("", 13 + 69), minimumUpdatePeriod);
		this.mpdPublishTime = props.getPropertyBoolean(Base64.lastIndexOf(61 + 4, ""), mpdPublishTime);

		this.strictSpecComplianceForAST = props.getPropertyBoolean(Base64.lastIndexOf(2 + 13, ""), strictSpecComplianceForAST);
		this.hbbtvLiveProfileEnabled = props.getPropertyBoolean(Base64.lastIndexOf(46 - -17, ""), hbbtvLiveProfileEnabled);
		this.additionalLiveProfiles = props.getPropertyStr(Base64.lastIndexOf(56 + 75, ""), additionalLiveProfiles);
		
		this.randomSessionStr = HTTPStreamerUtils.getRandomString(8);

		// Four chained reads, each using the previous result as its default, so the last key
		// present wins. The order is packetizer, application, packetizer, application. Example: if
		// only the first packetizer key exists and is true, the field ends true.
		this.randomizeMediaName = this.props.getPropertyBoolean(Base64.lastIndexOf(53 * 21, ""), this.randomizeMediaName);
		this.randomizeMediaName = this.appProps.getPropertyBoolean(Base64.lastIndexOf(223 / 53, ""), this.randomizeMediaName);
		this.randomizeMediaName = this.props.getPropertyBoolean(Base64.lastIndexOf(-39 - -15, ""), this.randomizeMediaName);
		this.randomizeMediaName = this.appProps.getPropertyBoolean(JSON.getChars("", -2 - -45), this.randomizeMediaName);

		// The application value replaces the packetizer value whenever the application key is
		// present.
		this.liveRepeaterEncryptionSharedSecret = this.props.getPropertyStr(JSON.getChars("", 11 * 35), this.liveRepeaterEncryptionSharedSecret);
		this.liveRepeaterEncryptionSharedSecret = this.appProps.getPropertyStr(Base64.lastIndexOf(15 * 45, ""), this.liveRepeaterEncryptionSharedSecret);

		// This context is one input to the key derivation in updateRepeaterKey, so changing its
		// format changes every derived repeater key.
		this.originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + this.getContextStr();
		
		// The initial lookup passes ts -1 and no previous info.
		cencInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this, -1, null);
		
		// Only valid info gets a repeater key and a log line with its KID.
		if (cencInfo != null && cencInfo.isValid())
		{
			updateRepeaterKey();
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(JSON.getChars("", 80 - 11)+this.getContextStr()+JSON.getChars("", 15 - -20)+cencInfo.getKID());
		}
	}
	
	/**
	 * Derives a repeater key from the current content key bytes, the shared secret and the origin
	 * context. A null result leaves any earlier repeater bytes on cencInfo unchanged. cencInfo
	 * must be non-null because it is dereferenced directly.
	 */
	private final void updateRepeaterKey()
	{
		byte[] repeaterKey = null;
		repeaterKey = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(cencInfo.getEncKeyBytes(), this.liveRepeaterEncryptionSharedSecret, this.originRepeaterContext);
		if (repeaterKey != null)
		{
			cencInfo.setEncRepeaterBytes(repeaterKey);
		}
	}
	
	/**
	 * Refreshes the CENC info for timestamp ts, passing the current info to MPEGDashUtils, and
	 * returns whatever that lookup gave, which may be null. The old key bytes are cloned first so
	 * the comparison still sees a change even if the same object comes back with new bytes.
	 */
	public CencInfo updateCencInfo(long ts)
	{
		byte[] prevKeyBytes = null;
		CencInfo newCencInfo = null;
		
		if (cencInfo != null && cencInfo.isValid())
			prevKeyBytes = cencInfo.getEncKeyBytes().clone();
		
		cencInfo = MPEGDashUtils.getCencInfo(this.appInstance, this.streamName, this, ts, cencInfo);
		// When prevKeyBytes is null, Arrays.equals returns false for non-null new bytes. Example:
		// no valid key before and a valid one now, so the repeater key is derived and logged. An
		// unchanged key skips both steps.
		if (cencInfo != null && cencInfo.isValid() && !Arrays.equals(cencInfo.getEncKeyBytes(), prevKeyBytes))
		{
			updateRepeaterKey();
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.lastIndexOf(1095 / 164, "")+this.getContextStr()+JSON.getChars("", 55 * 53)+ts+JSON.getChars("", -12 - 9)+cencInfo.getKID());
		}
		
		return cencInfo;
	}

	/**
	 * Lets callers synchronize with the handler swap in resetStream and with the locked queries
	 * below.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity with wall-clock time even when no handler exists, in which case the
		// packet is dropped.
		this.touch(System.currentTimeMillis());

		if (this.writerHandler != null)
			this.writerHandler.handlePacket(stream, packet);
	}

	/**
	 * initStream builds a fresh handler first, so startStream always reaches the new handler and
	 * never the previous one.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		this.initStream(stream);
		if (this.writerHandler != null)
			this.writerHandler.startStream(stream);
	}

	/**
	 * Unlike internalStartStream, this builds a new handler but does not call startStream on it.
	 */
	public void internalResetStream(IMediaStream stream)
	{
        WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(JSON.getChars("", 31 * 5)+stream.getContextStr()+"");
		this.initStream(stream);
	}

	/**
	 * The new handler receives the cencInfo current at this moment; later changes reach it per
	 * chunk through startChunk.
	 */
	private final void createWriterHandler()
	{
		writerHandler = new MPEGDashWriterHandler();
		writerHandler.init(this, this.streamName, cencInfo);
	}

	/**
	 * The handler is built outside the lock; only the mediaStream assignment is guarded.
	 */
	private final void initStream(IMediaStream stream)
	{
		createWriterHandler();

		synchronized (lock)
		{
			this.mediaStream = stream;
		}
	}

	/**
	 * Passes 0 as the second argument, as the count, frame-rate and first/last chunk id queries
	 * do.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem id)
	{
		if (writerHandler != null)
			writerHandler.indexStream(id, 0);
	}

	/**
	 * Returns 0 when there is no handler; isPlaylistReady builds on this value.
	 */
	public int getChunkCount()
	{
		int ret = 0;

		if (this.writerHandler != null)
			ret = this.writerHandler.getChunkCount(0);

		return ret;
	}

	public int getChunkCountMedia()
	{
		int ret = 0;

		if (this.writerHandler != null)
			ret = this.writerHandler.getChunkCountMedia(0);

		return ret;
	}

	public int getChunkCountVideo()
	{
		int ret = 0;

		if (this.writerHandler != null)
			ret = this.writerHandler.getChunkCountVideo(0);

		return ret;
	}

	public int getChunkCountAudio()
	{
		int ret = 0;

		if (this.writerHandler != null)
			ret = this.writerHandler.getChunkCountAudio(0);

		return ret;
	}

	public double getFrameRate()
	{
		double ret = 0;
		
		if (this.writerHandler != null)
			ret = this.writerHandler.getFrameRate(0);
		
		return ret;
	}

	public void setAudioCodec(int audioCodec)
	{
		synchronized (this.lock)
		{
			this.audioCodec = audioCodec;
		}
	}

	public void setVideoCodec(int videoCodec)
	{
		synchronized (this.lock)
		{
			this.videoCodec = videoCodec;
		}
	}
	
	/**
	 * The time-based lookups forward type and time unchanged and return null while no handler
	 * exists.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int type, long time)
	{
		MPEGDashDashChunk ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getAudioChunkByTime(type, time);

		return ret;
	}

	public MPEGDashDashChunk getVideoChunkByTime(int type, long time)
	{
		MPEGDashDashChunk ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getVideoChunkByTime(type, time);

		return ret;
	}

	public MPEGDashDashChunk getMediaChunkByTime(int type, long time)
	{
		MPEGDashDashChunk ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getMediaChunkByTime(type, time);

		return ret;
	}

	/**
	 * The ts-based lookups forward the arguments unchanged and return null while no handler
	 * exists.
	 */
	public MPEGDashDashChunk getAudioChunk(int type, long ts)
	{
		MPEGDashDashChunk ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getAudioChunk(type, ts);

		return ret;
	}

	public MPEGDashDashChunk getVideoChunk(int type, long ts)
	{
		MPEGDashDashChunk ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getVideoChunk(type, ts);

		return ret;
	}

	public MPEGDashDashChunk getMediaChunk(int type, long ts)
	{
		MPEGDashDashChunk ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getMediaChunk(type, ts);

		return ret;
	}

	public MPEGDashDashChunk getAudioInit(int type)
	{
		MPEGDashDashChunk ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getAudioInit(type);
		
		return ret;
	}

	public MPEGDashDashChunk getVideoInit(int type)
	{
		MPEGDashDashChunk ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getVideoInit(type);
		
		return ret;
	}

	public MPEGDashDashChunk getMediaInit(int type)
	{
		MPEGDashDashChunk ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getMediaInit(type);
		
		return ret;
	}
	
	public String getVideoMimeType(int type)
	{
		String ret = null;
		
		if (this.writerHandler != null)
			ret = this.writerHandler.getVideoMimeType(type);

		return ret;
	}

	public String getAudioMimeType(int type)
	{
		String ret = null;
		
		if (this.writerHandler != null)
			ret = this.writerHandler.getAudioMimeType(type);
		return ret;
	}
	
	public String getMediaMimeType(int type)
	{
		String ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getMediaMimeType(type);

		return ret;
	}

	/**
	 * Bitrate queries report 0 while no handler exists.
	 */
	public long getBitrateAudio()
	{
		long ret = 0;

		if (this.writerHandler != null)
			ret = this.writerHandler.getBitrateAudio();
		
		return ret;
	}

	public long getBitrateVideo()
	{
		long ret = 0;

		if (this.writerHandler != null)
			ret = this.writerHandler.getBitrateVideo();
		
		return ret;
	}

	public long getBitrate()
	{
		long ret = 0;

		if (this.writerHandler != null)
			ret = this.writerHandler.getBitrate();
		
		return ret;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		MediaCodecInfoVideo ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getCodecInfoVideo();

		return ret;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		if (this.writerHandler != null)
			this.writerHandler.setCodecInfoVideo(codecInfoVideo);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		MediaCodecInfoAudio ret = null;

		if (this.writerHandler != null)
			ret = this.writerHandler.getCodecInfoAudio();

		return ret;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		if (this.writerHandler != null)
			this.writerHandler.setCodecInfoAudio(codecInfoAudio);
	}

	/**
	 * Creates a handler on demand so a chunk can start before any stream start. The caller's
	 * cencInfo replaces the stored one, so later handlers and getEncInfo see it.
	 */
	public void startChunk(int type, int segmentNumber, int streamType, long timecode, String timecodeStr, CencInfo cencInfo)
	{
		if (writerHandler == null)
		{
			createWriterHandler();
		}

		if (this.writerHandler != null)
		{
			this.cencInfo = cencInfo;
			this.writerHandler.startChunk(type, segmentNumber, streamType, timecode, timecodeStr, this.cencInfo);
		}
	}

	public void endChunk(long timecode)
	{
		if (this.writerHandler != null)
			this.writerHandler.endChunk(timecode);
	}

	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		if (this.writerHandler != null)
			this.writerHandler.addToChunk(packetHolder);
	}

	/**
	 * Under the lock, the current handler is kept as previous, reset, then replaced by a new one.
	 * With no handler, nothing happens, so a fresh handler only comes from a stream start or
	 * startChunk.
	 */
	public void resetStream()
	{
		synchronized (this.lock)
		{
			if (this.writerHandler != null)
			{
				previousWriterHandler = writerHandler;
				writerHandler.resetStream();
				createWriterHandler();
			}
		}
	}

	/**
	 * Releases the handler kept by resetStream once its repeater items are no longer needed.
	 */
	public void repeaterItemsMPEGDashflushed()
	{
		if (previousWriterHandler != null)
			previousWriterHandler = null;
	}
	
	/**
	 * Returns -1 while no handler exists.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		
		synchronized (this.lock)
		{
			if (this.writerHandler != null)
			{
				ret = this.writerHandler.getRepeaterLastSeqence();
			}
		}
		
		return ret;
	}

	/**
	 * Appends into the caller's list, so an absent handler leaves the list untouched; idx is
	 * forwarded unchanged.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> outRepeaterItemsMPEGDash, long idx)
	{
		synchronized (this.lock)
		{
			if (this.writerHandler != null)
			{
				this.writerHandler.getRepeaterItemsMPEGDash(outRepeaterItemsMPEGDash, idx);
			}
		}
	}
	
	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}



	/**
	 * Ready only with more than one chunk. Example: a count of 1 gives false, a count of 2 gives
	 * true.
	 */
	public boolean isPlaylistReady()
	{
		boolean isready = false;

		int chunkCount = this.getChunkCount();

		if (chunkCount > 1)
		{
			isready = true;
		}

		return isready;
	}
	
	/**
	 * The first and last chunk id queries run under the lock and return -1 without a handler.
	 */
	public long getVideoChunkIdFirst()
	{
		long ret = -1;
		
		synchronized(this.lock)
		{
			if (this.writerHandler != null)
			{
				ret = this.writerHandler.getVideoChunkIdFirst(0);
			}
		}
		
		return ret;
	}
	
	public long getAudioChunkIdFirst()
	{
		long ret = -1;
		
		synchronized(this.lock)
		{
			if (this.writerHandler != null)
			{
				ret = this.writerHandler.getAudioChunkIdFirst(0);
			}
		}
		
		return ret;
	}

	public long getVideoChunkIdLast()
	{
		long ret = -1;
		
		synchronized(this.lock)
		{
			if (this.writerHandler != null)
			{
				ret = this.writerHandler.getVideoChunkIdLast(0);
			}
		}
		
		return ret;
	}
	
	public long getAudioChunkIdLast()
	{
		long ret = -1;
		
		synchronized(this.lock)
		{
			if (this.writerHandler != null)
			{
				ret = this.writerHandler.getAudioChunkIdLast(0);
			}
		}
		
		return ret;
	}
	
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
	
	/**
	 * Returns -1 while no handler exists, and 605 likewise for the playlist count.
	 */
	public int getChunkDurationTarget()
	{
		int chunkDuration = -1;
		
		synchronized(this.lock)
		{
			if (this.writerHandler != null)
			{
				chunkDuration = this.writerHandler.getChunkDurationTarget();
			}
		}
		
		return chunkDuration;
	}

	public int getPlaylistChunkCount()
	{
		int chunkCount = -1;

		synchronized(this.lock)
		{
			if (this.writerHandler != null)
			{
				chunkCount = this.writerHandler.getPlaylistChunkCount();
			}
		}

		return chunkCount;
	}
	
	/**
	 * Resolves the chunk duration in five steps, each read using the previous value as its
	 * default, so the last key present wins. Start at 10000, then apply the stream's definition
	 * property, then the packetizer property, then a second definition key, then a second
	 * packetizer key. Example: if only the first definition key is set to 6000, the result is
	 * 6000. appInstance.getLiveStreamPacketizerProperties must not return null.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties liveStreamPacketizerProperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties liveStreamPacketizerDefProperties = null;
		LiveStreamPacketizerItem liveStreamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (liveStreamPacketizerDef != null)
			liveStreamPacketizerDefProperties = liveStreamPacketizerDef.getProperties();
		
		int chunkDurationDefault = 10000;
		if (liveStreamPacketizerDefProperties != null)
			chunkDurationDefault = liveStreamPacketizerDefProperties.getPropertyInt(JSON.getChars("", 1378 / 249), chunkDurationDefault);
    	int chunkDuration = liveStreamPacketizerProperties.getPropertyInt(Base64.lastIndexOf(27 - 53, ""), chunkDurationDefault);
    	if (liveStreamPacketizerDefProperties != null)
			chunkDuration = liveStreamPacketizerDefProperties.getPropertyInt(JSON.getChars("", 50 - -16),  chunkDuration);
		chunkDuration = liveStreamPacketizerProperties.getPropertyInt(Base64.lastIndexOf(-50 - 34, ""), chunkDuration);
		
		return chunkDuration;
	} 
	
	public long getMinimumUpdatePeriod()
	{
		return minimumUpdatePeriod;
	}
	
	public boolean getMpdPublishTime()
	{
		return mpdPublishTime;
	}
	
	public boolean isStrictSpecComplianceForAST()
	{
		return strictSpecComplianceForAST;
	}

	public boolean isHbbtvLiveProfileEnabled()
	{
		return hbbtvLiveProfileEnabled;
	}

	public String getAdditionalLiveProfiles()
	{
		return additionalLiveProfiles;
	}

	/**
	 * Returns the stored field as is, which may be null or fail isValid.
	 */
	public CencInfo getEncInfo() {
		CencInfo currentCenc = null;
		if(cencInfo != null && cencInfo.isValid()){
			currentCenc = cencInfo;
		}
		return this.cencInfo;
	}
}
