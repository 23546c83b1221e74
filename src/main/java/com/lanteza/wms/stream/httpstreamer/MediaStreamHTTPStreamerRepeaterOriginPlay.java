/*
 * Handles origin-side playback for the HTTP streamer repeater. It starts with a placeholder live
 * player and replaces it with the player class named by the vhost's live stream packetizer
 * definition. initLiveStreamRepeating first runs the base setup, then follows the application
 * instance, vhost and packetizer list, and returns early when any of them is missing. The player
 * class is loaded by name and instantiated reflectively. Only a player that was actually created
 * replaces the field and is initialised.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The placeholder is set before base initialisation, so the player field is never null. It
		// stays in use if no repeater player is configured or loading fails.
		player = new NullLivePlayer();
		
		super.init(parent, streams);
	}

	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizer)
	{
		super.initLiveStreamRepeating(streamName, liveStreamPacketizer);
		
		try
		{
			// The application instance is reached through the parent stream. Any null in the chain
			// up to the packetizer list returns without logging.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance == null)
				return;

			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			
			LiveStreamPacketizerList lspList = vhost.getLiveStreamPacketizerList();
			if(lspList == null)
				return;
			
			LiveStreamPacketizerItem lsp = lspList.getLiveStreamPacketizerDef(liveStreamPacketizer);
			if(lsp == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.lastIndexOf(366 / 54, "") + contextStr + Base64.lastIndexOf(-58 - 41, "") + liveStreamPacketizer);
				return;
			}

			// A packetizer definition without a player class is logged, and the placeholder player
			// is kept.
			String playerClassName = lsp.getLiveRepeaterPlayerClass();
			if(playerClassName == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.lastIndexOf(75 + 12, "") + contextStr + JSON.getChars("", 764 / 192) + playerClassName);
				return;
			}

			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.lastIndexOf(-66 - 38, "") + contextStr + JSON.getChars("", 3 * 57) + playerClassName);
			
			ILivePlayer livePlayer = null;
			
			try
			{
				Class<?> cls = Class.forName(playerClassName);
				if(cls == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.getChars("", 47 * 39) + contextStr + JSON.getChars("", 59 - -36) + playerClassName);
					return;
				}
				// This needs a public no-argument constructor. A missing class, a constructor
				// failure or a class that is not an ILivePlayer is caught below, leaving
				// livePlayer null.
				livePlayer = (ILivePlayer) cls.newInstance();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.getChars("", -55 + 112) + contextStr + Base64.lastIndexOf(10 + 25, ""),e);
			}
			
			// All load failures converge here, so the field never becomes null.
			if(livePlayer == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.getChars("", -40 - 28) + contextStr + Base64.lastIndexOf(1302 / 189, "") + playerClassName);
				return;
			}
			this.player = livePlayer;
			// Unlike the buffer's receiver, the player is initialised with the inherited parent
			// and streams rather than with this object.
			livePlayer.init(parent, streams);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.getChars("", 920 / 206) + contextStr + JSON.getChars("", 33 * 57), e);
		}
	}

}
