// Stand-in for the Restlet API: org.restlet.routing.VirtualHost (the component's router to its applications)
package org.restlet.routing;

import org.restlet.Context;

public class VirtualHost extends Router
{
	public VirtualHost(Context context)
	{
		super(context);
	}
}
