package com.lanteza.wms.rest.swagger.model;

// The "info" block of a resource listing: title and description of the API
public class InfoObject
{
	/**
	 * Both fields are null until set; nothing here checks or defaults them.
	 */
	private String title;
	private String description;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
