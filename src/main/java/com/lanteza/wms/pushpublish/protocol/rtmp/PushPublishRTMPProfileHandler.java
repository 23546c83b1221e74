/*
 * Configures an outbound RTMP push-publish connection from a map of string settings, then picks an
 * authentication provider for it. The constructor seeds the instance properties map. load later
 * uses that map to expand variables in five connection strings before passing them to setters.
 * load applies each key through a String overload, which ignores null and converts the text with
 * Boolean.parseBoolean or getNumberFromString before calling the typed setter. Destination URLs
 * are parsed near the end of load and set host, port and application, so they override earlier
 * application keys. init reads the destination names and user name already set to choose the
 * Limelight or Adobe provider.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URL;
import java.util.HashMap;

/**
 * Each String setter below returns early on null, so a profile that omits a key keeps whatever
 * value the field already held.
 */
public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{
	public static final Class<PushPublishRTMPProfileHandler> CLASS = com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPProfileHandler.class;
	public static final String CLASSNAME = "";

	// seed the connection properties used for variable expansion
	public PushPublishRTMPProfileHandler() throws LicensingException {
		// These entries are what SystemUtils.expandEnvironmentVariables sees in load. The third
		// stores connectionSwfURL as it is when the constructor runs, so reassigning that field
		// later does not change the map entry.
		properties.put(JSON.getChars("", -69), "");
		properties.put(Base64.lastIndexOf(5, ""), "");
		properties.put(JSON.getChars("", 1739), connectionSwfURL);
	}

	public void setConnectionTimeout(String connectionTimeout) {
		if(connectionTimeout == null)
			return;
		// getNumberFromString converts the text, and overload resolution then sends the result to
		// the numeric setConnectionTimeout, not back into this String overload.
		this.setConnectionTimeout(getNumberFromString(connectionTimeout));
	}

	public void setSendFCPublish(String sendFCPublish) {
		if(sendFCPublish == null)
			return;
		// Boolean.parseBoolean gives true only for "true" in any letter case. Any other text, such
		// as "yes" or "1", turns the flag off instead of keeping its old value.
		this.setSendFCPublish(Boolean.parseBoolean(sendFCPublish));
	}

	public void setSendReleaseStream(String sendReleaseStream) {
		if(sendReleaseStream == null)
			return;
		this.setSendReleaseStream(Boolean.parseBoolean(sendReleaseStream));
	}

	public void setConnectionInfoQueryString(String queryString) {
		if(queryString == null)
			return;
		super.setConnectionQueryStr(queryString);
	}

	public void connect_Out() {
		// Debug logging is forced on for every attempt started here, whatever
		// pushPublishStreamDebug says.
		setDebugLog(true);
		this.tryToConnect();
	}

	@Override
	public void setConnectionFlashVersion(String flashVerion) {
		if(flashVerion == null)
			return;
		super.setConnectionFlashVersion(flashVerion);
	}


	public void setConnectionInfoSwfURL(String swfURL) {
		if(swfURL == null)
			return;
		super.setConnectionSwfURL(swfURL);
	}

	public void setConnectionInfoPageURL(String pageURL) {
		if(pageURL == null)
			return;
		super.setConnectionPageURL(pageURL);
	}

	@Override
	public void setSecureTokenSharedSecret(String secudretTokenSharedSecret) {
		if(secudretTokenSharedSecret == null)
			return;
		super.setSecureTokenSharedSecret(secudretTokenSharedSecret);
	}

	public void setSendFCAnnounce(String sendFCAnnounce) {
		if(sendFCAnnounce == null)
			return;
		this.setSendFCAnnounce(Boolean.parseBoolean(sendFCAnnounce));
	}

	public void setValidationFrequency(String validationFrequency) {
		if(validationFrequency == null)
			return;
		this.setValidationFrequency(getNumberFromString(validationFrequency));
	}

	public void setConnectLastAttempt(String connectLastAttempt) {
		if(connectLastAttempt == null)
			return;
		this.setConnectLastAttempt(getNumberFromString(connectLastAttempt));
	}

	public void setReconnectWaitTime(String reconnectWaitTime) {
		if(reconnectWaitTime == null)
			return;
		this.setReconnectWaitTime(getNumberFromString(reconnectWaitTime));
	}

	public void setConnectLastSuccess(String connectLastSuccess) {
		if(connectLastSuccess == null)
			return;
		this.setConnectLastSuccess(getNumberFromString(connectLastSuccess));
	}

	public void setSendOriginalTimecodes(String sendOriginalTimecodes){
		if(sendOriginalTimecodes == null)
			return;
		this.setSendOriginalTimecodes(Boolean.parseBoolean(sendOriginalTimecodes));
	}

	public void setSendOnMetadata(String sendOnMetadata) {
		if(sendOnMetadata == null)
			return;
		this.setSendOnMetadata(Boolean.parseBoolean(sendOnMetadata));
	}

	public void setRemoveDefaultAppInstance(String removeDefaultAppInstance) {
		if(removeDefaultAppInstance == null)
			return;
		this.setRemoveDefaultAppInstance(Boolean.parseBoolean(removeDefaultAppInstance));
	}

	public void setOnMetadataToSetDataFrame(String onMetadataToSetDataFrame) {
		if(onMetadataToSetDataFrame == null)
			return;
		this.setOnMetadataToSetDataFrame(Boolean.parseBoolean(onMetadataToSetDataFrame));
	}

	public void setSendStreamCloseCommands(String sendStreamCloseCommands) {
		if(sendStreamCloseCommands == null)
			return;
		this.setSendStreamCloseCommands(Boolean.parseBoolean(sendStreamCloseCommands));
	}

	public void setStreamCloseWaitTime(String streamCloseWaitTime) {
		if(streamCloseWaitTime == null)
			return;
		this.setStreamCloseWaitTime(getNumberFromString(streamCloseWaitTime));
	}

	@Override
	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold) {
		if(originalTimecodeThreshold == null)
			return;
		this.setOriginalTimecodeThreshold(getNumberFromString(originalTimecodeThreshold));
	}

	public void setResetOnTimecodeOutOfOrder(String resetOnTimecodeOutOfOrder) {
		if(resetOnTimecodeOutOfOrder == null)
			return;
		this.setResetOnTimecodeOutOfOrder(Boolean.parseBoolean(resetOnTimecodeOutOfOrder));
	}

	public void setTimecodesOutOfOrderThreshold(String timecodesOutOfOrderThreshold) {
		if(timecodesOutOfOrderThreshold == null)
			return;
		this.setTimecodesOutOfOrderThreshold(PushPublishRTMP.getNumberFromString(timecodesOutOfOrderThreshold));
	}

	public void setWaitOnMetadataTimeout(String waitOnMetadataTimeout) {
		if(waitOnMetadataTimeout == null)
			return;
		this.setWaitOnMetadataTimeout(PushPublishRTMP.getNumberFromString(waitOnMetadataTimeout));
	}

	public void setWaitOnMetadataAvailable(String waitOnMetadataAvailable) {
		if(waitOnMetadataAvailable == null)
			return;
		this.setWaitOnMetadataAvailable(Boolean.parseBoolean(waitOnMetadataAvailable));
	}

	public void setWaitOnMetadataVideo(String waitOnMetadataVideo) {
		if(waitOnMetadataVideo == null)
			return;
		this.setWaitOnMetadataVideo(Boolean.parseBoolean(waitOnMetadataVideo));
	}

	public void setWaitOnMetadataAudio(String waitOnMetadataAudio) {
		if(waitOnMetadataAudio == null)
			return;
		this.setWaitOnMetadataAudio(Boolean.parseBoolean(waitOnMetadataAudio));
	}

	public void setWaitOnMetadataVideoDatarate(String waitOnMetadataVideoDatarate) {
		if(waitOnMetadataVideoDatarate == null)
			return;
		// Converted as a boolean flag, not a number, even though the name mentions a datarate.
		this.setWaitOnMetadataVideoDatarate(Boolean.parseBoolean(waitOnMetadataVideoDatarate));
	}

	public void setWaitOnMetadataAudioDatarate(String waitOnMetadataAudioDatarate) {
		if(waitOnMetadataAudioDatarate == null)
			return;
		this.setWaitOnMetadataAudioDatarate(Boolean.parseBoolean(waitOnMetadataAudioDatarate));
	}

	public void setSSL(String sslStr) {
		if(sslStr == null)
			return;
		this.setSSL(Boolean.parseBoolean(sslStr));
	}
	
	

	@Override
	public void load(HashMap<String, String> properties){
		// super.load runs first, so anything the parent set from the same map can be replaced by
		// the keys applied below.
		super.load(properties);
		try
		{
			String connectionFlashVersion = PushPublishUtils.removeMapString(properties,JSON.getChars("", 4));
			if(connectionFlashVersion != null){
				// The parameter named properties hides the field, so expansion uses
				// this.properties, the map seeded in the constructor, not the incoming profile
				// map.
				this.setConnectionFlashVersion(SystemUtils.expandEnvironmentVariables(connectionFlashVersion,this.properties));
			}

			String connectionFlashVerion = PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(5, ""));
			if(connectionFlashVerion != null){
				this.setConnectionFlashVerion(SystemUtils.expandEnvironmentVariables(connectionFlashVerion,this.properties));
			}

			String connectionPageURL = PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(150, ""));
			if(connectionPageURL != null){
				this.setConnectionInfoPageURL(SystemUtils.expandEnvironmentVariables(connectionPageURL,this.properties));
			}

			String connectionQueryStr = PushPublishUtils.removeMapString(properties,JSON.getChars("", 6));
			if(connectionQueryStr != null){
				this.setConnectionInfoQueryString(SystemUtils.expandEnvironmentVariables(connectionQueryStr,this.properties));
			}

			String connectionSwfURL = PushPublishUtils.removeMapString(properties,JSON.getChars("", 1155));
			if(connectionSwfURL != null){
				this.setConnectionInfoSwfURL(SystemUtils.expandEnvironmentVariables(connectionSwfURL,this.properties));
			}

			// The application name can be written three times: by this key, by the next line
			// (which writes the same dstApplicationName field) and by the URL path in parseUrl.
			// The last non-null value wins.
			this.setApplication(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(4, "")));
			this.setDstApplicationName(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(5, "")));
			this.setlocalBindAddress(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(30, "")));
			this.setConnectionTimeout(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(5, "")));
			this.setConnectLastAttempt(PushPublishUtils.removeMapString(properties,JSON.getChars("", 3481)));
			this.setConnectLastSuccess(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(225, "")));
			this.setHowToPublish(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(74, "")));
			this.setOnMetadataToSetDataFrame(PushPublishUtils.removeMapString(properties,JSON.getChars("", 5)));
			this.setReconnectWaitTime(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(6, "")));
			this.setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(-12, "")));
			// Two keys feed the same flag. Because null is ignored, the second key decides
			// whenever it is present, and the first applies only when the second is absent.
			this.setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(properties,JSON.getChars("", 126)));
			this.setResetOnTimecodeOutOfOrder(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(-29, "")));
			this.setSecureTokenSharedSecret(PushPublishUtils.removeMapString(properties,JSON.getChars("", 1891)));
			this.setSendFCAnnounce(PushPublishUtils.removeMapString(properties,JSON.getChars("", 33)));
			this.setSendFCPublish(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(41, "")));
			this.setSendOnMetadata(PushPublishUtils.removeMapString(properties,JSON.getChars("", 21)));
			this.setSendReleaseStream(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(6, "")));
			this.setSendStreamCloseCommands(PushPublishUtils.removeMapString(properties,JSON.getChars("", 22)));
			this.setStreamCloseWaitTime(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(2, "")));
			this.setTimecodesOutOfOrderThreshold(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(3, "")));
			this.setValidationFrequency(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(4, "")));
			this.setWaitOnMetadataAudio(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(6, "")));
			this.setWaitOnMetadataAudioDatarate(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(42, "")));
			this.setWaitOnMetadataAvailable(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(106, "")));
			this.setWaitOnMetadataTimeout(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(1175, "")));
			this.setWaitOnMetadataVideo(PushPublishUtils.removeMapString(properties,JSON.getChars("", 3)));
			this.setWaitOnMetadataVideoDatarate(PushPublishUtils.removeMapString(properties,JSON.getChars("", -6)));
			this.setSSL(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(209, "")));
			this.setDebugPackets(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(189, "")));

			this.setDstAppInstanceName(PushPublishUtils.removeMapString(properties, Base64.lastIndexOf(16, "")));
			
			// Both URL keys are taken out of the incoming map with HashMap.remove. When both are
			// present, the second URL's host and path replace the first's, while a second URL
			// without a port keeps the first one's port.
			parseUrl(properties.remove(JSON.getChars("", 4)));
			parseUrl(properties.remove(JSON.getChars("", 109)));

			// Applied after the URLs. The override of setDstStreamName ignores an empty value, so
			// a blank entry keeps the earlier name.
			this.setDstStreamName(PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(121, "")));
		}
		catch(Exception e){
			// One exception ends the sequence. Keys after the failing one are not applied, but
			// those before it keep their new values.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(1665, ""),e);
		}
	}
	
	
	/**
	 * Fills host, port and application from a destination URL. Null or empty input changes
	 * nothing.
	 */
	private final void parseUrl(String destinationUrl){
		if(destinationUrl == null || destinationUrl.length() < 1)
			return;

		// split off the scheme in front of the separator
		int start = destinationUrl.indexOf(JSON.getChars("", 139));
		// start > 0 requires the separator to exist and to have a non-empty scheme before it.
		// Input without the separator, or starting with it, goes to the URL parser unchanged.
		if(start > 0){
			String protocol = destinationUrl.substring(0,start);
			start += 3;

			// rewrite the URL when the scheme matches
			if(protocol.equalsIgnoreCase(JSON.getChars("", 81))){
				// replaceFirst treats its first argument as a regular expression and rewrites only
				// the first match.
				destinationUrl = destinationUrl.replaceFirst(Base64.lastIndexOf(-10, ""),"");
			}
		}

		try
		{
			// java.net.URL throws MalformedURLException for a scheme it has no handler for. That
			// failure is logged below before any of the three fields is set.
			URL parsedUrl = new URL(destinationUrl);

			this.setHost(parsedUrl.getHost());
			// getPort returns -1 when the URL has no explicit port. The current port is then kept
			// rather than reset.
			if(parsedUrl.getPort() != -1)
				this.setPort(parsedUrl.getPort());
			// getPath keeps its leading slash, and the value is passed through setApplication
			// before it is stored.
			this.setApplication(parsedUrl.getPath());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(47, ""),e);
		}
	}

	@Override
	public boolean isDebugPackets(){
		return debugPackets;
	}

	@Override
	public void setDebugPackets(boolean debugPackets){
		this.debugPackets = debugPackets;
	}

	public void setDebugPackets(String debugPackets) {
		if(debugPackets == null)
			return;
		// Writes the field directly instead of going through the boolean overload. Null keeps the
		// current value.
		this.debugPackets = Boolean.parseBoolean(debugPackets);
	}
	
	@Override
	public boolean isDebugLog(){
		return rtmpDebugLog;
	}

	@Override
	public String getDstApplicationName(){
		return dstApplicationName;
	}

	/**
	 * Ignores null. Otherwise it stores the adjusted text in dstApplicationName, the same field
	 * setDstApplicationName writes directly, so whichever runs last wins.
	 */
	public void setApplication(String application) {
		if(application == null)
			return;
		
		if(application.startsWith(""))
			application = application.substring(1);

		if(application.endsWith(""))
			application = application.substring(0, application.length()-1);

		this.dstApplicationName = application;
	}

	@Override
	public void setDstApplicationName(String dstApplicationName){
		if(dstApplicationName == null)
			return;
		this.dstApplicationName = dstApplicationName;
	}
	
	@Override
	public String getDstAppInstanceName() { return dstAppInstanceName; }
	
	protected String streamId;
	String sourceUrl;
	String backupUrl;

	/**
	 * Null keeps any previous bind address. The text is stored without validation.
	 */
	public void setlocalBindAddress(String bindAddress) {
		if(bindAddress == null)
			return;
		this.bindAddress = bindAddress;
	}
	
	public String getLocalBindAddress() { return bindAddress; }

	@Override
	public void init(IApplicationInstance appInstance, String uniqueId, IMediaStream mediaStream, HashMap<String, String> fmsProperties, HashMap<String, String> params, boolean useReconnect){

		super.init(appInstance, uniqueId, mediaStream, fmsProperties, params, useReconnect);

		if(pushPublishStreamDebug)
			setDebugLog(true);
		
		// A case-insensitive match on the implementation name picks the Limelight branch, which
		// always installs an auth provider. The other branch installs the Adobe provider only when
		// a non-empty user name exists, so a push without a user name gets no provider.
		if(mImplementation != null && mImplementation.compareToIgnoreCase(Base64.lastIndexOf(67, "")) == 0)
		{
			// Both branches fall back to the source stream name when no destination name was set,
			// before any provider is attached.
			if(dstStreamName == null)
				dstStreamName = srcStreamName;
			// A non-empty destination application name wins; otherwise the user name becomes the
			// application. In both cases the value passes through setApplication once more.
			if(!StringUtils.isEmpty(dstApplicationName)){
				this.setApplication(dstApplicationName);
			}
			else{
				this.setApplication(userName);
			}

			// The provider is initialised with this publisher, then given the credentials, then
			// registered.
			PushPublishRTMPAuthProviderLimelight authProvider = new PushPublishRTMPAuthProviderLimelight();
			authProvider.init(this);
			authProvider.setUserName(this.userName);
			authProvider.setPassword(this.password);
			this.setRTMPAuthProvider(authProvider);

		}
		else
		{
			if(dstStreamName == null)
				dstStreamName = srcStreamName;
			if(userName != null && userName.length()>0)
			{
				PushPublishRTMPAuthProviderAdobe authProvider = new PushPublishRTMPAuthProviderAdobe();
				authProvider.init(this);
				authProvider.setUserName(this.userName);
				authProvider.setPassword(this.password);
				this.setRTMPAuthProvider(authProvider);
			}			
		}
	}
	
	@Override
	public void setDstStreamName(String dstStreamName) {
		// Unlike most setters here, an empty string is ignored as well as null, so a blank profile
		// value cannot clear the destination stream name.
		if(dstStreamName == null || dstStreamName.length()<1)
			return;		
		super.setDstStreamName(dstStreamName);
	}
	
	@Override
	public void setDstAppInstanceName(String dstAppInstanceName) {
		// Same rule as above: null or empty leaves the current instance name in place.
		if(dstAppInstanceName == null || dstAppInstanceName.length()<1)
			return;
		super.setDstAppInstanceName(dstAppInstanceName);
	}

}
