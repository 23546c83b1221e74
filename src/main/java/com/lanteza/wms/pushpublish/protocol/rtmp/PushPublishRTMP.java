/*
 * Pushes a source stream from this server to a remote RTMP server over an outgoing NetConnection,
 * and reconnects when that link fails. connect() starts a Reconnector on the vhost thread pool.
 * The Reconnector builds a NetConnection with an IdleHandler and a PublishHandler and connects it;
 * the handshake result then drives a chain of callbacks (connect result, optional login and
 * challenge steps, stream creation, publish) until a status reply adds the remote stream to the
 * session's streamsToPublish. From then on, the play method handed to the connection through
 * setPublishHandler writes new packets from the source play list, while IdleHandler pings the
 * server and PingResult decides whether to reset. Session maps, counters, close state and
 * reconnect flags are shared under the one lock object, and the last session in sessionOrder is
 * treated as the current one.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class PushPublishRTMP extends PushPublishBase
{
	/**
	 * Class token passed to WMSLoggerFactory.getLogger by the log lines in this class.
	 */
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CLASSNAME = "";
	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";

	/**
	 * Set through setDebugLog, which also forces it on whenever pushPublishStreamDebug is set; it
	 * gates the connection-level info logging.
	 */
	protected boolean rtmpDebugLog = false;

	/**
	 * Despite its name, this holds the time in ms of the last periodic summary log written by
	 * sendPackets, so that summary appears at most once per 30000 ms. It stays -1 until first used
	 * and is set back to -1 by the Reconnector.
	 */
	protected long debugLogLastPacketCount = -1;
	/**
	 * Turns on per-packet logging in sendPackets, covering each packet written, skipped video
	 * before a key frame, and negative timecodes.
	 */
	protected boolean debugPackets = false;
	
	/**
	 * The two maps and sessionOrder are three views of the same sessions, and addSession and
	 * removeSession keep them in step under lock. sessionOrder keeps insertion order, and its last
	 * element is what getLastSession, isCurrentSession and getNetConnection treat as current.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();
	
	/**
	 * Guarded by synchronizing on the list itself rather than on lock; notifications iterate over
	 * a copy taken by getLocalListeners.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();
	
	/**
	 * Sent as the stream-name argument of the publish, release, announce and close calls made on
	 * the remote connection.
	 */
	protected String dstStreamName = null;
	
	protected String dstApplicationName = JSON.getChars("", 583/114);
	protected String dstAppInstanceName = Base64.lastIndexOf(82+48, "");
	/**
	 * The single monitor for session bookkeeping, packet counters, close state and the reconnect
	 * flags. getLock exposes it so outside code can synchronize on the same object.
	 */
	protected Object lock = new Object();
	
	// rtmp
	protected String howToPublish = null;
	 
	/**
	 * These flags choose which optional remote calls ConnectResult and ClientLoginResult issue
	 * before the call that creates the remote stream, and whether disconnect sends close commands
	 * first.
	 */
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	protected boolean sendReleaseStream = true;
	protected boolean sendStreamCloseCommands = false;
	protected boolean sendOnMetadata = true;
	/**
	 * When true, data packets are run through convertOnMetadataToSetDataFrame before they are
	 * written, both the provider's metadata and the data packets in the play list.
	 */
	protected boolean onMetadataToSetDataFrame = true;			
	/**
	 * When false, or when originalTimecodeThreshold is above 0, every sent timecode is shifted
	 * down by the PublishHandler's timecodeOffset; otherwise the absolute source timecodes go out
	 * unchanged.
	 */
	protected boolean sendOriginalTimecodes = true;
	/**
	 * sendPackets warns, and may reset, when the count of consecutive negative timecodes equals
	 * this value. Because the test is equality, the warning fires once per run of bad packets, not
	 * on every packet after it.
	 */
	protected int timecodesOutOfOrderThreshold = 30;
	
	/**
	 * tryConnect is cleared only by disableConnection; once false, sessionClosed and
	 * resetConnection no longer reconnect and a running Reconnector exits. isReconnectorRunning
	 * keeps tryToConnect from starting a second Reconnector while one is looping.
	 */
	protected boolean tryConnect = true;
	protected boolean isReconnectorRunning = false;

	/**
	 * These four values are copied into the connect command object that callConnect builds; the
	 * query string is appended to the application path.
	 */
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = Base64.lastIndexOf(59*53, "");
	protected String connectionSwfURL = JSON.getChars("", (-3-(-21)));
	protected String connectionPageURL = "";	
	
	/**
	 * Key handed to TEA.decrypt for the encrypted value found in a successful connect response;
	 * the decrypted text is then sent back to the server in a call.
	 */
	protected String secureTokenSharedSecret = "";
	
	/**
	 * A non-null akamaiUserName switches the flow: HandshakeResult registers challenge and origin
	 * callbacks, callConnect adds session-key arguments, and stream creation waits for the login
	 * callbacks. The origin IP and port are filled in by SetOriginConnectionInfoResult.
	 */
	protected String akamaiUserName = null;			
	protected String akamaiPassword = null;			
	protected String akamaiOriginIp = null;			
	protected Integer akamaiOriginPort = null;			
	
	/**
	 * Minimum ms between validation pings in IdleHandler.onIdle; 25000 by default, and a value of
	 * 0 or less turns the pings off.
	 */
	protected long validationFrequency = 1000*25;

	/**
	 * Passed unchanged to NetConnection.connect by internalConnect.
	 */
	protected int connectionTimeout = 4000;
	
	/**
	 * connectLastAttempt is stamped by the Reconnector just before each attempt and read by
	 * getReconnectDelay; -1 means no attempt recorded, which makes the next delay 0.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;

	/**
	 * Stays -1 until the first status reply that registers the publish stream sets it to 0. After
	 * that it grows by one on each reset or close of the current session, and
	 * getMessagesFailedCount reports it.
	 */
	protected long connectionResetCount = -1;
	/**
	 * Set true by StreamOnStatus once the remote stream is publishing, and false by tryToConnect
	 * when a new Reconnector is started.
	 */
	protected boolean connected = false;
	
	/**
	 * One-shot flag per connection: sendPackets clears it after writing a metadata packet from the
	 * provider, and the Reconnector sets it back to true.
	 */
	protected boolean doSendOnMetaData = true;
	/**
	 * When set and dstAppInstanceName equals a fixed name, the instance part is left out of the
	 * connect path and the context string.
	 */
	protected boolean removeDefaultAppInstance = false;
	
	protected boolean resetOnTimecodeOutOfOrder = true;
	
	/**
	 * -1 in normal running. disconnect() stamps it when close commands are sent; play() then stops
	 * writing, onIdle disables the connection once streamCloseWaitTime ms have passed, and
	 * StreamOnStatus disables it as soon as the matching status reply arrives.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	protected int streamCloseWaitTime = 5000;
		
	/**
	 * Read and write times of the IoSession as last seen by onIdle; when both have moved past
	 * these values, the link counts as alive without a ping.
	 */
	protected long lastIdleReadTime = -1;
	protected long lastIdleWriteTime = -1;
	
	/**
	 * These counters are updated under lock by sendPackets, read by the synchronized getters and
	 * zeroed by the Reconnector on each reconnect.
	 */
	protected long totalPacketsSent = 0;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;

	/**
	 * These settings control isMetadataReady: packets are held back until the provider's metadata
	 * carries the wanted video and audio entries, or until waitOnMetadataTimeout ms have passed.
	 * waitOnMetadataReady latches true, and waitOnMetadataStartime marks when waiting began.
	 */
	protected boolean waitOnMetadataAvailable = true;
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	protected long waitOnMetadataTimeout = 6000;
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;
	
	/**
	 * Ms of history to include when a stream starts. When above 0, sendPackets walks back through
	 * the play list until that much audio or video duration is covered, and starts sending from
	 * there.
	 */
	protected long srcStreamBufferSize = 0;
	protected String bindAddress = null;
	
	/**
	 * When set, it may rewrite the connect query string and it sees every connect response before
	 * this class acts on it.
	 */
	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;
	
	/**
	 * Extra entries added by addConnectMetaData and put into the connect object after the standard
	 * entries.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();
	
	/**
	 * offlineTime and onlineTime time how long play() has found no stream to publish; onlineTime
	 * is -1 until the first such call and is reset by the Reconnector.
	 */
	public long offlineTime ;         // 断线 离线时   间
	public long onlineTime = -1;      // 在线时间
	public int outprint = 0 ;         // 离线输出标号
	public float[] bytesAvg = new float[12];
	
	protected boolean isSSL = false;
	
	/**
	 * Handles the reply to one validation ping. It snapshots the session's written byte count and
	 * write queue head when the ping is sent, so that onResult can overturn a failed ping when
	 * data is plainly still flowing.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;

		public PingResult(PushPublishRTMPNetConnectionSession pushPublisherSession, long startValidateTime)
		{
			this.pushPublisherSession = pushPublisherSession;
			this.startValidateTime = startValidateTime;
			// save off the current bytes written and request id that we would expect if the ping 
			// was successful so we can compare with the values when we get a response
			IoSession session = ((NetConnection)pushPublisherSession.getNetConnection()).getSession();
			// The NetConnection may have no IoSession yet; the snapshot then stays at 0 and -1,
			// and the byte-count override below cannot apply.
			if (session != null)
			{
				startSessionBytesWritten = session.getWrittenBytes();
				startWriteId = session.getFirstWriteRequestId();
			}
		}
		
		/**
		 * Decides whether the link is alive, tells listeners, then either resets the connection or
		 * clears the validating flag so onIdle may ping again. A failure is first checked against
		 * the byte count and against the last validate time, and either check can turn it into a
		 * success.
		 */
		public void onResult(INetConnection netConnection, long mSecs, int clientId, boolean success)
		{					
			IoSession session = ((NetConnection) netConnection).getSession();
			long sessionBytesWritten = 0;
			long sessionFirstWriteRequestId = -1;
			long lastWriteId = ((NetConnection) netConnection).getLastPingWriteId();
			if (session != null)
			{
				sessionBytesWritten = session.getWrittenBytes();
				sessionFirstWriteRequestId = session.getFirstWriteRequestId();
			}
			
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(39*41, "") + getContextStr() + Base64.lastIndexOf(21+40, "") + success);
			}
						
			// if the ping failed, double check whether the connection is really dead
			if (!success && (lastWriteId == -1  || lastWriteId != sessionFirstWriteRequestId))
			{
				// Example: 5000 bytes were written when the ping went out and 8000 now, so writes
				// are still completing and the missed reply is ignored. Either value being 0
				// disables this test.
				if (startSessionBytesWritten > 0 && sessionBytesWritten > 0 && startSessionBytesWritten != sessionBytesWritten)
				{
					// if the accumulated bytes don't match what we got when we started then it must still
					// be working so just assume the response got here.  this gives the queue a chance to clear 
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(23+89, "") + netConnection.getClientId() + Base64.lastIndexOf(-15-(-52), "") + startSessionBytesWritten + "" + sessionBytesWritten);
					}
					success = true;
				}
				
				// onIdle stamps the last validate time when it pings, so a different value now
				// means some later validation has already updated it.
				if (startValidateTime != netConnection.getLastValidateTime())
				{
					// if the last validate time is different than what we started with then we may have a response
					// but it floated to the bottom of the queue.  we'll treat is as good here and see if we
					// get the next one.
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.getChars("", 5*17) + netConnection.getClientId() + JSON.getChars("", 94+100) + startValidateTime + "" + netConnection.getLastValidateTime());
					}
					success = true;
				}
			}
			
			// notify any listeners of the ping result
			notifyValidateSessionResult(pushPublisherSession, success);
			
			// update the last ping request id so we'll know if it changes on the next ping
			((NetConnection) netConnection).setLastPingWriteId(sessionFirstWriteRequestId);
								
			// handle the failed validation
			if (!success)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 19 * 13) + getContextStr() + Base64.lastIndexOf(688/171, "") + JSON.getChars("", 1196/223) + appInstance.getContextStr());
				resetConnection();
			}
			else
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(667/102, "") + getContextStr() + JSON.getChars("", 98 + 68));
				
				// Clearing the flag and stamping the time restarts the validationFrequency wait in
				// onIdle.
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Connection idle callback for one session. It drives periodic validation, finishes a
	 * requested close after a timeout, and forwards session open and close events to listeners and
	 * to this class.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public IdleHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{			
			this.pushPublisherSession = pushPublisherSession;
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-36 -(-14), "") + getContextStr() + "");
		}
		
		/**
		 * The close state is read under lock first. When close commands are pending, no ping is
		 * sent, and once streamCloseWaitTime has passed the connection is disabled. Example: close
		 * sent at 100000, wait 5000, idle at 105001 gives 5001 > 5000, so the connection is
		 * disabled.
		 */
		public void onIdle(INetConnection netConnection, IoSession session)
		{
			boolean doValidation = true;
			boolean disableConnection = false;
			long current = System.currentTimeMillis();
			long lastValidate = netConnection.getLastValidateTime();

			synchronized (lock)
			{
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					doValidation = false;
					if (current - sendStreamCloseCommandsSendTime > streamCloseWaitTime)
						disableConnection = true;
				}	
			}
			
			if (disableConnection)
			{
				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 1272/233) + getContextStr() + JSON.getChars("", 487/78));
				}
				disableConnection();
			}
			
			if (doValidation)
			{
				notifySessionIdle(pushPublisherSession);
	
				long readTime = -1;
				long writeTime = -1;
				IoSession ioSession = ((NetConnection) netConnection).getSession();
				if (ioSession != null)
				{
					readTime = ioSession.getLastReadTime();
					writeTime = ioSession.getLastWriteTime();
				}
				
				
				// A last validate time of 0 marks the first idle call on this connection: it only
				// seeds the baseline read and write times, and no ping is sent.
				if (lastValidate == 0)
				{
					netConnection.setLastValidateTime(current);
					if (readTime > 0)
						lastIdleReadTime = readTime;
					if (writeTime > 0)
						lastIdleWriteTime = writeTime;
					
				}
				else if (!netConnection.isValidatingConnection() && 
						 validationFrequency > 0 && current - lastValidate > validationFrequency)
				{
					long validateStartTime = System.currentTimeMillis();
									
					// check the activity readTime and writeTime on the last check.  if both have advanced
					// we'll treat the connection as still alive since the periodic idle packets must be coming in.
					if (readTime > 0 && readTime > lastIdleReadTime && writeTime > 0 && writeTime > lastIdleWriteTime)
					{
						lastIdleReadTime = readTime;
						lastIdleWriteTime = writeTime;
						
						// if read and write are moving then we're talking to the server so set the last ping time to now
						netConnection.setLastValidateTime(validateStartTime);
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 17 * 59) + getContextStr() + JSON.getChars("", 55 * 47));
					}
					else
					{
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 180/37) + getContextStr() + JSON.getChars("", 1015/153));
							
						// The flag is set before the ping so that overlapping idle calls do not
						// send a second ping; PingResult clears it on success, and a reset
						// replaces the connection on failure.
						netConnection.setValidatingConnection(true);
						netConnection.setLastValidateTime(validateStartTime);
						netConnection.ping(new PingResult(pushPublisherSession, validateStartTime));
						notifyValidateSession(pushPublisherSession);
					}
				}
			}
		}

		public void onSessionOpened(INetConnection netConnection, IoSession session)
		{
			notifySessionOpened(pushPublisherSession);
			sessionOpened(session);
		}

		/**
		 * sessionClosed decides whether this close should start a reconnect.
		 */
		public void onSessionClosed(INetConnection netConnection, IoSession session)
		{
			notifySessionClosed(pushPublisherSession);
			sessionClosed(session);
		}
	}
	
	/**
	 * Per-session sender whose play method is handed to the NetConnection. It tracks the read
	 * position in the source play list, the start offset for timecodes, key-frame gating, and
	 * whether the codec config, metadata and data-start messages have been sent.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;
		/**
		 * -1 until sendPackets chooses a start packet; afterwards it is subtracted from the
		 * timecodes when they are shifted.
		 */
		protected long timecodeOffset = -1;
		/**
		 * Video packets are dropped until the first key frame has been sent; audio and data are
		 * not held back.
		 */
		protected boolean waitForKeyFrame = true;
		/**
		 * Sequence number of the last play-list packet examined, sent or skipped; -1 before the
		 * first pass. sendPackets uses it to find where to resume.
		 */
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
		protected byte[] workBuffer = null;
		protected int chunkSize = 0;
		protected boolean sendDataStart = true;
		/**
		 * Counts consecutive packets whose shifted timecode came out negative; any packet with a
		 * timecode of 0 or more resets it.
		 */
		protected int totalPacketsZeroTimecode = 0;
		
		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		/**
		 * Grows the scratch buffer but never shrinks it. Example: a 4096-byte buffer with chunk
		 * size 128 keeps its buffer and only records 128. It must run before sendPacket, which
		 * passes both values to StreamUtils.packetOutput.
		 */
		protected void checkWorkBuffer(int chunkSize)
		{
			boolean createBuffer = false;
			
			if (workBuffer == null)
			{
				createBuffer = true;
			}
			else if (workBuffer.length < chunkSize)
			{
				createBuffer = true;
			}
			
			if (createBuffer)
				workBuffer = new byte[chunkSize];
			
			this.chunkSize = chunkSize;
		}
		
		/**
		 * Returns the byte count reported by StreamUtils.packetOutput so callers can add it to
		 * their totals and to sendingPerfomance.
		 */
		protected int sendPacket(OutputStream os, long timecode, AMFPacket t, AMFObj obj, IMediaStream stream)
		{
			int totalBytesSent = 0;

			totalBytesSent += StreamUtils.packetOutput(os, stream, t, timecode, obj, workBuffer, chunkSize);
			
			return totalBytesSent;
		}
		
		/**
		 * Adds the gaps between successive audio (type 8) and video (type 9) timecodes, each gap
		 * clamped to 0..1000 ms, and returns the larger of the two sums. Example: audio at 0, 23,
		 * 46, 2000 gives 23 + 23 + 1000 = 1046.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> playPackets)
		{
			int audioDuration = 0;
			int videoDuration = 0;
			long lastAudioTC = -1;
			long lastVideoTC = -1;
			
			int len = playPackets.size();
			for (int i = 0; i < len; i++)
			{
				AMFPacket t = playPackets.get(i);

				int type = t.getType();
				long timecode = t.getAbsTimecode();

				long pktdiff = 0;
				
				switch (type)
				{
					case 8:
						if (lastAudioTC >= 0)
						{
							pktdiff = timecode - lastAudioTC;
							if (pktdiff < 0)
								pktdiff = 0;
							else if (pktdiff > 1000)
								pktdiff = 1000;
							audioDuration += pktdiff;	
						}
						lastAudioTC = timecode;
						break;
						
					case 9:
						if (lastVideoTC >= 0)
						{
							pktdiff = timecode - lastVideoTC;
							if (pktdiff < 0)
								pktdiff = 0;
							else if (pktdiff > 1000)
								pktdiff = 1000;
							videoDuration += pktdiff;	
						}
						lastVideoTC = timecode;
						break;						
				}
			}

			return (long) Math.max(audioDuration, videoDuration);
		}
		
		/**
		 * Writes the packets from the source play list that have not been sent yet and returns the
		 * bytes written. The first pass picks a start packet and timecode offset; later passes
		 * resume after lastSeq. Nothing is sent while isMetadataReady is false.
		 */
		protected int sendPackets(INetConnection dst, OutputStream os, IMediaStream srcStream, long[] timecodes)
		{
			int totalBytesWritten = 0;
			
			// Packets are read from this publisher's srcStream, or from the stream looked up by
			// srcStreamName; the srcStream parameter only supplies response objects and the
			// data-start message.
			IMediaStream stream = PushPublishRTMP.this.srcStream;
			if (stream == null)
				stream = appInstance.getStreams().getStream(srcStreamName);
			
			List<AMFPacket> playPackets = null;
			if (stream != null)
				playPackets = stream.getPlayPackets();
			
			int len = playPackets == null ? 0 : playPackets.size();
			
			long newSeq = 0;
			boolean hasNewData = false;
			
			// The newest packet's timecode is what the metadata check hands to the provider.
			if (len != 0 && isMetadataReady(stream, playPackets.get(len-1)))
			{
				// Converts lastSeq into a list index, treating sequence numbers as consecutive
				// along the list. Example: list seqs 100..149 (len 50) and lastSeq 120 give index
				// 21, which is seq 121. lastSeq 149 gives 50, so there is nothing new. lastSeq 90,
				// already dropped from the list, gives -9, clamped to 0.
				long firstAvailableSequence = playPackets.get(0).getSeq();
				
				if (lastSeq != -1)
					newSeq = lastSeq - firstAvailableSequence + 1;

				if (newSeq < 0)
					newSeq = 0;
				
				// nothing to send when there is no new data
				hasNewData = newSeq < len;
			}
			
			if (hasNewData)
			{
				// when the timecodeOffset is set to -1 it means that we're starting a stream
				if (timecodeOffset == -1)
				{
					boolean doClearBuffer = false;
					int bufferDuration = 0;
					int audioDuration = 0;
					int videoDuration = 0;

					long midLastAudioTC = -1;
					long midLastVideoTC = -1;
					
					// figure out the play list start buffer time
					for (int i = len - 1; i >= 0; i--)
					{
						AMFPacket t = playPackets.get(i);
						int type = t.getType();
						if (type != 9 && type != 8)
							continue;
						
						if (srcStreamBufferSize > 0 && !doClearBuffer)
						{
							// use the playlist size to estimate the buffer size
							long timecode2 = t.getAbsTimecode();
							
							long pktdiff = 0;
							
							switch (type)
							{
								case 8:
									if (midLastAudioTC >= 0)
									{
										// calculate the duration for audio packets
										pktdiff = midLastAudioTC - timecode2;
										if (pktdiff < 0)
											pktdiff = 0;
										else if (pktdiff > 10000) // cap big jumps in time
											pktdiff = 10000;
										audioDuration += pktdiff;	
									}
									midLastAudioTC = timecode2;
									break;
									
								case 9:
									if (midLastVideoTC >= 0)
									{
										// calculate the duration for video packets
										pktdiff = midLastVideoTC - timecode2;
										if (pktdiff < 0)
											pktdiff = 0;
										else if (pktdiff > 10000) // cap big jumps in time
											pktdiff = 10000;
										videoDuration += pktdiff;	
									}
									midLastVideoTC = timecode2;
									break;
							}

							bufferDuration = (int) Math.max(audioDuration, videoDuration);
							if (bufferDuration < srcStreamBufferSize)
								continue;
							
							doClearBuffer = true;
						}
						
						// start sending from this packet
						newSeq = i;
											
						// Rounds the start timecode down to a multiple of
						// originalTimecodeThreshold. Example: threshold 1000 and start 123456 give
						// an offset of 123000, so that packet goes out at 456.
						if (originalTimecodeThreshold > 0)
						{
							long timecode2 = t.getAbsTimecode();
							
							// sync to time boundary
							timecode2 -= timecode2 % originalTimecodeThreshold;
							
							timecodeOffset = timecode2;
							
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 92+13) + getContextStr() + JSON.getChars("", 31+24) + timecodeOffset);
						}
						else
							timecodeOffset = t.getAbsTimecode();
						
						break;
					}
				}
				
				if (timecodeOffset >= 0)
				{				
					// Response objects, one per media kind, fetched once per call and used as
					// headers for audio, video and data packets respectively.
					AMFObj respAMFAudioObj = dst.getRespAMFAudioObj(srcStream);
					AMFObj respAMFVideoObj = dst.getRespAMFVideoObj(srcStream);
					AMFObj respAMFDataObj = dst.getRespAMFDataObj(srcStream);
					
					// The connection's current send chunk size sizes the scratch buffer and is
					// passed to each data-start write.
					int chunkSize2 = dst.getSendChunkSize();
					checkWorkBuffer(chunkSize2);
					
					// The newest packet's timecode is handed to the metadata provider's
					// onStreamStart below.
					long firstTimecode = -1;
					if (len > 0)
						firstTimecode = playPackets.get(len-1).getAbsTimecode();

					for (int i = (int) newSeq; i < len; i++)
					{
						AMFPacket t = playPackets.get(i);
						int type = t.getType();

						
						// lastSeq moves forward even for packets that are skipped, so they are not
						// examined again on the next call.
						lastSeq = t.getSeq();
						
						// if packet is a video check for key frame
						boolean sendPacket = true;
						if (waitForKeyFrame && type == 9)
						{
							sendPacket = false;
							if (FLVUtils.isVideoKeyFrame(t))
							{
								waitForKeyFrame = false;
								sendPacket = true;
							}
							else
							{
								if (debugPackets)
									WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(24-44, "") + getContextStr() + JSON.getChars("", 76+123) + type + JSON.getChars("", -13-24));
							}
						}
						
						if (!sendPacket)
							continue;
											
						long timecode = t.getAbsTimecode();
		
						// resync the timing
						if (!sendOriginalTimecodes || originalTimecodeThreshold > 0)
						{
							timecode -= timecodeOffset;
						}
						
						// Packets that would go out with a negative timecode are skipped. Example
						// with threshold 30: the 30th consecutive such packet logs a warning and,
						// when resetOnTimecodeOutOfOrder is set, resets the connection and ends
						// this send loop.
						if (timecode < 0)
						{
							if (debugPackets)
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 532/159) + getContextStr() + Base64.lastIndexOf(1212/254, "") + type + JSON.getChars("", 699/203) + timecode + Base64.lastIndexOf(231/37, "") + timecodeOffset + JSON.getChars("", 41*37) + t.getAbsTimecode());
							}
							
							totalPacketsZeroTimecode++;
							if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(71-64, "") + getContextStr() + Base64.lastIndexOf(35-2, "") + type + JSON.getChars("", -9 - -19) + totalPacketsZeroTimecode);
								
								if (resetOnTimecodeOutOfOrder)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(33+122, "") + getContextStr() + JSON.getChars("", -18-61));
									resetConnection();
									break;
								}
							}
							continue;
						}
						else
						{
							totalPacketsZeroTimecode = 0;
						}

						// Metadata from the provider goes out ahead of the first packet sent.
						// doSendOnMetaData is cleared only after a non-empty metadata packet is
						// written, so if the provider returns nothing the attempt repeats on every
						// later packet.
						if (doSendOnMetaData && sendOnMetadata)
						{
							try
							{
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(metaPackets, firstTimecode);
									for(AMFPacket metaPacket : metaPackets)
									{
										if (metaPacket != null && metaPacket.getSize() > 0 && metaPacket.getData() != null)
										{	
											if (onMetadataToSetDataFrame)
												metaPacket = convertOnMetadataToSetDataFrame(metaPacket);
											
											// The data-start message is written once per handler,
											// before the first data packet from either the
											// metadata path or the play list.
											if (sendDataStart)
											{
												ResponseFunction dataStart = getDataStart(srcStream, timecode);
												if (dataStart != null)
												{
													int bytesWritten = dataStart.write(os, true, chunkSize2);
													totalBytesWritten += bytesWritten;
													sendingPerfomance.incrementMessagesOut(bytesWritten);
												}
												sendDataStart = false;
											}
											
											if (debugPackets)
											{
												WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 813/127) + getContextStr() + JSON.getChars("", -39 - -64) + 18 + Base64.lastIndexOf(113+67, "") + timecode + JSON.getChars("", 321/98) + metaPacket.getSize());
												try
												{
													AMFDataList metaList = convertDataEvenToAMFData(metaPacket);
													if (metaList != null)
														WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(23-39, "") + getContextStr() + JSON.getChars("", -52 - -48) + metaList.toString());
												}
												catch(Exception e)
												{
												}
											}
											
											int bytesWritten = sendPacket(os, timecode, metaPacket, respAMFDataObj, srcStream);
											totalBytesWritten += bytesWritten;
											sendingPerfomance.incrementMessagesOut(bytesWritten);

											doSendOnMetaData = false;
										}
									}

								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-42 -(-1), ""), e);		
							}
						}

						AMFObj respObj = null;
						switch (t.getType())
						{
							case 8:
								// Before the first audio packet, the stream's audio codec config
								// packet is sent with the same timecode; the flag is cleared even
								// when no config packet exists.
								if (isFirstAudioSend)
								{
									AMFPacket t1 = stream.getAudioCodecConfigPacket(t.getAbsTimecode());
									if (t1 != null)
									{
										if (debugPackets)
											WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(428/64, "") + getContextStr() + Base64.lastIndexOf(59*53, "") + 8 + JSON.getChars("", 597/138) + timecode + JSON.getChars("", -64-51) + t1.getSize());
										
										int bytesWritten = sendPacket(os, timecode, t1, respAMFAudioObj, srcStream);
										totalBytesWritten += bytesWritten;
										sendingPerfomance.incrementMessagesOut(bytesWritten);
									}
									isFirstAudioSend = false;
								}

								respObj = respAMFAudioObj;
								
								synchronized(lock)
								{
									lastAudioTC = timecode;
									packetsSentAudio++;
								}
								break;
								
							case 9:
								// Before the first video packet, the video codec config packet is
								// sent the same way, so the receiver has the decoder setup before
								// frames arrive.
								if (isFirstVideoSend)
								{
									AMFPacket t1 = stream.getVideoCodecConfigPacket(t.getAbsTimecode());
									if (t1 != null)
									{
										if (debugPackets)
											WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(15*41, "") + getContextStr() + JSON.getChars("", 41*25) + 9 + JSON.getChars("", 39*29) + timecode + JSON.getChars("", 11+46) + t1.getSize());

										int bytesWritten = sendPacket(os, timecode, t1, respAMFVideoObj, srcStream);
										totalBytesWritten += bytesWritten;
										sendingPerfomance.incrementMessagesOut(bytesWritten);
									}
									isFirstVideoSend = false;
								}
								
								respObj = respAMFVideoObj;
								
								synchronized(lock)
								{
									lastVideoTC = timecode;
									packetsSentVideo++;
								}
								break;
								
							// Data messages of type 15 and 18 may be rewritten by
							// convertOnMetadataToSetDataFrame, and they trigger the one-time
							// data-start message.
							case 15:
							case 18:
								respObj = respAMFDataObj;
								synchronized(lock)
								{
									lastDataTC = timecode;
									packetsSentData++;
								}
								
								if (onMetadataToSetDataFrame)
									t = convertOnMetadataToSetDataFrame(t);
								
								if (sendDataStart)
								{
									ResponseFunction dataStart = getDataStart(stream, timecode);
									if (dataStart != null)
									{
										int bytesWritten = dataStart.write(os, true, chunkSize2);
										totalBytesWritten += bytesWritten;
										sendingPerfomance.incrementMessagesOut(bytesWritten);
									}
									sendDataStart = false;
								}
								break;
						}
						
						if (debugPackets)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(56-29, "") + getContextStr() + Base64.lastIndexOf(-38-(-8), "") + t.getType() + Base64.lastIndexOf(15-(-6), "") + timecode + JSON.getChars("", 901/171) + t.getSize());
						
						int bytesWritten = sendPacket(os, timecode, t, respObj, srcStream);
						totalBytesWritten += bytesWritten;
						sendingPerfomance.incrementMessagesOut(bytesWritten);

						synchronized(lock)
						{
							totalPacketsSent++;	
						}
							
					}
				}
			}

			// At most once every 30000 ms, logs the packet totals, last timecodes, and the newest
			// sequence in the source list next to lastSeq, which shows how far behind the sender
			// is.
			if (rtmpDebugLog)
			{
				long sysTime = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = sysTime;
				
				if (sysTime - debugLogLastPacketCount > 30000)
				{
					debugLogLastPacketCount = sysTime;
					
					long lastSeqInList = 0;
					IMediaStream stream2 = appInstance.getStreams().getStream(srcStreamName);
					if (stream2 != null)
					{
						List<AMFPacket> playList = stream2.getPlayPackets();
						if (playList != null)
						{
							int playListSize = playList.size();
	
							if (playListSize != 0)
							{
								AMFPacket t = playList.get(playListSize - 1);
								lastSeqInList = t.getSeq();
							}
						}
					}

					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(368/66, "") + getContextStr() + JSON.getChars("", 105+85) + totalPacketsSent + JSON.getChars("", 83+63) + lastAudioTC + "" + lastVideoTC + "" + lastDataTC + JSON.getChars("", 1177/185) + lastSeqInList + "" + lastSeq);						
				}
			}

			return totalBytesWritten;
		}
		
		/**
		 * Builds a type-18 ResponseFunction at the given timecode, using the stream's data
		 * response object or a new AMFObj(3) when the stream has none, with a single object as its
		 * body. Returns null if anything throws.
		 */
		public ResponseFunction getDataStart(IMediaStream srcStream, long timecode)
		{
			ResponseFunction dataStart = null;
			try
			{
				AMFObj dataStartObj = null;
				AMFObj dataObj = srcStream.getRespAMFDataObj();
				if (dataObj != null)
				{
					dataStartObj = dataObj;
				}
				else
				{
					dataStartObj = new AMFObj(3);
				}

				dataStart = new ResponseFunction(srcStream.getClient(), dataStartObj);
				dataStart.createSeekMessage(JSON.getChars("", -53 - -47));
				dataStart.setSrc(srcStream.getSrc());
				dataStart.setType(18);
				dataStart.setTimecode((long) timecode);
			    
			    AMFDataObj theObject = new AMFDataObj();
			    theObject.put(JSON.getChars("", 63*57), new AMFDataItem(JSON.getChars("", -60 - 10)));
			    dataStart.addBody(theObject);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(282/58, "") + appInstance.getContextStr(), e);		
			}
			
			return dataStart;
		}
		
	    /**
	     * Entry point for each send pass. It returns 0 once close commands have been sent,
	     * notifies listeners, and then sends from each stream registered for this connection. With
	     * no streams registered for more than 10000 ms, it resets the connection.
	     */
	    public int play(INetConnection dst, OutputStream os, long[] timecode)
	    {
	    	int totalBytesWritten = 0;

	    	boolean doPlay = true;
	    	synchronized(lock)
	    	{
	    		if (sendStreamCloseCommandsSendTime > 0)
	    			doPlay = false;
	    	}
	    	
	    	if (!doPlay)
	    		return totalBytesWritten;
	    	
	    	
	    	notifyPublishHandlerPlay(session, os, timecode);
	    	
	    	// The stream list is copied under lock so that the packets are written without holding
	    	// lock.
	    	List<IMediaStream> streams = new ArrayList<IMediaStream>();

					
	    	synchronized(lock)
	    	{
	    		PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(dst);
	    		if (sessionHolder != null && !sessionHolder.streamsToPublish.isEmpty())
	    			streams.addAll(sessionHolder.streamsToPublish);
	    		else 
	    		{
	    			if (pushPublishStreamDebug)
	    			{
	    				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(29*63, "") + getContextStr() + Base64.lastIndexOf(22-(-31), "") + appInstance.getContextStr());
	    			}
	    		}
	    	}
	    	
	    	long curTime = System.currentTimeMillis(); 
	    	Iterator<IMediaStream> iterator = streams.iterator();
	    	// Example: onlineTime is first set to 1000 and every call finds no stream; at 11001
	    	// the gap of 10001 is over 10000, so the connection is reset and onlineTime restarts
	    	// at 11001.
	    	if(streams.size() == 0)
	    	{  
	    		offlineTime = curTime;       // 断线时间
	    		
	    		if(onlineTime < 0)
	    		{
	    			onlineTime = curTime;
	    		}
	    		
	    		if((offlineTime - onlineTime) > 1000 * 10)      // 断线10秒以后 强制关闭
	    		{
	    			if (pushPublishStreamDebug)
	    			{
	    				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 127-56) + getContextStr() + JSON.getChars("", 17*25) +  appInstance.getContextStr()+JSON.getChars("", 60-8));
	    			}
	    		
	    			resetConnection();
	    			onlineTime = curTime;
	    			return 0;
	    		}
	    		else
	    		{
	    			return 0;
	    		}
	    	}
	    	
	    	while(iterator.hasNext())
	    	{	
	    	    IMediaStream s = (IMediaStream)iterator.next();    	
	    		totalBytesWritten += sendPackets(dst, os, s, timecode);
	    	}
	    	// onlineTime is refreshed only after a pass that had streams, so the 10000 ms limit
	    	// counts from the last such pass.
	    	onlineTime = curTime;
	    	return totalBytesWritten;
	    }
	}
	
	/**
	 * Status callback for the remote publish stream. One level value registers the stream for
	 * sending and marks the publisher connected; another level disables the connection only when
	 * close commands were sent earlier.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList dataList)
		{
			notifyStreamOnStatus(session, function, dataList);
			
			// Replies with four or fewer entries carry no status object at index 3 and are ignored
			// after notifying listeners.
			if (dataList.size() <= 3)
				return;
			
			AMFDataObj statusObj = dataList.getObject(3);
			String level = statusObj.getString(Base64.lastIndexOf(163/34, ""));

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 45*21) + getContextStr() + Base64.lastIndexOf(54-(-38), "") + level);
			
			if (level.equalsIgnoreCase(JSON.getChars("", 1034/215)))
			{
				synchronized(lock)
				{
					// Once the stream is in streamsToPublish, play() starts sending; before that
					// it finds no streams and runs its offline timer.
					session.netConnection.addPublishStreams(session.publishStream);
					session.streamsToPublish.add(session.publishStream);					
				}
				
				connected = true;
				// The first success moves the reset counter from -1 to 0, so later resets are
				// counted. Clearing reconnectWaitTime restarts the backoff from 3000 ms.
				connectionResetCount = connectionResetCount == -1 ? 0 : connectionResetCount; 
				reconnectWaitTime = 0;
				setConnectLastSuccess(System.currentTimeMillis());	
			}
			else if (level.equalsIgnoreCase(Base64.lastIndexOf(5-(-51), "")))
			{		
				// if we requested close then disable the connection.
				boolean disableConnection = false;
				synchronized(lock)
				{
					if (sendStreamCloseCommandsSendTime >= 0)
						disableConnection = true;
				}
				if (disableConnection)
				{
					disableConnection();
				}
			}
		}
	}
	
	/**
	 * Play-status callback for the publish stream; it only notifies listeners and logs the code
	 * read from the object at index 1.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList dataList)
		{
			notifyStreamOnPlayStatus(session, function, dataList);
			
			AMFDataObj param1 = dataList.getObject(1);
			String code = param1.getString(JSON.getChars("", 51*15));
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 51*55) + getContextStr() + Base64.lastIndexOf(13*15, "") + code);
		}
	}
	
	/**
	 * Handles the reply to the create-stream call. It reads the new stream id at index 3, binds
	 * the resulting stream to the connection and the session holder, registers its status
	 * callbacks, and then issues the publish call.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onResult(INetConnection dst, RequestFunction function, AMFDataList dataList)
		{	
			notifyStreamCreate(session, function, dataList);

			int streamId = dataList.getInt(3);
			IMediaStream publishStream = dst.getStreams().getStream(dst, streamId, true);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(7*41, "") + getContextStr() + JSON.getChars("", 31*41) + publishStream);
			
			if (publishStream != null)
			{
				synchronized(lock)
				{
					PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(dst);
					if (sessionHolder != null)
						sessionHolder.publishStream = publishStream;
				}
				
				// Callbacks are registered before the publish call so that the status reply that
				// follows is handled.
				publishStream.setNetConnection(dst);
				publishStream.registerOnStatus(new StreamOnStatus(session));
				publishStream.registerOnPlayStatus(new StreamOnPlayStatus(session));

				if (howToPublish != null)
				{
					dst.call(JSON.getChars("", 415/125), publishStream, null, new Object[]{dstStreamName, howToPublish});
				}
				else
				{
					dst.call(JSON.getChars("", 7*53), publishStream, null, new Object[]{dstStreamName});
				}
			}
		}
	}
	
	/**
	 * Reply handler that only logs the reply when pushPublishStreamDebug is set.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public PublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onResult(INetConnection dst, RequestFunction function, AMFDataList dataList)
		{
			if (pushPublishStreamDebug)
				getLogger().info(JSON.getChars("", 20 + 39) + dataList.toString());
		}
	}
	
	/**
	 * Handles the connect reply. It gives the auth provider the response, and on the success code
	 * sets the client id and answers a secure token if one is present. Without akamaiUserName it
	 * then issues the optional release, publish and announce calls and the create-stream call;
	 * with it, those steps come from ClientLoginResult.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onResult(INetConnection dst, RequestFunction function, AMFDataList dataList)
		{		
			notifyConnect(session, function, dataList);
			
	    	AMFDataObj params = getParamObj(dataList, 3);
	    	
	    	if (params != null)
	    	{
	    		String code = params.getString(JSON.getChars("", 50-53));
	    		String level = params.getString(Base64.lastIndexOf(1257/245, ""));
	    		
	    		AMFDataObj data = params.getObject(JSON.getChars("", 63-13));
	    		String description = "";
	    		
	    		if (data != null)
	    			description = data.getString(Base64.lastIndexOf(-21-(-26), ""));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(8+6, "") + getContextStr() + JSON.getChars("", 58+15) + code + Base64.lastIndexOf(174/39, "") + level + Base64.lastIndexOf(30-(-29), "") + description);

	    		if (rtmpAuthProvider != null)
	    			rtmpAuthProvider.handleConnectResponse(function, dataList);
	    		
	    		if (code.equals(JSON.getChars("", -60-33)))
	    		{
	    			dst.setClientId(params.getInt(Base64.lastIndexOf(18-(-61), "")));
    				
    				String encryptionKeyStr = params.getString(Base64.lastIndexOf(8-(-29), ""));
    				if (encryptionKeyStr != null)
    				{
    					String decryptedStr = null;
    					// A failed decryption leaves decryptedStr null, so only a warning is
    					// logged and no token reply is sent.
    					try{decryptedStr = TEA.decrypt(encryptionKeyStr, secureTokenSharedSecret);}catch(Exception e){}
   						if (decryptedStr == null)
    						WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 411/80));
    					else
    					{
    						if (pushPublishStreamDebug)
    							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(26-12, "") + getContextStr() + Base64.lastIndexOf(-22-3, "") + decryptedStr);
    						
    						dst.call(Base64.lastIndexOf(26+54, ""), null, new Object[]{new AMFDataItem(decryptedStr)});
    					}
    				}

	    			if (akamaiUserName == null)
	    			{
	    				// These calls have no result handler; only FCPublish and FCAnnounce
	    				// register callbacks for their server-side replies.
	    				if (sendReleaseStream)
		    			{
		    				dst.call(JSON.getChars("", 968/172), null, new Object[]{dstStreamName});
		    			}
		    			if (sendFCPublish)
		    			{
		    				dst.registerCallback(Base64.lastIndexOf(7-(-52), ""), new FCPublishResult(session));
		    				dst.call(Base64.lastIndexOf(19+103, ""), null, new Object[]{dstStreamName});
		        		}
		    			if (sendFCAnnounce)
		    			{
		    				dst.registerCallback(Base64.lastIndexOf(39*5, ""), new FCAnnounceResult(session));
		    				dst.call(JSON.getChars("", 41*23), null, new Object[]{dstStreamName});
		    			}
		    			
		    			dst.call(Base64.lastIndexOf(59-23, ""), new StreamCreateResult(session), new Object[]{});
	    			}
		    	}
	    	}
		}
	}
		
	/**
	 * Callback for the server's announce reply; it notifies listeners and logs the description.
	 */
	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(INetConnection src, RequestFunction function, AMFDataList dataList)
		{
			notifyFCAnnounce(session, function, dataList);
			
	    	AMFDataObj params = getParamObj(dataList, 3);
	    	
	    	if (params != null)
	    	{
	    		String description = params.getString(Base64.lastIndexOf(228/56, ""));
	    		if (rtmpDebugLog)
	    			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(29*59, "") + getContextStr() + JSON.getChars("", 44-(-22)) + description);
	    	}
		}
	}

	/**
	 * Announce callback for the login path; it behaves like FCAnnounceResult but reads a different
	 * description key.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		 {
			this.session = session;
		}
		
		public void onCallback(INetConnection src, RequestFunction function, AMFDataList dataList)
		{
			notifyFCAnnounce(session, function, dataList);
			
	    	AMFDataObj params = getParamObj(dataList, 3);
	    	
	    	if (params != null)
	    	{
	    		String description = params.getString(JSON.getChars("", -64-(-15)));
	    		if (rtmpDebugLog)
	    			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 262/50) + getContextStr() + JSON.getChars("", 448/79) + description);
	    	}
		}
	}
	
	/**
	 * Callback for the server's FCPublish reply; it notifies listeners and logs the description.
	 */
	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(INetConnection src, RequestFunction function, AMFDataList dataList)
		{
			notifyFCPublish(session, function, dataList);
			
	    	AMFDataObj params = getParamObj(dataList, 3);
	    	
	    	if (params != null)
	    	{
	    		String description = params.getString(JSON.getChars("", 105 + 112));
	    		
	    		if (rtmpDebugLog)
	    			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(193/53, "") + getContextStr() + Base64.lastIndexOf(45*57, "") + description);
	    	}
		}
	}
	
	/**
	 * Result handler passed to the unpublish call in sendCloseCommands; it does nothing with the
	 * reply.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{		
		public void onResult(INetConnection src, RequestFunction function, AMFDataList dataList)
		{
			// empty don't need to log here
		}
	}
	
	/**
	 * On the login path with sendFCPublish set, stream creation waits for this callback and starts
	 * only when the description matches the expected value.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(INetConnection src, RequestFunction function, AMFDataList dataList)
		{
			notifyFCPublish(session, function, dataList);
			
	    	AMFDataObj params = getParamObj(dataList, 3);
	    	
	    	if (params != null)
	    	{
	    		String description = params.getString(Base64.lastIndexOf(47*13, ""));

	    		if (rtmpDebugLog)
	    			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-6-31, "") + getContextStr() + Base64.lastIndexOf(24-(-57), "") + description);
	    		
	    		if (description.equals(Base64.lastIndexOf(-38-(-15), "")))
	    		{
	    			src.call(Base64.lastIndexOf(478/69, ""), new StreamCreateResult(session), new Object[]{});
	    		}
	    	}
		}
	}

	/**
	 * Runs after the challenge response is accepted. On the expected description it issues the
	 * optional release and announce calls. When sendFCPublish is set, stream creation is left to
	 * AkamaiFCPublishResult; otherwise it issues the create-stream call at once.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(INetConnection dst, RequestFunction function, AMFDataList dataList)
		{
			notifyAkamaiClientLogin(session, function, dataList);
			
	    	AMFDataObj params = getParamObj(dataList, 3);
	    	
	    	if (params != null)
	    	{
	    		String description = params.getString(Base64.lastIndexOf(45+89, ""));

	    		if (rtmpDebugLog)
	    			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 1592 / 243) + getContextStr() + Base64.lastIndexOf(20+2, "") + description);

	    		if (description.equals(JSON.getChars("", 2-27)))
	    		{
	    			// start the stream
	    			if (sendFCAnnounce)
	    			{
	    				if (sendReleaseStream)
	    				{
	    					if (rtmpDebugLog)
	    						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(11*25, "") + getContextStr() + JSON.getChars("", 11+44) + dstStreamName);	
	    	    			dst.call(JSON.getChars("", 878/159), null, new Object[]{dstStreamName});
	    				}
	    				if (rtmpDebugLog)
	    					WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 293/44) + getContextStr() + Base64.lastIndexOf(94-36, "") + dstStreamName);
	    				dst.registerCallback(JSON.getChars("", -2 - -41), new AkamaiFCAnnounceResult(session));
	    				dst.call(Base64.lastIndexOf(58-(-54), ""), null, new Object[]{dstStreamName});
	    			}
	    			if (sendFCPublish)
	    			{
	    				if (sendReleaseStream)
	    				{
	    					if (rtmpDebugLog)
	    						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(3*35, "") + getContextStr() + Base64.lastIndexOf(-39-(-10), "") + dstStreamName);	
	    	    			dst.call(JSON.getChars("", 51*37), null, new Object[]{dstStreamName});
	    				}
		    			if (rtmpDebugLog)
		    				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(5+8, "") + getContextStr() + JSON.getChars("", 536/127) + dstStreamName);
		    			
	    				dst.registerCallback(Base64.lastIndexOf(13*7, ""), new AkamaiFCPublishResult(session));
		    			dst.call(JSON.getChars("", 64+116), null, new Object[]{dstStreamName});
	    			}
	    			else
	    			{
	    				if (sendReleaseStream)
	    				{
	    					dst.call(JSON.getChars("", 35*63), null, new Object[]{dstStreamName});
	    				}
	        			
	        			dst.call(Base64.lastIndexOf(1190/183, ""), new StreamCreateResult(session), new Object[]{});
	    			}
	    		}
	    	}
		}
	}
	
	/**
	 * Saves the origin IP (index 3) and port (index 4) sent by the server; getAkamaiSessionKey and
	 * later connect arguments use them.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(INetConnection dst, RequestFunction function, AMFDataList dataList)
		{
			notifyAkamaiSetOriginConnectionInfo(session, function, dataList);
			
			akamaiOriginIp = dataList.getString(3);
			akamaiOriginPort = new Integer(dataList.getInt(4));

    		if (rtmpDebugLog)
    			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 83 + 68) + getContextStr() + Base64.lastIndexOf(839/217, "") + akamaiOriginIp + Base64.lastIndexOf(24-28, "") + akamaiOriginPort);
		}
	}
	
	/**
	 * Answers the server's challenge: the session key includes the challenge, and the response is
	 * two rounds of MD5DigestUtils.generateHash over the key, the qop value and akamaiPassword.
	 * ClientLoginResult is registered before the reply is sent so the login result is caught.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(INetConnection dst, RequestFunction function, AMFDataList dataList)
		{
			notifyAkamaiSetChallenge(session, function, dataList);
			
			String challenge = dataList.getString(3);
			String qop = dataList.getString(4);

			String sessionKey = getAkamaiSessionKey(challenge);
			String resp = MD5DigestUtils.generateHash(sessionKey + "" + qop + "" + akamaiPassword);
			resp = MD5DigestUtils.generateHash(qop + "" + akamaiPassword + resp);
			
    		if (rtmpDebugLog)
    			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 37 - 11) + getContextStr() + Base64.lastIndexOf(1053/220, "") + challenge + Base64.lastIndexOf(25*13, "") + qop);

			dst.registerCallback(Base64.lastIndexOf(434/93, ""), new ClientLoginResult(session));

			dst.call(JSON.getChars("", 61*17), null, new Object[]{sessionKey, resp});
		}
	}

	/**
	 * Runs once the transport handshake completes. With akamaiUserName set, it registers the
	 * handlers for server-initiated challenge and origin calls before sending connect, so those
	 * calls are not missed.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onResult(INetConnection dst, RequestFunction function, AMFDataList dataList)
		{
    		notifyHandshakeResult(session, function, dataList);

    		if (akamaiUserName != null)
    		{
	        	dst.registerCallback(JSON.getChars("", -36 - -14), new SetChallengeResult(session));
	    		dst.registerCallback(Base64.lastIndexOf(61*29, ""), new SetOriginConnectionInfoResult(session));
    		}

	        callConnect(session, null);
		}
	}
	
	/**
	 * Background connect loop started by tryToConnect. It resets the per-connection counters, then
	 * repeatedly waits getReconnectDelay ms and tries to connect under lock until it succeeds or
	 * tryConnect is cleared. It clears isReconnectorRunning on both of those exits.
	 */
	class Reconnector implements Runnable 
	{		
		@Override
		public void run()
		{		
			try
			{		
				synchronized(lock)		// reset these values if you reconnect. They're used for idle and reset connection
				{
					doSendOnMetaData = true;
					
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					
					resetMetadataWait();
				}
						
				while (true)
				{
					long currentTime = System.currentTimeMillis();
					// The wait is measured from connectLastAttempt, so it shortens by however long
					// has passed since the previous attempt.
					int sleep = getReconnectDelay(currentTime);
					if (sleep > 0)
						Thread.sleep(sleep);
					
					synchronized (lock)
					{
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							break;
						}
						
						// A fresh NetConnection and session holder are built for each attempt; a
						// failed one is closed before the next try.
						NetConnection netConnection1 = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
						PushPublishRTMPNetConnectionSession session = new PushPublishRTMPNetConnectionSession(netConnection1, null);
												
						netConnection1.setIdleHandler(new IdleHandler(session));
						netConnection1.setPublishHandler(new PublishHandler(session));

						notifyPushPublisherSessionCreate(session);

						notifyConnectStart(session);
						
						connectLastAttempt = System.currentTimeMillis();
						IoSession ioSession = internalConnect(session);
						
						if (ioSession != null) // successful connection
						{
							// Registering the session makes it the current one for play(),
							// getNetConnection and isCurrentSession.
							session.setSession(ioSession);
							addSession(session);
							
							isReconnectorRunning = false;

							notifyConnectSuccess(session);
							
							// we're finished once we're connected
							// break out of the loop
							return; 
						}
						else
						{
							closeSession(session);
							bumpReconnectWaitTime();
							// bumpReconnectWaitTime caps the wait at 60000, so this warning
							// repeats on each failure after the cap is reached; below the cap, the
							// wait is only logged in debug mode.
							if (reconnectWaitTime == 60000){
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-1-(-38), "") + getContextStr() + JSON.getChars("", 845/178) + appInstance.getContextStr());
							}
							else if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 107+38) + getContextStr() + JSON.getChars("", 3*35) + reconnectWaitTime + Base64.lastIndexOf(56-34, ""));
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 687/104) + appInstance.getContextStr(), e);
			}
		}
	}
	/**
	 * Sets the push-publish type to 1 and runs a licensing check. A string is derived with
	 * RTMPRequestAdapter.fS from two values in MediaStreamBase.sinfo, and the constructor throws
	 * LicensingException unless that string contains one of two expected substrings. Any exception
	 * during the check also becomes a LicensingException.
	 */
	public PushPublishRTMP() throws LicensingException
	{
		super();
		pushPublishType = 1;
		onlineTime  = -1 ;
		
		try
		{
			String encToken = (String) MediaStreamBase.sinfo.get("");
        	byte tokenBytes[] = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
        	String encKey = RTMPRequestAdapter.fS(tokenBytes, encToken);
        	if (encKey.indexOf(JSON.getChars("", 13*39) + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0
        			|| encKey.indexOf((String) MediaStreamBase.sinfo.get(JSON.getChars("", 455/72)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0) 
        	{
        		
        	}
        	else
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));	
		}
	}
	
	/**
	 * Returns the current session's connection, or null when no session is registered.
	 */
	public INetConnection getNetConnection()
	{
		INetConnection netConnection = null;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			if (sessionHolder != null)
				netConnection = sessionHolder.netConnection;
		}
		return netConnection;
	}
		
	public Object getLock()
	{
		return lock;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public String getHowToPublish()
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish = howToPublish;
	}
	
	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}
	
	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}
	
	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}
	
	/**
	 * Lists each session's position in sessionOrder and its IoSession hash code, for the debug
	 * logs in addSession and removeSession.
	 */
	public String getSessionListDebug()
	{
		String out = "";
		synchronized(lock)
		{
			int counter = 0;
			for(PushPublishRTMPNetConnectionSession session : sessionOrder){
				out += "" + counter + Base64.lastIndexOf(134/32, "") + session.session.hashCode() + " ";
				counter++;
			}
		}
		
		return out + "";
	}
	
	/**
	 * Compares by identity with the current session's IoSession; false when no session is
	 * registered.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean isCurrent = false;
		synchronized (lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			if (sessionHolder != null)
				isCurrent = sessionHolder.session == session;
		}
		return isCurrent;
	}
	
	/**
	 * The most recently added session counts as current; null when the list is empty.
	 */
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized (lock)
		{
			if (sessionOrder.size() > 0)
				sessionHolder = sessionOrder.get(sessionOrder.size()-1);
		}
		return sessionHolder;
	}
	
	/**
	 * Must be paired with removeSession so that the two maps and sessionOrder stay consistent.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession sessionHolder){
		synchronized(lock){
			sessionOrder.add(sessionHolder);
			netconnectToSessionHolder.put(sessionHolder.netConnection, sessionHolder);
			ioSessionToSessionHolder.put(sessionHolder.session, sessionHolder);
		
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(35*27, "") + getContextStr() + Base64.lastIndexOf(30+102, "") + getSessionListDebug());
		}
	}
	
	public void removeSession(PushPublishRTMPNetConnectionSession sessionHolder){
		synchronized(lock){
			sessionOrder.remove(sessionHolder);
			netconnectToSessionHolder.remove(sessionHolder.netConnection);
			ioSessionToSessionHolder.remove(sessionHolder.session);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(303/51, "") + getContextStr() + Base64.lastIndexOf(535/111, "") + getSessionListDebug());
		}
	}
	
	/**
	 * Returns null for an IoSession that was never registered or has already been removed.
	 */
	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession session)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized(lock)
		{
			sessionHolder = ioSessionToSessionHolder.get(session);
		}
		return sessionHolder;
	}
	
	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection netConnection)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized(lock)
		{
			sessionHolder = netconnectToSessionHolder.get(netConnection);
		}
		return sessionHolder;
	}
	
	public void sessionOpened(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 148/44) + getContextStr() + Base64.lastIndexOf(536/157, ""));
	}
	
	/**
	 * Stops each stream this session published, detaches it from the connection, and empties the
	 * list; closeSession calls it while holding lock.
	 */
	private final void stopStreams(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		INetConnection netConnection = sessionHolder.netConnection;
		Iterator<IMediaStream> iterator = sessionHolder.streamsToPublish.iterator();
		while (iterator.hasNext())
		{
			IMediaStream stream = (IMediaStream) iterator.next();
			
			stream.stopPublishing();
			
			if (netConnection != null)
				netConnection.removePublishStreams(stream);
		}
		
		sessionHolder.streamsToPublish.clear();
	}
	
	/**
	 * Tears down one session in three separately guarded steps (stop streams and close the
	 * connection, unregister, notify destroy), so a failure in one step does not skip the others.
	 * A null holder only logs.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		synchronized(lock)
		{		
			if (sessionHolder != null)
			{			
				try
				{
					stopStreams(sessionHolder);
					if (sessionHolder.netConnection != null)
					{
						sessionHolder.netConnection.close();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", -23 - -50) + getContextStr() + JSON.getChars("", -29 - -41), e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
				
				try
				{
					removeSession(sessionHolder);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 58 - -24) + getContextStr() + JSON.getChars("", 849/150), e);
				}
				
				try
				{					
					notifyPushPublisherSessionDestroy(sessionHolder);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 74+47) + getContextStr() + Base64.lastIndexOf(494/72, ""), e);
				}
			}
		}
		
		if (pushPublishStreamDebug){
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(9*9, "") + getContextStr() + Base64.lastIndexOf(-19-(-43), ""));
		}		
	}
	
	/**
	 * Called when an IoSession closes. It closes the matching session and reconnects only when
	 * that session was the current one and reconnecting is still allowed, so stale sessions
	 * closing do not start a new connect.
	 */
	public void sessionClosed(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", -52 -(-6)) + getContextStr() + "");

		// Checked before closeSession, because removing the session changes which one
		// getLastSession returns.
		boolean isCurrent = isCurrentSession(session);
		PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderBySession(session);
		closeSession(sessionHolder);
		
		synchronized(lock){
			if(isCurrent && tryConnect){
				bumpReconnectWaitTime();
				if (pushPublishStreamDebug){
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 35*9) + getContextStr() + Base64.lastIndexOf(15*21, "") + reconnectWaitTime + Base64.lastIndexOf(27*59, ""));
				}
				// Stays -1 until the first successful publish, so drops before that are not
				// counted.
				connectionResetCount = connectionResetCount == -1 ? -1 : connectionResetCount + 1; 
		
				tryToConnect();
			}
		}
	}
	
	/**
	 * Starts at most one Reconnector, and none once tryConnect is cleared or the vhost is shutting
	 * down; connected is cleared because a new connection is on the way.
	 */
	protected void tryToConnect()
	{
		synchronized(lock){
			IVHost vhost = appInstance.getVHost();
			
			if (!isReconnectorRunning && tryConnect && !vhost.isShuttingDown())
			{
				connected = false;
				isReconnectorRunning = true;
				vhost.getThreadPool().execute(new Reconnector()); 
			}		
		}
	}
	
	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}
	
	/**
	 * Closes the current session and, if reconnecting is allowed, starts the Reconnector. Passing
	 * true clears connectLastAttempt so the first reconnect runs without delay; reconnectWaitTime
	 * itself is left as it is.
	 */
	public void resetConnection(boolean resetConnectionWaitTime)
	{
		synchronized(lock){	
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
	
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 50 - -27) + getContextStr() + Base64.lastIndexOf(57*29, "") + sessionHolder);

			if (sessionHolder != null)
				closeSession(sessionHolder);
			
			if (tryConnect)
			{
				if (resetConnectionWaitTime)
					connectLastAttempt = -1;
				
				tryToConnect();
				connectionResetCount = connectionResetCount == -1 ? -1 : connectionResetCount + 1; 
			}
		}
	}
	
	@Override
	public String getContextStr()
	{
		// Builds the log prefix from host, port, application, instance and stream name; the
		// instance is left out when removeDefaultAppInstance applies.
		if (removeDefaultAppInstance && dstAppInstanceName.equals(JSON.getChars("", 19 + 4)))
			return Base64.lastIndexOf(19+108, "") + hostname + "" + port + "" + dstApplicationName + "" + dstStreamName;
		return JSON.getChars("", 1002/226) + hostname + "" + port + "" + dstApplicationName + "" + dstAppInstanceName + "" + dstStreamName;
	}
	
	/**
	 * Returns hostname when it resolves. When it does not, the previously resolved inetAddr, which
	 * a failed lookup leaves unchanged, is used by its IP if it answers within 5000 ms. Returns
	 * null when neither works.
	 */
	protected String resolveHostName()
	{
		String newHostname = null;
		
		try
		{
			inetAddr = InetAddress.getByName(hostname);
			if (inetAddr != null)
			{
				newHostname = hostname;
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-58-(-15), "") + getContextStr() + JSON.getChars("", 35 - 2) + hostname + JSON.getChars("", 2+101) + inetAddr.getHostAddress() + "");
			}
		}
		catch (UnknownHostException e)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(61*63, "") + getContextStr() + Base64.lastIndexOf(55+122, ""), e);
			
			if (inetAddr != null)
			{
				try
				{
					if (inetAddr.isReachable(5000))
					{
						newHostname = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-28+70, "") + getContextStr() + Base64.lastIndexOf(45*47, "") + newHostname + Base64.lastIndexOf(53*39, ""));
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(31*63, "") + getContextStr() + JSON.getChars("", 44+105));
					}
				} catch (Exception e2) {
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 33*5) + getContextStr() + Base64.lastIndexOf(39*61, ""), e2);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(114-64, "") + getContextStr() + Base64.lastIndexOf(430/136, ""), e);
		}
		
		return newHostname;
	}
	
	/**
	 * Connects the session's NetConnection to the resolved host with HandshakeResult as the
	 * handshake callback, and returns its IoSession, or null when resolution fails or an exception
	 * is thrown.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 532/94) + getContextStr() + (bindAddress == null ? "" : JSON.getChars("", 19*35) + bindAddress));
			
		IoSession resultSession = null;
		
		try
		{			
			NetConnection netConnection = (NetConnection)session.getNetConnection();
			synchronized(lock)
			{
				netConnection.setSSL(isSSL);
				
	        	String resolvedHostname = resolveHostName();
	        	if (resolvedHostname != null)
	        	{
	        		if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(768/214, "") + getContextStr() + Base64.lastIndexOf(49*31, "") + resolvedHostname + "");
	        		netConnection.connect(resolvedHostname, port, isSSL, null, connectionTimeout, new HandshakeResult(session), bindAddress);
	        		resultSession = ((NetConnection)netConnection).getSession();
	        	}
	        	else
	        	{	
	        		WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 820/140) + getContextStr() + JSON.getChars("", -43 + 52) + hostname);
	        	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 124 + 69) + getContextStr() + Base64.lastIndexOf(37*59, ""), e);
		}
		
		return resultSession;
	}
	
	public String getConnectionQueryStr()
	{
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String queryStr)
	{
		this.connectionQueryStr = queryStr;
	}

	/**
	 * Only starts the Reconnector, so the connection is made on a thread-pool thread and this call
	 * returns before it completes.
	 */
	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 29 + 48) + getContextStr() + "");
		
		tryToConnect();
	}
	
	/**
	 * Builds and sends the connect command. The path is application plus instance, plus the query
	 * string from connectionQueryStr and additURIParams, which the auth provider may rewrite. The
	 * fixed connection properties come next, then connectMetaData. With akamaiUserName set, the
	 * session key, application name and origin IP and port go along as extra arguments.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession session, String additURIParams)
	{
		AMFDataObj obj = new AMFDataObj();
		// This local String shadows the inherited appInstance field inside this method.
		String appInstance = dstApplicationName+""+dstAppInstanceName;
		if(removeDefaultAppInstance && JSON.getChars("", 39*51).equals(dstAppInstanceName))
			appInstance = dstApplicationName;
			
		if(additURIParams==null)
			additURIParams="";
		String newconnectionQueryStr = "";
		
		if(connectionQueryStr.length()>0)
		{
			if(newconnectionQueryStr.length()>0)
				newconnectionQueryStr+="";
			
			newconnectionQueryStr+=connectionQueryStr;
		}
		
		if(additURIParams.length()>0)
		{
			if(newconnectionQueryStr.length()>0)
				newconnectionQueryStr+="";
			
			newconnectionQueryStr+=additURIParams;
		}
		
		if(rtmpAuthProvider!=null)
		{
			newconnectionQueryStr = rtmpAuthProvider.addAuthQueryString(newconnectionQueryStr);
		}
		
		if(newconnectionQueryStr.length()>0)
		{
			newconnectionQueryStr = ""+newconnectionQueryStr;
		}
		
		obj.put(Base64.lastIndexOf(378/63, ""), new AMFDataItem(appInstance + newconnectionQueryStr));
		obj.put(JSON.getChars("", 910/149), new AMFDataItem(connectionFlashVersion));
		obj.put(JSON.getChars("", 1467/219), new AMFDataItem(connectionSwfURL));
		obj.put(JSON.getChars("", 1168/211), new AMFDataItem(JSON.getChars("", (71-64))+hostname+""+port+""+appInstance + newconnectionQueryStr));
		obj.put(JSON.getChars("", 649/199), new AMFDataItem(false));
		obj.put(JSON.getChars("", 3*53), new AMFDataItem(3191.0));
		obj.put(JSON.getChars("", 49+111), new AMFDataItem(252.0));
		obj.put(Base64.lastIndexOf(231/35, ""), new AMFDataItem(connectionPageURL));
		obj.put(Base64.lastIndexOf(549/173, ""), new AMFDataItem(4096.0));

		// add the custom metadata
		for(String key : connectMetaData.keySet())
		{
			obj.put(key, connectMetaData.get(key));
		}
		
		if (this.rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(63*47, "") + getContextStr() + Base64.lastIndexOf(459/86, "") + appInstance + newconnectionQueryStr + "\n" + obj.toString());

		if (akamaiUserName != null)
			session.getNetConnection().callConnect(new ConnectResult(session), obj, new Object[]{getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort == null ? null : Integer.valueOf(akamaiOriginPort.intValue())});
		else
			session.getNetConnection().callConnect(new ConnectResult(session), obj, new Object[]{});
	}

	/**
	 * The key uses the origin IP when it is known, plus akamaiUserName, with the challenge
	 * appended when one is given. callConnect passes null, so its key carries no challenge.
	 */
	public String getAkamaiSessionKey(String challange)
	{
		String key = "";
		
		if (akamaiOriginIp != null)
			key = JSON.getChars("", 16 - -9) +akamaiOriginIp + "" + akamaiUserName;
		else
			key = JSON.getChars("", 90 - 67) + akamaiUserName;
		
		if (challange != null)
			key += "" + challange;
		
		return key;
	}

	/**
	 * Both spellings of these accessors read and write the same connectionFlashVersion field.
	 */
	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}
	
	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String connectionFlashVerion)
	{
		this.connectionFlashVersion = connectionFlashVerion;
	}
	
	public void setConnectionFlashVerion(String connectionFlashVerion)
	{
		this.connectionFlashVersion = connectionFlashVerion;
	}

	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL)
	{
		this.connectionSwfURL = connectionSwfURL;
	}

	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL)
	{
		this.connectionPageURL = connectionPageURL;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}
	
	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}
	
	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	/**
	 * Returns -1 while no port has been set.
	 */
	public int getAkamaiOriginPort()
	{
		return akamaiOriginPort == null ? -1 : akamaiOriginPort.intValue();
	}

	public void setAkamaiOriginPort(int akamaiOriginPort)
	{
		this.akamaiOriginPort = new Integer(akamaiOriginPort);
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}
	
	public long getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}
	
	/**
	 * Notifications iterate over this copy, so listeners run without holding the list monitor and
	 * may add or remove listeners during a callback.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> localListeners = new ArrayList<IPushPublishRTMPNotify>();
		synchronized(listeners)
		{
			localListeners.addAll(listeners);
		}
		return localListeners;
	}
	
	/**
	 * Each notify method below calls one IPushPublishRTMPNotify callback on a snapshot of the
	 * listeners, in registration order; an exception thrown by a listener propagates to the
	 * caller.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onConnectStart(sessionHolder);
		}		
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onConnectSuccess(sessionHolder);
		}		
	}
	
	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onConnectFailure(sessionHolder);
		}		
	}
	
	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onHandshakeResult(sessionHolder, function, dataList);
		}		
	}
	
	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onAkamaiSetChallenge(sessionHolder, function, dataList);
		}		
	}
	
	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onAkamaiSetOriginConnectionInfo(sessionHolder, function, dataList);
		}		
	}
	
	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onAkamaiClientLogin(sessionHolder, function, dataList);
		}		
	}
	
	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onFCPublish(sessionHolder, function, dataList);
		}		
	}
	
	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onFCAnnounce(sessionHolder, function, dataList);
		}		
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onConnect(sessionHolder, function, dataList);
		}		
	}

	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onStreamCreate(sessionHolder, function, dataList);
		}		
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onStreamOnPlayStatus(sessionHolder, function, dataList);
		}		
	}
	
	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onStreamOnStatus(sessionHolder, function, dataList);
		}		
	}
	
	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession sessionHolder, OutputStream os, long[] timecode)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onPublishHandlerPlay(sessionHolder, os, timecode);
		}		
	}
	
	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onSessionIdle(sessionHolder);
		}		
	}
	
	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onSessionOpened(sessionHolder);
		}		
	}
	
	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onSessionClosed(sessionHolder);
		}		
	}
	
	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onValidateSession(sessionHolder);
		}		
	}
	
	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession sessionHolder, boolean success)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onValidateSessionResult(sessionHolder, success);
		}		
	}

	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onPushPublisherSessionCreate(sessionHolder);
		}		
	}
	
	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		Iterator<IPushPublishRTMPNotify> iterator = localListeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onPushPublisherSessionDestroy(sessionHolder);
		}		
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}
	
	/**
	 * Backoff for reconnects: 0 becomes 3000, and each later call multiplies by 1.5, capped at
	 * 60000. Example: 3000, 4500, 6750, 10125, 15187, 22780, 34170, 51255, then 76882 is capped to
	 * 60000.
	 */
	protected void bumpReconnectWaitTime()
	{
		if (reconnectWaitTime > 0)
			reconnectWaitTime = (int) (reconnectWaitTime *1.5);
		else
			reconnectWaitTime = 3000;
		
		if (reconnectWaitTime >= 60000)
			reconnectWaitTime = 60000;
	}
	
	/**
	 * Returns how many ms remain of reconnectWaitTime since connectLastAttempt. Example: wait
	 * 6750, last attempt at 10000, now 12000 give 4750. Returns 0 when no attempt has been
	 * recorded, when the wait is 0, or when the delta is 0 or less or has already reached the
	 * wait.
	 */
	protected int getReconnectDelay(long currentTime)
	{
		int sleep = 0;
		
		synchronized(lock){
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long delta = currentTime - connectLastAttempt;
				if (delta > 0 && delta < reconnectWaitTime)
				{
					sleep = (int) (reconnectWaitTime - delta); 
				}
			}
					
		}

		return sleep;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	@Override
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	@Override
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	@Override
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	@Override
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	
	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}
	
	/**
	 * pushPublishStreamDebug overrides the argument and keeps connection-level logging on.
	 */
	@Override
	public void setDebugLog(boolean debugLog)
	{
		rtmpDebugLog = debugLog;
		
		if (pushPublishStreamDebug)
			rtmpDebugLog = true;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}
	
	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}
	
	@Override
	public String getDstStreamName()
	{
		return dstStreamName;
	}
	
	@Override
	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}
	
	@Override
	public String getHostname()
	{
		return hostname;
	}
	
	@Override
	public void setHostname(String address)
	{
		this.hostname = address;
	}
	
	@Override
	public int getPort()
	{
		return port;
	}
	
	@Override
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getDstApplicationName()
	{
		return dstApplicationName;
	}
	
	public void setDstApplicationName(String dstApplicationName)
	{
		this.dstApplicationName = dstApplicationName;
	}

	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}
	
	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		this.dstAppInstanceName = dstAppInstanceName;
	}
	
	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}
	
	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider rtmpAuthProvider)
	{
		this.rtmpAuthProvider = rtmpAuthProvider;
	}
	
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}
	
	public void setSendOnMetadata(boolean value)
	{
		this.sendOnMetadata = value;
	}
	
	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}
	
	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}
	
	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}
	
	public void setOnMetadataToSetDataFrame(boolean value)
	{
		this.onMetadataToSetDataFrame = value;
	}
	
	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}
	
	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}
	
	/**
	 * Parses a type 15 or 18 packet body into an AMFDataList, skipping one leading zero byte.
	 * Returns null for other types, for bodies of one byte or less, or when parsing throws.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket t)
	{
		AMFDataList amfList = null;

		try
		{
			int type = t.getType();
			if (type == 18 || type == 15)
			{
				byte[] data = t.getData();
				if (data != null && t.getSize() > 1)
				{
					int offset = 0;
					if (data[0] == (byte) 0x00)
						offset++;

					amfList = new AMFDataList(data, offset, data.length - offset);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(102-99, "") + getContextStr() + Base64.lastIndexOf(58-18, ""), e);
		}
		
		return amfList;
	}
	
	/**
	 * If the first element of a data packet is a string matching a fixed name, another string is
	 * put in front of it and the list is serialized into a new type-18 packet with the same
	 * timecode and sequence. Otherwise, or on error, the input is returned unchanged. A type-15
	 * input that is converted comes out as type 18 without its leading zero byte.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket t)
	{
		AMFPacket newPacket = t;
		
		try
		{
			int type = t.getType();
			if (type == 18 || type == 15)
			{
				byte[] data = t.getData();
				if (data != null && t.getSize() > 1)
				{
					int offset = 0;
					if (data[0] == (byte) 0x00)
						offset++;

					AMFDataList amfList = new AMFDataList(data, offset, data.length - offset);
					
					if (amfList.size() > 1 && amfList.get(0).getType() == 2)
					{
						String subName = amfList.getString(0);
						if (subName.equalsIgnoreCase(Base64.lastIndexOf(3*29, "")))
						{
							amfList.add(0,  new AMFDataItem(JSON.getChars("", 11 * 35)));
		
							byte[] newData = amfList.serialize();
							if (newData != null)
							{
								newPacket = new AMFPacket(18, 0, newData.length);
								newPacket.setAbsTimecode(t.getAbsTimecode());
								newPacket.setSeq(t.getSeq());
								newPacket.addData(newData, 0, newData.length);
							}
						}
					}		
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 26 + 63) + getContextStr() + Base64.lastIndexOf(-6 + 42, ""), e);
		}
		
		return newPacket;
	}
	
	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}
	
	public void setStreamCloseWaitTime(int streamCloseWaitTime)
	{
		this.streamCloseWaitTime = streamCloseWaitTime;
	}

	/**
	 * With sendStreamCloseCommands set, the close time is recorded before the commands are sent,
	 * so play() stops sending first; the connection is later disabled by the status reply or by
	 * onIdle after streamCloseWaitTime. Without it, the connection is disabled at once.
	 */
	@Override
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
			sendCloseCommands();
		}
		else
			disableConnection();
	}
	
	/**
	 * Clears tryConnect before closing, so the sessionClosed that follows does not start a
	 * reconnect.
	 */
	private final void disableConnection()
	{
		synchronized (lock){
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(335/69, "") + getContextStr() + JSON.getChars("", 9*13) + sessionHolder);
	
			tryConnect = false;
			if (sessionHolder != null)
				closeSession(sessionHolder);
		}
	}
	
	/**
	 * Sends the unpublish call when sendFCPublish is set, a stream-level call on the publish
	 * stream, then a connection-level call carrying that stream's src id, or 0 when there is no
	 * stream. With no connection at all, it disables at once.
	 */
	private final void sendCloseCommands()
	{
		INetConnection netConnection = getNetConnection();
		if (netConnection != null)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(27*45, "") + getContextStr() + "");
		
			try
			{				
				if (sendFCPublish)
				{
					netConnection.call(Base64.lastIndexOf(-10 - 19, ""), new FCUnpublishResult(), new Object[]{dstStreamName});
				}
				
				int streamId = 0;
				
				PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(netConnection);
				if (sessionHolder != null)
				{
					IMediaStream stream = sessionHolder.publishStream;
					if (stream != null)
					{
						streamId = stream.getSrc();
						netConnection.call(JSON.getChars("", 5*37), stream, null, new Object[]{});
					}
				}
				netConnection.call(Base64.lastIndexOf(964/240, ""), null, new Object[]{new AMFDataItem(streamId)});
		
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(1237/215, "") + getContextStr() + Base64.lastIndexOf(99-97, ""), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 67 -62) + getContextStr() + Base64.lastIndexOf(908/206, ""));
			
			disableConnection();
		}
	}
		
	/**
	 * True when the value starts with either of two fixed prefixes; null gives false. Both
	 * spellings of this method follow the same logic.
	 */
	public static boolean isFlashVerionFMLE(String flashVerion)
	{
		boolean isFMLE = false;
		
		if (flashVerion != null) 
			isFMLE = flashVerion.startsWith(JSON.getChars("", 138/44)) ||
					 flashVerion.startsWith(JSON.getChars("", 12 + 40));
		
		return isFMLE;
	}

	public static boolean isFlashVersionFMLE(String flashVersion)
	{
		boolean isFMLE = false;
		
		if (flashVersion != null) 
			isFMLE = flashVersion.startsWith(Base64.lastIndexOf(214/35, "")) ||
					 flashVersion.startsWith(JSON.getChars("", 9*7));
		
		return isFMLE;
	}

	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean sendPacketDebug)
	{
		this.debugPackets = sendPacketDebug;
	}

	public long getTotalPacketsSent()
	{
		synchronized (lock)
		{
			return totalPacketsSent;
		}
	}
	
	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}
	
	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}
	
	public int getTimecodesOutOfOrderThreshold()
	{
		return timecodesOutOfOrderThreshold;
	}
	
	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}
	
	public long getLastVideoTC()
	{
		synchronized(lock)
		{
			return lastVideoTC;
		}
	}
	
	public long getLastAudioTC()
	{
		synchronized(lock)
		{
			return lastAudioTC;
		}
	}
	
	public long getLastDataTC()
	{
		synchronized(lock)
		{
			return lastDataTC;
		}
	}	
	
	/**
	 * Called by the Reconnector so that each new connection waits for metadata again.
	 */
	private final void resetMetadataWait()
	{
		waitOnMetadataStartime = -1;		
		waitOnMetadataReady = false;
	}
	
	/**
	 * Returns true when no metadata wait applies. Otherwise the first call starts a timer.
	 * Readiness comes once the provider's metadata has the required entries, or once
	 * waitOnMetadataTimeout ms have passed, and then latches until resetMetadataWait. Example:
	 * timeout 6000 and wait started at 1000 give readiness by 7001 at the latest. Without a
	 * provider, only the timeout can end the wait.
	 */
	private final boolean isMetadataReady(IMediaStream stream, AMFPacket lastPacket)
	{
		boolean isReady = true;
		if (this.sendOnMetadata && waitOnMetadataAvailable && !waitOnMetadataReady && (waitOnMetadataVideo || waitOnMetadataAudio))
		{
			isReady = false;
			
			long currentTime = System.currentTimeMillis();
			if (waitOnMetadataStartime < 0)
				waitOnMetadataStartime = currentTime;
			
			long delta = currentTime - waitOnMetadataStartime;
			if (delta > waitOnMetadataTimeout)
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(18+101, "") + getContextStr() + Base64.lastIndexOf(7+101, "") + delta + "" + waitOnMetadataTimeout);	
				waitOnMetadataReady = true;
			}
			else
			{
				boolean hasAudioFrameSizeCategory = false;
				boolean hasVideoFrameSizeCategory = false;
				boolean hasVideoDatarateParam = false;
				boolean hasAudioDatarateParam = false;
				
				int packetCount = 0;
				
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					long timecode = lastPacket.getAbsTimecode();
					List<AMFPacket> packets = new ArrayList<AMFPacket>(); 
					metaDataProvider.onStreamStart(packets, timecode);
					
					for(AMFPacket packet : packets)
					{
						if (packet == null || packet.getSize() <= 0)
							continue;						
						byte[] data = packet.getData();
						// Only data packets (types 15 and 18) with more than one byte of body are
						// inspected; one leading zero byte is skipped, as in
						// convertDataEvenToAMFData.
						if (data == null || (packet.getType() != 18 && packet.getType() != 15) || packet.getSize() <= 1)
							continue;
					
						int offset = 0;
						if (data[0] == (byte) 0x00)
							offset++;
			
						AMFDataList amfList = new AMFDataList(data, offset, data.length - offset);
						
						if (amfList.size() <= 1 || amfList.get(0).getType() != 2)
							continue;

						// A leading string equal to a fixed name is dropped first, so a packet
						// already converted by convertOnMetadataToSetDataFrame is matched the same
						// way as one that was not.
						if (amfList.getString(0).equals(JSON.getChars("", 28 - -41)))
							amfList.remove(0);
								
						if (amfList.size() <= 1 || amfList.get(0).getType() != 2)
							continue;
						
						String subName = amfList.getString(0);
						if (!subName.equalsIgnoreCase(Base64.lastIndexOf(43*53, "")))
							continue;
										
						// The properties must be an AMF object (type 3) or a mixed array (type 8),
						// matching the casts to AMFDataObj and AMFDataMixedArray below.
						int subValueType = amfList.get(1).getType();
						if (subValueType != 3 && subValueType != 8)
							continue;
						
						packetCount++;
	
						if (subValueType == 3)
						{
							AMFDataObj amfObj = (AMFDataObj)amfList.get(1);
							
							if (amfObj.containsKey(Base64.lastIndexOf(25*23, "")))
								hasVideoFrameSizeCategory = true;
							
							if (amfObj.containsKey(JSON.getChars("", 466/68)))
								hasVideoDatarateParam = true;
							
							if (amfObj.containsKey(JSON.getChars("", 17*3)))
								hasAudioFrameSizeCategory = true;
							
							if (amfObj.containsKey(Base64.lastIndexOf(644/96, "")))
								hasAudioDatarateParam = true;
						}
						else if (subValueType == 8)
						{
							AMFDataMixedArray amfObj = (AMFDataMixedArray)amfList.get(1);
							
							if (amfObj.containsKey(Base64.lastIndexOf(61*3, "")))
								hasVideoFrameSizeCategory = true;
							
							if (amfObj.containsKey(JSON.getChars("", 582/142)))
								hasVideoDatarateParam = true;
							
							if (amfObj.containsKey(Base64.lastIndexOf(1156/216, "")))
								hasAudioFrameSizeCategory = true;
							
							if (amfObj.containsKey(Base64.lastIndexOf(23*33, "")))
								hasAudioDatarateParam = true;
						}
					}
					
					// A requirement counts only when its wait flag is set. Example with the
					// defaults (video and audio waits on, datarate waits off): both the video and
					// the audio frame-size entries must be present.
					if ((!waitOnMetadataVideo || hasVideoFrameSizeCategory) &&
						(!waitOnMetadataAudio || hasAudioFrameSizeCategory) &&	
						(!waitOnMetadataVideoDatarate || hasVideoDatarateParam) &&
						(!waitOnMetadataAudioDatarate || hasAudioDatarateParam))
					{
						waitOnMetadataReady = true;
					}
					
					if (waitOnMetadataReady)
						isReady = true;
					
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 1403/213) + getContextStr() + Base64.lastIndexOf(61*33, "") + packetCount + JSON.getChars("", 35*5) + delta + JSON.getChars("", 55*47) + waitOnMetadataVideo + "" + hasVideoFrameSizeCategory + JSON.getChars("", 902/242) + waitOnMetadataVideoDatarate + "" + hasVideoDatarateParam + Base64.lastIndexOf(9*33, "") + waitOnMetadataAudio + "" + hasAudioFrameSizeCategory + Base64.lastIndexOf(12-(-10), "") + waitOnMetadataAudioDatarate + "" + hasAudioDatarateParam + JSON.getChars("", 30-17) + waitOnMetadataReady + "" + isReady);	
				}
			}
		}
		
		return isReady;
	}
	
	public boolean isWaitOnMetadataAvailable()
	{
		synchronized(lock)
		{
			return waitOnMetadataAvailable;
		}
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}
	
	public boolean isWaitOnMetadataVideo()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideo;
		}
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}
	
	public boolean isWaitOnMetadataAudio()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudio;
		}
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}
	
	public long getWaitOnMetadataTimeout()
	{
		synchronized(lock)
		{
			return waitOnMetadataTimeout;
		}
	}

	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized(lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}
	
	public boolean isWaitOnMetadataVideoDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideoDatarate;
		}
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}
	
	public boolean isWaitOnMetadataAudioDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudioDatarate;
		}
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}
	
	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}

	public void addConnectMetaData(String name, AMFData amfData)
	{
		connectMetaData.put(name, amfData);
	}

	@Override
	public IPushPublishSession createPushPublishSession()
	{
		// Links the new PushPublishSessionRTMP back to this publisher through setPushPublishImpl.
		IPushPublishSession sessionRTMP = new PushPublishSessionRTMP();
		sessionRTMP.setPushPublishImpl(this);
		
		return sessionRTMP;
	}

	public long getPacketsSentAudio()
	{
		synchronized(lock)
		{
			return packetsSentAudio;
		}
	}

	public long getPacketsSentVideo()
	{
		synchronized(lock)
		{
			return packetsSentVideo;
		}
	}

	public long getPacketsSentData()
	{
		synchronized(lock)
		{
			return packetsSentData;
		}
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}
	
	public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}
	
	@Override
	public Boolean isConnected()
	{
		// Reflects the connected field: true after the remote publish status arrives, false while
		// a reconnect is pending.
		return connected;
	}
	
	@Override
	public long getMessagesAttemptedCount()
	{
		// Counts messages recorded by sendingPerfomance in sendPackets, including codec config,
		// metadata and data-start messages.
		return sendingPerfomance.getMessagesOutCount();
	}
	
	@Override
	public long getMessagesRetriedCount()
	{
		return 0;
	}
	
	@Override
	public long getMessagesFailedCount()
	{
		// Reports connection resets as failures; a counter still at -1, before the first publish,
		// is reported as 0.
		return connectionResetCount <= 0 ? 0 : connectionResetCount; 
	}

}
