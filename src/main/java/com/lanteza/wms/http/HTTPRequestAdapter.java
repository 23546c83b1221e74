/*
 * Routes one request to the HTTP providers of its host port: both messages are wrapped once, then
 * the providers are tried in list order and the shared wrappers go to the first that accepts the
 * request path.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		HostPort hostPort = request.getHostPort();
		List<IHTTPProvider> providerList = hostPort == null ? null : hostPort.getHttpProviders();
		// Without a host port or provider list nothing is written to the response.
		if(providerList == null)
			return;

		IHTTPRequest httpReq = new HTTPRequest(request);
		IHTTPResponse httpRes = new HTTPResponse(response);
		
		String requestPath = request.getPath();
		
		for(IHTTPProvider provider : providerList)
		{
			try
			{
				if (provider == null)
					continue;
				boolean canHandle = true;
				// Providers that are not IHTTPProvider2 accept every path.
				if (provider instanceof IHTTPProvider2)
					canHandle = ((IHTTPProvider2)provider).canHandle(requestPath);
				if (canHandle)
				{
					provider.onHTTPRequest(request.getVHost(), httpReq, httpRes);
					// Only the first accepting provider runs; if it throws, the error is logged
					// and later providers get the same response object.
					return;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.lastIndexOf(1205 / 184, ""),e);
			}
		}
	}
}
