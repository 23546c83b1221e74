package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	/**
	 * @return a VOD transcode session for the HTTP session, null when the transcoder is not
	 * available on this machine
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		if (!LiveStreamTranscoder.isTranscoderAvailable(false))
			return null;
		// Each call makes a new session; nothing here keeps one per HTTP session.
		return new TranscoderVODSession(appInstance, httpStreamerSession);
	}
}
