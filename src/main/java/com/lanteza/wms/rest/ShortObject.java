/*
 * Jackson writes id and href as properties, and XStream writes them as attributes of the element
 * rather than as child elements. The no-argument constructor leaves both null.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// A list entry of a collection resource: the item's name and the REST URI that serves it
@JsonAutoDetect(JsonMethod.NONE)
public class ShortObject
{
	@JsonProperty("id")
	@XStreamAlias("id")
	@XStreamAsAttribute
	protected String id;

	@JsonProperty("href")
	@XStreamAlias("href")
	@XStreamAsAttribute
	protected String href;

	public ShortObject()
	{
	}

	/**
	 * Stores both values as given; neither is checked.
	 */
	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}
}
