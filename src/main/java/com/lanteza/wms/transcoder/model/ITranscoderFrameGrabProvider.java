/*
 * Lets callers ask for a frame grab, either at the frame's own size or at a given width and
 * height. The pending requests are collected and cleared in one call.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult resultCallback);

	public void grabFrame(ITranscoderFrameGrabResult resultCallback, int width, int height);

	public boolean isFrameGrabAvailable();

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
