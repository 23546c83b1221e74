// Stand-in for the Restlet API: org.restlet.data.Parameter (a named setting)
package org.restlet.data;

import org.restlet.util.NamedValue;

public class Parameter implements NamedValue<String>
{
	/**
	 * Final here; Restlet's Parameter has setName and setValue.
	 */
	private final String name;
	private final String value;

	public Parameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return name + ": " + value;
	}
}
