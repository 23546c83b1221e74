// Stand-in for the Restlet API: org.restlet.ext.simple.HttpsServerHelper (HTTPS through the JDK's com.sun.net.httpserver.HttpsServer)
package org.restlet.ext.simple;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.util.Series;

public class HttpsServerHelper extends HttpServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}

	@Override
	public Protocol getProtocol()
	{
		return Protocol.HTTPS;
	}

	// the key store named by the server's parameters keystorePath, keystorePassword, keyPassword, keystoreType, sslProtocol; else the JDK default context
	@Override
	protected HttpServer createServer(InetSocketAddress address) throws Exception
	{
		Series<Parameter> params = getServer().getContext().getParameters();
		SSLContext sslContext;
		String path = params.getFirstValue("keystorePath");
		if (path != null && !path.isEmpty())
		{
			String storePassword = params.getFirstValue("keystorePassword");
			String keyPassword = params.getFirstValue("keyPassword");
			String type = params.getFirstValue("keystoreType");
			String protocol = params.getFirstValue("sslProtocol");
			KeyStore ks = KeyStore.getInstance(type == null || type.isEmpty() ? KeyStore.getDefaultType() : type);
			try (InputStream in = new FileInputStream(path))
			{
				ks.load(in, storePassword == null ? null : storePassword.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, (keyPassword != null ? keyPassword : storePassword == null ? "" : storePassword).toCharArray());
			sslContext = SSLContext.getInstance(protocol == null || protocol.isEmpty() ? "TLS" : protocol);
			// Trust managers are left null here, and no truststore parameter is read; Restlet's
			// default SSL context factory also reads truststore settings from the server's
			// parameters.
			sslContext.init(kmf.getKeyManagers(), null, null);
		}
		else
			sslContext = SSLContext.getDefault();
		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		return server;
	}
}
