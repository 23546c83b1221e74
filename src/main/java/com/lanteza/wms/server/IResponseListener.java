package com.lanteza.wms.server;

/**
 * Told when the writing of a response message starts and when it stops.
 */
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage message);
	public void onResponseWriteStop(RtmpResponseMessage message);
}
