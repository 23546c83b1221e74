package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.routing.Router;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DocumentationRESTServer extends Component
{
	static Logger logger = null;
	
	protected RESTConfig restConfig;
	protected DocumentationRestletApplication restApp;

	public DocumentationRESTServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}
	
	public DocumentationRESTServer(String wowzaBasePath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		logger = WMSRestLogger.getLogger();

		// register the Simple HTTP/HTTPS server helpers and the Jackson converter
		List registredServers = Engine.getInstance().getRegisteredServers(); 
		// Clearing first leaves only these helpers, and each add at index 0 goes to the front, so
		// the HTTPS helper ends up ahead of the HTTP one. Engine.getInstance is process-wide, so
		// this affects every component in the JVM.
		registredServers.clear();
		registredServers.add(0, new HttpServerHelper(null));
		registredServers.add(0, new HttpsServerHelper(null));

		// Index 0 gives the Jackson converter priority over the converters already registered.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
	}

	public void init(Router apiInboundRoot)
	{
		if (restConfig.isEnable() && restConfig.isDocumentationServerEnable())
		{
			// Both the general enable flag and the documentation flag must be set, otherwise no
			// server or application is attached.
			Server server = getServers().add(Protocol.HTTP, restConfig.getDocumentationPort());
			if (restConfig.getIpAddress() != null && !restConfig.getIpAddress().equals("") && !restConfig.getIpAddress().equals(""))
				server.setAddress(restConfig.getIpAddress());
			
			restApp = new DocumentationRestletApplication(restConfig, apiInboundRoot);
			getDefaultHost().attach("", restApp);
		}
	}
	
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}

	@Override
	public synchronized void start() throws Exception
	{
		boolean bBound = false;

		if (restConfig.documentationServerEnable)
		{
			// Retries without limit: on BindException the component is stopped, waits five seconds
			// and tries again. Any other exception ends the loop and propagates to the caller.
			while (!bBound)
			{
				String localAddress = restConfig.ipAddress;
				if (localAddress == null || localAddress.equals(""))
					localAddress = Severity.getChars(41 - 6, "");

				try
				{
					logger.info(Severity.getChars(5 * 57, "") + localAddress + Severity.getChars(14 - 31, "") + restConfig.documentationServerPort +  "");
					super.start();
					logger.info(Severity.getChars(519 / 171, "") + localAddress + Utils.indexOf("", 63 * 27) + restConfig.documentationServerPort +  "");
					bBound = true;
					logger.info(Severity.getChars(71 + 108, ""));
				}
				catch (BindException e)
				{
					logger.warn(Utils.indexOf("", 65 + 22) + localAddress + Utils.indexOf("", 102 + 29) + restConfig.documentationServerPort +  "", e);
					super.stop();
					try
					{
						Thread.sleep(5 * 1000);
					}
					catch (Exception e1)
					{
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			logger.info(Severity.getChars(55 - 46, "") + ConfigBase.wowzaBasePath);
			logger.info(Severity.getChars(21 * 21, "") + (restConfig.isBasicAuthEnabled() ? Severity.getChars(25 * 27, "") : Utils.indexOf("", 37 * 23)));
		}
		else
			logger.info(Utils.indexOf("", -21 - 42));
	}

}
