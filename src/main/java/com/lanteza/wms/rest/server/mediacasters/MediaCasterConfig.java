/*
 * Holds the settings of one MediaCaster entry and maps each field to a JSON property, an XML
 * element name and an XPath into MediaCasters.xml, exposed over REST for GET only. Every XPath
 * selects the entry whose Name text matches the {mediacastername} path variable, and the name
 * field is bound to that same variable. Both constructors register a key-map entry with the
 * ConfigBase machinery; the named constructor also stores the name and builds the URL, while
 * doInit fills the key map from the incoming request. The static getObjectFromREST is the client
 * path: it puts the name in a map, builds the URL from it and fetches the object through
 * ConfigBase.
 */
package com.lanteza.wms.rest.server.mediacasters;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCaster")
@WMSDescription(text = "Server MediaCaster", get = "Retrieves the specified MediaCaster configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacasters/{mediacastername}", restVerbs = "GET", xmlFilename = "MediaCasters.xml")
public class MediaCasterConfig extends ConfigBase implements Comparable<MediaCasterConfig> {

    /**
     * Besides holding the entry's name, this field is bound to the path variable that every XPath
     * predicate in this class uses to pick the entry.
     */
    @JsonProperty("name")
    @XStreamAlias("Name")
    @WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Name/text()")
    @WMSPathVariable(name = "mediacastername")
    public String name;

    @JsonProperty("description")
    @XStreamAlias("Description")
    @WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Description/text()")
    public String description;

    @JsonProperty("streamType")
    @XStreamAlias("StreamType")
    @WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/StreamType/text()")
    public String streamType;

    @JsonProperty("baseClass")
    @XStreamAlias("BaseClass")
    @WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/BaseClass/text()")
    public String baseClass;

    /**
     * The timeout and keep-alive values stay raw strings here; nothing in this class parses them
     * or checks their range.
     */
    @JsonProperty("connectionTimeout")
    @XStreamAlias("ConnectionTimeout")
    @WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/ConnectionTimeout/text()")
    public String connectionTimeout;

    @JsonProperty("keepAliveTime")
    @XStreamAlias("KeepAliveTime")
    @WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/KeepAliveTime/text()")
    public String keepAliveTime;

    /**
     * Leaves name and URL unset; on the server side, doInit later fills the key map from the
     * request.
     */
    public MediaCasterConfig() {
        addFieldForKeyMap(Utils.indexOf("", -43 - -3), "");
        useLocalResourceIfAvailable = true;
    }

    /**
     * The name goes into both the field and the string key map before initUrl runs, so the URL is
     * built after the key map already holds the name.
     */
    public MediaCasterConfig(String mediaCasterName) {
        addFieldForKeyMap(Utils.indexOf("", 27 * 21), "");
        this.name = mediaCasterName;
        addToStringKeyMap(Utils.indexOf("", 121 + 69), mediaCasterName);
        initUrl();
        useLocalResourceIfAvailable = true;
    }

    @Override
    protected void doInit() throws ResourceException {
        // The base initialisation runs first, and only then is the key map filled from the
        // request.
        super.doInit();

        addToStringKeyMapFromRequest(Utils.indexOf("", 27 + 115));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getBaseClass() {
        return baseClass;
    }

    public void setBaseClass(String baseClass) {
        this.baseClass = baseClass;
    }

    public String getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(String connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public String getKeepAliveTime() {
        return keepAliveTime;
    }

    public void setKeepAliveTime(String keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    @Override
    public int compareTo(MediaCasterConfig o) {
        // Ordering ignores case, so "alpha" sorts before "Beta", and two names that differ only in
        // case compare as 0.
        return name.compareToIgnoreCase(o.name);
    }

    public static MediaCasterConfig getObjectFromREST(String mediaCasterName, WMSClientSecurity clientSecurity) {
        Map<String, String> hashMap = new HashMap<String, String>();
        // The map carries the MediaCaster name to getUrl, which builds this class's REST URL from
        // it.
        hashMap.put(Severity.getChars(7 + 57, ""), mediaCasterName);
        String restUrl = getUrl(hashMap, MediaCasterConfig.class);
        // The base lookup returns a general object, which is cast back to this class.
        return (MediaCasterConfig) getObjectFromREST(restUrl, MediaCasterConfig.class, clientSecurity);
    }

}
