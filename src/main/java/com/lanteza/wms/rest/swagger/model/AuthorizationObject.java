package com.lanteza.wms.rest.swagger.model;

// An authorization scheme the API uses (its type, e.g. basicAuth)
public class AuthorizationObject
{
	/**
	 * Null until set; this class gives no default scheme.
	 */
	private String type;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
