/*
 * Holds the state of one outgoing server-to-server connection: its session, handshake step, chunk
 * sizes, the decoder's leftover bytes and partial functions, queued outgoing functions, pending
 * call and ping results, and byte counters. Calls and pings build a ResponseFunction, add it to
 * respFunctions and then call doIdle, so anything queued before connect has set the session waits
 * until a later doIdle. Each registered stream gets three chunk-stream slots in respAMFObjs,
 * located through respAMFIndexes. The shared lists and maps are guarded by synchronizing on the
 * collection itself; the plain fields and partialFunctions are not synchronized.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.util.AMFUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

/**
 * An RTMP connection the server opens to another server (live repeater, push publishing):
 * NetConnectionConnection opens the socket, NetConnectionSessionHandler and
 * NetConnectionAdapter run the handshake and the messages; calls go out through the response
 * functions and their results come back through the call results.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Step for nextConfirmBytesReceived: it starts at this value and each
	 * incrementNextConfirmBytesReceived adds it again, giving thresholds 625500, 1251000, 1876500
	 * and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;

	/**
	 * May be null; streams then stays null and getStreamType returns null, but connect
	 * dereferences it, so a connection that connects needs a non-null instance.
	 */
	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	private IoSession session = null;
	private boolean ssl = false;
	private MediaStreamMap streams = null;
	private IMediaStream targetStream = null;
	private int objectEncoding = 0;
	private int liveRepeaterCapabilities = 0;
	/**
	 * Reset by every connect; ping timestamps and ping timeouts are both measured from it.
	 */
	private long connectTime = System.currentTimeMillis();

	/**
	 * Set back to 0 by each connect so the handshake starts over; later steps are written through
	 * setHandshake.
	 */
	private int handshake = 0;
	/**
	 * Survives a reconnect when connect is passed a null result.
	 */
	private INetConnectionCallResult handshakeResult = null;
	private int protocol = 1;
	private WOWZSession wowzSession = null;

	/**
	 * Private copy of bytes not yet consumed, made by setLeftOverData; leftOverCID -1 means no
	 * chunk stream goes with them.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	/**
	 * Keyed by Integer through addPartialFunction; unsynchronized and handed out directly by
	 * getPartialFunctions.
	 */
	private Map partialFunctions = new HashMap();
	private List reqAMFObjs = new ArrayList();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Both chunk sizes start at 128 bytes until changed through their setters.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;

	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Indexed by chunk stream id; entries 0 to 4 always stay null and each stream owns three
	 * consecutive entries from 5 on, all guarded by the respAMFObjs lock together with
	 * respAMFIndexes.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a stream to the first of its three slots in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> respAMFIndexes = new HashMap<IMediaStream, Integer>();
	private List<IOPerformanceCounter> ioPerformanceCounters = new ArrayList<IOPerformanceCounter>();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private long packetCount = 0;

	private long lastValidateTime = System.currentTimeMillis();
	private boolean validatingConnection = false;
	/**
	 * -1 until setLastPingWriteId is called.
	 */
	private long lastPingWriteId = -1;
	private long lastIdlePingTime = 0;
	/**
	 * Milliseconds between idle pings; 0 or less turns them off in checkLastIdlePing.
	 */
	private int idlePingFrequency = 0;
	private INetConnectionIdle idleHandler = null;
	private int idleFrequency = 250;
	private INetConnectionPublisher publishHandler = null;

	/**
	 * The stream map exists only when an application instance is given.
	 */
	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		if (appInstance != null)
			this.streams = new MediaStreamMap(appInstance);
	}

	/**
	 * Same as the full connect with no bind address.
	 */
	public boolean connect(String host, int port, boolean ssl, HostPortSSLConfig sslConfig, int connectionTimeout, INetConnectionCallResult handshakeResult)
	{
		return connect(host, port, ssl, sslConfig, connectionTimeout, handshakeResult, null);
	}

	/**
	 * Opens the socket; the handshake result is called once the RTMP handshake is done.
	 */
	public boolean connect(String host, int port, boolean ssl, HostPortSSLConfig sslConfig, int connectionTimeout, INetConnectionCallResult handshakeResult, String bindAddress)
	{
		this.ssl = ssl;
		// A null argument keeps the result object set earlier.
		if (handshakeResult != null)
			this.handshakeResult = handshakeResult;
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();
		NetConnectionConnection connection = appInstance.getVHost().getNetConnectionConnection();
		// The session comes from the virtual host's connection helper; null means the socket could
		// not be opened and connect returns false.
		session = connection.connect(this, host, port, ssl, sslConfig, connectionTimeout, null, bindAddress);
		return session != null;
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		// Reads the field once so the null check and close act on the same session.
		IoSession s = session;
		if (s != null)
			s.close();
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public String getStreamType()
	{
		return appInstance == null ? null : appInstance.getStreamType();
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// Registering twice keeps one list entry, and addRespAMFObjs also returns early for a
			// known stream, so it keeps its one slot group.
			if (!registeredStreams.contains(stream))
				registeredStreams.add(stream);
		}
		addRespAMFObjs(stream);
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// Also frees the stream's slot group so the next registered stream can reuse it.
			registeredStreams.remove(stream);
		}
		removeRespAMFObjs(stream);
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			// No duplicate check: a stream added twice is listed twice and needs two removes,
			// since each remove drops only the first match.
			publishStreams.add(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			publishStreams.remove(stream);
		}
	}

	public List<IMediaStream> getPublishStreams()
	{
		synchronized (publishStreams)
		{
			// Returns a copy so callers iterate without holding the lock.
			return new ArrayList<IMediaStream>(publishStreams);
		}
	}

	/**
	 * Gives a stream its three chunk streams (data, audio, video) from chunk stream id 5 on,
	 * taking a free slot when there is one.
	 */
	private void addRespAMFObjs(IMediaStream stream)
	{
		synchronized (respAMFObjs)
		{
			// A stream that already has slots keeps them.
			if (respAMFIndexes.containsKey(stream))
				return;
			// Padding to 5 keeps chunk stream ids 0 to 4 out of use.
			while (respAMFObjs.size() < 5)
				respAMFObjs.add(null);
			int index;
			// Scans groups 5, 8, 11 and so on for a group whose first slot is null; if none is
			// free the loop leaves index just past the last group. Example: with size 5 the loop
			// does not run and index is 5, slots 5 to 7; a second stream sees size 8, finds slot 5
			// taken and gets 8 to 10; if the first stream is then unregistered, a third stream
			// gets 5 again.
			for (index = 5; index <= respAMFObjs.size() - 3; index += 3)
			{
				if (respAMFObjs.get(index) == null)
					break;
			}
			while (respAMFObjs.size() < index + 3)
				respAMFObjs.add(null);
			respAMFIndexes.put(stream, Integer.valueOf(index));
			// Each AMFObj takes its chunk stream id and the object encoding in force now, so a
			// later setObjectEncoding does not change existing slots.
			for (int i = 0; i < 3; i++)
				respAMFObjs.set(index + i, new AMFObj(index + i, objectEncoding));
		}
	}

	private void removeRespAMFObjs(IMediaStream stream)
	{
		synchronized (respAMFObjs)
		{
			Integer index = respAMFIndexes.remove(stream);
			if (index != null)
			{
				// The list is not shrunk; nulling the slots is what lets addRespAMFObjs reuse the
				// group.
				for (int i = 0; i < 3; i++)
					respAMFObjs.set(index.intValue() + i, null);
			}
		}
	}

	private AMFObj getRespAMFObj(IMediaStream stream, int which)
	{
		synchronized (respAMFObjs)
		{
			Integer index = respAMFIndexes.get(stream);
			// Null for a stream that is not registered; which is 0 for data, 1 for audio, 2 for
			// video.
			return index == null ? null : respAMFObjs.get(index.intValue() + which);
		}
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 0);
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 1);
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 2);
	}

	/**
	 * Adds a counter that also counts this connection's bytes.
	 */
	public void addIOPerformance(IOPerformanceCounter counter)
	{
		synchronized (ioPerformanceCounters)
		{
			// Counters are never removed here; each one gets the same increments as the total
			// counter.
			ioPerformanceCounters.add(counter);
		}
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	/**
	 * Calls a function on the other side; the result object gets its answer.
	 */
	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params)
	{
		call(handlerName, null, resultObj, params);
	}

	/**
	 * Calls a function on the other side on a stream (its stream id), or on the connection
	 * when stream is null.
	 */
	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params)
	{
		// Call id 0.0 when no result object is given; otherwise callResults assigns the id its
		// answer is matched on.
		double callId = 0.0;
		if (resultObj != null)
			callId = callResults.add(resultObj);

		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(handlerName, callId);
		// Commands go out with AMF number 3, the same as callConnect; ping uses 2.
		function.setRetAMFNumber(3);
		if (stream != null)
			function.setSrc(stream.getSrc());
		// A null conversion result adds no arguments.
		AMFData[] amfParams = AMFUtils.convertParams(params);
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
				function.addBody(amfParams[i]);
		}
		// Queued first and then written by doIdle, which does nothing while there is no connected
		// session.
		respFunctions.add(function);
		doIdle();
	}

	/**
	 * Sends the connect command with its parameters as the command object, then the extra
	 * arguments.
	 */
	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectParams, Object... params)
	{
		double callId = 0.0;
		if (resultObj != null)
			callId = callResults.add(resultObj);

		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage("connect", callId);
		function.setRetAMFNumber(3);
		// Puts the connect parameters at body entry 2; any extra arguments are appended after it.
		if (connectParams != null)
			function.setBody(2, connectParams);
		AMFData[] amfParams = AMFUtils.convertParams(params);
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
				function.addBody(amfParams[i]);
		}
		respFunctions.add(function);
		doIdle();
	}

	public void registerCallback(String handlerName, INetConnectionCallback callback)
	{
		synchronized (callbacks)
		{
			callbacks.put(handlerName, callback);
		}
	}

	/**
	 * A function the other side called on this connection: goes to the callback registered
	 * under its name.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A message that is null or empty is ignored.
		if (params == null || params.size() == 0)
			return;
		// Entry 0 is the function name; the lock is held only for the lookup, and names with no
		// callback are logged at debug level and dropped.
		String name = params.getString(0);
		INetConnectionCallback callback = null;
		synchronized (callbacks)
		{
			callback = callbacks.get(name);
		}
		if (callback != null)
			callback.onCallback(this, function, params);
		else
			WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback: no callback: " + name);
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * Sends a ping (user control event 6 with the time since connect).
	 */
	public int ping(INetConnectionPingResult resultObj)
	{
		// Milliseconds since connect; the id is its low 32 bits. Example: 70000 ms gives id
		// 0x00011170, written as bytes 00 01 11 70 after the event bytes 00 06.
		long timestamp = System.currentTimeMillis() - connectTime;
		int pingId = (int)(timestamp & 0xFFFFFFFFL);
		byte[] body = new byte[6];
		body[1] = 6;
		body[2] = (byte)((pingId >> 24) & 0xFF);
		body[3] = (byte)((pingId >> 16) & 0xFF);
		body[4] = (byte)((pingId >> 8) & 0xFF);
		body[5] = (byte)(pingId & 0xFF);
		ResponseFunction function = new ResponseFunction(this);
		function.createBroadcastMessage(java.nio.ByteBuffer.wrap(body));
		function.setType(4);
		function.setRetAMFNumber(2);
		respFunctions.add(function);
		// The result object may be null, as it is for idle pings; the timestamp kept here is later
		// compared against the time checkPingTimeout passes in.
		pingResults.add(timestamp, pingId, resultObj);
		doIdle();
		return pingId;
	}

	public void handlePingResult(int pingId, boolean success)
	{
		pingResults.handleResult(this, pingId, success);
	}

	public void checkPingTimeout()
	{
		// Uses the same clock base as ping, the time since connect.
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	/**
	 * Pings the other side when the idle ping frequency (milliseconds, 0 is off) has passed.
	 */
	public void checkLastIdlePing()
	{
		if (idlePingFrequency <= 0)
			return;
		long now = System.currentTimeMillis();
		// lastIdlePingTime starts at 0, so the first check with a positive frequency pings at
		// once.
		if (now - lastIdlePingTime >= idlePingFrequency)
		{
			lastIdlePingTime = now;
			ping(null);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public int getIdlePingFrequency()
	{
		return idlePingFrequency;
	}

	public void setIdlePingFrequency(int idlePingFrequency)
	{
		this.idlePingFrequency = idlePingFrequency;
	}

	/**
	 * Runs the session's idle path now, which writes what is waiting.
	 */
	public void doIdle()
	{
		IoSession s = session;
		// With no session or a disconnected one nothing is written and queued functions stay
		// queued.
		if (s != null && s.isConnected())
			s.getFilterChain().fireSessionIdle(s, IdleStatus.BOTH_IDLE);
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int length)
	{
		// Leftover data with no chunk stream id, stored as -1.
		setLeftOverData(data, offset, length, -1);
	}

	public void setLeftOverData(byte[] data, int offset, int length, int leftOverCID)
	{
		// Null data or a length of 0 or less clears the bytes but still stores the given chunk
		// stream id.
		if (data == null || length <= 0)
			this.leftOverData = null;
		else
		{
			// Copies the slice so the caller may reuse its buffer.
			this.leftOverData = new byte[length];
			System.arraycopy(data, offset, this.leftOverData, 0, length);
		}
		this.leftOverCID = leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer index, RequestFunction function)
	{
		partialFunctions.put(index, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public void packetComplete()
	{
		packetCount++;
	}

	public long getPacketCount()
	{
		return packetCount;
	}

	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(int bytes)
	{
		// Each added counter is bumped first, then the total counter, whose return value is
		// returned.
		synchronized (ioPerformanceCounters)
		{
			for (IOPerformanceCounter counter : ioPerformanceCounters)
				counter.incrementMessagesIn(bytes);
		}
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	public long incrementTotalOutBytes(int bytes)
	{
		synchronized (ioPerformanceCounters)
		{
			for (IOPerformanceCounter counter : ioPerformanceCounters)
				counter.incrementMessagesOut(bytes);
		}
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	public long incrementMediaInBytes(int bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public long incrementMediaOutBytes(int bytes, long count)
	{
		// The count is passed through unchanged to the media counter.
		return mediaIOPerformance.incrementMessagesOut(bytes, count);
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		// Raises the threshold by one step; the caller decides when to do so.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}
}
