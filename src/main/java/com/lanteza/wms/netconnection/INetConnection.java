/*
 * Declares what a server-to-server connection object offers: calls with result objects, callbacks
 * and pings, stream registration, handshake and protocol state, partly read chunk data, chunk
 * sizes, byte counters and idle handling.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An RTMP connection the server opens to another server (NetConnection).
 */
public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public MediaStreamMap getStreams();
	public String getStreamType();
	public int getObjectEncoding();
	public boolean isSSL();

	/**
	 * Each call form takes a result object and varargs parameters; one form ties the call to a
	 * stream, and callConnect adds AMF connect parameters.
	 */
	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params);
	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectParams, Object... params);
	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params);
	public void registerCallback(String handlerName, INetConnectionCallback callback);
	public void handleCallback(RequestFunction function);
	public NetConnectionCallResults getCallResults();
	/**
	 * ping returns an int, and handlePingResult takes a pingId together with a success flag.
	 */
	public int ping(INetConnectionPingResult resultObj);
	public void handlePingResult(int pingId, boolean success);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public void close();
	public void doIdle();

	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public void addPublishStreams(IMediaStream stream);
	public void removePublishStreams(IMediaStream stream);
	public AMFObj getRespAMFDataObj(IMediaStream stream);
	public AMFObj getRespAMFAudioObj(IMediaStream stream);
	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public int getProtocol();
	public void setProtocol(int protocol);
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);

	/**
	 * Left-over data is set from an array slice, with or without a leftOverCID value that
	 * getLeftOverCID returns.
	 */
	public byte[] getLeftOverData();
	public int getLeftOverCID();
	public void setLeftOverData(byte[] data, int offset, int length);
	public void setLeftOverData(byte[] data, int offset, int length, int leftOverCID);
	public void clearLeftOverData();
	/**
	 * getPartialFunctions and getReqAMFObjs return raw Map and List types, so callers must cast
	 * what they take out.
	 */
	public Map getPartialFunctions();
	public void addPartialFunction(Integer index, RequestFunction function);
	public void clearPartialFunctions();
	public List getReqAMFObjs();
	public ResponseFunctions getRespFunctions();
	/**
	 * The receive chunk size has a setter here; the send chunk size has only a getter.
	 */
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public void packetComplete();

	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	public long incrementNextConfirmBytesReceived();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public INetConnectionPublisher getPublishHandler();
}
