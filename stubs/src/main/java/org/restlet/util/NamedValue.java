// Stand-in for the Restlet API: org.restlet.util.NamedValue (a name and its value, as a Series holds them)
package org.restlet.util;

public interface NamedValue<V>
{
	String getName();

	V getValue();
}
