package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

/*
 * A media reader that can index a file into DASH segments and fill a segment's bytes.
 */
public interface IMediaReaderMPEGDash
{
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);
	/**
	 * Fills chunk with the segment chunkItem names, taken from the file described by indexItem.
	 */
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk);
	public void close();
}
