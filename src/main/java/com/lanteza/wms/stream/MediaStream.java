/*
 * Holds the state of one media stream inside a stream map and builds the status and control
 * messages sent to the stream's client. Each send method either queues a response function on the
 * client's response list when no output stream is given, or writes it straight to that stream
 * using the client's chunk size and returns the bytes written. Packet sizes, timecodes and
 * received-byte counters share one lock, so partial packets can be tracked and queued direct
 * messages are drained only between data packets. Callbacks and listeners live in separate
 * synchronized collections and are notified from snapshot copies, while transcoders and DVR
 * recorders sit in lazily created maps behind their own locks.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for streams: it supplies the shared bookkeeping, messaging and listener plumbing,
 * and leaves publish and trim to subclasses. Many getters here return null, -1 or true, and
 * several hooks do nothing, so callers of those methods must handle the empty values.
 */
public abstract class MediaStream implements IMediaStream
{
	/**
	 * Default value for the ext field, also passed by setName(String). It is not final, so a
	 * reassignment at runtime changes the default for every stream created or renamed afterwards.
	 */
	public static String BASE_STREAM_EXT = Base64.lastIndexOf(31 + 76, "");
	public static final String FLV_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	public static final String NGRP_STREAM_EXT = "";
	public static final String AMLST_STREAM_EXT = "";
	
	/**
	 * Holds one serialized direct message waiting in sendDirectMessages. An encoding above zero
	 * makes processSendDirectMessages deliver it with data type 15 instead of 18.
	 */
	class SendDirectMessage
	{
		byte data[] = null;
		int encoding = 0;
	
		public SendDirectMessage(byte data[], int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}
	}

	/**
	 * Event codes understood by sendControlBytes. There is no code 2, and any code not listed
	 * makes sendControlBytes send nothing.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id within the client's stream map. It is set by init and stamped on every response
	 * and request function built here.
	 */
	protected int src = 0;
	protected String name = "";

	/**
	 * Expected byte size of the audio, video or data packet now being received. It is compared
	 * with the matching audioBytes, videoBytes or dataBytes counter to find missing bytes.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;

	/**
	 * Last timecodes per media kind. sendInternal and processSendDirectMessages stamp outgoing
	 * data with the larger of audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Data message type used for outgoing data. It defaults to 18, and processSendDirectMessages
	 * switches it to 15 for messages serialized with a target encoding.
	 */
	protected int dataType = 18;

	/**
	 * Owning stream map. setName, shutdown, getCacheName, the file-mapping methods, sendInternal
	 * and getContextStr all dereference it.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	protected double playStart = 0.0;
	/**
	 * Play length. The short setName overloads also pass -1.0, so the value stays at this default
	 * unless the full setName is called with another value.
	 */
	protected double playLen = -1;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	/**
	 * Optional play engine. Name changes, buffer time, close, shutdown, logging and repeating
	 * setup are forwarded to it when it is set.
	 */
	protected IMediaStreamPlay player = null;
	/**
	 * Per-stream properties, filled by init from the passed properties and then from the
	 * application instance's stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.lastIndexOf(80 + 33, "");
	protected FastPlaySettings fastPlaySettings = null;
	/**
	 * These receive flags and receiveVideoFPS are guarded by this object's own monitor, not by the
	 * lock field.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	/**
	 * Named callbacks, with one entry per name. handleCallback looks up the first string of each
	 * message here.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * Unnamed listeners that handleCallback invokes for every message whose first item is a
	 * string, after the named callback has run.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	/**
	 * One set shared by all three action-listener interfaces. The notify methods filter by
	 * interface with instanceof.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far for the current audio, video or data packet. Each counter drops back
	 * to 0 once it equals the matching size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Queue of direct messages. It is null whenever nothing is queued, which is what
	 * isSendDirectMessages tests.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	/**
	 * Guards sendDirectMessages only, so queuing never contends with the lock field that the
	 * packet counters use.
	 */
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	/**
	 * transcoderLock guards transcoderMap and dvrLock guards dvrMap. Both maps stay null until the
	 * first put.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected boolean isPublisherStream = false;
	protected long tss = 0;
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Main monitor for packet sizes, timecodes, byte counters, the name and the record, play and
	 * append flags. Java monitors are reentrant, so methods holding it may call the other
	 * synchronized getters.
	 */
	protected Object lock = new Object();
	
	/**
	 * Called at the end of close. It does nothing in this class.
	 */
	protected void reset()
	{}

	/**
	 * Binds the stream to its map and id, then copies the passed properties into the stream's
	 * properties, followed by the application instance's stream properties when there is an
	 * instance.
	 */
	public void init(MediaStreamMap streams, int id, WMSProperties props)
	{
		this.parent = streams;
		this.src = id;

		WMSProperties.cloneProperties(props, properties);

		IApplicationInstance appInstance = streams.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);

		// The append flag is read from the merged properties, with the current isAppend value as
		// the fallback when the property is absent.
		isAppend = properties.getPropertyBoolean(JSON.getChars("", 90 + 1), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new buffer time and pushes it to the attached player, if any, so the player uses
	 * the same value.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);

	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public int getAudioSize()
	{
		synchronized (lock)
		{
			return (audioSize);
		}
	}

	public int getVideoSize()
	{
		synchronized (lock)
		{
			return (videoSize);
		}
	}

	public int getDataSize()
	{
		synchronized (lock)
		{
			return (dataSize);
		}
	}

	public void startAudioPacket()
	{}
	
	public void startVideoPacket()
	{}
	
	public void startDataPacket()
	{}

	/**
	 * Sets the expected size of the next audio packet. addAudioData and getAudioMissing compare
	 * received bytes against this, so it must be set before the packet's bytes arrive.
	 */
	public void setAudioSize(int length)
	{
		synchronized (lock)
		{
			audioSize = length;
		}
	}

	public void setVideoSize(int length)
	{
		synchronized (lock)
		{
			videoSize = length;
		}
	}

	public void setDataSize(int length)
	{
		synchronized (lock)
		{
			dataSize = length;
		}
	}

	public int getSrc()
	{
		return (src);
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized (lock)
		{
			return (name);
		}
	}
	
	/**
	 * Uses BASE_STREAM_EXT as the source type, an empty query string and fixed start, length and
	 * transition values. No new stream type is forwarded to the player.
	 */
	public void setName(String name)
	{
		setName(name, null, BASE_STREAM_EXT, "", -2.0, -1.0, 1);
	}

	/**
	 * The second argument lands in the source-type slot, so it becomes ext. For example,
	 * setName("a", "x") stores ext "x" and forwards a null new stream type.
	 */
	public void setName(String name, String newStreamType)
	{
		setName(name, null, newStreamType, "", -2.0, -1.0, 1);
	}
	
	/**
	 * Changes only the name field. Unlike setName, it neither re-registers the name in the parent
	 * map nor informs the player.
	 */
	public void setJustName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Pure forwarder: nothing local is updated, and the call does nothing without a player.
	 * stopName below behaves the same way.
	 */
	public void switchName(String name, String newStreamType, String srcStreamType, String queryStr, double playStart, double playLen, int playTransition)
	{
		if(player != null)
		{
			player.switchName(name, newStreamType, srcStreamType, queryStr, playStart, playLen, playTransition);
		}
	}
	
	public void stopName(String name, String newStreamType, String srcStreamType, String queryStr, double playStart, double playLen, int playTransition)
	{
		if(player != null)
		{
			player.stopName(name, newStreamType, srcStreamType, queryStr, playStart, playLen, playTransition);
		}
	}
	
	/**
	 * Full rename. ext takes srcStreamType, while newStreamType is only handed on to the player
	 * and is not stored here.
	 */
	public void setName(String name, String newStreamType, String srcStreamType, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Streams that are not playing are registered in the parent map under the new name before
		// the local fields change.
		if (isPlay != true)
			parent.setStreamName(this, name);

		synchronized (lock)
		{
			this.name = name;
			this.ext = srcStreamType;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}
		// The player receives the change only after the local fields are updated, so reads during
		// the forward already see the new name.
		if(player != null)
		{
			player.setName(name, newStreamType, srcStreamType, queryStr, playStart, playLen, playTransition);
		}
	}

	/**
	 * Tears the stream down in this order: it leaves the application instance's play-stream
	 * registry, shuts down the player, drops the player reference and, for non-play streams,
	 * clears its name from the parent map.
	 */
	public void shutdown()
	{
		if(parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if(appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();

		player = null;
		// Uses the name as it stands at shutdown, which must match the name registered in setName
		// for the map entry to be cleared.
		if (isPlay != true)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized (lock)
		{
			return (audioTC);
		}
	}

	public void setAudioTC(long timecode)
	{
		synchronized (lock)
		{
			audioTC = timecode;
		}
	}

	/**
	 * With abs true the timecode replaces audioTC; otherwise it is added. For example, audioTC
	 * 1000 with setAudioTC(40, false) becomes 1040.
	 */
	public void setAudioTC(long timecode, boolean abs)
	{
		synchronized (lock)
		{
			if (abs)
				audioTC = timecode;
			else
				audioTC += timecode;
		}
	}

	public int getDataType()
	{
		return dataType;
	}
	
	public void setDataType(int type)
	{
		dataType = type;
	}

	public long getDataTC()
	{
		synchronized (lock)
		{
			return (dataTC);
		}
	}

	/**
	 * Same absolute-or-relative rule as setAudioTC; processSendDirectMessages uses the absolute
	 * form.
	 */
	public void setDataTC(long timecode, boolean abs)
	{
		synchronized (lock)
		{
			if (abs)
				dataTC = timecode;
			else
				dataTC += timecode;
		}
	}

	public void setDataTC(long dataTC)
	{
		synchronized (lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		synchronized (lock)
		{
			return (videoTC);
		}
	}


	/**
	 * Same absolute-or-relative rule as setAudioTC, applied to videoTC under the same lock.
	 */
	public void setVideoTC(long timecode, boolean abs)
	{
		synchronized (lock)
		{
			if (abs)
				videoTC = timecode;
			else
				videoTC += timecode;
		}
	}
	
	public void setVideoTC(long videoTC)
	{
		synchronized (lock)
		{
			this.videoTC = videoTC;
		}
	}


	public boolean isRecord()
	{
		synchronized (lock)
		{
			return (isRecord);
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized (lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized (lock)
		{
			return (isPlay);
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized (lock)
		{
			this.isPlay = isPlay;
		}
	}

	public boolean idle()
	{
		return (true);
	}

	public IClient getClient()
	{
		return (client);
	}

	/**
	 * Returns -1 when no client is attached, otherwise the client's own id.
	 */
	public int getClientId()
	{
		return ((client == null) ? -1 : client.getClientId());
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return (parent);
	}

	public void packetComplete()
	{}

	public int sendPlayReset(String streamName)
	{
		return (sendPlayReset(null, streamName));
	}

	/**
	 * Builds one status message with a status object that carries the stream name and client id. A
	 * client must be attached, because it is dereferenced at once. The return value is 0 when the
	 * message is only queued.
	 */
	public int sendPlayReset(OutputStream outStream, String streamName)
	{
		int totalWritten = 0;

		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.lastIndexOf(110 - 28, ""), 0);
		func.setSrc(src);
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.lastIndexOf(45 * 29, ""), new AMFDataItem(JSON.getChars("", 20 + 45)));
		obj.put(Base64.lastIndexOf(89 - 25, ""), new AMFDataItem(Base64.lastIndexOf(41 * 61, "")));
		obj.put(JSON.getChars("", 56 + 118), new AMFDataItem(Base64.lastIndexOf(31 * 5, "") + streamName + ""));
		obj.put(JSON.getChars("", 429 / 110), new AMFDataItem(clientID));
		func.addBody(obj);

		// The common send pattern: with a null output stream the function joins the client's
		// response list and is sent later; otherwise it is written now and its byte count is added
		// to the total.
		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		return (totalWritten);
	}

	public byte[] getBurstStartStop(boolean isStart)
	{
		int evnt = 31;
		if (isStart)
			evnt = 32;

		byte buff[] = new byte[]{};
		
		return (buff);
	}

	/**
	 * Selects the byte array for the given event code and wraps it in a control function. Codes
	 * outside the four constants leave buff null, so nothing is queued or written and 0 is
	 * returned.
	 */
	public int sendControlBytes(int evnt, OutputStream outStream)
	{
		int totalWritten = 0;
		byte buff[] = null;
		switch (evnt)
		{
			case SEND_CONTROL0:
				buff = new byte[]{};
				break;
			case SEND_CONTROL1:
				buff = new byte[]{};
				break;
			case SEND_CONTROL3:
				buff = new byte[]{};
				break;
			case SEND_CONTROL4:
				buff = new byte[]{};
				break;
		}
		if (buff != null)
		{
			ResponseFunction control = new ResponseFunction(this.getClient());
			control.addBytes(buff);
			// Without an output stream, the control function is queued only if a client exists;
			// otherwise it is dropped and 0 is returned.
			if (outStream == null)
			{
				IClient client = this.getClient();
				if (client != null)
					client.getRespFunctions().add(control);
			}
			else
				totalWritten += control.write(outStream, ((Client)client).getSendChunkSize());
		}

		return (totalWritten);
	}
	
	public int sendStreamNotFound(String streamName)
	{
		return (sendStreamNotFound(null, streamName));
	}
	
	/**
	 * Builds one status message whose object carries the client id, the stream name on its own,
	 * and the name set between two fixed text fragments. It is queued or written like the other
	 * senders.
	 */
	public int sendStreamNotFound(OutputStream outStream, String streamName)
	{
		ResponseFunctions functions = null;
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.lastIndexOf(462 / 71, ""), 0);
		func.setSrc(src);

		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(JSON.getChars("", 578 / 117), new AMFDataItem(Base64.lastIndexOf(39 + 16, "")));
		statusObj.put(JSON.getChars("", 37 * 21), new AMFDataItem(JSON.getChars("", 51 - 48)));
		statusObj.put(Base64.lastIndexOf(47 * 7, ""), new AMFDataItem(Base64.lastIndexOf(111 + 58, "") + streamName + Base64.lastIndexOf(104 + 82, "")));
		statusObj.put(JSON.getChars("", -27 - -46), new AMFDataItem(clientID));
		statusObj.put(JSON.getChars("", 250 / 79), new AMFDataItem(streamName));
		func.addBody(statusObj);
		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, ((Client)client).getSendChunkSize());

		return (totalWritten);
	}
	
	public int sendPlayStop(long timecode, String streamName)
	{
		return (sendPlayStop(null, timecode, streamName));
	}

	/**
	 * Sends control code 1 first, then a status message about the stop. The timecode is applied
	 * only when it is zero or more, and the same test decides the flag passed to write.
	 */
	public int sendPlayStop(OutputStream outStream, long timecode, String streamName)
	{
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		totalWritten += sendControlBytes(SEND_CONTROL1, outStream);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(JSON.getChars("", 53 * 43), 0);
		func.setSrc(src);
		if (timecode >= 0)
			func.setTimecode(timecode);
		
		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(JSON.getChars("", -22 - 40), new AMFDataItem(JSON.getChars("", 729 / 112)));
		statusObj.put(JSON.getChars("", 887 / 229), new AMFDataItem(JSON.getChars("", 7 - -12)));
		statusObj.put(JSON.getChars("", 641 / 92), new AMFDataItem(Base64.lastIndexOf(-7 - -26, "") + streamName + ""));
		statusObj.put(Base64.lastIndexOf(23 - -25, ""), new AMFDataItem(clientID));
		statusObj.put(JSON.getChars("", 34 - 47), new AMFDataItem(""));
		statusObj.put(JSON.getChars("", -33 - -16), new AMFDataItem(streamName));
		func.addBody(statusObj);

		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, timecode >= 0, ((Client)client).getSendChunkSize());
		return (totalWritten);
	}

	/**
	 * Builds the details object shared by the play, seek, switch and unpause messages. It holds
	 * the stream name, the client id and a fast-play flag, plus three fast-play values when
	 * settings exist. Callers may add fields to the returned object.
	 */
	private final AMFDataObj buildPlayDetails(String streamName)
	{
		double clientID = getClient().getClientId();
		
		AMFDataObj details = new AMFDataObj();
		details.put(Base64.lastIndexOf(92 + 104, ""), new AMFDataItem(Base64.lastIndexOf(35 * 33, "")));
		details.put(Base64.lastIndexOf(693 / 139, ""), new AMFDataItem(Base64.lastIndexOf(120 + 55, "")));
		details.put(JSON.getChars("", 53 - 31), new AMFDataItem(JSON.getChars("", 120 + 18) + streamName + ""));
		details.put(JSON.getChars("", 38 - 17), new AMFDataItem(clientID));
		
		boolean isFastPlay = fastPlaySettings != null;
		
		double rate = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		// The timecode is the fast-play start plus its offset. For example, startTC 5000 and
		// offset 200 give 5200.
		long timecode = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();

		details.put(Base64.lastIndexOf(27 * 41, ""), new AMFDataItem(isFastPlay));
		
		// The rate, timecode and direction entries are added only in fast play. The defaults of
		// 1.0, 0 and 1 are never written out.
		if (isFastPlay)
		{
			details.put(JSON.getChars("", 5 - -25), new AMFDataItem(rate));
			details.put(JSON.getChars("", 104 / 31), new AMFDataItem(timecode));
			details.put(JSON.getChars("", -29 - 42), new AMFDataItem(direction));
		}
		
		return (details);
	}

	public int sendPlaySeek(long timecode, long oldTimecode, String streamName)
	{
		return (sendPlaySeek(null, timecode, oldTimecode, streamName, null));
	}

	public int sendPlaySeek(OutputStream outStream, long timecode, long oldTimecode, String streamName)
	{
		return (sendPlaySeek(outStream, timecode, oldTimecode, streamName, null));
	}

	/**
	 * Sends control codes 1, 4 and 0 in that order. It then sends either the per-event status list
	 * or a single seek status, followed by the details message and, when built, the access update.
	 */
	public int sendPlaySeek(OutputStream outStream, long timecode, long oldTimecode, String streamName, List<Integer> events)
	{
		int totalWritten = 0;

		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		totalWritten += sendControlBytes(SEND_CONTROL1, outStream);
		totalWritten += sendControlBytes(SEND_CONTROL4, outStream);
		totalWritten += sendControlBytes(SEND_CONTROL0, outStream);

		// A non-null events list replaces the single seek status message, even when the list is
		// empty. Only events 1 and 2 produce messages.
		if (events != null)
		{
			// The swapped argument order makes the list path match the else branch: the message
			// header gets oldTimecode and the description text carries the new timecode.
			sendSeekStatusList(events, outStream, oldTimecode, timecode);
		}
		else
		{
			func = new ResponseFunction(this, getRespAMFDataObj());
			func.createDefaultMessage(JSON.getChars("", 21 * 23), 0);
			func.setSrc(src);
			// The header carries the old timecode, while the text built below embeds the new
			// timecode and the stream id.
			func.setTimecode(oldTimecode);
			
			AMFDataObj statusObj = new AMFDataObj();
    		statusObj.put(JSON.getChars("", 156 / 32), new AMFDataItem(JSON.getChars("", 15 - 51)));
    		statusObj.put(Base64.lastIndexOf(5 - -25, ""), new AMFDataItem(Base64.lastIndexOf(917 / 216, "")));
    		statusObj.put(JSON.getChars("", 35 + 58), new AMFDataItem(Base64.lastIndexOf(-18 + 24, "") + timecode + JSON.getChars("", 25 * 5) + src + JSON.getChars("", 103 + 42)));
    		statusObj.put(JSON.getChars("", 599 / 114), new AMFDataItem(streamName));
    		statusObj.put(JSON.getChars("", 25 * 59), new AMFDataItem(clientID));
			func.addBody(statusObj);

			if (outStream == null)
				functions.add(func);
			else
				totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());
		}
		
		// The details message is sent after the seek status, on both paths.
		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.lastIndexOf(51 * 21, ""), 0);
		func.setSrc(src);

		func.addBody(buildPlayDetails(streamName));

		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, ((Client)client).getSendChunkSize());

		// A null result means no access update is due for this client, and nothing more is sent.
		ResponseFunction accessUpdate = createAccessStatusFunction();
		if (accessUpdate != null)
		{
			if (outStream == null)
				functions.add(accessUpdate);
			else
				totalWritten += accessUpdate.write(outStream, ((Client)client).getSendChunkSize());
		}

		return (totalWritten);
	}

	public int sendPlayStart(String streamName, long timecode)
	{
		return (sendPlayStart(null, streamName, false, timecode, null));
	}
	
	public int sendPlaySwitch(String streamName, long timecode)
	{
		return (sendPlayStart(null, streamName, false, timecode, null));
	}

	public int sendPlaySwitch(OutputStream outStream, String streamName, boolean reset, long timecode)
	{
		return (sendPlayStart(outStream, streamName, reset, timecode, null));
	}

	public int sendPlayStart(OutputStream outStream, String streamName, boolean reset, long timecode)
	{
		return (sendPlayStart(outStream, streamName, reset, timecode, null));
	}

	/**
	 * Delegates with isLive false, so control code 4 is always part of the sequence.
	 */
	public int sendPlayStart(OutputStream outStream, String streamName, boolean reset, long timecode, List<Integer> events)
	{
		return sendPlayStart(outStream, streamName, reset, false, timecode, events);
	}
	
	/**
	 * Sends the control prefix chosen by reset and isLive, then the optional event statuses, the
	 * details message and the access update.
	 */
	public int sendPlayStart(OutputStream outStream, String streamName, boolean reset, boolean isLive, long timecode, List<Integer> events)
	{
		ResponseFunctions functions = null;
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		// Control order example: reset false with isLive false sends 4 then 0; reset true with
		// isLive true sends only 1; reset true with isLive false sends 1 then 4.
		if (reset)
			totalWritten += sendControlBytes(SEND_CONTROL1, outStream);
		if (!isLive)
			totalWritten += sendControlBytes(SEND_CONTROL4, outStream);

		if (!reset)
			totalWritten += sendControlBytes(SEND_CONTROL0, outStream);


		// On a start, both timecode arguments are the same value, so the event messages carry one
		// timecode in the header and in the text.
		if (events != null)
			sendSeekStatusList(events, outStream, timecode, timecode);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.lastIndexOf(122 - 106, ""), 0);
		func.setSrc(src);

		func.addBody(buildPlayDetails(streamName));

		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, ((Client)client).getSendChunkSize());

		ResponseFunction accessUpdate = createAccessStatusFunction();
		if (accessUpdate != null)
		{
			if (outStream == null)
				functions.add(accessUpdate);
			else
				totalWritten += accessUpdate.write(outStream, ((Client)client).getSendChunkSize());
		}

		return (totalWritten);
	}
	
	/**
	 * Builds a play-status function of type 18 whose two body items are the audio-sample and
	 * video-sample access flags from getAccess. It is built unless a client is attached and
	 * reports false from isFlashVersion90115, in which case null is returned.
	 */
	private final ResponseFunction createAccessStatusFunction()
	{
		boolean f = true;
		if(client != null)
			f = client.isFlashVersion90115();
		ResponseFunction accessUpdate = null;
		if(f == true)
		{
			boolean access[] = getAccess(client, name);
			accessUpdate = new ResponseFunction(this, getRespAMFDataObj());
			accessUpdate.createPlayStatusMessage(Base64.lastIndexOf(-45 - -64, ""));
			accessUpdate.setSrc(src);
			accessUpdate.setType(18);
			accessUpdate.addBody(new AMFDataItem(access[2]));
			accessUpdate.addBody(new AMFDataItem(access[3]));
		}
		return (accessUpdate);
	}

	/**
	 * Sends control code 0, then a status message and a details message, both stamped with the
	 * given timecode, then the access update when one is built.
	 */
	public int sendLivePlayStart(OutputStream outStream, String streamName, long timecode, long bufferLength)
	{
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		totalWritten += sendControlBytes(SEND_CONTROL0, outStream);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(JSON.getChars("", 57 * 45), 0);
		func.setSrc(src);
		func.setTimecode(timecode);

		AMFDataObj statusObj = new AMFDataObj();
    	statusObj.put(JSON.getChars("", 84 + 84), new AMFDataItem(JSON.getChars("", 57 * 49)));
    	statusObj.put(Base64.lastIndexOf(39 * 27, ""), new AMFDataItem(Base64.lastIndexOf(30 + 7, "")));
    	statusObj.put(Base64.lastIndexOf(19 * 53, ""), new AMFDataItem(JSON.getChars("", 51 * 43) + streamName + ""));
    	statusObj.put(Base64.lastIndexOf(752 / 114, ""), new AMFDataItem(clientID));
		func.addBody(statusObj);
		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.lastIndexOf(29 - 12, ""), 0);
		func.setSrc(src);

		AMFDataObj dataObj = buildPlayDetails(streamName);
		// The buffer length is added to the details as a string. For example, 3000 becomes "3000",
		// not a number item.
		dataObj.put(JSON.getChars("", 41 * 41), new AMFDataItem(bufferLength + ""));
		func.addBody(dataObj);
		func.setTimecode(timecode);
		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessUpdate = createAccessStatusFunction();
		if (accessUpdate != null)
		{
			if (outStream == null)
				functions.add(accessUpdate);
			else
				totalWritten += accessUpdate.write(outStream, ((Client)client).getSendChunkSize());
		}

		return (totalWritten);
	}

	/**
	 * Sends a status message that names the stream, then a type-18 play-status message whose
	 * details get one extra fixed field, then the access update. No control bytes are sent.
	 */
	public int sendVODPlaySwitch(OutputStream outStream, String streamName, long timecode)
	{
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.lastIndexOf(-19 - -3, ""), 0);
		func.setSrc(src);
		func.setTimecode(timecode);

		AMFDataObj statusObj = new AMFDataObj();
    	statusObj.put(JSON.getChars("", 20 + 121), new AMFDataItem(Base64.lastIndexOf(-34 - 43, "")));
    	statusObj.put(JSON.getChars("", 81 - 3), new AMFDataItem(JSON.getChars("", 30 + 39)));
    	statusObj.put(Base64.lastIndexOf(9 * 21, ""), new AMFDataItem(JSON.getChars("", -54 - -53) + streamName + ""));
    	statusObj.put(JSON.getChars("", 1405 / 214), new AMFDataItem(streamName));
    	statusObj.put(Base64.lastIndexOf(56 + 90, ""), new AMFDataItem(Base64.lastIndexOf(189 / 34, "")));
    	statusObj.put(Base64.lastIndexOf(31 * 13, ""), new AMFDataItem(clientID));
    	func.addBody(statusObj);
		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		// This second message uses createPlayStatusMessage rather than createDefaultMessage, and
		// its type is forced to 18 after the body is added.
		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createPlayStatusMessage(Base64.lastIndexOf(5 * 17, ""));
		func.setSrc(src);
		AMFDataObj detailsObj = buildPlayDetails(streamName);
		detailsObj.put(JSON.getChars("", 32 - 21), new AMFDataItem(Base64.lastIndexOf(980 / 177, "")));
		func.addBody(detailsObj);
		func.setTimecode(timecode);
		func.setType(18);
		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessUpdate = createAccessStatusFunction();
		if (accessUpdate != null)
		{
			if (outStream == null)
				functions.add(accessUpdate);
			else
				totalWritten += accessUpdate.write(outStream, ((Client)client).getSendChunkSize());
		}

		return (totalWritten);
	}

	/**
	 * Same two-message shape as sendVODPlaySwitch, but with different fixed strings in the status
	 * object and the extra details field.
	 */
	public int sendLivePlaySwitch(OutputStream outStream, String streamName, long timecode)
	{
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(JSON.getChars("", 230 / 59), 0);
		func.setSrc(src);
		func.setTimecode(timecode);

		AMFDataObj statusObj = new AMFDataObj();
    	statusObj.put(JSON.getChars("", -21 - -22), new AMFDataItem(JSON.getChars("", 63 * 53)));
    	statusObj.put(Base64.lastIndexOf(65 - 16, ""), new AMFDataItem(JSON.getChars("", 971 / 248)));
    	statusObj.put(Base64.lastIndexOf(41 * 51, ""), new AMFDataItem(JSON.getChars("", -51 - -48) + streamName + ""));
    	statusObj.put(Base64.lastIndexOf(14 + 98, ""), new AMFDataItem(streamName));
    	statusObj.put(Base64.lastIndexOf(35 * 39, ""), new AMFDataItem(Base64.lastIndexOf(11 * 11, "")));
    	statusObj.put(Base64.lastIndexOf(112 - 51, ""), new AMFDataItem(clientID));
    	func.addBody(statusObj);
		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createPlayStatusMessage(Base64.lastIndexOf(79 + 109, ""));
		func.setSrc(src);
		AMFDataObj detailsObj = buildPlayDetails(streamName);
		detailsObj.put(JSON.getChars("", 15 - -44), new AMFDataItem(Base64.lastIndexOf(31 + 103, "")));
		func.addBody(detailsObj);
		func.setTimecode(timecode);
		func.setType(18);
		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessUpdate = createAccessStatusFunction();
		if (accessUpdate != null)
		{
			if (outStream == null)
				functions.add(accessUpdate);
			else
				totalWritten += accessUpdate.write(outStream, ((Client)client).getSendChunkSize());
		}

		return (totalWritten);
	}

	/**
	 * Sends control code 0, a status message whose text embeds a fixed value of -1000 and the
	 * stream id, then the details message. Both messages carry the given timecode.
	 */
	public int sendLivePlaySeek(OutputStream outStream, String streamName, long timecode)
	{
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		totalWritten += sendControlBytes(SEND_CONTROL0, outStream);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(JSON.getChars("", 5 - 47), 0);
		func.setSrc(src);
		func.setTimecode(timecode);

		int statusValueInt = -1 * 1000;
		AMFDataObj statusObj = new AMFDataObj();
    	statusObj.put(JSON.getChars("", 49 * 37), new AMFDataItem(JSON.getChars("", 31 * 33)));
    	statusObj.put(Base64.lastIndexOf(54 + 58, ""), new AMFDataItem(JSON.getChars("", 46 - -47)));
    	statusObj.put(JSON.getChars("", -42 - 57), new AMFDataItem(Base64.lastIndexOf(33 * 43, "") + statusValueInt + JSON.getChars("", 92 - 13) + src + Base64.lastIndexOf(59 * 29, "")));
		statusObj.put(JSON.getChars("", 1229 / 179), new AMFDataItem(clientID));
    	func.addBody(statusObj);
		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(JSON.getChars("", 842 / 184), 0);
		func.setSrc(src);
		func.setTimecode(timecode);

		AMFDataObj detailsObj = buildPlayDetails(streamName);
		func.addBody(detailsObj);

		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessUpdate = createAccessStatusFunction();
		if (accessUpdate != null)
		{
			if (outStream == null)
				functions.add(accessUpdate);
			else
				totalWritten += accessUpdate.write(outStream, ((Client)client).getSendChunkSize());
		}

		return (totalWritten);
	}

	public int sendPlayStatus(long timecode, int evnt, double position, double duration)
	{
		return (sendPlayStatus(null, timecode, evnt, position, duration));
	}

	/**
	 * Sends a type-18 play-status message with a level chosen by evnt, plus the position and
	 * duration values. Events 2 and 3 are preceded by control code 1.
	 */
	public int sendPlayStatus(OutputStream outStream, long timecode, int evnt, double position, double duration)
	{
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		if (evnt == 3 || evnt == 2)
			totalWritten += sendControlBytes(SEND_CONTROL1, outStream);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createPlayStatusMessage(Base64.lastIndexOf(21 * 35, ""));
		func.setType(18);
		func.setTimecode(timecode);
		func.setSrc(src);
		// Level used for any evnt other than 1, 2 or 3, including 0 and negative codes.
		String statusLevel = JSON.getChars("", 53 * 21);
		switch (evnt)
		{
			case 1:
				statusLevel = Base64.lastIndexOf(272 / 59, "");
				break;
			case 2:
				statusLevel = JSON.getChars("", 81 + 125);
				break;
			case 3:
				statusLevel = Base64.lastIndexOf(-58 - -24, "");
				break;
		}

		AMFDataObj statusObj = new AMFDataObj();
    	statusObj.put(Base64.lastIndexOf(-45 - -44, ""), new AMFDataItem(JSON.getChars("", 61 * 59)));
    	statusObj.put(Base64.lastIndexOf(63 * 51, ""), new AMFDataItem(statusLevel));
    	statusObj.put(JSON.getChars("", -19 - -29), new AMFDataItem(position));
    	statusObj.put(Base64.lastIndexOf(101 - 51, ""), new AMFDataItem(duration));
    	func.addBody(statusObj);
    	if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());

		return (totalWritten);
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return (sendPauseNotify(null, timecode, streamName));
	}

	/**
	 * Sends control code 1, then a status message naming the stream. No timecode is set on this
	 * message, and it is written without the boolean flag that most other senders pass.
	 */
	public int sendPauseNotify(OutputStream outStream, long timecode, String streamName)
	{
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		totalWritten += sendControlBytes(SEND_CONTROL1, outStream);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(JSON.getChars("", 796 / 173), 0);
		func.setSrc(src);

		AMFDataObj statusObj = new AMFDataObj();
    	statusObj.put(Base64.lastIndexOf(49 * 3, ""), new AMFDataItem(Base64.lastIndexOf(47 * 35, "")));
    	statusObj.put(Base64.lastIndexOf(100 - 56, ""), new AMFDataItem(JSON.getChars("", 56 - 29)));
    	statusObj.put(JSON.getChars("", 450 / 107), new AMFDataItem(JSON.getChars("", 937 / 187) + streamName + ""));
    	statusObj.put(Base64.lastIndexOf(91 + 117, ""), new AMFDataItem(streamName));
    	statusObj.put(JSON.getChars("", 345 / 105), new AMFDataItem(clientID));
    	func.addBody(statusObj);
    	if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, ((Client)client).getSendChunkSize());

		return (totalWritten);
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return (sendUnpauseNotify(null, timecode, streamName, null));
	}

	public int sendUnpauseNotify(OutputStream outStream, long timecode, String streamName)
	{
		return (sendUnpauseNotify(outStream, timecode, streamName, null));
	}

	/**
	 * Sends control codes 4 and 0, then the event statuses or a single status, then the details
	 * message and the access update, mirroring sendPlaySeek without control code 1.
	 */
	public int sendUnpauseNotify(OutputStream outStream, long timecode, String streamName, List<Integer> events)
	{
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		totalWritten += sendControlBytes(SEND_CONTROL4, outStream);
		totalWritten += sendControlBytes(SEND_CONTROL0, outStream);

		if (events != null)
		{
			sendSeekStatusList(events, outStream, timecode, timecode);
		}
		else
		{
			func = new ResponseFunction(this, getRespAMFDataObj());
			func.createDefaultMessage(JSON.getChars("", 7 + 87), 0);
			func.setSrc(src);
			func.setTimecode(timecode);

			AMFDataObj statusObj = new AMFDataObj();
    		statusObj.put(Base64.lastIndexOf(564 / 136, ""), new AMFDataItem(JSON.getChars("", 122 + 126)));
    		statusObj.put(JSON.getChars("", 31 - 26), new AMFDataItem(JSON.getChars("", 55 * 63)));
    		statusObj.put(Base64.lastIndexOf(82 + 124, ""), new AMFDataItem(JSON.getChars("", 1 + 28) + streamName + ""));
    		statusObj.put(JSON.getChars("", 35 - -5), new AMFDataItem(streamName));
    		statusObj.put(JSON.getChars("", 49 - -40), new AMFDataItem(clientID));
    		func.addBody(statusObj);
    		if (outStream == null)
				functions.add(func);
			else
				totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());
		}
		
		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(JSON.getChars("", 17 * 57), 0);
		func.setSrc(src);
		func.addBody(buildPlayDetails(streamName));

		if (outStream == null)
			functions.add(func);
		else
			totalWritten += func.write(outStream, ((Client)client).getSendChunkSize());

		ResponseFunction accessUpdate = createAccessStatusFunction();
		if (accessUpdate != null)
		{
			if (outStream == null)
			{
				functions.add(accessUpdate);
			}
			else
				totalWritten += accessUpdate.write(outStream, ((Client)client).getSendChunkSize());
		}

		return (totalWritten);
	}

	/**
	 * Emits one status message per recognised event, in list order. Codes other than 1 and 2 are
	 * skipped, and a duplicate code sends its message again.
	 */
	private final int sendSeekStatusList(List<Integer> events, OutputStream outStream, long timecode, long oldTimecode)
	{
		int totalWritten = 0;
		RequestFunction request = null;
		ResponseFunctions functions = null;
		ResponseFunction func = null;

		functions = getClient().getRespFunctions();

		double clientID = getClient().getClientId();

		AMFDataObj statusObj;

		for (int event : events)
		{
			switch (event)
			{
				case 1:
					func = new ResponseFunction(this, getRespAMFDataObj());
					func.createDefaultMessage(JSON.getChars("", 63 + 47), 0);
					func.setSrc(src);
					func.setTimecode(timecode);

					statusObj = new AMFDataObj();
    				statusObj.put(JSON.getChars("", 90 + 88), new AMFDataItem(Base64.lastIndexOf(88 + 69, "")));
    				statusObj.put(JSON.getChars("", 400 / 91), new AMFDataItem(JSON.getChars("", 85 + 18)));
    				statusObj.put(JSON.getChars("", 21 - 19), new AMFDataItem(Base64.lastIndexOf(59 * 49, "") + oldTimecode + JSON.getChars("", -28 - -36) + src + Base64.lastIndexOf(1528 / 229, "")));
    				// The name comes from the stream's own name field, not from the caller's
    				// streamName argument.
    				statusObj.put(JSON.getChars("", 125 - 106), new AMFDataItem(name));
    				statusObj.put(JSON.getChars("", 57 * 33), new AMFDataItem(clientID));
    				func.addBody(statusObj);

					if (outStream == null)
						functions.add(func);
					else
						totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());
					break;
				case 2:
					func = new ResponseFunction(this, getRespAMFDataObj());
					func.createDefaultMessage(JSON.getChars("", 90 + 35), 0);
					func.setSrc(src);
					func.setTimecode(timecode);

					statusObj = new AMFDataObj();
    				statusObj.put(Base64.lastIndexOf(23 * 59, ""), new AMFDataItem(Base64.lastIndexOf(86 + 83, "")));
    				statusObj.put(Base64.lastIndexOf(15 - 36, ""), new AMFDataItem(Base64.lastIndexOf(43 - -21, "")));
    				// Event 2 embeds the current stream name in its text and puts no timecodes in
    				// the text; the header still gets the timecode argument.
    				statusObj.put(JSON.getChars("", 141 / 46), new AMFDataItem(Base64.lastIndexOf(5 * 61, "") + name + ""));
    				statusObj.put(Base64.lastIndexOf(41 * 5, ""), new AMFDataItem(name));
    				statusObj.put(JSON.getChars("", -13 - -41), new AMFDataItem(clientID));
    				func.addBody(statusObj);

					if (outStream == null)
						functions.add(func);
					else
						totalWritten += func.write(outStream, true, ((Client)client).getSendChunkSize());
					break;
			}
		}
		return (totalWritten);
	}
	
	/**
	 * @see	com.lanteza.wms.stream.IMediaStream#isAppend()
	 */
	public boolean isAppend()
	{
		synchronized (lock)
		{
			return (isAppend);
		}
	}

	/**
	 * @see	com.lanteza.wms.stream.IMediaStream#setAppend(boolean)
	 */
	public void setAppend(boolean append)
	{
		synchronized (lock)
		{
			this.isAppend = append;
		}
	}

	public void setPlayer(IMediaStreamPlay streamPlay)
	{
		this.player = streamPlay;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return (player);
	}
	
	/**
	 * Remaining bytes of the current audio packet. For example, a size of 1000 with 400 received
	 * gives 600. getVideoMissing and getDataMissing work the same way.
	 */
	public int getAudioMissing()
	{
		synchronized (lock)
		{
			return (getAudioSize() - audioBytes);
		}
	}

	public int getVideoMissing()
	{
		synchronized (lock)
		{
			return (getVideoSize() - videoBytes);
		}
	}

	public int getDataMissing()
	{
		synchronized (lock)
		{
			return (getDataSize() - dataBytes);
		}
	}

	/**
	 * Only counts bytes; the data itself is not kept here. The counter resets to 0 when it exactly
	 * reaches the packet size.
	 */
	public void addVideoData(byte data[], int offset, int length)
	{
		synchronized (lock)
		{
			videoBytes += length;
			// The test is strict equality: with a size of 1000, adding 400 and then 600 resets to
			// 0, while a total that passes 1000 is kept as it stands.
			if (videoBytes == getVideoSize())
			{
				videoBytes = 0;
			}
		}
	}

	public void addAudioData(byte data[], int offset, int length)
	{
		synchronized (lock)
		{
			audioBytes += length;
			if (audioBytes == getAudioSize())
			{
				audioBytes = 0;
			}
		}
	}

	public void addDataData(byte data[], int offset, int length)
	{
		synchronized (lock)
		{
			dataBytes += length;
			if (dataBytes == getDataSize())
			{
				dataBytes = 0;
			}
		}
	}

	public WMSProperties getProperties()
	{
		return (properties);
	}
	
	/**
	 * Returns null in this class, as do getLastKeyFrame and getLastPacket, so callers must check
	 * for null.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return (null);
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return (null);
	}
	
	public AMFPacket getLastPacket()
	{
		return (null);
	}

	/**
	 * Returns -1 here, meaning no maximum timecode is known.
	 */
	public long getMaxTimecode()
	{
		return (-1);
	}

	public String getStreamType()
	{
		return (streamType);
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces target encoding 3 regardless of the parameters; sendDirect lets getTargetEncoding
	 * choose instead.
	 */
	public void sendDirectAMF3(String name, Object... params)
	{
		this.sendDirectInternal(name, AMFUtils.convertParams(params), 3);
	}

	public void sendDirect(String name, Object... params)
	{
		this.sendDirectInternal(name, AMFUtils.convertParams(params));
	}

	public void sendDirectAMF3(String name)
	{
		this.sendDirectInternal(name, null, 3);
	}
	
	public void sendDirect(String name)
	{
		this.sendDirectInternal(name, null);
	}

	/**
	 * The encoding is picked from the parameters: 3 if any is a byte array, otherwise 0.
	 */
	public void sendDirectInternal(String name, AMFData params[])
	{
		this.sendDirectInternal(name, params, getTargetEncoding(params));
	}
	
	/**
	 * Serializes the name followed by the parameters into one list, queues the bytes for
	 * processSendDirectMessages and then triggers the client's idle handling.
	 */
	public void sendDirectInternal(String name, AMFData params[], int targetEncoding)
	{
		AMFDataList rpcDataList = new AMFDataList();
		rpcDataList.add(new AMFDataItem(name));
		// attach params
		if (params != null)
			for (int i = 0; i < params.length; i++)
				rpcDataList.add(params[i]);

		byte modes[] = null;
		AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
		// A target encoding above zero uses a one-byte modes array holding 0 and sets the encoding
		// on the context; with 0, modes stays null.
		if (targetEncoding > 0)
		{
			modes = new byte[1];
			modes[0] = 0;
			serializeContext.setTargetEncoding(targetEncoding);
		}
		byte data[] = rpcDataList.serialize(serializeContext, modes);

		this.queueSendDirectMessage(new SendDirectMessage(data, targetEncoding));
		
		// The cast assumes any attached client is a Client. With no client, the message just waits
		// in the queue.
		IClient client = this.getClient();
		if (client != null)
		{
			((Client)client).doIdle();
		}
	}

	/**
	 * Creates the list on first use, so the queue is null exactly when empty.
	 */
	private final void queueSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(message);
		}
	}
	
	/**
	 * True while at least one direct message is queued, because processSendDirectMessages nulls
	 * the list after draining it.
	 */
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return (sendDirectMessages != null);
		}
	}
	
	/**
	 * Delivers queued direct messages as if each were a complete incoming data packet: it updates
	 * the data type, timecode and counters and runs the callbacks. Unlike sendInternal, nothing is
	 * broadcast through the stream map.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = this.getDataMissing();
		int dataSize = this.getDataSize();
		// Runs only between data packets: when nothing is missing, or when nothing of the current
		// packet has arrived yet. For example, a size of 500 with 200 received leaves 300 missing,
		// so it returns.
		if (dataMissing != 0 && dataSize != dataMissing)
			return;

		List<SendDirectMessage> sendMessages = null;
		// The queue is taken out under sendDirectLock and the field nulled, so callbacks run
		// without the lock and new messages go into a fresh list.
		synchronized(sendDirectLock)
		{				
			if (sendDirectMessages != null)
			{
				sendMessages = new ArrayList<SendDirectMessage>();
				sendMessages.addAll(sendDirectMessages);
				sendDirectMessages.clear();
				sendDirectMessages = null;
			}
		}
		
		if (sendMessages != null)
		{
			// All messages in one drain share one timecode, the larger of the audio and video
			// timecodes at drain time.
			long tc = Math.max(this.getAudioTC(), this.getVideoTC());
			
			for(SendDirectMessage sendMessage:sendMessages)
			{
				int dataType = 18;
				if (sendMessage.encoding > 0)
					dataType = 15;

				// Setting the size, starting the packet and adding the full length in this order
				// makes dataBytes reach the size and fall back to 0. The next drain's gate
				// therefore sees a finished packet.
				this.setDataType(dataType);
				this.setDataTC(tc, true);
				this.setDataSize(sendMessage.data.length);
				this.startDataPacket();
				this.addDataData(sendMessage.data, 0, sendMessage.data.length);
				
				// Wraps the same bytes in a request function so handleCallback can read the name
				// from its message.
				RequestFunction request = new RequestFunction();
				request.setSize(sendMessage.data.length);
				request.setSrc(this.getSrc());
				request.setType(dataType);
				request.setTimecode(tc);
				request.setWmsNumber(0);
				request.addData(sendMessage.data, 0, sendMessage.data.length);
				this.handleCallback(request);
			}
			
			sendMessages.clear();
			sendMessages = null;
		}
		
	}
	
	/**
	 * Wraps a slice of the given buffer, streamSize bytes from streamOffset, in a request function
	 * with this stream's id and sends it to the callbacks.
	 */
	public void sendDataToCallback(int dataType, long timecode, byte[] data, int streamOffset, int streamSize)
	{
		RequestFunction request = new RequestFunction();
		request.setSize(streamSize);
		request.setSrc(this.getSrc());
		request.setType(dataType);
		request.setTimecode(timecode);
		request.setWmsNumber(0);
		request.addData(data, streamOffset, streamSize);
		
		this.handleCallback(request);
	}
	
	/**
	 * Forces target encoding 3; send picks the encoding from the parameters.
	 */
	public void sendAMF3(String name, Object... params)
	{
		this.sendInternal(name, AMFUtils.convertParams(params), 3);
	}

	public void send(String name, Object... params)
	{
		this.sendInternal(name, AMFUtils.convertParams(params));
	}

	public void sendAMF3(String name)
	{
		this.sendInternal(name, null, 3);
	}

	public void send(String name)
	{
		this.sendInternal(name, null);
	}
	
	/**
	 * Returns 3 if any non-null parameter is a byte array and 0 otherwise. For example, [item,
	 * byteArray] gives 3, while null or an empty array gives 0.
	 */
	private final int getTargetEncoding(AMFData params[])
	{
		int targetEncoding = 0;

		if (params != null)
		{
			// a byte array parameter requires AMF3 encoding
			for (int i = 0; i < params.length; i++)
			{
				if (params[i] != null)
				{
					if (params[i] instanceof AMFDataByteArray)
					{
						targetEncoding = 3;
					}
				}
			}
		}
		return (targetEncoding);
	}

	public void sendInternal(String name, AMFData params[])
	{
		this.sendInternal(name, params, getTargetEncoding(params));
	}
	
	/**
	 * Serializes the name and parameters once, broadcasts the bytes to players through the parent
	 * map, then runs local callbacks on the same bytes. The parent map must be set.
	 */
	public void sendInternal(String name, AMFData params[], int targetEncoding)
	{
		MediaStreamMap streamMap = this.parent;
		
		AMFDataList rpcDataList = new AMFDataList();
		rpcDataList.add(new AMFDataItem(name));
		// attach params
		if (params != null)
			for (int i = 0; i < params.length; i++)
				rpcDataList.add(params[i]);

		byte modes[] = null;
		AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			modes = new byte[1];
			modes[0] = 0;
			serializeContext.setTargetEncoding(targetEncoding);
		}

		byte data[] = rpcDataList.serialize(serializeContext, modes);
		
		streamMap.broadcasePlayMessage(this, 0, ByteBuffer.wrap(data), targetEncoding);
		
		// Local callbacks get the larger of the audio and video timecodes, the same rule
		// processSendDirectMessages uses.
		long tc = Math.max(this.getAudioTC(), this.getVideoTC());
		
		RequestFunction request = new RequestFunction();
		request.setSize(data.length);
		request.setSrc(this.getSrc());
		// The type matches the encoding: 15 when a target encoding is set, 18 otherwise.
		request.setType(targetEncoding > 0 ? 15 : 18);
		request.setTimecode(tc);
		request.setWmsNumber(0);
		request.addData(data, 0, data.length);
		
		this.handleCallback(request);
	}
	
	/**
	 * Marks the stream closed before closing the player and calling reset, so isOpen already reads
	 * false during both.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		this.reset();
	}
	
	public boolean isOpen()
	{
		return (isOpen);
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return (fastPlaySettings);
	}
	
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return (this.receiveAudio);
		}
	}
	
	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio  = receiveAudio;
		}
	}
	
	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return (this.receiveVideo);
		}
	}
	
	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo  = receiveVideo;			
		}
	}
	
	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return (this.receiveVideoFPS);
		}
	}
	
	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS  = receiveVideoFPS;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return (this.netConnection);
	}
	
	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	
	/**
	 * Dispatches a message only when its first item has type 2. The callback registered under that
	 * string runs first, then every callback listener; each call is wrapped so one exception is
	 * logged without stopping the rest. The message must have at least one item.
	 */
	public void handleCallback(RequestFunction request)
	{
		AMFDataList message = request.getMessage();

		AMFData amfData = message.get(0);
		if(amfData.getType() == 2)
		{
			String name = (String)amfData.getValue();
			IMediaStreamCallback mcb = null;
			
			// Only the lookup holds the map lock, so a callback may register or unregister
			// callbacks without deadlocking.
			synchronized(callbacks)
			{
				mcb =(IMediaStreamCallback)callbacks.get(name);
			}
			
			if(null != mcb)
			{
				try
				{
					mcb.onCallback(this, request, message);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(-20 - -42, ""), ex);
				}
				
			}
			
			// Listeners are copied under the lock and called outside it, so a listener removing
			// itself does not disturb the iteration.
			ArrayList<IMediaStreamCallback> callbackCopy = null;
			synchronized(callbackListeners)
			{
				if(callbackListeners.size() > 0)
				{
					callbackCopy = new ArrayList<IMediaStreamCallback>();
					callbackCopy.addAll(callbackListeners);
				}
			}
			
			if(null != callbackCopy)
			{
				for(IMediaStreamCallback callback:callbackCopy)
				{
					try
					{
						callback.onCallback(this, request, message);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.getChars("", 1062 / 240), ex);
					}
				}
			}
		}
	}
	
	/**
	 * Backed by a set, so adding the same listener twice keeps one entry.
	 */
	public void addCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(callback);
		}
	}
	
	public void removeCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(callback);
		}
	}
	
	public void unregisterCallback(String name)
	{
		synchronized(callbacks)
		{
			callbacks.remove(name);
		}
	}
	
	/**
	 * Replaces any callback already registered under the name.
	 */
	public void registerCallback(String name, IMediaStreamCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(name, callback);			
		}
	}

	/**
	 * Removes whatever callback is registered under a fixed key; the callback argument is not
	 * consulted. unregisterOnPlayStatus behaves the same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		this.unregisterCallback(JSON.getChars("", 33 + 29));
	}
	
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		this.registerCallback(Base64.lastIndexOf(47 * 45, ""), callback);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		this.unregisterCallback(JSON.getChars("", 45 * 9));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		this.registerCallback(JSON.getChars("", 980 / 180), callback);
	}
	
	/**
	 * Backed by a set, so a listener registered twice is notified once.
	 */
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);			
		}
	}
	
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return (h264SEIListeners.size() <= 0);
		}
	}
	
	/**
	 * Notifies from a copy taken under the lock. There is no try/catch here, so an exception from
	 * one listener propagates to the caller and skips the listeners after it.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages h264SEIMessages)
	{
		List<IMediaStreamH264SEINotify> h264SEIListenersCopy = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			h264SEIListenersCopy.addAll(h264SEIListeners);
		}
		
		for(IMediaStreamH264SEINotify h264SEIListener:h264SEIListenersCopy)
		{
			h264SEIListener.onVideoH264Packet(this, videoPacket, h264SEIMessages);
		}
	}
	
	public void addLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.add(listener);
		}
	}
	
	public void removeLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.remove(listener);			
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no listeners, which lets
	 * notifyLivePacket skip work.
	 */
	private final List<IMediaStreamLivePacketNotify> copyLivePacketListeners()
	{
		ArrayList<IMediaStreamLivePacketNotify> livePacketListenerCopy = null;
		synchronized(livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
				livePacketListenerCopy = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
		}
		return (livePacketListenerCopy);
	}
	
	/**
	 * Each listener gets its own try/catch, so one failure is logged with the stream context and
	 * the others still run.
	 */
	public void notifyLivePacket(AMFPacket livePacket)
	{
		List<IMediaStreamLivePacketNotify> livePacketListenerCopy = this.copyLivePacketListeners();
		if(livePacketListenerCopy != null)
		{
			for(IMediaStreamLivePacketNotify listener:livePacketListenerCopy)
			{
				try
				{
					listener.onLivePacket(this, livePacket);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.getChars("", 5 * 11) + getContextStr() + Base64.lastIndexOf(11 * 47, ""), e);
				}
			}
		}
	}
	
	/**
	 * All three overloads add to the same set, and a listener implementing several interfaces is
	 * stored once.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	
	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}


	/**
	 * Snapshot of the action listeners, or null when there are none. Every notifyAction method
	 * iterates this copy outside the lock.
	 */
	private final ArrayList<IMediaStreamActionNotify> copyActionListeners()
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
				actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		return (actionListenersCopy);
	}
	
	/**
	 * Calls onPlay on every action listener and logs any exception with the stream's context
	 * string.
	 */
	public void notifyActionPlay(String streamName, double rateStart, double rateLen, int transition)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					actionNotify.onPlay(this, streamName, rateStart, rateLen, transition);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(447 / 105, "") + getContextStr() + JSON.getChars("", -27 - 42), e);
				}
			}
		}
	}
	
	public void notifyActionPause(boolean pause, long rateNS)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					actionNotify.onPause(this, pause, rateNS);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(48 - 32, "") + getContextStr() + Base64.lastIndexOf(33 - 59, ""), e);
				}
			}
		}
	}

	/**
	 * Only listeners that implement IMediaStreamActionNotify2 are called; the others are skipped.
	 */
	public void notifyActionPauseRaw(boolean pause, long rateNS)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					if(actionNotify instanceof IMediaStreamActionNotify2)
					{
						((IMediaStreamActionNotify2)actionNotify).onPauseRaw(this, pause, rateNS);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.getChars("", 61 + 20) + getContextStr() + Base64.lastIndexOf(23 * 33, ""), e);
				}
			}
		}
	}
	

	public void notifyActionSeek(double rateMS)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					actionNotify.onSeek(this, rateMS);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.getChars("", 47 * 35) + getContextStr() + Base64.lastIndexOf(12 + 9, ""), e);
				}
			}
		}
	}
	
	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for (IMediaStreamActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onPublish(this,streamName, isRecord, isAppend);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(126 - 70, "") + getContextStr() + Base64.lastIndexOf(59 * 63, ""), e);					
				}
			}
		}
	}
	
	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for (IMediaStreamActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onUnPublish(this,streamName, isRecord, isAppend);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.getChars("", 61 * 61) + getContextStr() + JSON.getChars("", 81 + 35), e);					
				}
			}
		}
	}
	
	/**
	 * Only IMediaStreamActionNotify2 listeners receive metadata packets.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for (IMediaStreamActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					if(actionListener instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)actionListener).onMetaData(this, metaDataPacket);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.getChars("", -9 - 59) + getContextStr() + Base64.lastIndexOf(9 * 7, ""), e);					
				}
			}
		}
	}

	/**
	 * Only IMediaStreamActionNotify3 listeners receive codec information; the same filter applies
	 * to the audio form below.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for (IMediaStreamActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					if(actionListener instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)actionListener).onCodecInfoVideo(this, mediaCodecInfoVideo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(35 * 61, "") + getContextStr() + Base64.lastIndexOf(63 + 16, ""), e);					
				}
			}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for (IMediaStreamActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					if(actionListener instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)actionListener).onCodecInfoAudio(this, mediaCodecInfoAudio);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(118 + 43, "") + getContextStr() + JSON.getChars("", 749 / 210), e);					
				}
			}
		}
	}

	/**
	 * Calls onStop on every action listener, logging and continuing past any exception.
	 */
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = this.copyActionListeners();
		if (actionListenersCopy != null)
		{
			for (IMediaStreamActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.getChars("", 552 / 159) + getContextStr() + Base64.lastIndexOf(1085 / 175, ""), e);					
				}
			}
		}
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return (mediaIOPerformance);
	}

	/**
	 * Delegates to the performance counter and returns its result; the loss and in variants below
	 * do the same.
	 */
	public long incrementMediaOutBytes(long lastNS, long nowNS)
	{
		return (mediaIOPerformance.incrementMessagesOut(lastNS, nowNS));
	}
	
	public long incrementMediaLossBytes(long lastNS, long nowNS)
	{
		return (mediaIOPerformance.incrementMessagesLoss(lastNS, nowNS));
	}
	
	public long incrementMediaInBytes(long nowNS)
	{
		return (mediaIOPerformance.incrementMessagesIn(nowNS));
	}

	public boolean isClustered()
	{
		return isClustered;
	}
	
	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;

	}

	/**
	 * Concatenates the virtual host name, application name, a marker chosen by isPlay, the
	 * application instance name and the stream name. The parent map and its virtual host must be
	 * set.
	 */
	public String getCacheName()
	{
		return (parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? JSON.getChars("", 21 * 23) : Base64.lastIndexOf(4 - 1, "")) + "" + parent.getAppInstanceName() + "" + name);
	}
	
	public void startPublishing()
	{}
	
	public void stopPublishing()
	{}
	
	/**
	 * Delegates to the application instance's file mapper, so the parent map must have an
	 * application instance.
	 */
	public File getStreamFileForWrite()
	{
		return(parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this));
	}
	
	public File getStreamFileForWrite(String dstDirectory, String dstBaseName, String dstExt)
	{
		return(parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, dstDirectory, dstBaseName, dstExt));
	}
	
	public File getStreamFileForRead()
	{
		return(parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this));
	}
	
	public File getStreamFileForRead(String dstDirectory, String dstBaseName, String dstExt)
	{
		return(parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, dstDirectory, dstBaseName, dstExt));
	}
	
	public AMFObj getRespAMFAudioObj()
	{
		return (client == null) ? null:client.getRespAMFAudioObj(this);
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		return (client == null) ? null:client.getRespAMFVideoObj(this);
	}
	
	/**
	 * Prefers the client's per-stream data object and falls back to the client's response object
	 * for id 3. Returns null when no client is attached.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj streamAMFObj = null;
		if(client != null)
		{
			streamAMFObj = client.getRespAMFDataObj(this);
			if(streamAMFObj == null)
			{
				streamAMFObj = client.getResponseAMFObj(3);
			}
		}
		
		return (streamAMFObj);
	}

	public String getQueryStr()
	{
		return(queryStr);
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Logs the elapsed time divided by 1000.0; for example, 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(37 * 45, ""), new Double(elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Removes the global log values this stream may have set, so the next stream's logging does
	 * not inherit them.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", -64 - 32));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 33 * 5));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(17 + 82, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 15 + 119));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 877 / 229));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 53 * 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(219 / 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 59 * 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(95 + 46, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-11 - -53, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(114 + 26, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 41 * 23));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 25 * 5));
	}
	
	/**
	 * Publishes byte counters, the stream id and name, and a URI built from the client URI and
	 * stream name, with the query string appended when present. The query string must be non-null.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(5 - -53, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-43 - -37, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(23 * 49, ""), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-59 - 9, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(37 * 59, ""), getName());
		
		IClient client = getClient();
		
		String name = getName();
		
		if(name == null)
			name = "";

		// Without a client the URI starts empty, and an empty name adds nothing.
		String uri = ((client == null) ? "" : client.getUri()) + ((name.length() > 0) ? ("" + getName()) : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(69 - 46, ""), uri);
		
		// With a query string, both query keys are set and the query is appended to the URI;
		// otherwise both keys are removed so stale values do not remain.
		if(queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(553 / 138, ""), queryStr);			
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(9 * 39, ""), queryStr);
			uri += "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 44 - 20));
			WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 61 + 126));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(691 / 136, ""), uri);
		
		// A playing stream with a player also lets the player add its own values.
		if(isPlay() && player != null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return (ext);
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Only a playing stream with a player reports a length; otherwise it returns 0.0. size works
	 * the same way and returns 0.
	 */
	public double length()
	{
		double length = 0.0;
		if(isPlay && player != null)
			length = player.length();
		
		return(length);
	}

	public long size()
	{
		long size = 0;
		if(isPlay && player != null)
			size = player.size();
		
		return(size);
	}
	
	/**
	 * Deletes the stream's read file if it exists and logs any exception thrown by the delete.
	 */
	public void clear()
	{
		File clearFile = getStreamFileForRead();
		
		if(clearFile != null && clearFile.exists())
		{
			try
			{
				clearFile.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.getChars("", -37 - 8), e);
			}
		}		
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return (sendPlayStopLogEvent);
	}
	
	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return (sendRecordStopLogEvent);
	}
	
	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return (sendPublishStopLogEvent);
	}
	
	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
	public abstract void publish(); 
	public abstract void trim();
	
	/**
	 * Returns four flags computed the same way from the client's read, write, audio-sample and
	 * video-sample access strings. An empty string grants access; otherwise the string is split
	 * and access is granted if the stream name starts with any trimmed, non-empty entry. The
	 * client and its four strings must be non-null.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] access = new boolean[4];

		String accessRead = client.getStreamReadAccess();
		String accessWrite = client.getStreamWriteAccess();
		String accessAudioSample = client.getStreamAudioSampleAccess();
		String accessVideoSample = client.getStreamVideoSampleAccess();
		
		if (accessRead.equals(""))
		{
			access[0] = true;
		}
		else if (!accessRead.equals(""))
		{
			access[0] = false;
			
			// Prefix example: if splitting gives "live/" and "vod/", the stream "live/cam1" is
			// granted and "other/cam1" is not. Empty entries left by the split are ignored.
			String[] accessReadArray = accessRead.split(JSON.getChars("", -17 - 54));
			for (int i = 0; i < accessReadArray.length; i++)
			{
				String readAccess = accessReadArray[i].trim();
				if (readAccess.length() > 0)
				{
					if (streamName.startsWith(readAccess))
					{
						access[0] = true;
						break;
					}
				}
			}
		}
		else
		{
			access[0] = false;
		}
		
		if(accessWrite.equals(""))
		{
			access[1] = true;
		}
		else if (!accessWrite.equals(""))
		{
			access[1] = false;
			
			String[] accessWriteArray = accessWrite.split(JSON.getChars("", 653 / 125));
			for (int i = 0; i < accessWriteArray.length; i++)
			{
				String writeAccess = accessWriteArray[i].trim();
				if (writeAccess.length() > 0)
				{
					if (streamName.startsWith(writeAccess))
					{
						access[1] = true;
						break;
					}
				}
					
			}
		}
		else
		{
			access[1] = false;
		}
		
		if(accessAudioSample.equals(""))
		{
			access[2] = true;
		}
		else if (!accessAudioSample.equals(""))
		{
			access[2] = false;
			String[] accessAudioSampleArray = accessAudioSample.split(JSON.getChars("", 104 + 33));
			for (int i = 0; i < accessAudioSampleArray.length; i++)
			{
				String audioAccess = accessAudioSampleArray[i].trim();
				if (audioAccess.length() > 0)
				{
					if (streamName.startsWith(audioAccess))
					{
						access[2] = true;
						break;
					}
				}
			}
		}
		else
		{
			access[2] = false;
		}
		
		// Index 3 holds the video-sample flag and index 2 the audio-sample flag;
		// createAccessStatusFunction sends these two.
		if(accessVideoSample.equals(""))
		{
			access[3] = true;
		}
		else if (!accessVideoSample.equals(""))
		{
			access[3] = false;
			String[] accessVideoSampleArray = accessVideoSample.split(JSON.getChars("", 19 * 33));
			for (int i = 0; i < accessVideoSampleArray.length; i++)
			{
				String audioAccess = accessVideoSampleArray[i].trim();
				if (audioAccess.length() > 0)
				{
					if (streamName.startsWith(audioAccess))
					{
						access[3] = true;
						break;
					}
				}
			}
		}
		else
		{
			access[3] = false;
		}
		
		return (access);
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return (metaDataProvider);
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider provider)
	{
		metaDataProvider = provider;
	}
	
	public int getHeaderSize()
	{
		return (headerSize);
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	public AMFPacket getAudioCodecConfigPacket(long reqTimecode)
	{
		return (null);
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long reqTimecode)
	{
		return (null);
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket)
	{
	}
	
	public RTPStream getRTPStream()
	{
		return(rtpStream);
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return (this.httpStreamerSession);
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	public void flush()
	{}
	
	public String getLiveStreamPacketizerList()
	{
		return(this.liveStreamPacketizerList);
	}
	
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return(this.liveStreamTranscoderList);
	}
	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return (null);
	}
	
	/**
	 * Concatenates the client id and stream id with nothing in between. For example, client 12 and
	 * src 3 give "123"; without a client it is just "3".
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return (client.getClientId() + "" + src);
		else
			return (src + "");
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return(elapsedTime);
	}
	
	public String getLiveStreamPacketizer()
	{
		return(liveStreamPacketizer);
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return(liveStreamRepeater);
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names and forwards them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		
		if(player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
	}
	
	/**
	 * Always true here, whatever flags are passed.
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio)
	{
		return true;
	}
	
	/**
	 * The name, prefixed by the application instance's context string when there is an instance.
	 * The parent map must be set.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
			contextStr = appInstance.getContextStr() + "" + contextStr;
		
		return(contextStr);
	}
	
	public boolean isMediaCasterPlay()
	{
		return(isMediaCasterPlay);
	}
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return (mergeOnMetadata);
	}
	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return(dvrRecorder);
	}
	
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return(dvrRepeater);
	}
	
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores both names and forwards them to the DVR player through its live repeating setup when
	 * one is set.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		
		if(dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}
	
	public String getDvrRecorderList()
	{
		return(this.dvrRecorderList);
	}
	
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * Same lookup as getLiveStreamDvr: null when the map is absent or holds no entry for the id.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String id)
	{
		ILiveStreamDvrRecorder dvrRecorderItem = null;
		
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				dvrRecorderItem = dvrMap.get(id);
		}
		return (dvrRecorderItem);
	}
	
	/**
	 * Creates the map on first use. Callers must hold dvrLock, as putDvrRecorder does.
	 */
	private void initDvrMap()
	{
		if (this.dvrMap == null)
		{
			this.dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		}
	}
	
	/**
	 * Returns a copy, so the caller may iterate or change it without holding dvrLock or affecting
	 * the stream.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrRecorderCopy = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				dvrRecorderCopy.putAll(dvrMap);
		}
		return(dvrRecorderCopy);
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String id)
	{
		ILiveStreamDvrRecorder dvrRecorderItem = null;
		
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				dvrRecorderItem = dvrMap.get(id);
		}
		return (dvrRecorderItem);
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String id)
	{
		ILiveStreamDvrRecorder dvrRecorderItem = null;
		
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				dvrRecorderItem = dvrMap.remove(id);
		}
		return (dvrRecorderItem);
	}
	
	/**
	 * Creates the map if needed and stores the recorder, replacing any earlier one under the same
	 * id.
	 */
	public void putDvrRecorder(String id, ILiveStreamDvrRecorder dvrRecorderItem)
	{
		synchronized (dvrLock)
		{
			initDvrMap();

			this.dvrMap.put(id, dvrRecorderItem);
		}
	}
	
	/**
	 * Creates the map on first use. Callers must hold transcoderLock, as putLiveStreamTranscoder
	 * does.
	 */
	private void initTranscoderMap()
	{
		if (this.transcoderMap == null)
		{
			this.transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
		}
	}
	
	/**
	 * Returns a copy taken under transcoderLock; an empty map means none are registered.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoderMapCopy = new HashMap<String, ILiveStreamTranscoder>();
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				transcoderMapCopy.putAll(transcoderMap);
		}
		return(transcoderMapCopy);
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(id);
		}
		return (transcoder);
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(id);
		}
		return (transcoder);
	}
	
	/**
	 * Creates the map if needed and stores the transcoder, replacing any earlier one under the
	 * same id.
	 */
	public void putLiveStreamTranscoder(String id, ILiveStreamTranscoder transcoder)
	{
		synchronized (transcoderLock)
		{
			initTranscoderMap();

			this.transcoderMap.put(id, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return(isTranscodeResult);
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;		
	}

	public long getTss()
	{
		return tss;
	}

	/**
	 * Stores the value as given, with no check that it matches an existing stream.
	 */
	public void setTss(long transcoderStreamSrc)
	{
		this.tss = transcoderStreamSrc;		
	}
	

	@Override
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	@Override
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	@Override
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	@Override
	public boolean isPublisherStream()
	{
		return this.isPublisherStream;
	}

	@Override
	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}
}
