/*
 * Gathers the audio and video packets of each live chunk and turns every finished chunk into
 * fragmented-MP4 MPEG-DASH output. Each chunk yields a muxed, an audio-only and a video-only media
 * segment plus matching init segments, optionally encrypted with CENC. The packet handler drives
 * it by calling startChunk, then addToChunk for each packet, then endChunk, which builds the
 * segments in createChunkM4S and stores them in chunkSets[0] keyed by chunk id. In parallel, every
 * codec change, chunk start, packet, chunk end and reset is appended to repeaterHolders under a
 * consecutive sequence number, which getRepeaterItemsMPEGDash serves from a given sequence onward.
 * All shared state is guarded by the packetizer's lock, which init installs, so init must run
 * before any other call.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	/**
	 * Logger key used by the warnings and info messages below.
	 */
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";	
	
	/**
	 * Taken from the packetizer in init.
	 */
	protected IApplicationInstance appInstance = null;
	
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;
	
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Receives raw packets and calls back into this object as its chunk writer once init has
	 * registered it.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	protected IMediaStream stream = null;
	/**
	 * Replaced by init and again by startStream with the stream's real name.
	 */
	protected String streamName = JSON.getChars("", 24 - -24);
	/**
	 * Placeholder monitor only; init swaps in the packetizer's lock so that this handler, the
	 * packetizer and every chunk set synchronize on one object.
	 */
	protected Object lock = new Object();
	
	/**
	 * Start of the current chunk as passed to startChunk; -1 when no chunk is open.
	 */
	protected long startTimecode = -1;

	/**
	 * Codec ids of the open chunk from startChunk; endChunk writes segments only when at least one
	 * of them is supported.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;
	
	/**
	 * Per-chunk queues filled by addToChunk in arrival order, drained by getSortedPackets and
	 * cleared at chunk start and end.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	/**
	 * Id of the chunk being built, starting at 1 and raised by endChunk; it is the map key,
	 * fragment sequence number and repeater chunk id.
	 */
	protected long chunkId = 1;
	/**
	 * Slots are chosen by getChunkSetIndex; createChunkSet is called only with slot 0 in this
	 * class.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];

	/**
	 * Number of chunks the chunk set keeps after each new chunk is stored.
	 */
	private int maxChunkCount = 5;
	/**
	 * Verbose chunk logging stops once the chunk id exceeds this; zero or less keeps it on for
	 * every chunk.
	 */
	private int debugChunkLimit = 10;
	private boolean debugLog = false;
	private boolean debugIndexLog = false;
	/**
	 * Most chunks that indexStream lists, counted back from the newest.
	 */
	private int playlistChunkCount = 5;
	/**
	 * Repeater holders whose chunk id is more than this many below the current chunk are dropped
	 * by trimRepeaterHolders.
	 */
	private int repeaterRetention = 5; 
	/**
	 * Both bitrates stay -1 until the first chunk with a positive duration measures them; after
	 * that they are not recomputed.
	 */
	private long bitrateAudio = -1;
	private long bitrateVideo = -1;
	/**
	 * Units per second of the chunk end timecode; 1000 makes it milliseconds when converted to
	 * video ticks.
	 */
	private int chunkTimeUnit = 1000;
	/**
	 * Measured once, like the bitrates, from the first chunk that has video.
	 */
	private double frameRate = -1.0;
	/**
	 * Read from the properties in init and handed to the packet handler, which decides where
	 * chunks end.
	 */
	private int chunkDurationTarget = 10000;
	private CencInfo encInfo = null;
	/**
	 * Built again by endChunk for each chunk while encInfo is set; createChunkM4S encrypts samples
	 * whenever it is non-null.
	 */
	private ICencEncryptor encryptor = null;
	/**
	 * KID of the last logged key, so startChunk logs only when the key id changes.
	 */
	private String lastKid = null;
	
	/**
	 * Sequence number the next repeater holder receives; every path that adds a holder raises it
	 * by exactly one.
	 */
	private long repeaterSequence = 0;
	private List<MPEGDashRepeaterHolder> repeaterHolders = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * Highest size the repeater list has reached, updated after each trim.
	 */
	private int repeaterMaxSize = 0;
	private String repeaterSharedSecret = null;
	protected String originRepeaterContext = null;
	
	/**
	 * Needs liveStreamPacketizer, so it fails before init.
	 */
	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}
	
	/**
	 * Reports 0 while the bitrate has not been measured yet (value -1).
	 */
	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio >= 0 ? bitrateAudio: 0;
		}
	}
		
	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo >= 0 ? bitrateVideo: 0;
		}		
	}
	
	/**
	 * Calls the two getters while holding the lock; Java monitors are reentrant, so this does not
	 * block, and each part is already clamped to at least 0.
	 */
	public long getBitrate()
	{
		synchronized(lock)
		{
			return getBitrateAudio()+getBitrateVideo();
		}		
	}

	/**
	 * Replaces whatever set was in the slot, so earlier chunks held there are dropped; only slot 0
	 * gets mime types, and setLock makes the set share this handler's monitor.
	 */
	private final MPEGDashChunkSet createChunkSet(int currentBitrate)
	{
		MPEGDashChunkSet chunkSet = new MPEGDashChunkSet();
		chunkSets[currentBitrate] = chunkSet;
		chunkSet.setLock(lock);
		// initialize
		switch(currentBitrate)
		{
			case 0:
				chunkSet.setAudioMimeType(Base64.lastIndexOf(19 * 55, ""));
				chunkSet.setVideoMimeType(JSON.getChars("", 56 - 25));
				chunkSet.setMediaMimeType(Base64.lastIndexOf(12 - -26, ""));
				break;
		}
		return chunkSet;
	}

	/**
	 * Clears per-chunk state and restarts chunk ids at 1 with a fresh, empty slot 0; the repeater
	 * list and its sequence counter are left untouched.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();
			chunkId = 1;
			createChunkSet(0);
		}
	}

	/**
	 * Each property lookup passes the current field value as its default, so a missing property
	 * keeps the value declared above.
	 */
	public void init(LiveStreamPacketizerMPEGDash  liveStreamPacketizer, String streamName, CencInfo encInfo)
	{		
		this.liveStreamPacketizer = liveStreamPacketizer;
		// Must precede every locked access, because from here on all synchronization uses the
		// packetizer's monitor.
		this.lock = liveStreamPacketizer.getLock();
		this.maxChunkCount = liveStreamPacketizer.props.getPropertyInt(JSON.getChars("", 59 * 7), this.maxChunkCount);
		this.playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(529 / 120, ""), this.playlistChunkCount);
		this.repeaterRetention = liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(-38 - -3, ""), this.repeaterRetention);
		this.chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(653 / 172, ""), chunkDurationTarget);
		this.debugChunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(18 - 40, ""), this.debugChunkLimit);
		// Reads a second property into the same field; when both are set, this later read wins.
		this.debugChunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(5 * 23, ""), this.debugChunkLimit);
		this.debugLog = liveStreamPacketizer.props.getPropertyBoolean(Base64.lastIndexOf(39 * 43, ""), this.debugLog);
		this.debugIndexLog = liveStreamPacketizer.props.getPropertyBoolean(Base64.lastIndexOf(121 + 91, ""), this.debugIndexLog);
		
		this.repeaterSharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		this.originRepeaterContext = liveStreamPacketizer.originRepeaterContext;
		
		this.encInfo = encInfo;
		
		this.appInstance = liveStreamPacketizer.getApplicationInstance();
		this.streamName = streamName;
		// Registers this writer so the handler calls startChunk, addToChunk and endChunk on it;
		// the sort time and target duration shape how the handler orders packets and cuts chunks.
		this.packetHandler.setChunkWriter(this);
		this.packetHandler.setPacketSortTime(600);
		this.packetHandler.setChunkDurationTarget(chunkDurationTarget);
		
		// Gives getters and createChunkM4S a slot 0 to use before the first chunk completes.
		createChunkSet(0); // create the default chunkSet
	}
	
	/**
	 * All chunk callbacks come back through the packet handler from here.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{		
		if (packetHandler != null)
			packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Stream fields are updated under the lock, but forwarding to the packet handler happens
	 * outside it.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			this.streamName = stream.getName();
		}
		if (packetHandler != null)
			packetHandler.startStream(stream);		
    }

	/**
	 * Besides storing the info, records a type-6 repeater holder tagged with the current chunk id
	 * so that repeater readers see the audio codec change in sequence with the packets.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		holder.setRepeaterType(6);
		holder.setCodecInfoAudio(codecInfoAudio);
		addRepeaterHolder(holder);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}

	/**
	 * Same as the audio setter, but recorded as a type-5 holder carrying the video codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		holder.setRepeaterType(5);
		holder.setCodecInfoVideo(codecInfoVideo);
		addRepeaterHolder(holder);
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}
	
	public void setEncInfo(CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.encInfo = encInfo;
		}
	}
	
	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return encInfo;
		}
	}
	
	/**
	 * All three packetize flags return true unconditionally, so the packet handler is asked to
	 * pass audio, video and data.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}
	
 	/**
 	 * The holder was built with the current repeaterSequence before this increment, which keeps
 	 * sequence numbers consecutive in list order; getRepeaterItemsMPEGDash relies on that for its
 	 * index arithmetic.
 	 */
 	private final void addRepeaterHolder(MPEGDashRepeaterHolder repeaterHolder)
	{
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	// return the sequence of the last repeater
	public long getRepeaterLastSeqence()
	{
		// Stays -1 when no holder is stored.
		long repeaterLastSequence = -1;
		synchronized(lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				repeaterLastSequence = repeaterHolders.get(size-1).getSequence();
			}
		}
		return repeaterLastSequence;
	}

	// return a list of repeaters
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> items, long lastSequence)
	{
		// A negative lastSequence returns everything. Otherwise the list position is lastSequence
		// minus the first stored sequence, and the result includes the holder with lastSequence
		// itself. Example: first stored sequence 40, lastSequence 43, 50 holders gives index 3 and
		// returns sequences 43 to 89. A sequence already trimmed (negative index) or beyond the
		// end adds nothing.
		synchronized(lock)
		{
			if (lastSequence < 0)
			{
				items.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					int repeaterIndex = (int)(lastSequence - repeaterHolders.get(0).getSequence());
					if (repeaterIndex >= 0)
					{
						for (int i = repeaterIndex; i < size; i++)
						{
							MPEGDashRepeaterHolder repeaterHolder = repeaterHolders.get(i);
							items.add(repeaterHolder);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called under the lock from endChunk. Removes from the head only and stops at the first
	 * holder that is recent enough, so entries behind it are kept. Example: current chunk 12 with
	 * retention 5 removes leading holders with chunk id below 7.
	 */
	private final void trimRepeaterHolders(long currentChunkId)
	{
		int size = repeaterHolders.size();
		while(size > 0)
		{
			MPEGDashRepeaterHolder repeaterHolder = repeaterHolders.get(0);
			if (repeaterHolder.getChunkId() < (currentChunkId-repeaterRetention))
			{
				repeaterHolders.remove(0);
				size--;
			}
			else
			{
				break;
			}
		}
		if (repeaterHolders.size() > repeaterMaxSize)
			repeaterMaxSize = repeaterHolders.size();
	}

	public void resetStream()
	{
		// add a reset
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		addRepeaterHolder(repeaterHolder);
	}

    // ILiveStreamPacketizerChunkWriter methods
	public void startChunk(int recordingNumber, int videoCodecId, int audioCodecId, long startTimecode, String contextStr, CencInfo encInfo)
	{
		// Both queues are cleared here even if endChunk already cleared them, so a chunk never
		// inherits packets from an unfinished one.
		synchronized(lock)
		{
			this.startTimecode  = startTimecode;
			audioPackets.clear();
			videoPackets.clear();
			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;
			// Explicit CENC info replaces the stored one. If it carries repeater key bytes, the
			// real key is derived from them with the shared secret and context string. A null
			// result leaves the key bytes already in the info.
			if (encInfo != null)
			{
				this.encInfo = encInfo;
				byte[] repeaterBytes = this.encInfo.getEncRepeaterBytes();
				if (repeaterBytes != null)
				{
					byte[] encryptionKey = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterBytes, repeaterSharedSecret, contextStr);
					if (encryptionKey != null)
					{
						this.encInfo.setEncKeyBytes(encryptionKey);
					}
				}
				String kid = encInfo.getKID();
				// Logs the key id together with the chunk id only when it differs from the last
				// one seen.
				if (!kid.equals(lastKid))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(Base64.lastIndexOf(544 / 89, "") + getContextStr() + Base64.lastIndexOf(44 - -14, "") + chunkId + Base64.lastIndexOf(300 / 62, "") + kid);
					lastKid = kid;
				}
			}
			else
			{
				// Without explicit info, the packetizer supplies the CENC info for the current
				// chunk id; it may return null, which turns encryption off for this chunk.
				this.encInfo = this.liveStreamPacketizer.updateCencInfo(this.chunkId);
			}
			// Only the repeater holder below uses contextStr, so the origin context fills in when
			// none was given.
			if (contextStr == null)
				contextStr = this.originRepeaterContext;
		}
		// Captures this.encInfo after the update, so repeater readers get the key info actually
		// used for the chunk.
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, recordingNumber, videoCodecId, audioCodecId, startTimecode, contextStr, this.encInfo);
		addRepeaterHolder(holder);
	}
    
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		// Types follow FLV tag numbering: 8 is audio and 9 is video.
		int type = packetHolder.getType();
		AMFPacket animPacket = packetHolder.getPacket();
		boolean skipRepeater = false;
		
		synchronized(lock)
		{
			switch(type)
			{
				case 8:
					// Codec config packets are not queued, because createChunkM4S takes codec data
					// from codecInfoAudio and codecInfoVideo instead.
					skipRepeater = FLVUtils.isAudioCodecConfig(animPacket);
					if (!skipRepeater)
					{
						audioPackets.add(packetHolder);
					}
					break;
				case 9:
					skipRepeater = FLVUtils.isVideoCodecConfig(animPacket);
					if (!skipRepeater)
					{
						videoPackets.add(packetHolder);
					}
					break;
			}
		}
		
		// don't add the codec config packets
		if (!skipRepeater)
		{
			MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, packetHolder);
			addRepeaterHolder(repeaterHolder);			
		}		
	}

	/**
	 * Merges the two queues, each assumed to be in time order, into one list by timecode; on equal
	 * timecodes audio goes first. Example: audio 0, 21, 42 and video 0, 33 give a0, v0, a21, v33,
	 * a42. An empty queue compares as Long.MAX_VALUE, and both queues are empty afterwards.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> packets = new ArrayList<LiveStreamPacketizerPacketHolder>();
		
		synchronized(lock)
		{
            int audioPacketCount = audioPackets.size();
            int videoPacketCount = videoPackets.size();

            while(true)
            {
                LiveStreamPacketizerPacketHolder packetHolder = null;

                if (audioPacketCount == 0 && videoPacketCount == 0)
                    break;

                long videoTimecode = videoPacketCount > 0 ? videoPackets.get(0).getTimecode() : Long.MAX_VALUE;
                long audioTimecode = audioPacketCount > 0 ? audioPackets.get(0).getTimecode() : Long.MAX_VALUE;
                
                if (audioTimecode <= videoTimecode)
                {
                    packetHolder = audioPackets.remove(0);
                    audioPacketCount--;
                }
                else
                {
                    packetHolder = videoPackets.remove(0);
                    videoPacketCount--;
                }
                
                packets.add(packetHolder);
            }
		}
		
		return packets;
	}
	
	/**
	 * Video ids 7 and 12 are the two that createChunkM4S handles through its H.264 and H.265 codec
	 * config paths.
	 */
	private final boolean isVideoCodecId(int videoCodecId)
	{
		return (videoCodecId == 7 || videoCodecId == 12);
	}
	
	/**
	 * 10 is handled as AAC, whose config is parsed for the sample rate; 2 and 1 are written with a
	 * one-byte tag header.
	 */
	private final boolean isAudioCodecId(int audioCodecId)
	{
		return (audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1);
	}
	
	public boolean isValidAudioCodec(int codecID)
	{
		return isAudioCodecId(codecID);
	}
	
	public boolean isValidVideoCodec(int codecID)
	{
		return isVideoCodecId(codecID);
	}
	
	public void endChunk(long stopTimecode)
	{
		// A new encryptor is created for each chunk while encInfo is set; createEncryptor runs
		// outside the lock.
		if (this.encInfo != null)
			encryptor = CencEncryptorFactory.createEncryptor(this.encInfo);
		
		// only create a m4s file for supported codecs
		if (isVideoCodecId(videoCodecId) || isAudioCodecId(audioCodecId))
		{
			createChunkM4S(startTimecode, stopTimecode);
		} 
		
		// Built and sequenced directly instead of through addRepeaterHolder so that the add, the
		// trim and the chunk-id increment all happen in one locked block.
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, stopTimecode);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
			// Trims against the chunk that just ended, before chunkId moves on.
			trimRepeaterHolders(chunkId);
			chunkId++;
			audioPackets.clear();
			videoPackets.clear();
		} 
	}
	
	/**
	 * AAC timing state lives in fields rather than locals so that continuity tracking carries
	 * across chunk boundaries.
	 */
	private AACFrame aacFrame = null;
	private int lastAacSampleRate = -1;
	private long lastAacTimecode = -1;
	private int lastAacSampleCount = -1;
	private boolean debugAudioTiming = false;
	
	/**
	 * Converts the drained packets of one chunk into DASH boxes. First it turns each packet into
	 * an MP4 sample with per-track timestamps, then it encrypts samples when an encryptor exists.
	 * It then writes three media segments (muxed, audio, video), each as styp/sidx/moof plus mdat,
	 * and three init segments (ftyp/moov). Finally it records timing, measures bitrates once and
	 * stores the new chunk in slot 0. The segment bytes are collected as PacketFragment lists
	 * rather than one array.
	 */
	public void createChunkM4S(long chunkStartTimecode, long chunkEndTimecode)
	{				
		HTTPStreamerPendingFragment audioFragment;
		HTTPStreamerPendingFragment videoFragment;
		
		// Drains both queues, so the packets are consumed even if this method returns early.
		List<LiveStreamPacketizerPacketHolder> packets = getSortedPackets();
		
		long recordingNumber;
		MediaCodecInfoAudio codecInfoAudio;
		MediaCodecInfoVideo codecInfoVideo;
		synchronized(lock)
		{
			// The chunk id becomes the recording number used as fragment sequence number and
			// chunk-set key.
			recordingNumber = chunkId;
			codecInfoAudio = this.codecInfoAudio;
			codecInfoVideo = this.codecInfoVideo;
		}
		
		Long listKey = new Long(recordingNumber);
		int verboseLogging = 1;
		// Example: with debugChunkLimit 10, chunk 11 and later log nothing verbose.
		if (debugChunkLimit > 0 && recordingNumber > debugChunkLimit)
			verboseLogging = 0;
		
		// An empty chunk stores nothing, so no chunk exists under this id.
		if (packets.size() <= 0)
		{
			if (verboseLogging != 0)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(2 + 108, "") + getContextStr() + JSON.getChars("", 57 * 41) + recordingNumber + JSON.getChars("", 13 * 5));
			return;
		}

		// Chunk kinds are 0 for muxed, 2 for audio and 1 for video; each media chunk owns the
		// fragment list its segment is appended to.
		MPEGDashDashChunk muxedDashFileChunk = new MPEGDashDashChunk(0, recordingNumber);		 
		PacketFragmentList fullFragmentList = muxedDashFileChunk.getFragments();

		MPEGDashDashChunk audioDashFileChunk = new MPEGDashDashChunk(2, recordingNumber);		 
		PacketFragmentList audioFragmentList = audioDashFileChunk.getFragments();

		MPEGDashDashChunk videoDashFileChunk = new MPEGDashDashChunk(1, recordingNumber);		 
		PacketFragmentList videoFragmentList = videoDashFileChunk.getFragments();

		// Matching lists that receive the three init segments written further down.
		PacketFragmentList fullFragmentListInit = new MPEGDashDashChunk(0, recordingNumber).getFragments();
		MPEGDashDashChunk audioFileInit = new MPEGDashDashChunk(2, recordingNumber);
		PacketFragmentList audioFragmentListInit = audioFileInit.getFragments();
		MPEGDashDashChunk videoFileInit = new MPEGDashDashChunk(1, recordingNumber);
		PacketFragmentList videoFragmentListInit = videoFileInit.getFragments();

		videoFragment = new HTTPStreamerPendingFragment();
		audioFragment = new HTTPStreamerPendingFragment();
		
		long videoLastTimecode = -1;
		long videoTimeIncrement = -1;
		long audioLastTimecode = -1;
		long audioTimeIncrement = -1;
		// Video runs on a 90000-tick clock; audio uses its sample rate as timescale, 48000 unless
		// an AAC config says otherwise.
		int videoTimescale = 90000;
		int audioFrameCount = 0;
		int videoFrameCount = 0;
		int videoKeyFrameCount = 0;
		int audioBytes = 0;
		int videoBytes = 0;
		int audioSampleRate = 48000;
		int audioCodecId = -1;
		int videoCodecId = -1;
		
		if (codecInfoAudio != null)
		{
			byte[] codecConfig = codecInfoAudio.getCodecConfig();
			if (codecConfig != null)
			{					
				audioCodecId = codecInfoAudio.getCodecId();
				// Only AAC config is parsed. The decoded frame stays in the aacFrame field and
				// supplies the samples-per-frame count to the timing tracker below.
				if (audioCodecId == 10)
				{
					// Get the sample rate from AAC's config info
					aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					if (aacFrame != null)
						audioSampleRate = aacFrame.getSampleRate();
				}
			}
		}
		// These locals shadow the fields of the same name; they come from the codec info and stay
		// -1 when it has no config.
		if (codecInfoVideo != null && codecInfoVideo.getCodecConfig() != null)
		{
			videoCodecId = codecInfoVideo.getCodecId();
		}
		int audioTimescale = audioSampleRate;
		
		List<MPEGDashSampleAuxiliaryData> videoAuxiliaryData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioAuxiliaryData = new ArrayList<MPEGDashSampleAuxiliaryData>();

		for (LiveStreamPacketizerPacketHolder packetHolder : packets)
		{
			AMFPacket amfPacket = packetHolder.getPacket();
			int type = amfPacket.getType();
			int size = amfPacket.getSize();
			byte[] srcBuffer = amfPacket.getData();
			
			long timecode;
			
			// get timecode
			timecode = amfPacket.getAbsTimecode();

			// each track has it's own timescale
			long videoTimecodeTS = timecode * videoTimescale / 1000;
			long audioTimecodeTS = timecode * audioTimescale / 1000;
			
			// track the AAC sample timing to detect non-monotonic audio
			if (type == 8 && FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket) && aacFrame != null)
			{
				// compute the next absolute time
				if (lastAacSampleRate != -1 && lastAacSampleRate == audioSampleRate)
				{
					long nextAacTimecode = lastAacTimecode + lastAacSampleCount;
					long nextAACAudioTimestamp = Math.round(nextAacTimecode * 1000.0 / lastAacSampleRate);
					int audioDriftMS = (int) Math.abs(nextAACAudioTimestamp - timecode);
					if (debugAudioTiming)
						System.out.println(Base64.lastIndexOf(58 - -38, "")+audioDriftMS+JSON.getChars("", 7 * 25)+nextAACAudioTimestamp+""+timecode+""+lastAacSampleRate);
					
					if (audioDriftMS <= 1)
					{
						// if we are close then using the ideal since it is monotonic
						videoTimecodeTS = Math.round((double)(nextAacTimecode * 90000L) / lastAacSampleRate);
						lastAacTimecode = nextAacTimecode;
					}
					else
					{
						// reset using the audio timecode
						lastAacTimecode = Math.round(audioTimecodeTS * audioSampleRate / 1000.0);
						if (debugAudioTiming)
							System.out.println(Base64.lastIndexOf(-11 - -36, "")+lastAacTimecode);
					}
				}
				else
				{
					// no aac sample yet so using actual
					lastAacSampleRate = audioSampleRate;
					lastAacTimecode = Math.round(audioTimecodeTS * audioSampleRate / 1000.0);
				}
				// The sample count comes from the parsed config frame, so the same count is
				// assumed for every AAC packet.
				lastAacSampleCount = aacFrame.getSampleCount();
			} 
			
			if (type == 9)
			{
				// Video config packets are not samples; the codec config reaches the init segment
				// through codecInfoVideo.
				if (FLVUtils.isVideoCodecConfig(amfPacket))
					continue;
				
				// Five bytes are the FLV video tag header: the frame type and codec byte, the
				// packet type and the three-byte composition time.
				int readPos = 5; // skip tagheader
				int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
				// Composition offset in ticks. Example: 66 ms becomes 5940 ticks.
				int videoTimecodeOffsetTS = videoTimecodeOffset * videoTimescale / 1000;
				int videoFrameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
				PacketFragmentList fragmentsSE = new PacketFragmentList();
			
				// Walks the sample as 4-byte length-prefixed NAL units and builds one subsample
				// entry for each. NAL types 1 and 5 get a clear head and an encrypted,
				// block-aligned tail; every other NAL stays clear. fragmentsSE receives clear
				// bytes from the source buffer and encrypted bytes from the encryptor's output, in
				// sample order.
				if (encryptor != null)
				{
					MPEGDashSampleAuxiliaryData auxiliaryData = new MPEGDashSampleAuxiliaryData();
					auxiliaryData.iv = encryptor.startEncryption();
					int lenSize = 4;
					while (readPos < size)
					{
						MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = auxiliaryData.new MPEGDashSubSample();
						
						// A length prefix cut off by the buffer end stops the walk.
						if (readPos + lenSize > size)
							break; // incomplete packet header
						
						// get the nal length
						int blockSize = BufferUtils.byteArrayToInt(srcBuffer, readPos, lenSize);
						int alignedBlockSize = encryptor.getBlockSize();

						// validate that the packet is a valid AVC nal 
	                    if (blockSize <= 0 || readPos + blockSize + lenSize > size)
	                    {
	                        subSample.clearDataSize = size - readPos;
	                        subSample.encryptedDataSize = 0;
	                        auxiliaryData.subSamples.add(subSample);
	                        break; // bad AVC nal
	                    }
	                    
	                    int nalt = srcBuffer[readPos + lenSize] & 0x1F;
	                    switch(nalt)
	                    {
		                    case 1: 
		                    case 5: 
		                    	// encrypted sample
								if (blockSize + lenSize <= 12 + alignedBlockSize)
								{
									// don't encrypt since block size is too small
			                        subSample.clearDataSize = lenSize + blockSize;
			                        subSample.encryptedDataSize = 0;
			                        fragmentsSE.addPacketFragment(new PacketFragment(srcBuffer, readPos, subSample.clearDataSize));
			                        readPos += subSample.clearDataSize;
								}
								else
								{
									// Encrypts the largest whole number of blocks that leaves at
									// least 12 clear bytes, which include the length prefix.
									// Example: a 100-byte NAL with a 16-byte block has 104 bytes
									// in total; (104 - 12) / 16 = 5 blocks, so 80 bytes are
									// encrypted and 24 stay clear.
									subSample.encryptedDataSize = ((blockSize + lenSize - 12) / alignedBlockSize) * alignedBlockSize; 
			                        subSample.clearDataSize = blockSize + lenSize - subSample.encryptedDataSize;
			                        fragmentsSE.addPacketFragment(new PacketFragment(srcBuffer, readPos, subSample.clearDataSize));
			                        readPos += subSample.clearDataSize;
			                        byte[] encBuffer = encryptor.encryptData(srcBuffer, readPos, subSample.encryptedDataSize);
			                        fragmentsSE.addPacketFragment(new PacketFragment(encBuffer, 0, subSample.encryptedDataSize));
			                        readPos += subSample.encryptedDataSize;
								}
	                            break;
	                        default: 
		                        // nal passthrough
		                        subSample.clearDataSize = lenSize + blockSize;
						        subSample.encryptedDataSize = 0;
		                        fragmentsSE.addPacketFragment(new PacketFragment(srcBuffer, readPos, subSample.clearDataSize));
		                        readPos += subSample.clearDataSize;
		                        break;
	                    }
	                    auxiliaryData.subSamples.add(subSample);
					}
					videoAuxiliaryData.add(auxiliaryData);
				}
				else
				{
					// Unencrypted samples are the whole payload after the tag header, as one
					// fragment.
					fragmentsSE.addPacketFragment(new PacketFragment(srcBuffer, readPos, size - readPos));
				}
				
				MP4MediaPacket frameRef = new MP4MediaPacket();
				frameRef.setType(9);
				frameRef.getFragmentList().addPacketFragments(fragmentsSE);
				frameRef.setTimecode(videoTimecodeTS);
				frameRef.setCTTS(videoTimecodeOffsetTS);
				frameRef.setFrameType(videoFrameType);
				
				// FLV frame type 1 marks a key frame; the count appears only in the log.
				if (videoFrameType == 1)
					videoKeyFrameCount++;

				videoFragment.frames.add(frameRef);
				// Counts the bytes actually placed in the sample, after the encryption split.
				videoFragment.size += fragmentsSE.size();
				
				// The first video sample fixes the fragment's start in ticks.
				if (videoFragment.startTime == -1)
				{
					videoFragment.startTime = videoTimecodeTS;
					if (verboseLogging != 0)
						if (debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(50 - 46, "") + getContextStr() + JSON.getChars("", 61 * 35) + recordingNumber + JSON.getChars("", 281 / 75) + timecode + JSON.getChars("", -3 - 30) + videoFragment.startTime);
				}

				if (videoLastTimecode >= 0)
				{
					if (videoTimecodeTS > videoTimeIncrement)
						videoTimeIncrement = videoTimecodeTS-videoLastTimecode;						
				}
				videoLastTimecode = videoTimecodeTS;				
				videoFrameCount++;
				
				// Payload bytes without the tag header; used for the one-time bitrate measurement.
				videoBytes += size - 5;
			}
			else if (type == 8 && !FLVUtils.isAudioCodecConfig(amfPacket))
			{
				// The AAC tag header has two bytes (format byte and packet type); codecs 2 and 1
				// have only the format byte.
				int readPos = 2; // skip tagheader
				if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
				{
					readPos = 1;
				}
				MP4MediaPacket frameRef = new MP4MediaPacket();
				frameRef.setType(8);
				frameRef.setTimecode(audioTimecodeTS);
				frameRef.setFrameType(0);
				// Audio is encrypted as one whole sample: its aux entry holds just the IV and no
				// subsamples, and the sample is the encryptor's output buffer.
				if (encryptor != null)
				{
					MPEGDashSampleAuxiliaryData auxiliaryData = new MPEGDashSampleAuxiliaryData();
					auxiliaryData.iv = encryptor.startEncryption();
					byte[] encBuffer = encryptor.encryptData(srcBuffer, readPos, size - readPos);
					if (encBuffer != null)
						audioAuxiliaryData.add(auxiliaryData);
					frameRef.getFragmentList().addPacketFragment(new PacketFragment(encBuffer, 0, encBuffer.length));
				}
				else
				{
					frameRef.getFragmentList().addPacketFragment(new PacketFragment(srcBuffer, readPos, size - readPos));
				}

				audioFragment.frames.add(frameRef);
				audioFragment.size += frameRef.getSize();
				if (audioFragment.startTime == -1)
				{
					audioFragment.startTime = audioTimecodeTS;
					if (verboseLogging != 0)
						if (debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 271 / 74) + getContextStr() + JSON.getChars("", 57 - 23) + recordingNumber + Base64.lastIndexOf(25 * 35, "") + timecode + Base64.lastIndexOf(828 / 149, "") + audioFragment.startTime);
				}

				// Keeps the last positive gap between audio samples so the final sample's duration
				// can be extended below. Example: samples at 0, 1024 and 2048 ticks give an
				// increment of 1024, an end of 3072 and a duration of 3072.
				if (audioLastTimecode >= 0)
				{
					if (audioTimecodeTS > audioLastTimecode)
						audioTimeIncrement = (audioTimecodeTS-audioLastTimecode);
				}
				audioLastTimecode = audioTimecodeTS;				
				audioFrameCount++;
				
				// Audio payload bytes without the tag header, for the bitrate measurement.
				audioBytes += size - readPos;
			}
		}
		
		// Preliminary track ids; each segment loop below renumbers tracks from 1 for its own file.
		int trackId = 1;
		
		// One writer context is shared by every box written for this chunk.
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		
		// A track is written only when its samples hold at least one byte.
		boolean writeVideoFragment = videoFragment.size > 0;
		boolean writeAudioFragment = audioFragment.size > 0;

		if (verboseLogging != 0 && debugLog)
		{
			// Drift is the gap between the two tracks' start times in seconds, rounded to
			// milliseconds. Example: video starting at 90000 ticks (1.0 s) and audio at 48000
			// samples of 48 kHz (1.0 s) give 0; a warning is logged above 1.021 s.
			double audioVideoDrift = Math.abs((double)videoFragment.startTime / videoTimescale - (double)audioFragment.startTime / audioTimescale);
			audioVideoDrift = Math.round(audioVideoDrift * 1000.0) / 1000.0; // round to millisecond precision
			if (audioVideoDrift > 1.021)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 39 - -22) + getContextStr() + Base64.lastIndexOf(553 / 90, "") + recordingNumber + JSON.getChars("", -3 - -25) + audioVideoDrift);
		}

		MP4FragmentWriterMedia videoMedia = null;

		if (writeVideoFragment)
		{
			// Once an increment has been seen, the video end is the chunk end converted to ticks.
			// Example: 10000 ms gives 900000 ticks. Otherwise the last sample's time is the end,
			// so a single-frame chunk has zero duration.
			if (videoTimeIncrement >= 0)
				videoLastTimecode = chunkEndTimecode * videoTimescale / chunkTimeUnit;
			videoFragment.duration = videoLastTimecode - videoFragment.startTime;
			if (verboseLogging != 0 && debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(9 + 96, "") + getContextStr() + Base64.lastIndexOf(9 * 3, "") + recordingNumber + JSON.getChars("", 47 * 37) + videoFragment.duration);
			
			videoMedia= new MP4FragmentWriterMedia();
			videoMedia.cencInfo = encInfo;
			videoMedia.sampleAuxData = videoAuxiliaryData;
			videoMedia.packets = videoFragment.frames;
			
			videoMedia.lastTimecode = videoLastTimecode;
			videoMedia.writeUUID = false;
			videoMedia.timescaleAdjust = 1;
			videoMedia.timescale = videoTimescale;
			videoMedia.sequenceNumber = (int)recordingNumber;
			videoMedia.playReadySampleData = null;

			videoMedia.startTimecode = videoFragment.startTime;
			videoMedia.duration = videoFragment.duration;
			
			videoMedia.trunFlags = 2821;

			videoMedia.trackId = trackId++;
			videoMedia.trackType = 9;
			// Falls back to 7 when no video codec config was found; audio falls back to 10 in the
			// same way.
			videoMedia.trackCodec = videoCodecId != -1 ? videoCodecId : 7;
			videoMedia.trackTimescale = videoTimescale;
			videoMedia.trackDuration = videoFragment.duration;
			// Width, height and codec bytes stay empty unless the codec config below parses.
			videoMedia.trackWidth = 0;
			videoMedia.trackHeight = 0;
			videoMedia.trackAVCCBytes = null;
			videoMedia.tfhdFlags = 58;
			if (encInfo != null && encInfo.isValid())
			{
				videoMedia.tfhdFlags |= 0x20000;
			}
			videoMedia.tfhdSampleDescriptionIndex = 1;
			videoMedia.tfhdDefaultSampleDuration = 0;
			videoMedia.tfhdDefaultSampleSize = 0;
			videoMedia.tfhdDefaultSampleFlags = 0;
			
			videoMedia.mediaSize = videoFragment.size;
			
			// Splits the stored config into parameter sets, rebuilds the avcC or hvcC record from
			// them and decodes that record for the display size. Any failing step leaves the
			// fields at their defaults set above.
			if (codecInfoVideo != null)
			{
				byte[] codecConfig = codecInfoVideo.getCodecConfig();
				if (codecConfig != null)
				{
					switch(videoCodecId)
					{
					    case 7:
					    {
							H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
							if (parts == null)
								break;
							
							RTPPacketCodecConfigInfo h264Info = new RTPPacketCodecConfigInfo();
							h264Info.sps = parts.sps;
							h264Info.ppss = new ArrayList<byte[]>();
							h264Info.ppss.addAll(parts.ppss);
							
							byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(h264Info, parts.profileLevel);
							if (avccBytes == null)
								break;

							videoMedia.trackAVCCBytes = avccBytes;
							
							H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(videoMedia.trackAVCCBytes);
							if (h264ConfigInfo == null)
								break;
							
							videoMedia.trackWidth = h264ConfigInfo.getDisplayWidth();
							videoMedia.trackHeight = h264ConfigInfo.getDisplayHeight();
					    }
					    break;
					    
					    case 12:
					    {
							H265CodecConfigParts parts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
							if (parts == null)
								break;
							
							RTPPacketCodecConfigInfo h265Info = new RTPPacketCodecConfigInfo();
							h265Info.vps = parts.vps;
							h265Info.sps = parts.sps;
							h265Info.ppss = new ArrayList<byte[]>();
							h265Info.ppss.addAll(parts.ppss);
							
							byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(h265Info);
							if (hvccBytes == null)
								break;

							videoMedia.trackHVCCBytes = hvccBytes;
							
							H265CodecConfigInfo h265ConfigInfo = H265Utils.decodeHVCC(videoMedia.trackHVCCBytes);
							if (h265ConfigInfo == null)
								break;
	
							videoMedia.trackWidth = h265ConfigInfo.getDisplayWidth();
							videoMedia.trackHeight = h265ConfigInfo.getDisplayHeight();
					    }
					    break;
					}
				}
			}
		}

		MP4FragmentWriterMedia audioMedia = null;

		if (writeAudioFragment)
		{			
			// The audio end is the last sample time plus one sample interval when an interval is
			// known.
			if (audioTimeIncrement >= 0)
				audioLastTimecode += audioTimeIncrement;
			audioFragment.duration = audioLastTimecode - audioFragment.startTime;
			if (verboseLogging != 0 && debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 27 * 11) + getContextStr() + Base64.lastIndexOf(5 * 45, "") + recordingNumber + Base64.lastIndexOf(21 + 2, "") + audioFragment.duration);
			
			audioMedia = new MP4FragmentWriterMedia();
			audioMedia.cencInfo = encInfo;
			audioMedia.sampleAuxData = audioAuxiliaryData;
			audioMedia.packets = audioFragment.frames;
			
			audioMedia.lastTimecode = audioLastTimecode;
			audioMedia.writeUUID = false;
			audioMedia.timescaleAdjust = 1;
			audioMedia.timescale = audioTimescale;
			audioMedia.sequenceNumber = (int)recordingNumber;
			audioMedia.playReadySampleData = null;

			audioMedia.startTimecode = audioFragment.startTime;
			audioMedia.duration = audioFragment.duration;
			
			audioMedia.trunFlags = 769;

			audioMedia.trackId = trackId++;
			audioMedia.trackType = 8;
			audioMedia.trackCodec = audioCodecId != -1 ? audioCodecId : 10;
			audioMedia.trackTimescale = audioTimescale;
			audioMedia.trackAudioSampleRate = audioSampleRate;
			audioMedia.trackDuration = audioFragment.duration;
			audioMedia.trackWidth = 0;
			audioMedia.trackHeight = 0;
			audioMedia.trackAVCCBytes = null;
			audioMedia.tfhdFlags = 58;
			if (encInfo != null && encInfo.isValid())
			{
				audioMedia.tfhdFlags |= 0x20000;
			}
			audioMedia.tfhdSampleDescriptionIndex = 1;
			audioMedia.tfhdDefaultSampleDuration = 0;
			audioMedia.tfhdDefaultSampleSize = 0;
			audioMedia.tfhdDefaultSampleFlags = 0;
			
			audioMedia.mediaSize = audioFragment.size;
			
			if (codecInfoAudio != null)
			{
				// Channel count and the raw codec config feed the audio sample entry of the init
				// segment.
				audioMedia.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
				
				byte[] codecConfig = codecInfoAudio.getCodecConfig();
				if (codecConfig != null)
					audioMedia.trackAudioCodecConfigBytes = codecConfig;
			}
		}
		
		if (writeAudioFragment)
		{
			// Brands used by the media segments' styp boxes; they are replaced before the init
			// segments are written.
			audioMedia.majorBrand = JSON.getChars("", 21 * 7);
			
			int size = 2;
			audioMedia.compatibleBrands = new String[size];
			audioMedia.compatibleBrands[0] = JSON.getChars("", -29 - -14);
			audioMedia.compatibleBrands[1] = JSON.getChars("", 262 / 46);
		}

		if (writeVideoFragment)
		{
			videoMedia.majorBrand = JSON.getChars("", 7 * 61);
			
			int size = 2;
			videoMedia.compatibleBrands = new String[size];
			videoMedia.compatibleBrands[0] = Base64.lastIndexOf(25 * 59, "");
			videoMedia.compatibleBrands[1] = Base64.lastIndexOf(51 * 7, "");
		}

		/*
		 * Media files
		 */
		for (int i=0; i<3; i++)
		{
			MP4FragmentWriterMedia trackFileMedia = null;
			
			PacketFragmentList mediaFragmentList = null;
			
			int size = -1;
			
			List<MP4FragmentWriterMedia> medias = null;
			
			MP4FragmentWriterMedia vMedia = null;
			MP4FragmentWriterMedia aMedia = null;
			
			int tId = 1;
			
			// Iteration 0 builds the muxed segment, 1 the audio-only one and 2 the video-only one;
			// a variant without its track is skipped. In the muxed file video is track 1 and audio
			// track 2, or audio is track 1 when there is no video.
			switch(i)
			{
				case 0:
					if (!writeVideoFragment && !writeAudioFragment)
						continue;
					
					medias = new ArrayList<MP4FragmentWriterMedia>();
					if (writeVideoFragment)
					{
						vMedia = videoMedia;
						videoMedia.trackId = tId++;
						medias.add(videoMedia);
					}

					if (writeAudioFragment)
					{
						aMedia = audioMedia;
						audioMedia.trackId = tId++;
						medias.add(audioMedia);
					}
					
					mediaFragmentList = fullFragmentList;
					break;

				case 1:
					if (!writeAudioFragment)
						continue;

					aMedia = audioMedia;
					audioMedia.trackId = tId++;
					
					medias = new ArrayList<MP4FragmentWriterMedia>();
					medias.add(audioMedia);

					mediaFragmentList = audioFragmentList;
					break;

				case 2:
					if (!writeVideoFragment)
						continue;

					vMedia = videoMedia;
					videoMedia.trackId = tId++;

					medias = new ArrayList<MP4FragmentWriterMedia>();
					medias.add(videoMedia);
					
					mediaFragmentList = videoFragmentList;
					break;
			}

			// Video is preferred as the track that supplies the fragment sequence number and DRM
			// info.
			if (vMedia != null)
				trackFileMedia = vMedia;
			else if (aMedia != null)
				trackFileMedia = aMedia;
			
			int outPos = 0;
			
			// The buffer covers the styp/sidx header and the moof; samples are not copied into it
			// but appended afterwards as separate fragments.
			int sizeWithoutBrands = MP4FragmentWriter.getDashFragmentFileHeaderSize(aMedia, vMedia);
			int sizeWithBrands = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(aMedia, vMedia);

			byte[] writeData = new byte[sizeWithoutBrands + sizeWithBrands];

			outPos = MP4FragmentWriter.writeAtomSTYP(writeData, outPos, ctx, aMedia, vMedia);

			// sidx receives the second size so its reference can span the fragment.
			outPos = MP4FragmentWriter.writeAtomSIDX(writeData, outPos, ctx, aMedia, vMedia, sizeWithBrands);
			
			// write the moof and mfhd
			int moofPos = outPos;
			outPos = MP4FragmentWriter.writeStartMOOF(writeData, outPos, ctx);

			outPos = MP4FragmentWriter.writeAtomMFHD(writeData, outPos, ctx, trackFileMedia);
			
			if (trackFileMedia.cencInfo != null && trackFileMedia.cencInfo.isValid())
			{
				Iterator<CencDRMInfo> it = trackFileMedia.cencInfo.getDRMs().values().iterator();
				CencDRMInfo drmInfo = null;
				while(it.hasNext())
				{
					drmInfo = it.next();
					outPos = MP4FragmentWriter.writeAtomPSSH(writeData, outPos, ctx, trackFileMedia.cencInfo, drmInfo);
				}
			}
			
			// Sample data offsets start after the header and moof and advance by each track's
			// media size, so in the muxed file audio data follows video data, matching the append
			// order below.
			long fileOffset = sizeWithBrands;
			for (MP4FragmentWriterMedia media : medias)
			{
				// write the traf
				outPos = MP4FragmentWriter.writeStartTRAF(writeData, outPos, ctx);

				outPos = MP4FragmentWriter.writeAtomTFHD(writeData, outPos, ctx, media);

				outPos = MP4FragmentWriter.writeAtomTFDT(writeData, outPos, ctx, media);

				outPos = MP4FragmentWriter.writeAtomTRUNDASH(writeData, outPos, ctx, media, fileOffset);

				if (media.writeUUID)
					outPos = MP4FragmentWriter.writeAtomUUID(writeData, outPos, ctx, media);
				
				// Encryption boxes depend only on encInfo being non-null. The saio offset passed
				// is the position just after saio, where senc starts. Rotating keys add
				// sample-group boxes.
				if (encInfo != null)
				{
					outPos = MP4FragmentWriter.writeAtomSAIZ(writeData, outPos, ctx, media);
					outPos = MP4FragmentWriter.writeAtomSAIO(writeData, outPos, ctx, media, moofPos, (outPos + MP4FragmentWriter.getSAIOSize(media)));
					outPos = MP4FragmentWriter.writeAtomSENC(writeData, outPos, ctx, media);
					if (encInfo.getIsRotatingKeys())
					{
						outPos = MP4FragmentWriter.writeAtomSBGP(writeData, outPos, ctx, media);		
						outPos = MP4FragmentWriter.writeAtomSGPD(writeData, outPos, ctx, media);	 
					}
				}
				
				outPos = MP4FragmentWriter.writeStopTRAF(writeData, outPos, ctx);
				 
				fileOffset += media.mediaSize;
			}
			
			outPos = MP4FragmentWriter.writeStopMOOF(writeData, outPos, ctx);
			
			// write the mdat.  the packets are straight samples
			outPos = MP4FragmentWriter.writeStartMDAT(writeData, outPos, ctx);

			// add moof fragment
			mediaFragmentList.addPacketFragment(new PacketFragment(writeData, 0, writeData.length));
			
			IPacketFragment fragment = null;
			
			for (MP4FragmentWriterMedia media : medias)
			{
				size = media.packets.size();
				for (int idx=0;idx<size;idx++)
				{
					IMP4MediaPacket packet = (IMP4MediaPacket) media.packets.get(idx);
					
					ListIterator<IPacketFragment> it = packet.getFragmentList().getFragments().listIterator();
					while (it.hasNext())
					{
						fragment = it.next();
						mediaFragmentList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
	
						// outPos keeps counting appended sample bytes, so writeStopMDAT receives
						// the position where the mdat data ends.
						outPos += fragment.getLen();
					}
				}
			}
			
			MP4FragmentWriter.writeStopMDAT(writeData, outPos, ctx);
		}
		
		// Brands for the init segments' ftyp; entry 1 is set again for each init variant in the
		// loop below.
		if (writeAudioFragment)
		{
			audioMedia.majorBrand = JSON.getChars("", -21 - 5);
			audioMedia.compatibleBrands = new String[4];
			audioMedia.compatibleBrands = new String[4];
			audioMedia.compatibleBrands[0] = (encInfo != null && encInfo.isValid()) ? JSON.getChars("", -12 - 27) : JSON.getChars("", 125 - 7);
			if (audioCodecId == 10)
				audioMedia.compatibleBrands[1] = Base64.lastIndexOf(-38 + 64, "");
			else if (audioCodecId == 1)
				audioMedia.compatibleBrands[1] = Base64.lastIndexOf(55 + 55, "");
			audioMedia.compatibleBrands[2] = JSON.getChars("", 47 * 43);
			audioMedia.compatibleBrands[3] = Base64.lastIndexOf(400 / 116, "");
			audioMedia.componentName = Base64.lastIndexOf(11 * 29, "");
		}

		if (writeVideoFragment)
		{
			videoMedia.majorBrand = Base64.lastIndexOf(499 / 135, "");
			videoMedia.compatibleBrands = new String[4];
			videoMedia.compatibleBrands[0] = (encInfo != null && encInfo.isValid()) ? Base64.lastIndexOf(45 * 7, "") : JSON.getChars("", 122 + 32);
			videoMedia.compatibleBrands[1] = JSON.getChars("", 27 * 47);
			videoMedia.compatibleBrands[2] = Base64.lastIndexOf(32 - -62, "");
			videoMedia.compatibleBrands[3] = JSON.getChars("", 907 / 135);
			videoMedia.componentName = Base64.lastIndexOf(25 * 47, "");
		}
		
		/*
		 * Init files
		 */
		long chunkDuration = 0L;
		for (int i=0; i<3; i++)
		{
			List<MP4FragmentWriterMedia> medias = null;
			
			MP4FragmentWriterMedia vMedia = null;
			MP4FragmentWriterMedia aMedia = null;
			MP4FragmentWriterMedia trackFileMedia = null;

			
			PacketFragmentList mediaFragmentList = null;
			
			int size = 0;
			
			String initType = "";
			
			int tId = 1;

			// Never set to true here, so init sizes are computed without rotating-key boxes.
			boolean rotateKeys = false;
			
			switch(i)
			{
				case 0:
					if (!writeVideoFragment && !writeAudioFragment)
						continue;
					
					medias = new ArrayList<MP4FragmentWriterMedia>();
					if (writeVideoFragment)
					{
						videoMedia.trackId = tId++;
						// The media objects are shared across variants, so each variant overwrites
						// this brand slot and the last written value remains.
						videoMedia.compatibleBrands[1] = JSON.getChars("", 264 / 52);
						vMedia = videoMedia;
						medias.add(videoMedia);
					}

					if (writeAudioFragment)
					{
						audioMedia.trackId = tId++;
						audioMedia.compatibleBrands[1] = Base64.lastIndexOf(41 * 17, "");
						aMedia = audioMedia;	
						medias.add(audioMedia);
					}
					
					mediaFragmentList = fullFragmentListInit;
					// The init buffer is exactly the size the writer reports; the boxes below must
					// match it.
					size = MP4FragmentWriter.getDashInitFileSize(audioMedia, videoMedia, rotateKeys);
					initType = Base64.lastIndexOf(59 * 31, "");
					break;

				case 1:
					if (!writeAudioFragment)
						continue;

					audioMedia.compatibleBrands[1] = JSON.getChars("", 32 + 42);

					aMedia = audioMedia;	
					audioMedia.trackId = tId++;
					
					medias = new ArrayList<MP4FragmentWriterMedia>();
					medias.add(audioMedia);

					mediaFragmentList = audioFragmentListInit;
					size = MP4FragmentWriter.getDashInitFileSize(audioMedia, null, rotateKeys);
					initType = JSON.getChars("", -10 + 59);
					break;

				case 2:
					if (!writeVideoFragment)
						continue;

					videoMedia.compatibleBrands[1] = Base64.lastIndexOf(17 + 115, "");
					vMedia = videoMedia;
					videoMedia.trackId = tId++;

					medias = new ArrayList<MP4FragmentWriterMedia>();
					medias.add(videoMedia);
					
					size = MP4FragmentWriter.getDashInitFileSize(null, videoMedia, rotateKeys);
					mediaFragmentList = videoFragmentListInit;
					initType = Base64.lastIndexOf(34 - 47, "");
					break;
			}
	
			byte[] writeData = new byte[size];

			int outPos = 0;
			
			if (vMedia != null)
				trackFileMedia = vMedia;
			else if (aMedia != null)
				trackFileMedia = aMedia;
				
			outPos = MP4FragmentWriter.writeAtomFTYP(writeData, outPos, ctx, trackFileMedia);
			
			// write the moov and mvhd
			outPos = MP4FragmentWriter.writeStartMOOV(writeData, outPos, ctx);

			// tId has already moved past the assigned tracks, so mvhd gets the next free track id;
			// for a muxed audio+video file that is 3.
			outPos = MP4FragmentWriter.writeAtomMVHD(writeData, outPos, ctx, trackFileMedia, tId);
			
			// drm pssh
			if (trackFileMedia.cencInfo != null)
			{
				Iterator<CencDRMInfo> it = trackFileMedia.cencInfo.getDRMs().values().iterator();
				CencDRMInfo drmInfo = null;
				while(it.hasNext())
				{
					drmInfo = it.next();
					outPos = MP4FragmentWriter.writeAtomPSSH(writeData, outPos, ctx, trackFileMedia.cencInfo, drmInfo);		
				}					
			}
			
			outPos = MP4FragmentWriter.writeAtomIODS(writeData, outPos, ctx, aMedia, vMedia);
			
			// mvex
			outPos = MP4FragmentWriter.writeStartMVEX(writeData, outPos, ctx);
			
			// Each track needs a trex in mvex and a trak with empty sample tables, because the
			// samples live in the fragments.
			for (MP4FragmentWriterMedia media : medias)
				outPos = MP4FragmentWriter.writeAtomTREX(writeData, outPos, ctx, media);

			outPos = MP4FragmentWriter.writeStopMVEX(writeData, outPos, ctx);
			
			// trak
			for (MP4FragmentWriterMedia media : medias)
			{
				outPos = MP4FragmentWriter.writeStartTRAK(writeData, outPos, ctx);
				outPos = MP4FragmentWriter.writeAtomTKHD(writeData, outPos, ctx, media);
				outPos = MP4FragmentWriter.writeStartMDIA(writeData, outPos, ctx);
				outPos = MP4FragmentWriter.writeAtomMDHD(writeData, outPos, ctx, media);
				outPos = MP4FragmentWriter.writeAtomHDLR(writeData, outPos, ctx, media);
				outPos = MP4FragmentWriter.writeStartMINF(writeData, outPos, ctx);
				outPos = MP4FragmentWriter.writeAtomVMHDSMHD(writeData, outPos, ctx, media);

				outPos = MP4FragmentWriter.writeStartDINF(writeData, outPos, ctx);
				outPos = MP4FragmentWriter.writeAtomDREF(writeData, outPos, ctx, media);
				outPos = MP4FragmentWriter.writeStopDINF(writeData, outPos, ctx);

				outPos = MP4FragmentWriter.writeStartSTBL(writeData, outPos, ctx);
				outPos = MP4FragmentWriter.writeAtomSTSD(writeData, outPos, ctx, media);
				outPos = MP4FragmentWriter.writeAtomSTTSEmpty(writeData, outPos, ctx, media);
				outPos = MP4FragmentWriter.writeAtomSTSCEmpty(writeData, outPos, ctx, media);
				outPos = MP4FragmentWriter.writeAtomSTSZEmpty(writeData, outPos, ctx, media);
				outPos = MP4FragmentWriter.writeAtomSTCOEmpty(writeData, outPos, ctx, media);
				
				outPos = MP4FragmentWriter.writeStopSTBL(writeData, outPos, ctx);

				outPos = MP4FragmentWriter.writeStopMINF(writeData, outPos, ctx);
				outPos = MP4FragmentWriter.writeStopMDIA(writeData, outPos, ctx);
				outPos = MP4FragmentWriter.writeStopTRAK(writeData, outPos, ctx);
			}
			
			outPos = MP4FragmentWriter.writeStopMOOV(writeData, outPos, ctx);
			
			// add data fragment
			mediaFragmentList.addPacketFragment(new PacketFragment(writeData, 0, writeData.length));

			// duration in milliseconds, taken from the video track if there is one
			long duration = writeVideoFragment ? videoFragment.duration : audioFragment.duration;
			if (duration > 0)
				duration = duration*1000L/(writeVideoFragment ? videoMedia.trackTimescale : audioMedia.trackTimescale);
			
			if (i == 0)
				chunkDuration = duration;
			
			if (verboseLogging != 0)
			{
				String frameInfo = JSON.getChars("", 733 / 127);
				// The logged frame counts depend on which init variant was just written.
				if (Base64.lastIndexOf(-49 - -23, "").equals(initType))
				{
					frameInfo = Base64.lastIndexOf(11 * 43, "") + audioFrameCount + "" + videoFrameCount + "" + videoKeyFrameCount; 
				}
				else if (JSON.getChars("", 3 * 61).equals(initType))
				{
					frameInfo = JSON.getChars("", 67 + 11) + audioFrameCount; 
				}
				else if (JSON.getChars("", -12 - 41).equals(initType))
				{
					frameInfo = Base64.lastIndexOf(-63 - 31, "") + videoFrameCount + "" + videoKeyFrameCount;
				} 
				
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(15 * 39, "") + getContextStr() + JSON.getChars("", 22 + 38) + recordingNumber + JSON.getChars("", 123 - 29) + initType + frameInfo + JSON.getChars("", 3 * 13) + duration);
			}
		}
		
		// The muxed chunk takes the video track's timing when video exists, otherwise the audio
		// track's.
		MP4FragmentWriterMedia tfMedia = writeVideoFragment ? videoMedia : audioMedia;
		muxedDashFileChunk.setTimescale(tfMedia.timescale);
		muxedDashFileChunk.setTimecode(tfMedia.startTimecode);
		muxedDashFileChunk.setDuration(tfMedia.duration);
		
		if (writeVideoFragment)
		{
			videoDashFileChunk.setTimescale(videoMedia.timescale);
			videoDashFileChunk.setTimecode(videoMedia.startTimecode);
			videoDashFileChunk.setDuration(videoMedia.duration);
		}

		if (writeAudioFragment)
		{
			audioDashFileChunk.setTimescale(audioMedia.timescale);
			// The audio chunk's start and duration come from that same track, rescaled to the
			// audio timescale, so audio and video chunks share boundaries. Example: start 900000
			// at 90000 ticks per second becomes 480000 at 48 kHz.
			audioDashFileChunk.setTimecode(tfMedia.startTimecode * audioTimescale / tfMedia.timescale);
			audioDashFileChunk.setDuration(tfMedia.duration * audioTimescale / tfMedia.timescale);
		}

		synchronized(lock)
		{
			// Bitrates and frame rate are measured once, from the first chunk with a positive
			// duration. Example: 250000 video bytes over 10000 ms give 200000 bit/s, and 300
			// frames over the same chunk give 30 fps.
			if (chunkDuration > 0)
			{
				if (writeAudioFragment && bitrateAudio < 0 && audioFrameCount > 0)
					bitrateAudio = (int)(audioBytes * 8L * 1000L / chunkDuration);
				
				if (writeVideoFragment)
				{
					if (videoFrameCount > 0)
					{
						long bitrate = (int)(videoBytes * 8L * 1000L / chunkDuration);
						if (bitrateVideo < 0)
							bitrateVideo = bitrate;
					}
					if (frameRate < 0.0)
					{
						frameRate = videoFrameCount / (chunkDuration / 1000.0); 
					}
				} 
			}

			// Each new chunk goes into slot 0, the init chunks are replaced by this chunk's, and
			// trim keeps at most maxChunkCount chunks.
			MPEGDashChunkSet chunkSet = chunkSets[0];
			
			if (writeAudioFragment)
			{
				chunkSet.putAudioChunk(listKey, audioDashFileChunk);
				chunkSet.audioInit = audioFileInit;
			}
			
			if (writeVideoFragment)
			{
				chunkSet.putVideoChunk(listKey, videoDashFileChunk);
				chunkSet.videoInit = videoFileInit;
			}

			chunkSet.trim(maxChunkCount);
		}
	}

	
	/**
	 * Callers pass trackId 0 for muxed, 1 for video and 2 for audio. Index 0 maps muxed to slot 1
	 * and both single tracks to slot 0; index 1 maps to slot 2 and 2 to slot 3; any other index
	 * gives -1.
	 */
	private final int getChunkSetIndex(int bitrateIndex, int trackId)
	{
		switch(bitrateIndex)
		{
			case 0:
				if (trackId == 0)
					return 1;
				return 0;
			case 1:
				return 2;
			case 2:
				return 3;
		}
		return -1;
	}

	// get audio file chunk
	public MPEGDashDashChunk getAudioChunkByTime(int bitrateIndex, long chunkTime)
	{
		// Missing slots give null with a warning instead of an exception; every lookup below
		// handles them the same way.
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 435 / 130) + getContextStr() + JSON.getChars("", 69 - 46) + chunkTime + Base64.lastIndexOf(439 / 92, ""));
				return null;
			}
			return chunkSets[chunkSetIndex].getAudioChunkByTime(chunkTime);
		}
	}
	
	// get video file chunk
	public MPEGDashDashChunk getVideoChunkByTime(int bitrateIndex, long chunkTime)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 154 / 36) + getContextStr() + Base64.lastIndexOf(7 * 43, "") + chunkTime + JSON.getChars("", 15 * 61));
				return null;
			}
			return chunkSets[chunkSetIndex].getVideoChunkByTime(chunkTime);
		}
	}
	
	// get muxedfile chunk
	public MPEGDashDashChunk getMediaChunkByTime(int bitrateIndex, long chunkTime)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 110 - 69) + getContextStr() + Base64.lastIndexOf(9 + 115, "") + chunkTime + JSON.getChars("", 476 / 111));
				return null;
			}
			return chunkSets[chunkSetIndex].getMediaChunkByTime(chunkTime);
		}
	}
	
	
	// get audio file chunk
	public MPEGDashDashChunk getAudioChunk(int bitrateIndex, long chunkIndex)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(114 - 67, "") + getContextStr() + JSON.getChars("", 109 + 126) + chunkIndex + Base64.lastIndexOf(85 - 16, ""));
				return null;
			}
			return chunkSets[chunkSetIndex].getAudioChunk(chunkIndex);
		}
	}
	
	// get video file chunk
	public MPEGDashDashChunk getVideoChunk(int bitrateIndex, long chunkIndex)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 490 / 145) + getContextStr() + JSON.getChars("", 47 * 29) + chunkIndex + Base64.lastIndexOf(74 + 71, ""));
				return null;
			}
			return chunkSets[chunkSetIndex].getVideoChunk(chunkIndex);
		}
	}
	
	// get muxedfile chunk
	public MPEGDashDashChunk getMediaChunk(int bitrateIndex, long chunkIndex)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 391 / 63) + getContextStr() + Base64.lastIndexOf(12 + 61, "") + chunkIndex + JSON.getChars("", 43 * 39));
				return null;
			}
			return chunkSets[chunkSetIndex].getMediaChunk(chunkIndex);
		}
	}
	
	// get audio file chunk init
	public MPEGDashDashChunk getAudioInit(int bitrateIndex)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(51 - -8, "") + getContextStr() + JSON.getChars("", 7 + 40));
				return null;
			}
			return chunkSets[chunkSetIndex].getAudioInit();
		}
	}
	
	// get video file chunk init
	public MPEGDashDashChunk getVideoInit(int bitrateIndex)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 1);
			if (chunkSetIndex < 0 ||chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(77 - 19, "") + getContextStr() + Base64.lastIndexOf(101 - 48, ""));
				return null;
			}
			return chunkSets[chunkSetIndex].getVideoInit();
		}
	}
	
	// get muxed file chunk init
	public MPEGDashDashChunk getMediaInit(int bitrateIndex)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 867 / 254) + getContextStr() + JSON.getChars("", 773 / 111));
				return null;
			}
			return chunkSets[chunkSetIndex].getMediaInit();
		}
	}
	
	/**
	 * Mime-type lookups return null quietly for a missing slot.
	 */
	public String getVideoMimeType(int bitrateIndex)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
				return null;
			return chunkSets[chunkSetIndex].getVideoMimeType();
		}
	}
	
	public String getAudioMimeType(int bitrateIndex)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
				return null;
			return chunkSets[chunkSetIndex].getAudioMimeType();
		}
	}

	public String getMediaMimeType(int bitrateIndex)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(bitrateIndex, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
				return null;
			return chunkSets[chunkSetIndex].getMediaMimeType();
		}
	}
	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public long getChunkId()
	{
		return chunkId;
	}
	
	public long getVideoChunkIdFirst(int bitrateIndex)
	{
		long result = -1;
		synchronized(lock)
		{
			// Indexes chunkSets directly, without getChunkSetIndex, so bitrateIndex must name a
			// slot that holds a chunk set; the other id and count getters below follow the same
			// rule.
			result = chunkSets[bitrateIndex].getVideoChunkIDFirst();
		}
		return result;
	}

	public long getAudioChunkIdFirst(int bitrateIndex)
	{
		long result = -1;
		synchronized(lock)
		{
			result = chunkSets[bitrateIndex].getAudioChunkIDFirst();
		}
		return result;
	}

	public long getVideoChunkIdLast(int bitrateIndex)
	{
		long result = -1;
		synchronized(lock)
		{
			result = chunkSets[bitrateIndex].getVideoChunkIDLast();
		}
		return result;
	}

	public long getAudioChunkIdLast(int bitrateIndex)
	{
		long result = -1;
		synchronized(lock)
		{
			result = chunkSets[bitrateIndex].getAudioChunkIDLast();
		}
		return result;
	}
	
	public int getChunkCount(int bitrateIndex)
	{
		int result = 0;
		synchronized(lock)
		{
			result = chunkSets[bitrateIndex].getChunkCount();
		}
		return result;
	}

	public int getChunkCountMedia(int bitrateIndex)
	{
		int result = 0;
		synchronized(lock)
		{
			result = chunkSets[bitrateIndex].getChunkCountMedia();
		}
		return result;
	}

	public int getChunkCountVideo(int bitrateIndex)
	{
		int result = 0;
		synchronized(lock)
		{
			result = chunkSets[bitrateIndex].getChunkCountVideo();
		}
		return result;
	}

	public int getChunkCountAudio(int bitrateIndex)
	{
		int result = 0;
		synchronized(lock)
		{
			result = chunkSets[bitrateIndex].getChunkCountAudio();
		}
		return result;
	}
	
	/**
	 * bitrateIndex is not used; the single measured frame rate is returned, or -1 before any
	 * measurement.
	 */
	public double getFrameRate(int bitrateIndex)
	{
		double result = 0.0;
		synchronized(lock)
		{
			result = frameRate;
		}
		return result;
	}
	
	/**
	 * Fills a live index item from the chunk set in the given slot. When video chunks exist,
	 * entries come from video chunks only; audio chunks are listed only when there is no video.
	 * The listing is limited to the newest playlistChunkCount chunks. Bitrates already set on the
	 * item are kept.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem, int bitrateIndex)
	{
		IHTTPStreamerMPEGDashIndexItem mpegdashIndexItem = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		MediaCodecInfoAudio codecInfoAudio = null;
		MPEGDashChunkSet chunkSet = null;
		String mimeType = null;
		
		long videoFirstChunkId = -1;
		long audioFirstChunkId = -1;
		long lastChunkId = -1;
		
		int timescale = 1000;
		
		synchronized(lock)
		{
			chunkSet = chunkSets[bitrateIndex];
			codecInfoVideo = this.codecInfoVideo;
			videoFirstChunkId = chunkSet.getVideoChunkIDFirst();
			// A track counts as available only with both codec info and at least one stored chunk.
			boolean isVideoAvail = codecInfoVideo != null && videoFirstChunkId != -1;

			codecInfoAudio = this.codecInfoAudio;
			audioFirstChunkId = chunkSet.getAudioChunkIDFirst();
			boolean isAudioAvail = codecInfoAudio != null && audioFirstChunkId != -1;
			
			if (isVideoAvail)
			{
				// video
				long bitrate = this.bitrateVideo;
				if (indexItem.getBitrateVideo() <= 0)
					indexItem.setBitrateVideo(bitrate >= 0 ? bitrate : 0);
				indexItem.setFrameRate(this.frameRate);
				
				MediaCodecInfoVideo indexCodecInfo = indexItem.getCodecInfoVideo();
				// Copies this handler's codec info into the item's own object, which then supplies
				// the display size.
				indexCodecInfo.deepCopy(codecInfoVideo);
				lastChunkId = chunkSet.getVideoChunkIDLast();
				// Limits the window to the newest chunks. Example: chunks 3 to 12 with a count of
				// 5 list 8 to 12.
				if (lastChunkId - videoFirstChunkId + 1 > playlistChunkCount)
					videoFirstChunkId = lastChunkId - playlistChunkCount + 1;
				MPEGDashDashChunk chunk = chunkSet.getVideoChunk(videoFirstChunkId);
	
				timescale = chunk.getTimescale();
				indexItem.setTimescaleVideo(timescale);
				// Item duration is the first listed chunk's duration in milliseconds.
				indexItem.setDuration((chunk.getDuration()*1000L)/timescale);
				indexItem.setHeight(indexCodecInfo.getDisplayHeight());
				indexItem.setWidth(indexCodecInfo.getDisplayWidth());
				mimeType = Base64.lastIndexOf(71 - 48, "");
				
				// video chunks
				for(long i = videoFirstChunkId; i <= lastChunkId; i++)
				{
					mpegdashIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
					mpegdashIndexItem.setIndex((int)i);
					MPEGDashDashChunk muxedChunk = chunkSet.getVideoChunk(i);
					// Chunk times are converted to milliseconds. Example: timecode 900000 and
					// duration 180000 at 90000 per second give a start of 10000 and a stop of
					// 12000.
					long startTimecode = (muxedChunk.getTimecode()*1000L)/muxedChunk.getTimescale();
					long stopTimecode = (muxedChunk.getDuration()*1000L)/muxedChunk.getTimescale();
					mpegdashIndexItem.setStartTimecode(startTimecode);
					mpegdashIndexItem.setStopTimecode(startTimecode+stopTimecode);
					mpegdashIndexItem.setCreationDate(muxedChunk.getCreationDate());
					indexItem.addIndexItem(mpegdashIndexItem);
					if (debugIndexLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(56 - -31, "") + getContextStr() + JSON.getChars("", 64 + 63) + i + JSON.getChars("", 45 * 49) + startTimecode + "" + stopTimecode + "" + (startTimecode + stopTimecode));
				}
			}
			
			// audio
			if (isAudioAvail)
			{
				long bitrate = bitrateAudio;
				if (indexItem.getBitrateAudio() <= 0)
					indexItem.setBitrateAudio(bitrate >= 0 ? bitrate : 0);
				if (indexItem.getAudioLang() == null)
					indexItem.setAudioLang(Base64.lastIndexOf(51 * 7, ""));
				
				MediaCodecInfoAudio indexCodecInfo = indexItem.getCodecInfoAudio();
				indexCodecInfo.deepCopy(codecInfoAudio);
				lastChunkId = chunkSet.getAudioChunkIDLast();
				if (lastChunkId - audioFirstChunkId + 1 > playlistChunkCount)
					audioFirstChunkId = lastChunkId - playlistChunkCount + 1;
				chunkSet.getAudioChunk(audioFirstChunkId);
				
				indexItem.setSampleRate(indexCodecInfo.getAudioSampleFrequency());
				indexItem.setTimescaleAudio(chunkSet.getAudioChunk(audioFirstChunkId).getTimescale());

				// mime type from the audio codec if there is no video
				if (mimeType == null)
				{
					// Without video, the mime type depends on whether the audio codec id is 2.
					mimeType = indexCodecInfo.getCodecId() == 2 ? Base64.lastIndexOf(1336 / 250, "") : Base64.lastIndexOf(548 / 109, "");
				}
				
				// audio chunks only if no video
				if (!isVideoAvail)
				{
					for(long i = audioFirstChunkId; i <= lastChunkId; i++)
					{
						mpegdashIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
						mpegdashIndexItem.setIndex((int)i);
						MPEGDashDashChunk muxedChunk = chunkSet.getAudioChunk(i);
						long startTimecode = (muxedChunk.getTimecode()*1000L)/muxedChunk.getTimescale();
						long stopTimecode = (muxedChunk.getDuration()*1000L)/muxedChunk.getTimescale();
						mpegdashIndexItem.setStartTimecode(startTimecode);
						mpegdashIndexItem.setStopTimecode(startTimecode+stopTimecode);
						mpegdashIndexItem.setCreationDate(muxedChunk.getCreationDate());
						indexItem.addIndexItem(mpegdashIndexItem);
						if (debugIndexLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 553 / 129) + getContextStr() + Base64.lastIndexOf(521 / 99, "") + i + Base64.lastIndexOf(63 * 23, "") + startTimecode + "" + stopTimecode + "" + (startTimecode + stopTimecode));
					}
				}
			}

			// Overall bitrate is the sum of whatever audio and video bitrates the item now holds;
			// mime type and encryption info are set only when some track was available.
			if (isAudioAvail || isVideoAvail)
			{
				indexItem.setBitrate(indexItem.getBitrateAudio()+indexItem.getBitrateVideo());
				indexItem.setMimeType(mimeType);
				indexItem.setEncInfo(this.encInfo);
			}
		}
	}
}
