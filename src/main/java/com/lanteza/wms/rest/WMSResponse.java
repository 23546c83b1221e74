/*
 * Jackson writes success and message; XStream writes a Response element with Success and Message
 * children. success starts false, so a response from the no-argument constructor reports failure
 * until it is set.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// The answer of a save, delete or action call: whether it worked, and a message
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Response")
public class WMSResponse
{
	@JsonProperty("success")
	@XStreamAlias("Success")
	public boolean success = false;

	@JsonProperty("message")
	@XStreamAlias("Message")
	public String message;

	public WMSResponse()
	{
	}

	public WMSResponse(boolean success, String message)
	{
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	@Override
	public String toString()
	{
		// An unset message prints as "null".
		return "success=" + success + " message=" + message;
	}
}
