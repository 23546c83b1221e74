/*
 * Holds the two lists of MediaCache.xml, stores and sources. Each list is found through its own
 * WMSXMLList path, and its entries are told apart by their Name element under the key storeName or
 * sourceName. Both lists start empty. There are no setters, and the getters return the live lists.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// All media cache stores and sources of MediaCache.xml
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCache")
@WMSConfig(xmlFilename="MediaCache.xml")
public class MediaCacheConfig extends ConfigBase
{
	/**
	 * Entries are read under /Root/MediaCacheStores and written by XStream as repeated
	 * MediaCacheStore elements.
	 */
	@JsonProperty("mediaCacheStores")
	@XStreamImplicit(itemFieldName="MediaCacheStore")
	@WMSXMLList(xpath="/Root/MediaCacheStores", keyxpath="/MediaCacheStore/Name", keyName="storeName")
	protected List<MediaCacheStoreConfig> mediaCacheStores = new ArrayList<MediaCacheStoreConfig>();

	/**
	 * Entries are read under /Root/MediaCacheSources and keyed by Name in the same way as the
	 * stores.
	 */
	@JsonProperty("mediaCacheSources")
	@XStreamImplicit(itemFieldName="MediaCacheSource")
	@WMSXMLList(xpath="/Root/MediaCacheSources", keyxpath="/MediaCacheSource/Name", keyName="sourceName")
	protected List<MediaCacheSourceConfig> mediaCacheSources = new ArrayList<MediaCacheSourceConfig>();

	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return mediaCacheStores;
	}

	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return mediaCacheSources;
	}
}
