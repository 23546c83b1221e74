package com.lanteza.wms.request;

/**
 * An RTMPT request that came before its turn (sequence) and waits.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
