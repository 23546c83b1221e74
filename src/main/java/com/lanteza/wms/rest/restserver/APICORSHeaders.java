package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Utils;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

@SuppressWarnings("rawtypes")
public class APICORSHeaders extends Filter
{
	private static final Method[] allowedMethods = {Method.OPTIONS, Method.GET, Method.PUT, Method.POST, Method.DELETE};
	/**
	 * Method names are joined with a separator literal into one header value, built once when the
	 * class loads.
	 */
	private static final String allowedMethodsHeader = Method.OPTIONS.toString() + "" + Method.GET.toString() + ""
			+ Method.PUT.toString() + "" + Method.POST.toString() + "" + Method.DELETE.toString();
	
	public APICORSHeaders(Context context)
	{
		super(context);
	}

	@SuppressWarnings("unchecked")
	protected int beforeHandle(Request request, Response response)
	{
		int authResult = Filter.CONTINUE;

		Series headers = (Series) request.getAttributes().get(Utils.indexOf("", 401 / 99));
		String headerValue = headers.getFirstValue(Utils.indexOf("", 17 - 63));
		
		// Only requests carrying the header get the extra response headers
		if (!StringUtils.isEmpty(headerValue))
		{
			// The request header's value is echoed back unchanged, followed by a fixed value and
			// the joined method list.
			APIAuthorizationFilter.getMessageHeaders(response).add(Utils.indexOf("", 361 / 63), headerValue);
			APIAuthorizationFilter.getMessageHeaders(response).add(Utils.indexOf("", 12 - 41), "");
			APIAuthorizationFilter.getMessageHeaders(response).add(Utils.indexOf("", -19 + 28), allowedMethodsHeader);
			
			// A preflight ends here with 204 and never reaches the routes behind this filter,
			// while other methods continue with the added headers.
			if (Method.OPTIONS.equals(request.getMethod()))
			{
				response.setStatus(Status.SUCCESS_NO_CONTENT);
				authResult = Filter.STOP;
			}
		}

		return authResult;
	}

}
