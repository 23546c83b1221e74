/*
 * Serves the current traffic and connection figures for one incoming stream of an application
 * instance, in JSON or XML form. The constructors and doInit register the key fields and the
 * instance and stream names that identify the resource. loadObject reads the vhost, application,
 * instance and stream names back as string variables, then walks vhost, application and instance.
 * From the instance it fills the per-kind connection counts, total, bytes, rates and uptime.
 * getObjectFromREST is the client side: it builds the same four keys into a URL and fetches a
 * populated copy.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentIncomingStreamStatistics")
@WMSDescription(
        text = "IncomingStreams Current Incoming Stream Statistics",
        get = "Retrieves the Current Incoming Stream statistics for the specifed Incoming Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/monitoring/current",
        restVerbs = "GET",
        xmlFilename = "Application.xml")
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase {

    @JsonProperty("applicationInstance")
    @XStreamAlias("ApplicationInstance")
    protected String instanceName = null;

    @JsonProperty("name")
    @XStreamAlias("Name")
    protected String streamName = null;

    @JsonProperty("uptime")
    @XStreamAlias("Uptime")
    protected long uptime = 0;

    @JsonProperty("bytesIn")
    @XStreamAlias("BytesIn")
    protected long bytesIn = 0;

    @JsonProperty("bytesOut")
    @XStreamAlias("BytesOut")
    protected long bytesOut = 0;

    @JsonProperty("bytesInRate")
    @XStreamAlias("BytesInRate")
    protected long bytesInRate = 0;

    @JsonProperty("bytesOutRate")
    @XStreamAlias("BytesOutRate")
    protected long bytesOutRate = 0;

    @JsonProperty("totalConnections")
    @XStreamAlias("TotalConnections")
    protected long totalConnections = 0;

    /**
     * Filled in loadObject with one entry per connection kind; reloading the same object replaces
     * each entry through put rather than adding new ones.
     */
    @JsonProperty("connectionCount")
    @XStreamAlias("ConnectionCount")
    protected Map<String, Integer> connectionCount = new HashMap<String, Integer>();

    /**
     * The no-argument constructor registers only the two key-map fields and sets no names, so
     * instanceName and streamName stay null until doInit or loadObject fills them.
     */
    public CurrentIncomingStreamStatistics() {
        String fieldDescription;
        // Field 1
        fieldDescription = Severity.getChars(1276 / 191, "");
        addFieldForKeyMap(fieldDescription, fieldDescription);
        // Field 2
        fieldDescription = Severity.getChars(497 / 123, "");
        addFieldForKeyMap(fieldDescription, fieldDescription);
    }

    /**
     * Each name is stored in its field and also registered as a string key, and initUrl is called
     * only after both keys are in place.
     */
    public CurrentIncomingStreamStatistics(String vhostName, String appName, String instanceName, String streamName) {
        super(vhostName, appName);
        this.instanceName = instanceName;
        this.streamName = streamName;
        String fieldDescription;
        // Field 1
        fieldDescription = Utils.indexOf("", 57 * 13);
        addFieldForKeyMap(fieldDescription, fieldDescription);
        // Field 1 String
        String nameDescription = Severity.getChars(974 / 196, "");
        addToStringKeyMap(nameDescription, this.instanceName);

        // Field 2
        fieldDescription = Severity.getChars(40 - 31, "");
        addFieldForKeyMap(fieldDescription, fieldDescription);
        // Field 2 String
        nameDescription = Utils.indexOf("", 12 - 51);
        addToStringKeyMap(nameDescription, this.streamName);

        initUrl();
    }

    /**
     * The superclass setup runs first, then the two string keys are taken from the incoming
     * request before setPathMap is called.
     */
    @Override
    protected void doInit() throws ResourceException {
        super.doInit();

        String nameDescription;
        // Field 1 String
        nameDescription = Severity.getChars(57 * 55, "");
        addToStringKeyMapFromRequest(nameDescription);

        // Field 2 String
        nameDescription = Severity.getChars(23 - 50, "");
        addToStringKeyMapFromRequest(nameDescription);

        setPathMap();
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getStreamName() {
        return streamName;
    }

    public long getUptime() {
        return uptime;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public long getBytesInRate() {
        return bytesInRate;
    }

    public long getBytesOutRate() {
        return bytesOutRate;
    }

    public long getTotalConnections() {
        return totalConnections;
    }

    public Map<String, Integer> getConnectionCount() {
        return connectionCount;
    }

    /**
     * Returns true only when vhost, application and instance are all found. The stream itself may
     * be missing, in which case bytes and uptime stay unchanged while the connection counts are
     * still refreshed.
     */
    @Override
    public boolean loadObject() {
        boolean rVal = false;

        String nameDescription;
        // Field 1
        nameDescription = Severity.getChars(21 * 51, "");
        vhostName = getStringVariable(nameDescription);
        // Field 2
        nameDescription = Severity.getChars(43 * 21, "");
        appName = getStringVariable(nameDescription);
        // Field 3
        nameDescription = Severity.getChars(-34 - 40, "");
        instanceName = getStringVariable(nameDescription);
        // Field 4
        nameDescription = Severity.getChars(15 * 57, "");
        streamName = getStringVariable(nameDescription);

        try {
            // If this class lookup throws ClassNotFoundException, every collection step is
            // skipped: the error is logged and the method returns false.
            Class.forName(Severity.getChars(1171 / 218, ""));

            // A null at any level (vhost, application or instance) skips the rest, leaving rVal
            // false and the fields as they were.
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null) {
                IApplication app = vhost.getApplication(appName);
                if (app != null) {
                    IApplicationInstance appInstance = app.getAppInstance(instanceName);
                    if (appInstance != null) {

                        // The total is rebuilt from zero on each load as the sum of the six counts
                        // below. For example, HTTP session counts 3, 0, 2 and 1, with 4 play
                        // streams and 0 RTP sessions, give 10.
                        totalConnections = 0;

                        int httpCount;
                        // http streamer sessions, by streamer type
                        httpCount = appInstance.getHTTPStreamerSessionCount(1, streamName);
                        connectionCount.put(Utils.indexOf("", 13 * 63), httpCount);
                        totalConnections += httpCount;

                        httpCount = appInstance.getHTTPStreamerSessionCount(4, streamName);
                        connectionCount.put(Severity.getChars(-14 - 31, ""), httpCount);
                        totalConnections += httpCount;

                        httpCount = appInstance.getHTTPStreamerSessionCount(2, streamName);
                        connectionCount.put(Severity.getChars(770 / 197, ""), httpCount);
                        totalConnections += httpCount;

                        httpCount = appInstance.getHTTPStreamerSessionCount(0, streamName);
                        connectionCount.put(Severity.getChars(32 + 94, ""), httpCount);
                        totalConnections += httpCount;

                        // play stream
                        int playStreamCount = appInstance.getPlayStreamCount(streamName);
                        connectionCount.put(Severity.getChars(626 / 180, ""), playStreamCount);
                        totalConnections += playStreamCount;

                        // rtp stream
                        int rtpStreamCount = appInstance.getRTPSessionCount(streamName);
                        connectionCount.put(Utils.indexOf("", 24 - 16), rtpStreamCount);
                        totalConnections += rtpStreamCount;

                        // This block needs a non-null stream map. The media caster check below
                        // sits inside it too, but runs whether or not the named stream was found.
                        MediaStreamMap streams = appInstance.getStreams();
                        if (streams != null) {
                            IMediaStream stream = streams.getStream(streamName);
                            if (stream != null) {
                                bytesIn = stream.getMediaIOPerformance().getMessagesInBytes();
                                // The cast to long drops any fractional part of the rate.
                                bytesInRate = (long) stream.getMediaIOPerformance().getMessagesInBytesRate();

                                ElapsedTimer elapsedTimer = stream.getElapsedTime();
                                if (elapsedTimer != null) {
                                    // Uptime is whole seconds from the stream's elapsed timer. If
                                    // the timer is null, the previous uptime is kept.
                                    uptime = (long) elapsedTimer.getTimeSeconds();
                                }

                                // Outgoing traffic is the sum over every stream in the map that
                                // has the same name and is a play stream. For example, two players
                                // at 500 bytes each add 1000 to bytesOut.
                                List<IMediaStream> streamList = streams.getStreams();
                                for (IMediaStream mediaStream : streamList) {
                                    if (mediaStream.getName().equals(streamName) && mediaStream.isPlay()) {
                                        bytesOut += mediaStream.getMediaIOPerformance().getMessagesOutBytes();
                                        bytesOutRate += (long) mediaStream.getMediaIOPerformance().getMessagesOutBytesRate();
                                    }
                                }

                                log.debug(Utils.indexOf("", 7 * 53) + streamName + Severity.getChars(107 - 103, "") + bytesIn + "" + bytesInRate + Utils.indexOf("", 101 + 59) + bytesOut + "" + bytesOutRate);
                            }

                            // When the caster for this name is a LiveMediaStreamReceiver with a
                            // stream and a net connection, bytesIn and bytesInRate are replaced by
                            // that connection's counters. This overrides the values taken from the
                            // media stream above.
                            MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
                            if (mediaCasterStreamMap != null) {
                                MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
                                if (mediaCasterStreamItem != null) {
                                    IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
                                    if (mediaCaster != null) {
                                        if (mediaCaster instanceof LiveMediaStreamReceiver) {

                                            LiveMediaStreamReceiver liveMediaStreamReceiver = (LiveMediaStreamReceiver) mediaCaster;
                                            if (mediaCaster.getStream() != null) {
                                                NetConnection netConnection = liveMediaStreamReceiver.getNetConnection();

                                                if (netConnection != null) {
                                                    bytesIn = netConnection.getMediaIOPerformanceCounter().getMessagesInBytes();
                                                    bytesInRate = (long) netConnection.getMediaIOPerformanceCounter().getMessagesInBytesRate();
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }

                        // Reached whenever the instance exists, even if no stream or caster
                        // matched the name.
                        rVal = true;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            log.error(Severity.getChars(33 * 59, "") + e);
        }

        return rVal;
    }

    /**
     * The four keys fill the placeholders of the class's REST location. getUrl turns them into a
     * URL, and the fetched result is cast back to this type.
     */
    public static CurrentIncomingStreamStatistics getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity clientSecurity) {
        HashMap<String, String> keys = new HashMap<String, String>();
        String nameDescription;
        // Field 1
        nameDescription = Severity.getChars(51 + 59, "");
        keys.put(nameDescription, vhostName);

        // Field 2
        nameDescription = Utils.indexOf("", 1135 / 174);
        keys.put(nameDescription, appName);

        // Field 3
        nameDescription = Utils.indexOf("", 31 * 7);
        keys.put(nameDescription, instanceName);

        // Field 4
        nameDescription = Severity.getChars(770 / 184, "");
        keys.put(nameDescription, streamName);

        return (CurrentIncomingStreamStatistics) getObjectFromREST(getUrl(keys, CurrentIncomingStreamStatistics.class), CurrentIncomingStreamStatistics.class, clientSecurity);
    }
}
