package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// J1-J3: the server started from this checkout's conf/, up to its licence gates
public class ServerTest
{
	private static Server server = null;

	@BeforeClass
	public static void startServer()
	{
		server = Server.getInstance();
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stopServer();
	}

	@Test
	public void startsTheVHostsOfVHostsXmlAndRefusesWithoutLicence()
	{
		assertTrue(server.isVHostRunning("_defaultVHost_"));
		assertNotNull(VHostSingleton.getInstance("_defaultVHost_"));
		assertTrue(server.getVHostList().getVHostMap().containsKey("_defaultVHost_"));
		// the licence data hold no key: the server-level check refuses every connection
		assertFalse(server.getLicenseValidator().validateLicense(server.getLicenseCounter(0), null, new byte[0]));
		assertFalse(server.isDVRAvailable());
	}

	@Test
	public void commandPortAnswersAnUnauthorizedRequestWith404() throws Exception
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		server.setCommandInterfaceHostPort(hostPort);
		server.startCommandInterface();
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write("GET /vhost/status HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
			out.flush();
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[256];
			int len = in.read(buf);
			assertTrue(len > 0);
			assertTrue(new String(buf, 0, len, "US-ASCII").contains("404"));
		}
		finally
		{
			server.stopCommandInterface();
		}
	}

	@Test
	public void adminAgentUsesThePlatformMBeanServer()
	{
		new AdminAgent(server, server.getVHostList());
		assertTrue(AdminAgent.isMBeanServerRunning());
		assertEquals(7L, AdminAgent.getMBeanValueLong("lanteza:type=Missing", "Count", 7L));
	}
}
