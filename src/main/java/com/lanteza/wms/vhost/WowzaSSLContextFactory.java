/*
 * Builds server TLS contexts from a key store file and checks whether an SSL filter on a session
 * finished its handshake. A default key manager algorithm is read once from a security property,
 * with a built-in fallback when the property is unset. createServerContext loads the key store,
 * creates key managers with the same password, and pairs them with trust managers held by another
 * class. A server property can turn on logging of the engine's supported and enabled cipher suites
 * and protocols.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

/**
 * This class provides useful methods for obtaining an SSLContext instance.
 */
public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	static
	{
		// Security.getProperty returns null when the property is unset, which triggers the
		// fallback below.
		String algorithm = Security.getProperty(JSON.getChars("", -62 - 30));
		if (algorithm == null)
		{
			algorithm = Base64.lastIndexOf(315 / 83, "");
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	/**
	 * Returns true only when a filter of type SSLFilter sits under the given name and its
	 * handshake is not complete. An exception from the handshake check also counts as a failure,
	 * while a missing session, chain or filter yields false.
	 */
	public static boolean didSSLConnectionFail(IoSession session, String SSLFilterName)
	{
		if (session == null)
			return false;
		
		IoFilterChain filterChain = session.getFilterChain();
		if (filterChain == null)
			return false;
		
		IoFilter sslFilter = filterChain.get(SSLFilterName);
		if (sslFilter == null)
			return false;
		
		if (!(sslFilter instanceof SSLFilter))
			return false;

		SSLFilter sslf = (SSLFilter)sslFilter;
		boolean isHandshakeComplete = false;
		try
		{
			isHandshakeComplete = sslf.isHandshakeComplete(session);
		}
		catch(Exception e)
		{
		}

		if (!isHandshakeComplete)		
			return true;
		
		return false;
	}
	/**
	 * The same password unlocks both the key store and its keys. A missing file raises an
	 * IOException before any key store work starts; a bad type or password fails in getInstance or
	 * load with the declared exceptions.
	 */
	public static SSLContext createServerContext(String keyStoreFileName, String keyStorePassword, String keyStoreType, String sslProtocol, String keyStoreManagerAlgorithm) throws GeneralSecurityException, IOException
	{

		char[] passphrase = keyStorePassword.toCharArray();
		File keyStoreFile = new File(keyStoreFileName);
		if (!keyStoreFile.exists())
		{
			throw new IOException(
					Base64.lastIndexOf(50 - -15, "") + keyStoreFileName);
		}

		KeyStore ks = KeyStore.getInstance(keyStoreType);
		// The stream is closed in finally so a failed load still releases the file; errors on
		// close are ignored.
		InputStream in = null;
		try
		{
			in = new FileInputStream(keyStoreFile);
			ks.load(in, passphrase);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyStoreManagerAlgorithm);
		kmf.init(ks, passphrase);

		SSLContext ctx = SSLContext.getInstance(sslProtocol);
		// Passing null as the random source makes the context use the platform default.
		ctx.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
	
		if (Server.getInstance().getProperties().getPropertyBoolean(Base64.lastIndexOf(721 / 184, ""), false))
		{
			// The engine is created only to read its cipher suites and protocols for the log.
			SSLEngine sslEng = ctx.createSSLEngine();
			if (sslEng != null)
			{
				String out = null;
				String [] arr;
				
				arr = sslEng.getSupportedCipherSuites();
				if (arr != null)
				{
					out = "";
					for(int i=0; i<arr.length; i++)
					{
						if (out.length() > 0)
							out += "";
						out += arr[i];
					}
					WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 19 * 37)+out);
				}

				arr = sslEng.getEnabledCipherSuites();
				if (arr != null)
				{
					out = "";
					for(int i=0; i<arr.length; i++)
					{
						if (out.length() > 0)
							out += "";
						out += arr[i];
					}
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-59 - -49, "")+out);
				}

				arr = sslEng.getSupportedProtocols();
				if (arr != null)
				{
					out = "";
					for(int i=0; i<arr.length; i++)
					{
						if (out.length() > 0)
							out += "";
						out += arr[i];
					}
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-2 - -21, "")+out);
				}

				arr = sslEng.getEnabledProtocols();
				if (arr != null)
				{
					out = "";
					for(int i=0; i<arr.length; i++)
					{
						if (out.length() > 0)
							out += "";
						out += arr[i];
					}
					WMSLoggerFactory.getLogger(null).info(JSON.getChars("", -21 - -15)+out);
				}
				
				sslEng = null;
			}
		}

		return ctx;
	}
}
