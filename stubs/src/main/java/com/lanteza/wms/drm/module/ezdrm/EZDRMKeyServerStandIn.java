// Stand-in for the EZDRM key server (outside host): answers the module's key requests with a PlayReady key on this machine.
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.drm.module.KeyServerStandIn;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Answers a key request (a POST, the resource is the request) with an XML document holding the key
 * id (GUID form), the content key and key checksum (Base64) and a licence URL on this stand-in.
 * A GET of "/" is a ping and gets 200. Start: java ... EZDRMKeyServerStandIn [port]
 */
public class EZDRMKeyServerStandIn extends KeyServerStandIn
{
	@Override
	protected void answer(HttpExchange exchange, String resource, Key key) throws IOException
	{
		if (key == null)
		{
			send(exchange, 200, null, new byte[0]);
			return;
		}
		String id = hex(key.keyId);
		String guid = id.substring(0, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16) + "-" + id.substring(16, 20) + "-" + id.substring(20);
		send(exchange, 200, "text/xml", keyDocument(key, guid));
	}

	public static void main(String[] args) throws Exception
	{
		EZDRMKeyServerStandIn standIn = new EZDRMKeyServerStandIn();
		standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("EZDRM key server stand-in: " + standIn.getBaseURL());
	}
}
