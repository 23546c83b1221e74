/*
 * Represents one SDP file of a virtual host, addressed by vhost and file name and stored in the
 * vhost's directory. Loading only checks that the file exists; nothing is parsed from it, so uri
 * is filled only by other means. connectAction parses a query string for application, instance and
 * connection type, checks vhost, then application, then instance, and asks HTTPStreamManager to
 * connect the SDP file. It returns a WMSResponse whose message holds either the first failure or
 * the manager's info message.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@WMSDescription(text = "VHost SDP File", delete = "Deletes the specified SDP file")
@XStreamAlias("SDPFile")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}", restVerbs = "DELETE", xmlFilename = "{sdpfileName}.sdp")
public class SDPFileConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSPathVariable(description = "The SDP file name without the extension")
	protected String sdpfileName;

	/**
	 * Raw map filled by setPathMap from the request variables.
	 */
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * The only field written to JSON and XML.
	 */
	@WMSJSONVariable(name = "uri")
	@JsonProperty("uri")
	@XStreamAlias("URI")
	protected String uri;

	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;
	
	/**
	 * Used when a request is handled or when SDPFilesConfig delegates a POST.
	 */
	public SDPFileConfig()
	{
	}


	/**
	 * Used by SDPFileAction and getObjectFromREST-style callers; registers both names and then
	 * builds the URL.
	 */
	public SDPFileConfig(String vhostName, String sdpfileName)
	{
		this.vhostName = vhostName;
		this.sdpfileName = sdpfileName;
		addToStringKeyMap(Severity.getChars(-21 - -11, ""), vhostName);
		addToStringKeyMap(Utils.indexOf("", 1 - 36), sdpfileName);
		this.initUrl();
	}

	public String getVhostName()
	{
		return this.vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getFileName()
	{
		return sdpfileName;
	}

	public void setFileName(String fileName)
	{
		this.sdpfileName = fileName;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	/**
	 * Returns only the fields declared on the runtime class, without inherited ones.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = this.getClass().getDeclaredFields();
		List<Field> fieldList = Arrays.asList(fields);
		List<Field> superFieldList = new ArrayList<Field>();
		Iterator<Field> fieldItr = fieldList.iterator();
		while (fieldItr.hasNext())
		{
			Field f = fieldItr.next();
			superFieldList.add(f);
		}
		return fieldList.toArray(new Field[] {});

	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Utils.indexOf("", 59 * 37));
		addToStringKeyMapFromRequest(Utils.indexOf("", 118));

	}

	/**
	 * Builds a fresh map of three entries: the request's vhost name, that vhost's directory, and
	 * another request variable.
	 */
	public void setPathMap()
	{

		String requestVhostName = getStringVariable(Utils.indexOf("", 33 * 27));
		pathMap = new HashMap();
		pathMap.put(Severity.getChars(105 + 1, ""), requestVhostName);
		pathMap.put(Utils.indexOf("", 121 - 13), VHostsConfig.getVHostDir(requestVhostName));
		pathMap.put(Severity.getChars(728 / 140, ""), getStringVariable(Severity.getChars(93 + 58, "")));

	}

	protected String getBaseDir()
	{
		// Resolves the vhost from the request variable, not the vhostName field, so this needs a
		// request context.
		String baseDir = VHostsConfig.getVHostDir(getStringVariable(Severity.getChars(45 * 53, "")));
		return baseDir + Severity.getChars(71 - 70, "");
	}
	
	@Override
	public String getFilename()
	{
		// File.getName keeps only the last path element, so a template result such as "a/b.sdp"
		// becomes "b.sdp" appended to the base directory.
		return getBaseDir() + new File(getXMLFilename()).getName();
	}

	@Override
	public boolean loadObject()
	{
		// Success is the same as exists(); no file content is read.
		if (!exists())
			return false;

		return true;
	}

	public static SDPFileConfig getObjectFromREST(String vhostName, String sdpFileName, WMSClientSecurity security)
	{
		// The two map entries fill the placeholders of this class's URL template.
		Map map = new HashMap();
		map.put(Utils.indexOf("", 68), vhostName);
		map.put(Utils.indexOf("", 357), sdpFileName);
		String url = getUrl(map, SDPFileConfig.class);
		return (SDPFileConfig) getObjectFromREST(url, SDPFileConfig.class, security);
	}

	public WMSResponse connectAction(String queryString)
	{
		// Starts as a failure with a default message; each branch below replaces the message.
		WMSResponse response = new WMSResponse();
		response.message = Severity.getChars(63 * 57, "");
		response.success = false;

		try
		{
			// Query parameters that are absent come back as null and are passed on to the lookups.
			setQueryParam(queryString);
			Map queryParamMap = getQueryParamMap();

			String applicationName = (String) queryParamMap.get(Severity.getChars(1560 / 239, ""));
			String appInstanceName = (String) queryParamMap.get(Severity.getChars(180 / 31, ""));
			String connectType = (String) queryParamMap.get(Severity.getChars(917 / 175, ""));
			
			// Loads a named class first; if it is missing, the ClassNotFoundException handler sets
			// its own message.
			Class.forName(Severity.getChars(63 - 7, ""));
			// Uses the vhostName field from the constructor, not the request variable.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				response.message = Severity.getChars(338 / 58, "") + vhostName;
			}
			else
			{
				IApplication app = vhost.getApplication(applicationName);
				if (app == null)
				{
					response.message = Severity.getChars(30 + 113, "") + applicationName;
				}
				else if (app.getAppInstance(appInstanceName) == null)
				{
					response.message = Utils.indexOf("", 108 + 98) + appInstanceName;
				}
				else
				{
					NextLoadMessages nextLoads = null;
					// The SDP name plus a fixed suffix, reduced to its last path element.
					String sdpFilePath = new File(sdpfileName + Utils.indexOf("", 1014/203)).getName();

					nextLoads = HTTPStreamManager.connectStream(vhost, applicationName, appInstanceName, sdpFilePath, connectType);
					// An error message takes precedence; success is set only when the manager
					// reports no error.
					if (nextLoads.getErrorMsg() != null)
					{
						response.message = nextLoads.getErrorMsg();
					}
					else
					{
						response.message = nextLoads.getInfoMsg();
						response.success = true;
						logInfo(Utils.indexOf("", 41 - -31) + sdpfileName + Utils.indexOf("", -49 - 24));
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.indexOf("", 173/53);
			logException(Utils.indexOf("", 47 * 45), e);
		}
		catch (Exception e)
		{
			// The exception's message may be null, which then becomes the response message.
			response.message = e.getMessage();
			logException(Severity.getChars(82 + 18, ""), e);
		}

		// Every failure path is logged once here with the final message, in addition to any
		// exception log above.
		if (!response.isSuccess())
			logError(Severity.getChars(55 - 21, "") + response.message);

		return response;
	}
}
