/*
 * Buffers a live stream for an HTTP streamer repeater. It starts with a placeholder receiver, and
 * when repeating is set up it swaps in the receiver class named by the vhost's live stream
 * packetizer definition. initLiveStreamRepeating walks from the application instance to the vhost
 * and then to the packetizer list. A missing link at any step returns early and leaves the
 * placeholder in place. The receiver class is loaded by name and instantiated reflectively, and
 * only a receiver that was actually created replaces the field and is initialised with this
 * stream.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public void init(MediaStreamMap parent, int channel, WMSProperties properties)
	{
		// The placeholder is stored before base initialisation, so the field is never null. It
		// remains the receiver when no repeater receiver ends up configured.
		liveReceiver = new NullLiveReceiver();
		
		super.init(parent, channel, properties);
	}

    public void initLiveStreamRepeating(String streamName, String liveStreamPacketizer)
	{
		// The base class's repeating setup always runs first; everything below only decides which
		// receiver replaces the placeholder.
		super.initLiveStreamRepeating(streamName, liveStreamPacketizer);
		
		try
		{
			// A null application instance, vhost or packetizer list returns silently, without
			// logging, and keeps the placeholder receiver.
			IApplicationInstance appInstance = getStreams().getAppInstance();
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
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.getChars("", 53 - 13) + getContextStr() + JSON.getChars("", 3 * 35) + liveStreamPacketizer);
				return;
			}

			// A packetizer definition with no receiver class is logged and leaves the placeholder
			// receiver unchanged.
			String receiverClassName = lsp.getLiveRepeaterReceiverClass();
			if(receiverClassName == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.lastIndexOf(6 - 1, "") + getContextStr() + Base64.lastIndexOf(10 + 123, "") + receiverClassName);
				return;
			}

			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(JSON.getChars("", 815 / 144) + getContextStr() + JSON.getChars("", 2 - 59) + receiverClassName);
			
			ILiveReceiver liveReceiver = null;
			
			try
			{
				Class<?> cls = Class.forName(receiverClassName);
				if(cls == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.getChars("", -53 - -14) + getContextStr() + Base64.lastIndexOf(11 * 45, "") + receiverClassName);
					return;
				}
				// This needs a public no-argument constructor. A missing class, a failed
				// construction or a class that does not implement ILiveReceiver throws, is caught
				// below, and leaves the local variable null.
				liveReceiver = (ILiveReceiver) cls.newInstance();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.getChars("", -32 - -59) + getContextStr() + Base64.lastIndexOf(61 * 59, ""),e);
			}
			
			// Every failed load or construction ends here, so this.liveReceiver is never
			// overwritten with null.
			if(liveReceiver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.getChars("", 411 / 125) + getContextStr() + JSON.getChars("", 59 * 7) + receiverClassName);
				return;
			}
			
			// The local variable shadows the field, so "this." is required to store it. The
			// receiver is installed before its init call and is given this buffer as its owner.
			this.liveReceiver = liveReceiver;
			liveReceiver.init(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.lastIndexOf(66 + 26, "") + getContextStr() + Base64.lastIndexOf(15 * 45, ""), e);
		}
	}
}
