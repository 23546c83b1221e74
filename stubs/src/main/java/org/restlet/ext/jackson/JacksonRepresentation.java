// Stand-in for the Restlet API: org.restlet.ext.jackson.JacksonRepresentation (an object as JSON, through Jackson 1.x)
package org.restlet.ext.jackson;

import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

public class JacksonRepresentation<T> extends Representation
{
	private T object;
	private Class<T> objectClass;
	private Representation source;
	private final ObjectMapper objectMapper = new ObjectMapper();

	public JacksonRepresentation(T object)
	{
		super(MediaType.APPLICATION_JSON);
		this.object = object;
	}

	public JacksonRepresentation(Representation source, Class<T> objectClass)
	{
		// The media type is fixed to JSON in this stub, unlike Restlet, whose constructor takes
		// the media type of the source representation.
		super(MediaType.APPLICATION_JSON);
		this.source = source;
		this.objectClass = objectClass;
	}

	public ObjectMapper getObjectMapper()
	{
		return objectMapper;
	}

	public T getObject() throws IOException
	{
		if (object == null && source != null)
			object = objectMapper.readValue(source.getText(), objectClass);
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (source != null && object == null)
			source.write(outputStream);
		else
			objectMapper.writeValue(outputStream, object);
	}
}
