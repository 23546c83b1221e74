package com.lanteza.wms.stream;

/**
 * A stream with no client and no player or receiver: the stream the server hands a media
 * reader when it only reads a file's facts (duration, size, metadata) or builds an index.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
	}

	/**
	 * Empty, because a disconnected stream has no client and no player or receiver.
	 */
	public void publish()
	{
	}

	/**
	 * Empty, like publish.
	 */
	public void trim()
	{
	}
}
