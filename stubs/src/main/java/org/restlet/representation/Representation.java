// Stand-in for the Restlet API: org.restlet.representation.Representation (an entity: media type and content)
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;

public abstract class Representation
{
	private MediaType mediaType;
	private Reference locationRef;

	public Representation()
	{
	}

	public Representation(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public MediaType getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public Reference getLocationRef()
	{
		return locationRef;
	}

	public void setLocationRef(Reference locationRef)
	{
		this.locationRef = locationRef;
	}

	public abstract void write(OutputStream outputStream) throws IOException;

	public InputStream getStream() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public String getText() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		// This stub always decodes as UTF-8 and keeps no character set, while Restlet decodes with
		// the representation's own character set.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
