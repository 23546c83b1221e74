/*
 * Handles edge-side playback for the HTTP streamer repeater and ties that playback to a media
 * caster. init reads the media caster type from the parent stream's properties, keeping the
 * default when the type is absent. It then resolves the application's media caster stream map and
 * the vhost's matching caster definition. startPlay and switchPlay register this player with the
 * map before calling the base class. close unregisters it after the base call. Both happen only
 * when the parent reports media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	/**
	 * This default is kept when the parent has no properties or the properties lack the type
	 * setting.
	 */
	protected String mediaCasterType = Base64.lastIndexOf(73 + 75, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	/**
	 * This is kept non-null so the log lines can concatenate it. It stays empty when init receives
	 * a null parent.
	 */
	private String streamContextStr = "";
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

	    WMSProperties props = getParent().getProperties();
	    if (props != null)
	        mediaCasterType = props.getPropertyStr(Base64.lastIndexOf(30 + 57, ""), mediaCasterType);

	    // resolve links to MediaCasterStreamMap and the media caster definition
		IApplicationInstance appInstance = streams.getAppInstance();
		// The application instance, its vhost and the media caster list are dereferenced without
		// checks, so a null in any of them throws from init.
		mediaCasterStreams = appInstance.getMediaCasterStreams();
	    mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
	    
	    if(parent != null)
	    {
		    streamContextStr = parent.getContextStr();
		    // prevent a possible NPE
		    if(streamContextStr == null)
		    	streamContextStr="";
	    }
	    	
	    // A missing definition is only logged. init still completes, and the null definition is
	    // later passed to registerPlayer and unregisterPlayer.
	    if(mediaCasterDef == null)
	    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.getChars("", 28 + 37) + streamContextStr + JSON.getChars("", 41 * 7) + mediaCasterType);    
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.getChars("", 1299 / 235) + streamContextStr + "");
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf(119 + 82, "") + streamContextStr + "");
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.getChars("", 50 - 15) + streamContextStr + "");
		// The base class closes before the player is unregistered, which is the reverse of the
		// order used by startPlay and switchPlay.
		super.close();
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this,mediaCasterDef);
	}
}
