/*
 * Checks three separate server paths, each against stub collaborators made as dynamic proxies.
 * Module functions registered under one name are invoked newest first, and a module can hand the
 * call to the one registered before it. A secure token checked from an IP it was not made for
 * reports a mismatch. getStreamLength, called with several stream names, answers each name's
 * length through a reader defined in the test, and its reply is caught by a capturing response
 * list.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.security.SecureTokenHTTP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A client call finds the function of the module loaded last; that module can hand on to
 * the one loaded before it; an unknown name finds nothing.
 */
public class ModuleFunctionsTest
{
	public static class CountingModule
	{
		/**
		 * `calls` and `lastName` record how often `play` ran and the first parameter it was given.
		 */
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
		// The signature matches the arguments `invoke` passes on: client, function and parameters.
		Method play = CountingModule.class.getMethod("play", IClient.class, RequestFunction.class, AMFDataList.class);
		CountingModule first = new CountingModule();
		CountingModule second = new CountingModule();

		ModuleFunctions functions = new ModuleFunctions();
		functions.add("play", new ModuleFunction(CountingModule.class, play, "play", first));
		// The same method is registered twice under "play", bound to different instances; `second`
		// is added last.
		functions.add("play", new ModuleFunction(CountingModule.class, play, "play", second));

		AMFDataList params = new AMFDataList();
		params.add("play");

		// Only the last entry runs. Client and function are passed as null, which `play` never
		// reads.
		assertTrue(functions.invoke("play", null, null, params));
		assertEquals(1, second.calls);
		assertEquals(0, first.calls);
		assertEquals("play", second.lastName);

		// Given the module currently running, `invokePrevious` finds the entry registered before
		// it. `first` has no earlier entry, so it returns false.
		assertTrue(functions.invokePrevious("play", second, null, null, params));
		assertEquals(1, first.calls);
		assertFalse(functions.invokePrevious("play", first, null, null, params));

		assertFalse(functions.invoke("stop", null, null, params));
		assertFalse(functions.exists("stop"));
	}

	// a reader whose file lasts one second per letter of its name
	public static class NameLengthReader extends MediaStreamFilePlayTest.TestReader
	{
		String name;
		public void init(IApplicationInstance appInstance, IMediaStream stream, String type, String basePath, String name) { this.name = name; }
		/**
		 * "a" lasts 1000 ms and "clip" lasts 4000 ms.
		 */
		public long getDuration() { return name.length() * 1000L; }
	}

	/**
	 * Takes name and value pairs; the first pair whose name matches wins.
	 */
	static Object answer(Method m, Object... pairs)
	{
		for (int i = 0; i < pairs.length; i += 2)
			if (m.getName().equals(pairs[i]))
				return pairs[i + 1];
		Class<?> r = m.getReturnType();
		// The (Object) casts keep each branch boxed as its own type. Without them, the conditional
		// would promote 0 to long and an int method would get a Long.
		return r == int.class ? (Object)0 : r == long.class ? (Object)0L : r == boolean.class ? (Object)false : null;
	}

	// getStreamLength with a mixed array of names answers with the length of each named stream, in order
	// a secure token made without a client IP answers a status on validation: the IP does not match
	@Test
	public void secureTokenWithoutClientIPIsAMismatch()
	{
		// Every call on this app instance answers null.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, (p, m, a) -> null);
		SecureTokenHTTP token = new SecureTokenHTTP(appInstance, "live/cam", "SHA-256", false);
		// The hash passed is the token's own, so the status comes from the IP check alone.
		assertEquals(SecureTokenHTTP.CLIENTIP_MISMATCH, token.status("10.0.0.5", token.getHash()));
	}

	@Test
	public void streamLengthOfSeveralNamesAnswersEachLength() throws Exception
	{
		StreamTestHost host = new StreamTestHost("/tmp");
		// the stream extension is a hidden string here, so the reader is listed under ""
		host.mediaReaders.getMediaReaderDefs().put("", new MediaReaderItem("", NameLengthReader.class.getName()));
		IApplication app = (IApplication)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplication.class},
			(p, m, a) -> answer(m, "getVHost", host.vhost, "getConfigPath", "/nonexistent", "getName", "live"));
		Constructor<ApplicationInstance> constructor = ApplicationInstance.class.getDeclaredConstructor(String.class, IApplication.class);
		constructor.setAccessible(true);
		// The constructor is reached through reflection with setAccessible, so it can be called
		// whatever its access.
		ApplicationInstance appInstance = constructor.newInstance("_definst_", app);
		final List<ResponseFunction> sent = new ArrayList<ResponseFunction>();
		// Responses are collected in `sent` instead of being sent.
		ResponseFunctions responses = new ResponseFunctions() { public void add(ResponseFunction f) { sent.add(f); } };
		IClient client = (IClient)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IClient.class},
			(p, m, a) -> answer(m, "getAppInstance", appInstance, "getVHost", host.vhost, "getRespFunctions", responses));

		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "a");
		names.put("1", "clip");
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		// The call is laid out as an RTMP command: name, a number, an empty item, then the
		// argument.
		params.add(2.0);
		params.add(new AMFDataItem());
		// The keys "0" and "1" set the order of the answers.
		params.add(names);
		ModuleCore.getStreamLength(client, null, params);

		assertEquals(1, sent.size());
		// Index 3 of the reply body holds the lengths in seconds: 1000 ms for "a" gives 1.0, and
		// 4000 ms for "clip" gives 4.0.
		assertEquals("{Array[]: 1.0, 4.0}", sent.get(0).getBody().get(3).toString());
	}
}
