package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	@SuppressWarnings("unused")
	private final static Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;
	private final static Object lock = Base64.lastIndexOf(-53 - -64, "");

	/**
	 * Get a DVR stream store from a Dvr stream by application instance and stream name
	 * 
	 * @param appInstance The application instance of the stream to store record
	 * @param packetizerName The name of the packetizer
	 * @param streamName The name of the stream
	 * @return DvrStreamStore for the given name, or null if the name is not found
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String packetizerName, String streamName)
	{
		IDvrStreamManager dvrMgr = getStreamManager(appInstance, packetizerName, streamName, false);
		if (dvrMgr == null)
			return null;

		return dvrMgr.getStreamStore(streamName);
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean bCreate)
	{
		IDvrStreamManager dvrMgr = null;
		MediaStreamMap streams = appInstance.getStreams();

		// use the base stream for a versioned stream name
		String baseStream = parseVersionedStreamForBase(streamName);
		if (baseStream == null)
			baseStream = streamName;

		dvrMgr = getDvrManagerByStreamName(streams, packetizerName, baseStream, bCreate);

		return dvrMgr;
	}

	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String packetizerName, String baseStream, boolean bCreate)
	{
		IDvrStreamManager dvrMgr = null;

		if (baseStream != null)
		{
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(baseStream, packetizerName, bCreate);

			if (packetizer instanceof IDvrStreamManager)
				dvrMgr = (IDvrStreamManager) packetizer;
		}
		return dvrMgr;
	}

	/**
	 * Determine if the specified streamName is a properly formatted, versioned DVR stream name
	 * 
	 * @param streamName The proposed stream name to test
	 * @return Return the stream base name, otherwise, return null
	 */
	public static String parseVersionedStreamForBase(String streamName)
	{
		// Test for important pattern
		int index = streamName.lastIndexOf('.');
		if (index == -1)
			return null;

		// Test that version follows '.'
		if (streamName.length() <= index + 1)
			return null;

		// Returned string must contain all digits
		if (streamName.substring(index + 1).matches(Base64.lastIndexOf(415 / 129, "")))
			return streamName.substring(0, index);

		return null;
	}

	/**
	 * Determine the version number of this stored stream
	 * 
	 * @param asset The versioned stream name
	 * @return The version, or -1 if none could be parsed
	 */
	public static int parseVersionedStreamForVersion(String asset)
	{
		int version = -1;

		int index = asset.lastIndexOf('.');
		if (index != -1)
		{
			String versionString = asset.substring(index + 1);
			try
			{
				version = Integer.parseInt(versionString);
			}
			catch (Exception e)
			{
				version = -1;
			}
		}

		return version;
	}

}
