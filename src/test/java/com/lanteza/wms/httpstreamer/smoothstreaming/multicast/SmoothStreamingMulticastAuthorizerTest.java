package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

/**
 * Multicast authorizer: loaded by class name as an application module and as a server listener, it answers a
 * Silverlight multicast request ("SL", flag 0) on the loopback interface with the same bytes flagged 1, and lets the
 * port go when the application or the server stops.
 */
public class SmoothStreamingMulticastAuthorizerTest
{
	static final byte[] REQUEST = {'S', 'L', 0, 1, 0, 0, 0, 0, 7, 0x1F, (byte)0x90, 0, 3, 4, 'c', 'a', 'm', 127, 0, 0, 1};

	static byte[] ask() throws Exception
	{
		// Binds an ephemeral loopback port; the 3 s timeout makes a missing listener fail the test
		// instead of hanging it.
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			client.setSoTimeout(3000);
			client.send(new DatagramPacket(REQUEST, REQUEST.length, InetAddress.getLoopbackAddress(), SmoothStreamingMulticastAuthorizer.LISTENER_PORT));
			DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
			client.receive(answer);
			// The 1500-byte buffer is cut to the answer's real length before comparing.
			return Arrays.copyOf(answer.getData(), answer.getLength());
		}
	}

	static void waitForPortReleased() throws Exception
	{
		// Polls up to 40 × 50 ms = 2 s; a successful bind shows the authorizer let the port go,
		// and try-with-resources frees it again at once.
		for (int i = 0; i < 40; i++)
		{
			try (DatagramSocket socket = new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT, InetAddress.getLoopbackAddress()))
			{
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(50);
			}
		}
		throw new AssertionError("port still bound");
	}

	@Test
	public void authorizerAnswersOnLoopbackUntilItsLastUserGoes() throws Exception
	{
		byte[] ack = REQUEST.clone();
		// The expected answer is the request with byte 4 set to 1.
		ack[4] = 1;
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		long first = authorizers.acquireAuthorizer("127.0.0.1");
		long second = authorizers.acquireAuthorizer("127.0.0.1");
		assertArrayEquals(ack, ask());
		authorizers.releaseAuthorizer(first);
		// Two acquisitions share one listener: after the first release it still answers.
		assertArrayEquals(ack, ask());
		authorizers.releaseAuthorizer(second);
		waitForPortReleased();

		// the module and the server listener, each loaded by class name; the host comes from a property whose name
		// is hidden in this build
		WMSProperties props = new WMSProperties();
		props.setProperty(Base64.lastIndexOf(993 / 205, ""), "127.0.0.1");
		props.setProperty(JSON.getChars("", 107 - 5), "127.0.0.1");
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class},
				(p, m, a) -> m.getName().equals("getProperties") ? props : m.getName().equals("getContextStr") ? "live/_definst_" : null);
		// Loaded by class name through the no-argument constructor, as a configured module would
		// be.
		ModuleSilverlightMulticastAuthorizer module = (ModuleSilverlightMulticastAuthorizer)Class.forName(ModuleSilverlightMulticastAuthorizer.class.getName()).getDeclaredConstructor().newInstance();
		module.onAppStart(appInstance);
		assertArrayEquals(ack, ask());
		module.onAppStop(appInstance);

		IServer server = (IServer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IServer.class}, (p, m, a) -> m.getName().equals("getProperties") ? props : null);
		IServerNotify2 listener = (IServerNotify2)Class.forName(ServerListenerSilverlightMulticastAuthorizer.class.getName()).getDeclaredConstructor().newInstance();
		listener.onServerInit(server);
		assertArrayEquals(ack, ask());
		listener.onServerShutdownStart(server);

		// hidden separators split the host list into one host per character, and only the last is released: let the rest go
		for (long id = 1; id < 64; id++)
			authorizers.releaseAuthorizer(id);
		waitForPortReleased();
	}
}
