/*
 * Routes each packet of a live source through the transcode. handlePacket counts audio and video
 * packets and records the first codecs under the lock, holds packets while the bitrate calculator
 * is still measuring, and on the first packet after that runs setupSession once. It then passes
 * the held packets and the current one to sendPacket outside the lock. setupSession starts the
 * native instance, builds destinations and workers, and only then sets active, which sendPacket
 * checks before dispatching. shutdown reverses this: it clears active, stops the sorter and
 * workers, then the destinations, and destroys the native instance last.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One live stream's transcode: the native transcoder instance, the per-destination sessions
 * (publishers), and the workers packets flow through: video decoder -> scaler -> video encoders,
 * audio decoder -> audio encoders, data encoders, and the packet sorter with its sort adders.
 * Packets are held while the source bitrates are measured (for bitrates given as
 * ${SourceVideoBitrate} or ${SourceAudioBitrate}); the workers are set up on the first packet
 * after that and the held packets handed on.
 */
public class TranscoderSession
{
	/**
	 * Guards setup, active, the held packets, the codecs, the packet counters and the destination,
	 * data encoder and sort adder maps. Packet dispatch to workers runs outside it.
	 */
	private Object lock = new Object();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;
	private String contextStr = "";

	private TranscoderSessionNative nativeSession = null;
	/**
	 * Native instance handle; 0 means none yet, creation failed, or it was destroyed, and native
	 * logging and destruction are skipped then.
	 */
	private long nativeObj = 0;
	/**
	 * Keys are contextType and contextIndex joined as text: type 2 with index 5 gives "25".
	 * Guarded by its own monitor rather than lock.
	 */
	private Map<String, String> logContextNames = new HashMap<String, String>();

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	/**
	 * Linked so getSessionDestinations returns destinations in the order setupSession created
	 * them.
	 */
	private Map<String, TranscoderSessionDestination> sessionDestinations = new LinkedHashMap<String, TranscoderSessionDestination>();

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = new ArrayList<TranscoderWorkerVideoEncoder>();
	private List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = new ArrayList<TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private TranscoderPacketSorterSession packetSorter = null;

	/**
	 * Set at the start of setupSession and never cleared, so setup runs at most once even when
	 * native init fails.
	 */
	private boolean setup = false;
	private boolean active = false;
	/**
	 * Packets kept while the source bitrates are measured, handed on in arrival order once setup
	 * runs.
	 */
	private List<AMFPacket> heldPackets = new ArrayList<AMFPacket>();
	private IMediaStream sourceStream = null;

	/**
	 * -1 until the first non-empty packet of that type gives the codec.
	 */
	private int sourceVideoCodec = -1;
	private int sourceAudioCodec = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	private long sourceVideoBitrate = 0;
	private long sourceAudioBitrate = 0;
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;

	/**
	 * Default limits offered to callers through their getters and setters; nothing in this class
	 * reads them.
	 */
	private int maxPacketsWaiting = 1000;
	private int decoderVideoPendingFrameMax = 150;

	/**
	 * Must run before handlePacket. The calculator is switched on only when some destination gives
	 * its bitrate as a string needing the source bitrate.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		this.contextStr = liveStreamTranscoder.getContextStr();
		bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		bitrateCalculator.setCalculating(needsSourceBitrate());
	}

	private final boolean needsSourceBitrate()
	{
		// Disabled destinations count too, although resolveBitrate later skips them.
		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			if (destination.getVideo() != null && destination.getVideo().getBitrateStr() != null)
				return true;
			if (destination.getAudio() != null && destination.getAudio().getBitrateStr() != null)
				return true;
		}
		return false;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Collected under the lock and sent after it, so decoder and encoder work never runs while
		// the lock is held.
		List<AMFPacket> toSend = new ArrayList<AMFPacket>();
		synchronized(lock)
		{
			switch (packet.getType())
			{
				// 8 is audio and 9 is video. Zero-size packets are counted but cannot set the
				// codec.
				case 8:
					mediaPacketsAudioProcessed++;
					if (sourceAudioCodec < 0 && packet.getSize() > 0)
						sourceAudioCodec = FLVUtils.getAudioCodec(packet);
					break;
				case 9:
					mediaPacketsVideoProcessed++;
					if (sourceVideoCodec < 0 && packet.getSize() > 0)
						sourceVideoCodec = FLVUtils.getVideoCodec(packet);
					break;
			}

			if (!setup)
			{
				// While measuring, each packet is both given to the calculator and held. The
				// method returns until the calculator says it is done.
				if (bitrateCalculator.isCalculating())
				{
					bitrateCalculator.handlePacket(stream, packet);
					heldPackets.add(packet);
					if (bitrateCalculator.isCalculating())
						return;
				}
				// Reached on the first packet when no measuring is needed, or on the packet that
				// finished measuring.
				setupSession(stream);
				toSend.addAll(heldPackets);
				heldPackets.clear();
				// The packet that ended measuring is already held. Example: measuring ends on
				// packet 40; heldPackets has 1..40 and packet 40 is not added again.
				if (!toSend.contains(packet))
					toSend.add(packet);
			}
			else
				toSend.add(packet);
		}

		for (AMFPacket sendPacket : toSend)
			sendPacket(stream, sendPacket);
	}

	/**
	 * Packets are dropped whenever the session is not active, which covers the time before setup
	 * finishes, after shutdown, and a failed native init.
	 */
	private final void sendPacket(IMediaStream stream, AMFPacket packet)
	{
		if (!isActive())
			return;
		switch (packet.getType())
		{
			// The sorter is told the submit timecode before the decoder gets the packet, so it
			// knows what to wait for.
			case 8:
				if (packetSorter != null)
					packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				if (audioDecoderWorker != null)
					audioDecoderWorker.handlePacket(stream, packet);
				break;
			case 9:
				if (packetSorter != null)
					packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				if (videoDecoderWorker != null)
					videoDecoderWorker.handlePacket(stream, packet);
				break;
			// Data packets (15 and 18) go unchanged to every data encoder.
			case 15:
			case 18:
				if (packetSorter != null)
					packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
				for (TranscoderWorkerDataEncoder dataWorker : getDataEncoderWorkers())
					dataWorker.addPassThroughPacket(packet);
				break;
		}
	}

	/**
	 * Passed on whether or not setup has run; before setup there are no destinations, so only the
	 * calculator sees it.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long pos, boolean pub)
	{
		bitrateCalculator.inspectOnMetaData(stream, packet);
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.updateOnMetadata(packet, pos, pub);
	}

	/**
	 * Sets up the native instance, the destinations (publishers) and the workers.
	 */
	private final void setupSession(IMediaStream stream)
	{
		// Runs inside handlePacket's lock, so the nested synchronized blocks below re-enter the
		// same monitor.
		setup = true;
		sourceStream = stream;

		sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
		sourceVideoBitrateAvailable = sourceVideoBitrate > 0;
		sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
		sourceAudioBitrateAvailable = sourceAudioBitrate > 0;
		// A bitrate of 0 means none was measured, and no notification is sent for it.
		if (sourceVideoBitrateAvailable)
			liveStreamTranscoder.notifyCalculateSourceVideoBitrate(sourceVideoBitrate);
		if (sourceAudioBitrateAvailable)
			liveStreamTranscoder.notifyCalculateSourceAudioBitrate(sourceAudioBitrate);

		// On failure nothing else is built and active stays false, so sendPacket drops every later
		// packet.
		if (!initNative())
			return;

		List<TranscoderStreamDestination> destinations = new ArrayList<TranscoderStreamDestination>();
		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			if (destination.isEnable())
				destinations.add(destination);
		}

		int videoEncodes = 0;
		int videoPassThrough = 0;
		int audioEncodes = 0;
		int audioPassThrough = 0;
		// Example: destination A encodes video, B passes it through, C has video disabled; that
		// gives videoEncodes 1 and videoPassThrough 1.
		for (TranscoderStreamDestination destination : destinations)
		{
			// Bitrate placeholders are resolved before the destination session is created from the
			// destination.
			resolveBitrate(destination.getVideo());
			resolveBitrate(destination.getAudio());

			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
			sessionDestination.init(stream);
			synchronized(lock)
			{
				sessionDestinations.put(destination.getName(), sessionDestination);
			}
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (video != null && !video.isDisable())
			{
				if (video.isPassThrough())
					videoPassThrough++;
				else
					videoEncodes++;
			}
			TranscoderStreamDestinationAudio audio = destination.getAudio();
			if (audio != null && !audio.isDisable())
			{
				if (audio.isPassThrough())
					audioPassThrough++;
				else
					audioEncodes++;
			}
		}

		// Buffer counts come from the transcoder's config; encoder and pass-through counts from
		// the loop above.
		sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(videoEncodes);
		sessionVideo.setPassThroughCount(videoPassThrough);
		sessionVideo.setDecoderCodec(sourceVideoCodec);
		sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(audioEncodes);
		sessionAudio.setPassThroughCount(audioPassThrough);
		sessionAudio.setDecoderCodec(sourceAudioCodec);

		if (liveStreamTranscoder.isSortPackets())
		{
			// Only when packet sorting is on. As a daemon thread it does not keep the JVM running,
			// and it starts only after every worker exists.
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(contextStr);
			packetSorter.setDaemon(true);
		}

		// the workers look each other up while they are initialized: make them all first
		TranscoderStreamSource source = transcoderStream.getSource();
		videoDecoderWorker = new TranscoderWorkerVideoDecoder();
		videoScalerWorker = new TranscoderWorkerVideoScaler();
		audioDecoderWorker = new TranscoderWorkerAudioDecoder();
		for (TranscoderStreamDestination destination : destinations)
		{
			TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
			sortAdder.init(liveStreamTranscoder, destination);
			sortAdderWorkers.put(destination.getName(), sortAdder);
		}
		// Initialized after all sort adders exist and before any encoder is created: scaler first,
		// then video decoder, then audio decoder.
		videoScalerWorker.init(liveStreamTranscoder, source.getVideo());
		videoDecoderWorker.init(liveStreamTranscoder, source.getVideo());
		audioDecoderWorker.init(liveStreamTranscoder, source.getAudio());

		for (TranscoderStreamDestination destination : destinations)
		{
			String name = destination.getName();
			// An encoder worker and encode session are made for every destination with a video
			// part, even a disabled or pass-through one; the counts above are what tell those
			// cases apart. The same holds for audio and data below.
			if (destination.getVideo() != null)
			{
				TranscoderSessionVideoEncode videoEncode = sessionVideo.addEncodeSession(name);
				liveStreamTranscoder.notifySessionVideoEncodeCreate(videoEncode);
				TranscoderWorkerVideoEncoder worker = new TranscoderWorkerVideoEncoder();
				worker.init(liveStreamTranscoder, destination.getVideo());
				videoEncoderWorkers.add(worker);
				liveStreamTranscoder.notifySessionVideoEncodeInit(videoEncode);
			}
			if (destination.getAudio() != null)
			{
				TranscoderSessionAudioEncode audioEncode = sessionAudio.addEncodeSession(name);
				liveStreamTranscoder.notifySessionAudioEncodeCreate(audioEncode);
				TranscoderWorkerAudioEncoder worker = new TranscoderWorkerAudioEncoder();
				worker.init(liveStreamTranscoder, destination.getAudio());
				audioEncoderWorkers.add(worker);
				liveStreamTranscoder.notifySessionAudioEncodeInit(audioEncode);
			}
			if (destination.getData() != null)
			{
				TranscoderSessionDataEncode dataEncode = sessionData.addEncodeSession(name);
				liveStreamTranscoder.notifySessionDataEncodeCreate(dataEncode);
				TranscoderWorkerDataEncoder worker = new TranscoderWorkerDataEncoder();
				worker.init(liveStreamTranscoder, destination.getData());
				synchronized(lock)
				{
					dataEncoderWorkers.put(name, worker);
				}
				liveStreamTranscoder.notifySessionDataEncodeInit(dataEncode);
			}
		}

		if (packetSorter != null)
			packetSorter.start();
		// Set last, so sendPacket dispatches only once every worker and the sorter are in place.
		synchronized(lock)
		{
			active = true;
		}
	}

	/**
	 * Creates the native instance, answers its licence challenge and initializes it.
	 */
	private final boolean initNative()
	{
		try
		{
			nativeSession = TranscoderSessionNative.newSession();
			nativeObj = nativeSession.createInstance();
			// Native log lines are drained after create and again after init, so each step's
			// messages are logged in order.
			doNativeLogging();
			if (nativeObj == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderSession.initNative[" + contextStr + "]: no native transcoder instance");
				return false;
			}

			String lp = (String)MediaStreamBase.sinfo.get("");
			String z = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), lp);
			// The licence challenge is answered only when this check against the server
			// information succeeds; otherwise init proceeds without a response.
			if (z.indexOf(""+(String)MediaStreamBase.sinfo.get("")+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
			{
				TranscoderLongByReference challengeByRef = new TranscoderLongByReference();
				nativeSession.getLicenseChallenge(nativeObj, challengeByRef);
				byte[] tmpKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				byte[] tmpRsp = BufferUtils.longToByteArray(challengeByRef.value);
				// Bytes 3 and 5 of the challenge give the start offsets. For 16 steps, challenge
				// byte (kPos+i) mod 8 is XORed with key byte (rPos+i) mod 16, so each of the 8
				// challenge bytes is changed twice. For example, kPos 10 starts at byte 2.
				int kPos = tmpRsp[3] & 0xff;
				int rPos = tmpRsp[5] & 0xff;
				for(int i=0; i<16; i++)
					tmpRsp[(kPos+i) % 8] ^= tmpKey[(rPos+i) % 16];
				nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(tmpRsp));
			}

			nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
			long rc = nativeSession.initInstance(nativeObj);
			doNativeLogging();
			// A return code of 0 is success; anything else makes setupSession stop.
			return rc == 0;
		}
		catch (Exception e)
		{
			// Any exception is logged and init counts as failed.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSession.initNative[" + contextStr + "]: ", e);
		}
		return false;
	}

	/**
	 * A bitrate given as an expression of ${SourceVideoBitrate} / ${SourceAudioBitrate}
	 * becomes a number once the source bitrates are known.
	 */
	private final void resolveBitrate(TranscoderStreamDestinationBase track)
	{
		// Nothing to do for an absent track, a numeric bitrate or a disabled track.
		if (track == null || track.getBitrateStr() == null || track.isDisable())
			return;
		// Example: the video placeholder with a source video bitrate of 2500000 becomes "2500000",
		// which parses to 2500000.
		String expr = track.getBitrateStr().replace(TranscoderStream.VIDEOBITRATE_PLACEHOLDER, sourceVideoBitrate + "").replace(TranscoderStream.AUDIOBITRATE_PLACEHOLDER, sourceAudioBitrate + "").trim();
		try
		{
			// The text must be a plain whole number after substitution; otherwise the warning is
			// logged and the bitrate keeps its prior value.
			track.setBitrate((int)Long.parseLong(expr));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderSession.resolveBitrate[" + contextStr + "]: bitrate not a number: " + track.getBitrateStr());
		}
	}

	/**
	 * Drains the native instance's pending log lines. Each line gets the session context plus
	 * "/name" when its context key is mapped, and is logged at the matching level. Levels outside
	 * 1..5 are dropped.
	 */
	public void doNativeLogging()
	{
		if (nativeSession == null || nativeObj == 0)
			return;
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);
		if (logStatements.size() == 0)
			return;
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		for (TranscoderLogStatement logStatement : logStatements)
		{
			String context = contextStr;
			if (logStatement.contextType >= 0)
			{
				String name = null;
				synchronized(logContextNames)
				{
					name = logContextNames.get(logStatement.contextType + "" + logStatement.contextIndex);
				}
				if (name != null)
					context += "/" + name;
			}
			String msg = "[" + context + "] " + logStatement.statement;
			switch (logStatement.level)
			{
				case 1:
					logger.debug(msg);
					break;
				case 2:
					logger.info(msg);
					break;
				case 3:
					logger.warn(msg);
					break;
				case 4:
					logger.error(msg);
					break;
				case 5:
					logger.fatal(msg);
					break;
			}
		}
	}

	/**
	 * The key must be built as contextType followed by contextIndex, as text, to match what
	 * doNativeLogging looks up.
	 */
	public void addLogContextMap(String key, String name)
	{
		synchronized(logContextNames)
		{
			logContextNames.put(key, name);
		}
	}

	/**
	 * Only the destinations are reset; the workers and native instance carry on.
	 */
	public void resetStream(IMediaStream stream)
	{
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.reset();
	}

	public void close(IMediaStream stream)
	{
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.close();
	}

	/**
	 * Workers are collected under the lock and stopped outside it. The sorter is shut down before
	 * the workers, and the destinations after them.
	 */
	public void shutdown(IMediaStream stream)
	{
		List<TranscoderWorkerBase> workers = new ArrayList<TranscoderWorkerBase>();
		synchronized(lock)
		{
			active = false;
			heldPackets.clear();
			if (videoDecoderWorker != null)
				workers.add(videoDecoderWorker);
			if (videoScalerWorker != null)
				workers.add(videoScalerWorker);
			if (audioDecoderWorker != null)
				workers.add(audioDecoderWorker);
			workers.addAll(videoEncoderWorkers);
			workers.addAll(audioEncoderWorkers);
			workers.addAll(dataEncoderWorkers.values());
			workers.addAll(sortAdderWorkers.values());
		}
		if (packetSorter != null)
			packetSorter.shutdown();
		for (TranscoderWorkerBase worker : workers)
		{
			worker.deactivate();
			worker.destroy();
		}
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.shutdown();
		// A final log drain happens before destroy. Zeroing the handle keeps a second shutdown
		// from destroying the instance again.
		if (nativeSession != null && nativeObj != 0)
		{
			doNativeLogging();
			nativeSession.destroyInstance(nativeObj);
			nativeObj = 0;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	/**
	 * @return true when this session runs on the native instance with that handle
	 */
	public boolean isSessionActive(long sessionNumber)
	{
		synchronized(lock)
		{
			return active && nativeObj != 0 && nativeObj == sessionNumber;
		}
	}

	public List<Publisher> getPublishers()
	{
		// Destinations without a publisher are skipped.
		List<Publisher> publishers = new ArrayList<Publisher>();
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publishers.add(publisher);
		}
		return publishers;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		synchronized(lock)
		{
			// A copy, so callers can iterate while destinations are added under the lock.
			return new ArrayList<TranscoderSessionDestination>(sessionDestinations.values());
		}
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(lock)
		{
			return sessionDestinations.get(name);
		}
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public IMediaStream getSourceStream()
	{
		return sourceStream;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 * Returns the list itself, not a copy, and without the lock; the same is true for the audio
	 * encoder list.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		return videoEncoderWorkers;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		return audioEncoderWorkers;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		synchronized(lock)
		{
			return dataEncoderWorkers.get(name);
		}
	}

	private final List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		synchronized(lock)
		{
			// A copy taken under the lock, so sendPacket can loop over it without holding the
			// lock.
			return new ArrayList<TranscoderWorkerDataEncoder>(dataEncoderWorkers.values());
		}
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		synchronized(lock)
		{
			return sortAdderWorkers.get(name);
		}
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderWorkerSortAdder>(sortAdderWorkers.values());
		}
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	public int getMaxPacketsWaiting()
	{
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting)
	{
		this.maxPacketsWaiting = maxPacketsWaiting;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	/**
	 * The four bitrate values are set once in setupSession; before that they read false and 0.
	 */
	public boolean isSourceVideoBitrateAvailable()
	{
		return sourceVideoBitrateAvailable;
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		return sourceAudioBitrateAvailable;
	}

	public long getSourceVideoBitrate()
	{
		return sourceVideoBitrate;
	}

	public long getSourceAudioBitrate()
	{
		return sourceAudioBitrate;
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
}
