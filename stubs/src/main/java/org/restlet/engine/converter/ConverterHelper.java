// Stand-in for the Restlet API: org.restlet.engine.converter.ConverterHelper (turns objects into entities)
package org.restlet.engine.converter;

import org.restlet.representation.Representation;

public abstract class ConverterHelper
{
	/**
	 * Restlet's method also takes a target variant and resource.
	 */
	public abstract Representation toRepresentation(Object source);
}
