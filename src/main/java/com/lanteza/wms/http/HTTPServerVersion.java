/*
 * Answers an HTTP request with the server's product name, version and build number once the
 * authentication check inherited from HTTProvider2Base lets the request through.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When the inherited check returns false, nothing is written here. That happens only if
		// onBind stored an HTTP-provider authentication handler and that handler rejected the
		// request.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String str = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + JSON.getChars("", 1220 / 177) + ReleaseInfo.getBuildNumber();
		// The same product string appears twice in the body, each time between fixed fragments.
		String resStr = Base64.lastIndexOf(-55 - 59, "") + str + Base64.lastIndexOf(11 * 55, "") + str + Base64.lastIndexOf(37 + 17, "");
		
		try
		{
			OutputStream out = resp.getOutputStream();
			// getBytes uses the platform default charset. A write failure is logged and not
			// rethrown.
			out.write(resStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(JSON.getChars("", 43 * 7), e);
		}

	}
}
