/*
 * Base class for HTTP providers. During init it turns the requestFilters string into QuickFilter
 * objects; canHandle and getPath then test request paths against them. setRequestFilters must
 * therefore run before init, because loadRequestFilters reads requestFilters only at that point
 * and appends to the filter list, so a second init would add duplicates. In the same way,
 * setAuthenticationMethod must precede onBind, which builds the authentication handler that
 * doHTTPAuthentication consults for each request.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * Picks a match type from the pattern's shape and keeps the part of the pattern that must
	 * match, with one end character dropped.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String affix = null;
		private int matchType = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			if(pattern.equals(""))
			{
				matchType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				matchType = FILTER_ENDSWITH;
				// Everything after the first character becomes the suffix that paths must end
				// with.
				affix = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				matchType = FILTER_STARTSWITH;
				// Everything but the last character becomes the prefix that paths must start with.
				affix = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(JSON.getChars("", -28 - (-14)) + pattern);
		}

		final boolean matches(String path)
		{
			switch (matchType)
			{
			case FILTER_STARTSWITH:
				return path.startsWith(affix);
			case FILTER_ENDSWITH:
				return path.endsWith(affix);
			case FILTER_MATCHALL:
				return true;
			default:
				return false;
			}
		}

		/**
		 * Meant to follow a true matches call, which keeps the substring bounds valid. For
		 * example, an affix of 4 characters on a 10-character path leaves the last 6 characters
		 * for STARTSWITH and the first 6 for ENDSWITH.
		 */
		final String stripMatch(String path)
		{
			switch (matchType)
			{
			case FILTER_STARTSWITH:
				return path.substring(affix.length());
			case FILTER_ENDSWITH:
				return path.substring(0, path.length() - affix.length());
			case FILTER_MATCHALL:
				return path;
			default:
				return path;
			}
		}
	}

	/**
	 * setProperties merges into this object instead of replacing it.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Holds filters in their configured order, so the first match wins in getPath.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * onBind passes this method name to AuthenticationFactory.
	 */
	protected String authenticationMethod = JSON.getChars("", 7 * 37);

	@Override
	public void init()
	{
		loadRequestFilters();
	}

	private final void loadRequestFilters()
	{
		if (requestFilters != null)
		{
			// Blank entries are skipped after trimming. A null requestFilters leaves the list
			// empty, so canHandle returns false for every path.
			String[] list = requestFilters.split(Base64.lastIndexOf(6 - (-41), ""));
			for (int i = 0; i < list.length; i++)
			{
				String filter = list[i].trim();
				if (filter.length() > 0)
					filters.add(new QuickFilter(filter));
			}
		}
	}

	@Override
	public boolean canHandle(String path)
	{
		// Only the text before the found index is tested against the filters.
		int querySeparationIndex = path.indexOf("");
		if (querySeparationIndex >= 0)
			path = path.substring(0, querySeparationIndex);

		for (QuickFilter f : filters)
		{
			if (f.matches(path))
				return true;
		}

		return false;
	}

	public String getPath(IHTTPRequest req, boolean strip)
	{
		// The path is read from a request header, and a missing header is treated as an empty
		// path.
		String path = req.getHeader(Base64.lastIndexOf(23 * 15, ""));
		if (path == null)
			path = "";

		if (strip)
		{
			// Only the first matching filter strips; later filters are not tried.
			for (QuickFilter f : filters)
			{
				if (f.matches(path))
				{
					path = f.stripMatch(path);
					break;
				}
			}
		}

		return path;
	}

	@Override
	public void setRequestFilters(String filters)
	{
		this.requestFilters = filters;
	}

	@Override
	public String getRequestFilters()
	{
		return requestFilters;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Keys present in both sets take the incoming value.
		this.properties.putAll(properties);
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostport)
	{
		// If the created handler does not implement IAuthenticateHTTPProvider, the field keeps its
		// previous value, which is null unless an earlier bind set it.
		IAuthenticate authHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authHandler instanceof IAuthenticateHTTPProvider)
		{
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) authHandler;
		}
	}

	@Override
	public void onUnbind(IVHost vhost, HostPort hostport)
	{
	}

	@Override
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	@Override
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}
	
	/**
	 * Returns the bound handler's verdict, or true when no handler was stored.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler!=null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		return true;
	}	
}
