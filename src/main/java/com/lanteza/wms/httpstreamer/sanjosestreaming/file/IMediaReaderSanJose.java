package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

/*
 * A media reader that indexes a file into HDS fragments and fills a fragment's FLV tags.
 */
public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	/**
	 * Appends to chunk the tags that cover chunkIndexItem's time span, read from the file that
	 * indexFileItem describes.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexFileItem, IHTTPStreamerSanJoseIndexItem chunkIndexItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate);
	public void close();
}
