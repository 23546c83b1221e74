// Stand-in for the BuyDRM key server (outside host): answers the module's key requests with a PlayReady key on this machine.
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.module.KeyServerStandIn;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Answers a key request (a POST, the resource is the request) with an XML document holding the key
 * id (hex), the content key (Base64), the key checksum (Base64: the first 8 bytes of the key id
 * encrypted with the content key, AES-ECB) and a licence URL on this stand-in. A GET of "/" is a
 * ping and gets 200. Start: java ... BuyDRMKeyServerStandIn [port]
 */
public class BuyDRMKeyServerStandIn extends KeyServerStandIn
{
	@Override
	protected void answer(HttpExchange exchange, String resource, Key key) throws IOException
	{
		if (key == null)
		{
			send(exchange, 200, null, new byte[0]);
			return;
		}
		send(exchange, 200, "text/xml", keyDocument(key, hex(key.keyId)));
	}

	public static void main(String[] args) throws Exception
	{
		BuyDRMKeyServerStandIn standIn = new BuyDRMKeyServerStandIn();
		standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("BuyDRM key server stand-in: " + standIn.getBaseURL());
	}
}
