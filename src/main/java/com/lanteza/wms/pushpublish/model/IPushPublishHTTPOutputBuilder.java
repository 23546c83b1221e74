/*
 * Gives an HTTP push sender what it needs for each live packetizer: stream names, the ingress
 * domain, port and path, timeouts and a retry limit, and locking and chunk bookkeeping per
 * packetizer. It also covers the step that turns a chunk id into a PushPublishHTTPOutputItem and
 * the step that writes that item through an HTTPByteWriter.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IPushPublishHTTPOutputBuilder {

	public IApplicationInstance getAppInstance();
	
	public boolean isDebugLog();
	
	public boolean isHttpWriterDebug();

	public String getSrcStreamName();

	public String getDstStreamName();
	
	public String getLiveStreamPacketizerName();

	/**
	 * Returns an object to synchronize on for the given packetizer.
	 */
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer);
	
	public int getLastChunkId(ILiveStreamPacketizer packetizer);
	
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer);
	
	public String getIngressDomain();

	public int getIngressPort();

	public String getIngressPath();

	public int getConnectionTimeout();

	public int getReadWriteTimeout();

	public int getMaxRetries();	
	
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer);

	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int chunkId);

	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter httpWriter, int numRetries);

}
