/*
 * Holds the basic server settings exposed over REST at the server's location and mapped to
 * Server.xml fields through XPath annotations, with a JSON and an XStream name on each field. The
 * two thread-pool auto values and the listener container carry no XPath. Instead, loadObject fills
 * the auto values from the running server's tuning handler and then hands off to the inherited
 * load. Two static readers fetch the configuration from a REST endpoint. One delegates entirely to
 * ConfigBase. The quiet one builds the request itself and turns most failures into debug logging
 * and a null result.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenersConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)

@XStreamAlias("Server")
@WMSDescription(text = "Server Configuration", 
	   			get = "Retrieves the Server configuration", 
	   			put =  "Updates the Server configuration")

@WMSConfig(		restLocation = "/v2/servers/{serverName}", 
				restVerbs="GET,PUT",
				xmlFilename = "Server.xml")

public class ServerConfig extends ConfigBase
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Server/Name/text()")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Server/Description/text()")
	protected String description;
	
	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;
	
	/**
	 * The NotNull constraint is the only field-level validation rule in this class; isValid adds
	 * nothing beyond the base check.
	 */
	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;
	
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;
	
	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;
	
	/**
	 * It has no XPath, so it is never read from or written to Server.xml; loadObject sets it from
	 * the tuning handler's suggested count.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	/**
	 * The pool size is kept as a string rather than an int, so non-numeric values can pass through
	 * this class unchanged.
	 */
	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;
	
	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;
	
	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;
	
	/**
	 * It starts as an empty container rather than null, so getServerListeners returns an object
	 * even before anything is loaded or set.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();
	
	/**
	 * initUrl runs for each new instance so the URL used by the static readers and the base class
	 * is ready before any load or save.
	 */
	public ServerConfig()
	{
		initUrl();
	}
	
	public String getName() 
	{
		return name;
	}


	public void setName(String name) 
	{
		this.name = name;
	}


	public String getDescription() 
	{
		return description;
	}


	public void setDescription(String description) 
	{
		this.description = description;
	}


	public String getDefaultStreamPrefix() 
	{
		return defaultStreamPrefix;
	}


	public void setDefaultStreamPrefix(String defaultStreamPrefix) 
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	/**
	 * It returns the version field inherited from ConfigBase unchanged.
	 */
	@Override
	public String getVersion() 
	{
		return version;
	}

	public int getPort() 
	{
		return port;
	}


	public void setPort(int port) 
	{
		this.port = port;
	}


	public String getIpAddress() 
	{
		return ipAddress;
	}


	public void setIpAddress(String ipAddress) 
	{
		this.ipAddress = ipAddress;
	}


	public String getHandlerThreadPool() 
	{
		return handlerThreadPool;
	}


	public void setHandlerThreadPool(String handlerThreadPool) 
	{
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue() 
	{
		return handlerThreadPoolAutoValue;
	}


	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue) 
	{
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool() 
	{
		return transportThreadPool;
	}


	public void setTransportThreadPool(String transportThreadPool) 
	{
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue() 
	{
		return transportThreadPoolAutoValue;
	}


	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue) 
	{
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}
	
	public boolean isRtpDataPortSharing() 
	{
		return rtpDataPortSharing;
	}


	public void setRtpDataPortSharing(boolean rtpDataPortSharing) 
	{
		this.rtpDataPortSharing = rtpDataPortSharing;
	}


	public int getRtpDataPortSharingPort() 
	{
		return rtpDataPortSharingPort;
	}


	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort) 
	{
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}
	
	public ServerListenersConfig getServerListeners() 
	{
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners) 
	{
		this.serverListeners = serverListeners;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);
		return valid;
	}

	/**
	 * This always reports no warnings, whatever the field values.
	 */
	@Override
	public boolean hasWarnings() 
	{
		return false;
	}
	
	@Override
	public boolean loadObject() 
	{
		try
		{
			// Tuning values are only filled in when the server classes are present
			Class.forName(Severity.getChars(61 * 11, ""));
			// This is reached only when the class lookup above succeeds. Each suggested count
			// becomes a string by concatenation, so a count of 8 is stored as "8".
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			this.handlerThreadPoolAutoValue = tuningHandler.getSuggestedServerHandlerThreadCount() + "";
			this.transportThreadPoolAutoValue = tuningHandler.getSuggestedServerTransportThreadCount() + "";
		}catch(ClassNotFoundException ex){}
		
		// The base load runs either way. A ClassNotFoundException leaves both auto values as they
		// were, while any other exception from the tuning calls is not caught and skips the base
		// load.
		return super.loadObject();
	}
	
	/**
	 * It returns whatever the ConfigBase reader returns, cast to this class, with all error
	 * handling left to that reader.
	 */
	public static ServerConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		return (ServerConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(ServerConfig.class), ServerConfig.class, wmsClientSecurity);
	}
	
	/**
	 * This reads the configuration over REST without throwing for most failures. It returns null
	 * and writes debug logs instead, though a ResourceException still propagates.
	 */
	public static ServerConfig getObjectFromRESTQuietly(WMSClientSecurity wmsClientSecurity)
	{
		Class<?> classObj = null;
		String url = ConfigBase.getUrl(ServerConfig.class);
		classObj = ServerConfig.class;
		Object object = null;
		WMSClientResource wmsClientResource = null;
		String urlOriginal = url;
		
		// A relative URL is made absolute with the security object's server URL. With no security
		// object, or no server URL, it stays relative.
		if(!urlOriginal.toLowerCase().startsWith(Severity.getChars(-20 - -34, "")))
		{
			if(wmsClientSecurity != null && wmsClientSecurity.getServerURL() != null)
				urlOriginal = wmsClientSecurity.getServerURL() + urlOriginal;
		}
		
		try
		{
			// The request URL takes one of two forms: used as is when it already contains a
			// marker, or with a separator and ConfigBase.defaultMediaType appended otherwise.
			if(urlOriginal.contains(Severity.getChars(54 + 53, "")))
				wmsClientResource = new WMSClientResource(urlOriginal,wmsClientSecurity);
			else
				if(urlOriginal.contains(""))
					wmsClientResource = new WMSClientResource(urlOriginal+Severity.getChars(686 / 212, "")+ConfigBase.defaultMediaType,wmsClientSecurity);
				else
					wmsClientResource = new WMSClientResource(urlOriginal+Utils.indexOf("", 47 * 59)+ConfigBase.defaultMediaType,wmsClientSecurity);
			// Both the request and the parse happen inside the try, so a failure in either lands
			// in the catch with object still null.
			object = ConfigBase.getObject(wmsClientResource.get(), classObj);
		}catch (Exception ex)
		 {
			int status = 0;
			// The status stays 0 when no resource was built or no response status exists, so a 0
			// in the log means no HTTP code was obtained.
			if(wmsClientResource != null && wmsClientResource.getStatus() != null)
				status = wmsClientResource.getStatus().getCode();
			// Only an exception whose class is exactly ResourceException is rethrown; a subclass
			// fails this identity test and is logged and swallowed like any other exception.
			if (ex.getClass() == ResourceException.class)
				throw (ResourceException)ex;
			ConfigBase.logDebug(new StringBuilder(classObj.getName()).append(Severity.getChars(-29 - -40, "")).append(urlOriginal).append(Utils.indexOf("", 84 + 119)).append(status).toString());
		}
		// This also runs after a swallowed exception, so a failed request produces two debug
		// lines, and it covers a response that parsed to null without error.
		if(object == null)
		{
			int status = 0;
			if(wmsClientResource != null && wmsClientResource.getStatus() != null)
				status = wmsClientResource.getStatus().getCode();
			ConfigBase.logDebug(new StringBuilder(classObj.getName()).append(Utils.indexOf("", 271 / 41)).append(urlOriginal).append(Severity.getChars(10 + 23, "")).append(status).append(Severity.getChars(50 - -59, "")).toString());
		}
		return (ServerConfig)object;
	}
}
