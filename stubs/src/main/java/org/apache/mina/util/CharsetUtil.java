// Stand-in for the MINA 1.x member org.apache.mina.util.CharsetUtil (not in the served mina-core 1.1.7): the platform's default charset.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static String getDefaultCharsetName()
	{
		return Charset.defaultCharset().name();
	}

	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
