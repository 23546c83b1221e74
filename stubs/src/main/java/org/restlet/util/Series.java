// Stand-in for the Restlet API: org.restlet.util.Series (an ordered list of named values: parameters, headers)
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class Series<T extends NamedValue<String>> extends CopyOnWriteArrayList<T>
{
	private static final long serialVersionUID = 1L;

	private final Class<T> entryClass;

	public Series(Class<T> entryClass)
	{
		this.entryClass = entryClass;
	}

	public boolean add(String name, String value)
	{
		try
		{
			return add(entryClass.getConstructor(String.class, String.class).newInstance(name, value));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// names compare without case: HTTP header names are case-insensitive
	public String getFirstValue(String name)
	{
		// Restlet matches this name case-sensitively; this stub ignores case.
		for (T entry : this)
		{
			if (entry.getName() != null && entry.getName().equalsIgnoreCase(name))
				return entry.getValue();
		}
		return null;
	}
}
