/*
 * A transcoder worker thread: its log context, running state, frame count, whether its encoder is
 * in use, and destroy.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public String getContextStr();

	public boolean isRunning();

	public void destroy();

	public long getFrameCount();

	public void setFrameCount(long frameCount);

	public boolean isEncoderInUse();
}
