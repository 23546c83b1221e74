/*
 * Reports the live-encoder output for an incoming stream; its annotation allows GET only.
 * loadObject() takes the app and vhost names from request variables, and the user, host and server
 * from query parameters. It looks up that user's publisher password and builds an Output holding
 * one RTMP target, which the Jackson and XStream annotations then serialize. getObjectFromREST()
 * builds the parent URL from the class's REST template and hands the fetch to the inherited
 * overload. Output can also carry a VideoSettings block with preset defaults.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("encoder_profile")
@WMSDescription(text="IncomingStreams LiveEncoder",
				get="Retrieves the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/live",
	restVerbs = "GET",
	xmlFilename = "")
public class LiveEncoderConfig extends EncoderConfig {

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);

	/**
	 * Null until loadObject() succeeds or setOutput() is called.
	 */
	@JsonProperty("output")
	@XStreamAlias("output")
	private Output output;
	/**
	 * Final, and each constructor assigns it from a different helper call; it is written as an XML
	 * attribute rather than a child element.
	 */
	@JsonProperty("source")
	@XStreamAlias("source")
	@XStreamAsAttribute
	private final String source;

	public LiveEncoderConfig() {
		super();
		source = Utils.indexOf("", 4);
	}
	
	public LiveEncoderConfig(String vhostName, String appName, String instanceName, String streamName) {
		super(vhostName, appName, instanceName, streamName);
		source = Utils.indexOf("", 5);
	}

	
	/**
	 * Server, vhost and app names go into the template parameters, plus one key with an empty
	 * value. The suffix is formatted from instance, stream and encoder names in that order. The
	 * cast relies on the inherited fetch returning an instance of the class it is given.
	 */
	public static LiveEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, String streamName, String encoderName, WMSClientSecurity com) {
		Map<String, String> params = new HashMap<>();
		params.put(Utils.indexOf("", 4), serverName);
		params.put(Utils.indexOf("", 1333), vhostName);
		params.put(Utils.indexOf("", -18), appName);
		params.put(Severity.getChars(14, ""), "");
		String parent = getUrl(params, LiveEncoderConfig.class);
		return (LiveEncoderConfig) EncoderConfig.getObjectFromREST(parent + String.format(Utils.indexOf("", 171), instanceName, streamName, encoderName),LiveEncoderConfig.class, com);
	}
	
	/**
	 * Returns the fields reported by the superclass first, then those declared directly on the
	 * runtime class. Because this.getClass() is used, a subclass contributes its own fields rather
	 * than this class's.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		Field[] fields = super.getDeclaredFields();
		List<Field> fieldList = new ArrayList<Field>();
		for(Field field : fields) {
			fieldList.add(field);
		}
		fields = this.getClass().getDeclaredFields();
		for(Field field : fields) {
			fieldList.add(field);
		}
		return fieldList.toArray(new Field[0]);
	}
	
	@Override
	public boolean loadObject() {		
		// Overwrites both names from request variables before anything else, so the RTMP URL below
		// is built with the request's app name.
		this.appName = getStringVariable(Utils.indexOf("", -53));
		this.vhostName = getStringVariable(Severity.getChars(17, ""));
		
		try{		
			Map<String, String> params = new HashMap<String, String>();
			// The empty map made on the previous line is discarded here; only the request's query
			// map is used.
			params = getQueryParamMap();
			String userName = params.get(Severity.getChars(4, ""));
			String host = params.get(Severity.getChars(5, ""));
			String server = params.get(Utils.indexOf("", 3));
			// Stays empty when no publisher is registered under userName, so the RTMP block then
			// carries an empty password.
			String password = "";
			
			PublisherConfig publisher = PublishersConfig.getPublisher(userName);
			if(publisher != null)
			{
				password = publisher.getPrivatePassword();
			}

			// Host, server and the request's app name are formatted into the URL in that order.
			String url = String.format(Severity.getChars(957, ""), host,server, appName);
			// A fresh Output is built on every call. Only the RTMP block is filled, so
			// videoSettings and backupUrl stay null.
			output = new Output();
			output.rtmp = new RTMP();
			output.rtmp.streamName = this.streamName;
			output.rtmp.url = url;
			output.rtmp.username = userName;
			output.rtmp.password = password;

		} catch(Exception e) {
            // Any failure is logged with its exception and reported as false instead of
            // propagating.
            logger.warn(Severity.getChars(189, ""), e);
			return false;
		}
		
		return true;
	}

	public LiveEncoderConfig.Output getOutput() {
		return output;
	}

	public void setOutput(LiveEncoderConfig.Output output) {
		this.output = output;
	}

	public String getSource() {

		return Utils.indexOf("", 3);
	}
	
	/**
	 * Wraps the RTMP target and optional video settings.
	 */
	@XStreamAlias("output")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class Output {

		@JsonProperty("rtmp")
		@XStreamAlias("rtmp")
		private RTMP rtmp;

		@JsonProperty("video")
		@XStreamAlias("video")
		private VideoSettings videoSettings;
		public RTMP getRtmp() {
			return rtmp;
		}

		public void setRtmp(RTMP rtmp) {
			this.rtmp = rtmp;
		}

		public VideoSettings getVideoSettings() {
			return videoSettings;
		}

		public void setVideoSettings(VideoSettings videoSettings) {
			this.videoSettings = videoSettings;
		}
	}
	

	/**
	 * Connection details for one RTMP target, serialized under the names url, backup_url, stream,
	 * username and password.
	 */
	@XStreamAlias("rtmp")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class RTMP {

		@JsonProperty("url")
		@XStreamAlias("url")
		private String url;
		@JsonProperty("backup_url")
		@XStreamAlias("backup_url")
		private String backupUrl;
		@JsonProperty("stream")
		@XStreamAlias("stream")
		private String streamName;
		@JsonProperty("username")
		@XStreamAlias("username")
		private String username;
		@JsonProperty("password")
		@XStreamAlias("password")
		private String password;
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getBackupUrl() {
			return backupUrl;
		}
		public void setBackupUrl(String backupUrl) {
			this.backupUrl = backupUrl;
		}
		public String getStreamName() {
			return streamName;
		}
		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
	}

	/**
	 * Starts at 29.97 fps, width 1080 and height 720; bitrate starts at 0 until it is set.
	 */
	@XStreamAlias("video")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class VideoSettings {

		@JsonProperty("framerate")
		@XStreamAlias("framerate")
		private double frameRate = 29.97;

		@JsonProperty("width")
		@XStreamAlias("width")
		private int width = 1080;

		@JsonProperty("height")
		@XStreamAlias("height")
		private int height = 720;

		@JsonProperty("bitrate")
		@XStreamAlias("bitrate")
		private int bitrate;

		public double getFrameRate() {
			return frameRate;
		}

		public void setFrameRate(double frameRate) {
			this.frameRate = frameRate;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getBitrate() {
			return bitrate;
		}

		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}
	}
}
