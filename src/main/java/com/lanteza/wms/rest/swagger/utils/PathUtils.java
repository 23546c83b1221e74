/*
 * Extracts placeholder names from REST path templates.
 */
package com.lanteza.wms.rest.swagger.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtils
{
	/**
	 * Group 1 takes everything between a { and the next }, so "/a/{x}/b/{y}" gives [x, y]; "{}"
	 * and an unclosed { match nothing.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\{([^}]+)\\}");

	// the {variable} names of a REST location, in order
	public static List<String> getVarsFromPath(String path)
	{
		List<String> names = new ArrayList<String>();
		Matcher m = VARIABLE.matcher(path);
		while (m.find())
			names.add(m.group(1));
		return names;
	}
}
