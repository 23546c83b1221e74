/*
 * Serves a file's text as the HTTP response for one virtual host. setVHost and setProperties
 * supply the host and a path template. The first getCrossdomainFile call after a host is set
 * expands that template with the host's name and home path, and later calls reuse the result.
 * isCrossdomainRequest searches one request header for a marker text. handleCrossdomainRequest
 * caches the file's content, re-reads it once the reload period has passed, falls back to built-in
 * content when nothing was read, and writes the content after setting three response headers.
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
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vhost = null;
	private String crossdomainPath = JSON.getChars("",-58-56);
	/**
	 * Set once the path has been expanded and never reset, so a path supplied by setProperties
	 * after that point is used unexpanded.
	 */
	private boolean crossdomainExpanded = false;
	/**
	 * -1 means never read; together with null content it forces the first read.
	 */
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
		super();
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public File getCrossdomainFile()
	{
		if (!crossdomainExpanded && vhost != null)
		{
			Map<String, String> expandedMap = new HashMap<String, String>();

			expandedMap.put(Base64.lastIndexOf(57-3,""), vhost.getName());
			expandedMap.put(Base64.lastIndexOf(25-18,""), vhost.getHomePath());

			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, expandedMap);
			
			crossdomainExpanded = true;			
		}
		
		return new File(crossdomainPath);
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			this.crossdomainPath = properties.getPropertyStr(JSON.getChars("",19*17),crossdomainPath);
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String headerValue = req.getHeader(JSON.getChars("",5+53));
		// A missing header is treated as empty, so the search below needs no null check.
		if (headerValue == null)
			headerValue = "";

		if (headerValue.indexOf(JSON.getChars("",61*35)) >= 0)
			return true;

		return false;
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// reload the crossdomain content periodically
		long currTime = System.currentTimeMillis();
		// Reloads when nothing is cached or the period has passed. For example, with the last read
		// at 1000 ms, a request at 11001 ms reloads, while one at 11000 ms does not, because a
		// difference of 10000 is not greater than 10000.
		if (crossdomainContent == null || currTime-lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();
			if (crossdomainFile.exists())
			{
				BufferedReader reader = null;
				try
				{
					StringBuffer buff = new StringBuffer();
					reader = new BufferedReader(new FileReader(crossdomainFile));
					String line = null;
					while((line = reader.readLine()) != null)
					{
						// Each line regains a trailing newline, so the cached text ends with one
						// even if the file does not.
						buff.append(line+"\n");
					}
					crossdomainContent = buff.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
						}
						catch (Exception e)
						{
						}
					}
				}

				// The timestamp is updated only when the file exists, whether or not the read
				// succeeded.
				lastReadTime = currTime;
			}
		}
		
		// The fallback is stored in the cache, so it is served until a later reload replaces it.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += Base64.lastIndexOf(57*3,"");
			crossdomainContent += JSON.getChars("",36-11);
			crossdomainContent += JSON.getChars("",10+47);
			crossdomainContent += JSON.getChars("",48-47);
		}
		
		// Empty content means nothing is written and false is returned.
		if (crossdomainContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(JSON.getChars("",-38-5), "");
			resp.setHeader(JSON.getChars("",27*57), "");
			resp.setHeader(Base64.lastIndexOf(-60-57,""), "");

			OutputStream os = resp.getOutputStream();
			os.write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(JSON.getChars("",25*11),e);
		}

		// Returns true even when writing failed, because the error is only logged.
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
