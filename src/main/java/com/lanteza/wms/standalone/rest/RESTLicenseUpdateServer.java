/*
 * Restlet Component that hosts LicenseUpdateApplication. The constructor replaces the engine's
 * server connectors with Simple HTTP and HTTPS helpers, puts Jackson first among converters and
 * loads a RESTConfig when none is given. If that configuration is enabled, it adds one HTTP or
 * HTTPS server on the configured port, with SSL parameters for HTTPS, and attaches the application
 * at the default host's root. start retries binding every five seconds until it succeeds and then
 * logs the active settings. reloadAuthentication delegates to the application's
 * loadAuthentication.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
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

/**
 * RESTLicenseUpdateServer implements a http server using Simple, which exposes rest resources
 * via the Restlet framework.
 */
public class RESTLicenseUpdateServer extends Component
{

	/**
	 * Static, shared by all instances and reassigned by each constructor.
	 */
	static Logger logger = null;
	/**
	 * Assigned only when the configuration is enabled.
	 */
	protected LicenseUpdateApplication restApp;
	protected RESTConfig restConfig;
	
    /**
     * Initiate the REST Server with working directory of Wowza
     * 
     * @param _runtimePath
     */
    public RESTLicenseUpdateServer(String _runtimePath)
    {
    	this(_runtimePath, null);
    }
    
    public RESTLicenseUpdateServer(String _runtimePath, RESTConfig _restConfig)
    {
        this.restConfig = _restConfig;

        logger = WMSRestLogger.getLogger();

        // Replace the registered server connectors with the Simple ones
        List servers = Engine.getInstance().getRegisteredServers();
        // Engine.getInstance() is process-wide, so clearing this list affects every Restlet
        // component in the JVM.
        servers.clear();
        servers.add(0, new HttpServerHelper(null));
        // Both helpers are inserted at index 0, which leaves HTTPS ahead of HTTP.
        servers.add(0, new HttpsServerHelper(null));
        
        // Use Jackson for JSON conversion
        List<ConverterHelper> converters = Engine.getInstance().getRegisteredConverters();
        // Index 0 makes Jackson preferred over every converter registered earlier.
        converters.add(0, new JacksonConverter());
 
        // Only the single-argument constructor reaches this branch. The static
        // ConfigBase.wowzaBasePath, shared with other config classes, is set before loadObject
        // runs.
        if (this.restConfig == null)
        {
    		ConfigBase.wowzaBasePath = _runtimePath.replace("", "");
    		if (!ConfigBase.wowzaBasePath.endsWith(""))
    			ConfigBase.wowzaBasePath+="";

    		this.restConfig = new RESTConfig();

    		this.restConfig.loadObject();
        }
        
        if (this.restConfig.isEnable())
        {
        	Server server = null;
        	if (this.restConfig.isSslEnable())
        	{
               	// The context parameters added below carry the SSL settings for this HTTPS
               	// connector.
               	server = getServers().add(Protocol.HTTPS, this.restConfig.getPort());

            	// To use https you need a valid SSL certificate.
        		Series<Parameter> params = server.getContext().getParameters();
        		
        		params.add(Severity.getChars(-24-(29),""), "");
        		// Environment variables in the configured keystore path are expanded before it is
        		// passed on.
        		String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
        		params.add(Severity.getChars(49*(29),""), keyStorePath);
        		params.add(Severity.getChars(68-(40), ""), this.restConfig.getSslKeyStorePassword());
            	params.add(Severity.getChars(23-(37), ""), this.restConfig.getSslKeyStoreType());
        		// The keystore password is supplied again, under a second parameter name.
        		params.add(Utils.indexOf("",-65-(39)), this.restConfig.getSslKeyStorePassword());
        		params.add(Utils.indexOf("",671/168), this.restConfig.getSslAlgorithm());
        		params.add(Utils.indexOf("",919/221), this.restConfig.getSslProtocol());
        		
        		// Cipher suites are joined with spaces and trimmed, so ["A", "B"] becomes "A B".
        		if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
        		{
        	        String sslCipherSuitesStr = "";
        	        for(String sslCipherSuite :this.restConfig.getSslCipherSuites())
        	        {
        	        	sslCipherSuitesStr += sslCipherSuite+" ";
        	        }
        	        
        	        params.add(Severity.getChars(39*(41),""),sslCipherSuitesStr.trim());
        		}
        		
        		// Protocols are joined the same way without the trim, so ["TLSv1.2", "TLSv1.3"]
        		// becomes "TLSv1.2 TLSv1.3 ".
        		if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
        		{
        	        String sslprotocolListStr = "";
        	        for(String protocols :this.restConfig.getSslprotocols())
        	        {
        	        	sslprotocolListStr += protocols+" ";
        	        }
        	        
        	        params.add(Severity.getChars(125-(78), ""),sslprotocolListStr);
        		}
        	}
        	else
        	{
                server = getServers().add(Protocol.HTTP, this.restConfig.getPort());
        	}
        	
        	// set up ipaddress
    		if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("")&& !this.restConfig.getIpAddress().equals(""))
    			server.setAddress(this.restConfig.getIpAddress());
        	
        	// Factory method, so a subclass can supply its own application.
        	restApp = createResetletApplication(this.restConfig);
        	getDefaultHost().attach("", restApp);
        	
        }      
    }
    
	protected LicenseUpdateApplication createResetletApplication(RESTConfig _restConfig)
    {
		return new LicenseUpdateApplication(_restConfig);
    }

	/**
	 * Loops until super.start() succeeds. A BindException stops the component, waits five seconds
	 * and retries with no limit, and any other exception propagates to the caller. bindIP only
	 * feeds the log messages; the fallback value never changes the connector's address.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		boolean bound = false;
		while(!bound)
		{
    		String bindIP = this.restConfig.getIpAddress();
    		if(bindIP == null || bindIP.equals(""))
    			bindIP = Utils.indexOf("",-1+35);
    	
    		try 
    		{
    			logger.info(Severity.getChars(1425/247,"")+bindIP+Utils.indexOf("",175/(32))+this.restConfig.getPort()+"");
    			super.start();
    			logger.info(Utils.indexOf("",16-(-5))+bindIP+Utils.indexOf("",33-(-26))+this.restConfig.getPort()+"");
    			bound=true;
    		}
    		catch(BindException be)
    		{
    			logger.warn(Utils.indexOf("",46-61)+bindIP+Utils.indexOf("",31*21)+this.restConfig.getPort()+"",be);

    			// Stops the component before the retry so that another start can be attempted.
    			super.stop();
    			try
    			{
    				// An interrupted sleep is swallowed and the retry loop continues.
    				Thread.sleep(5000);
    			}
    			catch(Exception s)
    			{}
    			
    		}
    		catch(Exception e)
    		{
    			throw e;
    		}
		}
		
		// Each flag is mapped to one of two fixed strings for the settings log.
		if (this.restConfig.isEnable())
		{

			String sslEnabled = this.restConfig.isSslEnable()?Utils.indexOf("",958/251):Utils.indexOf("",1686/251);
			String basicAuthEnabled = this.restConfig.isBasicAuthEnabled()?Severity.getChars(45-(17),""):Utils.indexOf("",18-5);
			String digestAuthEnabled = this.restConfig.isDigestEnabled()?Utils.indexOf("",540/126):Utils.indexOf("",25*51);
			String xmlEnabled = this.restConfig.isEnableXMLFile()?Utils.indexOf("",3*61):Utils.indexOf("",21*25);
			
			logger.info(Utils.indexOf("",-29-12)+ConfigBase.wowzaBasePath);
			logger.info(Severity.getChars(59*61,"")+sslEnabled);
			logger.info(Utils.indexOf("",-6-(-57))+basicAuthEnabled);
			logger.info(Utils.indexOf("",67-13)+digestAuthEnabled);
			logger.info(Severity.getChars(-14-46,"")+xmlEnabled);
			
			logger.info(Utils.indexOf("",1170/229));

			// The application info cache is initialised only after a successful bind and only when
			// the configuration is enabled.
			VHostsConfig.initApplicationInfoCache();

		}
		else
		{
			logger.info(Severity.getChars(479/122,""));
		}

	}
	
    /**
     * Installs fresh verifiers without rebuilding the chain, so an authenticator that did not
     * exist when createInboundRoot ran is not linked into it.
     */
    public Boolean reloadAuthentication()
    {
		return restApp.loadAuthentication();
    }
	
}
