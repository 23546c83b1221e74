package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(
		text = "VHost Trancoder Template",
		get = "Retrieves the specified Trancoder Template configuration",
		put = "Updates the specified Trancoder Template configuration",
		post = "Adds the specified Trancoder Template configuration",
		delete = "Deletes the specified Trancoder Template configuration"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}",
		restVerbs = "GET,PUT,POST,DELETE", 
		xmlFilename = "{templateName}.xml"
		)
public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig>
{
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/Description/text()")
	public String description;

	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Implementation/text()")
	public String implementation;

	@JsonProperty("deinterlace")
	@XStreamAlias("Deinterlace")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Deinterlace/text()")
	public boolean deinterlace;
	
	@JsonProperty("encodes")
	@XStreamAlias("Encodes")
	@WMSXMLList(
			xpath = "/Root/Transcode/Encodes",
			keyxpath = "/Encode/Name",
			keyName = "encodeName")
	protected List<TranscoderEncodeConfig> encodes;

	@JsonProperty("streamNameGroups")
	@XStreamAlias("StreamNameGroups")
	@WMSXMLList(
			xpath = "/Root/Transcode/StreamNameGroups",
			keyxpath = "/StreamNameGroup/Name",
			keyName = "groupName")
	protected List<TranscoderStreamNameGroupConfig> streamNameGroups;
	
	@JsonProperty("overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(
			xpath = "/Root/Transcode/Decode/Video/Overlays",
			keyxpath = "/Overlay/Name",
			keyName = "overlayName")
	protected List<TranscoderOverlayDecodeConfig> decodeOverlays;
	
	public TranscoderTemplateConfig()
	{
		super();
	}
	
	public TranscoderTemplateConfig(String vhostName, String templateName)
	{
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		
		addToStringKeyMap(Severity.getChars(5, "snh{}Djah"), vhostName);
		addToStringKeyMap(Severity.getChars(110, ":*=!>2 0\u001865<"), templateName);
		
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.indexOf("ykb`}sgq[wz}", -83));
		addToStringKeyMapFromRequest(Utils.indexOf("snh{}Djah", 5));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getImplementation()
	{
		return implementation;
	}

	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public List<TranscoderOverlayDecodeConfig> getDecodeOverlays()
	{
		return decodeOverlays;
	}

	public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> decodeOverlays)
	{
		this.decodeOverlays = decodeOverlays;
	}
	

	public List<TranscoderStreamNameGroupConfig> getStreamNameGroups()
	{
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups)
	{
		this.streamNameGroups = streamNameGroups;
	}

	public List<TranscoderEncodeConfig> getEncodes()
	{
		return encodes;
	}

	public void setEncodes(List<TranscoderEncodeConfig> encodes)
	{
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValidFlag = super.isValid(context);
		
		return isValidFlag;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.indexOf("uljusFhgn", 3));
		String vHostDir = VHostsConfig.getVHostDir(vhostName);		
		return vHostDir + Utils.indexOf("(|{ke\u007fnakuc=gqxf{ym\u007fh", 39);
	}
	
	@Override
	public String getFilename()
	{
		return getBaseDir() + "/" + getXMLFilename();
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		String fpath = getBaseDir();
		
		File obj = new File(fpath);
		if (!obj.exists())
			obj.mkdirs();
		
		return super.saveNewObject();
	}

	@Override
	public boolean loadObject()
	{
		templateName = super.stringKeyMap.get(Severity.getChars(-38, ".>1-2>4$\f\") "));
		return super.loadObject();
	}
	
	public static TranscoderTemplateConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity security)
	{
		Map<String, String> getFields = new HashMap<String, String>();
		getFields.put(Utils.indexOf("#>8+-\u0014:18", 725), vhostName);
		getFields.put(Utils.indexOf("wahvki}oEm`k", 3), templateName);

		String url = ConfigBase.getUrl(getFields, TranscoderTemplateConfig.class);
		TranscoderTemplateConfig serverListObj = (TranscoderTemplateConfig)ConfigBase.getObjectFromREST(url, TranscoderTemplateConfig.class, security);
		return serverListObj;
	}


	@Override
	public int compareTo(TranscoderTemplateConfig rc)
	{
		return templateName.compareTo(rc.templateName);
	}
	
	public WMSResponse copyAction(String destName)
	{
		WMSResponse response = new WMSResponse();
		
		try
		{
			String newtemplateName = URLDecoder.decode(destName, Utils.indexOf("\\^M!5", 297));
			
			String sourceFilename = getBaseDir() + "/" + templateName + Utils.indexOf("q8,.", -33);
			String destFilename = getBaseDir() + "/" + newtemplateName + Utils.indexOf("l;))", 226);
			
			File source = new File(sourceFilename);
			File dest = new File(destFilename);
			File baseDir = new File(getBaseDir());
			
			if (!isInsideDir(baseDir, dest))
				response.message = "Invalid template name: " + newtemplateName;
			else if (!isInsideDir(baseDir, source))
				response.message = "Invalid template name: " + templateName;
			else if (dest.exists())
				response.message = Severity.getChars(116, "\u00000;'48.>|") + newtemplateName + Severity.getChars(5, "%gkzlkou-kwybf`");
			else if (!source.exists())
				response.message = Utils.indexOf("Smdzgmyk/", 167) + templateName + Utils.indexOf("%bhmz*ecy.jhxag", 5);
			else
			{
				copyDirectory(source, dest);
				response.success = true;
				response.message = Utils.indexOf("Wahvki}o+$", 3) + newtemplateName + Utils.indexOf("0:xnx\u007fkee\"pqfeb{zl~`aw", 1305);
				
				TranscoderTemplateConfig newTemplate = getNewTemplate(newtemplateName);
				newTemplate.setDescription("");
				newTemplate.addToSaveFieldList(Severity.getChars(-80, "ttapf|fcqvt"));
	
				try
				{
					newTemplate.saveObject();
				}
				catch (ConfigBaseException e)
				{
					ConfigBase.log.warn(Utils.indexOf("Fvwiu(zk}eci/Dcs}gvys}k:Oypnsaug", 3), e);
				}
			}
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			ConfigBase.log.warn(Utils.indexOf("Awthz)id|tgaw1Fau{etw}\u007fi<I{rpmcwa", 4), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			ConfigBase.log.warn(Utils.indexOf("Awthz)id|tgaw1Fau{etw}\u007fi<I{rpmcwa", 4), e);
		}

		if (response.isSuccess())
			ConfigBase.log.info(Severity.getChars(28, "NXMK @RJ>%Ehxp*_~l`|s~vvf5Bruivzhx$?") + response.message);
		else
			ConfigBase.log.error(Severity.getChars(-111, "CW@@5WGQ#:Xsmg?Tscmwficm{*_i`~cqew)4") + response.message);

		return response;
	}
	
	protected TranscoderTemplateConfig getNewTemplate(String destName)
	{
		return new TranscoderTemplateConfig(vhostName, destName);
	}

	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}
