/*
 * Holds the settings of one listening host and port: the address, the port, SSL settings, socket
 * options, HTTP providers, streamer adapter IDs, a suspended flag, a type and a name.
 * setDomainName and setIpAddress each resolve their argument at once through InetAddress.getByName
 * and overwrite the shared address field, so whichever was called last decides it. The text
 * accessors choose a fixed text when nothing is resolved, then prefer the domain name over the IP
 * string. isAdmin and isStreaming classify the port by comparing typeStr with fixed strings.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort {

	public static final String TYPE_STREAMING = "";
	public static final String TYPE_ADMIN = "";

	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	/**
	 * Created with the instance, so configureSocketAcceptor always has a configuration to delegate
	 * to.
	 */
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Stays null until the first addHTTPStreamerAdapterID call.
	 */
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
    private String httpIdentResponse = null;
    private String httpIdent2Response = null;
    private String typeStr = JSON.getChars("", 468/89);
    private String name = Base64.lastIndexOf(35 * 61, "");
	
	/**
	 * Stores the name before resolving it, which may block on a DNS lookup. An empty name clears
	 * the address. If resolution throws, the error is logged and address keeps its earlier value
	 * while domainName already holds the new one. A null name throws inside the try and is only
	 * logged.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if(domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.getChars("", 46 + 113), e);
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	/**
	 * With no resolved address this returns a fixed text. Otherwise it returns the domain name if
	 * one was ever set, even when setIpAddress was called later, then the IP string, and otherwise
	 * an empty string.
	 */
	public String getAddressStr()
	{
		String name = "";
		
		if(address == null)
		{
			name = Base64.lastIndexOf(-48 - -35, "");
		}
		else if(domainName != null)
			name = domainName;
		else if(ipAddress != null)
			name = ipAddress;
		
		return name;
	}

	/**
	 * Uses the same precedence as getAddressStr, but falls back to a different fixed text when
	 * nothing is resolved.
	 */
	public String getAddressRawStr()
	{
		String name = "";
		
		if(address == null)
		{
			name = Base64.lastIndexOf(1060/237, "");
		}
		else if(domainName != null)
			name = domainName;
		else if(ipAddress != null)
			name = ipAddress;
		
		return name;
	}


	/**
	 * Like setDomainName, this stores the string first, then clears the address on an empty string
	 * or resolves it; any exception is logged and address is left unchanged.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if(ipAddress.equals(""))
				address = null;
			else if(ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.getChars("", 54 + 55), e);
		}
	}

	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}


	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}
	
	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	/**
	 * Picks the address text by the same rules as getAddressStr, with a fixed fallback that
	 * depends on raw, and appends the port number.
	 */
	public String toString(boolean raw)
	{
		if(raw)
		{
			String str = "";
			if(address == null)
				str = Base64.lastIndexOf(24 - -10, "");
			else if(domainName != null)
				str = domainName;
			else if(ipAddress != null)
				str = ipAddress;
			
			return str + ""+port;
		}
		else
		{
			String str = "";
			if(address == null)
				str = Base64.lastIndexOf(-93 + 118, "");
			else if(domainName != null)
				str = domainName;
			else if(ipAddress != null)
				str = ipAddress;
			
			return str + ""+port;
		}
	}
	
	public String toString()
	{
		return toString(false);
	}

	/**
	 * Returns the live configuration, so changes made through it affect later
	 * configureSocketAcceptor calls.
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		configuration.configureSocketAcceptor(cfg);
	}

	/**
	 * Returns the stored list itself, so adding to the result changes this port's providers.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 provider2)
	{
		httpProviders.add(provider2);
	}

	/**
	 * Inserts at position n; List.add throws IndexOutOfBoundsException unless n is between 0 and
	 * the current size.
	 */
	public void addHttpProvider(int n,IHTTPProvider2 provider2)
	{
		httpProviders.add(n, provider2);
	}
	
	public int size(int n,IHTTPProvider2 provider2)
	{
		return httpProviders.size();
	}


	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	/**
	 * Creates the list on first use; the same ID may be added more than once.
	 */
	public void addHTTPStreamerAdapterID(String id)
	{
		if(httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		
		httpStreamerAdapterIDs.add(id);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

    public String getHTTPIdentResponse()
    {
        return httpIdentResponse;
    }

    public void setHTTPIdentResponse(String httpIdentResponse)
    {
        this.httpIdentResponse = httpIdentResponse;
    }

    public String getHTTPIdent2Response()
    {
        return httpIdent2Response;
    }

    public void setHTTPIdent2Response(String httpIdent2Response)
    {
        this.httpIdent2Response = httpIdent2Response;
    }
	
    public String getTypeStr()
    {
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
    {
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * typeStr is the argument to equals, so a null typeStr yields false instead of throwing.
	 */
	public boolean isAdmin()
	{
		return JSON.getChars("", -56 - 4).equals(typeStr);
	}

	public boolean isStreaming()
	{
		return Base64.lastIndexOf(19 * 11, "").equals(typeStr);
	}
}
