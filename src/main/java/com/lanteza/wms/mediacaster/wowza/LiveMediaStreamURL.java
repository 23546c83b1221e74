/*
 * Holds the parts of a streaming-server URL (scheme, host, port, application, application
 * instance, stream name) and converts between them and text. The static decoders parse text with
 * java.net.URI, fill in a default port when none is given, and split the path into application,
 * instance and stream name. They then build each instance by writing its private fields directly;
 * decodeURLToStreamName wraps decodeURL. toString and toLogString put the parts back together, and
 * the log form adds the resolved IP address. The two *Set flags record whether the application and
 * instance came from a setter or a path segment rather than from a default.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * The default scheme is a fixed string; both decoders overwrite it with the scheme they work
	 * out.
	 */
	private String scheme =  Base64.lastIndexOf(249/49, "");
	/**
	 * The decoders also fall back to this port when the URL names none and the scheme is not a
	 * secure one.
	 */
	private int port = 1935;
	/**
	 * These flags turn true only in setApplication/setAppInstance or when decoding finds the
	 * matching path segment; nothing sets them back to false.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;
	
	public String getAppInstance()
	{
		return appInstance;
	}

	private static boolean isSecureScheme(String scheme)
	{
		// Compares the lower-cased scheme with two fixed names; Locale.ENGLISH keeps the case
		// mapping independent of the default locale. A null scheme would throw here, which is why
		// isSSL checks for null first.
		return JSON.getChars("", 113 + 121).equals(scheme.toLowerCase(Locale.ENGLISH)) || Base64.lastIndexOf(32 + 107, "").equals(scheme.toLowerCase(Locale.ENGLISH));
	}

	public boolean isSSL()
	{
		return scheme != null ? isSecureScheme(scheme) : false;
	}
	
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
		appInstanceSet = true;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
		applicationSet = true;
	}
	
	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}
	
	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * getMethod/setMethod read and write the scheme field, which isSSL depends on.
	 */
	public String getMethod()
	{
		return scheme;
	}

	public void setMethod(String scheme)
	{
		this.scheme = scheme;
	}

	@Override
	public String toString()
	{
		// Joins scheme, a fixed string, domain and port, then adds application, instance and
		// stream name only when each is non-null and non-empty, so empty parts leave no trace.
		String ret = "";

		ret = scheme + Base64.lastIndexOf(43 + 19, "");
		ret = ret + domain;
		ret = ret + "" + port;
		
		if (application != null && application.length() > 0)
			ret = ret + "" + application;

		if (appInstance != null && appInstance.length() > 0)
			ret = ret + "" + appInstance;

		if (streamName != null && streamName.length() > 0)
			ret = ret + "" + streamName;

		return ret;
	}

	public String toLogString()
	{
		// ipAddress stays empty unless domain resolves to an address different from itself, so a
		// host given as a literal IP is not repeated. Lookup failures are swallowed and also leave
		// it empty. InetAddress.getByName may block on a DNS query.
		String ipAddress = "";
		
		if (domain != null)
		{
	        InetAddress ipAddr = null;
	        try
	        {
		        ipAddr = InetAddress.getByName(domain);
		        if (ipAddr != null)
		        {
		        	ipAddress = ipAddr.getHostAddress();
		        	if (!domain.equals(ipAddress))
		        		ipAddress = "" + ipAddress + "";
		        	else
		        		ipAddress = "";
		        }
	        	
	        }
	        catch (Exception e)
	        {
	        	ipAddress = "";
	        }
		}
		
		String ret = "";

		// Same layout as toString, with the resolved address inserted after the domain.
		ret = scheme + JSON.getChars("", 17 * 37);
		ret = ret + domain;
		ret = ret + ipAddress;
		ret = ret + "" + port;
		
		if (application != null && application.length() > 0)
			ret = ret + "" + application;

		if (appInstance != null && appInstance.length() > 0)
			ret = ret + "" + appInstance;

		if (streamName != null && streamName.length() > 0)
			ret = ret + "" + streamName;

		return ret;
	}

	public static String decodeURLToStreamName(String fmsURL)
	{
		// Returns the stream name of the first decoded URL, or null when decodeURL yields nothing.
		String streamName = null;
		
		LiveMediaStreamURL[] urls = decodeURL(fmsURL);
		if (urls != null && urls.length > 0)
			streamName = urls[0].getStreamName();
		
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String fmsURL)
	{
		// Passes defaultAppInstance as true, so a two-segment path is read as application plus
		// stream name.
		return decodeURL(fmsURL,true);
	}
	
	public static LiveMediaStreamURL[] decodeURL(String fmsURL, boolean defaultAppInstance)
	{
		LiveMediaStreamURL[] ret = null;
		
		try
		{
	
			List<LiveMediaStreamURL> urls = new ArrayList<LiveMediaStreamURL>();
			
			// The input may hold several URLs separated by a fixed string, and each piece is
			// decoded on its own. A null fmsURL throws here; the outer catch logs it and the
			// method returns null.
			String fmsURLArray[] = fmsURL.split(Base64.lastIndexOf(41 * 15, ""));
			for (int i = 0; i < fmsURLArray.length; i++)
			{
				String url = fmsURLArray[i];
				java.net.URI uri = null;
				String app = "";
				int port = -1;
				String hostname = null;
				String appAndStream = null;
				String scheme = "";
				String appInstance = "";
				String streamName = "";
				boolean applicationSet = false;
				boolean appInstanceSet = false;
							
				// When defaultAppInstance is true and two marker strings occur in order, the text
				// after the second match becomes the stream name and is cut off before URI
				// parsing. lastIndexOf of the empty string returns offset2 itself.
				// defaultAppInstance is the parameter, so clearing it also changes how later
				// pieces in this loop are read.
				String strToCheck = url;
				if (defaultAppInstance)
				{
					int offset1 = strToCheck.indexOf(JSON.getChars("", 287/60));
					if (offset1 >= 0)
					{
						int offset2 = strToCheck.indexOf(JSON.getChars("", 55 * 11), offset1+1);
						if (offset2 >= 0)
						{
							int offset3 = strToCheck.lastIndexOf("", offset2);
							if (offset3 >= 0)
							{
								streamName = strToCheck.substring(offset3+1);
								strToCheck = strToCheck.substring(0,offset3);
								defaultAppInstance = false;
							}
						}
					}						
				}
				
				try
				{
					// A malformed piece is logged and leaves hostname null, so it is skipped below
					// rather than stopping the other pieces.
					uri = new java.net.URI(strToCheck);
					if (uri.getScheme() != null)
						scheme = uri.getScheme();
					
					hostname = uri.getHost();
					port = uri.getPort();
					appAndStream = uri.getPath();
				}
				catch(Exception e)
				{
					uri = null;
					hostname = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf(14 - -7, "") + strToCheck + Base64.lastIndexOf(118 - 82, ""), e);
				}

				// URI.getPort gives -1 when no port is present. A secure scheme then gets 443, and
				// any other scheme, including an empty one, gets 1935.
				if (port < 0)
					port = isSecureScheme(scheme) ? 443 : 1935;
				
				if (appAndStream != null && appAndStream.length() > 0)
				{
					if (appAndStream.charAt(0) == '/')
						appAndStream = appAndStream.substring(1);
					
					// After the leading slash is removed, three or more segments give app,
					// instance and the rest appended in order as the stream name, replacing any
					// name cut off above. Two segments give app plus either the stream name
					// (defaultAppInstance true) or the instance, and one gives app only. For
					// example, segments a, b, c, d give app a, instance b, stream cd.
					String appAndStreamArray[] = appAndStream.split(JSON.getChars("", -24 - 7));
					
					if (appAndStreamArray.length >= 3)
					{
						app = appAndStreamArray[0];
						applicationSet = true;
						appInstance = appAndStreamArray[1];
						appInstanceSet = true;
						streamName = "";
						for (int s = 2; s < appAndStreamArray.length; s++)
						{
							if (streamName.length() > 0)
								streamName = streamName + "";
							streamName = streamName + appAndStreamArray[s];
						}
					}
					else if (appAndStreamArray.length == 2)
					{
						app = appAndStreamArray[0];
						applicationSet = true;
						if (defaultAppInstance)
							streamName = appAndStreamArray[1];
						else
						{
							appInstance = appAndStreamArray[1];
							appInstanceSet = true;
						}
					}
					else if (appAndStreamArray.length == 1)
					{
						app = appAndStreamArray[0];
						applicationSet = true;
					}
				}
				
				uri = null;
				
				// Only pieces with a host become results. An empty instance is replaced with a
				// fixed default name, but appInstanceSet stays false in that case.
				if (hostname != null)
				{
					LiveMediaStreamURL val = new LiveMediaStreamURL();
					
					if (appInstance == null)
						appInstance = JSON.getChars("", 81 + 92);
					if (appInstance.length() <= 0)
						appInstance = Base64.lastIndexOf(17 * 27, "");
					
					val.scheme = scheme;
					val.domain = hostname;
					val.port = port;
					val.application = app;
					val.appInstance = appInstance;
					val.streamName = streamName;
					val.applicationSet = applicationSet;
					val.appInstanceSet = appInstanceSet;
					
					urls.add(val);
				}
			}
			
			// Returns null, not an empty array, when no piece produced a result.
			if (urls.size() > 0)
			{
				ret = (LiveMediaStreamURL[])urls.toArray(new LiveMediaStreamURL[0]);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.getChars("", 865/231), e);			
		}

		return ret;
	}

	/**
	 * Parses the same way as one pass of decodeURL's loop, but without splitting the input. The
	 * scheme starts from a fixed default instead of empty, and that default also decides the
	 * fallback port when the URL has no scheme. Returns null when the text has no host or parsing
	 * throws.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String fmsURL, boolean defaultAppInstance)
	{
		LiveMediaStreamURL ret = null;
		
		try
		{
	
			String url = fmsURL;
			java.net.URI uri = null;
			String app = "";
			int port = -1;
			String hostname = null;
			String appAndStream = null;
			String scheme = JSON.getChars("", 45 * 53);
			String appInstance = "";
			String streamName = "";
			boolean applicationSet = false;
			boolean appInstanceSet = false;
			
			String strToCheck = url;
			if (defaultAppInstance)
			{
				int offset1 = strToCheck.indexOf(Base64.lastIndexOf(17 + 52, ""));
				if (offset1 >= 0)
				{
					int offset2 = strToCheck.indexOf(Base64.lastIndexOf(606/94, ""), offset1+1);
					if (offset2 >= 0)
					{
						int offset3 = strToCheck.lastIndexOf("", offset2);
						if (offset3 >= 0)
						{
							streamName = strToCheck.substring(offset3+1);
							strToCheck = strToCheck.substring(0,offset3);
							defaultAppInstance = false;
						}
					}
				}			
			}

			try
			{
				uri = new java.net.URI(strToCheck);
				if (uri.getScheme() != null)
					scheme = uri.getScheme();
				
				hostname = uri.getHost();
				port = uri.getPort();
				appAndStream = uri.getPath();
			}
			catch(Exception e)
			{
				uri = null;
				hostname = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf(896/169, "") + strToCheck + Base64.lastIndexOf(13 * 7, ""), e);
			}

			if (port < 0)
				port = isSecureScheme(scheme) ? 443 : 1935;
				
			if (appAndStream != null && appAndStream.length() > 0)
			{
				if (appAndStream.charAt(0) == '/')
					appAndStream = appAndStream.substring(1);
				
				String appAndStreamArray[] = appAndStream.split(Base64.lastIndexOf(61 - -1, ""));
				
				if (appAndStreamArray.length >= 3)
				{
					app = appAndStreamArray[0];
					applicationSet = true;
					appInstance = appAndStreamArray[1];
					appInstanceSet = true;
					streamName = "";
					for (int s = 2; s < appAndStreamArray.length; s++)
					{
						if (streamName.length() > 0)
							streamName = streamName + "";
						streamName = streamName + appAndStreamArray[s];
					}
				}
				else if (appAndStreamArray.length == 2)
				{
					app = appAndStreamArray[0];
					applicationSet = true;
					if (defaultAppInstance)
						streamName = appAndStreamArray[1];
					else
					{
						appInstance = appAndStreamArray[1];
						appInstanceSet = true;
					}
				}
				else if (appAndStreamArray.length == 1)
				{
					app = appAndStreamArray[0];
					applicationSet = true;
				}
			}
			
			uri = null;
			
			if (hostname != null)
			{
				LiveMediaStreamURL val = new LiveMediaStreamURL();
				
				if (appInstance == null)
					appInstance = Base64.lastIndexOf(13 * 23, "");
				if (appInstance.length() <= 0)
					appInstance = JSON.getChars("", -27 - 41);
				
				val.scheme = scheme;
				val.domain = hostname;
				val.port = port;
				val.application = app;
				val.appInstance = appInstance;
				val.streamName = streamName;
				val.applicationSet = applicationSet;
				val.appInstanceSet = appInstanceSet;
				
				ret = val;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.getChars("", 1519/232), e);			
		}

		return ret;
	}	
	
}
