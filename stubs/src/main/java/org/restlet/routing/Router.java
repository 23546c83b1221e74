// Stand-in for the Restlet API: org.restlet.routing.Router (hands a call to the first route whose template matches the remaining path)
package org.restlet.routing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.Finder;

public class Router extends Restlet
{
	private final List<Route> routes = new CopyOnWriteArrayList<Route>();

	public Router()
	{
		this(null);
	}

	public Router(Context context)
	{
		super(context);
	}

	public List<Route> getRoutes()
	{
		return routes;
	}

	// a resource class answers its template exactly
	public TemplateRoute attach(String pathTemplate, Class<?> targetClass)
	{
		return attach(pathTemplate, new Finder(getContext(), targetClass), Template.MODE_EQUALS);
	}

	// a Restlet that routes on (application, router, filter) takes every path under its template; an end point its template exactly
	public TemplateRoute attach(String pathTemplate, Restlet target)
	{
		boolean routesOn = target instanceof Application || target instanceof Router || target instanceof Filter;
		return attach(pathTemplate, target, routesOn ? Template.MODE_STARTS_WITH : Template.MODE_EQUALS);
	}

	public TemplateRoute attach(String pathTemplate, Restlet target, int matchingMode)
	{
		TemplateRoute route = new TemplateRoute(this, pathTemplate, matchingMode, target);
		routes.add(route);
		return route;
	}

	// every remaining path
	public TemplateRoute attach(Restlet target)
	{
		return attach("", target, Template.MODE_STARTS_WITH);
	}

	@Override
	public void handle(Request request, Response response)
	{
		for (Route route : routes)
		{
			// The first route that matches at all wins here. Restlet's router compares scores with
			// a required score under a routing mode.
			if (route.score(request) >= 0)
			{
				route.handle(request, response);
				return;
			}
		}
		response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	}

	@Override
	public synchronized void start() throws Exception
	{
		for (Route route : routes)
			route.start();
		super.start();
	}
}
