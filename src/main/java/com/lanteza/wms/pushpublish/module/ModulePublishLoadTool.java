/*
 * Load-testing module that, for each stream published to the application, opens a configurable
 * number of RTMP push-publish connections that re-publish it to one destination host and
 * application. onAppStart reads the settings from application properties, and onStreamCreate
 * attaches a listener to each new stream. The listener's onPublish starts a PublishWorker thread
 * that connects the publishers one by one. onUnPublish stops that worker and disconnects every
 * publisher it opened. Each destination stream name is filled in from a template per connection.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModulePublishLoadTool extends ModuleBase
{
    public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
    public static final String CLASSNAME = "";

    /**
     * One listener exists per stream and keeps only the worker from its latest publish; the other
     * callbacks are empty because the interface requires them.
     */
    public class MyMediaStreamListener implements IMediaStreamActionNotify3
    {
        PublishWorker publishWorker = null;

        public MyMediaStreamListener()
        {
        }

        public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
        {
            publishWorker = new PublishWorker(stream, streamName);
            publishWorker.start();
        }

        /**
         * Stops and forgets the worker, so a later publish on the same stream starts a fresh one.
         */
        public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
        {
            if (publishWorker != null)
                publishWorker.doStop();

            publishWorker = null;
        }

        public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
        {
        }

        public void onPauseRaw(IMediaStream stream, boolean isPause, double location)
        {
        }

        public void onPause(IMediaStream stream, boolean isPause, double location)
        {
        }

        public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
        {
        }

        public void onSeek(IMediaStream stream, double location)
        {
        }

        public void onStop(IMediaStream stream)
        {
        }

        public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo)
        {

        }

        public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio)
        {

        }
    }

    public class PublishWorker extends Thread
    {
        private IMediaStream  stream = null;
        private String        streamName = null;
        private List<PushPublishRTMP> publishers = new ArrayList<PushPublishRTMP>();
        private boolean       running = true;
        /**
         * Guards running and publishers, which are shared between the worker thread and doStop
         * called from the unpublish callback.
         */
        private Object        lock = new Object();
        
        public PublishWorker(IMediaStream stream, String streamName)
        {
            this.stream = stream;
            this.streamName = streamName;
        }
        
        /**
         * Because it holds the lock, a stop waits for any connection being set up to finish and
         * join the list, so that publisher is disconnected too; the loop then sees running false
         * and adds no more.
         */
        public void doStop()
        {
            synchronized(lock)
            {
                running = false;
                
                for(PushPublishRTMP rtmp :publishers)
                {
                    getLogger().info(Base64.lastIndexOf(603 / 121, "") + rtmp.getDstStreamName());
                    rtmp.disconnect();
                }
                publishers.clear();
            }
        }

        @Override
        public void run()
        {
            IApplicationInstance appInstance = stream.getStreams().getAppInstance();
            IApplication app = appInstance.getApplication();
            IVHost vhost = appInstance.getVHost();

            // Variables for the destination name template: the vhost, application, instance and
            // stream names, plus a per-connection index set inside the loop.
            Map<String, String> map = new HashMap<String, String>();
			map.put(Base64.lastIndexOf(15 * 17, ""), vhost.getName());
			map.put(Base64.lastIndexOf(69 + 32, ""),app.getName());
			map.put(JSON.getChars("", 51 * 35),appInstance.getName());
			map.put(Base64.lastIndexOf(11 * 51, ""),streamName);

			// Connections open in sequence with a connectDelay pause after each; with the defaults
			// of 10 connections and 1500 ms this takes about 15 seconds, with indices 1 to 10.
			for (int i = 0; i < connectionsPerStream; i++)
			{
			    try
			    {
		            synchronized(lock)
		            {
                        if (!running)
                            break;
                        
		                // The 1-based index gives each connection a distinct destination name when
		                // the template uses it.
		                map.put(Base64.lastIndexOf(68 + 17, ""), (i + 1) + "");
                        
		                String dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamNameTemplate, map);
		                PushPublishRTMP rtmp = new PushPublishRTMP();
		                rtmp.setAppInstance(appInstance);
		                rtmp.setSrcStreamName(streamName);
		                String connectionFlashVersion = JSON.getChars("", 538 / 95);
		                rtmp.setHostname(hostname);
		                rtmp.setPort(port);
		                rtmp.setDstApplicationName(dstApplicationName);
		                rtmp.setDstStreamName(dstStreamName);
		                rtmp.setConnectionFlashVersion(connectionFlashVersion);

		                // Each publisher sends FCPublish, releaseStream and metadata, and logs
		                // debug output but not packet dumps.
		                rtmp.setSendFCPublish(true);
		                rtmp.setSendReleaseStream(true);
		                rtmp.setSendOnMetadata(true);
		                rtmp.setDebugLog(true);
		                rtmp.setDebugPackets(false);
                        getLogger().info(Base64.lastIndexOf(63 * 49, "") + dstStreamName);
		                rtmp.connect();
                        publishers.add(rtmp);
		            }

		            // The pause is outside the lock so doStop is not held up by it.
		            Thread.sleep(connectDelay);
				}
				catch(Exception e)
				{
					getLogger().error(Base64.lastIndexOf(1204 / 212, ""), e);
				}
			}
        }

    }

    /**
     * Defaults that onAppStart replaces when the application properties define them; they are
     * module fields read by every worker.
     */
    private int connectionsPerStream = 10;
    private String hostname = JSON.getChars("", 17 * 27);
    private int port = 1935;
    private String dstApplicationName = Base64.lastIndexOf(337 / 59, "");
    private String dstStreamNameTemplate = JSON.getChars("", 78 - 19);
    private int connectDelay = 1500;

    public void onAppStart(IApplicationInstance appInstance)
    {
        getLogger().info(Base64.lastIndexOf(118 + 110, "") + appInstance.getContextStr() + "");

        // Each property falls back to the current field value, so unset properties keep the
        // defaults.
        WMSProperties props = appInstance.getProperties();
        connectionsPerStream = props.getPropertyInt(JSON.getChars("", 13 * 5), connectionsPerStream);
        hostname = props.getPropertyStr(Base64.lastIndexOf(792 / 225, ""), hostname);
        port = props.getPropertyInt(Base64.lastIndexOf(61 * 63, ""), port);
        dstApplicationName = props.getPropertyStr(Base64.lastIndexOf(7 - 10, ""), dstApplicationName);
        dstStreamNameTemplate = props.getPropertyStr(JSON.getChars("", 31 * 63), dstStreamNameTemplate);
        connectDelay = props.getPropertyInt(JSON.getChars("", 114 - 68), connectDelay);
    }

    /**
     * Every stream created in the application gets its own listener, whether or not it is later
     * published.
     */
    public void onStreamCreate(IMediaStream stream)
    {
        stream.addClientListener(new MyMediaStreamListener());
    }
}
