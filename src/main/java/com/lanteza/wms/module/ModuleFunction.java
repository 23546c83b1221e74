/*
 * Holds one reflected handler method and calls it through a family of invoke overloads, one per
 * kind of server event: client requests, HTTP streaming sessions (Cupertino, San Jose, Smooth
 * Streaming, MPEG-DASH), encryption-key hooks for live packetizers and files, push-publish
 * sessions and a single generic object. Each overload packs its arguments into an Object array in
 * the order given and passes it to Method.invoke, so the stored method's parameter list must match
 * that overload's count and types. Any exception from the call is logged together with the stored
 * function name and then swallowed, so callers never see a failure.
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	/**
	 * Stored alongside the method; none of the invoke overloads below read it.
	 */
	Class handlerClass = null;
	Method handlerMethod = null;
	String functionName = null;
	/**
	 * Receiver for every overload except the one with an explicit object argument; for a static
	 * handler method Method.invoke ignores it, so null is acceptable there.
	 */
	Object target = null;

	/**
	 * Stores the four values as given, without checks or copies.
	 */
	public ModuleFunction(Class handlerClass, Method handlerMethod, String functionName, Object target)
	{
		this.handlerClass = handlerClass;
		this.handlerMethod = handlerMethod;
		this.functionName = functionName;
		this.target = target;
	}

	/**
	 * Passes the caller's functionName to the handler as its first argument, while the error log
	 * below uses the stored this.functionName, so the two names can differ.
	 */
	public void invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Method.invoke wraps any exception thrown inside the handler in
			// InvocationTargetException, and a mismatched argument list raises
			// IllegalArgumentException; both are caught below.
			handlerMethod.invoke(target, new Object[] { functionName, client, function, params });
		}
		catch (Exception e)
		{
			// Logs a helper-built message prefix plus the stored name and returns normally, so the
			// caller cannot tell that the handler failed.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 974/160)+this.functionName, e);
		}
	}

	/**
	 * Unlike the other overloads, the receiver is the object argument rather than the stored
	 * target, so one ModuleFunction can serve several instances of the handler's class.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object object)
	{
		try
		{
			handlerMethod.invoke(object, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(-38-2, "")+functionName, e);
		}
	}

	/**
	 * Generic streaming-session form; the handler receives the interface-typed session and request
	 * context in that order.
	 */
	public void invoke(IHTTPStreamerSession httpstreamersession, IHTTPStreamerRequestContext request)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamersession, request });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(114+93, "")+functionName, e);
		}
	}

	/**
	 * The Java compiler picks among the Cupertino overloads by the static argument types at the
	 * call site, so the handler must declare exactly these three parameters.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpstreamersession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamersession, req, resp });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(-52-35, "")+functionName, e);
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpstreamersession, HTTPStreamerCupertinoRequestContext request)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamersession, request });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(-7-(-40), "")+functionName, e);
		}
	}

	/**
	 * The key array reference is passed straight through, so the handler sees the caller's array,
	 * and any change it makes is visible to the caller.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpstreamersession, IHTTPRequest req, IHTTPResponse resp, byte[] aesKey)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamersession, req, resp, aesKey });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(4+22, "")+functionName, e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpstreamer, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamer, req,  resp });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 35+116)+functionName, e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpstreamer, HTTPStreamerSanJoseRequestContext request)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamer, request });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 745/221)+functionName, e);
		}
	}

	/**
	 * Session plus raw bytes; this is the Cupertino counterpart of the San Jose byte-array
	 * overload further down.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpstreamer, byte[] d)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamer, d });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 55*23)+functionName, e);
		}
	}

	/**
	 * The long and int arguments are autoboxed into the Object array, and Method.invoke unboxes
	 * them again when the handler declares primitive long and int parameters.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpstreamer, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo keyInfo, long rolloverCount, int rolloverSize)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamer, index, keyInfo, rolloverCount, rolloverSize });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(-46+96, "")+functionName, e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpstreamer, byte[] d)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamer, d });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 827/125)+functionName, e);
		}
	}

	/**
	 * File-level hook that receives an application instance, a media path and an init vector, with
	 * no session involved.
	 */
	public void invoke(IApplicationInstance appInstance, String mediaFilePath, byte[] initVector)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { appInstance, mediaFilePath, initVector });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 25*17)+functionName, e);
		}
	}

	/**
	 * Live-packetizer hook for Cupertino key info; newStartTime is a long and rolloverCount an
	 * int, both boxed as above.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String mediaFilePath, CupertinoEncInfo keyInfo, long newStartTime, int rolloverCount)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { liveStreamPacketizer, mediaFilePath, keyInfo, newStartTime, rolloverCount });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 8-28)+functionName, e);
		}
	}

	/**
	 * Smooth Streaming key hook; the handler gets the session and the PlayReady key info object.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpstreamer, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamer, keyInfo });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(42-(-54), "")+functionName, e);
		}
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer httpstreamer, HTTPStreamerSmoothStreamingRequestContext request)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamer, request });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 44-14)+functionName, e);
		}
	}

	/**
	 * MPEG-DASH key hook; rolloverCount is a long here, unlike the int rolloverSize in the
	 * Cupertino version.
	 */
	public void invoke(HTTPStreamerSessionMPEGDash httpstreamer, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long rolloverCount)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamer, index, cencInfo, rolloverCount });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(174/48, "")+functionName, e);
		}
	}

	public void invoke(HTTPStreamerSessionMPEGDash httpstreamer, HTTPStreamerMPEGDashRequestContext request)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { httpstreamer, request });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 177/54)+functionName, e);
		}
	}

	/**
	 * Live-packetizer counterpart of the DASH hook, with loopCount boxed as a Long.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String mediaFilePath, CencInfo cencInfo, long loopCount)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { liveStreamPacketizer, mediaFilePath, cencInfo, loopCount });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(44+121, "")+functionName, e);
		}
	}

	/**
	 * Push-publish event: the publish name, the media stream and the session are passed in that
	 * order.
	 */
	public void invoke(String pushPublishName, IMediaStream stream, IPushPublishSession session)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { pushPublishName, stream, session });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(-33-54, "")+functionName, e);
		}
	}

	public void invoke(IApplicationInstance appInstance, String mediaFilePath, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { appInstance, mediaFilePath, keyInfo });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(377/86, "")+functionName, e);
		}
	}

	/**
	 * Same argument list as the explicit-object form, but the call goes to the stored target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.getChars("", 45-37)+functionName, e);
		}
	}

	/**
	 * The argument becomes the sole element of the array, so passing an Object[] here hands the
	 * handler one array argument rather than spreading its elements.
	 */
	public void invoke(Object object)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { object });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(11-(-22), "")+functionName, e);
		}
	}

}
