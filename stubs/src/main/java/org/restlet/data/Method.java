// Stand-in for the Restlet API: org.restlet.data.Method (the HTTP methods the callers name)
package org.restlet.data;

public final class Method
{
	public static final Method OPTIONS = new Method("OPTIONS");
	public static final Method GET = new Method("GET");
	public static final Method PUT = new Method("PUT");
	public static final Method POST = new Method("POST");
	public static final Method DELETE = new Method("DELETE");
	public static final Method HEAD = new Method("HEAD");

	private final String name;

	private Method(String name)
	{
		this.name = name;
	}

	public static Method valueOf(String name)
	{
		// Only these six are known; Restlet's Method also has constants such as TRACE and CONNECT.
		for (Method m : new Method[] {OPTIONS, GET, PUT, POST, DELETE, HEAD})
		{
			if (m.name.equalsIgnoreCase(name))
				return m;
		}
		return new Method(name.toUpperCase());
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Method) && ((Method)o).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
