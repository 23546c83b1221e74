// Stand-in for the Restlet API: org.restlet.Message (what a request and a response share: attributes, entity, date)
package org.restlet;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public abstract class Message
{
	// the attribute that holds the raw HTTP headers (a Series of Header)
	public static final String ATTRIBUTE_HEADERS = "org.restlet.http.headers";

	private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private Representation entity;
	private Date date;

	public ConcurrentMap<String, Object> getAttributes()
	{
		return attributes;
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}

	public void setEntity(String value, MediaType mediaType)
	{
		this.entity = new StringRepresentation(value, mediaType);
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}
}
