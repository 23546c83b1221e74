/*
 * Extends live playback so that a stream fed by a media caster finds its source stream and keeps a
 * player registration in the application instance's media caster stream map. init reads the caster
 * type from the parent's properties and then looks up its definition on the virtual host.
 * startPlay and switchPlay register this player before delegating, and close unregisters it after
 * delegating, each only when the parent reports media caster play. Both play overloads rebuild an
 * id and play the stream found under it.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent has no properties or the property is absent.
	 */
	protected String mediaCasterType = JSON.getChars("", 18 + 101);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
    public void init(IMediaStream stream, MediaStreamMap parent)
    {
     	super.init(stream, parent);
     	
        WMSProperties props = getParent().getProperties();
    	if (props!=null)
    	{
    		mediaCasterType = props.getPropertyStr(Base64.lastIndexOf(61 * 49, ""), this.mediaCasterType);
    	}

    	IApplicationInstance appInstance = parent.getAppInstance();
    	mediaCasterStreams = appInstance.getMediaCasterStreams();
   		// A missing definition is only logged, so later register and unregister calls still
   		// receive a null definition.
   		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
   		if (mediaCasterDef == null)
   			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.lastIndexOf(949 / 212, "") + mediaCasterType);
    }

    public void startPlay()
    {
   		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf(42 - 40, ""));
        // Registration happens before the inherited start, so the caster map holds this player by
        // the time playback begins.
        if(parent.isMediaCasterPlay())
        	mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
        
        super.startPlay();
    }
    
    public void switchPlay()
    {
   		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf(114 + 48, ""));
        if(parent.isMediaCasterPlay())
        	mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);

        super.switchPlay();
    }

    public void close()
    {
   		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf(-5 - 2, ""));
        // The order is the reverse of startPlay: the live stream is closed first and the player is
        // unregistered afterwards.
        super.close();

        if(parent.isMediaCasterPlay())
        	mediaCasterStreams.unregisterPlayer(this, this.mediaCasterDef);
    }

    public int play(OutputStream outputStream, AMFObj obj1, AMFObj obj2, AMFObj obj3, long[] seekTimeFromClient)
    {
		IMediaStream inStream = this.getParent();
    	// The id combines name, packetizer and repeater, so one name under different packetizer or
    	// repeater settings maps to a different stream.
    	String idString = MediaCasterItem.getIdString(inStream.getName(), inStream.getLiveStreamPacketizer(), inStream.getLiveStreamRepeater());
        IMediaStream streamLive = this.getParent().getStreams().getStream(idString);
        // With no stream under that id, 0 is returned and nothing is written to outputStream.
        if(streamLive == null)
            return 0;
        else
            return super.play(streamLive, outputStream, obj1, obj2, obj3, seekTimeFromClient);
    }
    
    public boolean play()
    {
    	IMediaStream inStream = this.getParent();
		String idString = MediaCasterItem.getIdString(inStream.getName(), inStream.getLiveStreamPacketizer(), inStream.getLiveStreamRepeater());
        IMediaStream streamLive = this.getParent().getStreams().getStream(idString);
    	// Same lookup as the overload above; a missing stream gives false without delegating.
    	if(streamLive == null)
    		return false;
    	else
            return super.play(streamLive);
    }


}
