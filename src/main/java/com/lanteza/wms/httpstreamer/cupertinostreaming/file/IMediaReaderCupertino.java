/*
 * Contract for a media reader that first builds an index of a file and later fills chunks from
 * that index, then releases its resources in close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	/**
	 * Builds the entries of the given index, which fillChunk later reads item by item.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex);
	/**
	 * Writes the media for one index item into the chunk, starting at timecode, with the given
	 * header and footer ID3 frames and the encryptor.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long timecode, ID3Frames headerFrames, ID3Frames footerFrames, ICupertinoEncryptor encryptor, boolean keyFrameOnly);
	public void close();
}
