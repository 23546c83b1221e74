/*
 * Describes one outgoing stream of an application instance as a REST resource that supports GET
 * and PUT, identified by vhost, application, instance and stream names. The constructors register
 * key fields and string keys, and doInit takes one string key from the request. loadObject reads
 * the four names back, logs them, and sets fixed default values for someProp and someProp2. It
 * then scans the instance's streams for entries with the matching name that have an HTTP streamer
 * session, copying the client IP and the unique stream id into those two fields. Instances sort by
 * stream name, ignoring case.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("OutgoingStream")
@WMSDescription(
        text = "Application Instance Outgoing Stream",
        get = "Retrieves the Outgoing Stream information for the specifed Outgoing Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/outgoingstreams/{streamName}",
        restVerbs = "GET,PUT",
        xmlFilename = "Application.xml")

public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig> {

    @XStreamOmitField
    protected String instanceName;

    @JsonProperty("name")
    @XStreamAlias("Name")
    protected String streamName;

    @JsonProperty("someProp")
    @XStreamAlias("SomeProp")
    protected String someProp;

    @JsonProperty("someProp2")
    @XStreamAlias("SomeProp2")
    protected String someProp2;

    public OutgoingStreamConfig() {
        String fieldDescription;
        // Field 1
        fieldDescription = Utils.indexOf("", -10 - 25);
        addFieldForKeyMap(fieldDescription, fieldDescription);
        // Field 2
        fieldDescription = Utils.indexOf("", -40 - -30);
        addFieldForKeyMap(fieldDescription, fieldDescription);
    }

    /**
     * Both names are kept in fields and registered as string keys before initUrl is called.
     */
    public OutgoingStreamConfig(String vhostName, String appName, String instanceName, String streamName) {
        super(vhostName, appName);
        this.instanceName = instanceName;
        this.streamName = streamName;
        String fieldDescription;
        // Field 1
        fieldDescription = Severity.getChars(81 - 69, "");
        addFieldForKeyMap(fieldDescription, fieldDescription);
        // Field 1 String
        String nameDescription = Severity.getChars(17 + 95, "");
        addToStringKeyMap(nameDescription, this.instanceName);

        // Field 2
        fieldDescription = Severity.getChars(7 * 45, "");
        addFieldForKeyMap(fieldDescription, fieldDescription);
        // Field 2 String
        nameDescription = Severity.getChars(92 + 77, "");
        addToStringKeyMap(nameDescription, this.streamName);
        initUrl();
    }

    /**
     * Unlike the constructor, only one string key is taken from the request here before
     * setPathMap.
     */
    @Override
    protected void doInit() throws ResourceException {
        super.doInit();

        String nameDescription;
        nameDescription = Severity.getChars(-48 - 11, "");
        addToStringKeyMapFromRequest(nameDescription);

        setPathMap();
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getStreamName() {
        return streamName;
    }

    /**
     * Always returns true, whether or not the vhost, application, instance or stream was found.
     */
    @Override
    public boolean loadObject() {
        String nameDescription;
        // Field 1
        nameDescription = Utils.indexOf("", 27 - 48);
        vhostName = getStringVariable(nameDescription);
        // Field 2
        nameDescription = Utils.indexOf("", 58 - 33);
        appName = getStringVariable(nameDescription);
        // Field 3
        nameDescription = Utils.indexOf("", -58 - 48);
        instanceName = getStringVariable(nameDescription);
        // Field 4
        nameDescription = Utils.indexOf("", 10 - 34);
        streamName = getStringVariable(nameDescription);

        log.info(Severity.getChars(-2 - 47, "") + vhostName + Severity.getChars(68 + 123, "") + appName + Severity.getChars(425 / 103, "") + instanceName + Severity.getChars(58 - 53, "") + streamName);

        // Defaults are set before the search, so they are what gets reported when no matching
        // stream with an HTTP streamer session exists.
        someProp = Severity.getChars(11 + 101, "");
        someProp2 = Utils.indexOf("", 15 + 68);

        try {
            Class.forName(Severity.getChars(512 / 118, ""));

            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null) {
                IApplication app = vhost.getApplication(appName);
                if (app != null) {
                    IApplicationInstance appInstance = app.getAppInstance(instanceName);
                    if (appInstance != null) {
                        MediaStreamMap streams = appInstance.getStreams();
                        if (streams != null) {
                            List<IMediaStream> streamList = streams.getStreams();
                            // Every stream with the exact, case-sensitive name is checked, and a
                            // later match overwrites values set by an earlier one.
                            for (IMediaStream stream : streamList) {
                                if (stream.getName().equals(streamName)) {

                                    // Only streams with an HTTP streamer session are used. If such
                                    // a stream has no client, someProp keeps its earlier value
                                    // while someProp2 is still updated.
                                    if (stream.getHTTPStreamerSession() != null) {
                                        if (stream.getClient() != null) {
                                            someProp = stream.getClient().getIp();
                                        }
                                        someProp2 = stream.getUniqueStreamIdStr();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        }

        return true;
    }

    /**
     * Adds no checks of its own; it returns the superclass result unchanged.
     */
    @Override
    public boolean hasWarnings() {

        return super.hasWarnings();
    }

    /**
     * Validation is left entirely to the superclass.
     */
    @Override
    public boolean isValid(ConstraintValidatorContext context) {

        return super.isValid(context);
    }

    @Override
    public int compareTo(OutgoingStreamConfig o) {
        // Stream names are compared ignoring case, so "abc" against "ABD" gives a negative result
        // because 'c' comes before 'd'.
        return this.streamName.compareToIgnoreCase(o.streamName);
    }

}
