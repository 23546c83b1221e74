/*
 * Contract of a live stream transcoder. init binds it to a stream name, a source stream, a
 * session, an application instance and a transcoder definition. handlePacket and handleOnMetadata
 * take the source's packets and metadata, and resetStream, close and shutdown restart or end its
 * work on a stream. It also exposes its properties, context string, license holder, transcoder
 * type and the publishers it holds.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String sessionName, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoder);
	public WMSProperties getProperties();
	public String getContextStr();
	public boolean isTemplateLoaded();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long pos, boolean pub);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public LicenseHolder getLicenseHolder();
	public IMediaStream getStream();
	public int getTranscoderType();
	public void setTranscoderType(int transcoderType);
	public List<Publisher> getPublishers();
}
