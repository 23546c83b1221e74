// Stand-in for the Restlet API: org.restlet.engine.header.Header (one HTTP header)
package org.restlet.engine.header;

import org.restlet.util.NamedValue;

public class Header implements NamedValue<String>
{
	/**
	 * Final here; Restlet's Header has setName and setValue.
	 */
	private final String name;
	private final String value;

	public Header(String name, String value)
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
