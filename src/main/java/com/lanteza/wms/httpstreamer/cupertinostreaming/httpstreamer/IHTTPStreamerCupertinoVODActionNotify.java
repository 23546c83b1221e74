/*
 * Callback contract for the life of a Cupertino VOD index. The create, init, open and index hooks
 * each receive the index, the application context, the HTTP session, the stream name, the query
 * string and the scheme. A start hook and an end hook surround each chunk fill, and they also get
 * the index item, the chunk and an audioOnly flag. The destroy hook receives only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String scheme);
	public void onInit(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String scheme);
	public void onOpen(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String scheme);
	public void onIndex(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String scheme);
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex vodIndexer, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onDestroy(IHTTPStreamerCupertinoIndex vodIndexer);
}
