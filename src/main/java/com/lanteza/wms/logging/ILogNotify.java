/*
 * Receives each log event together with its level, stream, category, event and status.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int status, String additionalInfo);
}
