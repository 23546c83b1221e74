/*
 * Round-trips a WebVTT entry through serialize and deserialize and checks that accented and CJK
 * text comes back unchanged.
 */
package com.lanteza.wms.timedtext.webvtt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextWebVTTTest
{
	@Test
	public void nonAsciiTextSurvivesSerialization()
	{
		String text = "caf\u00e9 \u5b57\u5e55";
		assertEquals(text, TimedTextWebVTT.deserialize(new TimedTextWebVTT(1000, 2000, text).serialize()).getText());
	}
}
