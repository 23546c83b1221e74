package com.lanteza.wms.rest.swagger.model.submodels;

// A status code an operation may answer, and what it means
public class ResponseMessageObject
{
	/**
	 * Set only in the constructor; there are no setters.
	 */
	private int code;
	private String message;

	public ResponseMessageObject(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}
}
