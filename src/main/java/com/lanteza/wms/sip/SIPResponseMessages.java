/*
 * Keeps SIPResponseMessage objects in the order they were added. The close flag passes straight
 * through to the wrapped RtmpResponseMessage, so the flag and the output stream that serialize
 * writes to belong to that one response.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses to one request, written one after the other into the body of the connection's response.
 */
public class SIPResponseMessages
{
	/**
	 * setIsDidClose, isDidClose and serialize each dereference this, so it must be non-null before
	 * any of them is called.
	 */
	private RtmpResponseMessage rtmpResponse = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public SIPResponseMessage getMessage(int index)
	{
		return messages.get(index);
	}

	/**
	 * Returns the list itself, not a copy, so anything added through it is also serialized and
	 * printed.
	 */
	public List<SIPResponseMessage> getMessages()
	{
		return messages;
	}

	public RtmpResponseMessage getRtmpResponse()
	{
		return rtmpResponse;
	}

	public void setIsDidClose(boolean didClose)
	{
		rtmpResponse.setDidClose(didClose);
	}

	public boolean isDidClose()
	{
		return rtmpResponse.isDidClose();
	}

	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(rtmpResponse.getOutputStream());
	}

	public String toString()
	{
		StringBuffer outb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			outb.append(message.toString());
		return outb.toString();
	}
}
