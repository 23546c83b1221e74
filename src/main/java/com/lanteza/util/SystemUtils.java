package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * System settings: time zones, locale, ${name} expansion.
 */
public class SystemUtils
{
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	public static Locale defaultLocale = Locale.getDefault();

	/**
	 * The name runs to the first '}'.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${name} with its value from vars, else from the environment, else from the system properties;
	 * an unknown name stays as it is.
	 */
	public static String expandEnvironmentVariables(String str, Map<?, ?> vars)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		Matcher matcher = VARIABLE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find())
		{
			String name = matcher.group(1);
			// vars come first, then the environment, then the system properties.
			Object value = vars == null ? null : vars.get(name);
			if (value == null)
				value = System.getenv(name);
			if (value == null)
				value = System.getProperty(name);
			// quoteReplacement makes '$' and '\' in a value count literally, not as group
			// references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group(0) : value.toString()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Registers the Bouncy Castle provider when it is on the class path.
	 */
	public static void addBouncyCastleSecurityProvider()
	{
		// Keeps a second instance from being registered.
		if (Security.getProvider("BC") != null)
			return;
		try
		{
			// Loaded by reflection so this code builds and runs without the Bouncy Castle jar.
			Class<?> cls = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Security.addProvider((Provider)cls.getDeclaredConstructor().newInstance());
		}
		catch (ClassNotFoundException e)
		{
			// not on the class path: the JDK's own providers serve
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}
}
