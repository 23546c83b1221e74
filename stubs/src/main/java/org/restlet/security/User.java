// Stand-in for the Restlet API: org.restlet.security.User (the authenticated user of a request)
package org.restlet.security;

public class User
{
	private final String name;

	public User(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
