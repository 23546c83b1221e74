package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A client call finds the function of the module loaded last; that module can hand on to
 * the one loaded before it; an unknown name finds nothing.
 */
public class ModuleFunctionsTest
{
	/**
	 * Counts calls and keeps the first parameter, so the test can tell which instance ran.
	 */
	public static class CountingModule
	{
		int calls = 0;
		String lastName = null;

		public void play(IClient client, RequestFunction function, AMFDataList params)
		{
			calls++;
			lastName = params.getString(0);
		}
	}

	@Test
	public void lookupInvokesLastLoadedThenPreviousAndMissesUnknown() throws Exception
	{
		Method play = CountingModule.class.getMethod("play", IClient.class, RequestFunction.class, AMFDataList.class);
		CountingModule first = new CountingModule();
		CountingModule second = new CountingModule();

		ModuleFunctions functions = new ModuleFunctions();
		// Both entries share one Method and differ only in target instance, so the counts show
		// which entry was invoked.
		functions.add("play", new ModuleFunction(CountingModule.class, play, "play", first));
		functions.add("play", new ModuleFunction(CountingModule.class, play, "play", second));

		AMFDataList params = new AMFDataList();
		params.add("play");

		assertTrue(functions.invoke("play", null, null, params));
		assertEquals(1, second.calls);
		assertEquals(0, first.calls);
		assertEquals("play", second.lastName);

		// From second's entry the previous one is first. From first there is none, which gives
		// false.
		assertTrue(functions.invokePrevious("play", second, null, null, params));
		assertEquals(1, first.calls);
		assertFalse(functions.invokePrevious("play", first, null, null, params));

		// An unknown name gives false rather than throwing.
		assertFalse(functions.invoke("stop", null, null, params));
		assertFalse(functions.exists("stop"));
	}
}
