/*
 * Delivers a live stream's queued packets to one playing client, one pass per call. play() picks a
 * one-shot key-frame mode when playLen is 0 and a continuous mode otherwise. In continuous mode,
 * playAllInternal resumes in the source packet list after lastSeq and rebases timecodes on the
 * first packet sent. It drops frames by how far the client lags, measured through trackers left on
 * the client's write queue, and emits play start, switch and stop messages with codec config
 * packets. switchName stores a pending LivePlayerSwitch that later passes resolve and playAll
 * completes. init must load settings first, and the reset methods restore the shared state guarded
 * by lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Timing state for timecode debug logging, created by init only when a debug property or debug
	 * logging is on. For each media type, playAllInternal keeps re-basing the start values over
	 * the first 30 packets, then logs how far each later packet runs ahead of or behind wall-clock
	 * time.
	 */
	@SuppressWarnings("unused")
	private class PacketTimecodeDebug
	{
		long videoStartMillis, videoStartTC, videoLastTC;
		int videoCount;
		long audioStartMillis, audioStartTC, audioLastTC;
		int audioCount;
		long lastPollMillis;
		
		PacketTimecodeDebug()
		{
			// -1 marks a value not seen yet; lastPollMillis of -1 makes the first poll report an
			// interval of 0.
			videoStartMillis = videoStartTC = videoLastTC = -1;
			videoCount = 0;
			audioStartMillis = audioStartTC = audioLastTC = -1;
			audioCount = 0;
			lastPollMillis = -1;		
		}
	}
	
	/**
	 * Records the absolute timecode span of packets written in one pass. The tracker is attached
	 * under trackerKey to the client write listener's pending tracker. Later passes read it back
	 * from the last tracker to estimate how far the client has played.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			// The counter lives in the enclosing player, so sequence numbers rise per player.
			// trackerStartSeq is compared against them to ignore trackers written before the
			// latest first-key-frame send.
			trackerSeq = ++trackerSeqSource;
		}
	}

	protected long trackerSeqSource = 0;
	
	protected IMediaStreamPlay stream = null;
	
	/**
	 * Scratch buffer handed to StreamUtils.packetOutput; checkWorkBuffer keeps it at least as
	 * large as the client's send chunk size.
	 */
	protected byte workBuffer[] = null;

	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last packet examined in the source list, whether it was sent or
	 * skipped; -1 makes the next pass start at the list's first packet or at the instant-on
	 * position.
	 */
	protected long lastSeq = -1;

	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;

	/**
	 * Latest normalized timecode written for any packet type; updateLoggingValues and the reset
	 * methods report it.
	 */
	protected long lastTC = -1;

	/**
	 * Absolute timecode of the first packet sent; later offsets are measured from it so the
	 * client's timeline starts at 0. Example: first packet at 90000 gives offset 0, and a packet
	 * at 90040 gives 40.
	 */
	protected long firstPacketTC = -1;

	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;

	/**
	 * Stays true until the first pass that sends a packet; that pass also sends metadata, the
	 * codec config and a key frame before the packet.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;

	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;

	/**
	 * sentPlayStart and sendPlayStop pair up so a stop is written before a new start when an
	 * earlier start was never stopped.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;

	protected boolean sendPlaySwitch = false;
	
	protected long lastSendTime = -1;

	/**
	 * While true, video packets that pass the frame filter but are not key frames are skipped. It
	 * is set after a gap in the queue, after a pass filtered to key frames only or to no video,
	 * and when video reception is turned back on.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * lastTCOffset keeps the last measured lag in ms and is returned by getLastTimecodeOffset.
	 * lastTCFilter keeps the last frame mask; 7 lets every frame type through.
	 */
	protected long lastTCOffset = 0;
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Queued duration sent at start by instant-on; it is subtracted from the lag estimate so that
	 * initial backlog does not count as falling behind.
	 */
	protected long trackerBufferTime = 0;
	protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;

	/**
	 * Before the first key frame is sent, sending can be held until the queue spans a minimum
	 * time; waitForBufferFillStarTime keeps the wall time of the first wait.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;

	/**
	 * Upper bound in ms on the buffer-fill wait, applied with Math.min against the stream's buffer
	 * time.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;

	/**
	 * Lag thresholds in ms. Beyond 500 disposable frames are dropped, beyond 1500 inter frames
	 * too, and beyond 3000 all video. init first sets the audio threshold to the key-frame
	 * threshold, then lets its own property override it.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	/**
	 * Receive flags seen in the last pass, compared each pass to notice when audio or video
	 * reception is toggled.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Set by setName; playLen of 0 selects playKeyFrame, and a positive playLen ends playback once
	 * the normalized timecode reaches it.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;

	/**
	 * Once true, both play modes return 0 at once until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set when a pass finds the packet list empty; it takes part in the condition for the
	 * instant-on start.
	 */
	protected boolean bufferEmptyOnce = false;

	/**
	 * Guards the per-pass state against close and reset; setLock lets another object's monitor be
	 * used instead.
	 */
	protected Object lock = new Object();

	/**
	 * Pending switch stored by switchName and consumed by the play passes; cleared when the switch
	 * completes or on reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	/**
	 * When true, absolute timecodes are sent instead of offsets from firstPacketTC; the first pass
	 * forces it on for clients reporting live repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packetOutput call. startPacketsSent snapshots it at the start of a
	 * pass, so the first write emits a burst start and the end of the pass emits a burst end only
	 * if something was written.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Flag passed through to StreamUtils.packetOutput. It is recomputed after each pass from the
	 * average of the last eight packet sizes against referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	protected int avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When false, the passes do not recompute isBurstCapable, so burst markers depend only on the
	 * field's existing value.
	 */
	private boolean burstCapabilityCheck = true;
	private PacketTimecodeDebug timecodeDebug = null;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns false when the stream has no client, otherwise the outcome of the client's version
	 * test.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream mediaStream)
	{
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	protected boolean isBurstCapable(IMediaStream mediaStream)
	{
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Writes the stream's burst-start bytes before the first packet of a pass. Output whose
	 * protocol reports 4 is written through its session's wrapWrite, and other output directly.
	 * Any exception is caught, so the pass continues without the marker.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] eventObj = stream.getBurstStartStop(true);

			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, eventObj, 0, eventObj.length);
				}
				else
				{
					outStream.write(eventObj);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Same as sendBurstStart, with the burst-stop bytes, sent at the end of a pass that wrote at
	 * least one packet.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] eventObj = stream.getBurstStartStop(false);

			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, eventObj, 0, eventObj.length);
				}
				else
				{
					outStream.write(eventObj);
				}
					
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Every packet this class writes goes through here, so the burst start fires exactly when the
	 * first packet of a pass is written.
	 */
	protected int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket packet, long ts, AMFObj currObj, byte workBuffer[], int chunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outStream, stream);
		packetsSent++;
		return StreamUtils.packetOutput(outStream, stream, packet, ts, currObj, workBuffer, chunkSize, referenceWrite);
	}
	
	/**
	 * Writes a transition sequence at timecode toffs. It sends an empty audio packet, then for
	 * codec 7 or 12 a five-byte video packet, then play status 1 and a play start, then the empty
	 * audio packet again. It can add a type 18 data message followed by changePacket, and for
	 * stopPacket a matching five-byte packet, seek markers, the stop packet and closePacket. The
	 * counter array gets sizes and counts, and the return value is the total bytes written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long bw[], long toffs, 
							byte firstByte, AMFPacket changePacket, AMFPacket closePacket, AMFPacket stopPacket)
	{
		int totalLen = 0;

		// Assumes the stream's client is a Client, since the chunk size comes from it; another
		// client type makes the cast throw.
		Client client = (Client)stream.getClient();
		int chunkSize = client.getSendChunkSize();
		
		checkWorkBuffer(chunkSize);
		
		// Zero-length type 8 (audio) packet; after writing it, the audio channel object is flagged
		// new.
		AMFPacket packet = new AMFPacket(8, stream.getSrc(), 0);
		if (packet != null)
		{
			bw[0] += 0;
			bw[1]++;
			totalLen += packetOutput(outStream, stream, packet, toffs, currentAudio, workBuffer, chunkSize);
			currentAudio.setNew(true);
		}

		AMFPacket videoPacket = null;

		// The low nibble of the first byte is the FLV codec id; the extra video packet is built
		// only for codec 7 or 12.
		if ((firstByte & 0x0F) == 7 || (firstByte & 0x0F) == 12)
		{
			videoPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoPacket != null)
			{
				// Upper nibble 1 joined with the codec nibble, then 0x02 and three zero bytes; for
				// example firstByte 0x17 gives 0x17, and codec 12 gives 0x1C.
				byte data[] = new byte[]{(byte)(0x10 + (byte)(firstByte & 0x0F)), 0x02, 0x00, 0x00, 0x00};
				videoPacket.addData(data, 0, data.length);
			}
		}

		if (videoPacket != null)
		{
			bw[2] += videoPacket.getSize();
			bw[3]++;
			totalLen += packetOutput(outStream, stream, videoPacket, toffs, currentVideo, workBuffer, chunkSize);
			currentVideo.setNew(true);
		}

		totalLen += stream.sendPlayStatus(outStream, toffs, 1, 0, 0);
		
		totalLen += stream.sendPlayStart(outStream, stream.getName(), true, true, toffs, null);

		// resend the same empty audio packet after the play start
		if (packet != null)
		{
			bw[0] += 0;
			bw[1]++;
			totalLen += packetOutput(outStream, stream, packet, toffs, currentAudio, workBuffer, chunkSize);
			currentAudio.setNew(true);
		}

		if (changePacket != null)
		{
			ResponseFunction response = null;

			// Builds a type 18 message carrying a one-field object at timecode toffs and writes it
			// just before changePacket on the data channel.
			ResponseFunction call = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			call.createSeekMessage(Base64.lastIndexOf(29 + 121, ""));
			call.setSrc(stream.getSrc());
			call.setType(18);
			call.setTimecode(toffs);
			AMFDataObj arg2 = new AMFDataObj();
			arg2.put(JSON.getChars("", 1363 / 221), new AMFDataItem(Base64.lastIndexOf(35 * 9, "")));
			call.addBody(arg2);
			totalLen += call.write(outStream, true, chunkSize);

			totalLen += packetOutput(outStream, stream, changePacket, toffs, currentData, workBuffer, chunkSize);

			response = null;

		}

		if (stopPacket != null)
		{
			// From here on the stop packet's own first byte decides the codec, so the synthetic
			// packet and the seek markers match the stopping stream.
			firstByte = (byte)stopPacket.getFirstByte();

			packet = null;
			if ((firstByte & 0x0F) == 7 || (firstByte & 0x0F) == 12)
			{
				packet = new AMFPacket(9, stream.getSrc(), 5);
				if (packet != null)
				{
					byte data[] = new byte[]
					{ (byte)(0x10 + (byte)(firstByte & 0x0F)), 0x02, 0x00, 0x00, 0x00 };
					packet.addData(data, 0, data.length);
				}
			}

			// Seek markers are written only for enhanced-seek clients and only when the codec 7/12
			// packet was built; they bracket the synthetic packet and the stop packet.
			if (isEnhancedSeekCapable && packet != null)
				totalLen += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, firstByte, true), toffs, currentVideo, workBuffer, chunkSize);

			if (packet != null)
			{
				bw[2] += packet.getSize();
				bw[3]++;
				totalLen += packetOutput(outStream, stream, packet, toffs, currentVideo, workBuffer, chunkSize);
			}

			bw[2] += stopPacket.getSize();
			bw[3]++;
			totalLen += packetOutput(outStream, stream, stopPacket, toffs, currentVideo, workBuffer, chunkSize);

			if (isEnhancedSeekCapable && packet != null)
				totalLen += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, firstByte, false), toffs, currentVideo, workBuffer, chunkSize);

			if (closePacket != null)
			{
				totalLen += packetOutput(outStream, stream, closePacket, toffs, currentVideo, workBuffer, chunkSize);
			}

		}

		return totalLen;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#init(com.lanteza.wms.stream.IMediaStream, com.lanteza.wms.stream.MediaStreamMap)
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// Settings come from the parent stream's properties, not from the arguments, and each
		// getter keeps the current field value when a property is absent. When the properties are
		// null, every default stays and timecodeDebug is not created, even with debug logging on.
		WMSProperties wProps = this.stream.getParent().getProperties();

		this.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (wProps != null)
		{
			disableLowBandwidthThrottling = wProps.getPropertyBoolean(Base64.lastIndexOf(122 - 90, ""), disableLowBandwidthThrottling);
			instantOn = wProps.getPropertyBoolean(JSON.getChars("", 57 * 25), instantOn);
			instantOnBufferTime = wProps.getPropertyInt(Base64.lastIndexOf(357 / 70, ""), instantOnBufferTime);

			waitForBufferFill = wProps.getPropertyBoolean(Base64.lastIndexOf(21 * 13, ""), waitForBufferFill);
			waitForBufferKeyFrame = wProps.getPropertyBoolean(Base64.lastIndexOf(13 * 11, ""), waitForBufferKeyFrame);

			behindDropDFrames = wProps.getPropertyInt(Base64.lastIndexOf(-45 - 4, ""), behindDropDFrames);
			behindDropPFrames = wProps.getPropertyInt(Base64.lastIndexOf(-4 - -37, ""), behindDropPFrames);
			behindDropKFrames = wProps.getPropertyInt(Base64.lastIndexOf(-14 + 40, ""), behindDropKFrames);

			// The audio threshold takes the key-frame threshold just read as its default, so
			// setting only the key-frame property moves both.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = wProps.getPropertyInt(Base64.lastIndexOf(91 + 25, ""), behindDropAudio);

			maximumLiveLatency = wProps.getPropertyInt(JSON.getChars("", 33 - 19), this.maximumLiveLatency);

			sendOriginalTimecodes = wProps.getPropertyBoolean(Base64.lastIndexOf(45 * 49, ""), sendOriginalTimecodes);
			
			referenceWritePacketSizeThreshold = wProps.getPropertyInt(JSON.getChars("", 34 - 13), referenceWritePacketSizeThreshold);
			referenceWrite = wProps.getPropertyBoolean(Base64.lastIndexOf(1257 / 240, ""), referenceWrite);
			
			burstCapabilityCheck = wProps.getPropertyBoolean(JSON.getChars("", 745 / 164), burstCapabilityCheck);

			// The debug recorder is created when the timecode-debug property is set or debug
			// logging is enabled; otherwise the debug branches are skipped.
			boolean debugTimecodes = wProps.getPropertyBoolean(Base64.lastIndexOf(57 * 51, ""), false);
			if (debugTimecodes || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Maps the frame type in bits 4-5 of the first byte to mask bit (type - 1): key is bit 0,
	 * inter bit 1, disposable bit 2. Example: 0x27 gives type 2 and bit value 2. Mask 3 keeps the
	 * frame, while mask 1 drops it.
	 */
	protected boolean testVideoFrame(int mask, int firstByte)
	{
		return (((mask) & (1 << (((firstByte) & 0x30) >> 4) - 1)) != 0);
	}

	/**
	 * Only reallocates when the buffer is missing or shorter than chunkSize; a larger buffer is
	 * kept.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean newWorkBuffer = false;
		
		if (workBuffer == null)
			newWorkBuffer = true;
		else if (workBuffer.length < chunkSize)
			newWorkBuffer = true;
		
		if (newWorkBuffer)
			workBuffer = new byte[chunkSize];
	}
	
	/**
	 * Two-byte video packet: the first byte ORs 0x50 with the codec nibble, and the second byte is
	 * 0 for a start marker and 1 for an end marker.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean start)
	{
		AMFPacket closePacket = new AMFPacket(9, stream.getSrc(), 2);
		byte[] closeData = new byte[] { (byte)(0x50 | (byte)(firstByte & 0x0F)), (byte)(start ? 0 : 1) };
		closePacket.addData(closeData, 0, closeData.length);
		return closePacket;
	}

	/**
	 * One-shot mode for playLen 0. It sends play start once, any metadata, the codec config, the
	 * stream's last key frame at timecode 0 with seek markers, an empty audio packet and, for
	 * codec 7 or 12, a five-byte video packet. Then it sends play status 2 and a play stop. When
	 * there is no key frame yet nothing is written and playlistEnd stays false, so the next call
	 * tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long bw[])
	{
		int totalLen = 0;

		// nothing to do
		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// Snapshot taken before any write so packetOutput emits the burst start on the first
		// packet and the end check below knows whether anything went out.
		startPacketsSent = packetsSent;

		synchronized (lock)
		{
			IClient client = this.stream.getParent().getClient();
			Client rtmpClient = (Client)client;
			int chunkSize = rtmpClient.getSendChunkSize();
			
			checkWorkBuffer(chunkSize);
			
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (burstCapabilityCheck)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			int audioCodec = -1;
			AMFPacket firstPacket = getLastKeyFrame(stream);
			if (firstPacket != null)
			{
				long toffs = 0;
				
				int videoCodec = FLVUtils.getVideoCodec(firstPacket.getFirstByte());
				
				// Same start-of-play sequence as in playAllInternal; here the start carries
				// firstPacketTC as it stands, which is -1 after a reset.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						totalLen += this.stream.getParent().sendPlayStop(outStream, toffs, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					
					totalLen += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), toffs, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 125 + 58), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.getChars("", 26 - 4), "", 200, this.stream.getParent().getName());
					
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					currentData.setNew(true);
					currentAudio.setNew(true);
					currentVideo.setNew(true);
				}

				// Only the first call sends the key frame; playlistEnd below stops every later
				// call regardless.
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataListener = stream.getMetaDataProvider();
					if (metaDataListener != null)
					{
						List<AMFPacket> initialStreamData = new ArrayList<AMFPacket>();
						metaDataListener.onStreamStart(initialStreamData, 0);
						if (initialStreamData.size() > 0)
						{
							boolean sendEventStreamInfo = true;
							if (sendEventStreamInfo)
							{
								ResponseFunction response = null;
								
								ResponseFunction call = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
								call.createSeekMessage(JSON.getChars("", 127 - 107));
								call.setSrc(this.stream.getParent().getSrc());
								call.setType(18);
								call.setTimecode(toffs);
								AMFDataObj arg2 = new AMFDataObj();
								arg2.put(Base64.lastIndexOf(59 - 29, ""), new AMFDataItem(JSON.getChars("", 47 * 53)));
								call.addBody(arg2);
								totalLen += call.write(outStream, true, chunkSize);

								response = null;
							}
							for (AMFPacket dataPacket : initialStreamData)
							{
								totalLen += packetOutput(outStream, this.stream.getParent(), dataPacket, toffs, currentData, workBuffer, chunkSize);
							}
						}
					}
					boolean wasFirstVideoFrame = false;
					if (sendFirstVideoFrame)
					{
						AMFPacket codecInfo = stream.getVideoCodecConfigPacket(firstPacket.getAbsTimecode());
						if (codecInfo != null)
						{
							totalLen += packetOutput(outStream, this.stream.getParent(), codecInfo, toffs, currentVideo, workBuffer, chunkSize);
						}
						sendFirstVideoFrame = false;
						wasFirstVideoFrame = true;
					}
					if (wasFirstVideoFrame && isEnhancedSeekCapable)
						totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstPacket.getFirstByte(), true), toffs, currentVideo, workBuffer, chunkSize);
					// The key frame is sent on the video channel at timecode 0 and counted in the
					// video slots 2 and 3 of the counter array.
					bw[2] += firstPacket.getSize();
					bw[3]++;
					totalLen += packetOutput(outStream, this.stream.getParent(), firstPacket, toffs, currentVideo, workBuffer, chunkSize);
					if (wasFirstVideoFrame && isEnhancedSeekCapable)
						totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstPacket.getFirstByte(), false), toffs, currentVideo, workBuffer, chunkSize);

					AMFPacket packet2 = new AMFPacket(8, stream.getSrc(), 0);
					if (packet2 != null)
					{
						bw[0] += 0;
						bw[1]++;
						totalLen += packetOutput(outStream, this.stream.getParent(), packet2, toffs, currentAudio, workBuffer, chunkSize);
						currentAudio.setNew(true);
					}

					if (videoCodec == 7 || videoCodec == 12)
					{
						packet2 = new AMFPacket(9, stream.getSrc(), 5);
						if (packet2 != null)
						{
							bw[2] += 5;
							bw[3]++;

							// The same five bytes doSwitch builds, fixed to codec 7.
							byte data[] = new byte[]
							{ 0x17, 0x02, 0x00, 0x00, 0x00 };
							packet2.addData(data, 0, data.length);
							totalLen += packetOutput(outStream, this.stream.getParent(), packet2, toffs, currentVideo, workBuffer, chunkSize);
						}
					}

					// The stop log event and stop notification fire once, because the flag is
					// cleared before logging.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.lastIndexOf(106 + 60, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}

					totalLen += this.stream.getParent().sendPlayStatus(outStream, toffs, 2, 0, 0);

					totalLen += this.stream.getParent().sendPlayStop(outStream, toffs, this.stream.getParent().getName());
					
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// Set whenever a key frame existed, even if it was sent on an earlier call, so
				// this mode ends after one delivery.
				playlistEnd = true;

			}
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());
		
		return totalLen;
	}

	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans from newest to oldest and returns the absolute timecodes of the newest audio (index 0)
	 * and newest video (index 1), or -1 for a missing type. It stops once both are found. Example:
	 * A100, V120, A140 gives [140, 120].
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long[] tcPacket = new long[2];
		tcPacket[0] = -1;
		tcPacket[1] = -1;
		
		for (int i = packets.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = packets.get(i);
			int type = packet.getType();
			long currKeyTC = packet.getAbsTimecode();
			
			if (type == 8)
			{
				if (tcPacket[0] == -1)
					tcPacket[0] = currKeyTC;
			}
			else if (type == 9)
			{
				if (tcPacket[1] == -1)
					tcPacket[1] = currKeyTC;				
			}
			if (tcPacket[0] >= 0 && tcPacket[1] >= 0)
				break;
		}
		
		return tcPacket;
	}
	
	/**
	 * Runs one pass on the current source. If that pass reached a pending switch's target, it
	 * moves the parent stream to the new name and resumes reading just before the new stream's key
	 * frame. It then runs a second pass on the new stream in the same call, emitting a single
	 * burst end for both passes.
	 */
	protected int playAll(IMediaStream stream, OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long bw[])
	{
		int totalLen = 0;

		startPacketsSent = packetsSent;
		
		totalLen += playAllInternal(stream, outStream, currentAudio, currentVideo, currentData, bw);
		
		LivePlayerSwitch currSwitch = liveSwitch.get();
				
		IMediaStream stream2 = null;
		
		if (currSwitch != null)
		{
			// see if we reached the switch time
			if (currSwitch.switchTimecodeFound)
			{
				sendPlaySwitch = true;
				
				sendFirstAudioFrame = true;
				sendFirstVideoFrame = true;
				
				// The key frame's seq minus 1, so the next position computed as lastSeq - firstSeq
				// + 1 lands on the key frame itself.
				lastSeq = currSwitch.switchVideoKeyFrameSeq;
					
				((MediaStream)this.stream.getParent()).setJustName(currSwitch.getName());

				// Looked up by the name just set; when the new stream is not found, no second pass
				// runs.
				stream2 = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				
				this.stream.getParent().getPlayer().switchPlay();
				
				liveSwitch.set(null);
			}
		}
		
		if (stream2 != null)
			totalLen += playAllInternal(stream2, outStream, currentAudio, currentVideo, currentData, bw);
	
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());
		
		return totalLen;
	}
	
	/**
	 * Main pass. It reads receive flags, may hold for buffer fill, and picks a start position,
	 * either resuming after lastSeq or by instant-on. It estimates client lag to choose a frame
	 * filter, plans any pending switch, then writes each packet with a normalized timecode, adding
	 * start, switch and codec-config messages as needed. Finally it updates the size average and
	 * leaves a tracker for the next pass's lag estimate.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long bw[])
	{
		int totalLen = 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		boolean skipAudio = false;
		long behindDuration = 0;

		LiveTracker currentTracker = null;

		// nothing to do
		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// The receive flags are read under the parent stream's monitor; the rest of the pass uses
		// these local copies.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long currentTimecode = System.currentTimeMillis();

		// Logs the wall time between passes; the first pass reports 0.
		if (timecodeDebug != null)
		{
			long pollTime = 0;
			if (timecodeDebug.lastPollMillis >= 0)
				pollTime = currentTimecode - timecodeDebug.lastPollMillis;
			timecodeDebug.lastPollMillis = currentTimecode;

			
			String res = JSON.getChars("", 35 - 28) + this.stream.getParent().getContextStr() + Base64.lastIndexOf(59 * 53, "") + pollTime;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(res);
			else
				WMSLoggerFactory.getLogger(null).info(res);
		}

		synchronized (lock)
		{
			LivePlayerSwitch liveSwitch = this.liveSwitch.get();
			
			// get packets from the specified seq number
			List fromPackets = getPlayPackets(stream);

			AMFPacket lastKeyFrame = stream.getLastKeyFrame();

			// Capabilities are checked once per reset, because resetInternal sets
			// checkStreamProperties back to true.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (burstCapabilityCheck)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;
				checkStreamProperties = false;
			}

			Client rtmpClient = (Client)this.stream.getParent().getClient();
			int chunkSize = rtmpClient.getSendChunkSize();
			// Mask of frame types to send this pass; 7 allows every type and lag throttling
			// narrows it below.
			int sendFilter = 0x7;
			AMFPacket firstPacket = null;

			// get the outgoing queue tracker
			ClientWriteListener clientWriteListener = rtmpClient.getWriteListener();

			// The key includes the stream's src so trackers from different streams on the same
			// client do not overwrite each other.
			String trackerKey = Base64.lastIndexOf(63 * 19, "") + this.stream.getParent().getSrc();

			int size = fromPackets.size(); 

			// null or empty set of packets
			sendPackets:
			if (size == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket pkt = (AMFPacket)fromPackets.get(0);

				// Applies only before the first key frame is sent. Example: buffer time 3000 and
				// latency cap 8000 give a 3000 ms minimum. The first call records the wall time,
				// and from then on sending waits until the queue spans 3000 ms. Once more than
				// 3000 ms of wall time has passed, the wait stops unless waitForBufferKeyFrame is
				// set. A minimum of 0 or less never waits.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForBufferFull = true;

					long minimumBufferTime = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);

					if (waitForBufferFillStarTime == -1L)
						waitForBufferFillStarTime = currentTimecode;
					else if ((currentTimecode - waitForBufferFillStarTime) > minimumBufferTime && !waitForBufferKeyFrame)
						waitForBufferFull = false;

					if (waitForBufferFull && minimumBufferTime > 0)
					{
						// Queued span is the newest absolute timecode minus the oldest; for
						// example 12500 - 10000 = 2500 is under 3000, so this pass sends nothing.
						long bufferTimecode = ((AMFPacket)fromPackets.get(size - 1)).getAbsTimecode() - pkt.getAbsTimecode();
						if (bufferTimecode < minimumBufferTime)
							break sendPackets;

						// no key frame yet: hold off once more than two video packets are queued
						if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							int videoCount = 0;
							for (int i = 0; i < size; i++)
							{
								AMFPacket waitpkt = (AMFPacket)fromPackets.get(i);
								if (waitpkt.getType() == 9)
								{
									videoCount++;
									if (videoCount > 2)
										break;
								}
							}
							if (videoCount > 2)
								break sendPackets;
						}
					}
				}

				// find the current position in the array by seq number
				long seq = pkt.getSeq();

				// Example: lastSeq 105 and first queued seq 100 give pos 6, the packet with seq
				// 106. If the queue has dropped past lastSeq the result is negative and clamps to
				// 0; pos at or beyond size means nothing new.
				int pos = 0;
				if (lastSeq != -1)
					pos = (int)(lastSeq - seq + 1);
				if (pos < 0)
					pos = 0;

				// got something
				if (pos < size)
				{
					// send initial key frame
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						long previousChunkTS = -1;
						int maxPos = -1;
						pos = size - 1;

						trackerBufferTime = 0;

						long instantOnMillis = this.stream.getParent().getBufferTime();
						for (; pos >= 0; pos--)
						{
							AMFPacket tmpPkt = (AMFPacket)fromPackets.get(pos);

							// with enhance seek we need to find the key frame within the greater buffer
							int packetType = tmpPkt.getType();
							if (packetType == 9 || packetType == 8)
							{
								long tmpPacketTC = tmpPkt.getAbsTimecode();

								// newest audio/video timecode
								if (previousChunkTS == -1)
									previousChunkTS = tmpPacketTC;
								else
								{
									// use the oldest to calculate the correct tracker buffer time
									if (maxPos == -1)
										trackerBufferTime = previousChunkTS - tmpPacketTC;
									
									// keep going until we can fill the instant on buffer
									if (maxPos == -1 && (previousChunkTS - tmpPacketTC) > instantOnMillis)
										maxPos = pos;
								}

								if (packetType == 9)
								{
									boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(tmpPkt);

									if (isEnhancedSeekCapable)
									{
										if (maxPos != -1)
											if (isVideoKeyFrame)
											{
												firstPacket = tmpPkt;

												// go back a little further
												if ((instantOnBufferTime <= 0) || ((previousChunkTS - tmpPacketTC) >= instantOnBufferTime))
													break;
											}
									}
									else
									{
										if (isVideoKeyFrame)
											firstPacket = tmpPkt;
									}
								}
							}

							if (!isEnhancedSeekCapable && maxPos != -1)
								break;
						}

						// force a clean restart
						if (maxPos < 0)
							maxPos = 0;
						
						pos = maxPos;
					}
					
					// If the list now starts past lastSeq + 1, packets were dropped before this
					// player sent them, so video must restart at a key frame.
					if (pos == 0 && lastSeq != -1)
					{
						if (((AMFPacket)fromPackets.get(pos)).getSeq() != lastSeq + 1)
						{
							// too far behind the live stream, so force key frame restart
							waitForKeyFrame = true;
						}
					}

					// The last acknowledged tracker's timecode span is interpolated by the
					// fraction of its bytes sent. Example: span 1000-2000 with 300 of 600 bytes
					// gives 1500. Lag is the last sent tracker's lastTC minus that, minus
					// trackerBufferTime, so 5000 - 1500 - 0 = 3500 passes the 3000 defaults: no
					// video and no audio. Trackers older than trackerStartSeq are ignored.
					ClientResponseTracker clientResponseTracker = clientWriteListener.getLastTracker();
					LiveTracker lastClientTracker = clientResponseTracker == null ? null : (LiveTracker)clientResponseTracker.getInfo(trackerKey);
					if (lastClientTracker != null && (lastSentLiveTracker != null && lastClientTracker.trackerSeq >= trackerStartSeq))
					{
						long clientBytesRead = clientResponseTracker.getSent();
						long clientTotalSize = clientResponseTracker.getSize();

						long clientTracker = lastClientTracker.firstTC;
						clientTracker += ((lastClientTracker.lastTC - lastClientTracker.firstTC) * clientBytesRead) / clientTotalSize;

						behindDuration = lastSentLiveTracker.lastTC - clientTracker - trackerBufferTime;

						if (!disableLowBandwidthThrottling)
						{
							if (behindDuration > behindDropAudio)
								skipAudio = true;

							// Checked from the largest threshold down so the strictest applicable
							// mask wins: 0 sends no video, 1 key frames only, 3 key and inter
							// frames.
							if (behindDuration > behindDropKFrames)
								sendFilter = 0;
							else if (behindDuration > behindDropPFrames)
								sendFilter = 1;
							else if (behindDuration > behindDropDFrames)
								sendFilter = 3;
						}

						if (lastTCFilter != sendFilter)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf(51 * 63, "") + trackerKey + JSON.getChars("", 289 / 61) + lastTCFilter + "" + sendFilter
									+ JSON.getChars("", 55 - 37) + behindDuration + JSON.getChars("", 53 - 43) + lastSentLiveTracker.lastTC
									+ JSON.getChars("", 43 + 18) + lastClientTracker.lastTC + Base64.lastIndexOf(95 + 91, "") + trackerBufferTime + Base64.lastIndexOf(762 / 153, "") + lastTC);
						}

						lastTCFilter = sendFilter;							
					}

					// With no usable tracker behindDuration stays 0, so the reported offset falls
					// back to 0.
					lastTCOffset = behindDuration;

					// Negative frame-rate codes narrow the mask further: -2 drops disposable
					// frames, and -3 keeps key frames only and forces a key-frame restart. Values
					// of -1 and up leave the mask as computed.
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2 && sendFilter == 7)
							sendFilter = 3;
						else if (receiveVideoFPS == -3 && (sendFilter == 7 || sendFilter == 3))
						{
							sendFilter = 1;
							waitForKeyFrame = true;
						}
					}

					// Largest timecode gap in ms at which a switch uses no timecode offset.
					long maxAudioSwitchOffset = 300;
					
					// Planning a switch takes three steps that may span several passes. First it
					// fixes the mode and timecode offset, then a starting seq in the new stream,
					// then the new stream's key frame and the current-stream timecode at which to
					// cut over.
					if (liveSwitch != null)
					{
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(liveSwitch.getName());
						List switchPackets = null;
						if (switchStream != null)
							switchPackets = switchStream.getPlayPackets();
												
						// determine the switch type upon first call if it's not set
						if (liveSwitch.switchMode == -1)
						{
							// Transition 12 selects offset mode without measuring. Otherwise the
							// newest audio and video timecodes of both streams are compared and
							// the smaller difference is kept. Example: audio diff 200 and video
							// diff 140 keep 140, which is within 300, so mode 0 with no offset.
							if (liveSwitch.getPlayerTransition() == 12)
								liveSwitch.switchMode = 1;
							
							long currAudioDiff = 0;
							
							if (liveSwitch.switchMode == -1)
							{
								liveSwitch.switchMode = 1;
								if (switchPackets != null)
								{
									int switchSize = switchPackets.size();
									if (switchSize > 0)
									{
										long[] currTCPacket = getLastPacketTimecodes(fromPackets);
										long[] newTCPacket = getLastPacketTimecodes(switchPackets);
										
										long audioDiff = -1, videoDiff = -1;
										boolean foundAudio = false, foundVideo = false;
										
										if (currTCPacket[0] >= 0 && newTCPacket[0] >= 0)
										{
											foundAudio = true;
											audioDiff = (newTCPacket[0] - currTCPacket[0]);
										}
										if (currTCPacket[1] >= 0 && newTCPacket[1] >= 0)
										{
											foundVideo = true;
											videoDiff = (newTCPacket[1] - currTCPacket[1]);
										} 
										if (foundAudio && foundVideo)
										{
											if (Math.abs(videoDiff) < Math.abs(audioDiff))
												currAudioDiff = videoDiff;
											else
												currAudioDiff = audioDiff;
										}
										else if (foundVideo)
											currAudioDiff = videoDiff;
										else
											currAudioDiff = audioDiff;
										
										// streams are close enough in time to switch without an offset
										if (Math.abs(currAudioDiff) <= maxAudioSwitchOffset)
											liveSwitch.switchMode = 0;
									}
								}
							}
							
							// setup the timecode offset
							switch (liveSwitch.switchMode)
							{
							case 0:	// no timecode offset
								liveSwitch.switchTimecodeOffset = 0;
								break;
							case 1:	// offset by the measured timecode difference
								liveSwitch.switchTimecodeOffset = currAudioDiff;
								break;
							}
						}
													
						// find where to start reading the new stream
						if (liveSwitch.lastSeq == -1)
						{
							int switchSize = 0;
							if (switchPackets != null)
								switchSize = switchPackets.size();
																				
							if (switchSize > 0)
							{
								// Measures the unsent remainder of the current queue per media
								// type, from pos to the end; minKFTS is the larger of the audio
								// and video spans.
								long firstAudioTS = -1, lastAudioTS = -1;
								long firstVideoTS = -1, lastVideoTS = -1;
								
								for (int i = pos; i < size; i++)
								{
									AMFPacket pkt2 = (AMFPacket)fromPackets.get(i);
									int pktType = pkt2.getType();
									long tmpTS = pkt2.getAbsTimecode();
									if (pktType == 8)
									{
										if (firstAudioTS == -1)
											firstAudioTS = tmpTS;
										lastAudioTS = tmpTS;
									}
									else if (pktType == 9)
									{
										if (firstVideoTS == -1)
											firstVideoTS = tmpTS;
										lastVideoTS = tmpTS;
									}
								}
								long minKFTS = Math.max(lastVideoTS - firstVideoTS, lastAudioTS - firstAudioTS);

								long lastNewAudioTC = -1;
								long firstNewAudioTC = -1;
								long lastNewVideoTC = -1;
								long firstNewVideoTC = -1;
								
								int startPos = -1;
								
								// walk back from the newest until the new stream covers the queued duration
								for (int i = switchSize - 1; i >= 0; i--)
								{
									AMFPacket pkt2 = (AMFPacket)switchPackets.get(i);
									int pktType = pkt2.getType();
									long tmpTS = pkt2.getAbsTimecode();
									if (pktType == 8)
									{
										if (lastNewAudioTC == -1)
											lastNewAudioTC = tmpTS;
										else 
										{
											if (lastNewAudioTC - tmpTS >= minKFTS)
											{
												startPos = i;
												break;	
											}
										}
									}
									else if (pktType == 9)
									{
										if (lastNewVideoTC == -1)
											lastNewVideoTC = tmpTS;
										else 
										{
											if (lastNewVideoTC - tmpTS >= minKFTS)
											{
												startPos = i;
												break;	
											}
										}
									}
								}
								
								// the streams are too short or too far off, so just start from the beginning
								if (startPos < 0)
									startPos = 0;
								
								long newStartSeq = ((AMFPacket)switchPackets.get(startPos)).getSeq();
								liveSwitch.lastSeq = newStartSeq;
							}
						}
						
						// get the first live keyframe in the new stream
						if (liveSwitch.lastSeq >= 0 && liveSwitch.switchVideoKeyFrameSeq < 0 && switchPackets != null)
						{
							int switchSize = switchPackets.size();									
							if (switchSize > 0)
							{
								// get the new stream offset by seq									
								long switchSeq = ((AMFPacket)switchPackets.get(0)).getSeq();
								int offset = liveSwitch.lastSeq == -1 ? 0 : (int)(liveSwitch.lastSeq - switchSeq + 1);
								if (offset < 0)
									offset = 0;

								// start from the oldest
								if (offset < switchSize)
								{
									for (int i = offset; i < switchSize; i++)
									{
										AMFPacket pkt2 = (AMFPacket)switchPackets.get(i);
										long newSeq = pkt2.getSeq();
										int pktType = pkt2.getType();
										liveSwitch.lastSeq = newSeq;
										
										if (pktType == 9 && FLVUtils.isVideoKeyFrame(pkt2))
										{
											int firstByte2 = pkt2.getFirstByte();
											long tmpTS = pkt2.getAbsTimecode();

											liveSwitch.switchVideoKeyFrameSeq = newSeq - 1;
											liveSwitch.switchTimecodeTarget = tmpTS + liveSwitch.switchTimecodeOffset;
										}
									}
								}
							}
						}
					}
					
					// Turning video reception back on forces the next video to start at a key
					// frame; before the first key frame this is left to the initial send.
					if (!sendFirstKeyFrame)
					{
						if (lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
								waitForKeyFrame = true;
							lastReceiveVideo = receiveVideo;
						}
					}

					checkWorkBuffer(chunkSize);
					
					long newLastSeq = -1;

					for (int i = pos; i < size; i++)
					{
						AMFPacket pkt2 = (AMFPacket)fromPackets.get(i);
						AMFObj currObj = null;

						long ts2 = pkt2.getAbsTimecode();
						long toffs = 0;
						
						int pktType = pkt2.getType();
						int pktSize = 0;
							
						// Once a current-stream video packet reaches the target timecode the loop
						// stops, leaving the rest for playAll to replace with the new stream.
						if (liveSwitch != null)
						{
							// switch once a video packet reaches the target timecode
							if (pktType == 9 && 
								liveSwitch.switchVideoKeyFrameSeq >= 0 && 
								ts2 >= liveSwitch.switchTimecodeTarget && !liveSwitch.switchTimecodeFound)
							{
								liveSwitch.switchTimecodeFound = true;
							}
							
							if (liveSwitch.switchTimecodeFound)
								break;
						}

						switch (pktType)
						{
						// Audio is skipped, and not counted, when reception is off or lag exceeds
						// the audio threshold; a packet older than firstPacketTC is dropped.
						// Skipped packets still advance lastSeq, so they are not retried.
						case 8:
							
							if (!receiveAudio)
								break;

							if (skipAudio)
								break;

							if (firstPacketTC == -1)
							{
								toffs = 0;
								firstPacketTC = ts2;
							}
							else
								toffs = ts2 - firstPacketTC;

							if (sendOriginalTimecodes)
								toffs = ts2;

							if (toffs < 0)
								break;

							currObj = currentAudio;
							lastTC = toffs;

							lastAudioTC = toffs;

							pktSize = pkt2.getSize();
							bw[0] += pktSize;
							bw[1]++;
							break;
						case 9:

							int firstByte2 = pkt2.getFirstByte();
							int videoCodec = FLVUtils.getVideoCodec(firstByte2);

							// without video only codec 7/12 packets pass, cut down to their header
							if (!receiveVideo && (videoCodec != 7 && videoCodec != 12))
								break;

							// Frames rejected by the mask are counted in slots 6 and 7 of the
							// counter array and not written.
							boolean send_ = sendFilter == 7;
							if (!send_)
								send_ = testVideoFrame(sendFilter, pkt2.getFirstByte());
							if (send_)
							{
								// The key-frame wait applies only to frames that passed the mask;
								// the first key frame clears it.
								if (waitForKeyFrame)
								{
									if (!FLVUtils.isVideoKeyFrame(pkt2))
										break;
									else
									{
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf(-59 - -36, ""));

										waitForKeyFrame = false;
									}
								}

								// normalize timecode
								if (firstPacketTC == -1)
								{
									toffs = 0;
									firstPacketTC = ts2;
								}
								else
									toffs = ts2 - firstPacketTC;

								if (sendOriginalTimecodes)
									toffs = ts2;

								if (toffs < 0)
									break;

								currObj = currentVideo;
								lastTC = toffs;
								lastVideoTC = toffs;

								// With video reception off, codec 7/12 packets are cut to at most
								// five bytes on pkt2.clone() rather than on the queued packet.
								if (!receiveVideo && (videoCodec == 7 || videoCodec == 12))
								{
									int newSize = Math.min(pkt2.getSize(), 5);
									pkt2 = pkt2.clone();
									pkt2.truncatePacket(newSize);
								}

								pktSize = pkt2.getSize();
								bw[2] += pktSize;
								bw[3]++;
							}
							else
							{
								pktSize = pkt2.getSize();
								bw[6] += pktSize;
								bw[7]++;
							}
							break;
						// Data packets (types 15 and 18) clamp a negative offset to 0 instead of
						// being dropped like audio and video.
						case 15:
						case 18:

							if (firstPacketTC == -1)
							{
								toffs = 0;
								firstPacketTC = ts2;
							}
							else
								toffs = ts2 - firstPacketTC;

							if (sendOriginalTimecodes)
								toffs = ts2;

							if (toffs < 0)
								toffs = 0;

							currObj = currentData;
							lastTC = toffs;
							lastDataTC = toffs;

							bw[4] += pkt2.getSize();
							bw[5]++;
							break;
						default:
							// Other packet types are only logged; currObj stays null so they are
							// not written.
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.getChars("", 552 / 79) + pkt2.getType());
							break;
						}

						// Rolling window of the last eight sizes: the size in the slot being
						// overwritten is subtracted first. Example: the ninth size replaces slot
						// 0, keeping the total over exactly eight entries.
						if (pktSize > 0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += pktSize;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = pktSize;
							avgPacketSizeCount++;
						}
						
						if (currObj != null)
						{
							// The first packet written triggers the play start, carrying
							// firstPacketTC as the base, or 0 when original timecodes are sent.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									totalLen += this.stream.getParent().sendPlayStop(outStream, toffs, this.stream.getParent().getName());
									sendPlayStop = false;
								}
								
								totalLen += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), toffs, sendOriginalTimecodes ? 0 : firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 97 + 68), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.getChars("", 23 * 27), "", 200, this.stream.getParent().getName());
								
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

								currentData.setNew(true);
								currentAudio.setNew(true);
								currentVideo.setNew(true);
							}

							// The first packet after a switch is preceded by a switch notice with
							// the new stream's name and that stream's start-of-stream data
							// packets.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								
								totalLen += this.stream.getParent().sendLivePlaySwitch(outStream, stream.getName(), toffs);

								// send the new initial stream properties if there are any
								IMediaStreamMetaDataProvider metaDataListener = stream.getMetaDataProvider();
								List<AMFPacket> initialStreamData = new ArrayList<AMFPacket>();
								metaDataListener.onStreamStart(initialStreamData, pkt2.getAbsTimecode());
								if (initialStreamData.size() > 0)
								{
									for (AMFPacket dataPacket : initialStreamData)
									{
										totalLen += packetOutput(outStream, this.stream.getParent(), dataPacket, toffs, currentData, workBuffer, chunkSize);
									}
								}
							}
							
							// One tracker per pass, spanning the absolute timecodes of the packets
							// written; it is stored after the loop.
							if (currentTracker == null)
							{
								currentTracker = new LiveTracker();
								currentTracker.firstTC = ts2;
							}
							currentTracker.lastTC = ts2;

							boolean wasFirstVideoFrame = false;
							
							// if sendFirstKeyFrame is true, then send the packet
							// and all previous packets back to the last key frame
							if (sendFirstKeyFrame)
							{
								// send the new initial stream properties if there are any
								IMediaStreamMetaDataProvider metaDataListener = stream.getMetaDataProvider();
								if (metaDataListener != null)
								{
									List<AMFPacket> initialStreamData = new ArrayList<AMFPacket>();
									metaDataListener.onStreamStart(initialStreamData, pkt2.getAbsTimecode());
									if (initialStreamData.size() > 0)
									{
										boolean sendEventStreamInfo = true;
										if (sendEventStreamInfo)
										{
											ResponseFunction response = null;
											
											ResponseFunction call = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
											call.createSeekMessage(JSON.getChars("", 79 + 85));
											call.setSrc(this.stream.getParent().getSrc());
											call.setType(18);
											call.setTimecode(toffs);
											AMFDataObj arg2 = new AMFDataObj();
											arg2.put(JSON.getChars("", 59 - -16), new AMFDataItem(Base64.lastIndexOf(55 - 27, "")));
											call.addBody(arg2);
											totalLen += call.write(outStream, true, chunkSize);

											response = null;
										}
										for (AMFPacket dataPacket : initialStreamData)
										{
											totalLen += packetOutput(outStream, this.stream.getParent(), dataPacket, toffs, currentData, workBuffer, chunkSize);
										}
									}
								}

								// true when instant on already picked the key frame
								boolean foundInstantOnKeyFrame = true;
								// When instant-on chose no key frame, the stream's last key frame
								// is sent instead; without video reception none is sent.
								if (firstPacket == null)
								{
									firstPacket = getLastKeyFrame(stream);
									foundInstantOnKeyFrame = false;
								}
								
								if (!receiveVideo)
									firstPacket = null;

								if (firstPacket != null)
								{
									if (sendFirstVideoFrame)
									{
										AMFPacket codecInfo = stream.getVideoCodecConfigPacket(firstPacket.getAbsTimecode());
										if (codecInfo != null)
										{
											totalLen += packetOutput(outStream, this.stream.getParent(), codecInfo, toffs, currObj, workBuffer, chunkSize);
										}
										sendFirstVideoFrame = false;
										wasFirstVideoFrame = true;
									}

									if (wasFirstVideoFrame && isEnhancedSeekCapable)
										totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstPacket.getFirstByte(), true), toffs, currObj, workBuffer, chunkSize);
									bw[2] += firstPacket.getSize();
									bw[3]++;

									totalLen += packetOutput(outStream, this.stream.getParent(), firstPacket, toffs, currentVideo, workBuffer, chunkSize);
									currentVideo.setNew(true);

									int videoCodec = FLVUtils.getVideoCodec(firstPacket);

									if (isEnhancedSeekCapable)
									{
										// With enhanced seek, the video packets from the
										// instant-on key frame up to the current index are
										// replayed at the current offset, with the key frame's
										// index taken from its seq difference. For codec 7/12 each
										// composition offset in bytes 2-4 gets the timecode
										// difference added, so a packet at 9800 before one at
										// 10000 gets -200. Other codecs skip disposable frames.
										int firstVideoKeyFramePos = (int)((firstPacket.getSeq() - seq + 1));

										if (foundInstantOnKeyFrame)
											waitForKeyFrame = false;

										if (foundInstantOnKeyFrame && firstVideoKeyFramePos >= 0 && firstVideoKeyFramePos < size)
										{
											int extraKeyframes = 0;
											for (int n = firstVideoKeyFramePos; n < i; n++)
											{
												AMFPacket sendPkt = (AMFPacket)fromPackets.get(n);
												if (sendPkt.getType() == 9)
												{
													if ((videoCodec == 7 || videoCodec == 12) && sendPkt.getSize() >= 5)
													{
														sendPkt = sendPkt.clone(true);
														byte[] pktData = sendPkt.getData();
														int timecodeOffset = (int)(sendPkt.getAbsTimecode() - pkt2.getAbsTimecode());
														long cts = FLVUtils.getVideoTimecodeOffset(pktData);
														cts += timecodeOffset;
														BufferUtils.intToByteArray((int)cts, pktData, 2, 3);
													}
													else if (FLVUtils.getFrameType(sendPkt.getFirstByte()) == 3)
														continue;
													bw[2] += sendPkt.getSize();
													bw[3]++;

													totalLen += packetOutput(outStream, this.stream.getParent(), sendPkt, toffs, currentVideo, workBuffer, chunkSize);
													extraKeyframes++;
												}
											}
										}
									}
									
									if (wasFirstVideoFrame && isEnhancedSeekCapable)
										totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstPacket.getFirstByte(), false), toffs, currObj, workBuffer, chunkSize);

									wasFirstVideoFrame = false;
								}

								// Lag estimates use only trackers from this pass onward, ignoring
								// queue data written before the first key frame.
								trackerStartSeq = currentTracker.trackerSeq;

								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio)
							{
								lastReceiveAudio = receiveAudio;
								if (receiveAudio)
									totalLen += this.stream.getParent().sendLivePlaySeek(outStream, this.stream.getParent().getName(), toffs);
								AMFPacket packet2 = new AMFPacket(8, stream.getSrc(), 0);
								if (packet2 != null)
								{
									bw[0] += 0;
									bw[1]++;
									totalLen += packetOutput(outStream, this.stream.getParent(), packet2, toffs, currentAudio, workBuffer, chunkSize);
								}
							}

							// The first audio packet is preceded by an empty audio packet and the
							// audio codec config. The first video packet is preceded by the video
							// codec config and bracketed by seek markers for enhanced-seek
							// clients.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (pktType == 8 && sendFirstAudioFrame)
								{
									AMFPacket packet2 = new AMFPacket(8, stream.getSrc(), 0);
									if (packet2 != null)
									{
										bw[0] += 0;
										bw[1]++;
										totalLen += packetOutput(outStream, this.stream.getParent(), packet2, toffs, currentAudio, workBuffer, chunkSize);
										currentAudio.setNew(true);
									}
									
									AMFPacket codecInfo = stream.getAudioCodecConfigPacket(pkt2.getAbsTimecode());
									if (codecInfo != null)
									{
										totalLen += packetOutput(outStream, this.stream.getParent(), codecInfo, toffs, currObj, workBuffer, chunkSize);
									}
									sendFirstAudioFrame = false;
								}
								else if (pktType == 9 && sendFirstVideoFrame)
								{
									AMFPacket codecInfo = stream.getVideoCodecConfigPacket(pkt2.getAbsTimecode());
									if (codecInfo != null)
									{
										totalLen += packetOutput(outStream, this.stream.getParent(), codecInfo, toffs, currObj, workBuffer, chunkSize);
									}
									sendFirstVideoFrame = false;
									wasFirstVideoFrame = true;
								}
							}
							
							if (timecodeDebug != null)
							{
								long timeMillis = System.currentTimeMillis();

								if (pktType == 8) 
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioStartMillis = timeMillis;
										timecodeDebug.audioStartTC = toffs;											
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = toffs;
									}
									else
									{
										int firstByte2 = pkt2.getFirstByte() & 0xff;
										String debugFirstByte = StringUtils.intToHexStr(firstByte2, 2);
										String debugSize = StringUtils.intToStr(pkt2.getSize(), 5);
										
										// Positive means the packet is ahead of wall time.
										// Example: base wall 1000 at offset 500; offset 1500 sent
										// at wall 1900 gives 1000 + 1000 - 1900 = 100.
										long diffMillis = (timecodeDebug.audioStartMillis + (toffs - timecodeDebug.audioStartTC)) - timeMillis;
										String diffMillisStr = diffMillis + "";
										if (diffMillis > 0)
											diffMillisStr = " " + diffMillis;
										
										long diffTC = toffs - timecodeDebug.audioLastTC;
										
										String res = Base64.lastIndexOf(1286 / 196, "") + this.stream.getParent().getContextStr() +
											JSON.getChars("", 18 - -53) + debugFirstByte +
											Base64.lastIndexOf(33 + 61, "") + debugSize +
											JSON.getChars("", -65 + 123) + toffs + "" +
											diffTC + "" +
											timeMillis + "" +
											diffMillisStr;
										
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(res);
										else
											WMSLoggerFactory.getLogger(null).info(res);
										timecodeDebug.audioLastTC = toffs;
									}
								}
								else if (pktType == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoStartMillis = timeMillis;
										timecodeDebug.videoStartTC = toffs;
										timecodeDebug.videoLastTC = toffs;
										timecodeDebug.videoCount++;
									}
									else
									{
										int firstByte2 = pkt2.getFirstByte() & 0xff;
										String debugFirstByte = StringUtils.intToHexStr(firstByte2, 2);
										String debugSize = StringUtils.intToStr(pkt2.getSize(), 5);

										long diffMillis = (timecodeDebug.videoStartMillis + (toffs - timecodeDebug.videoStartTC)) - timeMillis;
										String diffMillisStr = diffMillis + "";
										if (diffMillis > 0)
											diffMillisStr = " " + diffMillis;
										
										long diffTC = toffs - timecodeDebug.videoLastTC;
										
										String res = Base64.lastIndexOf(702 / 128, "") + this.stream.getParent().getContextStr() +
											Base64.lastIndexOf(267 / 62, "") + debugFirstByte +
											Base64.lastIndexOf(751 / 127, "") + debugSize + 
											JSON.getChars("", 29 * 41) + toffs + "" +
											diffTC + "" +
											timeMillis + "" +
											diffMillisStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(res);
										else
											WMSLoggerFactory.getLogger(null).info(res);
										
										timecodeDebug.videoLastTC = toffs;
									}
								}
								
							}

							if (wasFirstVideoFrame && isEnhancedSeekCapable)
								totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), pkt2.getFirstByte(), true), toffs, currObj, workBuffer, chunkSize);
							totalLen += packetOutput(outStream, this.stream.getParent(), pkt2, toffs, currObj, workBuffer, chunkSize);
							if (wasFirstVideoFrame && isEnhancedSeekCapable)
								totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), pkt2.getFirstByte(), false), toffs, currObj, workBuffer, chunkSize);
						}

						// Advances for every packet examined, sent or not, so the next pass starts
						// after it.
						newLastSeq = pkt2.getSeq();

						// Example: playLen 30000.4 rounds to 30000, so the first packet with
						// offset 30000 or more ends playback with status 2 and a stop.
						if (playLen > 0 && toffs >= Math.round(playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.lastIndexOf(588 / 139, ""), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}

							totalLen += this.stream.getParent().sendPlayStatus(outStream, toffs, 2, 0, 0);
							totalLen += this.stream.getParent().sendPlayStop(outStream, toffs, this.stream.getParent().getName());

							playlistEnd = true;
							break;
						}

					} // for

					// reset the drop filter
					if (sendFilter == 0 || sendFilter == 1)
						waitForKeyFrame = true;

					if (newLastSeq != -1)
						lastSeq = newLastSeq;

				}
			}

			// The average is used only after more than 16 sizes were recorded. Example: total 4800
			// over 8 gives 600, which meets the default 500, so referenceWrite becomes true. A
			// threshold of 0 or less leaves the flag unchanged.
			long avgPacketSize = 0;
			if (avgPacketSizeCount > (avgPacketSizes.length<<1))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}
			
			if (isDebugLog)
			{
				long timeMillis = System.currentTimeMillis();
				long diff = lastSendTime == -1 ? 0 : timeMillis - lastSendTime;
				lastSendTime = timeMillis;

				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf(-59 - -25, "") + this.stream.getParent().getClientId() + Base64.lastIndexOf(29 - -56, "") + totalLen + "" + avgPacketSize + JSON.getChars("", 1410 / 235) + sendFilter + Base64.lastIndexOf(58 + 82, "") + diff + Base64.lastIndexOf(45 - -39, "") + behindDuration + Base64.lastIndexOf(88 + 107, "") + referenceWrite);
			}

			// The tracker goes onto the write listener's pending tracker; a later pass reads it
			// back through getLastTracker once the client's writes reach it.
			if (currentTracker != null)
			{
				currentTracker.totalLen = totalLen;

				lastSentLiveTracker = currentTracker;
				clientWriteListener.getPendingTracker().putInfo(trackerKey, currentTracker);
			}
		}

		return totalLen;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#play(com.lanteza.wms.stream.IMediaStream, java.io.OutputStream, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, long[])
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long bw[])
	{
		// playLen of 0 means a single key-frame delivery; any other value, including the default
		// -1, plays continuously.
		if (playLen == 0)
			return playKeyFrame(stream, outStream, currentAudio, currentVideo, currentData, bw);
		else
			return playAll(stream, outStream, currentAudio, currentVideo, currentData, bw);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#play(java.io.OutputStream, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, long[])
	 */
	public int play(OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long bw[])
	{
		int totalLen = 0;

		// nothing to do
		if (!this.stream.getParent().isOpen())
			return 0;

		// The stream is looked up by the parent's current name on every call, so a name changed by
		// a switch takes effect here.
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			totalLen += play(stream, outStream, currentAudio, currentVideo, currentData, bw);
		}

		return totalLen;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#play(com.lanteza.wms.stream.IMediaStream)
	 */
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#play()
	 */
	public boolean play()
	{
		// The stream-not-found notice is sent at most once until resetInternal sets
		// sendStreamNotFound again.
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null)
		{
			if (sendStreamNotFound)
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;
		return stream != null;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#close()
	 */
	public void close()
	{
		synchronized (lock)
		{
			//Note: clear the sequence number for the next stream
			lastSeq = -1;
		}
	}

	/**
	 * Restores the per-play state under lock and cancels any pending switch. With isComplete,
	 * lastSeq is set to the newest queued packet, so playback starts with packets arriving after
	 * the reset instead of replaying the queue.
	 */
	protected void resetInternal(boolean reset, boolean isComplete)
	{
		synchronized (lock)
		{
			lastSeq = -1;

			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;

			lastTC = -1;

			firstPacketTC = -1;

			sendFirstKeyFrame = true;
			checkStreamProperties = true;

			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;

			sentPlayStart = false;

			lastSendTime = -1;

			waitForKeyFrame = true;

			lastTCOffset = 0;

			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;

			playlistEnd = false;

			bufferEmptyOnce = false;

			sendStreamNotFound = true;

			waitForBufferFillStarTime = -1;

			liveSwitch.set(null);
			
			sendPlaySwitch = false;
			
			if (isComplete)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket firstPacket = getLastPacket(stream);
					if (firstPacket != null)
						lastSeq = firstPacket.getSeq();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#resetNoLookup()
	 */
	public void resetNoLookup()
	{
		// Reports the stop once with lastTC as a log value, then resets without setting lastSeq,
		// so the next pass starts from the oldest queued packet or the instant-on position.
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(255 / 42, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.getChars("", 45 + 113), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#reset(boolean)
	 */
	public void reset(boolean reset)
	{
		// Same stop reporting as resetNoLookup, then a reset that sets lastSeq to the newest
		// queued packet.
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 848 / 249), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.getChars("", 56 - 11), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(reset, true);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#shutdown()
	 */
	public void shutdown()
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#pause(int, long)
	 */
	public void pause(int pause, long location)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#pauseRaw(int, long)
	 */
	public void pauseRaw(int pause, long location)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#seek(int)
	 */
	public void seek(int seekTo)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#stopName(java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, int)
	 */
	public void stopName(String playName, String bufferName, String bufferName2, String metaData, double playStart, double playLen, int playTransition)
	{
	}
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#switchName(java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, int)
	 */
	public void switchName(String playName, String bufferName, String bufferName2, String metaData, double playStart, double playLen, int playTransition)
	{
		// Stores a pending switch that playAllInternal plans and playAll completes. When the
		// stream type's property enables it, the name is first mapped through
		// MediaStreamMediaCasterUtils. Only playName, bufferName and playTransition are passed on.
		IMediaStream parentStream = stream.getParent();

		IApplicationInstance appInstance = parentStream.getStreams().getAppInstance();

		String streamType = stream.getParent().getStreamType();
		boolean findStream = false;
		
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			WMSProperties wProps = streamItem.getProperties();
			findStream = wProps.getPropertyBoolean(JSON.getChars("", 29 * 39), findStream);
		}
		
		if (findStream)
			playName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, parentStream.getClient(), playName);

		liveSwitch.set(new LivePlayerSwitch(playName, bufferName, playTransition));
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#setName(java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, int)
	 */
	public void setName(String playName, String bufferName, String bufferName2, String metaData, double playStart, double playLen, int playTransition)
	{
		// Stores only the start, length and transition; the stream name itself is not changed
		// here.
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#interruptPlay()
	 */
	public void interruptPlay()
	{
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#startPlay()
	 */
	public void startPlay()
	{
		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#switchPlay()
	 */
	public void switchPlay()
	{
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#setBufferTime(int)
	 */
	public void setBufferTime(int bufferTime)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#updateLoggingValues()
	 */
	public void updateLoggingValues()
	{
		// Publishes lastTC, clamped at 0 when nothing was sent, and only when that log value is
		// not already set.
		long currTimecode = lastTC;
		if (currTimecode < 0)
			currTimecode = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.getChars("", 55 * 13)))
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(99 - 56, ""), new Long(currTimecode));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#length()
	 */
	public double length()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#size()
	 */
	public long size()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.ILivePlayer#getLastTimecodeOffset()
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
	
}
