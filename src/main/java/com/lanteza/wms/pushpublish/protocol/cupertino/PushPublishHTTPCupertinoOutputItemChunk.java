/*
 * HLS chunk to send. Its constructor fills the inherited playlistEntry with an HLS entry, so the
 * entry can be cast to set its tags.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		super(renditionIndex);
		this.playlistEntry = new PushPublishHTTPCupertinoPlaylistEntry();
	}
}
