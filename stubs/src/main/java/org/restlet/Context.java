// Stand-in for the Restlet API: org.restlet.Context (the parameters and attributes a Restlet is given)
package org.restlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

public class Context
{
	private final Series<Parameter> parameters = new Series<Parameter>(Parameter.class);
	private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public Series<Parameter> getParameters()
	{
		return parameters;
	}

	public ConcurrentMap<String, Object> getAttributes()
	{
		return attributes;
	}
}
