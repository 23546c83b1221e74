package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static final String productName = "Lanteza Media Server";
	/**
	 * Not final, unlike productName, so it can be changed at runtime.
	 */
	public static String p = productName;

	// licence data: empty, no key is held here
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
