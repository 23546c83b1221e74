/*
 * Builds a vhost and an application instance as dynamic proxies around real definition lists and a
 * real MediaStreamMap, so a stream test can create streams by type name. The constructor readies
 * the thread pool and the server's id generator, points each vhost getter at a shared object, then
 * makes the instance answer from the answers map while appending each called method's name to
 * calls. Because answers is read on every call, a test may add or replace entries after
 * construction and change what the instance returns. Methods with no entry fall back to the
 * defaults chosen in proxy.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.ThreadPool;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vhost and an application instance "live/_definst_" for the stream tests, with a real stream map.
 * The vhost's definition lists are real and start empty: a test adds the stream types, readers,
 * writers, packetizers and media casters it uses. Other calls answer null, 0 or false; answers
 * holds what an application instance method returns by name, calls what was called on it.
 */
public class StreamTestHost
{
	public final StreamList streamTypes = new StreamList();
	public final MediaReaderList mediaReaders = new MediaReaderList();
	public final MediaWriterList mediaWriters = new MediaWriterList();
	public final LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
	public final MediaCasterList mediaCasters = new MediaCasterList();
	/**
	 * One pool serves as both the vhost's thread pool and its handler pool.
	 */
	public final ThreadPool threadPool = new ThreadPool(null, "test");
	public final Map<String, Object> answers = new HashMap<String, Object>();
	/**
	 * Synchronized because the instance proxy appends from whichever thread calls it, including
	 * pool threads.
	 */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public final IVHost vhost;
	public final IApplicationInstance appInstance;
	public final MediaStreamMap streams;

	public StreamTestHost(String storagePath)
	{
		// The pool is initialised before any stream that could submit work to it is made.
		threadPool.init(2);
		// the server start readies its id generator (packetizers take their ids from it)
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		// These objects are made once and captured by the map below, so every call to a vhost
		// getter returns the same object.
		final IdleWorkersUtil idleWorkers = new IdleWorkersUtil();
		final WMSReentrantReadWriteLock appLock = new WMSReentrantReadWriteLock();
		final DvrRecorderList dvrs = new DvrRecorderList();
		final LiveStreamTranscoderList transcoders = new LiveStreamTranscoderList();
		// The double-brace block fills an anonymous HashMap subclass; passing null for calls
		// leaves vhost calls unrecorded.
		vhost = (IVHost)proxy(IVHost.class, new HashMap<String, Object>() {{
			put("getStreamTypes", streamTypes); put("getMediaReaders", mediaReaders); put("getMediaWriters", mediaWriters);
			put("getLiveStreamPacketizerList", packetizers); put("getMediaCasterList", mediaCasters);
			put("getThreadPool", threadPool); put("getHandlerThreadPool", threadPool); put("getIdleWorkers", idleWorkers);
			put("getApplicationLock", appLock); put("getDvrRecorderList", dvrs); put("getLiveStreamTranscoderList", transcoders);
			put("getName", "_defaultVHost_");
		}}, null);
		// The application answers only getName, with "live"; its other methods get the proxy
		// defaults.
		final IApplication app = (IApplication)proxy(IApplication.class, Collections.singletonMap("getName", (Object)"live"), null);
		answers.put("getVHost", vhost);
		answers.put("getApplication", app);
		answers.put("getName", "_definst_");
		answers.put("getContextStr", "live/_definst_");
		answers.put("getStreamStoragePath", storagePath);
		answers.put("getModFunctions", new ModuleFunctions());
		answers.put("getLiveStreamPacketizerControl", (ILiveStreamPacketizerControl)(n, s) -> true);
		appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, answers, calls);
		// The map needs the finished instance, so getStreams can only be answered after it exists;
		// before this put, getStreams would have returned null.
		streams = new MediaStreamMap(appInstance);
		answers.put("getStreams", streams);
	}

	/**
	 * Registers a stream type by class names, as the server reads them; a null playClass stores a
	 * null play class name, as the record tests use for a type with no player.
	 */
	public void addStreamType(String name, Class<?> baseClass, Class<?> playClass)
	{
		streamTypes.getStreamDefs().put(name, new StreamItem(name, baseClass.getName(), playClass == null ? null : playClass.getName()));
	}

	/**
	 * Each call first records the method name when calls is given, then returns the answer for
	 * that name, then one shared WMSProperties, then false, null or a typed zero.
	 */
	static Object proxy(Class<?> type, final Map<String, Object> answers, final List<String> calls)
	{
		// Caches one WMSProperties per proxy, so properties written through one getter call are
		// seen by the next.
		final Map<Class<?>, Object> made = new HashMap<Class<?>, Object>();
		return Proxy.newProxyInstance(StreamTestHost.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			if (calls != null)
				calls.add(m.getName());
			// Lookup is by name only, so every overload of a method shares one answer, and a
			// stored null is returned as null.
			if (answers.containsKey(m.getName()))
				return answers.get(m.getName());
			Class<?> r = m.getReturnType();
			if (r == WMSProperties.class)
				return made.computeIfAbsent(r, k -> new WMSProperties());
			if (r == boolean.class)
				return false;
			if (r == void.class || !r.isPrimitive())
				return null;
			// A proxy must return the wrapper of the exact primitive type: an Integer 0 for a long
			// method would fail with ClassCastException, so each type gets its own zero, and int
			// falls to the last branch.
			return r == long.class ? (Object)0L : r == double.class ? (Object)0.0 : r == float.class ? (Object)0f : r == char.class ? (Object)'\0' : r == byte.class ? (Object)(byte)0 : r == short.class ? (Object)(short)0 : (Object)0;
		});
	}
}
