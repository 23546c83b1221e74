/*
 * Delivers one grabbed video frame to the holder's grab-result callback as a Runnable, so the
 * callback can run off the calling thread. It does nothing when the frame is null or the holder
 * has no callback, and it logs any exception from the callback instead of passing it on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame frame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame frame)
	{
		this.holder = holder;
		this.frame = frame;
	}

	@Override
	public void run()
	{
		if (frame != null && holder.grabResult != null)
		{
			try
			{
				holder.grabResult.onGrabFrame(frame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 1351 / 227), e);
			}
		}
	}
}
