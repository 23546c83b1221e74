// Stand-in for the Restlet API: org.restlet.routing.TemplateRoute (a route chosen by a URI template; puts the template's variables in the request attributes)
package org.restlet.routing;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Reference;

public class TemplateRoute extends Route
{
	private final Template template;

	public TemplateRoute(Router router, String pattern, int matchingMode, Restlet next)
	{
		super(router, next);
		this.template = new Template(pattern, matchingMode);
	}

	public Template getTemplate()
	{
		return template;
	}

	@Override
	public int score(Request request)
	{
		return template.match(request.getResourceRef().getRemainingPart());
	}

	// the variables go into the request attributes, and the matched part into the base reference
	@Override
	protected int beforeHandle(Request request, Response response)
	{
		Reference ref = request.getResourceRef();
		String remaining = ref.getRemainingPart();
		int matched = template.match(remaining);
		template.parse(remaining, request.getAttributes());
		String consumed = ref.getPath().substring(0, ref.getPath().length() - remaining.length() + matched);
		ref.setBaseRef(new Reference(ref.getHostIdentifier() + consumed));
		return CONTINUE;
	}
}
