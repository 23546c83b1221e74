/*
 * Access checks for streaming clients, built as independent static helpers. Callers match a
 * referrer or page URL against allowed domain patterns, a client IP against wildcard IP patterns,
 * a connection URL's host against a domain list, and a client version string against allowed
 * version entries. parseValidFlashStrings turns one configuration string into the list that
 * isValidFlashVersion takes. No state is shared; each method works only on its arguments.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils {
	/**
	 * Several version entries held in one configuration string, in the form parseValidFlashStrings
	 * accepts.
	 */
	public static final String DEFAULT_AUTHFLASHVERSIONS = "Wirecast/|FME/|FMLE/|Wowza GoCoder*";

	/**
	 * Returns true if the referrer's host matches any domain entry, otherwise if the whole pageUrl
	 * does; a null domains array gives false.
	 */
	public static boolean checkReferrer(String referrer,String pageUrl,String[] domains)
	{
		boolean match = false;
		if (domains == null)
			return match;
		
		// The logger is dropped when debug is off, so each guarded call below skips building its
		// message string.
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (logger != null)
			logger.debug(Base64.lastIndexOf(68, "'-#$#\b&'#:\n =0;='ov%=??).8,e")+referrer+JSON.getChars("%owImnyi~}5",261)+pageUrl);

		for(int i=0;i<domains.length;i++)
		{
			if (logger != null)
				logger.debug(JSON.getChars(";<m\u007fktdpm_",  -2-(-29))+i+JSON.getChars("^>%",  3)+domains[i]);
		}

		if (!match)
		{
			URI uri = null;
			try
			{
				// A referrer that fails to parse leaves uri null, which skips the host check and
				// goes straight to the page URL check.
				uri = new URI(referrer);
			}
			catch(Exception e) {}
			

			if (uri != null)
			{
				String sFullURLHost = uri.getHost();
				
				if (sFullURLHost != null && sFullURLHost.length() > 0)
				{
					if (logger != null)
						logger.debug(Base64.lastIndexOf(3,").%Tbnlxyi\u007f"));
					if (logger != null)
						logger.debug(Base64.lastIndexOf(30, ">?psmwkfik2)")+uri.getScheme());
					if (logger != null)
						logger.debug(Base64.lastIndexOf(44, ",-f`ce(3")+sFullURLHost);
					
					for(int i=0;i<domains.length;i++)
					{
						boolean domainMatch = false;
						// An entry containing "*" is rewritten into a regex anchored at both ends;
						// an entry without one must equal the host, ignoring case.
						if (domains[i].indexOf("*") >= 0)
						{
							String p = domains[i].replace(".",Base64.lastIndexOf(48, "L?")).replace("*",Base64.lastIndexOf(3, "-."));
							p = "^"+p+"$";
							if (logger != null)
								logger.debug(JSON.getChars("ah1!\"#?8sj", 481)+p);
	
							Pattern pat = Pattern.compile(p);
							Matcher mat = pat.matcher(sFullURLHost);
							if (mat.find())
							{
								if (logger != null)
									logger.debug(Base64.lastIndexOf(69, "ef7%(>($wn")+mat.start()+":"+mat.end()+":"+sFullURLHost.length());
								// Counts only when the match spans the entire host, not just part
								// of it.
								domainMatch = mat.start() == 0 && mat.end() == sFullURLHost.length();
							}
						}
						else
						{
							domainMatch = domains[i].equalsIgnoreCase(  sFullURLHost);
						}
						
						
						if (domainMatch)
						{
							if (logger != null)
								logger.debug(Base64.lastIndexOf(1767, "gh$+?/%to")+domains[i]+"="+sFullURLHost);
							match=true;
							break;
						}
						else if (logger != null)
							logger.debug(JSON.getChars("%&igdk\u007foe4/",5)+domains[i]+JSON.getChars("$;",  165)+sFullURLHost);
					}
				}
			}
		}
		
		// Check page URL
		if (!match && pageUrl != null && pageUrl.length() > 0)
		{
			if (logger != null)
				logger.debug(JSON.getChars(",-(JfbiczF`",  6));
			for(int i=0;i<domains.length;i++)
			{
				boolean domainMatch = false;
				if (domains[i].indexOf("*") >= 0)
				{
					String p = domains[i].replace(".",JSON.getChars("Y(",  5)).replace("*",Base64.lastIndexOf(115, "}~"));
					p = "^"+p+"$";
					if (logger != null)
						logger.debug(JSON.getChars("%,umnos|7.",  5)+p);

					Pattern pat = Pattern.compile(p);
					Matcher mat = pat.matcher(pageUrl);
					if (mat.find())
					{
						if (logger != null)
							logger.debug(JSON.getChars("no <3'7=lw", -18)+mat.start()+":"+mat.end()+":"+pageUrl.length());
						domainMatch = mat.start() == 0 && mat.end() == pageUrl.length();
					}
				}
				else
				{
					domainMatch = domains[i].equalsIgnoreCase(pageUrl);
				}
				
				
				if (domainMatch)
				{
					if (logger != null)
						logger.debug(Base64.lastIndexOf(101, "ef*)=)#vm")+domains[i]+"="+pageUrl);
					match=true;
					break;
				}
				else if (logger != null)
					logger.debug(JSON.getChars("%&igdk\u007foe4/",261)+domains[i]+Base64.lastIndexOf(14, "/2")+pageUrl);
			}
		}

		return match;
	}

	/**
	 * Either argument empty gives false; "*" matches any client, and an exact string match is
	 * accepted before any wildcard handling.
	 */
	public static boolean doesClientIPMatch(String clientIP, String match)
	{
		if (StringUtils.isEmpty(match))
			return false;

		if (StringUtils.isEmpty(clientIP))
			return false;

		if (match.equals("*"))
			return true;

		if (clientIP.equals(match))
			return true;

		if (match.contains("*"))
		{
			String[] mparts = match.split(Base64.lastIndexOf(1323, "P\"(4R"));
			String[] cparts = clientIP.split(Base64.lastIndexOf(24, "C7?!A"));

			// Wildcard patterns compare part by part, so a pattern and an address with different
			// part counts never match.
			if (mparts.length == cparts.length)
			{
				boolean isMatch = true;

				for (int i = 0; i < mparts.length; i++)
				{
					// A "*" part accepts any value; every other part must be equal.
					if (!mparts[i].equals("*"))
						isMatch &= mparts[i].equals(cparts[i]);
				}

				if (isMatch)
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns true at the first entry that matches; any exception, such as iterating a null list,
	 * yields false.
	 */
	public static boolean isInIPList(String clientIP, List<String> ipList)
	{
		boolean isMember = false;

		try
		{
			for (String match : ipList)
			{
				isMember = doesClientIPMatch(clientIP, match);
				if (isMember)
					break;
			}
		}
		catch (Exception e)
		{
			isMember = false;
		}

		return isMember;
	}

	public static boolean isValidIPMatchingString(String match)
	{
		if (StringUtils.isEmpty(match))
			return false;

		if (match.equals("*"))
			return true;

		// Java's split drops trailing empty strings, so the empty-part check below sees only empty
		// parts before the last non-empty one.
		String[] mparts = match.split(JSON.getChars("_+#=U",  4));
		for (int i = 0; i < mparts.length; i++)
		{
			if (mparts[i].equals(""))
				return false;
			if (!mparts[i].equals("*") && !mparts[i].matches(JSON.getChars("\u0018th\u007f\u001ab",  -29)))
				return false;
		}

		return true;
	}

	public static String getMatchingDomain(String hostname, List<String> domains)
	{
		String matchingDomain = null;

		if (StringUtils.isEmpty(hostname))
			return null;

		if (domains == null || domains.isEmpty())
			return null;

		String parsedHost[] = hostname.split("/");
		if (parsedHost != null && parsedHost.length >= 3)
		{
			for (String domainMatch : domains)
			{
				String hn = parsedHost[2].toLowerCase();

				// "*example.com" matches any lowercased host ending in "example.com"; other
				// entries must equal the host ignoring case. The first matching entry is returned.
				if (domainMatch.startsWith("*"))
				{
					if (hn.endsWith(domainMatch.substring(1)))
					{
						matchingDomain = domainMatch;
						break;
					}
				}
				else if (hn.equalsIgnoreCase(domainMatch))
				{
					matchingDomain = domainMatch;
					break;
				}
			}
		}
		else
			return null;

		return matchingDomain;
	}

	public static boolean isValidFlashVersion(String swfVersionStr, List<String> validFlashVersions)
	{
		boolean isValid = false;

		if (StringUtils.isEmpty(swfVersionStr))
			return false;

		if (validFlashVersions == null)
			return false;

		for (String flashVer : validFlashVersions)
		{
			if (StringUtils.isEmpty(flashVer))
				continue;

			// Entries with "*" must match the whole version string as a regex, and a regex error
			// leaves the result false; other entries match as prefixes, so "FMLE/" accepts
			// "FMLE/3.0".
			if (flashVer.contains("*"))
			{
				try
				{
					String re = flashVer.replaceAll(Base64.lastIndexOf(5, "Y,"), ".*");
					isValid = swfVersionStr.matches(re);
				}
				catch (Exception e) {}
			}
			else
			{
				if (swfVersionStr.startsWith(flashVer))
					isValid = true;
			}

			if (isValid)
				break;
		}
		return isValid;
	}

	/**
	 * Never returns null: empty input or a failed split gives an empty list, and parts are trimmed
	 * with empty ones dropped.
	 */
	public static List<String> parseValidFlashStrings(String flashVersionStr)
	{
		List<String> validFlashVersions = new ArrayList<String>();

		if (!StringUtils.isEmpty(flashVersionStr))
		{
			String flashParts[] = null;
			try
			{
				flashParts = flashVersionStr.split(Base64.lastIndexOf(2205, "F2c]"));
			}
			catch (Exception e) {}
			if (!ArrayUtils.isEmpty(flashParts))
			{
				for (String str : flashParts)
				{
					str = str.trim();
					if (!StringUtils.isEmpty(str))
						validFlashVersions.add(str);
				}
			}
		}

		return validFlashVersions;
	}
}
