package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * A DASH segment to send: video or audio, init segment or media segment.
 */
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Stays NONE until set; isInitSegment separates init segments from media segments.
	 */
	public int type = PushPublishHTTPMPEGDashAkamai.NONE;
	public boolean isInitSegment = false;
}
