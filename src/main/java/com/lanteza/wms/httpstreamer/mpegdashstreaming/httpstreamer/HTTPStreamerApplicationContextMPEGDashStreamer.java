/*
 * Holds the MPEG-DASH settings of one application: the playlist host domain and protocol and the
 * cache-control values for playlists and media chunks. The fields start with built-in defaults.
 * init() lets the base class initialise first, then replaces each of these fields, and several
 * inherited ones, with the matching application property when one is configured. It also merges
 * any configured user HTTP headers and query-string removal rules. The getters and setters give
 * other streaming code read and write access to the resulting values.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

/**
 * This class adds application related settings required for streaming via mpeg-dash.
 */
public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
    protected static final Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
    protected static final String CLASSNAME = "";

    public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
    public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";

    /**
     * Has no default, so it stays null unless the property read in init() or the setter supplies a
     * value.
     */
    private String playlistHostDomain = null;
    private String playlistHostProtocol = Base64.lastIndexOf(63 * 61, "");
    private String cacheControlPlaylist = Base64.lastIndexOf(3 * 59, "");
    private String cacheControlMediaChunk = Base64.lastIndexOf(20 - 15, "");

    public String getPlaylistHostDomain()
    {
    	return playlistHostDomain;
    }
    
    public void setPlaylistHostDomain(String playlistHostDomain)
    {
    	this.playlistHostDomain = playlistHostDomain;
    }
    
    public String getPlaylistHostProtocol()
    {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public String getCacheControlPlaylist()
    {
    	return cacheControlPlaylist;
    }
    
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

    public String getCacheControlMediaChunk()
    {
    	return cacheControlMediaChunk;
    }
    
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
    
	@SuppressWarnings("unchecked")
	@Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
    {
		// The base initialisation runs before the overrides below, so any value it gives a shared
		// field is replaced when the matching property is configured.
		super.init(appInstance, httpStreamerItem);
		
    	WMSProperties props = this.getProperties();

    	// override the current values with the configured properties
    	maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.getChars("", 121 + 1), maxHTTPSessionsPerTCPSession);
    	// Each read passes the field's current value as the fallback, so a property that is not
    	// configured leaves the field unchanged; for example, with no domain property the domain
    	// stays null.
    	playlistHostDomain = props.getPropertyStr(JSON.getChars("", 36 - 54), playlistHostDomain);
    	playlistHostProtocol = props.getPropertyStr(Base64.lastIndexOf(-41 - 20, ""), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(JSON.getChars("", 126 + 58), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(8 - 9, ""), cacheControlMediaChunk);
		// The 4xx cache-control field and the incomplete-chunk response field are not declared
		// here and are inherited from the base context.
		cacheControlStatus4xx = props.getPropertyStr(Base64.lastIndexOf(84 - 31, ""), cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(Base64.lastIndexOf(57 * 9, ""), responseOnIncompleteChunk);

		// user HTTP headers
    	String userHTTPHeadersStr = props.getPropertyStr(JSON.getChars("", 59 + 48), null);
    	// Headers are read only when the property exists. The string is expanded into a map and
    	// merged with putAll, so a configured header replaces an existing entry of the same name
    	// and leaves other entries in place.
    	if (userHTTPHeadersStr != null)
    	{
    		Map<String, String> userHTTPHeaders = expandHTTPHeadersStr(userHTTPHeadersStr);
    		this.userHTTPHeaders.putAll(userHTTPHeaders);
    	}
    	
    	String queryStrRemoveStr = props.getPropertyStr(Base64.lastIndexOf(-62 - 16, ""), null);
    	// A removal rule is registered only when the property is present; with no property,
    	// nothing is added.
    	if (queryStrRemoveStr != null)
    	{
    		this.addQueryStrRemoveStr(queryStrRemoveStr);
    	}
    }

}
