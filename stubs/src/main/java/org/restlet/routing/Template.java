// Stand-in for the Restlet API: org.restlet.routing.Template (a URI pattern with {variables}, matched whole or as a prefix)
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template
{
	public static final int MODE_STARTS_WITH = 1;
	public static final int MODE_EQUALS = 2;

	private final String pattern;
	private int matchingMode;
	private final List<String> variableNames = new ArrayList<String>();
	private final Pattern regex;

	public Template(String pattern, int matchingMode)
	{
		this.pattern = pattern;
		this.matchingMode = matchingMode;
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("\\{([^}]+)\\}").matcher(pattern);
		int last = 0;
		while (m.find())
		{
			sb.append(Pattern.quote(pattern.substring(last, m.start())));
			// a variable takes one path segment
			sb.append("([^/?#]+)");
			variableNames.add(m.group(1));
			last = m.end();
		}
		sb.append(Pattern.quote(pattern.substring(last)));
		this.regex = Pattern.compile(sb.toString());
	}

	public String getPattern()
	{
		return pattern;
	}

	public int getMatchingMode()
	{
		return matchingMode;
	}

	public void setMatchingMode(int matchingMode)
	{
		this.matchingMode = matchingMode;
	}

	public List<String> getVariableNames()
	{
		return variableNames;
	}

	// length of the part matched, or -1
	public int match(String path)
	{
		Matcher m = regex.matcher(path);
		boolean ok = matchingMode == MODE_EQUALS ? m.matches() : m.lookingAt();
		return ok ? m.end() : -1;
	}

	// the variables' values (still encoded) into the map; the number found, or -1 when it doesn't match
	public int parse(String path, Map<String, Object> variables)
	{
		Matcher m = regex.matcher(path);
		boolean ok = matchingMode == MODE_EQUALS ? m.matches() : m.lookingAt();
		if (!ok)
			return -1;
		for (int i = 0; i < variableNames.size(); i++)
			variables.put(variableNames.get(i), m.group(i + 1));
		return variableNames.size();
	}
}
