/*
 * Builds a PlaylistParser by reflection from a fully qualified class name, using its no-argument
 * constructor. Any failure is logged and yields null, so callers must check the result. Failures
 * include an unknown class, a missing or inaccessible constructor, or a class that is not a
 * PlaylistParser.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	/**
	 * Creates a new instance of PlaylistParser.
	 *
	 * @param	className PlaylistParser class name
	 */
	public static PlaylistParser getInstance(String className)
	{
		Class<?> c;
		PlaylistParser p = null;

		try
		{
			c = Class.forName(className);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.getChars("", 32 - 1) + className);
			}
			else 
			{
				p = (PlaylistParser)c.newInstance();
				if (p == null)
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.lastIndexOf(33 * 57, "") + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.lastIndexOf(41 - 5, "") + className + JSON.getChars("", 13 * 51), e);
		}

		return p;
	}
}
