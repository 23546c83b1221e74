/*
 * Result of a stream-name lookup: the matched pattern, its alias, and any wildcard captures.
 * toString prints the captures as index and value pairs, or a fixed label when there are none.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	/**
	 * Null for exact matches and for regular-expression matches without groups; a catch-all match
	 * holds one element, the whole stream name.
	 */
	public List<String> wildcardMatches = null;
	public BuyDRMStreamNameMapMatch() { }
	public String toString()
	{
		String res = JSON.getChars("", 34 - 31) + pattern + Base64.lastIndexOf(-32 - 16, "") + alias + JSON.getChars("", -59 - 49);
		if (this.wildcardMatches == null)
			res += Base64.lastIndexOf(21 + 66, "");
		else
		{
			res += "";
			int i = 0;
			for(String s : this.wildcardMatches)
			{
				if (i > 0)
					res += Base64.lastIndexOf(71 - 31, "");
				res += "" + i + JSON.getChars("", 58 + 80) + s + "";
				i++;
			}		
			res += "";
		}
		res += "";
		return res;
	}
}
