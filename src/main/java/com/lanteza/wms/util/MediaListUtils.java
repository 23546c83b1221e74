/*
 * Both public methods open a reader through the same helper, then read from it and close it. The
 * helper returns the reader even when opening it threw, so callers decide by isOpen. A null reader
 * means the vhost has no list reader for the extension.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;

// Reads a media list (a SMIL file, or any type whose media reader is a list reader) of an
// application instance through the list reader that the vhost's MediaReaders.xml names for its extension.
public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		IMediaListReader reader = openMediaListReader(appInstance, streamName, streamExt, httpSession);
		if (reader != null)
		{
			try
			{
				// A reader that did not open gives null, and close runs in either case.
				if (reader.isOpen())
					mediaList = reader.getMediaList();
			}
			finally
			{
				reader.close();
			}
		}
		return mediaList;
	}

	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		boolean exists = false;
		IMediaListReader reader = openMediaListReader(appInstance, streamName, streamExt, httpSession);
		if (reader != null)
		{
			// Existence means only that the reader opened; the list itself is not read.
			exists = reader.isOpen();
			reader.close();
		}
		return exists;
	}

	private static IMediaListReader openMediaListReader(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		IMediaListReader reader = null;
		try
		{
			reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (reader == null)
				return null;
			String storagePath = appInstance.getStreamStoragePath();
			// The reader needs a stream, so it gets a disconnected one named after the list and
			// tied to the HTTP session.
			MediaStreamDisconnected stream = new MediaStreamDisconnected();
			stream.init(appInstance.getStreams(), 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);
			reader.init(appInstance, stream, streamExt, storagePath, streamName, httpSession);
			reader.open(storagePath, streamName);
		}
		catch (Exception e)
		{
			// Errors are logged, and a reader already created is still returned, so the caller
			// closes it.
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.openMediaListReader[" + appInstance.getContextStr() + "/" + streamExt + ":" + streamName + "]: ", e);
		}
		return reader;
	}
}
