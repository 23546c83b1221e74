/*
 * HLS DVR playlist settings: forcing a live or non-live playlist, caching, placing the end tag
 * before the chunks, and gzip with a size threshold. The constructor reads them from the DVR
 * properties, and each field keeps its default when a property is absent.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * DVR playlist settings of the HLS streamer, read from the DVR properties.
 */
public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;
	public boolean useGzip = false;
	/**
	 * Size threshold for gzip compression, 1024 unless cupertinoGzipThreshold is set.
	 */
	public int gzipThreshold = 1024;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		// With null or empty properties, every field keeps its declared default. Otherwise each
		// lookup uses the current value as the fallback, so only keys that are present change
		// anything.
		if (props != null && !props.isEmpty())
		{
			forceLivePlaylist = props.getPropertyBoolean("cupertinoForceLivePlaylist", forceLivePlaylist);
			forceNonLivePlaylist = props.getPropertyBoolean("cupertinoForceNonLivePlaylist", forceNonLivePlaylist);
			allowCaching = props.getPropertyBoolean("cupertinoAllowCaching", allowCaching);
			putEndTagBeforeChunks = props.getPropertyBoolean("cupertinoPutEndTagBeforeChunks", putEndTagBeforeChunks);
			useGzip = props.getPropertyBoolean("cupertinoUseGzip", useGzip);
			gzipThreshold = props.getPropertyInt("cupertinoGzipThreshold", gzipThreshold);
		}
	}
}
