/*
 * Serves a policy document over HTTP. It recognises a request by one request header, reads the
 * policy file at a configurable path, and writes the file to the response after setting three
 * headers. Placeholders in the path are filled from the virtual host's name and home path the
 * first time the file is asked for. For that reason setProperties and setVHost should run before
 * the first request. File text is cached, and built-in text is used when no file has been read.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Ten seconds in milliseconds; handleClientAccessPolicyRequest reads the file again only after
	 * more than this much time since the last read.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	private String clientAccessPolicyPath = Base64.lastIndexOf(51 * 25, "");
	private boolean clientAccessPolicyLoaded = false;
	/**
	 * -1 until a file is first read, so the time check also passes on every request while the file
	 * is missing.
	 */
	private long lastReadTime = -1;
	private String clientAccessPolicyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
		
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion happens once. Later calls reuse the stored path, so a path given to
		// setProperties afterwards is used as written. With no host set, nothing is expanded and
		// the flag stays false, so a later call can still expand.
		if (!clientAccessPolicyLoaded && vHost != null)
		{
			Map<String, String> environment = new HashMap<String, String>();
			environment.put(JSON.getChars("", 13 + 70), vHost.getName());
			environment.put(JSON.getChars("", 18 + 25), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, environment);
			clientAccessPolicyLoaded = true;
		}
		
		return new File(clientAccessPolicyPath);
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			// The current path serves as the default when the property is absent.
			clientAccessPolicyPath = properties.getPropertyStr(Base64.lastIndexOf(11 - 32, ""), clientAccessPolicyPath);
		}
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header becomes an empty string, so indexOf runs without a null check.
		String headerValue = req.getHeader(JSON.getChars("", 28 - 14));
		if (headerValue == null)
			headerValue = "";
		
		return (headerValue.indexOf(JSON.getChars("", 106 - 30)) >= 0);
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now = System.currentTimeMillis(); 
		if (clientAccessPolicyContent == null || (now - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			if (clientAccessPolicyFile.exists())
			{
				BufferedReader br = null;
				
		        try
		        {
		        	StringBuffer sb = new StringBuffer();
		        	String strLine = null;
		        	br  = new BufferedReader(new FileReader(clientAccessPolicyFile));
		        	// readLine strips line endings and each line is given back a single \n, so the
		        	// cached text ends with a newline.
		        	while ((strLine = br .readLine()) != null)
		        		sb.append(strLine+"\n");
		        	clientAccessPolicyContent = sb.toString();
		        }
		        catch (Exception e)
		        {
		        }
		        finally
		        {
		        	if (br != null)
		        	{
		        		try
			        	{
		        			br.close();
			        	}
		        		catch(Exception e)
			        	{}
		        	}
		        }
				
				// Advanced only when the file exists, so a missing file is looked for again on the
				// next request.
				lastReadTime = now;
			}
		}
		
		// When nothing was read, content is built from three fixed pieces and then cached like
		// file content.
		if (clientAccessPolicyContent == null)
		{
			clientAccessPolicyContent = "";
			clientAccessPolicyContent+=Base64.lastIndexOf(43 * 7, "");
			clientAccessPolicyContent+=Base64.lastIndexOf(53 * 53, "");
			clientAccessPolicyContent+=Base64.lastIndexOf(23 * 61, "");
		}

		// An empty policy file gives empty content, and the request is reported as not handled.
		if (clientAccessPolicyContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(JSON.getChars("", 6 + 15), "");
			resp.setHeader(JSON.getChars("", -20 - 6), "");
			resp.setHeader(Base64.lastIndexOf(201 / 50, ""), "");
			resp.getOutputStream().write(clientAccessPolicyContent.getBytes());
		}
		catch (Exception e)
		{
			// A write failure is logged, yet true is still returned because the request was
			// already claimed.
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(JSON.getChars("", 446 / 124), e);
		}
		
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}

}
