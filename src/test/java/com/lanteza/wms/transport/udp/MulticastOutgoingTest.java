/*
 * Opens an outgoing multicast connection through a MulticastOutgoing set up on a proxied vhost,
 * and checks that the socket's remote address is the group and port it was asked for.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import org.junit.Test;

public class MulticastOutgoingTest
{
	// an outgoing multicast connection sends to its group and port
	@Test
	public void connectionSendsToItsGroup()
	{
		final ThreadPool pool = new ThreadPool(null, "t");
		// Only getTransportThreadPool gets an answer, the pool made above; every other vhost call
		// returns null.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class}, (p, m, a) -> m.getName().equals("getTransportThreadPool") ? pool : null);
		MulticastOutgoing outgoing = new MulticastOutgoing();
		outgoing.init(1, vhost);
		MulticastOutgoingConnection conn = (MulticastOutgoingConnection)outgoing.connect(new RTPUDPDatagramConfig(), "239.255.38.92", 45892);
		try
		{
			assertEquals(new InetSocketAddress("239.255.38.92", 45892), conn.socket.getRemoteSocketAddress());
		}
		finally
		{
			// Being in finally, the disconnect runs even when the assertion fails.
			outgoing.disconnect(conn);
		}
	}
}
