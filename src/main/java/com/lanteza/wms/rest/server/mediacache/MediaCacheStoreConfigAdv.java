/*
 * Maps the advanced settings of one MediaCache store, picked by name, between MediaCache.xml and
 * the REST resource at /v2/servers/{serverName}/mediacache/stores/{storeName}/adv. Four numeric
 * settings in the MediaCacheStore section are read from child elements of the matching
 * MediaCacheStore. The store name has no XML binding; it serves only as the key registered by the
 * name constructor or read from the request in doInit. Default values always come from an instance
 * built with one fixed name, whatever store this is.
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
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * JsonMethod.NONE disables Jackson auto-detection, and every field carries XStreamOmitField, so
 * neither serializer writes these fields on its own.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "MediaCacheStoreAdv")
@WMSDescription(get = "Retrieves the specified advanced MediaCache Store configuration", put = "Updates the specified advanced MediaCache Store configuration", post = "Adds the specified advanced MediaCache Store configuration", text = "Server MediaCache Store, advanced settings")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/stores/{storeName}/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheStoreConfigAdv extends ConfigBaseAdv {

	/**
	 * Unlike the source name in the source class, this has no WMSXMLVariable, so it is never read
	 * from the XML.
	 */
	@XStreamOmitField
	protected String storeName;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheStore", name = "level1FolderCount")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level1FolderCount/text()")
	protected int level1FolderCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheStore", name = "level2FolderCount")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level2FolderCount/text()")
	protected int level2FolderCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheStore", name = "fileCount")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/FileCount/text()")
	protected int fileCount;
	
	/**
	 * Declared as long, unlike the other three settings, which are int.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheStore", name = "writeRateFillFrequency")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateFillFrequency/text()")
	protected long writeRateFillFrequency;

	public MediaCacheStoreConfigAdv() {
		super();
	}
	
	/**
	 * Java runs the implicit super() first; both keys are registered before initUrl builds the
	 * URL.
	 */
	public MediaCacheStoreConfigAdv(String storeName) {
		this.storeName = storeName;
		// The same string is used as both the field key and its value.
		String id = Severity.getChars(660 / 116, "");
		addFieldForKeyMap(id, id);
		addToStringKeyMap(Utils.indexOf("", 50 + 56), storeName);
		initUrl();
	}

	/**
	 * The parent's initialisation runs first, then the store name key is read from the request.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", 116 - 59));
	}

	public String getStoreName() {
		return this.storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public long getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(long writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	/**
	 * Runs after the parent's version and replaces its list with a new one holding a single path.
	 */
	protected void subConstructor(boolean updateCDP) {
		super.subConstructor(updateCDP);
		pathsForUndocumentedProperties = new ArrayList<>();
		pathsForUndocumentedProperties.add(Utils.indexOf("", 632 / 95));
	}

	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Unlike the source class, the parent's default is never consulted: every store gets the same
	 * fixed default instance.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv cba = new MediaCacheStoreConfigAdv(Utils.indexOf("", 71 + 125));
		return cba;
	}

	public static MediaCacheStoreConfigAdv getObjectFromREST(String serverName, WMSClientSecurity wmsClientSecurity) {
		return (MediaCacheStoreConfigAdv) getObjectFromREST(getUrl(Utils.indexOf("", 261 / 52), serverName, MediaCacheStoreConfigAdv.class), MediaCacheStoreConfigAdv.class, wmsClientSecurity);
	}

	/**
	 * The attribute is appended directly with no separator; a null or empty attribute leaves the
	 * URL unchanged.
	 */
	public static MediaCacheStoreConfigAdv getObjectFromREST(String serverName, String attribute, WMSClientSecurity wmsClientSecurity) {
		String urlString = getUrl(Utils.indexOf("", 23 * 57), serverName, MediaCacheStoreConfigAdv.class);
		if (attribute != null && !attribute.isEmpty())
			urlString = urlString + "" + attribute;
		return (MediaCacheStoreConfigAdv) getObjectFromREST(urlString, MediaCacheStoreConfigAdv.class, wmsClientSecurity);
	}
}
