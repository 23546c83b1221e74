package com.lanteza.wms.rest.vhosts.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(text = "VHost Stream Files", get = "Retrieves the list of Stream Files for the specified VHost", post = "Adds a Stream File to the list of Stream Files for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
public class StreamFilesConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName = null;
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName="StreamFile")
	private List<ShortObject> StreamFiles = new ArrayList<ShortObject>();

	public StreamFilesConfig()
	{
	}

	public StreamFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		this.addToStringKeyMap(Severity.getChars(703/164, "rmit|Gkfi"), vhostName);
		this.initUrl();
	}

	public List<ShortObject> getStreamFiles()
	{
		return StreamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles)
	{
		StreamFiles = streamFiles;
	}

    public void setPathMap()
    {
        String vhostName = getStringVariable(Severity.getChars(-7-37, "\"=9$,\u0017;69"));
        pathMap = new HashMap();
        pathMap.put(Severity.getChars(50-(-11), "~qrn6-4>$h0%:d(##:*(%|\u0005\u001c:%#"), vhostName);
        pathMap.put(Utils.indexOf("xsp0hovxb*rkt&jeexhv{>GZ|gaUxv\u007fs|Trsz", -62-39),  VHostsConfig.getVHostDir(vhostName));
        pathMap.put(Utils.indexOf(":56r*1(: l4)6h$''>.49`\u000e !>:74\">77", 37*37),  getStringVariable(Severity.getChars(-26-(-13), "2$%\u001865<")));
    }

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		this.addToStringKeyMapFromRequest(Severity.getChars(-24-(-63), "q`fy\u007fBlcj"));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Severity.getChars(21*57, "{f`ce\\ryp"));
		return VHostsConfig.getVHostDir(vhostName) + Severity.getChars(-32-(-7), "h+&$?)#:"); 
	}

	@Override
	public boolean loadObject()
	{
		String streamFilesDir = getBaseDir();
		if (streamFilesDir == null)
		{
			return false;
		}
		
		String[] files = new File(streamFilesDir).list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(Severity.getChars(-18-(-55), "+uszlkf"));
			}
		});
		
		if (files != null)
		{
			for(String curfile : files)
			{
				String fileName = curfile.substring(0, curfile.length()-7);
				StreamFiles.add(new ShortObject(fileName, restURI + "/" + fileName));
			}
		}
		
		return true;
	}
		
	@Override
	public Representation post(Representation entity)
	{
		StreamFileConfig config = new StreamFileConfig();

		Representation response = config.post(entity, getRequest());
		this.setStatus(config.getStatus());
		if (config.currentException != null)
			this.getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
			
		return response;
	}	
		
	public static StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity securityCredentials)
	{
		String url = getUrl(Severity.getChars(1201/183, "pogz~Em`k"), vhostName, StreamFilesConfig.class);
		return (StreamFilesConfig) getObjectFromREST(url, StreamFilesConfig.class, securityCredentials);
	}	
}
