/*
 * Abstract parent for video packetizers whose only work is setting the inherited baseType in its
 * constructor.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		baseType=JSON.getChars("", 9*59);
	}
}
