/*
 * Holds the per-connection state of one client on a virtual host and the operations the server
 * runs against it. Incoming request buffers are queued by addRequestData, which starts the
 * ClientWorker on the vhost thread pool if it is idle; the worker then drains them with
 * getNextRequestData, and both sides use the clientWorker monitor. Outgoing calls, pings and
 * shutdown requests are queued as ResponseFunction objects on respFunctions. Each play stream gets
 * a data/audio/video triple of AMFObj slots in respAMFObjs, found through respAFMIndexes.
 * shutdownClientInternal tears the connection down in a fixed order, and several limits fall back
 * from the application instance to the vhost and then to the class constants.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient {
	/**
	 * Step by which nextConfirmBytesReceived advances; the first threshold is one step, so
	 * thresholds run 625500, 1251000, 1876500 and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Used by getValidationFrequency only when neither appInstance nor vhost is set.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * Fallback for getMaximumPendingWriteBytes when neither appInstance nor vhost is set.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	/**
	 * Fallback read limit of 512 * 1024 = 524288 bytes, used only when neither appInstance nor
	 * vhost is set.
	 */
	public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024;
	public static final int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * Initial value of sendChunkSize.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	private String flashVer = JSON.getChars("", 39 * 7);
	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Partial-message state kept between reads: a private copy of the pending bytes, how many
	 * bytes are still missing, and the channel id. A leftOverCID of -1 means no channel is
	 * pending.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	/**
	 * Filled with five null entries (indices 0 to 4) by the constructor, so callers can index it
	 * directly.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Incoming chunk size starts at 128 until setReceiveChunkSize changes it.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;
	/**
	 * Partly received request functions, keyed by an integer; setPartialFunctions merges into this
	 * map rather than replacing it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Slots 0 to 4 are fixed, and the constructor creates objects only for 3 and 4. From index 5
	 * on, each play stream owns three consecutive slots (data, audio, video), and a freed triple
	 * is set back to null so it can be reused.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a stream to the base index of its triple in respAMFObjs; a stream with no entry gets
	 * index -1 from getRespAFMIndex.
	 */
	private Map<IMediaStream, Integer> respAFMIndexes = new HashMap<IMediaStream, Integer>();
	private int responseIndex = 0;
	private int lastRequestType = 0;

	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	/**
	 * sendLock guards sendInProgress, so that only one caller at a time wins canSendData until
	 * doneSendData clears the flag.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;

	private IVHost vhost = null;

	/**
	 * Connection decision, which defaults to accept; the reject and redirect methods set it to
	 * false and may fill the object, description and redirect extension fields below.
	 */
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	private String streamType = JSON.getChars("", 563 / 177);
	private String ip = JSON.getChars("", 899 / 146);
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	
	/**
	 * 0 - not checked yet<br>
	 * 1 - true<br>
	 * -1 - false
	 */
	private int h264CapableCache = 0;

	/**
	 * 0 - not checked yet<br>
	 * 1 - true<br>
	 * -1 - false
	 */
	private int flashVersion90115Cache = 0;

	/**
	 * 0 - not checked yet<br>
	 * 1 - true<br>
	 * -1 - false
	 */
	private int flashVersion10Cache = 0;

	/**
	 * 0 - not checked yet<br>
	 * 1 - true<br>
	 * -1 - false
	 */
	private int mediaLiveEncoderCache = 0;
	
	/**
	 * 0 - not checked yet<br>
	 * 1 - true<br>
	 * -1 - false
	 */
	private int liveRepeaterCache = 0;

	/**
	 * Per stream name record of media caster acquisitions made through fcSubscribe. refCount goes
	 * up on each successful subscribe and down on each fcUnSubscribe. streamItems holds one
	 * acquired item per successful subscribe, and they are released oldest first.
	 */
	class FCSubscribeHolder {
		String streamKey = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * All field initializers run before this body, so objectEncoding is still 0 when slots 3 and 4
	 * are created. connectTime is taken here and later serves as the zero point for ping
	 * timestamps.
	 */
	public Client(IVHost vhost, int clientId) {
		this.vhost = vhost;
		this.clientId = clientId;
		requestDataList = new ArrayList<RequestData>();
		clientWorker = new ClientWorker(vhost, this);
		connectTime = System.currentTimeMillis();
		idleFrequency = vhost.getClientIdleFrequency();

		connectionHolder.setConnectionType(0);

		// i <= 4 gives five entries, indices 0 to 4, in both lists; slots 0 to 2 of respAMFObjs
		// stay null.
		for (int i = 0; i <= 4; i++) {
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	@Override
	public void reparentClient(IVHost vhost) {
		this.vhost = vhost;
		idleFrequency = vhost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;

		((ApplicationInstance) appInstance).initClient(this);
	}

	@Override
	public int getClientId() {
		return clientId;
	}

	/**
	 * If the worker is flagged as running but has no thread yet, clearing the flag under the lock
	 * is enough and the method returns. Otherwise it polls the flag every 100 ms, and after more
	 * than 100 polls (about 10.1 seconds) it logs the worker thread's stack at debug level,
	 * interrupts the thread and stops waiting.
	 */
	private final void stopClientWorker() {
		if (clientWorker == null)
			return;

		synchronized (clientWorker) {
			Thread thread = clientWorker.getThread();

			if (clientWorker.isRunning() && thread == null) {
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.lastIndexOf(804 / 200, "") + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		int count = 0;
		// The flag is read here without the clientWorker lock, so the loop ends as soon as the
		// worker clears it.
		while (clientWorker.isRunning()) {
			try {
				Thread.sleep(100);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(42 - 6, ""), e);
			}

			// The pre-increment means the give-up branch runs on the 101st pass, after 101 sleeps
			// of 100 ms.
			if (++count > 100) {
				Thread thread = clientWorker.getThread();
				if (thread != null) {
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.lastIndexOf(49 + 110, "") + getClientId());

					// Get the stack trace for debugging
					StackTraceElement[] stackElements = thread.getStackTrace();

					if (stackElements != null) {
						for (int i = 0; i < stackElements.length; i++) {
							// Logs one debug line per stack frame, built from the class name,
							// method name and line number.
							WMSLoggerFactory.getLogger(Client.class).debug(JSON.getChars("", 5 + 14) + stackElements[i].getClassName() + "" + stackElements[i].getMethodName() + JSON.getChars("", 68 + 27) + stackElements[i].getLineNumber());
						}
					}

					try {
						thread.interrupt();
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(104 + 14, ""), e);
					}
				}
				else {
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.getChars("", -36 - 28) + getClientId());
				}
				break;
			}
		}
	}

	private ClientWorker clientWorker = null;
	private int clientId = -1;

	/**
	 * The clientWorker monitor guards requestDataList, and the constructor always creates
	 * clientWorker, so the lock object is never null here.
	 */
	@NoMBean
	public int getRequestDataSize() {
		synchronized (clientWorker) {
			return requestDataList.size();
		}
	}

	@NoMBean
	public void addRequestData(ByteBuffer buffer, int length, int rxSequence, List rxAMFObjs) {
		synchronized (clientWorker) {
			requestDataList.add(new RequestData(buffer, length, rxSequence, rxAMFObjs));
			if (!clientWorker.isRunning()) {
				ThreadPool threadPool = vhost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	@NoMBean
	public RequestData getNextRequestData() {
		RequestData requestData = null;

		synchronized (clientWorker) {
			if (requestDataList.size() > 0)
				requestData = requestDataList.remove(0);
		}
		return requestData;
	}

	@NoMBean
	public List getRespAMFObjs() {
		return respAMFObjs;
	}

	@NoMBean
	public int getRespAFMIndex(IMediaStream stream) {
		int index = -1;
		try {
			Integer intIndex = respAFMIndexes.get(stream);
			if (intIndex != null)
				index = intIndex;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(44 - 35, ""), e);
		}
		return index;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream) {
		// Audio is the second slot of the stream's triple; for example, a triple at base 5 gives
		// audio slot 6.
		AMFObj amfObj = null;
		try {
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				amfObj = respAMFObjs.get(index + 1);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(JSON.getChars("", 62 - -1), e);
		}
		return amfObj;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream) {
		// Video is the third slot of the triple; a triple at base 5 gives video slot 7.
		AMFObj amfObj = null;
		try {
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				amfObj = respAMFObjs.get(index + 2);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(-19 - -54, ""), e);
		}
		return amfObj;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream) {
		// Data is the first slot of the triple, at the base index itself.
		AMFObj amfObj = null;
		try {
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				amfObj = respAMFObjs.get(index + 0);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(27 * 37, ""), e);
		}
		return amfObj;
	}

	@Override
	public String getFlashVer() {
		return flashVer;
	}

	@Override
	public void setFlashVer(String flashVer) {
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake() {
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}

	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions() {
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions) {
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData() {
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData) {
		this.debugDumpData = debugDumpData;
	}

	private byte lastHandshakeByte = 0;

	// IO Stats
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOSnapshot = null;
	private IOPerformanceCounter lastTotalIOSnapshot2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	@NoMBean
	public byte getLastHandshakeByte() {
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte) {
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex() {
		return responseIndex;
	}

	/**
	 * Post-increment: returns the value before the step, so successive calls give 0, 1, 2 and so
	 * on until reset.
	 */
	@NoMBean
	public int incResponseIndex() {
		int result = responseIndex;
		responseIndex++;
		return result;
	}

	@NoMBean
	public void resetResponseIndex() {
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex) {
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType() {
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType) {
		this.lastRequestType = lastRequestType;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance) {
		IOPerformanceCounter tmpSnapshot = totalIOPerformance.clone();
		ioPerformance.addDifference(tmpSnapshot, lastTotalIOSnapshot);
		lastTotalIOSnapshot = tmpSnapshot;

		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformance) {
		IOPerformanceCounter tmIOCounter = totalIOPerformance.clone();
		ioPerformance.addDifference(tmIOCounter, lastTotalIOSnapshot2);
		lastTotalIOSnapshot2 = tmIOCounter;

		return totalIOPerformance;
	}

	public long getTotalInBytes() {
		return totalIOPerformance.getMessagesInBytes();
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter() {
		return totalIOPerformance;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter() {
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long seedBytes) {
		return totalIOPerformance.incrementMessagesIn(seedBytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long seedBytes) {
		return totalIOPerformance.incrementMessagesOut(seedBytes);
	}

	@NoMBean
	public long incrementMediaOutBytes(long seedBytes, long msgCount) {
		return mediaIOPerformance.incrementMessagesOut(seedBytes, msgCount);
	}

	@NoMBean
	public long incrementMediaLossBytes(long dropBytes, long dropCount) {
		return mediaIOPerformance.incrementMessagesLoss(dropBytes, dropCount);
	}

	@NoMBean
	public long incrementTotalLossBytes(long dropBytes, long dropCount) {
		return totalIOPerformance.incrementMessagesLoss(dropBytes, dropCount);
	}

	@NoMBean
	public long incrementMediaInBytes(long seedBytes) {
		return mediaIOPerformance.incrementMessagesIn(seedBytes);
	}

	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	@NoMBean
	public long getNextConfirmBytesReceived() {
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived) {
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	@NoMBean
	public long incrementNextConfirmBytesReceived() {
		// Advances by one step and returns the new threshold; for example, 625500 becomes 1251000.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	private IApplicationInstance appInstance = null;

	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;

	/**
	 * Created in the constructor and guarded by the clientWorker monitor.
	 */
	private List<RequestData> requestDataList = null;

	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;

	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();

	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();

	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;

	private ConnectionHolder connectionHolder = new ConnectionHolder(this);

	private ElapsedTimer elapsedTime = new ElapsedTimer();

	private int bufferTime = 0;

	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;

	private HostPort serverHostPort = null;
	
	/**
	 * immediateIdle has its own lock; clearImmediateIdle reads and resets it in one step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";

	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	private ClientWriteListener writeListener = new ClientWriteListener(this);

	private long timebase = 0;
	
	/**
	 * waitingForIOSince is -1 while no wait is being timed; isWaitingForIO starts the timer, and
	 * any count change resets it.
	 */
	private int waitingForIOCount = 0;
	private Object waitingForIOLock = new Object();
	private long waitingForIOSince = -1;
	
	private String repeaterOriginUrl = null;

	private int objectEncoding = 0;

	/**
	 * Slot number 5 with encoding 0; setObjectEncoding keeps its encoding in step with the
	 * response objects.
	 */
	private AMFObj sharedAMFObj = new AMFObj(5, 0);

	/**
	 * Held in an AtomicReference so readers see the latest RTP stream set by any thread.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	
	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	private int liveRepeaterCapabilities = 0;
	
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily on the first successful subscribe, and read and changed only under
	 * fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;

	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	
	private boolean validateFMLEConnections = true;
	
	private long lastReqChunkCounter = 0;
	
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending on first use.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;
	
	private WOWZSession wowzSession = null;
	private boolean sendCloseOnRejectConnection = true;

	@Override
	@NoMBean
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	@Override
	@NoMBean
	public IApplication getApplication() {
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	// reserves a data/audio/video response object triple for the stream, reusing a free slot when possible
	private final void addRespAMFObjs(IMediaStream stream) {
		if (respAFMIndexes.containsKey(stream))
			return;

		boolean found = false;
		int index;
		// The scan starts at 5, steps by 3, and stops while index + 2 is still inside the list. A
		// new client has size 5, so the loop never runs, and index 5 equals the size. Three nulls
		// are appended and the triple lands at 5, 6 and 7. A second stream finds slot 5 taken,
		// exits with index 8 and gets 8, 9 and 10. If the first stream is later removed, slot 5 is
		// null again and is reused.
		for (index = 5; index <= respAMFObjs.size() - 3; index += 3) {
			if (respAMFObjs.get(index) == null) {
				found = true;
				break;
			}
		}

		// When no free triple is found, index ends equal to the old list size, so the three
		// appended nulls are exactly the slots filled below.
		if (!found) {
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		respAFMIndexes.put(stream, new Integer(index));
		// New triples take the current objectEncoding, so they match objects already updated by
		// setObjectEncoding.
		respAMFObjs.set(index, new AMFObj(index, objectEncoding));
		respAMFObjs.set(index + 1, new AMFObj(index + 1, objectEncoding));
		respAMFObjs.set(index + 2, new AMFObj(index + 2, objectEncoding));
	}

	/**
	 * Nulls the triple so addRespAMFObjs can reuse it; the list never shrinks. The map entry is
	 * removed even when the stream had no triple.
	 */
	private final void removeRespAMFObjs(IMediaStream stream) {
		try {
			int index = getRespAFMIndex(stream);
			if (index >= 0) {
				respAMFObjs.set(index, null);
				respAMFObjs.set(index + 1, null);
				respAMFObjs.set(index + 2, null);
			}
			respAFMIndexes.remove(stream);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(JSON.getChars("", 15 - 56), e);
		}
	}

	@Override
	public int getPlayStreamCount() {
		synchronized (playStreams) {
			return playStreams.size();
		}
	}

	@Override
	public int getPublishStreamCount() {
		synchronized (publishStreams) {
			return publishStreams.size();
		}
	}

	@NoMBean
	public void addPlayStreams(IMediaStream stream) {
		// Adds the stream and reserves its response triple under the playStreams lock, so triple
		// allocation is serialized with removal in removePlayStreams.
		synchronized (playStreams) {
			playStreams.add(stream);
			addRespAMFObjs(stream);
		}
	}

	@NoMBean
	public void getStreamSendDirectMessages() {
		// Each publish stream must be a MediaStream, or the cast throws.
		synchronized (publishStreams) {
			if (publishStreams.size() > 0) {
				for (IMediaStream stream : publishStreams) {
					((MediaStream) stream).processSendDirectMessages();
				}
			}
		}
	}

	@NoMBean
	public int getPlayResponse() {
		int result = 0;
		synchronized (playStreams) {
			if (playStreams.size() > 0) {
				for (IMediaStream stream : playStreams) {
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player.play())
						respStreams.addStreamResponse(stream);
				}
			}
		}
		return result;
	}

	@NoMBean
	public void removePlayStreams(IMediaStream stream) {
		try {
			synchronized (playStreams) {
				int index = playStreams.indexOf(stream);
				if (index >= 0)
					playStreams.remove(index);
				removeRespAMFObjs(stream);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(23 * 15, ""), e);
		}
	}

	@Override
	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream) {
		// Duplicates are allowed; removePublishStreams removes one occurrence per call.
		publishStreams.add(stream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream) {
		try {
			publishStreams.remove(stream);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(25 + 104, ""), e);
		}
	}

	@Override
	@NoMBean
	public List getPublishStreams() {
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams() {
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams) {
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions) {
		// Merges the given entries into the existing map, overwriting equal keys, instead of
		// replacing the map.
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions() {
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer index, RequestFunction function) {
		partialFunctions.put(index, function);
	}

	private final void shutdownRTPStream() {
		// Shuts the RTP stream down while holding its stream lock, then clears the reference, so
		// getRTPStream returns null afterwards.
		RTPStream stream = getRTPStream();
		if (stream != null) {
			synchronized (stream.getStreamLock()) {
				stream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	public void shutdownClientInternal() {
		// The worker is stopped first, or interrupted after about ten seconds. Only then are media
		// caster subscriptions, the RTP stream, open streams and shared objects released and the
		// application instance told.
		stopClientWorker();
		fcUnSubscribeAll();
		shutdownRTPStream();
		removeOpenStreams();

		// Logs a ModuleCore info event with status 200 and the client id as a string.
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.getChars("", 17 * 19), "", 200, getClientId() + "");

		removeSharedObjects();
		if (appInstance != null)
			appInstance.shutdownClient(this);

		// Pending responses and session write listeners are dropped last. Once ioSession is null,
		// doIdle does nothing and checkPingTimeout treats the session as having no waiting bytes.
		connected = false;
		respFunctions.clear();
		if (ioSession != null)
			ioSession.clearWriteListeners();
		ioSession = null;
	}

	@Override
	public void shutdownClient() {
		byte[] data = {};
		ResponseFunction function = new ResponseFunction(this);
		function.addBytes(data);
		getRespFunctions().add(function);
	}

	@Override
	@NoMBean
	public void touch() {
		// touchTime is a long that other threads read, so reads and writes go through touchLock
		// instead of relying on unsynchronized 64-bit access.
		synchronized (touchLock) {
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch() {
		synchronized (touchLock) {
			return touchTime;
		}
	}

	@NoMBean
	public void setIsConnected(boolean connected) {
		this.connected = connected;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	public void doneSendData() {
		synchronized (sendLock) {
			sendInProgress = false;
		}
	}

	/**
	 * Test-and-set under sendLock: the first caller gets true and marks a send in progress, and
	 * later callers get false until doneSendData runs.
	 */
	public boolean canSendData() {
		boolean result = false;
		synchronized (sendLock) {
			if (!sendInProgress) {
				sendInProgress = true;
				result = true;
			}
		}
		return result;
	}

	@NoMBean
	public byte[] getLeftOverData() {
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing() {
		return leftOverMissing;
	}

	@NoMBean
	public int getLeftOverCID() {
		return leftOverCID;
	}

	@NoMBean
	public void setLeftOverCID(int leftOverCID) {
		this.leftOverCID = leftOverCID;
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int length) {
		setLeftOverData(data, offset, length, 0);
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int length, int missing) {
		// When data is null, the earlier leftOverData is kept and only the missing count changes.
		// Otherwise exactly length bytes starting at offset are copied, so the caller may reuse
		// its buffer.
		if (data != null) {
			leftOverData = new byte[length];
			System.arraycopy(data, offset, leftOverData, 0, length);
		}
		leftOverMissing = missing;
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int length, int missing, int leftOverCID) {
		// Same copy rule as the four-argument form, but the channel id is set even when data is
		// null.
		if (data != null) {
			leftOverData = new byte[length];
			System.arraycopy(data, offset, leftOverData, 0, length);
		}
		leftOverMissing = missing;
		this.leftOverCID = leftOverCID;
	}

	@NoMBean
	public void clearLeftOverData() {
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}

	@NoMBean
	public boolean isLeftOverData() {
		// True when either bytes or a channel id are pending; clearLeftOverData resets both, so
		// this then returns false.
		return leftOverData != null || leftOverCID >= 0;
	}

	@NoMBean
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}

	public int getReceiveChunkSize() {
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize) {
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize() {
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize) {
		this.sendChunkSize = sendChunkSize;
	}

	@Override
	@NoMBean
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public String getStreamType() {
		return streamType;
	}

	@Override
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	@Override
	public boolean isAcceptConnection() {
		return acceptConnection;
	}

	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnection = acceptConnection;
	}

	@Override
	@NoMBean
	public void acceptConnection() {
		// Passing null also clears any object set by an earlier accept or reject.
		acceptConnection((AMFData) null);
	}

	@Override
	@NoMBean
	public void acceptConnection(String message) {
		acceptConnection(new AMFDataItem(message));
	}

	@Override
	@NoMBean
	public void acceptConnection(AMFData acceptConnectionObj) {
		acceptConnection = true;
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void rejectConnection() {
		rejectConnection(null, (AMFData) null);
	}

	@Override
	@NoMBean
	public void rejectConnection(String message) {
		rejectConnection(null, new AMFDataItem(message));
	}

	@Override
	@NoMBean
	public void rejectConnection(AMFData data) {
		rejectConnection(null, data);
	}

	@Override
	@NoMBean
	public void rejectConnection(String description, String message) {
		rejectConnection(description, new AMFDataItem(message));
	}

	@Override
	@NoMBean
	public void rejectConnection(String description, AMFData data) {
		// Null arguments keep the previously stored object and description, so a reject only
		// overwrites what it is given.
		acceptConnection = false;
		if (data != null)
			acceptConnectionObj = data;
		if (description != null)
			acceptConnectionDescription = description;
	}

	@Override
	@NoMBean
	public void redirectConnection(String url) {
		redirectConnection(url, null, (AMFData) null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String url, String description) {
		redirectConnection(url, description, (AMFData) null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String url, String description, String message) {
		redirectConnection(url, description, new AMFDataItem(message));
	}

	@Override
	@NoMBean
	public void redirectConnection(String url, String description, AMFData data) {
		// Behaves like a reject, then creates the extension object if needed and adds the target
		// url and the number 302 under two fixed keys. It also sets the redirect flag that
		// isAcceptConnectionExIsRedirect reports.
		acceptConnection = false;
		if (data != null)
			acceptConnectionObj = data;
		if (description != null)
			acceptConnectionDescription = description;

		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(JSON.getChars("", 32 - 19), new AMFDataItem(url));
		acceptConnectionExObj.put(Base64.lastIndexOf(23 * 7, ""), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect() {
		return acceptConnectionExIsRedirect;
	}

	@Override
	@NoMBean
	public IVHost getVHost() {
		return vhost;
	}

	public int getLastStreamId() {
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId) {
		this.lastStreamId = lastStreamId;
	}

	@Override
	@NoMBean
	public void call(String handlerName, IModuleCallResult resultObj, Object... params) {
		// AMFUtils.convertParams turns the Java arguments into AMFData values before queuing.
		callInternal(handlerName, resultObj, AMFUtils.convertParams(params));
	}

	@Override
	public void call(String handlerName) {
		callInternal(handlerName, (IModuleCallResult) null, (AMFData[]) null);
	}

	@NoMBean
	public void callInternal(String handlerName, IModuleCallResult resultObj, AMFData[] params) {
		// callId stays 0.0 when no result object is given; otherwise callResults.add assigns one.
		// The message goes out with return slot 4, src 0 and timecode 0, and the parameters are
		// appended in argument order.
		double callId = 0.0;
		if (resultObj != null)
			callId = callResults.add(resultObj);

		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(handlerName, callId);
		function.setRetAMFNumber(4);
		function.setSrc(0);
		function.setTimecode(0L);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				function.addBody(params[i]);
			}
		}
		getRespFunctions().add(function);
	}

	@NoMBean
	public ClientCallResults getCallResults() {
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.remove(stream);
		}
	}

	public void closeOpenStream(IMediaStream stream) {
		// Returns without action for a null stream or one with no stream map. The work runs under
		// the stream's own monitor and only when the stream is still open, so a second call does
		// nothing.
		if (stream == null)
			return;

		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;

		synchronized (stream) {
			if (stream.isOpen()) {
				stream.close();
				if (!stream.isPlay()) {
					// The client id is sent as a double inside the numeric AMFDataItem fields.
					double clientIdValue = getClientId();
					ResponseFunctions functions = getRespFunctions();
					// Each status message is sent at most once, because its flag is cleared right
					// after it is queued.
					if (stream.isSendRecordStopLogEvent()) {
						ResponseFunction function = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						function.createDefaultMessage(Base64.lastIndexOf(-10 - 31, ""), 0.0);
						function.setSrc(stream.getSrc());
						AMFDataObj statusObj = new AMFDataObj();
						statusObj.put(JSON.getChars("", 850 / 142), new AMFDataItem(JSON.getChars("", 510 / 76)));
						statusObj.put(Base64.lastIndexOf(577 / 141, ""), new AMFDataItem(Base64.lastIndexOf(33 * 35, "")));
						statusObj.put(JSON.getChars("", 15 - -58), new AMFDataItem(JSON.getChars("", 3 * 43) + stream.getName() + ""));
						statusObj.put(Base64.lastIndexOf(110 - 39, ""), new AMFDataItem(clientIdValue));
						function.addBody(statusObj);
						functions.add(function);
						stream.setSendRecordStopLogEvent(false);
					}

					if (stream.isSendPublishStopLogEvent()) {
						ResponseFunction function = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						function.createDefaultMessage(JSON.getChars("", 1135 / 180), 0.0);
						function.setSrc(stream.getSrc());
						AMFDataObj statusObj = new AMFDataObj();
						statusObj.put(JSON.getChars("", 666 / 164), new AMFDataItem(JSON.getChars("", 618 / 115)));
						statusObj.put(JSON.getChars("", 1177 / 208), new AMFDataItem(Base64.lastIndexOf(37 - -62, "")));
						statusObj.put(JSON.getChars("", 1545 / 222), new AMFDataItem(stream.getName() + JSON.getChars("", -15 - -29)));
						statusObj.put(JSON.getChars("", 112 + 99), new AMFDataItem(clientIdValue));
						function.addBody(statusObj);
						functions.add(function);
						// Players of this stream are told it stopped publishing before the publish
						// flag is cleared.
						streams.notifyPlayUnpublish(stream);
						stream.setSendPublishStopLogEvent(false);
					}

					// For a publisher, publish() and stopPublishing() run even when neither status
					// flag was set.
					stream.publish();
					stream.stopPublishing();
				}
				else {
					IApplicationInstance currentAppInstance = getAppInstance();
					if (currentAppInstance != null)
						currentAppInstance.removePlayStreamByName(stream);
				}

				// After closing, play streams log and send the play stop once, guarded by their
				// flag. Publish streams release their name in the stream map, log a record event
				// when recording, log the unpublish and notify listeners.
				if (stream.isPlay()) {
					if (stream.isSendPlayStopLogEvent()) {
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(63 * 17, ""), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0L, stream.getName());
					}
				}
				else {
					streams.clearStreamName(stream.getName(), stream);
					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.getChars("", -2 - -23), "", 200, stream.getName());
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(-59 - 53, ""), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}

	@NoMBean
	public void removeOpenStreams() {
		// Copies the list under its lock and iterates the copy, so streams are closed without
		// holding registeredStreams and the list may change meanwhile.
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		synchronized (registeredStreams) {
			streamList.addAll(registeredStreams);
		}

		for (IMediaStream stream : streamList) {
			if (stream == null)
				continue;

			closeOpenStream(stream);
			// Each closed stream is also removed from the application's stream map by its src id,
			// when an application instance is set.
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject) {
		synchronized (sharedObjects) {
			// The contains check keeps each shared object in the list at most once.
			if (!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject) {
		synchronized (sharedObjects) {
			if (sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}

	private final void removeSharedObjects() {
		// Iterates a copy, so each removeClient call runs without the sharedObjects lock held.
		List<ISharedObject> sharedObjectList = new ArrayList<ISharedObject>();
		synchronized (sharedObjects) {
			sharedObjectList.addAll(sharedObjects);
		}

		for (ISharedObject sharedObject : sharedObjectList) {
			sharedObject.removeClient(this);
		}
	}

	@NoMBean
	public void getSharedObjectUpdates() {
		// Holds the sharedObjects lock for the whole pass; each entry must be a SharedObject, or
		// the cast throws.
		synchronized (sharedObjects) {
			for (ISharedObject sharedObject : sharedObjects) {
				((SharedObject) sharedObject).getClientUpdates(this);
			}
		}
	}

	@Override
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}

	@Override
	@NoMBean
	public void clearFastPlaySettings() {
		fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration() {
		// Stores elapsedTime.getTime() divided by 1000.0 as a Double global log value.
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 231 / 71), new Double(elapsedTime.getTime() / 1000.0));
	}

	@NoMBean
	public void clearLoggingValues() {
		// Removes twelve global log values, one call per key.
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(68 - 24, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(27 * 3, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(60 + 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(5 * 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 538 / 145));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(56 - 36, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 758 / 118));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 505 / 140));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 12 + 121));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(48 - -7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(87 - 66, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1065 / 217, ""));
	}

	@NoMBean
	public void updateLoggingValues() {
		// Application and instance names are set only when an application instance exists. The
		// vhost name is always read, so vhost must be non-null.
		if (appInstance != null) {
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 579 / 192), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(29 + 60, ""), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1256 / 209, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(2 + 125, ""), getIp());

		// Protocol 4, protocol 3 and any other protocol each pick one of three values: the first
		// when ssl is set, the second when only encrypted is set, and the third otherwise.
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 53 + 88), ssl ? Base64.lastIndexOf(90 - 40, "") : encrypted ? JSON.getChars("", -9 - 16) : JSON.getChars("", -50 - -42));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(7 * 53, ""), ssl ? JSON.getChars("", 58 + 83) : encrypted ? JSON.getChars("", 32 - -10) : Base64.lastIndexOf(47 * 55, ""));
		else
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(45 * 49, ""), ssl ? Base64.lastIndexOf(91 + 11, "") : encrypted ? JSON.getChars("", -56 - 25) : JSON.getChars("", 99 + 52));

		String fullUri = getUri();
		String query = getQueryStr();
		// The query is appended to the uri only when it is non-empty, so an empty query leaves
		// fullUri equal to the uri.
		if (query.length() > 0)
			fullUri = fullUri + "" + query;

		String referrerStr = getReferrer();
		if (referrerStr == null)
			referrerStr = "";
		referrerStr.replace("", Base64.lastIndexOf(15 * 23, ""));

		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 15 - -39), fullUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(13 + 40, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -5 - -54), query);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(157 / 51, ""), referrerStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(32 + 102, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 27 - 38), new Integer(getClientId()));
		// The server address and port are logged as null when no serverHostPort is set.
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 17 * 55), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(337 / 94, ""), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(984 / 209, ""), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 52 + 95), new Long(totalIOPerformance.getMessagesInBytes()));
	}

	@Override
	@NoMBean
	public void setThreadContext() {
		// Only VHostWorkerThread threads record this client; on any other thread the call does
		// nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setClient(this);
	}

	@Override
	@NoMBean
	public int ping(IModulePingResult resultObj) {
		// The timestamp is milliseconds since connect, and the id is its low 32 bits read as an
		// int. For 5000 ms the id is 5000. At 3000000000 ms the cast gives -1294967296, and at
		// 4294967303 ms it wraps to 7.
		long timestamp = System.currentTimeMillis() - connectTime;
		int pingId = (int) (timestamp % 4294967296L & 0xffffffffL);
		ResponseFunction function = new ResponseFunction(this);
		// An empty-bytes response function is queued, and the timestamp, id and result object are
		// recorded in pingResults.
		function.addBytes(new byte[] {});
		getRespFunctions().add(function);
		pingResults.add(timestamp, pingId, resultObj);
		return pingId;
	}

	@NoMBean
	public void handlePingResult(int pingId, boolean success) {
		pingResults.handleResult(this, pingId, success);
	}

	@NoMBean
	public void checkPingTimeout() {
		// Timeouts are checked only when the session has no waiting message bytes, or when there
		// is no session.
		if ((ioSession == null ? 0L : ioSession.getMessageBytesWaiting()) == 0L) {
			long timestamp = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, timestamp);
		}
	}

	@Override
	public long getLastValidateTime() {
		return lastValidateTime;
	}

	@Override
	public void setLastValidateTime(long lastValidateTime) {
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection() {
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection) {
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}

	@Override
	public void setShutdownClient(boolean shutdownClient) {
		// Setting the flag to true runs doIdle at once; setting it to false only stores it.
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			doIdle();
	}

	@Override
	public long getConnectTime() {
		return connectTime;
	}

	@Override
	public long getPingRoundTripTime() {
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime) {
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int index) {
		callResults.setResultIndex(index);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	@Override
	public String getDateStarted() {
		return elapsedTime.getDateString();
	}

	@Override
	public String getTimeRunning() {
		return elapsedTime.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds() {
		return elapsedTime.getTimeSeconds();
	}

	@Override
	public File getStreamFile(String streamName) {
		return getStreamFile(streamName, MediaStream.BASE_STREAM_EXT, false);
	}

	@Override
	public File getStreamFile(String streamName, String streamExt) {
		return getStreamFile(streamName, streamExt, false);
	}

	@Override
	public File getStreamFile(String streamName, String streamExt, boolean createDirs) {
		String name = streamName.replace("", "");
		String[] parts = name.split(JSON.getChars("", 63 - -28));
		String storagePath = getAppInstance().getStreamStoragePath();
		File baseDir = new File(storagePath + File.separatorChar);
		if (createDirs && parts.length > 1) {
			String path = storagePath;
			for (int i = 0; i < parts.length - 1; i++) {
				path = path + File.separatorChar + parts[i];
				File dir = new File(path);
				if (!isWithinFolder(baseDir, dir))
					break;
				if (!dir.exists()) {
					try {
						dir.mkdir();
					}
					catch (Exception e) {
					}
				}
			}
		}

		String filePath = storagePath + File.separatorChar + name + "" + streamExt;
		File file = new File(filePath);
		// The final path is checked against the storage folder, and the method returns null when
		// it resolves outside it.
		if (!isWithinFolder(baseDir, file))
			return null;
		return file;
	}

	private static boolean isWithinFolder(File baseDir, File file) {
		// Canonical paths resolve dot segments and links before comparing. The base itself counts
		// as inside. The separator is added before the prefix test, so with base /data/media the
		// path /data/media2/x does not match while /data/media/x does. Any IOException yields
		// false.
		try {
			String basePath = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (path.equals(basePath))
				return true;
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.startsWith(prefix);
		}
		catch (IOException e) {
			return false;
		}
	}

	@Override
	public int getBufferTime() {
		return bufferTime;
	}

	@Override
	public void setBufferTime(int bufferTime) {
		this.bufferTime = bufferTime;
	}
	
	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int amfObjIndex) {
		// Indexes the list directly, so an index beyond the current size throws
		// IndexOutOfBoundsException, and a freed or unset slot returns null.
		return respAMFObjs.get(amfObjIndex);
	}

	@Override
	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	@Override
	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	@Override
	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	@Override
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@Override
	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}

	@Override
	public boolean isSecure() {
		return ssl || encrypted;
	}
	
	@Override
	public boolean isSSL() {
		return ssl;
	}
	
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isImmediateIdle() {
		synchronized (immediateIdleLock) {
			return immediateIdle;
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle) {
		synchronized (immediateIdleLock) {
			this.immediateIdle = immediateIdle;
		}
	}
	
	@NoMBean
	public boolean clearImmediateIdle() {
		// Reads and resets the flag in one locked step, so only one caller sees a given true.
		boolean result = false;
		synchronized (immediateIdleLock) {
			result = immediateIdle;
			immediateIdle = false;
		}
		
		return result;
	}
	
	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	@NoMBean
	public void doIdle() {
		// ioSession is read once into a local, so a concurrent shutdown setting the field to null
		// cannot cause a null dereference mid-call.
		IoSession session = ioSession;
		if (session != null) {
			touch();
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(9 + 96, ""));
			boolean idled = false;
			// With session info present, the check and the queueing happen under the session
			// monitor. If no handler is active (inHandler <= 0), the idle event fires now;
			// otherwise a null message is queued instead. Without session info, the event always
			// fires.
			if (rtmpSessionInfo != null) {
				synchronized (session) {
					if (rtmpSessionInfo.getInHandler() <= 0)
						idled = true;
					else
						rtmpSessionInfo.addMessageQueue(null);
				}
			} else {
				idled = true;
			}
			if(idled)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			((BaseIoSession) session).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}
	
	@Override
	public int getIdleFrequency() {
		return idleFrequency;
	}

	@Override
	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}
	
	@Override
	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}
	
	@Override
	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	@Override
	@NoMBean
	public ClientWriteListener getWriteListener() {
		return writeListener;
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj value) {
		acceptConnectionAttributes.put(key, value);
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value) {
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes() {
		return acceptConnectionAttributes;
	}

	/**
	 * @return The current timebase
	 */
	public long getTimebase() {
		return timebase;
	}

	/**
	 * Set the current timebase.
	 * 
	 * @param timebase
	 *            new timebase
	 */
	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}

	public void incWaitingForIOCount() {
		synchronized (waitingForIOLock) {
			// Any count change resets waitingForIOSince, so the 60-second warning timer restarts.
			waitingForIOCount++;
			waitingForIOSince = -1;
		}
	}

	public void decWaitingForIOCount() {
		synchronized (waitingForIOLock) {
			waitingForIOCount--;
			waitingForIOSince = -1;
		}
	}
	
	public boolean isWaitingForIO() {
		// The first call with a positive count starts the timer. Each later call more than 60000
		// ms after that logs a warning with the client id and the elapsed time, and logging
		// happens after the lock is released. The result is true for any non-zero count, negative
		// counts included.
		boolean warn = false;
		long diff = -1;
		boolean result = false;
		synchronized (waitingForIOLock) {
			if (waitingForIOCount > 0) {
				long time = System.currentTimeMillis();
				if (waitingForIOSince < 0)
					waitingForIOSince = time;
				else if (time - waitingForIOSince > 60000) {
					warn = true;
					diff = time - waitingForIOSince;
				}
			}
			result = waitingForIOCount != 0;
		}
		if(warn)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(62 + 27, "") + clientId + Base64.lastIndexOf(62 - 49, "") + diff);
		return result;
	}
	
	@Override
	public String getRepeaterOriginUrl() {
		String url = repeaterOriginUrl;
		// A url set on this client wins; otherwise the application instance's url is used when one
		// exists.
		if(url == null && appInstance != null)
			url = appInstance.getRepeaterOriginUrl();
		return url;
	}

	@Override
	public void setRepeaterOriginUrl(String url) {
		repeaterOriginUrl = url;
	}
	
	@Override
	public int getPingTimeout() {
		// Falls back from the application instance to the vhost, and to 12000 when neither exists.
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if(vhost != null)
			return vhost.getPingTimeout();
		else
			return 12000;
	}

	public int getValidationFrequency() {
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if(vhost != null)
			return vhost.getValidationFrequency();
		else
			return VALIDATIONFREQUENCY;
	}

	@Override
	public int getMaximumPendingWriteBytes() {
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if(vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		else
			return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes() {
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if(vhost != null)
			return vhost.getMaximumPendingReadBytes();
		else
			return MAXIMUMPENDINGREADBYTES;
	}

	@Override
	public int getMaximumSetBufferTime() {
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if(vhost != null)
			return vhost.getMaximumSetBufferTime();
		else
			return MAXIMUMSETBUFFERTIME;
	}

	@Override
	public boolean isLiveRepeater()
	{
		if(liveRepeaterCache == 0) {
			// The comparison with the referrer runs only once; later setReferrer calls do not
			// change the cached answer.
			liveRepeaterCache = referrer.equals(Base64.lastIndexOf(14 + 12, "")) ? 1 : -1;
		}

		return (liveRepeaterCache > 0);
	}

	@Override
	public boolean isFlashVersionH264Capable() {
		if (h264CapableCache == 0) {
			// testFlashVersion is called with an empty array, so its result is -1 or 0. A 0 is
			// stored as 1, so only a -1 makes this false.
			h264CapableCache = testFlashVersion(new int[] {});
			if (h264CapableCache == 0)
				h264CapableCache = 1;
		}

		return (h264CapableCache > 0);
	}

	@Override
	public boolean isFlashVersion90115() {
		if (flashVersion90115Cache == 0) {
			flashVersion90115Cache = testFlashVersion(new int[] {});
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}

		return (flashVersion90115Cache > 0);
	}
	
	@Override
	public boolean isFlashVersion10() {
		if (flashVersion10Cache == 0) {
			flashVersion10Cache = testFlashVersion(new int[] {});
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}

		return (flashVersion10Cache > 0);
	}
	
	@Override
	public boolean isFlashMediaLiveEncoder() {
		// When flashVer is null, the cache stays 0 and the answer is false. When it equals one
		// fixed value, false is returned without caching, so the next call checks again. Otherwise
		// the prefix test result is cached.
		if(mediaLiveEncoderCache == 0) {
			String flashVer = getFlashVer();
			if(flashVer != null) {
				if(flashVer.equals(JSON.getChars("", 13 + 24))) {
					return false;
				}
				
				mediaLiveEncoderCache = (flashVer.startsWith(Base64.lastIndexOf(43 * 59, "")) || flashVer.startsWith(Base64.lastIndexOf(51 * 17, ""))) ? 1 : -1;
			}
		}

		return (mediaLiveEncoderCache > 0);
	}
	
	@Override
	public int testFlashVersion(int[] fvCheck) {
		int fvCompare = -1;
		
		String flashVer = getFlashVer();
		if (flashVer != null) {
			flashVer = flashVer.trim();
			if (flashVer.length() > 0) {
				String[] flashVerEl = flashVer.split(" ");
				if (flashVerEl.length >= 2) {
					String flashVerSub = flashVerEl[1].trim();

					if (flashVerSub.length() > 0) {
						flashVerEl = flashVerSub.split(Base64.lastIndexOf(1091 / 223, ""));

						fvCompare = 0;
						for (int i = 0; i < Math.min(fvCheck.length, flashVerEl.length); i++) {
							try {
								int currentVer = Integer.parseInt(flashVerEl[i]);
								if (currentVer < fvCheck[i]) {
									fvCompare = -1;
									break;
								}
								else if (currentVer > fvCheck[i]) {
									fvCompare = 1;
									break;
								}
							}
							catch (Exception e) {
							}
						}

					}
				}
			}
		}

		return fvCompare;
	}
	
	@Override
	public boolean isObjectEncodingAMF3() {
		// Any non-zero encoding counts as AMF3.
		return (objectEncoding != 0);
	}
	
	@Override
	public boolean isObjectEncodingAMF0() {
		return (objectEncoding == 0);
	}
	
	@Override
	public void setObjectEncoding(int objectEncoding) {
		// The new encoding is pushed to sharedAMFObj and to every non-null response object;
		// triples created later read the field.
		this.objectEncoding = objectEncoding;
		
		sharedAMFObj.setObjectEncoding(objectEncoding);
		for (AMFObj amfObj : respAMFObjs) {
			if (amfObj == null)
				continue;

			amfObj.setObjectEncoding(objectEncoding);
		}
	}
	
	@Override
	public int getObjectEncoding() {
		return objectEncoding;
	}
	
	@Override
	public RTPStream getRTPStream() {
		return rtpStream.get();
	}
	
	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj() {
		return acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj() {
		return acceptConnectionExObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) {
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription() {
		return acceptConnectionDescription;
	}

	@Override
	public void setAcceptConnectionDescription(String acceptConnectionDescription) {
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@Override
	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	@Override
	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	@Override
	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}

	@Override
	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	@Override
	public void fcSubscribe(String streamName) {
		fcSubscribe(streamName, null);
	}

	@Override
	public void fcSubscribe(String streamName, String mediaCasterName) {
		// When getStreamType is null, a fixed default type is used. If the stream definition
		// exists and no caster name was given, the name comes from the definition's properties,
		// and the application's stream properties may then override it. The media caster flag is
		// read from the definition.
		String streamType = Base64.lastIndexOf(5 * 21, "");
		String tmpStreamType = getStreamType();
		if (tmpStreamType != null)
			streamType = tmpStreamType;

		boolean isMediaCaster = false;

		StreamItem item = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (item != null) {
			if (mediaCasterName == null) {
				mediaCasterName = item.getProperties().getPropertyStr(Base64.lastIndexOf(83 + 125, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.getChars("", -31 - 42), mediaCasterName);
			}
			isMediaCaster = item.getProperties().getPropertyBoolean(JSON.getChars("", 736 / 146), isMediaCaster);
		}

		fcSubscribe(streamName, mediaCasterName, isMediaCaster);
	}

	public void fcSubscribe(String streamName, String mediaCasterName, boolean isMediaCaster) {
		
		// With the media caster flag set, the stream name is mapped first, and the mapped name
		// becomes the holder key.
		if(isMediaCaster) {
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		
		MediaCasterStreamItem msi = null;
		// The acquire happens under the map's write lock, and only when a caster name is given and
		// its definition exists. That lock is released before fcSubscribeLock is taken, so the two
		// locks are never held together.
		if (mediaCasterName != null) {

			MediaCasterStreamMap map = appInstance.getMediaCasterStreams();
			WMSReadWriteLock dataLock = map.getLock();
			dataLock.writeLock().lock();
			try {
				MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCaster != null) {
					msi = map.acquire(streamName, mediaCaster);
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(5 * 21, ""), e);
			}
			finally {
				dataLock.writeLock().unlock();
			}
		}

		if (msi != null) {
			synchronized (fcSubscribeLock) {
				if (fcSubscribeHolders == null) {
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				}

				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder == null) {
					holder = new FCSubscribeHolder();
					holder.streamKey = streamName;
					holder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(holder.streamKey, holder);
				}
				holder.refCount++;
				holder.streamItems.add(msi);
			}
		}
	}

	@Override
	public void fcUnSubscribeAll() {
		// Collects every held item and empties all holders under fcSubscribeLock, then releases
		// the items under the map's write lock. An exception ends the release loop and is logged,
		// and finally still unlocks.
		List<MediaCasterStreamItem> streamItemList = new ArrayList<MediaCasterStreamItem>();

		synchronized (fcSubscribeLock) {
			if (fcSubscribeHolders != null) {
				for (FCSubscribeHolder holder : fcSubscribeHolders.values()) {
					streamItemList.addAll(holder.streamItems);
					holder.streamItems.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		
		if (streamItemList.size() > 0) {
			WMSReadWriteLock dataLock = appInstance.getMediaCasterStreams().getLock();
			dataLock.writeLock().lock();
			try {
				for (MediaCasterStreamItem streamItem : streamItemList) {
					streamItem.release();
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(-5 - 22, ""), e);
			}
			finally {
				dataLock.writeLock().unlock();
			}
		}
	}

	@Override
	public void fcUnSubscribe(String streamName) {
		// Resolves the stream type the same way as fcSubscribe, but reads only the media caster
		// flag.
		String streamType = Base64.lastIndexOf(872 / 205, "");
		String tmpStreamType = getStreamType();
		if (tmpStreamType != null)
			streamType = tmpStreamType;

		boolean isMediaCaster = false;

		StreamItem item = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (item != null)
			isMediaCaster = item.getProperties().getPropertyBoolean(JSON.getChars("", 371 / 58), isMediaCaster);

		fcUnSubscribe(streamName, isMediaCaster);
	}

	/**
	 * refCount is decremented even when no item is held, and the holder stays in the map at zero.
	 * The oldest acquired item is released under the map's write lock.
	 */
	public void fcUnSubscribe(String streamName, boolean isMediaCaster) {

		if(isMediaCaster) {
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		
		MediaCasterStreamItem streamItem = null;

		synchronized (fcSubscribeLock) {
			if (fcSubscribeHolders != null) {
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder != null) {
					holder.refCount--;
					if (holder.streamItems.size() > 0) {
						streamItem = holder.streamItems.remove(0);
					}
				}
			}
		}

		if (streamItem != null) {
			WMSReadWriteLock dataLock = appInstance.getMediaCasterStreams().getLock();
			dataLock.writeLock().lock();
			try {
				streamItem.release();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(495 / 97, ""), e);
			}
			finally {
				dataLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Returns the live map itself, not a copy.
	 */
	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	@Override
	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter() {
		// Pre-increment: the first call returns 1.
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() {
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter) {
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock() {
		return requestLock;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		// The map is created on first call; later calls return the same instance.
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	@Override
	public WOWZSession getWowzSession() {
		return wowzSession;
	}
	
	@Override
	public void setWowzSession(WOWZSession wowzSession) {
		this.wowzSession = wowzSession;
	}
	
	@Override
	public boolean isSendCloseOnRejectConnection() {
		return sendCloseOnRejectConnection;
	}
	
	@Override
	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection) {
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}

}
