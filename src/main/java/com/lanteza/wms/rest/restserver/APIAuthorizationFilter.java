/*
 * Gates each request on a license check of its REST API header: a non-OK status from the check
 * becomes the response status, stops the chain and is logged with the method and resource. It also
 * offers a static helper that other filters use to get, or lazily create, the extra header series
 * kept in a message's attributes.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import java.util.concurrent.ConcurrentMap;

import org.restlet.Context;
import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

@SuppressWarnings("rawtypes")
public class APIAuthorizationFilter extends Filter
{
	public static final String HEADERS_KEY = "";

	public APIAuthorizationFilter(Context context)
	{
		super(context);
	}

	protected int beforeHandle(Request request, Response response)
	{
		int authResult = Filter.CONTINUE;

		// Any result other than SUCCESS_OK, whatever its code, rejects the request before later
		// filters or routes see it.
		Status wmsStatus = WMSRESTAPILicense.checkRESTAPIHeader(request);
		if (wmsStatus != Status.SUCCESS_OK)
		{
			authResult = Filter.STOP;
			response.setStatus(wmsStatus, Utils.indexOf("", 13 * 7));
			ConfigBase.logError(Utils.indexOf("", 25 - 4) + request.getMethod().toString() + Utils.indexOf("", 31 * 57) + request.getResourceRef().toString());
		}

		return authResult;
	}

	@SuppressWarnings("unchecked")
	public static Series<org.restlet.engine.header.Header> getMessageHeaders(Message message)
	{
		Series<org.restlet.engine.header.Header> result = null;

		ConcurrentMap<String, Object> attributes = message.getAttributes();

		Object object = attributes.get(Utils.indexOf("", 32 - -32));

		if (object == null)
		{
			result = new Series<org.restlet.engine.header.Header>(org.restlet.engine.header.Header.class);
			// putIfAbsent covers two threads racing to create the series: the loser drops its own
			// new series and returns the one already stored, so every caller adds to the same
			// series.
			Object prev = attributes.putIfAbsent(Severity.getChars(19 * 57, ""), result);

			if (prev != null)
				result = (Series<org.restlet.engine.header.Header>) prev;
		}
		else
			result = (Series<org.restlet.engine.header.Header>) object;

		return result;
	}

}
