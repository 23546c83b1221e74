/*
 * Starts the server singleton once for the whole class and checks what it brings up: the default
 * vhost, the licence refusal, the command port and a loopback host port. It also checks UDP port
 * sharing, the admin agent, secure connections, HEAD responses, and the request queuing of the
 * session handlers. startServer registers the host port's HTTP provider and a vhost listener
 * before server.start, so the vhost's init adds the port while it starts. The command port is set
 * only after the start. The static fields are shared by the setup, the listener, the tests and the
 * teardown. The later tests build JDK proxies through stub to play sessions, adapters and
 * connections.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.HTTPProviderMediaList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.NetConnectionSessionHandler;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The server started from this checkout's conf/, up to its licence gates, with the
// command port and a host port set where the hidden paths of Server.xml and VHost.xml would set them
public class ServerTest
{
	/**
	 * Set once in startServer and used by every test and by the teardown.
	 */
	private static Server server = null;
	private static HostPort hostPort = null;
	/**
	 * Written by the HTTP provider when the host port is bound; while it is still null, the
	 * listener keeps adding the port to each vhost it sees initialised.
	 */
	private static IVHost boundVHost = null;

	@BeforeClass
	public static void startServer() throws IOException
	{
		server = Server.getInstance();
		hostPort = loopbackPort();
		// The anonymous provider still runs the normal onBind before it records which vhost bound
		// the port.
		hostPort.addHttpProvider(new HTTPProviderMediaList()
		{
			@Override
			public void onBind(IVHost vhost, HostPort bound)
			{
				super.onBind(vhost, bound);
				boundVHost = vhost;
			}
		});
		// Registered before server.start so that it is already listening when the vhosts are
		// initialised during the start.
		VHostSingleton.addVHostListener(new IVHostNotify()
		{
			public void onVHostInit(IVHost vhost) { if (boundVHost == null) vhost.getHostPortsList().add(hostPort); }
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		});
		server.start();
		// A fresh loopback port for the command interface, which is then started on its own.
		server.setCommandInterfaceHostPort(loopbackPort());
		server.startCommandInterface();
	}

	// the stop unbinds the host port and the command port and shuts the vhost down
	@AfterClass
	public static void stopServer() throws IOException
	{
		server.stopServer();
		assertFalse(server.isVHostRunning("_defaultVHost_"));
		new ServerSocket(hostPort.getPort(), 0, InetAddress.getByName("127.0.0.1")).close();
		new ServerSocket(server.getCommandInterfaceHostPort().getPort(), 0, InetAddress.getByName("127.0.0.1")).close();
	}

	private static HostPort loopbackPort() throws IOException
	{
		// Lets the system choose a free port, then closes the probe so that the server can bind
		// that port later.
		HostPort loopback = new HostPort();
		loopback.setIpAddress("127.0.0.1");
		try (ServerSocket probe = new ServerSocket(0))
		{
			loopback.setPort(probe.getLocalPort());
		}
		return loopback;
	}

	@Test
	public void startsTheVHostsOfVHostsXmlAndRefusesWithoutLicence()
	{
		// The default vhost must be running, registered with the singleton and present in the
		// server's vhost map.
		assertTrue(server.isVHostRunning("_defaultVHost_"));
		assertNotNull(VHostSingleton.getInstance("_defaultVHost_"));
		assertTrue(server.getVHostList().getVHostMap().containsKey("_defaultVHost_"));
		// the licence data hold no key: the server-level check refuses every connection
		assertFalse(server.getLicenseValidator().validateLicense(server.getLicenseCounter(0), null, new byte[0]));
		// With no licence, DVR is not offered either.
		assertFalse(server.isDVRAvailable());
	}

	@Test
	public void commandPortAnswersAnUnauthorizedRequestWith404() throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", server.getCommandInterfaceHostPort().getPort()))
		{
			// Makes a silent server fail the read after 10 seconds instead of hanging the test.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			// A complete request, with a blank line after the request line, so the decoder can
			// pass it on.
			out.write("GET /vhost/status HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
			out.flush();
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[256];
			// Only the first chunk is read, so the 404 status must be within its first 256 bytes.
			int len = in.read(buf);
			assertTrue(len > 0);
			assertTrue(new String(buf, 0, len, "US-ASCII").contains("404"));
		}
	}

	@Test
	public void hostPortBindTellsItsHTTPProviders()
	{
		// The same instance proves that onBind was handed the default vhost, the one the listener
		// added the port to.
		assertSame(VHostSingleton.getInstance("_defaultVHost_"), boundVHost);
	}

	@Test
	public void udpPortTakenThroughTheSharingManagerReceivesDatagrams() throws Exception
	{
		int port;
		// Finds a free UDP port and releases it before the transport binds it.
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			port = probe.getLocalPort();
		}
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		RTPPort rtpPort = new RTPPort("127.0.0.1", port, null, -1, false);
		// Each datagram's payload is queued as text, so the test thread can wait for it.
		rtpPort.setHandler((address, buf, offset, len) -> received.add(new String(buf, offset, len)));
		// The transport comes from the server's UDP port sharing manager, not from a socket the
		// test opens itself.
		IUDPTransport transport = server.getUDPPortSharingManager().getTransport(false);
		transport.setRTPContext(VHostSingleton.getInstance("_defaultVHost_").getRTPContext());
		transport.bind(null, rtpPort, "127.0.0.1", port, null, -1, 1);
		try (DatagramSocket socket = new DatagramSocket())
		{
			socket.send(new DatagramPacket("rtp".getBytes(), 3, InetAddress.getByName("127.0.0.1"), port));
			// a heap buffer: RTPPort reads the datagram through its array
			assertEquals("rtp", received.poll(10, TimeUnit.SECONDS));
		}
		finally
		{
			// Runs even when the poll assertion fails, so the UDP port is never left bound.
			transport.unbindAll();
		}
	}

	@Test
	public void adminAgentUsesThePlatformMBeanServer()
	{
		// Only constructs the agent; the checks below go through its static methods.
		new AdminAgent(server, server.getVHostList());
		assertTrue(AdminAgent.isMBeanServerRunning());
		// No MBean has that name, so the supplied default of 7 is what comes back.
		assertEquals(7L, AdminAgent.getMBeanValueLong("lanteza:type=Missing", "Count", 7L));
	}

	// a secure outgoing connection whose key store cannot be loaded does not go out in clear
	@Test
	public void secureNetConnectionWithoutSSLDoesNotConnect() throws Exception
	{
		// A real listener on the target port, so that the TCP connect itself could succeed and
		// only the secure setup decides the result.
		try (ServerSocket target = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")))
		{
			HostPortSSLConfig sslConfig = new HostPortSSLConfig();
			sslConfig.setKeyStorePath("/nonexistent/keystore.jks");
			sslConfig.setKeyStorePass("password");
			IoSession session = VHostSingleton.getInstance("_defaultVHost_").getNetConnectionConnection()
				.connect(null, "127.0.0.1", target.getLocalPort(), true, sslConfig, 2000, new IoHandlerAdapter());
			// Any session that did open is closed before the assertion, so a failure does not
			// leave a connection behind.
			if (session != null)
				session.close();
			assertNull(session);
		}
	}

	// two secure configs that differ only in the last letter of their last protocol have different ids
	@Test
	public void sslConfigIdKeepsTheWholeLastProtocol()
	{
		HostPortSSLConfig one = new HostPortSSLConfig(), other = new HostPortSSLConfig();
		// The two protocol lists differ only in the final character of their second entry.
		one.setProtocols(new String[] {"TLSv1.2", "TLSv1.3"});
		other.setProtocols(new String[] {"TLSv1.2", "TLSv1.2"});
		assertNotEquals(one.getUniqueId(), other.getUniqueId());
	}

	// a HEAD response goes out without its body, and the message that carries it is sized by what it sends
	@Test
	public void headResponseIsSizedByItsHeaderAlone() throws Exception
	{
		RtmpResponseMessage resp = new RtmpResponseMessage("head");
		// A 100-byte body that the HEAD response must not send.
		resp.getOutputStream().write(new byte[100]);
		new HTTPStreamerResponse(resp).setHeadResponse(true);
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "http");
		// Every call on this session returns sessionInfo, so the encoder finds its session info
		// whatever attribute it asks for.
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IoSession.class}, (p, m, a) -> sessionInfo);
		final List<Object> written = new ArrayList<Object>();
		// Records each object the encoder writes and ignores every other call.
		ProtocolEncoderOutput out = (ProtocolEncoderOutput)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProtocolEncoderOutput.class},
			(p, m, a) -> { if (m.getName().equals("write")) written.add(a[0]); return null; });
		new RtmpResponseEncoder().encode(session, resp, out);

		// The first buffer written carries the outgoing message as its extra. The bytes remaining
		// across its buffers are what actually go out, so the size it reports must match them.
		FastMinaMessage fmm = (FastMinaMessage)((ByteBuffer)written.get(0)).getExtra();
		int sent = 0;
		for (ByteBuffer buf : fmm.getBuffers())
			sent += buf.remaining();
		assertEquals(sent, fmm.getSize());
	}

	// a stand-in of an interface: answers by method name and arguments, else null, false or 0
	private static Object stub(Class<?> type, BiFunction<String, Object[], Object> answers)
	{
		// Each call goes to answers with the method's name and its arguments.
		return Proxy.newProxyInstance(ServerTest.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			Object ret = answers.apply(m.getName(), a);
			Class<?> r = m.getReturnType();
			// A null answer is passed back only where null is allowed, which is for object and
			// void return types.
			if (ret != null || !r.isPrimitive() || r == void.class)
				return ret;
			// For a null answer to a primitive method, boolean gets false, long gets 0L, and any
			// other primitive gets the Integer 0, so unboxing never meets a null.
			return r == boolean.class ? (Object)false : r == long.class ? (Object)0L : (Object)0;
		});
	}

	// while an idle event is handled, another idle event and a request come in: the request is handled in the same run
	@Test
	public void requestQueuedBehindTwoIdleEventsIsHandledInTheSameRun()
	{
		RtmpSessionInfo clientInfo = new RtmpSessionInfo(false, "");
		clientInfo.setProtocol(37);
		clientInfo.setOpen(true);
		// The handler looks up its session info through getAttribute, so the stub answers that
		// call with clientInfo.
		IoSession session = (IoSession)stub(IoSession.class, (m, a) -> m.equals("getAttribute") ? clientInfo : null);
		ServerHandler handler = new ServerHandler("_defaultVHost_", false, hostPort, server);
		RtmpRequestMessage request = new RtmpRequestMessage(clientInfo, "_defaultVHost_", 37, false);
		request.setType(2);
		List<Integer> served = new ArrayList<Integer>();
		// Records the type of the message handed to the adapter, its second argument. On the first
		// call, which is the idle event, it feeds the handler a second idle event and a request
		// while the handler is still inside that first event.
		clientInfo.setHTTPStreamerAdapter((IHTTPStreamerAdapter)stub(IHTTPStreamerAdapter.class, (m, a) -> {
			served.add(((RtmpRequestMessage)a[1]).getType());
			if (served.size() == 1)
			{
				handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
				handler.messageReceived(session, request);
			}
			return null;
		}));

		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
		// The first idle event is served as type 3 and the request as type 2, within the same
		// outer call; the second idle event is not served. The in-handler count is back at 0
		// afterwards.
		assertEquals(List.of(3, 2), served);
		assertEquals(0, clientInfo.getInHandler());
	}

	// the same on an outgoing connection
	@Test
	public void outgoingRequestQueuedBehindTwoIdleEventsIsHandledInTheSameRun()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setProtocol(1);
		sessionInfo.setDidNotifySessionOpen(true);
		IoSession session = (IoSession)stub(IoSession.class, (m, a) -> m.equals("getAttribute") ? sessionInfo : null);
		IApplicationInstance appInstance = (IApplicationInstance)stub(IApplicationInstance.class, (m, a) -> m.equals("getVHost") ? VHostSingleton.getInstance("_defaultVHost_") : null);
		List<String> calls = new ArrayList<String>();
		// An array slot, so that the idle lambda can reach the handler before it is built.
		NetConnectionSessionHandler[] handler = new NetConnectionSessionHandler[1];
		// Each idle callback is logged by its method name and re-enters the handler with a second
		// idle event and a request.
		INetConnectionIdle idle = (INetConnectionIdle)stub(INetConnectionIdle.class, (m, a) -> {
			calls.add(m);
			handler[0].sessionIdle(session, IdleStatus.BOTH_IDLE);
			handler[0].messageReceived(session, new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 1, false));
			return null;
		});
		INetConnection conn = (INetConnection)stub(INetConnection.class, (m, a) -> {
			// Calls of getHandshake are logged as service, which marks a message going through the
			// handler.
			if (m.equals("getHandshake"))
				calls.add("service");
			return m.equals("getAppInstance") ? appInstance : m.equals("getIdleHandler") ? idle : null;
		});
		handler[0] = new NetConnectionSessionHandler(conn);

		handler[0].sessionIdle(session, IdleStatus.BOTH_IDLE);
		// One idle callback, followed by two serviced messages, all within one outer call.
		assertEquals(List.of("onIdle", "service", "service"), calls);
		assertEquals(0, sessionInfo.getInHandler());
	}

	// a packet that comes while a request waits: once the waiting request is done, the packet is read once (RTSP and SIP)
	@Test
	public void packetBehindAFinishedPendingRequestIsReadOnce()
	{
		// Protocol 34 goes through the RTSP adapter and 40 through the SIP adapter, as the branch
		// below chooses.
		for (int protocol : new int[] {34, 40})
		{
			RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
			sessionInfo.setProtocol(protocol);
			int[] packets = new int[1];
			// Counts the packets delivered on interleaved channel 0.
			sessionInfo.addRTPInterleaveHandler(0, (address, buf, offset, len) -> packets[0]++);
			RtmpRequestMessage pending = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", protocol, false);
			pending.setVHost(VHostSingleton.getInstance("_defaultVHost_"));
			byte[] text = "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes();
			// The waiting request is a copy of a complete OPTIONS request.
			sessionInfo.setPendingRequest(pending.clone(text, 0, text.length));

			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", protocol, false);
			request.setVHost(VHostSingleton.getInstance("_defaultVHost_"));
			request.setType(2);
			// An interleaved frame: the '$' marker, channel 0, a two-byte length of 2, then the 2
			// payload bytes.
			request.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 1, 2}));
			IoSession session = (IoSession)stub(IoSession.class, (m, a) -> null);
			if (protocol == 34)
				RTSPRequestAdapter.service(session, request, new RtmpResponseMessage("_defaultVHost_"));
			else
				SIPRequestAdapter.service(session, request, new RtmpResponseMessage("_defaultVHost_"));
			// The handler on channel 0 must have been called exactly once, not zero times and not
			// twice.
			assertEquals(1, packets[0]);
		}
	}
}
