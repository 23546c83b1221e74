// Stand-in for the Verimatrix key server (outside host): answers the module's pings and key file requests on this machine.
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.drm.module.KeyServerStandIn;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * A GET of "/" is a ping and gets 200. A GET of a resource (path and query) is a key file request:
 * the answer's body is the 16 key bytes (HLS and DASH take the key from the body); the headers carry
 * the key as hex (Smooth takes it from there), the key id and the base URL players fetch keys from.
 * Start: java ... VerimatrixKeyServerStandIn [port]
 */
public class VerimatrixKeyServerStandIn extends KeyServerStandIn
{
	@Override
	protected void answer(HttpExchange exchange, String resource, Key key) throws IOException
	{
		if (key == null)
		{
			send(exchange, 200, null, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Key", hex(key.contentKey));
		exchange.getResponseHeaders().set("KeyId", hex(key.keyId));
		exchange.getResponseHeaders().set("Location", getBaseURL() + "/key");
		send(exchange, 200, "application/octet-stream", key.contentKey);
	}

	public static void main(String[] args) throws Exception
	{
		VerimatrixKeyServerStandIn standIn = new VerimatrixKeyServerStandIn();
		standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Verimatrix key server stand-in: " + standIn.getBaseURL());
	}
}
