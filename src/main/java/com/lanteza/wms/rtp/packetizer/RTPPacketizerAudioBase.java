/*
 * Abstract audio packetizer base that differs from RTPPacketizerBase only in its baseType value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		super();
		baseType = JSON.getChars("", 261 / 40);
	}
}
