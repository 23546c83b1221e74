/*
 * Turns a live media stream into Smooth Streaming fragments and a client manifest. Packets go from
 * internalHandlePacket to the packet handler, which drives the per-track start, add-packet, end
 * and header calls. Each header call moves a pending fragment into the audio, video or data
 * fragment collection, trims old fragments and rebuilds the manifest strings under ismcXMLLock.
 * Every step of building an audio or video fragment is also recorded as a holder in a repeater
 * list; a shared sequence counter for those holders is guarded by reapeaterItemsLock, which also
 * guards the PlayReady key and encryptors. init must run before packets arrive, because it reads
 * the tuning properties, pushes them into the fragment collections and initializes the packet
 * handler.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;
	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public static final int DEFAULT_PACKETSORTTIME = 0;
	
	public static final int MILLISTOSILVERLIGHT = 10000;
	public static final long SECONDSTOSILVERLIGHT = 10000000;
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;   
	public static final int MAX_READAHEAD_TIMECODES = 100;
	
    /**
     * Fragment collections for each track. The constructor argument is the same type code that the
     * matching repeater list and repeater holders use, and the trim limits are set later in init.
     */
    protected SmoothStreamingFragments	videoFragments		= new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments		audioFragments		= new SmoothStreamingFragments(8);
	/**
	 * Fragments still being filled, keyed by their start timecode. An entry lives from
	 * startFragment until the header call removes it, and a second start with the same timecode
	 * replaces the earlier entry.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	
	/**
	 * Bounded, duplicate-free lists of segment ids kept oldest first. Each list also serves as its
	 * own lock.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();
	
	protected String	xmlISMC	= Base64.lastIndexOf(-20 - -41, "");

	/**
	 * Manifest pieces that updateISMCXML publishes together under ismcXMLLock and that the
	 * synchronized getters below read back.
	 */
	protected String	xmlSmoothStreamingMedia	= "";

	protected boolean	xmlIsVideo		= false;
	protected String	xmlStreamIndexVideo	= "";
	protected String	xmlQualityLevelVideo= "";
	protected String	xmlSamplesVideo		= "";

	protected boolean	xmlIsAudio			= false;
	protected String	xmlStreamIndexAudio	= "";
	protected String	xmlQualityLevelAudio= "";
	protected String	xmlSamplesAudio		= "";
	
	protected boolean	xmlIsData			= false;
	protected String	xmlData				= "";

	protected boolean	xmlIsProtection		= false;
	protected String	xmlProtection		= "";

	/**
	 * The same object is passed to dataTracks, so data track changes and manifest publication
	 * share one monitor.
	 */
	protected Object	ismcXMLLock	= new Object();	// used to provide a lock when reading/writing

	protected SmoothStreamingPacketHandler packetHandler	= new SmoothStreamingPacketHandler();
	/**
	 * Read-ahead size written into the manifest header; init can override it.
	 */
	protected int						readAheadSize				= 2;
	protected int						smoothStreamingMediaMajorVersion = 2;
	protected int						smoothStreamingMediaMinorVersion = 1;
	protected int						smoothBufferTargetDuration			= 50000;
	protected int						smoothMinimumVideoFragmentDuration = 0;
	protected int						smoothBufferMinFragmentCount		= DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
	protected int						smoothManifestTargetDuration		= DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	protected int						smoothManifestMinFragmentCount		= DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
	protected int						smoothRepeaterTargetDuration		= DEFAULT_SMOOTHREPEATERTARGETDURATION;
	protected int						smoothRepeaterMinFragmentCount		= DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;
	protected int						smoothPlayReadyH264ClearSize		= 5;
	protected int 						smoothFragmentTargetAudioDuration = 2000;
	protected int 						smoothFragmentMaximumAudioDuration = 20000;
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;
	/**
	 * Per-track counters that give each new pending fragment its id, starting at 0. The clear
	 * calls do not reset them.
	 */
	protected long						nextFragmentIdVideo = 0;
	protected long						nextFragmentIdAudio = 0;
	/**
	 * A negative value turns off per-fragment logging, 0 logs every fragment, and a positive value
	 * logs fragment ids 0 through that value.
	 */
	protected int maxChunkLogCount = 10;				
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	
	/**
	 * Guards both repeater lists, repeaterSeq, and the PlayReady key and encryptor fields.
	 */
	protected Object				reapeaterItemsLock			= new Object();
	/**
	 * Incremented once for every holder added to either repeater list.
	 */
	protected long					repeaterSeq					= 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Application instance context string plus the stream name. It prefixes log lines and is
	 * passed to each fragment collection.
	 */
	protected String contextStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	
	
	/**
	 * Returns the monitor that updateISMCXML holds while publishing, so a caller that holds it
	 * sees all manifest fields from a single publish.
	 */
	public Object getManifestLock() {
		return ismcXMLLock;
	}	
		
	public LiveStreamPacketizerSmoothStreaming ()
	{

		// Both lists take the shared repeater lock, so changes to either list and to repeaterSeq
		// stay consistent with each other.
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	/**
	 * Data fragments are added only through addDataFragment. They use their own id counter and get
	 * no repeater entries.
	 */
	protected SmoothStreamingFragments	dataFragments	= new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;

	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;

	/**
	 * Stays empty unless randomization is enabled in init; it is inserted into each stream index
	 * entry of the manifest.
	 */
	private String randomStr = "";
	private long smoothDvrWindowLength = 0;
	
	/**
	 * Cap on each read-ahead list; the add methods drop the oldest ids beyond it.
	 */
	private int maxReadAheadTimecodes = 100;
	
	/**
	 * public API
	 */
	
	public void init (String streamName, String filename, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base init runs first so that getProperties below returns this packetizer's
		// properties.
		super.init(streamName, filename, appInstance, packetizerItem);
		
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.lastIndexOf(126 - 89, ""), true);
		
		contextStr = appInstance.getContextStr()+""+streamName;
		
		WMSProperties props = getProperties();
		
		WMSProperties appInstanceProps = appInstance.getProperties();
		
		// Each read passes the current field value as its default, so an unset property keeps the
		// value from the field initializer or DEFAULT_ constant.
		readAheadSize = props.getPropertyInt(Base64.lastIndexOf(45 * 23, ""), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(JSON.getChars("", 916 / 222), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.getChars("", 46 + 65), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(JSON.getChars("", 31 * 37), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.lastIndexOf(52 - 62, ""), smoothRepeaterTargetDuration);
		
		smoothBufferMinFragmentCount = props.getPropertyInt(JSON.getChars("", 996 / 247), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(JSON.getChars("", 257 / 81), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.getChars("", 53 + 18), smoothRepeaterMinFragmentCount);
		
		smoothDvrWindowLength = props.getPropertyLong(Base64.lastIndexOf(1143 / 232, ""), smoothDvrWindowLength);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.lastIndexOf(-26 - 5, ""), smoothPlayReadyH264ClearSize);
		
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.lastIndexOf(4 - -47, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.lastIndexOf(438 / 127, ""), smoothFragmentMaximumAudioDuration);		
		alignAudioWithVideo = props.getPropertyBoolean(JSON.getChars("", 389 / 86), alignAudioWithVideo);
		// Two keys feed the same field, and when both are set the second read wins; packetSortTime
		// below works the same way.
		maxChunkLogCount = props.getPropertyInt(JSON.getChars("", -17 - 60), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(JSON.getChars("", 30 + 58), maxChunkLogCount);
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(-2 - 52, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(900 / 183, ""), packetSortTime);
		
		enableDataEvents = props.getPropertyBoolean(Base64.lastIndexOf(57 * 3, ""), enableDataEvents);
		// The application instance properties are read after the packetizer properties, so a value
		// set there overrides one set on the packetizer. The version numbers and the randomization
		// flag below follow the same order.
		enableDataEvents = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(42 - 2, ""), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(JSON.getChars("", 61 * 21), dataEventFrequency);
		dataEventFrequency = appInstanceProps.getPropertyInt(JSON.getChars("", 34 - -13), dataEventFrequency);
		
		// The fragment collections receive the limits only here, so the property reads above must
		// come first. All three tracks share the same limits.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.getChars("", 1011 / 249), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.getChars("", -30 - 43), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(JSON.getChars("", 39 * 39), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(JSON.getChars("", 7 * 63), smoothStreamingMediaMinorVersion);
		
		
		// Four keys are consulted in turn, each taking the previous result as its default, so the
		// last key that is set decides.
		boolean enableRandomization = props.getPropertyBoolean(Base64.lastIndexOf(33 + 121, ""), false);
		enableRandomization = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(156 / 36, ""), enableRandomization);
		
		enableRandomization = props.getPropertyBoolean(Base64.lastIndexOf(-22 - -7, ""), enableRandomization);
		enableRandomization = appInstanceProps.getPropertyBoolean(JSON.getChars("", -44 - 2), enableRandomization);
		
		if (enableRandomization) {
			// Randomization adds a fixed prefix plus 8 random characters. The string is computed
			// once in init and reused by every manifest rebuild.
			randomStr = Base64.lastIndexOf(13 - -40, "") + HTTPStreamerUtils.getRandomString(8) + ""; 
		}

		
		// Starts from stored encryption info, or from an empty key info if none exists, and lets
		// the module hook fill or change it. The key info is kept only if it reports complete;
		// otherwise no key is set and no protection section is written.
		PlayReadyKeyInfo keyinfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyinfo == null) {
			keyinfo = new PlayReadyKeyInfo();

		}
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyinfo);
		if (!keyinfo.isComplete()) keyinfo = null;
		
		if (keyinfo !=null) {
			setPlayReadKeyInfo(keyinfo);
		}
		
		// Initialized last, after every property and the key info have been applied.
		packetHandler.init(this);
	}

	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo) {
		
		// The key info and both encryptors change together under the repeater lock, so a reader
		// that takes the same lock never sees a key paired with encryptors from another key.
		synchronized (reapeaterItemsLock) {
			playReadyKeyInfo = keyInfo;
			if (keyInfo !=null) {
				
				// Audio and video get separate encryptor instances, both built from the same key
				// info.
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);

				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
				
				
			} else {
				// Null key info clears both encryptors, so neither track keeps an encryptor from
				// the previous key.
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo =null;
			}
		}
		
		// Logging runs outside the lock and only when a key was set; it reports the algorithm and
		// the key id.
		if (keyInfo !=null) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(-6 - 49, "")+contextStr+JSON.getChars("", 37 * 43)+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+Base64.lastIndexOf(122 + 95, "")+keyInfo.getKeyIdAsString());
		}
	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo() {
		synchronized (reapeaterItemsLock) {
			return playReadyKeyInfo;
		}
		
	}

	public void internalStartStream(IMediaStream stream)
	{
		// Delegates to the current packet handler, which internalResetStream may have replaced.
		packetHandler.startStream(stream);
	}
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.getChars("", 47 * 31)+stream.getContextStr()+"");		
		// A reset discards the old handler and builds a fresh one, then clears audio and video
		// fragments. Data fragments are kept.
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
	}
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The same arrival time is passed both to touch and to the packet handler.
		long arrivalTime = System.currentTimeMillis();

		touch(arrivalTime);
	
		packetHandler.handlePacket(arrivalTime, stream, amfPacket);		
	}

	
	/**
	 * Repeater methods
	 */
	
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Fills outList with audio holders chosen by repeaterSegId; the selection rule lives in the
	 * repeater list.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> outList, long repeaterSegId)
	{
		repeaterListAudio.getRepeaterItems(outList, repeaterSegId);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	/**
	 * Returns the counter shared by audio and video holders, unlike the per-list sequence getters
	 * above. Reading it under the repeater lock gives a value consistent with the last holder
	 * added.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		
		synchronized (reapeaterItemsLock) {
			ret = repeaterSeq;
		}
		return ret;
	}
	

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> outList, long repeaterSegId)
	{
		repeaterListVideo.getRepeaterItems(outList, repeaterSegId);
	}

	/**
	 * Adding the holder, counting it and the optional trim happen in one locked block, so
	 * repeaterSeq always matches the holders added. Only endFragmentAudio passes doTrim true, so
	 * trimming runs once per finished fragment.
	 */
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean doTrim)
	{

		synchronized (reapeaterItemsLock) {
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (doTrim) {
				// The trim reference comes from getLastFragmentStartTimecode, which looks at both
				// tracks, so how far audio is trimmed also depends on video progress.
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
			}
		}
		
	}

	/**
	 * Same as the audio version but on the video list. repeaterSeq is shared, so audio and video
	 * holders interleave in one sequence.
	 */
	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean doTrim)
	{
		synchronized (reapeaterItemsLock) {
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (doTrim) {
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
			}
		}
		
	}

	
	/**
	 * audio methods
	 */

	private final void addFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFrag, SmoothStreamingFragmentHeader fragHeader, long lastStartTimecode)
	{
        // Copies timing and media info from the pending fragment. The stop timecode is the start
        // plus the duration set by endFragment, or set by the caller for data fragments.
        SmoothStreamingFragment fragment = new SmoothStreamingFragment();		

		fragment.setStartTimecode(pendingFrag.startTime);
		fragment.setStopTimecode(pendingFrag.startTime + pendingFrag.duration);
		fragment.setMediaInfoAudio(pendingFrag.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFrag.mediaInfoVideo);
		
		fragment.setDuration(pendingFrag.duration);

		PacketFragmentList fl = fragment.getFragmentList();

		// The header data goes first, followed by every frame's packet fragments in arrival order,
		// so the fragment bytes are header then media.
		fl.addPacketFragment(fragHeader.getHeaderData());
		for (IMP4MediaPacket mediaPacket : pendingFrag.frames)
		{
			fl.addPacketFragments(mediaPacket.getFragmentList());
		}
		
		// Finished fragments are keyed by start timecode, the same key used for pending fragments.
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		
		// trim history fragments
		fragments.trim(lastStartTimecode);
		// Every completed fragment rebuilds the whole manifest.
		updateISMCXML();
	}
	
	 
	/**
	 * Clears pending and finished audio fragments, rebuilds the manifest, and records a holder
	 * with repeater type 5 that carries no fragment id or time.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		addAudioRepeaterHolder(repeaterHolder, false);

		
	}

	/**
	 * Opens a pending audio fragment: it takes the next id, stores the fragment under its start
	 * timecode and records a repeater type 1 holder. Later add, end and header calls must pass the
	 * same start timecode to find it.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		
		fragment.startTime = startTimecode;
		fragment.fragmentId = this.nextFragmentIdAudio;
		nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTimecode), fragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		
		addAudioRepeaterHolder(repeaterHolder, false);
		
	}
	
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
        
		// Null packets are dropped before any lookup or repeater entry.
		if (mediaPacket == null) return;
		

		// A packet whose start timecode has no pending fragment, for example after a clear or
		// after its header was set, is logged and dropped.
		HTTPStreamerPendingFragment fragment = (SmoothStreamingPendingFragment)pendingAudioFragments.get(new Long(startTimecode));
		if (fragment == null) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(-6 - 32, "")+getContextStr()+Base64.lastIndexOf(33 * 43, "")+startTimecode);
			return;
		}
		
		
		// Frames keep their arrival order, and both addFragment and recalculateDuration depend on
		// that order.
		fragment.frames.add(mediaPacket);

		// repeater action
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		// Each stored packet is also recorded as a repeater type 2 holder that carries the packet
		// itself.
		repeaterHolder.setFragmentId(fragment.fragmentId);		
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(2);
		repeaterHolder.setStartTime(startTimecode);
		repeaterHolder.setMediaPacket(mediaPacket);
		addAudioRepeaterHolder(repeaterHolder, false);

	}
	
	/**
	 * Example: audio 0 and video 5000 gives 5000; audio 3000 and video 5000 gives 3000; both 0
	 * gives -1. A value of 0 counts as unset, so a track whose last fragment starts at 0 is
	 * ignored.
	 */
	private final long getLastFragmentStartTimecode() {
		// the smaller of the audio and video last start timecodes, or whichever is set, or -1
		
		long audioLastFragmentStartTimecode = audioFragments.getLastStartTimecode();
		long videoLastFragmentStartTimecode = videoFragments.getLastStartTimecode();
		if (audioLastFragmentStartTimecode <=0 || videoLastFragmentStartTimecode <=0) {
			if (audioLastFragmentStartTimecode>0) {
				return audioLastFragmentStartTimecode;
			}
			if (videoLastFragmentStartTimecode>0) {
				return videoLastFragmentStartTimecode;
			}
			return -1;
		} else {

			return Math.min(audioLastFragmentStartTimecode, videoLastFragmentStartTimecode);
		}
		 
	}
	
	/**
	 * Finishes an audio fragment. It removes the fragment from the pending map, so a repeated call
	 * for the same timecode does nothing, then adds it to audioFragments and records a repeater
	 * type 3 holder with the header and media info. It must follow endFragmentAudio, because
	 * addFragment uses the duration set there.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
        SmoothStreamingPendingFragment pendingFrag = pendingAudioFragments.remove(new Long(startTimecode));
		if (pendingFrag == null) return;
		
		pendingFrag.mediaInfoAudio = mediaInfoAudio;
		
		// The trim reference is evaluated before the fragment is added, so the new fragment's own
		// start timecode does not count toward it.
		addFragment(audioFragments, pendingFrag, fragmentHeader, getLastFragmentStartTimecode());

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFrag.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(3);
		repeaterHolder.setStartTime(startTimecode);
		repeaterHolder.setFragmentHeader(fragmentHeader);
		repeaterHolder.setMediaInfoAudio(mediaInfoAudio);
		addAudioRepeaterHolder(repeaterHolder, false);
		
		// Example with maxChunkLogCount 10: fragment ids 0 to 10 are logged and ids 11 and later
		// are not. The logged duration is divided by 10000.
		if (maxChunkLogCount>=0 && (maxChunkLogCount == 0 || pendingFrag.fragmentId<=maxChunkLogCount)) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.getChars("", 57 - -22)+getContextStr()+Base64.lastIndexOf(-60 - -13, "")+pendingFrag.fragmentId+Base64.lastIndexOf(33 * 15, "")+pendingFrag.frames.size()+Base64.lastIndexOf(29 * 11, "")+pendingFrag.duration/10000);
		}

	}
 	
	/**
	 * Sums the gaps between consecutive frame timecodes, plus the gap from the last frame to
	 * stopTimecode, and a negative gap reuses the previous valid gap. Example: frames 100, 140,
	 * 130, 180 with stop 170 give 40 + 40 + 50 + 50 = 180. A fragment with no frames gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long stopTimecode) {
        Iterator<IMP4MediaPacket> itr = fragment.frames.iterator();
        
        long prevDiffTime = 0;
        long diffTime = 0;
        long totalDuration = 0;
        
        long pTimecode = -1;
        
        while(itr.hasNext()) {
       	 
        	IMP4MediaPacket frame = itr.next();
			long timecode = frame.getTimecode(); // get the tcbase/timecode from the packet;
        	 
			// The first frame only sets pTimecode. A negative timecode is stored too, so the gap
			// to the frame after it is skipped.
			if (pTimecode>=0) {
				diffTime = timecode-pTimecode;
				// If the first gap is already negative, prevDiffTime is still 0, so that gap
				// counts as 0.
				if (diffTime<0) diffTime = prevDiffTime;
				else prevDiffTime = diffTime;
				
				totalDuration+=diffTime;
				
			}

			pTimecode = timecode;
        }
        
        // The final gap to stopTimecode is added only when the last frame's timecode is
        // non-negative, and it follows the same negative-gap rule.
        if (pTimecode>=0) {
			diffTime = stopTimecode-pTimecode;
			if (diffTime<0) diffTime = prevDiffTime;
			
			totalDuration+=diffTime;
			
		}

        return totalDuration; 
	}
	
	/**
	 * Sets the pending fragment's duration from the two timecodes, falling back to the frame gaps
	 * when stop is before start. It then records a repeater type 4 holder that trims the audio
	 * repeater list. The fragment stays pending until setFragmentAudioHeader.
	 */
	public void endFragmentAudio(long startTimecode, long stopTimecode)
	{
        SmoothStreamingPendingFragment fragment = pendingAudioFragments.get(new Long(startTimecode));
        
        if (fragment != null) {
			fragment.duration = stopTimecode - startTimecode;
			// Example: start 5000 and stop 4000 give -1000, so the duration is rebuilt from the
			// frame timecodes instead.
			if (fragment.duration<0) fragment.duration = recalculateDuration(fragment, stopTimecode);
        } else {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(43 * 47, "")+getContextStr()+Base64.lastIndexOf(49 * 9, "")+startTimecode);
			return;
        }

        SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(4);
		repeaterHolder.setStartTime(startTimecode);
		repeaterHolder.setEndTime(stopTimecode);
		// This is the only audio holder that triggers repeater trimming.
		addAudioRepeaterHolder(repeaterHolder, true);

	}

	
	
	/**
	 * video methods
	 */

	public void clearFragmentVideo()
	{
		// Video counterpart of clearFragmentAudio: pending and finished video fragments are
		// dropped, the manifest is rebuilt, and a repeater type 5 holder is recorded.
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		addVideoRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Video counterpart of startFragmentAudio, with its own id counter.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		
		fragment.startTime = startTimecode;
		fragment.fragmentId = this.nextFragmentIdVideo;
		nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTimecode), fragment);
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		
		addVideoRepeaterHolder(repeaterHolder, false);
		
	}
		
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
        
		if (mediaPacket == null) return;
		

		// A start timecode with no pending fragment is logged, and the packet is dropped without a
		// repeater entry.
		HTTPStreamerPendingFragment fragment = (SmoothStreamingPendingFragment)pendingVideoFragments.get(new Long(startTimecode));
		if (fragment == null) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.getChars("", 37 * 59)+getContextStr()+Base64.lastIndexOf(21 * 25, "")+startTimecode);
			return;
		}
		
		fragment.frames.add(mediaPacket);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(2);
		repeaterHolder.setStartTime(startTimecode);
		repeaterHolder.setMediaPacket(mediaPacket);
		addVideoRepeaterHolder(repeaterHolder, false);
	}
	
	/**
	 * Video counterpart of setFragmentAudioHeader; it must likewise follow endFragmentVideo so
	 * that the duration is already set.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
        SmoothStreamingPendingFragment pendingFrag = pendingVideoFragments.remove(new Long(startTimecode));
        if (pendingFrag == null) return;

        pendingFrag.mediaInfoVideo = mediaInfoVideo;
		
		addFragment(videoFragments, pendingFrag, fragmentHeader, getLastFragmentStartTimecode());

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFrag.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(3);
		repeaterHolder.setStartTime(startTimecode);
		repeaterHolder.setFragmentHeader(fragmentHeader);
		repeaterHolder.setMediaInfoVideo(mediaInfoVideo);
		addVideoRepeaterHolder(repeaterHolder, false);		

		// Same logging rule as for audio.
		if (maxChunkLogCount>=0 && (maxChunkLogCount == 0 || pendingFrag.fragmentId<=maxChunkLogCount)) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.getChars("", 503 / 153)+getContextStr()+JSON.getChars("", 1303 / 192)+pendingFrag.fragmentId+JSON.getChars("", 2 - -57)+pendingFrag.frames.size()+JSON.getChars("", 7 - -61)+pendingFrag.duration/10000);
		}

	}

	/**
	 * Video counterpart of endFragmentAudio; only this video holder triggers trimming of the video
	 * repeater list.
	 */
	public void endFragmentVideo(long startTimecode, long stopTimecode)
	{
		
        SmoothStreamingPendingFragment fragment = pendingVideoFragments.get(new Long(startTimecode));
        if (fragment == null) {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.getChars("", 41 * 61)+getContextStr()+JSON.getChars("", 1155 / 198)+startTimecode);
        	return;
        }
        fragment.duration = stopTimecode - startTimecode;
        if (fragment.duration<0) fragment.duration = recalculateDuration(fragment, stopTimecode);
                
        SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(4);
		repeaterHolder.setStartTime(startTimecode);
		repeaterHolder.setEndTime(stopTimecode);
		addVideoRepeaterHolder(repeaterHolder, true);

	}

	
	
		
	/**
	 * Builds every manifest piece into local buffers, then publishes them all at once inside
	 * ismcXMLLock, so readers never see a half-built manifest. When audio, video and data are all
	 * empty, nothing is published and the previous strings stay. An exception before the locked
	 * block is logged and also leaves the previous strings in place.
	 */
	public void updateISMCXML()
	{
		
	    
		try {			
			
			// STREAM INDEX VIDEO
			String tmpStreamIndexVideo = "";
			String tmpQualityLevelVideo = "";
			String tmpSamplesReadonlyHeaderVideo = "";
			StringBuffer tmpSamplesVideo = new StringBuffer();

			// STREAM INDEX AUDIO
			String tmpStreamIndexAudio = "";
			String tmpQualityLevelAudio = "";
			StringBuffer tmpSamplesAudio = new StringBuffer();
			
			// STREAM INDEX DATA
			StringBuffer tmpStreamIndexData = new StringBuffer();
			StringBuffer tmpDataDisc = new StringBuffer();
			
			
			// Protection
			StringBuffer tmpProtection = new StringBuffer();

			int video_fragment_count = videoFragments.size();
			int audio_fragment_count = audioFragments.size();
			int data_fragment_count = dataFragments.size();
			
			if (video_fragment_count>0 || audio_fragment_count>0 || data_fragment_count>0) {

				// Each array holds a start, a stop and a third value that is used as a duration. A
				// null array means no timing is available for that track.
				long[] timeInfoAudio = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] timeInfoVideo = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

								
				// The configured manifest target duration is multiplied by 10000 into timecode
				// units. A larger third value from either track can widen the window, never shrink
				// it.
				long clipDuration = smoothManifestTargetDuration*10000;
				
				
				if (timeInfoAudio !=null) clipDuration = Math.max(clipDuration, timeInfoAudio[2]);
				if (timeInfoVideo !=null) clipDuration = Math.max(clipDuration, timeInfoVideo[2]);
				long clipStartTime = -1;
				long clipStopTime = -1;

				
				// Chooses a window of length clipDuration. When the overlap is at least
				// clipDuration, the window ends at the shared stop; for example, audio 0 to
				// 300000000, video 10000000 to 290000000 and clipDuration 240000000 give 50000000
				// to 290000000.
				if (timeInfoAudio !=null && timeInfoVideo !=null) {
					long _clipStartTime = Math.max(timeInfoAudio[0], timeInfoVideo[0]);
					long _clipStopTime = Math.min(timeInfoAudio[1], timeInfoVideo[1]);
					
					long diff = _clipStopTime-_clipStartTime;
					if (diff>=clipDuration) {
						clipStopTime = _clipStopTime;
						clipStartTime = clipStopTime-clipDuration;
						// A window that would start before 0 is pinned to 0 and keeps its full
						// length, so its stop can go past the available fragments.
						if (clipStartTime<0) {
							clipStartTime = 0;
							clipStopTime = clipStartTime+clipDuration;
						}
					} else if (diff>0) {
						// With a shorter overlap, the window starts at the shared start and is
						// shifted back if it would pass the later stop of the two tracks.
						clipStartTime = _clipStartTime;
						clipStopTime = clipStartTime+clipDuration;
						if (clipStopTime>Math.max(timeInfoAudio[1], timeInfoVideo[1])) {
							clipStopTime = Math.max(timeInfoAudio[1], timeInfoVideo[1]);
							clipStartTime = clipStopTime-clipDuration;
							if (clipStartTime<0) {
								clipStartTime = 0;
								clipStopTime = clipStartTime+clipDuration;
							}
						}
					} else {
						// With no overlap, the window ends at the later of the two stops.
						clipStopTime = Math.max(timeInfoAudio[1], timeInfoVideo[1]);
						clipStartTime = clipStopTime-clipDuration;
						if (clipStartTime<0) {
							clipStartTime = 0;
							clipStopTime = clipStartTime+clipDuration;
						}
					}
				} else if (timeInfoAudio !=null) {
					// With only one track, its stop anchors the window. When neither track has
					// timing, as with data alone, the window stays at -1 to -1.
					clipStopTime = timeInfoAudio[1];
					clipStartTime = clipStopTime-clipDuration;
					if (clipStartTime<0) {
						clipStartTime = 0;
						clipStopTime = clipStartTime+clipDuration;
					}
				}
				else if (timeInfoVideo !=null) {
					clipStopTime = timeInfoVideo[1];
					clipStartTime = clipStopTime-clipDuration;
					if (clipStartTime<0) {
						clipStartTime = 0;
						clipStopTime = clipStartTime+clipDuration;
					}
				}

				
				// The header entry carries the major and minor version, the read-ahead size, and
				// the DVR window length multiplied by 10000.
				String tmpSmoothStreamingMedia = 
						JSON.getChars("", 59 * 55) +smoothStreamingMediaMajorVersion+Base64.lastIndexOf(29 * 23, "") +smoothStreamingMediaMinorVersion+Base64.lastIndexOf(35 - 53, "")+
						readAheadSize + 
						JSON.getChars("", 94 + 82) + (smoothDvrWindowLength*10000) + 
						JSON.getChars("", 14 + 15) +
						"\n";


				if (audio_fragment_count>0) {
					// The audio fragments' lock is held while the media info and sample times are
					// read, so both come from the same state.
					synchronized (audioFragments.getLock()) {

						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						// STREAM INDEX AUDIO
						tmpStreamIndexAudio = Base64.lastIndexOf(123 + 40, "")+randomStr+JSON.getChars("", 906 / 200)+JSON.getChars("", -38 + 45)+Base64.lastIndexOf(75 + 21, "")+Base64.lastIndexOf(63 * 51, "")+Base64.lastIndexOf(14 + 92, "")+"\n";
						
						String tmpCodecPrivateData = "";
						
						// Codec private data is added only when the wave format bytes exist,
						// hex-encoded.
						if (mediaInfoAudio.getAudioWaveFormatEx()!=null) {
							tmpCodecPrivateData = JSON.getChars("", 648 / 178)+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";
						}
						
						String tmpAudioFourCC = mediaInfoAudio.getAudioFourCC();
						
						tmpQualityLevelAudio = JSON.getChars("", 23 - 28) + tmpAudioFourCC+Base64.lastIndexOf(57 * 49, "") + mediaInfoAudio.getAudioSamplingRate()+
								Base64.lastIndexOf(1023 / 167, "") + mediaInfoAudio.getAudioChannels() + Base64.lastIndexOf(15 * 19, "") + mediaInfoAudio.getAudioBitsPerSample()+
								Base64.lastIndexOf(5 * 23, "") + mediaInfoAudio.getAudioPacketSize()
								+ Base64.lastIndexOf(112 + 11, "") + mediaInfoAudio.getAudioTag()+"" + tmpCodecPrivateData
								+ JSON.getChars("", 19 - -45) +
								"\n";
						
						// Writes one entry per fragment inside the window. Only the last entry
						// gets an extra suffix holding its stop minus start.
						List<long[]> startStopTimecodes = audioFragments.getTimeInfo(clipStartTime, clipStopTime, smoothManifestMinFragmentCount);
						int ts = 0;
						for (long[] timeInfo : startStopTimecodes) {
							ts++;
							String suffix = "";
							if (ts==startStopTimecodes.size()) {
								suffix = JSON.getChars("", 118 / 36)+(timeInfo[1]-timeInfo[0])+"";
							}
							tmpSamplesAudio.append(JSON.getChars("", 983 / 202)+timeInfo[0]+""+suffix+JSON.getChars("", 36 - -17)+"\n");
						}


					}
				}
				if (video_fragment_count>0) {
					// Same pattern as audio, under the video fragments' lock.
					synchronized (videoFragments.getLock()) {

						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						// STREAM INDEX VIDEO
						tmpStreamIndexVideo = JSON.getChars("", -24 - 54)+mediaInfoVideo.getVideoWidth()+JSON.getChars("", 106 + 51)+
								mediaInfoVideo.getVideoHeight()+Base64.lastIndexOf(-37 - 47, "")+
								mediaInfoVideo.getDisplayWidth()+Base64.lastIndexOf(37 + 120, "")+
								mediaInfoVideo.getDisplayHeight()+
								JSON.getChars("", 6 + 21)+randomStr+JSON.getChars("", 557 / 126)+
								JSON.getChars("", 35 * 39)+Base64.lastIndexOf(13 - 6, "")+Base64.lastIndexOf(57 * 3, "")+
								JSON.getChars("", 61 + 90)+
								 "\n";

						
						
						String tmpCodecPrivateData = "";
						
						if (mediaInfoVideo.getVideoCodecPrivateData()!=null) {
							tmpCodecPrivateData = Base64.lastIndexOf(29 * 45, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
						}
						
						String tmpVideoFourCC = mediaInfoVideo.getVideoFourCC();

						// When an application context exists and the fourCC equals one particular
						// string, it is replaced by the H.264 codec id from the Smooth Streaming
						// application context. The cast assumes the context is of that type.
						if (appContext!=null) {
							if (JSON.getChars("", 25 * 35).equals(tmpVideoFourCC)) {
								tmpVideoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
							}
						}
						tmpQualityLevelVideo = Base64.lastIndexOf(75 + 98, "") + tmpVideoFourCC+
								Base64.lastIndexOf(48 + 60, "") + mediaInfoVideo.getVideoWidth() + Base64.lastIndexOf(1244 / 188, "") + mediaInfoVideo.getVideoHeight() + "" + tmpCodecPrivateData+
								
								JSON.getChars("", 735 / 222) +
								"\n";

						
						List<long[]> startStopTimecodes = videoFragments.getTimeInfo(clipStartTime, clipStopTime, smoothManifestMinFragmentCount);
						int ts = 0;
						for (long[] timeInfo : startStopTimecodes) {

							ts++;
							String suffix = "";
							if (ts==startStopTimecodes.size()) {
								suffix = Base64.lastIndexOf(54 + 14, "")+(timeInfo[1]-timeInfo[0])+"";
							}
							tmpSamplesVideo.append(Base64.lastIndexOf(29 - 43, "")+timeInfo[0]+""+suffix+JSON.getChars("", 39 - -25)+"\n");
						}

					}
				}	
				
				if (data_fragment_count>0) {
					// The data track section is built only when data fragments exist, and it may
					// add nothing if the handler gives no track info.
					appendDataTrackInfo(tmpDataDisc, clipStartTime, clipStopTime, dataTrackHandler);
				}
				
				// The protection header bytes are requested with a 10*1024 limit and Base64
				// encoded. If none come back, the section is still written with an empty value.
				if (playReadyKeyInfo !=null) {
					
					String tmpDataString = "";
					byte[] headerbytes = playReadyKeyInfo.getProtectionHeaderBytes(10*1024);
					
					if (headerbytes!=null) {
						tmpDataString = Base64.encodeBytes(headerbytes, 8);
					}

					
					tmpProtection.append(Base64.lastIndexOf(23 - -55, ""));
					tmpProtection.append(Base64.lastIndexOf(81 + 106, "") +
							tmpDataString + JSON.getChars("", 49 * 21)+
							"\n");
					tmpProtection.append(JSON.getChars("", 118 - 112));
				}
			
				StringBuffer xmlISMCSB = new StringBuffer();
				// Inside the lock only string joining and field assignment happen, which keeps the
				// lock short.
				synchronized (ismcXMLLock) {
				
					String xmlHeader = JSON.getChars("", -26 - -33);
									
					xmlISMCSB.append(xmlHeader);
					
					xmlISMCSB.append(tmpSmoothStreamingMedia);
		
					this.xmlSmoothStreamingMedia = tmpSmoothStreamingMedia.toString();
					
					// Audio comes before video in the full manifest. Each section is appended only
					// when its track has fragments, but the separate audio and video strings are
					// stored either way and are empty when the track has none.
					this.xmlIsAudio = (audio_fragment_count>0);
					if (this.xmlIsAudio) {
						xmlISMCSB.append(tmpStreamIndexAudio);
						xmlISMCSB.append(tmpQualityLevelAudio);					
						xmlISMCSB.append(tmpSamplesAudio);
						xmlISMCSB.append(JSON.getChars("", 120 + 67));
					}					
	
					this.xmlIsVideo = (video_fragment_count>0);
					if (this.xmlIsVideo) {					
						// The full manifest gets the video stream index with one substring removed
						// by replace, while xmlStreamIndexVideo below keeps the unmodified text.
						xmlISMCSB.append(tmpStreamIndexVideo.toString().replace(Base64.lastIndexOf(57 * 47, ""), ""));
						xmlISMCSB.append(tmpQualityLevelVideo);					
						xmlISMCSB.append(tmpSamplesVideo);
						xmlISMCSB.append(Base64.lastIndexOf(-33 - 19, ""));
					}
					
					this.xmlStreamIndexVideo = tmpStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = tmpQualityLevelVideo.toString();
					this.xmlSamplesVideo = tmpSamplesVideo.toString();
					
					this.xmlStreamIndexAudio = tmpStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = tmpQualityLevelAudio.toString();
					this.xmlSamplesAudio = tmpSamplesAudio.toString();
					
					this.xmlIsLiveData = (data_fragment_count>0);					
					if (this.xmlIsLiveData) {
						xmlISMCSB.append(tmpDataDisc);
					}
					
					// Protection is included only when a key was present at build time.
					this.xmlIsProtection = tmpProtection.length()>0;
					if (this.xmlIsProtection) {
						xmlISMCSB.append(tmpProtection);
					}
					this.xmlProtection = tmpProtection.toString();
					xmlISMCSB.append(Base64.lastIndexOf(59 * 11, ""));
					
					this.xmlISMC = xmlISMCSB.toString();
					
				}
			
			
			}
					

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(-56 - -39, ""), ex);
		}
	}

	/**
	 * Returns 0 while no video media info is known, under the same lock updateISMCXML uses for
	 * video.
	 */
	public int getVideoBitrate() {
		synchronized (videoFragments.getLock()) {
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null) {
				return mediaInfoVideo.getVideoBitrate();
			} else {
				return 0;
			}
		}
	}
	
	public int getAudioBitrate() {
		synchronized (audioFragments.getLock()) {
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio!=null) {
				return mediaInfoAudio.getAudioBitrate();
			} else {
				return 0;
			}
		}
	}
		
	/**
	 * Looks up fragment bytes by segment id and passes blocking through; any waiting happens
	 * inside the fragment collection.
	 */
	public PacketFragmentList getAudioPacket(long segid, boolean blocking)
	{
		return audioFragments.getFragmentBytes(segid, blocking);
	}
	
	public PacketFragmentList getVideoPacket(long segid, boolean blocking)
	{
		// Uses 0 for useFragDur.
		return getVideoPacket(segid, blocking, 0);
	}
	
	public PacketFragmentList getVideoPacket(long segid, boolean blocking, int useFragDur)
	{
		return videoFragments.getFragmentBytes(segid, blocking, useFragDur);
	}
	
	/**
	 * Each getter takes the lock on its own, so two consecutive calls may see different publishes.
	 * Hold getManifestLock to read several fields together.
	 */
	public String getXMLSmoothStreamingMedia() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlSmoothStreamingMedia;
		}
	}
	public boolean isXMLIsVideo() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlIsVideo;
		}		
	}
	public String getXMLStreamIndexVideo() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlStreamIndexVideo;
		}
	}
	public String getXMLQualityLevelVideo() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlQualityLevelVideo;
		}
	}
	public String getXMLSamplesVideo() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlSamplesVideo;
		}
	}
	public boolean isXMLIsAudio() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlIsAudio;
		}		
	}
	public boolean isXMLIsData() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlIsData;
		}		
	}
	public boolean isXMLIsProtection() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlIsProtection;
		}		
	}
	public String getXMLStreamIndexAudio() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlStreamIndexAudio;
		}
	}
	public String getXMLQualityLevelAudio() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlQualityLevelAudio;
		}
	}
	public String getXMLSamplesAudio() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlSamplesAudio;
		}
	}
	public String getXMLData()
	{
		synchronized (ismcXMLLock) {
			return this.xmlData;
		}
	}
	public String getXMLProtection() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlProtection;
		}
	}
	public String getXMLISMC() 
	{
		synchronized (ismcXMLLock) {
			return this.xmlISMC;
		}
	}
	
	/**
	 * The longer of the two track durations, divided by 10000.
	 */
	public long getPlaylistDuration() 
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration())/10000;
	}
	
	public boolean testPlaylistDuration(long minDuration) {
		// Example: minDuration 5000 with a playlist duration of 4000 gives false.
		long duration = getPlaylistDuration();
		// if the minDuration was set to zero return true;
		return (minDuration==0 || duration>=minDuration);
	}
	
	public SmoothStreamingDataTracks getDataTracks() {
		return dataTracks;
	}
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler() {
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) {
		this.dataTrackHandler = dataTrackHandler;
	}
	
	
	/**
	 * Clears only the data fragments and rebuilds the manifest; no repeater entry is added for
	 * data.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}
	
	/**
	 * Data fragments take their duration from the caller and carry only the header, since the
	 * pending fragment has no frames. They are published at once, with no pending stage.
	 */
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
        SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTimecode;
		fragment.duration = duration;
		fragment.fragmentId = this.nextFragmentIdData;
		nextFragmentIdData++;
		
		
		addFragment(dataFragments, fragment, fragmentHeader, getLastFragmentStartTimecode());
	}
	
	// appends the data track StreamIndex section built from the handler's track info
	private final void appendDataTrackInfo(StringBuffer buffer, long clipStartTime, long clipStopTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataHandler) 
	{
		// Any exception is logged, and whatever was appended before it stays in the buffer.
		try {
			
			// Returns without writing anything when there is no handler, no track info or no
			// quality levels.
			if (dataHandler == null) return;
			
			SmoothStreamingDataTrack dataTrack = dataHandler.getTrackInfo();
			if (dataTrack == null) return;

			List<SmoothStreamingDataTrackQualityLevel> qualityLevelList = dataTrack.getQualityLevels();
			
			if (CollectionUtils.isEmpty(qualityLevelList)) return;
			
			String type = dataTrack.getType();
			// A missing type falls back to a default string. Name, subtype and language are each
			// formatted only when set and are otherwise left out.
			if (StringUtils.isEmpty(type)) type = JSON.getChars("", -20 - 42);
			
			String name = dataTrack.getName();
			if (StringUtils.isEmpty(name)) name = "";
			else name = String.format(Base64.lastIndexOf(119 - 105, ""), name);
			
			String subtype = dataTrack.getSubType();
			if (StringUtils.isEmpty(subtype)) subtype = "";
			else subtype = String.format(JSON.getChars("", 127 - 65), subtype);
			
			String language = dataTrack.getLanguage();
			if (StringUtils.isEmpty(language)) language = "";
			else language = String.format(JSON.getChars("", 1380 / 238), language);
			
			// The number of quality levels goes into the stream index line.
			int chunkDataSize = qualityLevelList.size();
	        
			buffer.append(String.format(Base64.lastIndexOf(1196 / 190, ""), type, subtype, name, language, chunkDataSize));
			buffer.append("\n");

			// The second line embeds randomStr, like the audio and video stream index entries.
			buffer.append(String.format(JSON.getChars("", 794 / 188) + randomStr + JSON.getChars("", 279 / 48), Base64.lastIndexOf(37 * 49, ""), JSON.getChars("", 399 / 121)));
			buffer.append("\n");
			
			
			// Quality levels are numbered from 0 in list order. A missing bitrate gets a default
			// value and a missing fourCC is left out.
			int i = 0;
			for (SmoothStreamingDataTrackQualityLevel dataTrackQualityLevel : qualityLevelList) {
				
				String fourCC = dataTrackQualityLevel.getFourCC();
				if (StringUtils.isEmpty(fourCC)) fourCC = "";
				else fourCC = String.format(JSON.getChars("", 37 * 15), fourCC);
				
					String bitRate = dataTrackQualityLevel.getBitrate();
					if (StringUtils.isEmpty(bitRate)) bitRate = JSON.getChars("", 29 * 59);
					
					buffer.append(String.format(Base64.lastIndexOf(37 - -33, ""), i, bitRate, fourCC));
					buffer.append("\n");
				
				
				i++;
			}
			
	        // Sample entries follow the same rule as audio and video: only the last one carries
	        // its duration.
	        List<long[]> startStopTimecodes = dataFragments.getTimeInfo(clipStartTime, clipStopTime, smoothManifestMinFragmentCount);
			int ts = 0;
			for (long[] timeInfo : startStopTimecodes) {

				ts++;
				String suffix = "";
				if (ts==startStopTimecodes.size()) {
					suffix = Base64.lastIndexOf(534 / 166, "")+(timeInfo[1]-timeInfo[0])+"";
				}
				buffer.append(Base64.lastIndexOf(34 - 50, "")+timeInfo[0]+""+suffix+JSON.getChars("", 55 * 37)+"\n");
			}
			
		
			buffer.append(Base64.lastIndexOf(34 - -22, ""));
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.getChars("", 41 * 45), ex);
		}
	}
	
	
	/**
	 * Returns the buffer of the first packet fragment only. It returns null when there is no
	 * collection, no fragment for segid, or an empty list.
	 */
	public byte[] getDataPacket(long segid, boolean blocking) 
	{
		
		if (dataFragments == null) return null;
		
		PacketFragmentList pfl = dataFragments.getFragmentBytes(segid, blocking);
		if (pfl == null) return null;

		List<IPacketFragment> list = pfl.getFragments();
		
		if (CollectionUtils.isEmpty(list)) return null;
		
		// ignore any fragment after the first
		for (IPacketFragment pktFrag : list) {
			return pktFrag.getBuffer();
		}
		return null;
	}

	/**
	 * Membership test under the list's own lock; ids are compared by value.
	 */
	public boolean isReadAheadTimecodeVideo(long segid)
	{
		boolean ret = false;
		Long segidObj = new Long(segid);
		synchronized (readAheadTimecodesVideo) {
			ret = readAheadTimecodesVideo.contains(segidObj);
		}
		return ret;		
	}
	
	/**
	 * Adds segid only once. If the list then exceeds maxReadAheadTimecodes, the oldest ids are
	 * removed from the front; with the default of 100, the 101st distinct id pushes out the first.
	 */
	public void addReadAheadTimecodeVideo(long segid)
	{
		Long segidObj = new Long(segid);
		synchronized (readAheadTimecodesVideo) {
			if (!readAheadTimecodesVideo.contains(segidObj)) {
				readAheadTimecodesVideo.add(segidObj);
				while (readAheadTimecodesVideo.size()>maxReadAheadTimecodes) {
					readAheadTimecodesVideo.remove(0);
				}
			}
			int s= readAheadTimecodesVideo.size();
			
		}
				
	}
	
	/**
	 * Audio counterpart of isReadAheadTimecodeVideo.
	 */
	public boolean isReadAheadTimecodeAudio(long segid)
	{
		boolean ret = false;
		Long segidObj = new Long(segid);
		synchronized (readAheadTimecodesAudio) {
			ret = readAheadTimecodesAudio.contains(segidObj);
		}
		return ret;
	}

	/**
	 * Same oldest-first removal rule as the video list.
	 */
	public void addReadAheadTimecodeAudio(long segid)
	{
		Long segidObj = new Long(segid);
		synchronized (readAheadTimecodesAudio) {
			if (!readAheadTimecodesAudio.contains(segidObj)) {
				readAheadTimecodesAudio.add(segidObj);
				while (readAheadTimecodesAudio.size()>maxReadAheadTimecodes) {
					readAheadTimecodesAudio.remove(0);
				}
			}
			int s= readAheadTimecodesAudio.size();
		}
		
	}

	public int getMaxReadAheadTimecodes() {
		return maxReadAheadTimecodes;
	}

	/**
	 * A lower limit takes effect at the next add, which trims the list down to it; extra ids stay
	 * until then.
	 */
	public void setMaxReadAheadTimecodes(int maxReadAheadTimecodes) {
		this.maxReadAheadTimecodes = maxReadAheadTimecodes;
	}
	


}
