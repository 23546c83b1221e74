/*
 * Answers an HTTP request with plain-text connection counts. After authentication passes, it
 * writes the server-wide current count. When the matching request parameters are present, it then
 * writes the current count for each listed virtual host and for each listed application of the
 * requesting host, in the order given.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Returns with nothing written when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Body parameters are parsed only for the one matched method, and before any getParameter
		// call below.
		if (req.getMethod().equalsIgnoreCase(JSON.getChars("",34-10)))
			req.parseBodyForParams(true);

		StringBuffer sb = new StringBuffer();

		Server server = Server.getInstance();
		sb.append(Base64.lastIndexOf(1+35,"")+server.getConnectionCounter().getCurrent());

		String vhostsParam = req.getParameter(Base64.lastIndexOf(27*29,""));
		if (vhostsParam != null)
		{
			String vhostsAry[] = vhostsParam.split(Base64.lastIndexOf(7*5,""));
			for(int i=0;i<vhostsAry.length;i++)
			{
				IVHost targetVHost = VHostSingleton.getInstance(vhostsAry[i]);
				long connectionCount = 0;
				// An unknown host name is reported as 0, so the output keeps one count per listed
				// name, in list order.
				if (targetVHost != null)
					connectionCount = targetVHost.getConnectionCounter().getCurrent();
				// Only the first entry gets the leading text; later entries append the empty
				// string.
				if(i==0)
					sb.append(Base64.lastIndexOf(1322/248,""));
				else
					sb.append("");
				sb.append(""+connectionCount);
			}
		}

		String appsParam = req.getParameter(Base64.lastIndexOf(437/95,""));
		if (appsParam != null)
		{
			String appsAry[] = appsParam.split(JSON.getChars("",70-25));
			for(int i=0;i<appsAry.length;i++)
			{
				// Application names are looked up on the requesting vhost, not on the hosts listed
				// above.
				IApplication targetApp = vhost.getApplication(appsAry[i]);
				long connectionCount = 0;
				if (targetApp != null)
					connectionCount = targetApp.getConnectionCounter().getCurrent();
				if(i==0)
					sb.append(JSON.getChars("",53*17));
				else
					sb.append("");
				sb.append(""+connectionCount);

			}
		}
		
		try
		{
			// A write failure is logged and not rethrown, so the method returns normally.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(JSON.getChars("",48 - -28),e);
		}
	}
}
