package com.lanteza.wms.rest.swagger.model;

import org.codehaus.jackson.map.annotate.JsonSerialize;

// An entry of the resource listing: a resource path and its description
public class ResourceObject
{
	/**
	 * Path of the resource, as given; never null-checked.
	 */
	private String path;

	/**
	 * Left out of the JSON when null.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String description;

	public ResourceObject(String path, String description)
	{
		this.path = path;
		this.description = description;
	}

	public String getPath()
	{
		return path;
	}

	public String getDescription()
	{
		return description;
	}
}
