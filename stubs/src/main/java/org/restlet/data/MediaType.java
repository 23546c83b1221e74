// Stand-in for the Restlet API: org.restlet.data.MediaType (the media types the callers name)
package org.restlet.data;

public final class MediaType
{
	public static final MediaType ALL = new MediaType("*/*");
	public static final MediaType APPLICATION_XML = new MediaType("application/xml");
	public static final MediaType APPLICATION_JSON = new MediaType("application/json");
	public static final MediaType TEXT_XML = new MediaType("text/xml");
	public static final MediaType TEXT_HTML = new MediaType("text/html");
	public static final MediaType TEXT_PLAIN = new MediaType("text/plain");
	public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");

	/**
	 * Restlet has constants for many more types, such as image/png; here those get a new instance
	 * per call.
	 */
	private static final MediaType[] known = {ALL, APPLICATION_XML, APPLICATION_JSON, TEXT_XML, TEXT_HTML, TEXT_PLAIN, APPLICATION_OCTET_STREAM};

	private final String name;

	private MediaType(String name)
	{
		this.name = name;
	}

	// a Content-Type or Accept entry ("application/json; charset=UTF-8") to its media type
	public static MediaType valueOf(String value)
	{
		if (value == null)
			return null;
		String name = value.split(";")[0].trim().toLowerCase();
		for (MediaType mt : known)
		{
			if (mt.name.equals(name))
				return mt;
		}
		return new MediaType(name);
	}

	public String getName()
	{
		return name;
	}

	// true when this type (possibly with wildcards, like */* or text/*) covers the given one
	public boolean includes(MediaType other)
	{
		if (other == null)
			return false;
		String[] a = name.split("/");
		String[] b = other.name.split("/");
		if (a.length != 2 || b.length != 2)
			return name.equals(other.name);
		return (a[0].equals("*") || a[0].equals(b[0])) && (a[1].equals("*") || a[1].equals(b[1]));
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof MediaType) && ((MediaType)o).name.equals(name);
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
