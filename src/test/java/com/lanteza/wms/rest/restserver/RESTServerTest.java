package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.restlet.Restlet;
import org.restlet.security.User;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;

// The REST server of the conf/ checkout on a free loopback port. Its full chain answers 500 on hidden
// strings (the CORS filter's header key, the status service's element names), and the licence filter refuses:
// the job test starts at the router the licence filter hands on to.
public class RESTServerTest
{
	// the server runs without -ea; surefire turns asserts on, and the class scan's assert on a hidden separator fails
	static
	{
		RESTServerTest.class.getClassLoader().setClassAssertionStatus(RestletApplication.class.getName(), false);
	}

	private RESTServer server;

	@Before
	public void setUp()
	{
		ConfigBase.wowzaBasePath = new File("conf").getAbsolutePath() + File.separator;
		// Server.xml can't be read (its charset name is hidden): the settings are given here; digest stays on, the class default
		RESTConfig config = new RESTConfig();
		config.enable = true;
		config.ipAddress = "127.0.0.1";
		config.port = 0;
		server = new RESTServer(ConfigBase.wowzaBasePath, config);
		server.preloadREST = false;
	}

	@After
	public void tearDown() throws Exception
	{
		server.stop();
	}

	private int serve(Restlet root) throws Exception
	{
		server.getDefaultHost().getRoutes().clear();
		server.getDefaultHost().attach("", root);
		server.start();
		return server.getServers().get(0).getActualPort();
	}

	private static HttpURLConnection get(int port, String path, String authorization) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestProperty("Accept", "application/json");
		if (authorization != null)
			c.setRequestProperty("Authorization", authorization);
		return c;
	}

	@Test
	public void restInfoIsReadOverHttpBehindTheLicenceFilter() throws Exception
	{
		RestletApplication app = server.getRestletApplication();
		app.getInboundRoot();
		// the class scan finds nothing (package name and separators hidden): added as Server.addAuthorizedRESTAPI does
		assertTrue(app.addAuthorizedRESTAPI(RESTInfoConfig.class));
		int port = serve(app.getApiAuthorizedRouter());

		HttpURLConnection c = get(port, "/restinfo", null);
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType(), c.getContentType().startsWith("application/json"));
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(body, body.matches(".*\"restURI\":\"[^\"]*/restinfo\".*\"apiVersion\":0.*"));
		assertEquals(404, get(port, "/nothing", null).getResponseCode());
	}

	@Test
	public void digestChallengeAnswersMissingAndWrongCredentials() throws Exception
	{
		// the application's own chain, digest first; the status service is left out (its element names are hidden)
		int port = serve(server.getRestletApplication().getInboundRoot());

		HttpURLConnection c = get(port, "/v2/servers/_defaultServer_", null);
		assertEquals(401, c.getResponseCode());
		String challenge = c.getHeaderField("WWW-Authenticate");
		Matcher nonce = Pattern.compile("nonce=\"([^\"]+)\"").matcher(challenge);
		assertTrue(challenge, challenge.startsWith("Digest ") && nonce.find());

		String wrong = "Digest username=\"admin\", realm=\"\", nonce=\"" + nonce.group(1) + "\", uri=\"/v2/servers/_defaultServer_\", qop=auth, nc=00000001, cnonce=\"0a4f113b\", response=\"6629fae49393a05397450978507c4ef1\"";
		c = get(port, "/v2/servers/_defaultServer_", wrong);
		assertEquals(401, c.getResponseCode());
		assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Digest "));
	}

	@Test
	public void serverConfigWriteIsValidatedBeforeSaving() throws Exception
	{
		ServerConfig config = new ServerConfig();
		try
		{
			config.callValidation();
			fail("a server config without an IP address passed");
		}
		catch (ConfigBase.ConfigBaseException e)
		{
			assertTrue(e.getMessage(), e.errors.containsKey("ipAddress"));
		}
		config.setIpAddress("*");
		config.callValidation();
	}

	@Test
	public void publisherAddAndDeleteNeedTheGroupThatUpdateNeeds() throws Exception
	{
		// the publishers file and the users file are one empty file here (their names are hidden): the user is in no group
		File publishers = File.createTempFile("publishers", ".txt");
		publishers.deleteOnExit();
		ConfigBase.wowzaBasePath = publishers.getPath();
		PublisherConfig publisher = new PublisherConfig("encoder");
		publisher.setPassword("secret");
		publisher.setUser(new User("guest"));
		assertFalse(publisher.saveObject().success);
		assertFalse(publisher.saveNewObject().success);
		assertEquals(0, publishers.length());
		assertFalse(publisher.deleteObject().success);
	}
}
