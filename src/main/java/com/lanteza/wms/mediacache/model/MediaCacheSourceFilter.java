package com.lanteza.wms.mediacache.model;

import java.util.regex.Pattern;

/*
 * A media cache source name (or host) filter from the application config: '*' matches any run of
 * characters, '?' one character; the match ignores case.
 */
public class MediaCacheSourceFilter
{
	private String filter = null;
	private Pattern pattern = null;

	public MediaCacheSourceFilter(String filter)
	{
		this.filter = filter;
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		// An empty filter gives an empty pattern, which matches only an empty name.
		for (int i = 0; i < filter.length(); i++)
		{
			char c = filter.charAt(i);
			if (c == '*' || c == '?')
			{
				if (literal.length() > 0)
				{
					// Quoting makes characters such as '.' or '+' in the filter match themselves.
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			}
			else
				literal.append(c);
		}
		if (literal.length() > 0)
			regex.append(Pattern.quote(literal.toString()));
		// matches() needs the whole name to fit. For example, "media*" matches "Media01" but not
		// "mymedia".
		this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	public String getFilter()
	{
		return filter;
	}

	public boolean isMatch(String name)
	{
		if (name == null)
			return false;
		return pattern.matcher(name).matches();
	}
}
