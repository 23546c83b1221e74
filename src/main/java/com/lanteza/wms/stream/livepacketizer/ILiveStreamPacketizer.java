/*
 * LiveStreamPacketizerRunner gets each packetizer from the stream map by name. It calls
 * getAndSetStartStream, calls startStream when the stream returned differs, then passes on each
 * packet with handlePacket and each timecode reset with resetStream. A packetizer whose isActive
 * is false is made again through the stream map. The remaining methods cover timeouts, which of
 * audio, video and data are packetized, the repeater edge role and its sequence, and captions.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;

import java.util.List;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	/**
	 * Records the given stream as the packetizer's current one and returns the previous one; a
	 * different result makes the runner call startStream.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void shutdown();
	/**
	 * When false, LiveStreamPacketizerRunner replaces this packetizer with a new one from the
	 * stream map.
	 */
	public boolean isActive();
	public void touch(long tc);
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public int getStreamStartupTimeout();
	public void setStreamStartupTimeout(int streamStartupTimeout);
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long seq);
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long seq);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isEdge);
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean en);
	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean en);
	public boolean isPacketizeData();
	public void setPacketizeData(boolean en);
	public int getMaxEventCount();
	public void setMaxEventCount(int maxEventCount);
	public ILiveTimedTextProvider getCaptionProvider();
}
