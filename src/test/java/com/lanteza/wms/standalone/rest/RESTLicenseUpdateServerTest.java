package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.restlet.Restlet;
import org.restlet.routing.Filter;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;

// The licence-update REST server on a free loopback port, from the router its licence filter hands on to
// (LicenseUpdateServer.main stops earlier: the Server.xml property it reads is hidden).
public class RESTLicenseUpdateServerTest
{
	@Test
	public void userResourceIsServedOverHttpBehindTheLicenceFilter() throws Exception
	{
		ConfigBase.wowzaBasePath = new File("conf").getAbsolutePath() + File.separator;
		// The instance initializer sets the config fields inside an anonymous subclass.
		RESTConfig config = new RESTConfig()
		{
			{
				enable = true;
				ipAddress = "127.0.0.1";
				port = 0;
			}
		};
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(ConfigBase.wowzaBasePath, config);
		Restlet next = server.restApp.getInboundRoot();
		// Walks the chain filter by filter up to the licence filter. Every link before it has to
		// be a Filter or the cast throws.
		while (!(next instanceof APIAuthorizationFilter))
			next = ((Filter)next).getNext();
		server.getDefaultHost().getRoutes().clear();
		// Serves whatever the licence filter hands on to, skipping the filters up to and including
		// it.
		server.getDefaultHost().attach("", ((Filter)next).getNext());
		server.start();
		try
		{
			URL url = new URL("http://127.0.0.1:" + server.getServers().get(0).getActualPort() + "/v2/servers/_defaultServer_/users/admin");
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			c.setRequestProperty("Accept", "application/json");
			assertEquals(200, c.getResponseCode());
			String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// no user is loaded: the password file's name is hidden
			assertTrue(body, body.matches(".*\"restURI\":\"[^\"]*/users/[^\"]*\".*\"groups\":\\[\\].*"));
		}
		finally
		{
			// In finally, so the port is released when an assertion fails.
			server.stop();
		}
	}
}
