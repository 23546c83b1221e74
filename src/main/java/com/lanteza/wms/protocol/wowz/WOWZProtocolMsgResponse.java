package com.lanteza.wms.protocol.wowz;

/**
 * What a WOWZ session decided about a message: ACTION_OK, or ACTION_CLOSE with a description.
 */
public class WOWZProtocolMsgResponse
{
	public static final int ACTION_OK = 0;
	public static final int ACTION_CLOSE = 2;

	/**
	 * Defaults to ACTION_OK, so the no-argument constructor accepts the message.
	 */
	public int action = ACTION_OK;
	public String description = null;

	public WOWZProtocolMsgResponse()
	{
	}

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
