// Stand-in for the Restlet API: org.restlet.ext.jackson.JacksonConverter (objects to JSON entities)
package org.restlet.ext.jackson;

import org.restlet.engine.converter.ConverterHelper;
import org.restlet.representation.Representation;

public class JacksonConverter extends ConverterHelper
{
	@Override
	public Representation toRepresentation(Object source)
	{
		return new JacksonRepresentation<Object>(source);
	}
}
