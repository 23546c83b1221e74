package com.lanteza.wms.transcoder;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.transcoder.model.TranscoderNativeParameterHolder;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;

import org.junit.Test;

/**
 * A looked-up native parameter turns a template value into the typed value handed to the
 * native transcoder; a value that does not parse makes the parameter unknown (left out).
 */
public class TranscoderNativeParameterTest
{
	private static TranscoderNativeParameterHolder holder(int dataType, int arrLength)
	{
		TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
		holder.dataType = dataType;
		holder.dataArrLength = arrLength;
		// Any index works; the test checks that it is copied to the value unchanged.
		holder.settingIndex = 10003;
		return holder;
	}

	@Test
	public void doubleValueResolves()
	{
		// The spaces around "2.5" are trimmed before parsing.
		TranscoderNativeParameterValue value = holder(TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE, 0).toParamValue(" 2.5 ");
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE, value.dataType);
		assertEquals(2.5, value.dValue, 0.0);
		assertEquals(10003, value.settingIndex);
	}

	@Test
	public void badValueMakesParameterUnknown()
	{
		// "fast" does not parse as a double, so the type becomes unknown and no exception is
		// raised.
		TranscoderNativeParameterValue value = holder(TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE, 0).toParamValue("fast");
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN, value.dataType);
	}
}
