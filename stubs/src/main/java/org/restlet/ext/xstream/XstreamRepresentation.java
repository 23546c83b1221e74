// Stand-in for the Restlet API: org.restlet.ext.xstream.XstreamRepresentation (an object as XML, through XStream and its annotations)
package org.restlet.ext.xstream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

public class XstreamRepresentation<T> extends Representation
{
	private T object;
	private Class<T> targetClass;
	private Representation source;
	private final XStream xstream = new XStream(new DomDriver("UTF-8"));

	@SuppressWarnings("unchecked")
	public XstreamRepresentation(T object)
	{
		super(MediaType.APPLICATION_XML);
		this.object = object;
		if (object != null)
			xstream.processAnnotations(object.getClass());
	}

	public XstreamRepresentation(Representation source, Class<T> targetClass)
	{
		super(MediaType.APPLICATION_XML);
		this.source = source;
		this.targetClass = targetClass;
		xstream.processAnnotations(targetClass);
	}

	public XStream getXstream()
	{
		return xstream;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (object == null && source != null)
			object = (T)xstream.fromXML(source.getText());
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (source != null && object == null)
		{
			source.write(outputStream);
			return;
		}
		Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		xstream.toXML(object, writer);
		writer.flush();
	}
}
