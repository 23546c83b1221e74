/*
 * Produces a short URL for an incoming stream's encoder setup by calling an external HTTP service
 * and copying its JSON reply. loadObject() resets the app and vhost names from request variables.
 * buildQueryString() then assembles URL-encoded parameters from query values, the app and stream
 * names and, when a user is given, that publisher's password. indentXml() performs the HTTP GET
 * and returns the body as text, and Jackson parses it into ShortUrlResponse. The status text and
 * code are copied from every parsed reply, while the URL is copied only on a 2xx status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ShortUrlEncoder")
@WMSDescription(text="IncomingStreams Short Url LiveEncoder",
				get="Retrieves the Short URL for the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/shorturl",
restVerbs = "GET", xmlFilename = "Application.xml")
public class ShortUrlEncoderConfig extends EncoderConfig {
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);

	private final String requestPrefix;
	private final String requestSuffix;
	/**
	 * Set only from a 2xx reply, so it keeps its earlier value, null on a new object, after a
	 * failed call.
	 */
	@JsonProperty("url")
	@XStreamAlias("URL")
	private String url;
	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
	private String statusText;
	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	private Integer statusCode;
	
	public ShortUrlEncoderConfig() {
		super();
		requestPrefix = Utils.indexOf("", 38);
		requestSuffix = Utils.indexOf("", 1595);
	}
	
	public ShortUrlEncoderConfig(String vhostName, String appName,
			String instanceName, String streamName) {
		super(vhostName, appName, instanceName, streamName);
		requestPrefix = Utils.indexOf("", 189);
		requestSuffix = Severity.getChars(765, "");
	}

	@Override
	public boolean loadObject() {
		this.appName = getStringVariable(Severity.getChars(3, ""));
		this.vhostName = getStringVariable(Severity.getChars(227, ""));
		
		try{
			// Network fetch, then JSON parse; fields the reply has that ShortUrlResponse lacks are
			// ignored because of its annotation.
			String requestString = this.indentXml(this.buildQueryString());
			ShortUrlResponse response = new ObjectMapper().readValue(requestString, ShortUrlResponse.class);
			// Example: status 201 gives 201 ≥ 200 and 201 < 300, so the URL is copied, while 404
			// skips it. A reply with no status_code parses as 0, which also skips it.
			if(response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
					// A 2xx reply with no data object throws here, so loadObject() returns false
					// and leaves statusText and statusCode unchanged.
					this.url = response.getData().getUrl();
			}
			// Copied whatever the status is, so callers can see why no URL was set.
			this.statusText = response.getStatusText();
			this.statusCode = response.getStatusCode();
		} catch(Exception e) {
            logger.warn(Utils.indexOf("", 2601), e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the whole response with the platform default charset and appends a newline after every
	 * line, including the last. On failure it throws the same exception type again. The new
	 * message is a helper prefix plus the request string with regex matches removed, and the
	 * original exception is not attached as its cause.
	 */
	private final String indentXml(String theRequest) throws MalformedURLException, IOException {
		String str = null;
		try {
			URL yahoo = new URL(theRequest);
			URLConnection yc = yahoo.openConnection();
			yc.connect();
			yc.getContent();
			BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String inputLine;
			while ((inputLine = in.readLine()) != null)
				builder.append(inputLine + "\n");
			in.close();
			str = builder.toString();
		} catch(MalformedURLException mex) {
			// replaceAll takes its first argument as a regular expression, and the matches are
			// stripped before the request text goes into the message.
			String sBuffer = theRequest.replaceAll(Severity.getChars(48, ""), "");
			throw new MalformedURLException(Utils.indexOf("", 217) + sBuffer);
		} catch(IOException ioex) {
			String sBuffer = theRequest.replaceAll(Utils.indexOf("", 285), "");
			throw new IOException(Severity.getChars(4, "") + sBuffer);
		}
		return str;
	}
	
	/**
	 * Parameters are gathered in a HashMap, so the order in which they are appended is not fixed.
	 * Both keys and values are URL-encoded.
	 */
	private final String buildQueryString() throws UnsupportedEncodingException {
		StringBuilder sBuffer = null;
		Map<String,String> encoderConfigParams = new HashMap<String,String>();
		Map<String,String> queryParams = getQueryParamMap();
		sBuffer = new StringBuilder(Severity.getChars(4, ""));
		encoderConfigParams.put(Utils.indexOf("", -105), queryParams.get(Utils.indexOf("", 6)));
		encoderConfigParams.put(Severity.getChars(-45, ""), queryParams.get(Severity.getChars(6, "")));
		encoderConfigParams.put(Utils.indexOf("", 6), appName);
		encoderConfigParams.put(Utils.indexOf("", -86), this.streamName);
		String userName = queryParams.get(Utils.indexOf("", 6));
		// The user entry and publisher password are added only for a non-blank user; a user with
		// no publisher record adds no password entry.
		if(userName != null && !userName.trim().isEmpty()) {
			encoderConfigParams.put(Utils.indexOf("", 6), userName);
			PublisherConfig publisher = PublishersConfig.getPublisher(userName);
			if(publisher != null) {
				encoderConfigParams.put(Utils.indexOf("", 3), publisher.getPrivatePassword());
			}
		}
		for(String key : encoderConfigParams.keySet()) {
			sBuffer.append(URLEncoder.encode(key, Utils.indexOf("", -4))).append("");
			// URLEncoder.encode throws a NullPointerException on a null value. A missing query
			// parameter therefore makes loadObject() return false.
			sBuffer.append(URLEncoder.encode(encoderConfigParams.get(key), Utils.indexOf("", 75))).append("");
		}
		// The final character of the built string is dropped. The remainder is URL-encoded again
		// as a whole and formatted into the request template, so it travels as a single encoded
		// value.
		return String.format(Severity.getChars(3, ""), Utils.indexOf("", 3), URLEncoder.encode(sBuffer.substring(0,sBuffer.length()-1), Severity.getChars(80, "")));
	}
	
	/**
	 * Unlike the live variant, the stream, encoder and instance names are URL-encoded before they
	 * are formatted into the path, in that order. If a charset is unsupported, the error is logged
	 * and null is returned.
	 */
	public static ShortUrlEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, String streamName, String encoderName, WMSClientSecurity com) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(Severity.getChars(-35, ""), serverName);
		params.put(Utils.indexOf("", 3), vhostName);
		params.put(Severity.getChars(93, ""), appName);
		params.put(Severity.getChars(1175, ""), "");
		String parent = getUrl(params, ShortUrlEncoderConfig.class);
		try {
			// Passing three arguments selects the inherited static fetch, not this method.
			return (ShortUrlEncoderConfig) ShortUrlEncoderConfig.getObjectFromREST(parent + String.format(Utils.indexOf("", 46), URLEncoder.encode(streamName, Utils.indexOf("", 5)), URLEncoder.encode(encoderName, Severity.getChars(-61, "")), URLEncoder.encode(instanceName, Utils.indexOf("", 71))),ShortUrlEncoderConfig.class, com);
		} catch (UnsupportedEncodingException e) {
            logger.warn(Utils.indexOf("", 6), e);
			return null;
		}
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * These overrides read and write the inherited protected fields directly and behave the same
	 * as the base accessors.
	 */
	@Override
	public String getInstanceName() {
		return super.instanceName;
	}

	@Override
	public void setInstanceName(String instanceName) {
		super.instanceName = instanceName;
	}

	@Override
	public String getStreamName() {
		return super.streamName;
	}

	@Override
	public void setStreamName(String streamName) {
		super.streamName = streamName;
	}
	
	/**
	 * Maps the service's JSON reply: status_code, status_txt and a data object; a missing
	 * status_code is left at 0.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class ShortUrlResponse {
		
		@JsonProperty("status_code")
		private int statusCode;
		@JsonProperty("status_txt")
		private String statusText;
		@JsonProperty("data")
		private ShortUrlData data;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public String getStatusText() {
			return statusText;
		}

		public void setStatusText(String statusText) {
			this.statusText = statusText;
		}

		public ShortUrlData getData() {
			return data;
		}

		public void setData(ShortUrlData data) {
			this.data = data;
		}

		
	}
	
	/**
	 * Holds just the url from the reply's data object; any other properties are ignored.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class ShortUrlData {
		
		@JsonProperty("url")
		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
