/*
 * Builds and runs a Restlet component for the REST interface. The constructor replaces the
 * engine's registered server helpers with the Simple HTTP and HTTPS helpers and puts the Jackson
 * converter first. If no RESTConfig was passed in, it loads one; then, when the interface is
 * enabled, it adds one HTTP or HTTPS server, sets the SSL context parameters and attaches the
 * RestletApplication to the default host. start retries binding every five seconds until it
 * succeeds. After that it can launch a daemon thread that calls this server's own REST endpoint
 * using the credentials of a user found in a given group.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTServer extends Component 
{
	
	/**
	 * This static logger is reassigned by every constructor, and both start and authenticateClient
	 * rely on it having been set.
	 */
	static Logger logger = null;

	protected RestletApplication restApp;
	protected RESTConfig restConfig;
	/**
	 * Controls whether start launches the background authenticateClient thread; nothing in this
	 * class changes it.
	 */
	protected boolean preloadREST = true;
	
	public RESTServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}

	public RESTServer(String wowzaBasePath,RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		
		logger = WMSRestLogger.getLogger();
		
		// Engine.getInstance is shared across the whole JVM, so clearing its server list affects
		// every Restlet component. Inserting each helper at index 0 leaves the HTTPS helper ahead
		// of the HTTP helper.
		List servers =  Engine.getInstance().getRegisteredServers();
		servers.clear();
		servers.add(0,new HttpServerHelper(null));
		servers.add(0,new HttpsServerHelper(null));
		
		List<ConverterHelper> converters =  Engine.getInstance().getRegisteredConverters();
		converters.add(0,new JacksonConverter());

		// The static base path is assigned before loadObject, so it is already in place when the
		// configuration loads.
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = wowzaBasePath; 
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";
			
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
		
		// When the interface is disabled, restApp stays null, so getRestletApplication returns
		// null.
		if (this.restConfig.isEnable()) 
		{
			Server srv;
			if (this.restConfig.isSslEnable()) 
			 {
				srv = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				// These parameters go on the server's own context, where the HTTPS helper reads
				// them when it starts.
				Series<Parameter> params = srv.getContext().getParameters();
				params.add(Utils.indexOf("", 19*51),"");
				String sslKeyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				params.add(Severity.getChars(111+83,""), sslKeyStorePath);
				params.add(Utils.indexOf("", 17*57), this.restConfig.getSslKeyStorePassword());
				params.add(Severity.getChars(777/137,""), this.restConfig.getSslKeyStoreType());
				params.add(Utils.indexOf("", -62+81), this.restConfig.getSslKeyStorePassword());
				params.add(Severity.getChars(1-(-28),""), this.restConfig.getSslAlgorithm());
				params.add(Utils.indexOf("", 59*7), this.restConfig.getSslProtocol());
				
				// The suites are joined with spaces and trimmed; for example, a list of A and B
				// becomes "A B".
				if (this.restConfig.getSslCipherSuites()!=null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					String cipherSuites = "";
					Iterator<String> iter = this.restConfig.getSslCipherSuites().iterator();
					while (iter.hasNext())
					{
						cipherSuites += iter.next() + " ";
					}
					params.add(Utils.indexOf("", 13*39), cipherSuites.trim());
				}
				
				// Each protocol is followed by a space and the result is not trimmed, so a list of
				// X and Y becomes "X Y ".
				if (this.restConfig.getSslprotocols()!=null && !this.restConfig.getSslprotocols().isEmpty()) 
				{
					String protocols = "";
					Iterator<String> iter = this.restConfig.getSslprotocols().iterator();
					while (iter.hasNext())
					{
						protocols += iter.next() + " ";
					}
					params.add(Severity.getChars(1418/232,""), protocols);
				}
			} 
			else 
			{
				srv = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}
	
			if (this.restConfig.getIpAddress()!=null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals("")) 
			{
				srv.setAddress(this.restConfig.getIpAddress());
			}
			
			// Subclasses can override this factory to attach a different application under the
			// same root.
			restApp = createResetletApplication(this.restConfig);
			getDefaultHost().attach("", restApp);
		}
	}
	
	public RESTConfig getRESTConfig()
	{
		return restConfig;
	}
	
	public RestletApplication getRestletApplication()
	{
		return restApp;
	}

	protected RestletApplication createResetletApplication(RESTConfig restConfig)
	{
		return new RestletApplication(restConfig);
	}
	
	/**
	 * Blocks until the port is bound: a BindException stops the component, waits five seconds and
	 * tries again with no limit on attempts, while any other exception propagates out of start.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		if (restConfig.enable) 
		{
			boolean started = false;
			// keep retrying until the port can be bound
			while(!started)
			{
				// The fallback address is used only in log messages; the actual binding was
				// already set in the constructor.
				String ipAddr = restConfig.ipAddress;
				if (ipAddr==null || ipAddr.equals("")){
					ipAddr = Severity.getChars(37*11, "");
				}
				try
				{
					logger.info(Severity.getChars(10+23, "") + ipAddr + Utils.indexOf("", -30-61) + restConfig.port + "");
					super.start();
					logger.info(Utils.indexOf("", 33*7) + ipAddr + Utils.indexOf("", 46+62) + restConfig.port + "");
					started = true;
					logger.info(Severity.getChars(985/152, ""));
				
					if (preloadREST)
					{
						Thread authThread = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								authenticateClient();
							}
						});
						// The thread is a daemon, so it does not keep the JVM running if shutdown
						// begins while it is still working.
						authThread.setDaemon(true);
						authThread.start();
					}
				} 
				catch (BindException e)
				{
					logger.warn(Utils.indexOf("", 567/133) + ipAddr + Utils.indexOf("", 59*39) + restConfig.port + "", e);
					super.stop();
					try {Thread.sleep(5000);} catch (Exception e1) {}
				} 
				catch (Exception e)
				{
					throw e;
				}
			}
			
			logger.info(Severity.getChars(33-12, "") + ConfigBase.wowzaBasePath);
			logger.info(Severity.getChars(-28-(-55), "")+ (restConfig.isSslEnable() ? Severity.getChars(41*3, "") : Severity.getChars(-44-18, "")));
			logger.info(Severity.getChars(17*43, "")+ (restConfig.isBasicAuthEnabled() ? Utils.indexOf("", 21-6) : Severity.getChars(6-17, "")));
			logger.info(Severity.getChars(307/88, "")+ (restConfig.isDigestEnabled() ? Utils.indexOf("", 273/61) : Severity.getChars(29*41, "")));
			logger.info(Utils.indexOf("", 647/174) + (restConfig.isEnableXMLFile() ? Utils.indexOf("", 1287/218) : Severity.getChars(50+92, "")));
			// The application info cache is initialized only after a successful start, never when
			// the interface is disabled.
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			logger.info(Utils.indexOf("", 124-120));
		}
	}

	/**
	 * Delegates to the attached application, so it needs a server that was enabled at construction
	 * time.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
	
	/**
	 * Points a client at this server's own port, copying its digest and basic settings, and takes
	 * credentials from the first loaded user who is a member of the given group. If no user
	 * matches, the request is sent without credentials. Any failure is caught, and the thread ends
	 * without reporting it.
	 */
	private final void authenticateClient()
	{
		try
		{
			String ipAddr = restConfig.ipAddress;
			if (ipAddr==null || ipAddr.equals("")){
				ipAddr = Severity.getChars(56-10, "");
			}
	
			WMSClientSecurity restClient = new WMSClientSecurity();
			restClient.setServerURL(Severity.getChars(21*43, "")+ipAddr+""+restConfig.port);
			restClient.setDigest(restConfig.digestEnabled);
			restClient.setBasicAuth(restConfig.basicAuthEnabled);
	
			UsersConfig musers = new UsersConfig();
			// When loading the users fails, no request is made at all.
			if (musers.loadObject())
			{
				Iterator<UserConfig> iter = musers.getUsers().iterator();
				while(iter.hasNext())
				{
					UserConfig user = iter.next();
					if (user.isMemberOf(Severity.getChars(-46-61, "")))
					{
						restClient.setPassword(user.getPrivatePassword());
						restClient.setUsername(user.getName());
						break;
					}
				}
				
				try
				{
					ServerConfig.getObjectFromRESTQuietly(restClient);
					logger.info(Severity.getChars(35*37, ""));
				}
				catch (Exception e)
				{
					// A failed self-call is logged only at debug level, so it does not affect the
					// server that is already running.
					logger.debug(Utils.indexOf("", -8+30),e);
				}
			}
		}
		catch (Exception e) {}
	}
}
