package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

// The trust managers of the host ports' SSL contexts: the JDK's default trust store.
public class WowzaTrustManagerFactory
{
	/**
	 * Loaded once, when the class is initialized; null if loading failed.
	 */
	public static TrustManager[] trustManagers = loadTrustManagers();

	private static TrustManager[] loadTrustManagers()
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory use the JDK's default trust store.
			tmf.init((KeyStore)null);
			return tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			// Every failure is only logged here, and the method goes on to return null.
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("WowzaTrustManagerFactory: ", e);
		}
		return null;
	}
}
