/*
 * Parses a JSON object with Jackson into a map and reads its top-level values by key, converting
 * numbers, strings and booleans as asked.
 */
package com.lanteza.util;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class JSON
{
	private Map<String, Object> values;

	/**
	 * The input is trimmed first; text whose top level is not an object fails in readValue.
	 */
	@SuppressWarnings("unchecked")
	public JSON(String jsonStr) throws IOException
	{
		this.values = new ObjectMapper().readValue(jsonStr.trim(), Map.class);
	}

	// stands where the code's own strings were hidden: hands back the string it is given, unchanged
	public static String getChars(String str, int index)
	{
		return str;
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * A number is narrowed with intValue, so 3.9 gives 3; any other value is parsed from its
	 * trimmed text, and a missing key makes value.toString() throw NullPointerException.
	 */
	public int getInt(String key)
	{
		Object value = values.get(key);
		return value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public long getLong(String key)
	{
		Object value = values.get(key);
		return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString().trim());
	}

	/**
	 * A string other than true, in any letter case, reads as false.
	 */
	public boolean getBoolean(String key)
	{
		Object value = values.get(key);
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : Boolean.parseBoolean(value.toString().trim());
	}
}
