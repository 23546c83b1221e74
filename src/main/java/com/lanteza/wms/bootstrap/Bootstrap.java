package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server: finds the server home and its conf/ folder, then starts Server.
 * The home is the folder given by -Dlanteza.home (default: the current folder); the
 * configuration home by -Dlanteza.config.home (default: the home). -Dlanteza.config.url
 * names a central configuration URL instead of the local conf/ folder.
 */
public class Bootstrap
{
	public static final String PROP_HOME = "lanteza.home";
	public static final String PROP_CONFIG_HOME = "lanteza.config.home";
	public static final String PROP_CONFIG_URL = "lanteza.config.url";
	public static final String PROP_RUN_MODE_SERVICE = "lanteza.service";

	public static void main(String[] args)
	{
		final Server server = Server.getInstance();
		// The hook stops the server when the JVM exits normally or on a termination signal, but
		// not when the process is killed outright.
		Runtime.getRuntime().addShutdownHook(new Thread("ServerShutdown")
		{
			@Override
			public void run()
			{
				server.stopServer();
			}
		});
		server.start();
	}

	// 1: the folder the server runs from, 2: the folder that holds conf/ (and logs/)
	public static String getServerHome(int which)
	{
		String home = new File(System.getProperty(PROP_HOME, System.getProperty("user.dir"))).getAbsolutePath();
		// Any value other than 1 gives the configuration home.
		if (which == 1)
			return home;
		return new File(System.getProperty(PROP_CONFIG_HOME, home)).getAbsolutePath();
	}

	public static String getConfigURL()
	{
		return System.getProperty(PROP_CONFIG_URL);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static boolean isRunModeService()
	{
		// Only the value "true", in any letter case, turns service mode on.
		return Boolean.getBoolean(PROP_RUN_MODE_SERVICE);
	}

	private static String getConfigFileURL(String fileName)
	{
		if (isServerURLConfig())
			return getConfigURL() + (getConfigURL().endsWith("/") ? "" : "/") + fileName;
		// Otherwise the result is a file: URI in conf/ under the configuration home.
		return new File(getServerHome(2) + File.separator + "conf" + File.separator + fileName).toURI().toString();
	}

	public static String getServerXMLURL()
	{
		return getConfigFileURL("Server.xml");
	}

	public static String getVHostsXMLURL()
	{
		return getConfigFileURL("VHosts.xml");
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfigFileURL("log4j.properties");
	}

	// the tuning settings of conf/Tune.xml, or null without one
	public static BootstrapTuningConfig getTuningConfig()
	{
		// This always reads the local conf folder, even when a configuration URL is set.
		return BootstrapTuningConfig.load(getServerHome(2) + File.separator + "conf" + File.separator + "Tune.xml");
	}

	public static String getNativeLibPath()
	{
		return getServerHome(1) + File.separator + "lib-native";
	}

	public static String getNativeOS()
	{
		// For example, "Mac OS X" becomes "macosx".
		return System.getProperty("os.name").toLowerCase().replace(" ", "");
	}

	public static String getNativeArchitecture()
	{
		String arch = System.getProperty("os.arch");
		// Only a name ending in 64 counts: "amd64" and "aarch64" give 64, but "ppc64le" gives 32.
		return arch.endsWith("64") ? "64" : "32";
	}
}
