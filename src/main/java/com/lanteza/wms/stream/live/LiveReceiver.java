/*
 * Receives a live published stream chunk by chunk for audio, video and data, and puts each
 * completed packet on a timed play list that players read. The add*Data methods build each packet
 * and apply the configured delay, and keep a map from timecode to codec config packet. They also
 * forward each packet to the packetizer, transcoder and DVR runners and call flushIfDue.
 * flushIfDue periodically moves pending or sorted packets into a fresh copy of the play list,
 * trims it to the latency window and publishes it atomically through playPackets. While the stream
 * has no name yet, runner calls are queued as delay holders and replayed later. init must run
 * before any other call, and resetTimecodes and close clear the shared state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Default values for the sortBufferSize and sortPackets fields; init can override both from
	 * stream properties.
	 */
	public static final int DEFAULT_SORTBUFFERSIZE = 250;
	public static final boolean DEFAULT_SORTPACKETS = false;

	/**
	 * A runner action recorded while the receiver is still delayed. handleDelayed maps type 1 to
	 * metadata, 2 to a packet, 3 to a timecode reset, 4 to close and 5 to shutdown. Fields that a
	 * constructor does not set keep -1, null or false.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean flag = false;
		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}
	
	/**
	 * Set by init. Almost every method dereferences it, so init has to come before any add, flush
	 * or close call.
	 */
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when sorting is off. When sortPackets is true
	 * the sorter holds them instead, and this list stays empty.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * The newest key frame queued since the last unsorted flush. flushPackets moves it into
	 * lastKeyFramePacket and clears it.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Packets being assembled from chunks, one per media type. Each is null between packets, and
	 * the getXMissing methods read it to report the bytes still outstanding.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Counts every saved packet of any type. When sorting is off it becomes the packet sequence
	 * number, and it also decides when maxTimecode is refreshed.
	 */
	private long packetCount = 0;
	/**
	 * Sequence counter for packets released by the sorter. It is separate from packetCount because
	 * sorting can reorder packets.
	 */
	private long sortedCount = 0;
	/**
	 * Trim window in milliseconds of absolute timecode. trim drops packets older than the newest
	 * packet minus this value.
	 */
	private int maxLatency = 8000;
	/**
	 * Together with maxLatency this caps the list size in trim's second pass. With the defaults
	 * the cap is 200 * 8000 / 1000 = 1600 packets.
	 */
	private int maxPacketsPerSecond = 200;
	/**
	 * Passed to the AMFPacket constructor for every audio and video packet this class creates.
	 */
	private int src = 0;
	/**
	 * Milliseconds added to every incoming audio or video timecode before any other use. init
	 * reads them from stream properties.
	 */
	private int audioDelay = 0;
	private int videoDelay = 0;
	
	/**
	 * Per-type timecode markers, where -1 means none yet. Recv is set when a packet is saved.
	 * Flush copies Recv at each flush. Sent copies Flush whenever getPlayPackets is called.
	 */
	private long lastRecvAudioTC = -1;
	private long lastRecvVideoTC = -1;
	private long lastRecvDataTC = -1;
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	private ThreadPool threadPool = null;
	/**
	 * When true, every flush queues a ThreadedNotify pass that wakes play clients and RTSP
	 * sessions.
	 */
	private boolean idleNotify = false;
	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	/**
	 * Created in init only when sortPackets is on. resetTimecodes always replaces it.
	 */
	private LiveReceiverPacketSorter packetSorter = null;
	
	/**
	 * Minimum advance, in both timecode and wall-clock milliseconds, between two flushes that are
	 * not forced.
	 */
	private int flushInterval = 50;
	/**
	 * The highest timecode handed to flushIfDue since the last reset. The lastFlush pair below
	 * records timecode and wall time at the last timed flush.
	 */
	private long flushTimecode = -1;
	private long lastFlushTimecode = -1;
	private long flushWallTime = -1;
	private long lastFlushRTTimecode = -1;
	/**
	 * Wall time and flush timecode at the first flush. Each later flush measures timecodeOffset
	 * against them.
	 */
	private long firstFlushTimecode = -1;
	private long firstFlushWallTime = -1;
	private long lastFlushTime = -1;
	private long lastDebugTime = -1;
	private boolean debugTimecodes = false;
	private boolean traceTimecodes = false;
	
	/**
	 * Recomputed on every flush as wall time elapsed since the first flush minus timecode elapsed
	 * since then. A positive value means wall time has run ahead of the stream timecodes.
	 */
	private long timecodeOffset = 0; // rt - timecode
	/**
	 * Counts consecutive trim calls whose head pass removed nothing. At 3 it triggers the deeper
	 * second pass.
	 */
	private int trimStreak = 0;
	private boolean trimmed = false;
	
	/**
	 * Atomic because getMaxTimecode can be read from other threads. maxTimecodeCount holds the
	 * packetCount at which maxTimecode was last set.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeCount = new AtomicLong(-1);
	
	/**
	 * The list handed to readers. flushPackets builds a new list and swaps it in, so a list a
	 * reader already holds is not changed by a flush.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> playPacketsSnapshot = new AtomicReference<List>(new ArrayList());
	/**
	 * Newest key frame published by a flush. The next flush replaces it, and resetTimecodes and
	 * close set it to null.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	/**
	 * The latest merged metadata packet. onStreamStart hands it to new players.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Track a video header sequence. Video packets are not saved from the packet that starts it
	 * through the packet that ends it.
	 */
	private boolean videoHeaderSeen = false;
	private boolean videoHeaderEnded = false;
	
	/**
	 * Codec config packets keyed by timecode. A null value marks the point where a codec without
	 * config packets took over. This map's monitor also guards audioCodecId and the count field.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioCodecConfigCount = 0;
	/**
	 * Stay true until codec info has been reported once for the current codec. Codecs without
	 * config packets use this so they notify only once.
	 */
	private boolean audioCodecConfigPending = true;
	private boolean videoCodecConfigPending = true;
	private AtomicReference<AMFPacket> audioCodecConfigLast = new AtomicReference<AMFPacket>(null);

	/**
	 * The same scheme as the audio map, for video. Its monitor also guards videoCodecId in
	 * addVideoData and getVideoCodecId.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigLast = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Runners that receive each packet. Each stays null when the stream has nothing of that kind
	 * configured.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;

	/**
	 * Each flag makes initPacketizers start its kind of runner once. close can set
	 * transcoderPending back to true so transcoders start again.
	 */
	private boolean packetizerPending = true;
	private boolean dvrPending = true;
	private boolean transcoderPending = true;

	/**
	 * Actions queued while delayed is true. handleDelayed replays them in arrival order.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayed = true;
	
	/**
	 * The codec id from the most recent packet of each type, or -1 before any packet arrives or
	 * after resetTimecodes.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean logAbsTimecode = false;
	
	private ThreadedNotify threadedNotify = null;

	/**
	 * Options read in init that turn on rewriting of H.264 or H.265 NAL packets in addVideoData.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalMix = false;
	private int nalMixParam = 3;
	private boolean insertSpsPps = false;

	/**
	 * Set by whichever add method handles the first packet. While it is non-null and invalid,
	 * every incoming chunk is ignored.
	 */
	private LicenseHolder streamLicense = null;
	
	/**
	 * lockFirst makes sure exactly one of the three add methods does the first-packet setup.
	 * lockFlush serializes flushIfDue and flushPackets.
	 */
	private boolean firstPacket = true;
	private Object lockFirst = new Object();
	private Object lockFlush = new Object();
	
	/**
	 * Per-type debug state. The first 30 packets of a type keep moving the reference wall time and
	 * timecode, and each later packet logs its drift from that reference.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoCount = 0;

		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioCount = 0;

		long dataWallTime = -1;
		long dataTimecode = -1;
		int dataCount = 0;
		
		long lastPlayTimecode = -1;
	}
	
	private PacketTimecodeDebug timecodeDebug = null;
	private String debugStreamName = null;
	private boolean mergeMetadata = false;
	private boolean rewriteMetadata = false;
	private boolean logPackets = false;
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;
	private boolean logNal = false;
	private boolean referrerMatch = false;
	
	/**
	 * Set to true by initPacketizers. shutdown and close call getAndSet(false), so transcoder
	 * shutdown runs at most once per start.
	 */
	private AtomicBoolean shutdownFlag = new AtomicBoolean(true);
	
	/**
	 * Drains notifyQueue on a pool thread. Each entry triggers one pass that calls doIdle on the
	 * stream's play clients and on RTSP sessions playing the same name. processingCompleted turns
	 * true only when the queue is empty under its lock, so at most one runner is active.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		public void run()
		{
			for (;;)
			{
				synchronized (notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					// Entries are only tokens: each one removed stands for one more wakeup pass,
					// and its value is never read.
					notifyQueue.remove(0);
				}

				List<IMediaStream> playStreams = appInstance.getPlayStreamsByName(stream.getName());

				if (playStreams != null)
				{
					for(IMediaStream playStream : playStreams)
					{
						((Client)playStream.getClient()).doIdle();
					}
				}
				
				// Only RTSP sessions whose stream is in play mode and has exactly this stream's
				// name are woken.
				List<RTPSession> rtpSessions = appInstance.getRTPSessions();
				if(rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					for(RTPSession rtpSession : rtpSessions)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if(rtspStream != null && rtspStream.isModePlay())
						{
							String rtspStreamName = rtspStream.getStreamName();
							if(rtspStreamName != null && rtspStreamName.equals(streamName))
							{
								rtpSession.doIdle();
							}
						}
					}
				}

			}
		}
	}

	/**
	 * For each transcoder ID in the stream's list that the app's transcoder control accepts and
	 * the vhost defines, creates a transcoder with a license holder and checks it against the
	 * license counter. It registers the transcoder with the server and records it on the stream
	 * and in a local map. If at least one was recorded, a runner is built on the vhost handler
	 * pool and given that map.
	 */
	private final void startTranscoders()
	{		
		IVHost vhost = null;
		Map transcoderMap = new HashMap();
		int transcodeCount = 0;
		String transcoderIDList = this.stream.getLiveStreamTranscoderList();
		if (transcoderIDList != null && transcoderIDList.length() > 0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();

			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
				
				
				// The configured ID list is split into entries. Each entry is trimmed and empty
				// ones are skipped below.
				String transcoderIDLisArray[] = transcoderIDList.replace("", "").replace("", "").split(JSON.getChars("", 15 * 19));

				for (int i = 0; i < transcoderIDLisArray.length; i++)
				{
					
					String transcoderID = transcoderIDLisArray[i].trim();
					boolean isLiveStreamTranscode = transcoderID.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderID, this.stream);

					if (isLiveStreamTranscode)
					{
						LiveStreamTranscoderItem transcoderDef = transcoderList.getLiveStreamTranscoderDef(transcoderID);
						
						if (transcoderDef != null)
						{
							if(LiveStreamTranscoder.isTranscoderAvailable())
							{
								ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(this.stream, transcoderDef, 1);
								if(transcoder != null)
								{
									LicenseHolder licenseHolder = transcoder.getLicenseHolder();
									if(licenseHolder != null)
									{
										boolean licenseValid = false;
										if(transcoder.isTemplateLoaded())
										{
											
											try
											{			
												int scope = 1;
												BigInteger signedProduct = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 41 + 44));
												BigInteger signedLicense = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-42 - -28, ""));
												byte[] product = signedProduct.toByteArray();
												byte[] license = signedLicense.toByteArray();
												byte[] licenseBytes1 = new byte[ModuleConnect.lc.length];
												byte[] licenseBytes2 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, licenseBytes1, 0, ModuleConnect.lc.length);
												System.arraycopy(ModuleConnect.lc, 0, licenseBytes2, 0, ModuleConnect.lc.length);
												for(int i1=0;i1<licenseBytes2.length;i1++)
												{
													licenseBytes2[i1] = (byte) (licenseBytes2[i1] ^ product[(i1+11)%product.length]);
												}
												
												// Validation and accept or reject against the vhost
												// counter run while holding the server-wide
												// counter's monitor. This keeps each
												// validate-then-record pair atomic against other
												// transcoders starting at the same time.
												boolean exceededMaxCount = false;
												LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(scope);
												LicenseCounter vhostLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(scope);
												boolean connectionValid;
												// check the license counter for room for another transcoder
												synchronized(licenseCounter)
												{
													connectionValid = vhostLicenseCounter.validateNewConnection(licenseHolder, licenseBytes1);
													if (connectionValid)
													{
														vhostLicenseCounter.acceptConnection(licenseHolder, licenseBytes2);
														licenseValid = true;
													}
													else
													{
														vhostLicenseCounter.rejectConnection(licenseHolder, 0, licenseBytes2);
													}
												}
																									
												if (licenseBytes1 != null)
												{
													byte[] licenseBytes3 = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, licenseBytes3, 0, ModuleConnect.lc.length);
													
													for(int i1=0;i1<ModuleConnect.lc.length;i1++)
													{
														licenseBytes3[i1] = (byte) (licenseBytes3[i1] ^ license[(i1+3)%license.length]);
														licenseBytes3[i1] = (byte) (licenseBytes3[i1] ^ product[(i1+8)%product.length]);
														licenseBytes3[i1] = (byte) (licenseBytes3[i1] ^ license[(i1+2)%license.length]);
														licenseBytes3[i1] = (byte) (licenseBytes3[i1] ^ product[(i1+1)%product.length]);
														if(licenseBytes3[i1] != licenseBytes1[i1])
														{
															WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.lastIndexOf(183 / 58, "")+licenseBytes1[i1]+""+licenseBytes3[i1]);
															System.exit(1);
														}
													}

												}

												if (licenseBytes2 != null)
												{
													byte[] licenseBytes4 = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, licenseBytes4, 0, ModuleConnect.lc.length);
													
													for(int i1=0;i1<ModuleConnect.lc.length;i1++)
													{
														byte test1 = licenseBytes4[i1];
														byte test2 = licenseBytes4[i1] ^= product[(i1+11)%product.length];
														byte test3 = licenseBytes4[i1] ^= license[(i1+8)%license.length];
														if(licenseBytes2[i1] != licenseBytes4[i1])
														{
															WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(13 * 45, "")+i1+Base64.lastIndexOf(650 / 96, "")+licenseBytes2[i1]+JSON.getChars("", 1247 / 215)+licenseBytes4[i1]+JSON.getChars("", -35 - 20)+test1+""+test2+""+test3+""+Base64.lastIndexOf(1108 / 163, "")+product.length+""+license.length+Base64.lastIndexOf(111 - 46, "")+licenseBytes2.length+""+ModuleConnect.lc.length+""+licenseBytes4.length+"");
															System.exit(1);
														}
													}
												}

												if(!connectionValid)
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.getChars("", -22 - 2), appInstance.getContextStr() + "" + stream.getName()));
												}
											}
											catch (Exception e)
											{
												
											}
										}
										// When the license step did not accept the transcoder, it
										// is shut down and the app instance is told it was
										// destroyed. Errors from either call are swallowed.
										if(!licenseValid)
										{
											try
											{
												
												transcoder.shutdown(this.stream);
												stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, this.stream);
											}
											catch (Exception e)
											{
												
											}
										}
																								
										try
										{			
											BigInteger signedLicense = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(21 - -60, ""));
											BigInteger signedProduct = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 39 * 3));
											byte[] license = signedLicense.toByteArray();
											byte[] product = signedProduct.toByteArray();
											byte[] licenseBytes3 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, licenseBytes3, 0, ModuleConnect.lc.length);
											for(int i2=0;i2<licenseBytes3.length;i2++)
											{
												licenseBytes3[i2] = (byte) (licenseBytes3[i2] ^ license[(i2+11)%license.length]);
											}
											Server.getInstance().registerLiveStreamTranscoder(transcoder, licenseBytes3);
											if (licenseBytes3 != null)
											{
												byte[] licenseBytes4 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, licenseBytes4, 0, ModuleConnect.lc.length);
												
												for(int i1=0;i1<ModuleConnect.lc.length;i1++)
												{
													licenseBytes4[i1] = (byte) (licenseBytes4[i1] ^ license[(i1+11)%license.length]);
													licenseBytes4[i1] = (byte) (licenseBytes4[i1] ^ product[(i1+13)%product.length]);
													if(licenseBytes4[i1] != licenseBytes3[i1])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.getChars("", 63 * 55)+licenseBytes3[i1]+""+licenseBytes4[i1]);
														System.exit(1);
													}
												}

											}

										} catch (Exception err) {}
											
										stream.putLiveStreamTranscoder(transcoderID, transcoder);
										transcoderMap.put(transcoderID, transcoder);
										transcodeCount++;
									}
								}	
							}	
						}
					}
				}
			}
		}

		// vhost is non-null here, because the count only grows after appInstance was found and
		// vhost read from it.
		if (transcodeCount > 0)
		{
			this.transcoderRunner = new LiveStreamTranscoderRunner(this.stream, vhost.getHandlerThreadPool());
			this.transcoderRunner.setLiveStreamTranscoders(transcoderMap);
		}
	}

	/**
	 * Collects packetizer IDs from the stream's list that the app's packetizer control accepts and
	 * the vhost defines. Repeater definitions and definitions with one boolean property set are
	 * skipped. The map values stay null and only the keys are given to the runner.
	 */
	private final void startPacketizers()
	{
		IVHost vhost = null;
		Map packetizerMap = new HashMap();
		int packetizerCount = 0;
		
		String packetizerIDList = stream.getLiveStreamPacketizerList();
		if (packetizerIDList != null && packetizerIDList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
				
				String packetizerIDLisArray[] = packetizerIDList.replace("", "").replace("", "").split(Base64.lastIndexOf(-6 - 3, ""));
				for (int i = 0; i < packetizerIDLisArray.length; i++)
				{
					String packetizerID = packetizerIDLisArray[i].trim();
					
					if (packetizerID.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerID, stream))
					{
						LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(packetizerID);
						if (packetizerDef != null)
						{
							if (!packetizerDef.isRepeater())
							{
								if (!packetizerDef.getProperties().getPropertyBoolean(JSON.getChars("", 29 * 35), false))
								{
									packetizerMap.put(packetizerID, null);
									packetizerCount++;
								}
							}
						}
					}
				}
			}
		}
		
		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizerMap);
		}
	}
		
	/**
	 * For each DVR ID the app's DVR control accepts and the vhost defines, gets or creates the
	 * recorder from the stream set (the third argument is true) and records it on the stream. A
	 * runner is built when at least one recorder was found.
	 */
	private final void startDvrRecorders()
	{
		IVHost vhost = null;
		Map dvrMap = new HashMap();
		int dvrCount = 0;
		
		String dvrIDList = stream.getDvrRecorderList();
		if (dvrIDList != null && dvrIDList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrList = vhost.getDvrRecorderList();
				
				String idArray[] = dvrIDList.replace("", "").replace("", "").split(Base64.lastIndexOf(3 * 49, "HhH"));
				for (int i = 0; i < idArray.length; i++)
				{
					String dvrID = idArray[i].trim();
					if ((dvrID.length() > 0) && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrID, stream))
					{
						if (dvrList.getDvrRecorderDef(dvrID) != null)
						{
							ILiveStreamDvrRecorder dvr = stream.getStreams().getDvrRecorder(stream.getName(), dvrID, true);
							if (dvr != null)
							{
								stream.putDvrRecorder(dvrID, dvr);
								dvrMap.put(dvrID, dvr);
								dvrCount++;
							}
						}
					}
				}
			}
		}
			
		if (dvrCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrMap);
		}
	}

	/**
	 * Adds a wakeup token and submits ThreadedNotify only if no pass is running. If a flush
	 * arrives while a pass runs, its token is picked up by that same pass instead of starting a
	 * second thread.
	 */
	private final void scheduleNotify()
	{	
		boolean doNotify = false;
		synchronized (threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				doNotify = true;
				threadedNotify.processingCompleted = false;
			}
		}
		if (doNotify)
		{
			threadPool.execute(threadedNotify);
		}

		// Debug log of the play list size and the milliseconds since the previous notify. The
		// delta is 0 on the first call after a reset.
		if (debugTimecodes)
		{
			long currentTime = System.currentTimeMillis();
			
			long delta = 0;
			
			if (lastDebugTime == -1)
			{
				delta = 0;
			}
			else
			{
				delta = currentTime - lastDebugTime;
			}
			
			lastDebugTime = currentTime;
			
			String debugStr = JSON.getChars("", 96 + 91) + stream.getContextStr() + Base64.lastIndexOf(61 * 61, "") + this.playPackets.get().size() + JSON.getChars("", 31 * 7) + delta;
			WMSLoggerFactory.getLogger(null).debug(debugStr);
		}
	}

	/**
	 * Binds the receiver to its stream, creates the notify runner and reads tuning options from
	 * stream properties. Each option keeps its field default when the property is absent. No
	 * properties at all leaves every default in place.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(stream);

		this.threadPool = stream.getStreams().getVHost().getThreadPool();
		
		this.debugTimecodes = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			this.idleNotify = props.getPropertyBoolean(JSON.getChars("", 41 + 65),this.idleNotify);
			this.flushInterval = props.getPropertyInt(JSON.getChars("", -28 - 4),this.flushInterval);
			this.traceTimecodes = props.getPropertyBoolean(JSON.getChars("", 59 - 21),this.traceTimecodes);
			
			this.sortPackets = props.getPropertyBoolean(Base64.lastIndexOf(17 * 19, ""),this.sortPackets);
			this.sortBufferSize = props.getPropertyInt(JSON.getChars("", 4 - 52),this.sortBufferSize);
	
			this.audioDelay = props.getPropertyInt(JSON.getChars("", -55 - 42),audioDelay);
			this.videoDelay = props.getPropertyInt(Base64.lastIndexOf(73 + 7, ""),videoDelay);
			this.logAbsTimecode = props.getPropertyBoolean(JSON.getChars("", 13 * 21),logAbsTimecode);
			
			this.fixFrameType = props.getPropertyBoolean(JSON.getChars("", 753 / 213),fixFrameType);
			this.fixNalMix = props.getPropertyBoolean(Base64.lastIndexOf(243 / 73, ""),fixNalMix);
			this.nalMixParam = props.getPropertyInt(Base64.lastIndexOf(-58 - -37, ""),nalMixParam);
			this.insertSpsPps = props.getPropertyBoolean(JSON.getChars("", 43 * 7),insertSpsPps);
			
			this.mergeMetadata = props.getPropertyBoolean(Base64.lastIndexOf(-42 - 49, ""),mergeMetadata);
			this.rewriteMetadata = props.getPropertyBoolean(JSON.getChars("", 59 + 112),rewriteMetadata);
			this.logPackets = props.getPropertyBoolean(Base64.lastIndexOf(1349 / 203, ""),logPackets);
			this.logNal = props.getPropertyBoolean(Base64.lastIndexOf(51 * 7, ""),logNal);

			// Timecode debugging turns on when a specific property is true, or when debug logging
			// and traceTimecodes are both on. An optional property limits it to one stream name.
			if (props.getPropertyBoolean(JSON.getChars("", 18 - -8),false) ||
				debugTimecodes && traceTimecodes)
			{
				this.timecodeDebug = new PacketTimecodeDebug();
				this.debugStreamName = props.getPropertyStr(Base64.lastIndexOf(61 * 31, ""),null);
			}

			if (this.audioDelay != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf(37 * 33, "") + this.stream.getSrc() + Base64.lastIndexOf(523 / 79, "") + this.audioDelay);
			}

			if (this.videoDelay != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf(179 / 32, "") + this.stream.getSrc() + Base64.lastIndexOf(7 * 13, "") + this.videoDelay);
			}
			
			// The sorter is created only here and in resetTimecodes. Sorting enabled without this
			// would fail on the first add.
			if (this.sortPackets)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf(1231 / 231, "") + this.stream.getSrc() + Base64.lastIndexOf(-49 - 50, "") + this.sortBufferSize);
			}

		}
		
		if (this.debugTimecodes)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.getChars("", 13 * 25) + stream.getContextStr() + Base64.lastIndexOf(49 * 33, "") + this.idleNotify);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.lastIndexOf(873 / 133, "") + stream.getContextStr() + Base64.lastIndexOf(570 / 119, "") + this.flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.lastIndexOf(43 * 7, "") + stream.getContextStr() + JSON.getChars("", 109 + 117) + this.traceTimecodes); 
		}
	}

	/**
	 * Starts packetizers, DVR recorders and transcoders, each at most once per pending flag, in
	 * that order. Before starting transcoders it decides referrerMatch: true when the client's
	 * referrer equals a fixed string, and a stream property can override it.
	 */
	protected void initPacketizers()
	{
		if (this.packetizerPending)
		{
			this.startPacketizers();
			this.packetizerPending = false;
		}
		if (this.dvrPending)
		{
			this.startDvrRecorders();
			this.dvrPending = false;
		}
		if (this.transcoderPending)
		{
			IMediaStream stream = this.stream;
			if(stream != null)
			{
				IClient client = stream.getClient();
				if(client != null)
				{
					String referrer = client.getReferrer();
					if(referrer != null)
					{
						if((JSON.getChars("", 1100 / 224)).equals(referrer))
						{
							this.referrerMatch = true;
						}
					}
				}
			}
			
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					this.referrerMatch = props.getPropertyBoolean(JSON.getChars("", 738 / 148),this.referrerMatch);
				}
				WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 23 * 53)+stream.getContextStr()+Base64.lastIndexOf(31 - 4, "")+this.referrerMatch);
			}
			
			this.startTranscoders();
			
			// Re-arms shutdown so that the next shutdown or close can shut down the transcoders
			// that were just started.
			this.shutdownFlag.set(true);
			this.transcoderPending = false;
		}
	}
	
	private final void addDelayed(PacketizerDelayHolder puhl)
	{
		delayedHolders.add(puhl);
	}
	
	/**
	 * Replays queued actions in the order they arrived. A failing action is logged and does not
	 * stop the rest. The queue is cleared only after all actions have run.
	 */
	private final void handleDelayed()
	{
		if (delayedHolders.size() > 0)
		{
			for (PacketizerDelayHolder puhl : delayedHolders)
			{
				try
				{
					switch (puhl.type)
					{
						case 1:
							if (transcoderRunner != null) transcoderRunner.handleOnMetadata(puhl.packet, puhl.timecode, puhl.flag);
							break;
	
						case 2:
							if (packetizerRunner != null) packetizerRunner.handlePacket(puhl.packet);
							if (transcoderRunner != null) transcoderRunner.handlePacket(puhl.packet);
							if (dvrRunner != null) dvrRunner.handlePacket(puhl.packet);
							break;
	
						case 3:
							if (packetizerRunner != null) packetizerRunner.resetTimecodes();
							if (transcoderRunner != null) transcoderRunner.resetTimecodes();
							if (dvrRunner != null) dvrRunner.resetTimecodes();
							break;
	
						case 4:
							if (transcoderRunner != null) transcoderRunner.close();
							break;
	
						case 5:
							if (transcoderRunner != null) transcoderRunner.shutdown();
							break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -20 - 18) + stream.getContextStr() + "" + puhl.type + Base64.lastIndexOf(613 / 175, ""), e);
				}
			}
			
			delayedHolders.clear();
		}
	}

	/**
	 * Routes metadata to the transcoder runner. While delayed, the call is queued until the stream
	 * has a name or more than 100 actions are waiting. At that point the queue is replayed,
	 * delaying ends, and this call runs directly.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean isPassThrough)
	{
		boolean delay = true;
		
		if (delayed)
		{
			// More than 100 queued actions ends delaying even without a name. For example, the
			// 102nd delayed call replays the 101 stored actions and then runs itself.
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(28 + 92, "") + stream.getContextStr() + Base64.lastIndexOf(-50 - -51, ""));

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					handleDelayed();
				}
				
				delayed = false;
			}
			else
			{
				// Queued instead of run, so the direct call at the end of the method is skipped.
				delay = false;
				addDelayed(new PacketizerDelayHolder(1, packet, timecode, isPassThrough));
			}
		}

		if (delay)
		{
			initPacketizers();
			if (transcoderRunner != null) transcoderRunner.handleOnMetadata(packet, timecode, isPassThrough);
		}
	}
	
	/**
	 * Listeners are notified right away, but packetizer, transcoder and DVR runners see the packet
	 * only after delaying ends. Until then each packet is queued as a type 2 holder.
	 */
	protected void newPacket(AMFPacket packet)
	{
		stream.notifyLivePacket(packet);
		
		boolean delay = true;
		
		if (delayed)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 3 - 20)+stream.getContextStr()+JSON.getChars("", 1521 / 222));

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					handleDelayed();
				}
				
				delayed = false;
			}
			else
			{
				delay = false;
				addDelayed(new PacketizerDelayHolder(2, packet));
			}
		}

		if (delay)
		{
			initPacketizers();

			if (packetizerRunner != null) packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null) transcoderRunner.handlePacket(packet);
			if (dvrRunner != null) dvrRunner.handlePacket(packet);
		}
	}
	
	/**
	 * Tells every runner that timecodes restarted, or queues that reset as a type 3 holder while
	 * delayed. The delay rules are the same as in newOnMetadata.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean delay = true;
		
		if (delayed)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 41 + 94)+stream.getContextStr()+JSON.getChars("", 19 * 49));
				
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					handleDelayed();
				}

				delayed = false;
			}
			else
			{
				delay = false;
				addDelayed(new PacketizerDelayHolder(3));
			}
		}
		
		if (delay)
		{
			initPacketizers();
			
			if (packetizerRunner != null) packetizerRunner.resetTimecodes();
			if (transcoderRunner != null) transcoderRunner.resetTimecodes();
			if (dvrRunner != null) dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Forces a final flush so pending packets reach the play list, then clears buffers, timecode
	 * markers, codec config maps and codec ids, and tells the runners last. The sorter is always
	 * recreated here, even when sorting is off. Unlike close, packetCount and sortedCount keep
	 * counting.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(42 + 60, "")+stream.getContextStr() + JSON.getChars("", 49 + 6));

		flushIfDue(0, true);

		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;

		this.flushTimecode = -1;
		this.lastFlushTimecode = -1;
		this.flushWallTime = -1;
		this.lastFlushRTTimecode = -1;
		this.lastFlushTime = -1;

		this.lastDebugTime = -1;

		this.lastRecvAudioTC = -1;
		this.lastRecvVideoTC = -1;
		this.lastRecvDataTC = -1;
		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;
		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;

		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeCount.set(-1);
		trimStreak = 0;
		trimmed = false;

		videoHeaderSeen = false;
		videoHeaderEnded = false;
		
		this.videoCodecId = -1;
		this.audioCodecId = -1;
		
		this.firstFlushWallTime = -1;
		this.firstFlushTimecode = -1;
		
		playPackets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigLast.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigLast.set(null);
		this.audioCodecConfigPending = true;
		this.videoCodecConfigPending = true;

		if (timecodeDebug != null)
		{
			timecodeDebug = new PacketTimecodeDebug();
		}

		resetTimecodePacketizer();
	}

	/**
	 * Returns the bytes still missing from the video packet under assembly, or the caller's
	 * overall value when no video packet is in progress.
	 */
	public int getVideoMissing(int overallMissing)
	{
		AMFPacket packet = videoPacket;
		if(packet != null)
		{
			return packet.getMissing();
		}
		return overallMissing;
	}

	public int getDataMissing(int overallMissing)
	{
		AMFPacket packet = dataPacket;
		if(packet != null)
		{
			return packet.getMissing();
		}
		return overallMissing;
	}

	public int getAudioMissing(int overallMissing)
	{
		AMFPacket packet = audioPacket;
		if(packet != null)
		{
			return packet.getMissing();
		}
		return overallMissing;
	}

	/**
	 * Creates the packet under assembly sized for the whole payload, with type 8 for audio and 9
	 * for video; data packets use the stream's data type. Pending extra data is attached to this
	 * new packet only and then dropped.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(8, src, size);
			if (this.audioExtraData != null)
			{
				audioPacket.putAllExtraData(this.audioExtraData);
				this.audioExtraData = null;
			}
		}
	}

	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, size);
			if (this.videoExtraData != null)
			{
				videoPacket.putAllExtraData(this.videoExtraData);
				this.videoExtraData = null;
			}
		}
	}

	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
			if (this.dataExtraData != null)
			{
				dataPacket.putAllExtraData(this.dataExtraData);
				this.dataExtraData = null;
			}
		}
	}

	/*
	 * VIDEO
	 */

	public void startVideoPacket()
	{
		// A start while a video packet is still incomplete throws away the partial packet after a
		// warning.
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 17 * 3)+stream.getContextStr()+JSON.getChars("", 63 * 27));
			videoPacket = null;
		}
	}

	/**
	 * Appends a chunk to the video packet under assembly. When the packet is complete, this method
	 * works out the codec and header state, may rewrite H.264 or H.265 NAL framing, and records
	 * config packets. It then stamps timecodes, queues the packet and forwards it, and ends with a
	 * timed flush check.
	 */
	public void addVideoData(byte[] inBuffer, int inOffset, int length, int packetLen, long timecode)
	{
		// Whichever of the three add methods sees the first packet registers the stream license.
		// The flag swap under lockFirst keeps that registration from running twice.
		boolean doFirst = false;
		synchronized(this.lockFirst)
		{
			if(firstPacket)
			{
				doFirst = true;
				firstPacket = false;
			}
		}
		if(doFirst)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			// For transcoder output streams, a hash of the stream's extension, name and a server
			// value is compared with the stream's stored value. The result picks the argument
			// passed to addLicense.
			int splod = 0;
			if(stream.isTranscodeResult())
			{
				byte signature1[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String signature2 = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(signature1)+Base64.lastIndexOf(49 * 63, "");
				byte signature[] = signature2.getBytes();
				int hash = Integer.MAX_VALUE;
				for (int index = 0; index < signature.length; index++)
				{
					hash = (hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24))) ^ signature[index];
				}
				hash &= Integer.MAX_VALUE;
				if(hash == ((MediaStream)stream).getTss())
				{
					splod = 8;
				}
			}
			streamLicense = stream.getStreams().addLicense(stream, splod);
			if(streamLicense != null)
			{
				if(!streamLicense.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf(56 + 126, ""), appInstance.getContextStr() + "" + stream.getName()));
				}
			}
		}

		// With no license holder, chunks are accepted. With a holder, chunks are accepted only
		// while it is valid, and otherwise they are silently ignored.
		if (streamLicense == null || (streamLicense != null && streamLicense.isValid()))
		{

			ensureVideoPacket(packetLen);
	
			// Everything below runs only after addData returns 0. A partial packet stays in
			// videoPacket until later chunks complete it.
			if (videoPacket.addData(inBuffer, inOffset, length) == 0)
			{
				try
				{
					// The delay is applied first, so the stored config keys, seqTC and maxTimecode
					// all use the shifted timecode.
					timecode += videoDelay;
					
					int videoCodecId = -1;
					boolean saveFrame = true;
					boolean isExtendedHeader = false;
					boolean isHeaderOn = false;
					boolean isHeaderOff = false;
					int frameLen = packetLen;
	
					int lFirstByte = 0x00;
					int lSecondByte = 0x00;
	
					// FLV video tag layout: the low nibble of byte 0 is the codec id and the high
					// nibble is the frame type. For AVC and HEVC, byte 1 is the packet type: 0 for
					// config, 1 for NAL units.
					if (frameLen >= 1)
					{
						lFirstByte = videoPacket.getFirstByte();
						videoCodecId = lFirstByte & 0x0F;
					}
	
					if (frameLen >= 2)
					{
						lSecondByte = videoPacket.getSecondByte();
					}
	
					// check for the start or end of a header sequence
					if ((frameLen == 2) && (lFirstByte & 0x50) == 0x50)
					{
						// A two-byte packet with frame-type bits 0x50 set is a header marker.
						// Second byte 0 opens a header sequence and 1 closes it. Any other value
						// leaves header state unchanged.
						if ((lSecondByte == 0x00) || (lSecondByte == 0x01))
						{
							isExtendedHeader = true;
							isHeaderOn = lSecondByte == 0x00;
							isHeaderOff = lSecondByte == 0x01;
							if (isHeaderOn)
							{
								videoHeaderSeen = true;
								videoHeaderEnded = false;
							}
							else if (isHeaderOff)
							{
								videoHeaderEnded = true;
							}
						}
					}
	
					// skip while we're sequencing
					if (videoHeaderSeen)
						saveFrame = false;
					// The closing marker itself is still dropped, because saveFrame was decided
					// first. Only packets after it are saved again.
					if (videoHeaderEnded)
						videoHeaderSeen = false;
					
					// set the video codec id
					if (videoCodecId != -1)
					{
						// Written under the videoCodecConfigs monitor because getVideoCodecId
						// reads it under the same lock.
						synchronized(videoCodecConfigs)
						{
							this.videoCodecId = videoCodecId;
						}
					}

					boolean isCodecConfig = false;
					
					if (frameLen >= 2 && videoCodecId != -1)
					{
						// H.264 (7) or H.265 (12)
						if (videoCodecId == 7 || videoCodecId == 12)
						{
							// The length-field size comes from the AVCC or HVCC config in effect
							// at this timecode. It is 4 when no config is stored or the config
							// cannot be decoded.
							int nalunitSizeLenght = getNALUnitSizeLength(timecode, videoCodecId);
							
							// A NAL packet longer than 13 bytes, meaning 5 header bytes plus room
							// for a length field and a start code.
							if (!isExtendedHeader && lSecondByte == 1 && frameLen > 13) // NAL unit packet
							{
								int offset = 5;
								byte lb[] = videoPacket.getData();
								int lNalLen = BufferUtils.byteArrayToInt(lb, offset, nalunitSizeLenght);
								// Detects Annex-B data inside a single length field: the first
								// length spans the whole rest of the packet, and the payload
								// starts with 00 00 00 01. The length field is then dropped, so
								// the start code sits at offset 5.
								if (lNalLen == (frameLen - (nalunitSizeLenght+offset)))
								{
									offset += nalunitSizeLenght;
									if (lb[offset+0]==0x00 && lb[offset+1]==0x00 && lb[offset+2]==0x00 && lb[offset+3]==0x01)
									{
										byte lbout[] = new byte[frameLen-nalunitSizeLenght];
										System.arraycopy(lb, 0, lbout, 0, 5);
										offset = 5 + nalunitSizeLenght;
										System.arraycopy(lb, offset, lbout, 5, frameLen-(5+nalunitSizeLenght));
										videoPacket.setDataBuffer(lbout);
										
										int startIndex = 5;
										// Each following 4-byte start code is overwritten with the
										// 4-byte length of the NAL before it. The scan stops after
										// reaching a slice NAL (type 1 or 5), and the last length
										// covers the rest. For example, in a 26-byte buffer with a
										// second start code at 15, offset 5 gets 6 and offset 15
										// gets 7.
										for(int i=startIndex+4;i<lbout.length-4;i++)
										{
											if(lbout[i+0]==0x00 && lbout[i+1]==0x00 && lbout[i+2]==0x00 && lbout[i+3]==0x01)
											{
												int nalType = lbout[i+4] & 0x1f;
												int nalLen = i-startIndex-4;
												BufferUtils.intToByteArray(nalLen, lbout, startIndex, 4);
	
												startIndex = i;
												if(nalType==1 || nalType==5)
													break;
											}
										}
										
										int nalLen = lbout.length-startIndex-4;
										BufferUtils.intToByteArray(nalLen, lbout, startIndex, 4);
									}
								}
								
								// The size is reread because the buffer may have been replaced
								// above. The fixes below check it before touching the payload.
								frameLen = videoPacket.getSize();

								// The length/start-code mix repair is applied only with 4-byte
								// length fields. On failure it logs and keeps the current buffer.
								if (nalunitSizeLenght == 4 && (fixNalMix && frameLen > 5))
								{
									try
									{
										byte b[] = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalMixParam);
										videoPacket.setDataBuffer(b);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-51 - -19, ""), e);
									}
									frameLen = videoPacket.getSize();
								}
	
								// Rewrites the FLV frame type (high nibble) when the type derived
								// from the NAL units differs. Both types must be 1 to 3 (key,
								// inter, disposable inter). The low codec nibble is kept, and
								// lFirstByte follows the change for the steps below.
								if (fixFrameType && (frameLen > 5))
								{
									// Fix frame type if needed
									int newFrameType = -1;
									try
									{
										newFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalunitSizeLenght);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(317 / 87, ""), e);
									}
	
									int oldFrameType = FLVUtils.getFrameType(lFirstByte);
									if (oldFrameType != newFrameType && (oldFrameType >= 1 && oldFrameType <= 3) && (newFrameType >= 1 && newFrameType <= 3))
									{
										byte[] incomingData = videoPacket.getData();
										incomingData[0] = (byte)((newFrameType << 4) | (incomingData[0] & 0x0F));
										lFirstByte = incomingData[0];
									}
								}
	
								// Rebuilds the frame so that it starts with an access unit
								// delimiter. On key frames it also carries SPS and PPS taken from
								// the stored config at this timecode. Existing NAL units are kept
								// as pointers into the original buffer and copied once at the end.
								if (insertSpsPps && frameLen > 5)
								{
									// insert SPS/PPS if needed
									int frameType = FLVUtils.getFrameType(lFirstByte);
		
									int spdIdx = -1;
									int spsIdx = -1;
									int ppsIdx = -1;
		
									boolean modified = false;
		
									class TmpNalPtr
									{
										public TmpNalPtr(byte[] data, int offset, int length)
										{
											this.data = data;
											this.offset = offset;
											this.length = length;
										}
		
										byte data[] = null;
										int offset = 0;
										int length;
									}
									List<TmpNalPtr> nalPtrs = new ArrayList<TmpNalPtr>();
		
									offset = 5;
									// Walks length-prefixed NAL units while a length field and a
									// type byte still fit. It remembers where an AUD (9), SPS (7)
									// or PPS (8) was seen.
									for (; ((offset + nalunitSizeLenght + 1) <= frameLen);)
									{
										int nalLen = BufferUtils.byteArrayToInt(lb, offset, nalunitSizeLenght);
										int nalType = lb[(offset + nalunitSizeLenght)] & 0x1F;
										if (nalType == 9)
										{
											spdIdx = offset;
										}
										else if (nalType == 7)
										{
											spsIdx = offset;
										}
										else if (nalType == 8)
										{
											ppsIdx = offset;
										}
		
										TmpNalPtr p = new TmpNalPtr(lb, offset, nalunitSizeLenght + nalLen);
										nalPtrs.add(p);
		
										offset += nalunitSizeLenght + nalLen;
		
										if (offset >= frameLen)
											break;
									}
										
									// A fresh array is all zeros, so setting only the last length
									// byte to 2 gives a length of 2. With 4-byte lengths the bytes
									// are 00 00 00 02 09 xx, where xx is 0x10 for key frames, 0x50
									// for frame type 3 and 0x30 otherwise.
									if (spdIdx < 0)
									{
										// access unit delimiter NAL
										byte spb[] = new byte[nalunitSizeLenght + 2];
										spb[nalunitSizeLenght - 1] = 2;
										spb[0 + nalunitSizeLenght] = 9;
										spb[0 + nalunitSizeLenght + 1] = (byte)0x30;
										if (frameType == 1)
										{
											spb[0 + nalunitSizeLenght + 1] = 0x10;
										}
										else if (frameType == 3)
										{
											spb[0 + nalunitSizeLenght + 1] = (byte)0x50;
										}
		
										TmpNalPtr p = new TmpNalPtr(spb, 0, spb.length);
										nalPtrs.add(0, p);
		
										modified = true;
									}
		
									if (frameType == 1)
									{
										if (spsIdx < 0 || ppsIdx < 0)
										{
											AMFPacket vccPacket = getVideoCodecConfigPacket(timecode);
											if (vccPacket != null)
											{
												byte avcData[] = vccPacket.getData();
												if (avcData != null)
												{
													int avcDataLen = vccPacket.getSize();
													if (avcDataLen > 5)
													{
														H264CodecConfigParts configParts = H264Utils.breakApartAVCC(avcData, 5, avcDataLen - 5);
														// Insertion needs both an SPS and a PPS list from
														// the config. The first PPS is used.
														if (configParts.sps != null && configParts.ppss != null)
														{
															// add sps
															if (spsIdx < 0)
															{
																byte sps[] = configParts.sps;
																byte nalData[] = new byte[sps.length + nalunitSizeLenght];
																BufferUtils.intToByteArray(sps.length, nalData, 0, nalunitSizeLenght);
																nalData[nalunitSizeLenght] = 7;
																System.arraycopy(sps, 0, nalData, nalunitSizeLenght, sps.length);
		
																TmpNalPtr p = new TmpNalPtr(nalData, 0, nalData.length);
																// Inserted right after the first NAL pointer, so the
																// order is AUD, SPS, PPS when the AUD was just
																// prepended.
																nalPtrs.add(1, p);
		
																modified = true;
															}
		
															// add pps
															if (ppsIdx < 0)
															{
																byte pps[] = (byte[]) configParts.ppss.get(0);
																byte nalData[] = new byte[pps.length + nalunitSizeLenght];
																BufferUtils.intToByteArray(pps.length, nalData, 0, nalunitSizeLenght);
																nalData[nalunitSizeLenght] = 8;
																System.arraycopy(pps, 0, nalData, nalunitSizeLenght, pps.length);
		
																TmpNalPtr p = new TmpNalPtr(nalData, 0, nalData.length);
																nalPtrs.add(2, p);
		
																modified = true;
															}
														}
													}
												}
											}
										}
									}
		
									// The new size is the 5-byte FLV header plus every NAL
									// pointer's length. The header is copied from the original
									// buffer and the NAL units follow in list order.
									if (modified)
									{
										int newSize = 5;
										for (TmpNalPtr p : nalPtrs)
										{
											newSize += p.length;
										}
		
										byte newLb[] = new byte[newSize];
										videoPacket.setDataBuffer(newLb);
		
										videoPacket.getSize();
		
										int offsetOut = 0;
	
										// copy frame header
										System.arraycopy(lb, 0, newLb, offsetOut, 5);
										offsetOut += 5;
		
										// copy nals
										for (TmpNalPtr p : nalPtrs)
										{
											System.arraycopy(p.data, p.offset, newLb, offsetOut, p.length);
											offsetOut += p.length;
										}
									}
								}
								// Only when SEI listeners exist: timecodes are stamped early so
								// listeners see them. SEI messages are extracted and passed to
								// listeners, and messages they changed are written back into the
								// packet.
								if (!stream.isVideoH264SEIListenerEmpty())
								{
									videoPacket.setTimecodes(lastRecvVideoTC==-1 ? 0 : timecode-lastRecvVideoTC, timecode);
									H264SEIMessages seiMsgs = H264SEIMessages.extractSEIMessages(videoPacket, nalunitSizeLenght);
									if(seiMsgs != null)
									{
										stream.notifyVideoH264Packet(videoPacket, seiMsgs);
										if(seiMsgs.isModified())
										{
											seiMsgs.injectSEIMessages(videoPacket, nalunitSizeLenght);
										}
									}
								}
							}
							// A packet type 0 is the decoder config. It is stored under this
							// timecode and the codec info is reported for every config, not only
							// the first one.
							if (!isExtendedHeader && lSecondByte == 0)
							{
								isCodecConfig = true;
								addVideoCodecConfigPacket(timecode, videoPacket);
								notifyCodecInfoVideo(videoCodecId, videoPacket);
							}
						}
						// codecs with codec config packets
						else if (videoCodecId == 11 || videoCodecId == 8 || videoCodecId == 10)
						{
							if (!isExtendedHeader && lSecondByte == 0)
							{
								isCodecConfig = true;
								addVideoCodecConfigPacket(timecode, videoPacket);
								notifyCodecInfoVideo(videoCodecId, videoPacket);
							}
						}
						// codec without codec config packets
						else
						{
							// A codec without config packets: a null entry is stored after a real
							// config, so lookups at later timecodes return null instead of the old
							// config. Codec info is reported once.
							if (videoCodecConfigLast.get() != null)
							{
								addVideoCodecConfigPacket(timecode, null);
							}
							if (videoCodecConfigPending)
							{
								notifyCodecInfoVideo(videoCodecId, videoPacket);
								videoCodecConfigPending = false;
							}
						}
					}
	
					
					// Gap since the previous saved video packet. It is 0 for the first packet
					// after a reset.
					long seqTC = 0;
					if (lastRecvVideoTC != -1)
						seqTC = timecode - lastRecvVideoTC;
	
					if (saveFrame)
					{
						packetCount++;
						
						lastRecvVideoTC = timecode;
		
						// maxTimecode rises with every larger timecode. After a backward jump it
						// is accepted anyway once more than 10 packets have passed. For example,
						// with max 5000 set at count 100, a timecode of 40 is taken at count 111.
						if (((packetCount - maxTimecodeCount.get()) > 10) || (timecode > maxTimecode.get()))
						{
							maxTimecode.set(timecode);
							maxTimecodeCount.set(packetCount);
						}
		
						videoPacket.setTimecodes(seqTC, timecode);
	
						if (timecodeDebug != null &&
								(debugStreamName == null ||
										(debugStreamName != null && debugStreamName.equals(stream.getName()))))
						{
							String strdbg = null;
							long ct = System.currentTimeMillis();
	
							if (timecodeDebug.videoCount < 30)
							{
								timecodeDebug.videoWallTime = ct;
								timecodeDebug.videoTimecode = timecode;
								timecodeDebug.videoCount++;
							}
							else
							{
								String bst = StringUtils.intToHexStr((videoPacket.getFirstByte() & 0xFF), 2);
								String lst = StringUtils.intToStr(packetLen, 5);
	
								// Expected wall time for this timecode minus now, using the
								// reference from the first 30 packets. A positive value means the
								// packet arrived early for its timecode.
								long delta = (timecodeDebug.videoWallTime + (timecode - timecodeDebug.videoTimecode)) - ct;
								String deltaStr = delta + "";
								if (delta > 0)
									deltaStr = " " + delta;
	
								int ctoff = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
	
								strdbg = JSON.getChars("", 711 / 169) + stream.getContextStr()
										+ Base64.lastIndexOf(60 - 59, "") + bst + JSON.getChars("", 23 * 13) + lst + Base64.lastIndexOf(231 / 55, "") + timecode + ""
										+ ctoff + JSON.getChars("", 21 + 38) + seqTC + JSON.getChars("", 19 * 39) + ct + ""
										+ deltaStr;
	
								if (debugTimecodes)
									WMSLoggerFactory.getLogger(null).debug(strdbg);
								else
									WMSLoggerFactory.getLogger(null).info(strdbg);
							}
						}
	
						// With sorting on, the sorter orders packets and later flushes assign
						// their sequence. Without it, the packet gets packetCount as its sequence
						// and waits in pendingPackets.
						if (sortPackets)
						{
							packetSorter.addVideo(videoPacket, System.currentTimeMillis());
						}
						else
						{
							videoPacket.setSeq(packetCount);
							pendingPackets.add(videoPacket);
						}
	
						if (logNal && videoCodecId == 7)
						{
							WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 13 * 39)+FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte()))+JSON.getChars("", 917 / 163)+timecode+""+seqTC);
							byte[] data = videoPacket.getData();
							H264Utils.debugNALUntits(data, 5, data.length - 5);
						}
						
						if (FLVUtils.isVideoKeyFrame(videoPacket))
						{
							// It is kept as pending until the next flush, where it becomes the
							// last key frame readers see.
							pendingKeyFrame = videoPacket;
	
							if (logAbsTimecode)
							{
								long ct = videoPacket.getAbsTimecode();

								long absdelta = ct;											
								// For H.264 and H.265 the logged value adds the 24-bit composition
								// offset from bytes 2 to 4 to the absolute timecode.
								if (videoCodecId == 7 || videoCodecId == 12)
								{
									byte[] data = videoPacket.getData();
									
									if (packetLen >= 5)
									{
										absdelta = ct + BufferUtils.byteArrayToLong(data, 2,3);
									}
								}
								WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 5 * 51)+stream.getContextStr()+Base64.lastIndexOf(202 / 36, "")+ct+JSON.getChars("", 24 + 67)+absdelta);
							}
						}
	
						// Runners are fed before the flush check. The false argument makes media
						// flushes depend on flushInterval, while data packets force one.
						newPacket(videoPacket);
	
						flushIfDue(timecode, false);
					}
				}
				catch (Exception err)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(63 - 40, "")+stream.getContextStr()+Base64.lastIndexOf(486 / 126, "")+err.toString());
				}
	
				// Cleared whether or not processing succeeded, so the next chunk starts a new
				// packet.
				videoPacket = null;
			}
		}
	}
	
	/**
	 * Builds codec info from a config or media packet and passes it to the stream's listeners. AAC
	 * config starts at offset 2, after the format byte and the packet type. MP3 reads a frame
	 * header from byte 1. Unknown codecs report only their id. If parsing fails or returns
	 * nothing, no notification is sent.
	 */
	public void notifyCodecInfoAudio(int audioCodecId, AMFPacket packet)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		switch (audioCodecId)
		{
			case 10: // AAC
				try
				{
					int offset = 2;
					byte[] data = packet.getData();
					AACFrame info = AACUtils.decodeAACCodecConfig(data, offset);
					if (info != null)
					{
						byte[] codecConfig = new byte[data.length - offset];
						System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
						
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(info.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(info.getSampleCount());
						audioCodecInfo.setAudioChannels(info.getChannels());
						audioCodecInfo.setAudioSampleFrequency(info.getSampleRate());
						audioCodecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 376 / 56)+stream.getContextStr()+JSON.getChars("", 1124 / 236), e);
				}
				break;
				
			case 2: // MP3
				try
				{
					byte[] media=packet.getData();
											
					if (media.length > 1 + 4)
					{
						byte[] lmp3FrameHeader = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(media,1,lmp3FrameHeader,0,lmp3FrameHeader.length);
						
						int frameHeader = MP3BufferedDecoder.syncHeader((byte)0, lmp3FrameHeader, header);
						if (frameHeader != 0) //no sync
						{
							int frameNumber = 0;
							MP3BufferedDecoder.decodeHeader(frameHeader, frameNumber, header);
							// MPEG audio mode 3 is single channel, so it is reported as 1 channel.
							// Every other mode, or an unknown one, is reported as 2.
							int channels = 2;
							switch (header.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
								default:
									channels = 2;
							}

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer)); 
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 55 * 19) + stream.getContextStr() + Base64.lastIndexOf(-28 - 28, ""), e);
				}
				break;

			case 9: // WebM
				try
				{
					int offset = 2;
					byte[] data = packet.getData();
					audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(data, offset, data.length - offset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 58 - 55)+stream.getContextStr()+Base64.lastIndexOf(53 * 63, ""), e);
				}
				break;

			default:
				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(audioCodecId);
				break;
		}
		
		if (audioCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(audioCodecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 55 * 27)+stream.getContextStr()+JSON.getChars("", 1126 / 165), e);
			}
		}
	}

	/**
	 * Video codec info is built from the config payload after the 5-byte FLV header (format byte,
	 * packet type and 3-byte composition time). If decoding fails or returns null, the stream is
	 * not notified. Codec ids with no case here report only their id.
	 */
	public void notifyCodecInfoVideo(int videoCodecId, AMFPacket packet)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		switch (videoCodecId)
		{
			case 7: // H.264
				try
				{
					int offset = 5;
					byte[] data = packet.getData();
					H264CodecConfigInfo info = H264Utils.decodeAVCC(data, offset);
					if (info != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
	
						byte[] codecConfig = new byte[data.length - offset];
						System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
						
						videoCodecInfo.setCodecId(videoCodecId);
						videoCodecInfo.setVideoLevel(info.levelIDC);
						videoCodecInfo.setVideoProfile(info.profileIDC);
						videoCodecInfo.setVideoWidth(info.width);
						videoCodecInfo.setVideoHeight(info.height);
						videoCodecInfo.setDisplayWidth(info.displayWidth);
						videoCodecInfo.setDisplayHeight(info.displayHeight);
						videoCodecInfo.setFrameRate(info.frameRate);
						videoCodecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(45 - -64, "")+stream.getContextStr()+JSON.getChars("", 205 / 33), e);
				}
				break;
				
			case 8: // WebM
				try
				{
					int offset = 5;
					byte[] data = packet.getData();
					videoCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(data, offset, data.length - offset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(53 - 52, "")+stream.getContextStr()+Base64.lastIndexOf(34 - -48, ""), e);
				}
				break;
				
			case 10: // MPEG-4
				try
				{
					int offset = 5;
					byte[] data = packet.getData();
					MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(data, offset, data.length - offset);
					if (info != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
	
						byte[] codecConfig = new byte[data.length - offset];
						System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
						
						videoCodecInfo.setCodecId(videoCodecId);
						videoCodecInfo.setVideoLevel(info.level);
						videoCodecInfo.setVideoProfile(info.profile);
						videoCodecInfo.setVideoWidth(info.frameWidth);
						videoCodecInfo.setVideoHeight(info.frameHeight);
						videoCodecInfo.setDisplayWidth(info.displayWidth);
						videoCodecInfo.setDisplayHeight(info.displayHeight);
						videoCodecInfo.setFrameRate(info.frameRate);
						videoCodecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 751 / 193)+stream.getContextStr()+Base64.lastIndexOf(27 + 61, ""), e);
				}
				break;
				
			case 11: // MPEG-2
				try
				{
					int offset = 5;
					byte[] data = packet.getData();
					MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes( data, offset, data.length - offset);
					if (info != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
	
						byte[] codecConfig = new byte[data.length - offset];
						System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
						
						videoCodecInfo.setCodecId(videoCodecId);
						videoCodecInfo.setVideoLevel(info.level);
						videoCodecInfo.setVideoProfile(info.profile);
						videoCodecInfo.setVideoWidth(info.frameWidth);
						videoCodecInfo.setVideoHeight(info.frameHeight);
						videoCodecInfo.setDisplayWidth(info.displayWidth);
						videoCodecInfo.setDisplayHeight(info.displayHeight);
						videoCodecInfo.setFrameRate(info.frameRate);
						videoCodecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 55 * 57)+stream.getContextStr()+Base64.lastIndexOf(88 + 38, ""), e);
				}
				break;
				
			case 12: // H.265
				try
				{
					int offset = 5;
					byte[] data = packet.getData();
					if (H265Utils.decodeHVCC(data, offset) != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
	
						byte[] codecConfig = new byte[data.length - offset];
						System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
						
						videoCodecInfo.setCodecId(videoCodecId);
						videoCodecInfo.setVideoLevel(videoCodecInfo.getLevel());
						videoCodecInfo.setVideoProfile(videoCodecInfo.getProfile());
						videoCodecInfo.setVideoWidth(videoCodecInfo.getFrameWidth());
						videoCodecInfo.setVideoHeight(videoCodecInfo.getFrameHeight());
						videoCodecInfo.setDisplayWidth(videoCodecInfo.getDisplayWidth());
						videoCodecInfo.setDisplayHeight(videoCodecInfo.getDisplayHeight());
						videoCodecInfo.setFrameRate(videoCodecInfo.getFrameRate());
						videoCodecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 21 * 17)+stream.getContextStr()+JSON.getChars("", 179 / 55),e);
				}
				break;
				
			default:
				videoCodecInfo = new MediaCodecInfoVideo();
				videoCodecInfo.setCodecId(videoCodecId);
		}
		
		if (videoCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(videoCodecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1361 / 208, "")+stream.getContextStr()+Base64.lastIndexOf(9 * 23, ""), e);
			}
		}
	}

	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(9 - -36, "")+stream.getContextStr()+Base64.lastIndexOf(63 + 7, ""));
			dataPacket = null;
		}
	}

	/**
	 * Assembles a data packet, then decodes it as an AMF command list. Metadata lists are merged
	 * with the earlier metadata and published as a separate type 18 packet. The data packet itself
	 * is saved, stamped and forwarded unless metadata handling turned that off, and a flush is
	 * always forced.
	 */
	public void addDataData(byte[] inBuffer, int inOffset, int length, int packetLen, long timecode)
	{
		boolean doFirst = false;
		synchronized(this.lockFirst)
		{
			if(firstPacket)
			{
				doFirst = true;
				firstPacket = false;
			}
		}
		if(doFirst)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int splod = 0;
			if(stream.isTranscodeResult())
			{
				byte signature1[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String signature2 = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(signature1)+Base64.lastIndexOf(49 * 27, "");
				byte signature[] = signature2.getBytes();
				int hash = Integer.MAX_VALUE;
				for (int index = 0; index < signature.length; index++)
				{
					hash = (hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24))) ^ signature[index];
				}
				hash &= Integer.MAX_VALUE;
				if(hash == ((MediaStream)stream).getTss())
				{
					splod = 8;
				}
			}
			streamLicense = stream.getStreams().addLicense(stream, splod);
			if(streamLicense != null)
			{
				if(!streamLicense.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf(99 - 26, ""), appInstance.getContextStr() + "" + stream.getName()));
				}
			}
		}

		if (streamLicense == null || (streamLicense != null && streamLicense.isValid()))
		{

			ensureDataPacket(packetLen);
	
			if (dataPacket.addData(inBuffer, inOffset, length) == 0)
			{
				if (logPackets)
				{
					WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 37 * 63) + stream.getContextStr() + Base64.lastIndexOf(63 - -62, "") + timecode + JSON.getChars("", 51 * 23) + dataPacket.getSize());
				}
	
				boolean isMetadata = false;
				boolean saveFrame = true;
				try
				{
					byte b[] = dataPacket.getData();
					if (b != null && b.length > 0)
					{
						int bidx = 0;
						// A leading zero byte is skipped before AMF decoding.
						if (b[bidx] == 0x00) { bidx++; }
						AMFDataList list = new AMFDataList(b, bidx, b.length-bidx);
						// 2 = AMF string
						if (list.size() > 1 && list.get(0).getType() == 2)
						{
							String cmd = list.getString(0);
							
							boolean isMerge = stream.isMergeOnMetadata();
					
							bidx = 0;
							// When the command matches one fixed name, the list is a wrapped form:
							// the handler name is read from index 1 instead of 0 and the wrapper
							// entry is removed below.
							if(cmd.equals(JSON.getChars("", 31 + 73)))
							{
								isMetadata = true;
								bidx++;
							}
	
							if (logPackets)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(29 + 43, "")+stream.getContextStr()+JSON.getChars("", 453 / 93)+isMetadata + Base64.lastIndexOf(357 / 74, "")+timecode + JSON.getChars("", 390 / 102) + dataPacket.getSize());
							}
	
							if (list.size() > 1 && list.get(bidx).getType() == 2)
							{
								String handler = list.getString(bidx);
										
								if (handler.equalsIgnoreCase(Base64.lastIndexOf(648 / 114, "")))
								{
									// The wrapped form is always merged, and it is not saved as
									// data unless mergeMetadata is set. Removing the wrapper puts
									// the properties at index 1 in both forms.
									if (isMetadata)
									{
										if (!mergeMetadata)
										{
											saveFrame = false;
										}
										isMerge = true;
										list.remove(0);
									}
									
									int mdAMFDataType = list.get(1).getType();
									
									// 3 = AMF object, 8 = AMF mixed array
									if (mdAMFDataType == 3 || mdAMFDataType == 8)
									{		
										AMFDataObj mdObj = new AMFDataObj();
																				
										// Earlier keys are copied first and the incoming ones
										// overwrite them. For example, existing {width 640, fps
										// 30} plus incoming {width 1280} gives {width 1280, fps
										// 30}.
										if (isMerge)
										{
											AMFPacket existingMDPacket = metadataPacket.get();
											if (existingMDPacket != null)
											{
												AMFDataList existingMDList = null;
												
												try
												{
													existingMDList = new AMFDataList(existingMDPacket.getData());
												}
												catch (Exception e) {}
	
												if(existingMDList != null)
												{
													if (existingMDList.size() > 1)
													{
														int existingAMFDataType = existingMDList.get(1).getType();
													
														if (existingAMFDataType == 3)
														{
															AMFDataObj existingOAMFDataObj = (AMFDataObj) existingMDList.get(1);
															for (String key : (List<String>) existingOAMFDataObj.getKeys())
															{
																mdObj.put(key, existingOAMFDataObj.get(key));
															}
														}
														else if (existingAMFDataType == 8)
														{
															AMFDataMixedArray existingMixedArray = (AMFDataMixedArray) (Object) existingMDList.get(1);
															for (String key : (List<String>) existingMixedArray.getKeys())
															{
																mdObj.put(key, existingMixedArray.get(key));
															}
														}
													}
												}
											}
										}
	
										if (mdAMFDataType == 3)
										{
											AMFDataObj incomingMDAMFDataObj = (AMFDataObj) list.get(1);
											for (String key : (List<String>) incomingMDAMFDataObj.getKeys())
											{
												mdObj.put(key, incomingMDAMFDataObj.get(key));
											}
										}
										else if (mdAMFDataType == 8)
										{
											AMFDataMixedArray incomingMixedArray = (AMFDataMixedArray) (Object) list.get(1);
											for (String key : (List<String>) incomingMixedArray.getKeys())
											{
												mdObj.put(key, incomingMixedArray.get(key));
											}
										}
										
										// The merged properties are always rebuilt as a two-entry
										// list of name and object, whatever form they arrived in.
										list = new AMFDataList();
										list.add(new AMFDataItem(JSON.getChars("", -60 - 17)));
										list.add(mdObj);
										
										if (rewriteMetadata)
										{
											saveFrame = true;
										}
										b = list.serialize();
	
										AMFPacket metadataPacket = new AMFPacket(18, 0, b.length);
										metadataPacket.addData(b, 0, b.length);
										metadataPacket.setTimecodes(0, timecode);
										stream.notifyActionOnMetaData(metadataPacket);
										
										// The transcoder path sees the merged packet. It is then
										// stored for onStreamStart. With rewriteMetadata, the
										// saved data packet also carries the merged bytes.
										newOnMetadata(metadataPacket, timecode, isMetadata);
										this.metadataPacket.set(metadataPacket);
										
										if (rewriteMetadata)
										{
											dataPacket.setDataBuffer(b);
										}
	
										if (logPackets)
										{
											WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 115 + 98)+stream.getContextStr()+Base64.lastIndexOf(583 / 108, "")+timecode + JSON.getChars("", 5 * 51) + dataPacket.getSize());
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure only logs. saveFrame keeps its current value, so undecodable
					// data is normally still saved.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(
							Base64.lastIndexOf(1014 / 204, ""), e);
				}
	
				try
				{
					long seqTC = 0;
					if (lastRecvDataTC != -1)
						seqTC = timecode - lastRecvDataTC;
	
					if (timecodeDebug != null &&
							(debugStreamName == null ||
									(debugStreamName != null && debugStreamName.equals(stream.getName()))))
					{
						String strdbg = null;
						long ct = System.currentTimeMillis();
	
						if (timecodeDebug.dataCount < 30)
						{
							timecodeDebug.dataWallTime = ct;
							timecodeDebug.dataTimecode = timecode;
							timecodeDebug.dataCount++;
						}
						else
						{
							String bst = StringUtils.intToHexStr((dataPacket.getFirstByte() & 0xFF), 2);
							String lst = StringUtils.intToStr(packetLen, 5);
	
							long delta = (timecodeDebug.dataWallTime + (timecode - timecodeDebug.dataTimecode)) - ct;
							String deltaStr = delta + "";
							if (delta > 0)
								deltaStr = " " + delta;
	
							strdbg = Base64.lastIndexOf(-22 - 15, "") + stream.getContextStr() + JSON.getChars("", -51 - -42) + bst + JSON.getChars("", -16 - 51) + lst
									+ JSON.getChars("", 72 + 90) + timecode + "" + seqTC + JSON.getChars("", 43 - 4) + ct + ""
									+ deltaStr;
	
							if (debugTimecodes)
								WMSLoggerFactory.getLogger(null).debug(strdbg);
							else
								WMSLoggerFactory.getLogger(null).info(strdbg);
						}
					}
	
					// Data packets update packetCount and their own timecode, but never
					// maxTimecode.
					if (saveFrame)
					{
						if (logPackets)
						{
							WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 545 / 174)+stream.getContextStr()+Base64.lastIndexOf(-12 - 46, "")+seqTC+""+timecode + JSON.getChars("", 998 / 154) + dataPacket.getSize());
						}
						
						lastRecvDataTC = timecode;
						packetCount++;
						
						dataPacket.setTimecodes(seqTC, timecode);
	
						if (sortPackets)
						{
							packetSorter.addData(dataPacket, System.currentTimeMillis());
						}
						else
						{
							dataPacket.setSeq(packetCount);
							pendingPackets.add(dataPacket);
						}
						newPacket(dataPacket);
	
						// True forces a flush, so data appears to players without waiting for the
						// interval.
						flushIfDue(timecode, true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-11 - 62, "")+stream.getContextStr()+JSON.getChars("", 25 * 51)+e.toString());
				}
	
				dataPacket = null;
			}
		}
	}

	/**
	 * True when the high nibble of the argument is 10, the FLV sound-format value for AAC.
	 */
	public boolean isAAC(int frameLen)
	{
		return (frameLen & 0xF0) == 0xA0;
	}
	
	/**
	 * True when the low nibble of the argument is 7, the FLV video codec id for H.264.
	 */
	public boolean isH264(int frameLen)
	{
		return (frameLen & 0x0F) == 7;
	}
	
	/*
	 * AUDIO
	 */

	public void startAudioPacket()
	{
		// A start while an audio packet is still incomplete throws away the partial packet after a
		// warning.
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(58 - 20, "")+stream.getContextStr()+JSON.getChars("", 35 * 59));
			audioPacket = null;
		}
	}

	/**
	 * Audio counterpart of addVideoData without NAL rewriting or header sequences, so every
	 * completed audio packet is saved. The codec id comes from the high nibble of byte 0. For AAC
	 * (10) and codec 9, a second byte of 0 marks a config packet.
	 */
	public void addAudioData(byte[] inBuffer, int inOffset, int length, int packetLen, long timecode)
	{
		boolean doFirst = false;
		synchronized(this.lockFirst)
		{
			if(firstPacket)
			{
				doFirst = true;
				firstPacket = false;
			}
		}
		if(doFirst)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int splod = 0;
			if(stream.isTranscodeResult())
			{
				byte signature1[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String signature2 = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(signature1)+JSON.getChars("", 75 - 48);
				byte signature[] = signature2.getBytes();
				int hash = Integer.MAX_VALUE;
				for (int index = 0; index < signature.length; index++)
				{
					hash = (hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24))) ^ signature[index];
				}
				hash &= Integer.MAX_VALUE;
				if(hash == ((MediaStream)stream).getTss())
				{
					splod = 8;
				}
			}
			streamLicense = stream.getStreams().addLicense(stream, splod);
			if(streamLicense != null)
			{
				if(!streamLicense.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.getChars("", 4 - 63), appInstance.getContextStr() + "" + stream.getName()));
				}
			}
		}

		if (streamLicense == null || (streamLicense != null && streamLicense.isValid()))
		{
			ensureAudioPacket(packetLen);
	
			if (audioPacket.addData(inBuffer, inOffset, length) == 0)
			{
				try
				{
					// The delay is applied before the codec config key and seqTC are computed.
					timecode += audioDelay;
	
					int audioCodecId = -1;
					boolean saveFrame = true;
					boolean isExtendedHeader = false;
					boolean isHeaderOn = false;
					int frameLen = packetLen;
	
					int lFirstByte = 0x00;
					int lSecondByte = 0x00;
	
					if (frameLen >= 1)
					{
						lFirstByte = audioPacket.getFirstByte();
						audioCodecId = (lFirstByte >> 4) & 0x0F;
					}
	
					if (frameLen >= 2)
						lSecondByte = audioPacket.getSecondByte();
	
					// set the audio codec id
					if (audioCodecId != -1)
					{
						synchronized (audioCodecConfigs)
						{
							this.audioCodecId = audioCodecId;
						}
					}
					
					boolean isCodecConfig = false;
	
					if (frameLen >= 2 && audioCodecId != -1)
					{
						if (audioCodecId == 10) // AAC, check for codec config
						{
							if (lSecondByte == 0x00)
							{
								isCodecConfig = true;
								// The config is stored under its timecode, and the count that trim
								// uses for pruning is refreshed under the same lock.
								synchronized (audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(timecode), audioPacket);
									audioCodecConfigLast.set(audioPacket);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(audioCodecId, audioPacket);
								audioCodecConfigPending = false;
							}
						}
						else if (audioCodecId == 9) // WebM, check for codec config
						{
							if (lSecondByte == 0x00)
							{
								isCodecConfig = true;
								synchronized (audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(timecode), audioPacket);
									audioCodecConfigLast.set(audioPacket);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(audioCodecId, audioPacket);
								audioCodecConfigPending = false;
							}
						}
						// codec without codec config packets
						else
						{
							// A switch to a codec without configs stores a null entry, so later
							// timecode lookups stop returning the old config.
							if (audioCodecConfigLast.get() != null)
							{
								synchronized (audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(timecode), null);
									audioCodecConfigLast.set(null);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
							}
							if (audioCodecConfigPending)
							{
								notifyCodecInfoAudio(audioCodecId, audioPacket);
								audioCodecConfigPending = false;
							}
						}
					}
	
					long seqTC = 0;
					if (lastRecvAudioTC != -1)
						seqTC = timecode - lastRecvAudioTC;
	
					if (saveFrame)
					{
						packetCount++;
						
						lastRecvAudioTC = timecode;
										
						// The same refresh rule as for video: a larger timecode, or more than 10
						// saved packets since the last refresh.
						if (((packetCount - maxTimecodeCount.get()) > 10) || (timecode > maxTimecode.get()))
						{
							maxTimecode.set(timecode);
							maxTimecodeCount.set(packetCount);
						}
						
						audioPacket.setTimecodes(seqTC, timecode);
	
						if (timecodeDebug != null &&
								(debugStreamName == null ||
										(debugStreamName != null && debugStreamName.equals(stream.getName()))))
						{
							String strdbg = null;
							long ct = System.currentTimeMillis();
	
							if (timecodeDebug.audioCount < 30)
							{
								timecodeDebug.audioWallTime = ct;
								timecodeDebug.audioTimecode = timecode;
								timecodeDebug.audioCount++;
							}
							else
							{
								String bst = StringUtils.intToHexStr((audioPacket.getFirstByte() & 0xFF), 2);
								String lst = StringUtils.intToStr(packetLen, 5);
	
								long delta = (timecodeDebug.audioWallTime + (timecode - timecodeDebug.audioTimecode)) - ct;
								String deltaStr = delta + "";
								if (delta > 0)
									deltaStr = " " + delta;
	
								strdbg = Base64.lastIndexOf(21 * 21, "") + stream.getContextStr() + JSON.getChars("", 89 + 113) + bst + Base64.lastIndexOf(56 - 28, "") + lst
									   + JSON.getChars("", 66 + 101) + timecode + "" + seqTC + JSON.getChars("", 53 * 3) + ct + ""
									   + deltaStr;
	
								if (debugTimecodes)
									WMSLoggerFactory.getLogger(null).debug(strdbg);
								else
									WMSLoggerFactory.getLogger(null).info(strdbg);
							}
						}
	
						if (sortPackets)
						{
							packetSorter.addAudio(audioPacket, System.currentTimeMillis());
						}
						else
						{
							audioPacket.setSeq(packetCount);
							pendingPackets.add(audioPacket);
						}
						newPacket(audioPacket);
	
						flushIfDue(timecode, false);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 123 + 68)+stream.getContextStr()+Base64.lastIndexOf(106 - 38, "")+e.toString());
				}
	
				audioPacket = null;
			}
		}
	}

	/**
	 * Size of the currently published play list. Packets still pending or in the sorter are not
	 * counted.
	 */
	public int getPacketCount()
	{
		List snapshotPackets = playPackets.get();
		return snapshotPackets.size();
	}

	/**
	 * Absolute timecode of the newest published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long absTC = -1;
		List snapshotPackets = playPackets.get();
		int len = snapshotPackets.size();
		
		if (len > 0)
		{
			AMFPacket packet = (AMFPacket) snapshotPackets.get(len - 1);
			absTC = packet.getAbsTimecode();
		}
		
		return absTC;
	}
	
	/**
	 * Absolute timecode of the oldest published packet that trimming left, or -1 when the list is
	 * empty.
	 */
	public long getFirstPacketTC()
	{
		long absTC = -1;
		List snapshotPackets = playPackets.get();
		int len = snapshotPackets.size();
		
		if (len > 0)
		{
			AMFPacket packet = (AMFPacket) snapshotPackets.get(0);
			absTC = packet.getAbsTimecode();
		}
		
		return absTC;
	}
	
	public AMFPacket getLastPacket()
	{
		AMFPacket packet = null;
		List snapshotPackets = playPackets.get();
		int len = snapshotPackets.size();
		if (len > 0)
		{
			packet = (AMFPacket) snapshotPackets.get(len - 1);
		}
		return packet;
	}

	/**
	 * Besides returning the published list, this marks the Sent timecodes equal to those of the
	 * last flush. Any caller, isPublishStreamReady included, advances them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return playPackets.get();
	}

	/**
	 * Publishes a new play list: the current list is copied, then released packets are appended.
	 * With sorting, the sorter releases packets by the current time and sortBufferSize and they
	 * are renumbered; otherwise all pending packets are moved. The copy is trimmed and swapped in
	 * atomically, and only then are idle notifications scheduled.
	 */
	private final void flushPackets(long flushTimecode, boolean data, long currentTimeMillis)
	{
		List newPlayPackets = new ArrayList();
		newPlayPackets.addAll(playPackets.get());
		int beforeCount = 0;

		if (sortPackets)
		{
			List readyPackets = packetSorter.getPackets(currentTimeMillis, sortBufferSize);

			AMFPacket sortedLastKeyFramePacket = null;
			for (Iterator iter = readyPackets.iterator(); iter.hasNext();)
			{
				AMFPacket bufPacket = (AMFPacket) iter.next();
				sortedCount++;
				bufPacket.setSeq(sortedCount);								

				if (FLVUtils.isVideoKeyFrame(bufPacket))
					sortedLastKeyFramePacket = bufPacket;

				newPlayPackets.add(bufPacket);
				beforeCount++;
			}

			// The last key frame is updated only when this batch held one, so readers keep the
			// older one otherwise.
			if (sortedLastKeyFramePacket != null)
				lastKeyFramePacket.set(sortedLastKeyFramePacket);
		}
		else
		{

			newPlayPackets.addAll(pendingPackets);
			beforeCount = pendingPackets.size();

			pendingPackets.clear();
			if (pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}
		
		trim(newPlayPackets);

		int count = newPlayPackets.size();
		
		lastFlushAudioTC = lastRecvAudioTC;
		lastFlushVideoTC = lastRecvVideoTC;
		lastFlushDataTC = lastRecvDataTC;

		playPackets.set(newPlayPackets);
		
		if (this.idleNotify)
		{		
			scheduleNotify();
		}

		long ctoff = 0;
		
		if (firstFlushWallTime == -1)
		{
			firstFlushWallTime = currentTimeMillis;
			
			firstFlushTimecode = this.flushTimecode;
		}
		else
		{
			// Drift between wall time and stream time since the first flush. For example, a first
			// flush at wall 10000 with timecode 0 and a later one at wall 12100 with timecode 2000
			// give 100.
			ctoff = (currentTimeMillis - firstFlushWallTime) - (this.flushTimecode - firstFlushTimecode);
		}
		
		timecodeOffset = ctoff;
		
		if (timecodeDebug != null &&
				(debugStreamName == null ||
						(debugStreamName != null && debugStreamName.equals(stream.getName()))))
		{
			long seq = 0;
			int lpct = newPlayPackets.size();
			if (newPlayPackets.size() > 0)
			{
				seq = ((AMFPacket) newPlayPackets.get(lpct - 1)).getSeq();
			}
			long pdelta = 0;			
			if (timecodeDebug.lastPlayTimecode >= 0)
				pdelta = currentTimeMillis - timecodeDebug.lastPlayTimecode;
			
			timecodeDebug.lastPlayTimecode = currentTimeMillis;

			String debugStr = JSON.getChars("", 807 / 144) + stream.getContextStr() + JSON.getChars("", -44 - 32) + idleNotify
					+ JSON.getChars("", 716 / 226) + beforeCount + JSON.getChars("", 723 / 147) + count
					+ JSON.getChars("", 199 / 31) + ctoff + JSON.getChars("", -77 + 124) + currentTimeMillis + ""
					+ pdelta + JSON.getChars("", 798 / 189) + seq;

			if (debugTimecodes)
				WMSLoggerFactory.getLogger(null).debug(debugStr);
			else
				WMSLoggerFactory.getLogger(null).info(debugStr);
		}
	}

	/**
	 * Flushes when forced (data true) or when the highest timecode or the wall clock has moved
	 * flushInterval past the last timed flush. With an interval of 50 and a last flush at timecode
	 * 1000, timecode 1040 waits and 1050 flushes. Forced flushes leave the interval markers alone.
	 */
	private final void flushIfDue(long flushTimecode, boolean data)
	{
		boolean doFlush = data;

		long currentTimeMillis = System.currentTimeMillis();
				
		synchronized(lockFlush)
		{
			if (!doFlush)
			{
				// Timecodes only move forward here, so a late packet with a lower timecode cannot
				// pull the flush point back.
				this.flushTimecode = flushTimecode > this.flushTimecode ? flushTimecode : this.flushTimecode;
				this.lastFlushTimecode = (this.lastFlushTimecode == -1) ? this.flushTimecode : this.lastFlushTimecode;

				this.flushWallTime = currentTimeMillis;
				this.lastFlushRTTimecode = (this.lastFlushRTTimecode == -1) ? this.flushWallTime : this.lastFlushRTTimecode;

				doFlush = (this.flushTimecode >= (this.lastFlushTimecode + this.flushInterval)) || (this.flushWallTime) >= (this.lastFlushRTTimecode + this.flushInterval);
				if (debugTimecodes)
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", -8 - -22) + stream.getContextStr() + JSON.getChars("", 59 * 49) + doFlush + "" + idleNotify + "" + flushInterval
							+ JSON.getChars("", 27 * 41) + this.flushTimecode + ""	+ (this.lastFlushTimecode + this.flushInterval) + Base64.lastIndexOf(55 - 13, "") + this.flushWallTime + ""
							+ (this.lastFlushRTTimecode + this.flushInterval));

				if (doFlush)
				{
					this.lastFlushTimecode = this.flushTimecode;
					this.lastFlushRTTimecode = this.flushWallTime;
				}
			}
	
			if (doFlush)
			{
				flushPackets(flushTimecode, data, currentTimeMillis);
			} 
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}
	
	/**
	 * Keeps the list within maxLatency of its newest packet. The head pass removes packets from
	 * the front while they are older than the limit. For example, with 8000 and a newest packet at
	 * 20000, leading packets below 12000 are removed. It also prunes the codec config maps once
	 * they exceed 10 entries.
	 */
	public void trim(List<AMFPacket> packets)
	{
		int size = packets.size();
		if (size == 0)
			return;

		int removed = 0;
		
		/*
		 * first trim
		 */			
		AMFPacket packet = packets.get(size - 1);
		long limit = packet.getAbsTimecode() - maxLatency;
		
		for (; size > 0;)
		{
			packet = packets.get(0);
			if (packet.getAbsTimecode() < limit)
			{
				packets.remove(0);
				size--;
				removed++;
			}
			else
			{
				break;
			}
		}
		
		// A pass that removes nothing builds the streak. An older packet behind a newer head
		// survives the head pass, so three empty passes in a row start the deeper trim.
		if (removed == 0)
		{
			trimStreak++;
		}
		else
		{
			trimStreak = 0;
			trimmed = true;
		}

		if (trimStreak >= 3 && size > 0)
		{
			// last index, scanning back from the end, of a packet older than the limit
			int endIdx = size - 1;

			// Finds the newest packet still below the limit, scanning back from the end.
			// Everything up to and including it is removed from the front, even newer packets
			// placed before it.
			for (; endIdx >= 0; endIdx--)
			{
				packet = (AMFPacket) packets.get(endIdx);
				if (packet.getAbsTimecode() < limit)
				{
					break;
				}
			}
			
			int tremoved = 0;
			for (int i = 0; i <= endIdx; i++)
			{
				packets.remove(0);
				size--;
				tremoved++;
			}

			// Then the list is capped at maxPacketsPerSecond times maxLatency divided by 1000
			// packets by dropping the oldest. Zero or less disables the cap.
			if (maxPacketsPerSecond > 0)
			{
				int maxCount = (maxPacketsPerSecond * this.maxLatency) / 1000;

				if (size > maxCount)
				{
					int diff = size - maxCount;
					for (int i = 0; i < diff; i++)
					{
						packets.remove(0);
						size--;
						tremoved++;
					}
				}

			}

			trimStreak = 0;
		}
		
		// Counts the config entries older than the first remaining packet and removes all but the
		// last two of them. For example, with 15 entries of which 12 are older, 10 are removed and
		// 5 remain.
		if (audioCodecConfigCount > 10)
		{	
			try
			{
				if (packets.size() > 0)
				{
					long startTC = ((AMFPacket) packets.get(0)).getAbsTimecode();
					int count = 0;
					synchronized(audioCodecConfigs)
					{
						Iterator iter = audioCodecConfigs.keySet().iterator();
						
						for (; iter.hasNext() && ((Long)iter.next() < startTC);)
						{
							count++;
						}
						
						count -= 2;
						
						for (int i = 0; i < count; i++)
						{
							Long key = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(key);
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(423 / 67, "") ,e);
			}
		}

		if (videoCodecConfigCount > 10)
		{	
			try
			{
				if (packets.size() > 0)
				{
					long startTC = ((AMFPacket) packets.get(0)).getAbsTimecode();
					int count = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator iter = videoCodecConfigs.keySet().iterator();
						
						for (; iter.hasNext() && ((Long)iter.next() < startTC);)
						{
							count++;
						}
						
						count -= 2;
						for (int i = 0; i < count; i++)
						{
							Long key = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(key);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						
						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(392 / 79, "") ,e);
			}
		}
	}

	/**
	 * Does nothing. Trimming happens in trim(List) during each flush.
	 */
	public void trim()
	{
		
	}

	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}
	
	public void setMaximumLiveLatency(int maxLiveLatency)
	{
		this.maxLatency = maxLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Shuts down the transcoder runner at most once per start, because of shutdownFlag. While
	 * delayed and unnamed, it queues a type 5 holder instead, and that consumes the flag.
	 */
	public void shutdown()
	{
		boolean delay = true;
		
		if (delayed)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(12 + 121, "")+stream.getContextStr()+JSON.getChars("", 85 - 10));

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					handleDelayed();
				}

				delayed = false;
			}
			else
			{
				if(shutdownFlag.getAndSet(false))
				{
					addDelayed(new PacketizerDelayHolder(5));
				}
				delay = false;
			}
		}
		
		if (delay)
		{
			if (transcoderRunner != null)
			{
				if(this.shutdownFlag.getAndSet(false))
				{
					transcoderRunner.shutdown();
				}
			}
		}
	}

	/**
	 * Closes the transcoders. When referrerMatch is set, it also shuts them down once and sets
	 * transcoderPending, so the next initPacketizers starts transcoders again. It then forces a
	 * flush and clears the published list and all buffered state. Unlike resetTimecodes it also
	 * zeroes packetCount and sortedCount, and it leaves codec ids, the sorter and the runners'
	 * timecodes as they are.
	 */
	public void close()
	{
		boolean delay = true;
		
		if (delayed)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(5 * 23, "")+stream.getContextStr()+Base64.lastIndexOf(56 + 55, ""));

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					handleDelayed();
				}

				delayed = false;
			}
			else
			{
				addDelayed(new PacketizerDelayHolder(4));
				if (referrerMatch && this.shutdownFlag.getAndSet(false))
				{
					addDelayed(new PacketizerDelayHolder(5));
					this.transcoderPending = true;
				}
				delay = false;
			}
		}
		
		if (delay)
		{
			if (transcoderRunner != null)
			{
				transcoderRunner.close();
				if (referrerMatch && this.shutdownFlag.getAndSet(false))
				{
					transcoderRunner.shutdown();
					this.transcoderPending = true;
				}
			}
		}

		// Pending packets are flushed into the list first, and the list is then replaced with an
		// empty one, so nothing pending outlives close.
		flushIfDue(0, true);

		playPackets.set(new ArrayList());
		playPacketsSnapshot.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigLast.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigLast.set(null);
		
		pendingKeyFrame = null;
		pendingPackets.clear();
		packetCount = 0;
		sortedCount = 0;
		
		lastRecvAudioTC = -1;
		lastRecvVideoTC = -1;
		lastRecvDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		videoHeaderSeen = false;
		videoHeaderEnded = false;
		
		firstFlushWallTime = -1;
		firstFlushTimecode = -1;
		
		lastFlushTime = -1;
		lastDebugTime = -1;
		
		flushTimecode = -1;
		lastFlushTimecode = -1;
		
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeCount.set(-1);
		trimStreak = 0;
		trimmed = false;
		
		if (timecodeDebug != null)
		{
			timecodeDebug = new PacketTimecodeDebug();
		}
	}
	
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Stores the largest last-received timecode of the three types, clamped to 0 when none exists
	 * yet, as a global log value. It does nothing if that value is already set.
	 */
	public void updateLoggingValues()
	{
		long currentTimecode = Math.max(lastRecvAudioTC, Math.max(lastRecvVideoTC, lastRecvDataTC));
		if (currentTimecode < 0)
			currentTimecode = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.lastIndexOf(13 * 13, "")))
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 33 * 11), new Long(currentTimecode));
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastRecvAudioTC;
	}
	
	public long getLastReceivedVideoTC()
	{
		return lastRecvVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastRecvDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}
	
	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}
	
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Returns the config whose timecode equals the argument, else the nearest earlier one, else
	 * the earliest stored. With keys 0, 5000 and 9000: 5000 gives 5000, 7000 gives 5000, -10 gives
	 * 0. The result can be a null marker, and it is null when the map is empty.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket packet = null;
		Long tclong = new Long(timecode);
		
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> tailMap = audioCodecConfigs.tailMap(tclong);
				if (tailMap.size() > 0 && tailMap.firstKey().longValue() == timecode)
				{
					packet = tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap<Long, AMFPacket> headMap = audioCodecConfigs.headMap(tclong);
					if (headMap.size() > 0)
						packet = headMap.get(headMap.lastKey());
					else
						packet = audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}
		
		return packet;
	}

	/**
	 * Stores a config or a null marker, makes it the last config seen, and refreshes the count
	 * that trim checks.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), packet);
			audioCodecConfigLast.set(packet);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Length-field size for H.264 (7) or H.265 (12) NAL units, taken from the config in effect at
	 * this timecode. It stays 4 when there is no config, the payload is 5 bytes or less, or
	 * decoding returns null.
	 */
	public int getNALUnitSizeLength(long timecode, int videoCodecId)
	{
		int retval = 4;
		AMFPacket vccPacket = getVideoCodecConfigPacket(timecode);
		
		if (vccPacket != null)
		{
			byte[] data = vccPacket.getData();
			int packetLen = vccPacket.getSize();

			if (data != null && packetLen > 5)
			{
				if (videoCodecId == 7)
				{
					H264CodecConfigInfo info = H264Utils.decodeAVCC(data, 5);
					if (info != null)
						retval = info.getNALUnitLen();
				}
				else if (videoCodecId == 12)
				{
					H265CodecConfigInfo info = H265Utils.decodeHVCC(data, 5, data.length-5);
					if (info != null)
						retval = info.getNALUnitLen();
				}
			}
		}
		
		return retval;
	}

	
	/**
	 * The same lookup rule as getAudioCodecConfigPacket: exact timecode, else nearest earlier,
	 * else the earliest entry.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket packet = null;

		Long tclong = new Long(timecode);
		
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> tailMap = videoCodecConfigs.tailMap(tclong);
				if (tailMap.size() > 0 && tailMap.firstKey().longValue() == timecode)
				{
					packet = tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap<Long, AMFPacket> headMap = videoCodecConfigs.headMap(tclong);
					if (headMap.size() > 0)
						packet = headMap.get(headMap.lastKey());
					else
						packet = videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}
		}
		
		return packet;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), packet);
			videoCodecConfigLast.set(packet);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Adds the latest merged metadata to the caller's list so a new player gets it. With no
	 * metadata the list is left unchanged.
	 */
	public void onStreamStart(List playPackets, long timecode)
	{
		AMFPacket metaData = metadataPacket.get();
		if (metaData != null)
			playPackets.add(metaData);
	}

	/**
	 * Forces a flush only when unsorted packets are pending. With sorting on, pendingPackets stays
	 * empty, so this does nothing.
	 */
	public void flush()
	{
		if (this.pendingPackets.size() > 0)
		{
			flushIfDue(0, true);
		}
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerID)
	{
		return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), packetizerID, false); 
	}

	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Ready means that for each active type the codec id is known, and that AAC, H.264 or H.265
	 * have at least one config entry. The published list must also hold a non-config packet of at
	 * least 2 bytes of that type, found by scanning from the newest packet. Reading the list
	 * through getPlayPackets also advances the Sent timecodes.
	 */
	public boolean isPublishStreamReady(boolean audioActive, boolean videoActive)
	{
		boolean isReady = true;
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		List<AMFPacket> packets = this.getPlayPackets();
		if(packets != null && packets.size() > 0)
		{
			for(int i=packets.size()-1;i>=0;i--)
			{
				AMFPacket p = packets.get(i);
				int pType = p.getType();
				if(pType == 8)
				{
					if(lastAudioPacket == null)
					{
						if(p.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(p))
						{
							lastAudioPacket = p;
						}
					}
				}
				else if(pType == 9)
				{
					if(lastVideoPacket == null)
					{
						if(p.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(p))
						{
							lastVideoPacket = p;
						}
					}
				}
				if(lastVideoPacket != null && lastAudioPacket != null)
				{
					break;
				}
			}
		}
		if(audioActive)
		{
			int aCodecId = this.getAudioCodecId();
			if(aCodecId != -1)
			{
				if (aCodecId == 10)
				{
					int aacCount = 0;
					synchronized(audioCodecConfigs)
					{
						aacCount = audioCodecConfigs.size();
					}
					if(aacCount <= 0)
					{
						isReady = false;
					}
				}
			}
			else
			{
				isReady = false;
			}
			if(lastAudioPacket == null)
			{
				isReady = false;
			}
		}
		if(videoActive)
		{
			int vCodecId = this.getVideoCodecId();
			if(vCodecId != -1)
			{
				if (vCodecId == 7 || vCodecId == 12)
				{
					int vccCount = 0;
					synchronized(videoCodecConfigs)
					{
						vccCount = videoCodecConfigs.size();
					}
					if(vccCount <= 0)
					{
						isReady = false;
					}
				}
			}
			else
			{
				isReady = false;
			}
			if(lastVideoPacket == null)
			{
				isReady = false;
			}
		}
		return isReady;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maximumPacketsPerSecond;
	}

	/**
	 * Extra data builds up across calls until the next audio packet is created. That packet takes
	 * all of it and the map is cleared.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (this.audioExtraData == null)
				this.audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.audioExtraData.putAll(extraData);
		}
	}

	/**
	 * Same as the audio form, applied to the next video packet that is created.
	 */
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (this.videoExtraData == null)
				this.videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.videoExtraData.putAll(extraData);
		}
	}

	/**
	 * Same as the audio form, applied to the next data packet that is created.
	 */
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (this.dataExtraData == null)
				this.dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.dataExtraData.putAll(extraData);
		}
	}
}
