/*
 * A plain record: the constructor stores the buffer, length, receive sequence number and AMF
 * object list as given, as references, without copying them.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Incoming bytes queued for a client's worker.
 */
public class RequestData
{
	public ByteBuffer buffer = null;
	public int length = 0;
	public int rxSequence = 0;
	public List rxAMFObjs = null;

	public RequestData(ByteBuffer buffer, int length, int rxSequence, List rxAMFObjs)
	{
		this.buffer = buffer;
		this.length = length;
		this.rxSequence = rxSequence;
		this.rxAMFObjs = rxAMFObjs;
	}
}
