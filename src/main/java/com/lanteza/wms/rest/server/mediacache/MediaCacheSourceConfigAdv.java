/*
 * Maps the advanced settings of one MediaCache source, picked by name, between MediaCache.xml and
 * the REST resource at /v2/servers/{serverName}/mediacache/sources/{sourceName}/adv. Fields bound
 * by WMSXMLVariable read a child element's text under the matching MediaCacheSource, and fields
 * bound by WMSXMLProperty hold a named property under that element. WMSXMLAdvSetting puts each
 * setting in a section, such as the general, file and HTTP source sections. The name constructor
 * registers the source name as a string key before building the URL, while doInit takes that key
 * from the incoming request instead. Default values come from a fresh instance built with another
 * name, chosen by this source's name and type.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * JsonMethod.NONE turns off Jackson auto-detection, and every field below carries
 * XStreamOmitField, so neither serializer writes these fields on its own.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "MediaCacheSourceAdv")
@WMSDescription(get = "Retrieves the specified advanced MediaCache Source configuration", put = "Updates the specified advanced MediaCache Source configuration", post = "Adds the specified advanced MediaCache Source configuration", text = "Server MediaCache Source, advanced settings")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources/{sourceName}/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheSourceConfigAdv extends ConfigBaseAdv {

	/**
	 * Holds the source name, which is both the lookup key for the URL and the value read back from
	 * the Name element.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String sourceName;
	/**
	 * Read from the Type element and used only to choose which default instance
	 * getDefaultConfigBaseAdv builds.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;
	/**
	 * Kept as a String rather than a number, so the element text is stored as it is read.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "defaultBlockSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	protected String defaultBlockSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "readAhead")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	protected boolean readAhead;
	/**
	 * As an int field, it stays 0 until a value is loaded or set.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "readAheadThreshold")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	protected int readAheadThreshold;

	/**
	 * Belongs to the file source section and is stored as a named property of the MediaCacheSource
	 * element rather than as a child element.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "FileSource", name = "fileReadRetries")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "fileReadRetries")
	protected int fileReadRetries;

	/**
	 * This and the following HTTP settings share one property root, so they all live as properties
	 * of the same MediaCacheSource element.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadTimeout")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadTimeout")
	protected int httpReadTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "maxPoolSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "maxPoolSize")
	protected int maxPoolSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpConnectionTimeout")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpConnectionTimeout")
	protected int httpConnectionTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadRetries")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadRetries")
	protected int httpReadRetries;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpSendBufferSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpSendBufferSize")
	protected int httpSendBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReceiveBufferSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReceiveBufferSize")
	protected int httpReceiveBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "closeConnectOnBadContentLength")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "closeConnectOnBadContentLength")
	protected boolean closeConnectOnBadContentLength;
	/**
	 * Unlike the numeric HTTP settings, this stays null, not 0, until a value is loaded.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyHost")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyHost")
	protected String proxyHost;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyPort")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyPort")
	protected int proxyPort;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "requestFullURL")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "requestFullURL")
	protected boolean requestFullURL;

	/**
	 * Leaves sourceName unset; an instance created for a request gets its key in doInit instead.
	 */
	public MediaCacheSourceConfigAdv() {
		super();
	}
	
	/**
	 * Java runs the implicit super() first; the keys are then registered so that initUrl, called
	 * last, sees them.
	 */
	public MediaCacheSourceConfigAdv(String sourceName) {
		this.sourceName = sourceName;
		// The same string serves as both the field key and its value.
		String id = Utils.indexOf("", 63 * 53);
		addFieldForKeyMap(id, id);
		addToStringKeyMap(Severity.getChars(13 * 55, ""), sourceName);
		initUrl();
	}

	/**
	 * The parent's initialisation runs first, then the string key is read from the request.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(55 * 13, ""));
	}

	public String getSourceName() {
		return this.sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * Runs after the parent's version, so any list the parent built is replaced by a new one
	 * holding a single path.
	 */
	protected void subConstructor(boolean updateCDP) {
		super.subConstructor(updateCDP);
		pathsForUndocumentedProperties = new ArrayList<>();
		pathsForUndocumentedProperties.add(Severity.getChars(3 - -1, ""));
	}

	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Starts from the parent's default and replaces it with at most one instance: the source name
	 * is tested first, and the type is tested only when the name does not match. The first
	 * matching branch wins; if none match, the parent's default is returned unchanged.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv cba = super.getDefaultConfigBaseAdv();
		if (sourceName.equals(Utils.indexOf("", 19 + 30)))
			cba = new MediaCacheSourceConfigAdv(Utils.indexOf("", 883 / 224));
		else if (type.equals(Utils.indexOf("", 393 / 114)))
			cba = new MediaCacheSourceConfigAdv(Severity.getChars(69 + 37, ""));
		else if (type.equals(Severity.getChars(39 + 23, "")))
			cba = new MediaCacheSourceConfigAdv(Severity.getChars(58 - 13, ""));
		else if (type.equals(Utils.indexOf("", 886 / 140)))
			cba = new MediaCacheSourceConfigAdv(Severity.getChars(69 + 51, ""));
		return cba;
	}

	/**
	 * One source name falls back to the parent's filename; every other name gets a separate
	 * filename.
	 */
	protected String getDefalutXMLFilename() {
		if (sourceName.equals(Severity.getChars(893 / 133, "")))
			return super.getDefalutXMLFilename();
		return Utils.indexOf("", 560 / 172);
	}

	/**
	 * Builds the URL for this class and server, fetches it with the given security, and casts the
	 * result.
	 */
	public static MediaCacheSourceConfigAdv getObjectFromREST(String serverName, WMSClientSecurity wmsClientSecurity) {
		return (MediaCacheSourceConfigAdv) getObjectFromREST(getUrl(Severity.getChars(491 / 101, ""), serverName, MediaCacheSourceConfigAdv.class), MediaCacheSourceConfigAdv.class, wmsClientSecurity);
	}

	/**
	 * The attribute is appended straight onto the URL with no separator; a null or empty attribute
	 * leaves the URL as built.
	 */
	public static MediaCacheSourceConfigAdv getObjectFromREST(String serverName, String attribute, WMSClientSecurity wmsClientSecurity) {
		String urlString = getUrl(Severity.getChars(15 * 63, ""), serverName, MediaCacheSourceConfigAdv.class);
		if (attribute != null && !attribute.isEmpty())
			urlString = urlString + "" + attribute;
		return (MediaCacheSourceConfigAdv) getObjectFromREST(urlString, MediaCacheSourceConfigAdv.class, wmsClientSecurity);
	}
}
