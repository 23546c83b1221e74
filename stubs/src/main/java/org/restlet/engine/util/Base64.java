// Stand-in for the Restlet API: org.restlet.engine.util.Base64 (encoding through the JDK)
package org.restlet.engine.util;

public class Base64
{
	public static String encode(byte[] bytes, boolean newLines)
	{
		return newLines ? java.util.Base64.getMimeEncoder().encodeToString(bytes) : java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
