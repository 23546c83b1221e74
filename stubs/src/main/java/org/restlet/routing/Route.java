// Stand-in for the Restlet API: org.restlet.routing.Route (one route of a router, leading to its next Restlet)
package org.restlet.routing;

import org.restlet.Request;
import org.restlet.Restlet;

/**
 * Scores here are a matched length or -1, unlike Restlet's float score from 0 to 1.
 */
public abstract class Route extends Filter
{
	private final Router router;

	public Route(Router router, Restlet next)
	{
		super(router == null ? null : router.getContext(), next);
		this.router = router;
	}

	public Router getRouter()
	{
		return router;
	}

	// length of the remaining path this route takes, or -1 when it doesn't match
	public abstract int score(Request request);
}
