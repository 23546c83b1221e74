// Stand-in for the Restlet API: org.restlet.data.ChallengeMessage (scheme and name=value parameters of an HTTP auth header)
package org.restlet.data;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ChallengeMessage
{
	protected ChallengeScheme scheme;
	protected final Map<String, String> params = new LinkedHashMap<String, String>();

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return params.get("realm");
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public void setParameter(String name, String value)
	{
		params.put(name, value);
	}

	// "Digest realm="x", nonce="y"" -> scheme and parameters
	protected void parseHeader(String header)
	{
		header = header.trim();
		int sp = header.indexOf(' ');
		scheme = ChallengeScheme.valueOfTechnicalName(sp < 0 ? header : header.substring(0, sp));
		if (sp < 0)
			return;
		String rest = header.substring(sp + 1);
		int i = 0;
		while (i < rest.length())
		{
			int eq = rest.indexOf('=', i);
			if (eq < 0)
			{
				// Text with no '=', such as a Basic token, is kept under the empty name; Restlet
				// keeps it as the message's raw value.
				params.put("", rest.substring(i).trim());
				break;
			}
			String name = rest.substring(i, eq).trim();
			String value;
			int next;
			if (eq + 1 < rest.length() && rest.charAt(eq + 1) == '"')
			{
				// A quoted value ends at the next quote, without the backslash escapes that HTTP
				// quoted strings allow.
				int end = rest.indexOf('"', eq + 2);
				if (end < 0)
					end = rest.length();
				value = rest.substring(eq + 2, end);
				next = rest.indexOf(',', end);
			}
			else
			{
				next = rest.indexOf(',', eq);
				value = rest.substring(eq + 1, next < 0 ? rest.length() : next).trim();
			}
			params.put(name, value);
			if (next < 0)
				break;
			i = next + 1;
		}
	}

	// scheme and parameters back to a header value; names in unquoted are written without quotes
	protected String format(String... unquoted)
	{
		StringBuilder sb = new StringBuilder(scheme.getTechnicalName());
		String sep = " ";
		for (Map.Entry<String, String> e : params.entrySet())
		{
			if (e.getValue() == null)
				continue;
			boolean quote = true;
			for (String u : unquoted)
				quote &= !u.equals(e.getKey());
			sb.append(sep).append(e.getKey()).append('=');
			sb.append(quote ? "\"" + e.getValue() + "\"" : e.getValue());
			sep = ", ";
		}
		return sb.toString();
	}
}
