/*
 * processFunctions runs each complete message through processFunction, logging any exception and
 * going on with the next one. processFunction picks a path by type: 18 and 15 go to the stream
 * named by src, 19 and 16 are parsed as shared object messages, and 20 and 17 are dispatched by
 * the string at the head of their AMF body. Any other type is ignored.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the complete messages (request functions) a client sent: data messages go to their
 * stream, commands to connect, to the call results (_result, _error) or to the application's
 * module functions, shared object messages to the shared object actions.
 */
public class RequestProcessFunctions
{
	// shared object events
	public static final int SO_USE = 1;
	public static final int SO_RELEASE = 2;
	public static final int SO_REQUEST_CHANGE = 3;
	public static final int SO_SEND_MESSAGE = 6;
	public static final int SO_REQUEST_REMOVE = 10;

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator it = functions.iterator(); it.hasNext();)
		{
			RequestFunction function = (RequestFunction)it.next();
			// A message whose body has not fully arrived is skipped but stays in the list.
			if (function.isPartial())
				continue;
			try
			{
				processFunction(vhost, client, function);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: " + function, e);
			}
		}
	}

	/**
	 * Null when the client has no application instance, when src is zero or negative, or when the
	 * instance has no stream map.
	 */
	private static IMediaStream getStream(Client client, int src)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null || src <= 0)
			return null;
		MediaStreamMap streams = appInstance.getStreams();
		return streams == null ? null : streams.getStream(client, src);
	}

	public static void processFunction(IVHost vhost, Client client, RequestFunction function)
	{
		int type = function.getType();
		if (type == 18 || type == 15)
		{
			IMediaStream stream = getStream(client, function.getSrc());
			if (stream != null)
				stream.handleCallback(function);
			return;
		}

		if (type == 19 || type == 16)
		{
			processSharedObject(client, function);
			return;
		}

		if (type != 20 && type != 17)
			return;

		AMFDataList params = function.getMessage();
		// An empty body, a body getMessage could not parse (null), or a first value that is not a
		// string ends here without a log.
		if (params == null || params.size() == 0 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String name = params.getString(0);

		if (name.equals("connect"))
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		// connect, _result and _error are handled before the instance check, so they work for a
		// client that has no application instance.
		if (name.equals("_result") || name.equals("_error"))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions: call before connect: " + name);
			return;
		}

		ModuleFunctions moduleFunctions = appInstance.getModFunctions();
		// Lookup order is a module function with the exact name, then a component call when the
		// name holds a slash, then the onCall catch-all if one is set; a warning is logged only
		// when all three fail.
		if (moduleFunctions.invoke(name, client, function, params))
			return;
		if (name.indexOf('/') >= 0 && moduleFunctions.invokeComponent(name, client, function, params))
			return;
		if (moduleFunctions.isOnCall())
		{
			moduleFunctions.onCall(name, client, function, params);
			return;
		}
		WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions: function not found: " + name);
	}

	private static String readUTF(ByteBuffer in)
	{
		// Unsigned 16-bit big-endian length, then that many UTF-8 bytes; e.g. 00 03 followed by
		// the bytes of "abc" gives "abc".
		int len = in.getShort() & 0xFFFF;
		byte[] b = new byte[len];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * A shared object message: name, version, flags (2: persistent), a reserved word, then
	 * events of type (1 byte), length (4 bytes) and body.
	 */
	public static void processSharedObject(Client client, RequestFunction function)
	{
		byte[] data = function.getData();
		if (data == null || client.getAppInstance() == null)
			return;
		ByteBuffer in = ByteBuffer.wrap(data, 0, function.getSize());
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		if (function.getType() == 16)
		{
			in.get(); // format byte of AMF3 messages
			context.setObjectEncoding(0);
		}

		String soName = readUTF(in);
		in.getInt(); // version
		int flags = in.getInt();
		in.getInt(); // reserved
		boolean persistent = (flags & 2) != 0;

		// Five bytes is the least an event header needs (a type byte plus a 4-byte length); a
		// shorter tail ends the loop.
		while (in.remaining() >= 5)
		{
			int eventType = in.get() & 0xFF;
			int eventLen = in.getInt();
			// A bad length stops the rest of the message; events before it have already been
			// applied.
			if (eventLen < 0 || eventLen > in.remaining())
				break;
			ByteBuffer event = ByteBuffer.wrap(data, in.position(), eventLen);
			// The outer buffer moves past the whole body here, so the next event header is found
			// even when a handler reads only part of the body.
			in.position(in.position() + eventLen);

			switch (eventType)
			{
			case SO_USE:
				SharedObjectActions.connect(client, soName, persistent, context);
				break;
			case SO_RELEASE:
				SharedObjectActions.disconnect(client, soName, persistent, context);
				break;
			case SO_REQUEST_CHANGE:
			{
				String slotName = readUTF(event);
				byte[] value = new byte[event.remaining()];
				event.get(value);
				SharedObjectActions.setValue(client, soName, persistent, slotName, value, context);
				break;
			}
			case SO_SEND_MESSAGE:
			{
				byte[] message = new byte[event.remaining()];
				event.get(message);
				// Only the first value is decoded, with a fresh context, to get the handler name;
				// the whole body is passed on undecoded.
				AMFData handler = AMFData.deserializeInnerObject(ByteBuffer.wrap(message), AMFData.createContextDeserialize());
				String handlerName = handler == null ? null : handler.toString();
				SharedObjectActions.send(client, soName, persistent, handlerName, message, context);
				break;
			}
			case SO_REQUEST_REMOVE:
				SharedObjectActions.delete(client, soName, persistent, readUTF(event), context);
				break;
			default:
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions: unknown shared object event: " + eventType);
				break;
			}
		}
	}
}
