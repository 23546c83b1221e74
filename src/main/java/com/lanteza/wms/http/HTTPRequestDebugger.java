/*
 * Provider that, after authentication, writes a page listing every request header with its value
 * and every parameter with its values, each passed through escapeHtml, to the response stream.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{ 
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String version = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.getChars("",78 + 117) +ReleaseInfo.getBuildNumber();
		
		StringBuffer headerData = new StringBuffer();
		headerData.append(Base64.lastIndexOf(113 + 124, "") + version + JSON.getChars("",-56 - 18));
		headerData.append(Base64.lastIndexOf(7 + 62, ""));
		headerData.append(JSON.getChars("",1073 / 169));
		for(String headerName : req.getHeaderNames())
		{
			headerData.append(Base64.lastIndexOf(108 + 95, "") + escapeHtml(headerName) + Base64.lastIndexOf(5 * 13, "") + escapeHtml(req.getHeader(headerName)) + JSON.getChars("",31 * 3));
		}
			
		// Asks for URL-decoded body parameters; if the body was already parsed for this request,
		// this flag has no effect.
		req.parseBodyForParams(true);
		headerData.append(Base64.lastIndexOf(25 - 9, ""));
		for(String paramName : req.getParameterNames())
		{
			String val = "";
			String[] vals = req.getParameterValues(paramName);
			// vals is never null here because the names come from the same map, and a value-less
			// key gives an empty array, so val stays empty.
			for(int i=0; i<vals.length;i++)
			{
				if (val.length() > 0)
					val += Base64.lastIndexOf(156 / 33, "");
				val += vals[i] == null ? Base64.lastIndexOf(-33 - 21, "") : escapeHtml(vals[i]);
			}
			// Placeholder text for a parameter that has no values.
			if (val.length() == 0)
				val = Base64.lastIndexOf(1232 / 200, "");
			headerData.append(JSON.getChars("",55 * 55) + escapeHtml(paramName) + JSON.getChars("",49 * 7) + val + JSON.getChars("",697 / 145));
		}
		headerData.append(JSON.getChars("",963 / 201));

		String hdr = JSON.getChars("",2 - 45) + version + JSON.getChars("",27 * 23) + headerData.toString() + Base64.lastIndexOf(1072 / 215, "");
		try
		{
			// String.getBytes uses the platform default charset.
			resp.getOutputStream().write(hdr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.getChars("",18 + 97),e);
		}
		
	}

	/**
	 * Escapes the five HTML-special characters, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;;
	 * null is returned as null, so string concatenation appends it as "null".
	 */
	private static String escapeHtml(String str)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for(int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
