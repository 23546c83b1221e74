/*
 * Keeps a registry of module callbacks and passes server events to them. Ordinary functions are
 * stored by name in lists: get returns the newest entry for a name, and invokePrevious runs the
 * entry just before a given target's own. Special functions live in a second map whose keys the
 * constructor creates from SPECIALFUNCTIONS. Each public on* hook hands its arguments to every
 * handler stored under one such key through a private dispatcher of matching signature. Components
 * are registered with a class name and then with functions. invokeComponent resolves a three-part
 * name to a lazily created instance and runs the function on it.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Registry record for one component: the class to instantiate, its functions keyed by function
	 * name, and its live instances keyed by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		/**
		 * Fully qualified class name passed to Class.forName when invokeComponent needs a new
		 * instance; it is set once by the first addComponentClass call for this component name.
		 */
		public String classStr = null;
		/**
		 * Maps a function name to a ModuleFunction; addComponentFunction replaces an existing
		 * entry with the same name rather than adding a second one.
		 */
		public Map functions = new HashMap();
		/**
		 * Maps an instance name to a ComponentInstance. invokeComponent fills it on first use and
		 * removes an entry after the function named in its removal check has run.
		 */
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * Pairs an instance name with the object created by reflection; that object is passed as the
	 * last argument when the component's ModuleFunction is invoked.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * Maps a name to every function added under it, in order of addition. A list appears here only
	 * when add puts its first element in it, so any list found is non-empty.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Keys are created once in the constructor and never added afterwards; addSpecial only appends
	 * to existing lists, so a key can map to an empty list.
	 */
	private Map<String, List<ModuleFunction>> specialFunctionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Maps a component name to its ComponentItem; the map uses raw types, so values are cast back
	 * to ComponentItem when read.
	 */
	private Map componentItems = new HashMap();
	
	/**
	 * Names of the special hooks, each produced by a helper call; the constructor turns each one
	 * into a key of specialFunctionsByName, and the on* hooks look handlers up by these names.
	 */
	public static final String[] SPECIALFUNCTIONS =
	{
		JSON.getChars("", 792/202),
		Base64.lastIndexOf(402/125, ""),
		JSON.getChars("", 42-30),
		JSON.getChars("", 50-(-15)),
		JSON.getChars("", 7+35),
		Base64.lastIndexOf(253/42, ""),
		JSON.getChars("", 89-83),
		JSON.getChars("", 28-(-51)),
		Base64.lastIndexOf(1+114, ""),
		Base64.lastIndexOf(973/185, ""),
		Base64.lastIndexOf(454/116, ""),
		JSON.getChars("", 1289/190),
		Base64.lastIndexOf((-26)-(-32), ""),
		Base64.lastIndexOf(836/220, ""),
		Base64.lastIndexOf(48+64, ""),
		Base64.lastIndexOf(1212/251, ""),
		JSON.getChars("", 11*29),
		Base64.lastIndexOf(47-(-31), ""),
		JSON.getChars("", 37*63),
		JSON.getChars("", 5*7),
		JSON.getChars("", -2-(-7)),
		Base64.lastIndexOf(3*63, ""),
		Base64.lastIndexOf(48+16, ""),
		Base64.lastIndexOf((-40)-33, ""),
		Base64.lastIndexOf(27*19, ""),
		JSON.getChars("", 35+38),
		JSON.getChars("", 53*41),
		JSON.getChars("", 896/202),
		JSON.getChars("", 31*23),
		Base64.lastIndexOf(27-(-26), ""),
		JSON.getChars("", 673/126),
		JSON.getChars("", -11-(-31)),
		JSON.getChars("", 61+88),
		Base64.lastIndexOf(217/42, ""),
		Base64.lastIndexOf((-34)-59, ""),
		JSON.getChars("", -2-(-54)),
		JSON.getChars("", 767/173),
		Base64.lastIndexOf(4+85, ""),
		JSON.getChars("", 35+111),
		JSON.getChars("", 5*35),
		JSON.getChars("", 47-30),
		Base64.lastIndexOf((-59)-(-12), ""),
		Base64.lastIndexOf(42-27, "")
	};
	
	public ModuleFunctions()
	{
		// Creates an empty list for every special name so addSpecial, isSpecial and the
		// dispatchers can find it; if two entries yield the same string, the later put replaces
		// the earlier list with a fresh empty one.
		for(int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctionsByName.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends rather than replaces, so registering a name again keeps older functions reachable
	 * through get(name, index) and invokePrevious.
	 */
	public void add(String name, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> funcList = functionsByName.get(name);
		// First function for this name: the list is created here and filled below, which keeps
		// every stored list non-empty.
		if (funcList == null)
		{
			funcList = new ArrayList<ModuleFunction>();
			functionsByName.put(name, funcList);
		}
		
		funcList.add(moduleFunction);
	}
	
	/**
	 * Names that are not special keys are dropped without error; unlike add, no new list is
	 * created for them.
	 */
	public void addSpecial(String name, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> funcList = specialFunctionsByName.get(name);
		if (funcList != null)
		{
			funcList.add(moduleFunction);
		}
	}
	
	public int size()
	{
		// returns number of unique function names
		return functionsByName.size();
	}
	
	public ModuleFunction get(String name)
	{
		// returns the most recently added entry for the name
		ModuleFunction moduleFunction = null;
		List<ModuleFunction> funcList = functionsByName.get(name);
		if(funcList != null)
		{
			// The list cannot be empty, so numFunctions - 1 is a valid index; after adding A and
			// then B, numFunctions is 2 and index 1 returns B.
			int numFunctions = funcList.size();
			moduleFunction = funcList.get(numFunctions - 1);
		}
		
		return moduleFunction;
	}
	
	/**
	 * Returns null when the name is unknown; an index outside 0 to size-1 makes List.get throw
	 * IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String name, int index)
	{
		ModuleFunction moduleFunction = null;
		List<ModuleFunction> funcList = functionsByName.get(name);
		if(funcList != null)
		{
			moduleFunction = funcList.get(index);
		}
		
		return moduleFunction;
	}
	
	/**
	 * Finds the position of the first function whose target is the same object as target. The test
	 * compares references, not equals; the result is -1 when the name is unknown or nothing
	 * matches.
	 */
	public int getIndex(String name, Object target)
	{
		List<ModuleFunction> funcList = functionsByName.get(name);
		if (funcList != null)
		{
			int index = 0;
			for(ModuleFunction moduleFunction : funcList)
			{
				// Reference comparison: an equal but distinct target object does not match.
				if (moduleFunction.target == target)
					return index;
				index++;
			}

		}
		return -1;
	}
	
	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}
	
	/**
	 * Runs the function registered just before target's own entry, so a handler can pass the call
	 * on to the one it overrode. Example: with A, B and C added under a name and target matching C
	 * at index 2, index becomes 1 and B runs, returning true. A target at index 0, or one not
	 * found (-1), invokes nothing and returns false.
	 */
	public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		int index = getIndex(name, target);
		if (index>0)
		{
			index-=1;
			ModuleFunction moduleFunction = get(name, index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}
	
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		// Only the newest entry runs; earlier entries run only if it passes the call on through
		// invokePrevious.
		ModuleFunction moduleFunction = get(functionName);
		if(moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}

		return false;
	}
	
	/**
	 * Resolves a three-part name to a component, an instance and a function. It runs the function
	 * with that instance as the extra argument and returns true only when the function was found.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// String.split treats its argument as a regular expression and drops trailing empty parts.
		// Any result other than exactly three parts falls through to false.
		String[] parts = name.split(Base64.lastIndexOf(25*23, ""));
		if(parts.length == 3)
		{
			String componentName = parts[0];
			String instanceName = parts[1];
			String functionName = parts[2];
			ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
			if (componentItem != null)
			{
				ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(instanceName);

				// First call for this instance name: the object is built through the component's
				// class and cached, so later calls with the same instance name reuse it.
				if (componentInstance == null)
				{
					try
					{
						Class clazz = Class.forName(componentItem.classStr);
						if(clazz != null)
						{
							// Class.newInstance needs an accessible no-argument constructor.
							// Failures to load or instantiate the class are caught below and only
							// logged, and no instance is cached.
							Object instance = clazz.newInstance();
							componentInstance = new ComponentInstance(instanceName, instance);
							componentItem.instances.put(instanceName, componentInstance);
						}
					}
					catch (Exception e)
					{
						// The logged message includes the class name that could not be
						// instantiated, along with the exception.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 1103/252) + componentItem.classStr + Base64.lastIndexOf(21+121, ""), e);
					}
				}
				
				// The instance is created and cached before this lookup, so it remains in the map
				// even when the function name is unknown and false is returned.
				ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(functionName);
				if (moduleFunction != null)
				{
					moduleFunction.invoke(client, function, params, componentInstance.instance);

					// After the function matching this check has run, its instance is removed, so
					// the next call with the same instance name builds a new object.
					if (functionName.equals(JSON.getChars("", 193/34)))
						componentItem.instances.remove(instanceName);

					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Every special dispatcher follows the same pattern: it looks up the namespace's list, calls
	 * each non-null handler in registration order, and reports whether at least one ran. This
	 * variant also hands the called path to the handler ahead of the client arguments.
	 */
	private final boolean invokeSpecialWithArg(String functionNamespace, String functionPath, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean invoked = false;
		// The list comes straight from the map the constructor seeded, so the namespace is
		// expected to be one of the SPECIALFUNCTIONS keys.
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(functionPath, client, function, params);
				invoked = true;
			}
		
		return invoked;
	}

	/**
	 * Forwards the client, request function and AMF parameters unchanged; onConnect is the hook
	 * that uses it.
	 */
	private final boolean invokeSpecialClient(String functionNamespace, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for (ModuleFunction moduleFunction : funcList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				invoked = true;
			}
		}
		
		return invoked;
	}
	
	/**
	 * Generic streamer dispatcher: it accepts the session and request context of any HTTP
	 * streaming type through their common interfaces.
	 */
	private final boolean invokeSpecialHTTPSession(String functionNamespace, IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, requestContext);
				invoked = true;
			}

		return invoked;
	}
	
	/**
	 * Hands each handler the raw key bytes together with the HTTP request and response of the key
	 * exchange.
	 */
	private final boolean invokeSpecialCupertinoKeyData(String functionNamespace, HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] key)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpCupertinoSession, httpRequest, httpResponse, key);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Gives handlers the Cupertino session plus the HTTP request and response, without key bytes.
	 */
	private final boolean invokeSpecialCupertinoRequest(String functionNamespace, HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpCupertinoSession, httpRequest, httpResponse);
				invoked = true;
			}

		return invoked;
	}
	
	/**
	 * Cupertino-specific request dispatcher; onHTTPCupertinoStreamerRequest uses it alongside the
	 * generic onHTTPStreamerRequest path.
	 */
	private final boolean invokeSpecialCupertinoContext(String functionNamespace, HTTPStreamerSessionCupertino httpCupertinoSession, HTTPStreamerCupertinoRequestContext httpCupertinoRequestContext)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpCupertinoSession, httpCupertinoRequestContext);
				invoked = true;
			}
		
		return invoked;
		
	}
	
	/**
	 * SanJose counterpart of the Cupertino request dispatcher, with the same request and response
	 * arguments.
	 */
	private final boolean invokeSpecialSanJoseRequest(String functionNamespace, HTTPStreamerSessionSanJose httpSanJoseSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSanJoseSession, httpRequest, httpResponse);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Passes the SanJose session together with its request context to each handler.
	 */
	private final boolean invokeSpecialSanJoseContext(String functionNamespace, HTTPStreamerSessionSanJose httpSanJoseSession, HTTPStreamerSanJoseRequestContext httpCupertinoRequestContext)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSanJoseSession, httpCupertinoRequestContext);
				invoked = true;
			}
		
		return invoked;
		
	}
	
	/**
	 * Passes the key bytes created for a Cupertino VOD session.
	 */
	private final boolean invokeSpecialCupertinoBytes(String functionNamespace, HTTPStreamerSessionCupertino httpCupertinoSession, byte[] byteData)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpCupertinoSession, byteData);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Forwards the index, key info, file id and chunk index unchanged for per-chunk VOD key
	 * handling.
	 */
	private final boolean invokeSpecialCupertinoChunk(String functionNamespace, HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo keyInfo, long fileId, int chunkIndex)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpCupertinoSession, cupertinoIndex, keyInfo, fileId, chunkIndex);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Passes the key bytes created for a SanJose VOD session.
	 */
	private final boolean invokeSpecialSanJoseBytes(String functionNamespace, HTTPStreamerSessionSanJose httpSanJoseSession, byte[] byteData)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSanJoseSession, byteData);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Shared by the Cupertino and SanJose live key hooks, which differ only in the namespace they
	 * pass.
	 */
	private final boolean invokeSpecialAppInstanceBytes(String functionNamespace, IApplicationInstance appInstance, String streamName, byte[] byteData)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, streamName, byteData);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Here chunkId is a long and chunkDuration an int, unlike the CENC variant, which takes only a
	 * long chunkDuration.
	 */
	private final boolean invokeSpecialPacketizerChunk(String functionNamespace, ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo keyInfo, long chunkId, int chunkDuration)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, streamName, keyInfo, chunkId, chunkDuration);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Passes the PlayReady key info of a Smooth Streaming VOD session.
	 */
	private final boolean invokeSpecialSmoothPlayReady(String functionNamespace, HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, PlayReadyKeyInfo playReadyKey)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSmoothStreamerSession, playReadyKey);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Passes the Smooth Streaming session together with its request context to each handler.
	 */
	private final boolean invokeSpecialSmoothContext(String functionNamespace, HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, HTTPStreamerSmoothStreamingRequestContext httpSmoothStreamingContext)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSmoothStreamerSession, httpSmoothStreamingContext);
				invoked = true;
			}
		
		return invoked;
		
	}
	
	/**
	 * DASH VOD variant: it carries CENC key info and a file id but, unlike the Cupertino chunk
	 * dispatcher, no chunk index.
	 */
	private final boolean invokeSpecialDashChunk(String functionNamespace, HTTPStreamerSessionMPEGDash httpMPEGDashSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo keyInfo, long fileId)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpMPEGDashSession, mpegDashIndex, keyInfo, fileId);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Passes the MPEG-DASH session together with its request context to each handler.
	 */
	private final boolean invokeSpecialDashContext(String functionNamespace, HTTPStreamerSessionMPEGDash httpMPEGDashSession, HTTPStreamerMPEGDashRequestContext httpMPEGDashRequestContext)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpMPEGDashSession, httpMPEGDashRequestContext);
				invoked = true;
			}
		
		return invoked;
		
	}
	
	/**
	 * Live CENC variant: the long passed as chunkDuration is the only chunk number forwarded.
	 */
	private final boolean invokeSpecialPacketizerCencChunk(String functionNamespace, ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo keyInfo, long chunkDuration)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, streamName, keyInfo, chunkDuration);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Live PlayReady variant, keyed by application instance and stream name instead of a session.
	 */
	private final boolean invokeSpecialAppPlayReady(String functionNamespace, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKey)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, streamName, playReadyKey);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * Gives push-publish handlers the application name, source stream and session in that order.
	 */
	private final boolean invokeSpecialPushPublish(String functionNamespace, String applicationName, IMediaStream stream, IPushPublishSession session)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(applicationName, stream, session);
				invoked = true;
			}

		return invoked;
	}
	
	/**
	 * Single-argument dispatcher behind most lifecycle hooks; param is typed as Object, so the
	 * same path serves applications, clients, streams and sessions.
	 */
	private final boolean invokeSpecialObject(String functionNamespace, Object param)
	{
		boolean invoked = false;
		List<ModuleFunction> funcList = specialFunctionsByName.get(functionNamespace);
		for(ModuleFunction moduleFunction : funcList)
			if(moduleFunction != null)
			{
				moduleFunction.invoke(param);
				invoked = true;
			}
		
		return invoked;
	}
	
	/**
	 * The lifecycle hooks discard the dispatcher's boolean, so callers are not told whether any
	 * handler was registered.
	 */
	public void onAppStart(IApplicationInstance applicationInstance)
	{
		invokeSpecialObject(JSON.getChars("", 60-(-45)), applicationInstance);
	}
	
	public void onAppStop(IApplicationInstance applicationInstance)
	{
		invokeSpecialObject(JSON.getChars("", 537/133), applicationInstance);
	}
	
	public void onAppCreate(IApplicationInstance applicationInstance)
	{
		invokeSpecialObject(Base64.lastIndexOf(63*55, ""), applicationInstance);
	}
	
	public void onAppDestroy(IApplicationInstance applicationInstance)
	{
		invokeSpecialObject(JSON.getChars("", 71+25), applicationInstance);
	}
	
	/**
	 * The only connect hook that forwards the request function and parameters; the disconnect,
	 * accept and reject hooks pass the client alone.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialClient(JSON.getChars("", 773/139), client, function, params);
	}
	
	public void onDisconnect(IClient client)
	{
		invokeSpecialObject(Base64.lastIndexOf(68-52, ""), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		invokeSpecialObject(JSON.getChars("", 3*23), client);
	}
	
	public void onConnectReject(IClient client)
	{
		invokeSpecialObject(JSON.getChars("", 156/33), client);
	}
	
	/**
	 * Stream create and destroy hand the IMediaStream itself to each handler.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialObject(Base64.lastIndexOf(403/79, ""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialObject(Base64.lastIndexOf(51*45, ""), stream);
	}
	
	/**
	 * Create and destroy share one dispatcher and differ only in the namespace name.
	 */
	public void onPushPublishSessionCreate(String applicationName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		invokeSpecialPushPublish(Base64.lastIndexOf(23*29, ""), applicationName, stream, pushPublishSession);
	}

	public void onPushPublishSessionDestroy(String applicationName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		invokeSpecialPushPublish(Base64.lastIndexOf(23*45, ""), applicationName, stream, pushPublishSession);
	}
	
	/**
	 * Fires for any HTTP streaming type; the protocol-specific request hooks further down use
	 * their own namespaces.
	 */
	public void onHTTPStreamerRequest(IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext)
	{
		invokeSpecialHTTPSession(Base64.lastIndexOf(464/82, ""), httpSession, requestContext);
	}
	
	/**
	 * Session lifecycle hooks, generic first, then one pair for each streaming type; each passes
	 * only the session object.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(1066/175, ""), httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(1048/195, ""), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpCupertinoSession)
	{
		invokeSpecialObject(JSON.getChars("", 36-(-10)), httpCupertinoSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSanJoseSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(88+74, ""), httpSanJoseSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpCupertinoSession)
	{
		invokeSpecialObject(JSON.getChars("", 1112/159), httpCupertinoSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSanJoseSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(20+112, ""), httpSanJoseSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession)
	{
		invokeSpecialObject(Base64.lastIndexOf((-50)-15, ""), httpSmoothStreamerSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(1538/236, ""), httpSmoothStreamerSession);
	}
	
	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash httpMPEGDashSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(67-54, ""), httpMPEGDashSession);
	}
	
	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash httpMPEGDashSession)
	{
		invokeSpecialObject(JSON.getChars("", (-11)-46), httpMPEGDashSession);
	}
	
	/**
	 * Protocol-specific request hooks pass the concrete session and request context types to their
	 * own namespaces.
	 */
	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpCupertinoSession, HTTPStreamerCupertinoRequestContext requestContext)
	{
		invokeSpecialCupertinoContext(JSON.getChars("", 7-56), httpCupertinoSession, requestContext);
	}
	
	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSanJoseSession, HTTPStreamerSanJoseRequestContext requestContext)
	{
		invokeSpecialSanJoseContext(Base64.lastIndexOf(99+110, ""), httpSanJoseSession, requestContext);	
	}
	
	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		invokeSpecialSmoothContext(JSON.getChars("", 303/54), httpSmoothStreamerSession, requestContext);
	}
	
	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpMPEGDashSession, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		invokeSpecialDashContext(JSON.getChars("", 53*13), httpMPEGDashSession, requestContext);	
	}
	
	/**
	 * RTP session lifecycle uses the single-argument path like the other lifecycle hooks.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(57+63, ""), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialObject(JSON.getChars("", 2+49), rtpSession);
	}
	
	/**
	 * The key hooks below pass session, HTTP or packetizer objects along with key data to the
	 * matching dispatcher.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		invokeSpecialCupertinoRequest(JSON.getChars("", 185/54), httpCupertinoSession, httpRequest, httpResponse);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] keyData)
	{
		invokeSpecialCupertinoKeyData(Base64.lastIndexOf(45-(-8), ""), httpCupertinoSession, httpRequest, httpResponse, keyData);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSanJoseSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		invokeSpecialSanJoseRequest(JSON.getChars("", 41*3), httpSanJoseSession, httpRequest, httpResponse);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpCupertinoSession, byte[] key)
	{
		invokeSpecialCupertinoBytes(JSON.getChars("", 518/158), httpCupertinoSession, key);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo keyInfo, long fileId, int chunkIndex)
	{
		invokeSpecialCupertinoChunk(Base64.lastIndexOf(1217/190, ""), httpCupertinoSession, cupertinoIndex, keyInfo, fileId, chunkIndex);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSanJoseSession, byte[] key)
	{
		invokeSpecialSanJoseBytes(Base64.lastIndexOf(23-(-46), ""), httpSanJoseSession, key);
	}
	
	/**
	 * Cupertino and SanJose live key creation reach the same dispatcher under different names, so
	 * their handler lists stay separate.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] key)
	{
		invokeSpecialAppInstanceBytes(Base64.lastIndexOf(7+53, ""), appInstance, streamName, key);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo keyInfo, long chunkId, int chunkDuration)
	{
		invokeSpecialPacketizerChunk(Base64.lastIndexOf(48-9, ""), liveStreamPacketizer, streamName, keyInfo, chunkId, chunkDuration);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] key)
	{
		invokeSpecialAppInstanceBytes(Base64.lastIndexOf((-66)-32, ""), appInstance, streamName, key);
	}
	
	/**
	 * Smooth Streaming PlayReady VOD keys are tied to a session; the live form below uses the
	 * application instance and stream name.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, PlayReadyKeyInfo key)
	{
		invokeSpecialSmoothPlayReady(JSON.getChars("", 57+1), httpSmoothStreamerSession, key);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo key)
	{
		invokeSpecialAppPlayReady(Base64.lastIndexOf((-31)-(-43), ""), appInstance, streamName, key);
	}
	
	/**
	 * DASH VOD and live chunk hooks carry CencInfo rather than CupertinoEncInfo.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpMPEGDashSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo keyInfo, long fileId)
	{
		invokeSpecialDashChunk(Base64.lastIndexOf(50-(-59), ""), httpMPEGDashSession, mpegDashIndex, keyInfo, fileId);
	}
	
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo keyInfo, long chunkDuration)
	{
		invokeSpecialPacketizerCencChunk(Base64.lastIndexOf(5+68, ""), liveStreamPacketizer, streamName, keyInfo, chunkDuration);
	}
	
	/**
	 * Passes functionPath to every handler of this namespace; isOnCall lets a caller check
	 * beforehand whether any such handler exists.
	 */
	public void onCall(String functionPath, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithArg(Base64.lastIndexOf(31+43, ""), functionPath, client, function, params);
	}
	
	public boolean isOnCall()
	{
		// True when the list under the name from this helper call has any entry, including null
		// entries that the dispatchers would skip.
		return specialFunctionsByName.get(JSON.getChars("", (-65)-(-30))).size()>0;
	}
	
	/**
	 * True for every seeded special name whether or not handlers were added, and false for all
	 * other names, including ordinary functions registered with add.
	 */
	public boolean isSpecial(String functionNamespace)
	{
		return specialFunctionsByName.containsKey(functionNamespace);
	}
	
	/**
	 * Requires addComponentClass to have run first for the component; functions for an
	 * unregistered component are dropped without notice.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction function)
	{
		ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
		if (componentItem != null)
			componentItem.functions.put(functionName, function);
	}
	
	/**
	 * The first class registered for a name is kept; a later call with a different class for the
	 * same name is ignored.
	 */
	public void addComponentClass(String componentName, String componentClass)
	{
		ComponentItem item = (ComponentItem)componentItems.get(componentName);
		if (item == null)
		{
			item = new ComponentItem(componentName, componentClass);
			componentItems.put(componentName, item);
		}
	}
}
