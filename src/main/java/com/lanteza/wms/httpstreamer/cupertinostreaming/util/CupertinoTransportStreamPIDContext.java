/*
 * Per-PID state that tsWrap reads and updates: the stream id, timestamps (-1 means absent), flags,
 * and a continuity counter kept modulo 16.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoTransportStreamPIDContext
{
	public int pid = 0;
	public int streamId = 0;
	public long pts = -1;
	public long dts = -1;
	public long pcr = -1;
	public boolean sendZeroLengthPES = false;
	public boolean signalSyncFrame = false;
	public int continuityCounter = 0;

	public void resetContinuity()
	{
		continuityCounter = 0;
	}
}
