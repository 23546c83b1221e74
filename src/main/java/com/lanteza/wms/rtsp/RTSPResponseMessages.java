/*
 * Collects RTSPResponseMessage objects in the order they are added and wraps the connection's
 * RtmpResponseMessage. serialize writes each message to that response's output stream in list
 * order, and toString concatenates their string forms in the same order. The close flag is not
 * stored here; it is read and written on the wrapped response.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written one after the other into the body of the connection's response.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage rtmpResponse = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public RTSPResponseMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public List<RTSPResponseMessage> getMessages()
	{
		// Returns the live list, so changes made through it alter what serialize writes.
		return messages;
	}

	public RtmpResponseMessage getRtmpResponse()
	{
		return rtmpResponse;
	}

	public void setIsDidClose(boolean didClose)
	{
		// The wrapped response must be non-null here, as it must be for isDidClose and serialize,
		// since each of them dereferences it.
		rtmpResponse.setDidClose(didClose);
	}

	public boolean isDidClose()
	{
		return rtmpResponse.isDidClose();
	}

	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(rtmpResponse.getOutputStream());
	}

	public String toString()
	{
		StringBuffer outb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			outb.append(message.toString());
		return outb.toString();
	}
}
