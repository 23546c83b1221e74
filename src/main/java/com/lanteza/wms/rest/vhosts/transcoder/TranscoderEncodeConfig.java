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
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(text = "VHost Trancoder Encode", get = "Retrieves the specified Trancoder Encode configuration", 
	put = "Updates the specified Trancoder Encode configuration", 
	post = "Adds the specified Trancoder Encode configuration", 
	delete = "Deletes the specified Trancoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig>
{
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")	
	public String encodeName;
	
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")	
	public boolean enable;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")	
	public String description;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")	
	public String streamName;

	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")	
	public String videoCodec;

	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")	
	public String implementation;

	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")	
	public int GPUID;

	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")	
	public String profile;

	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")	
	public String videoBitrate;

	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")	
	public boolean followSource;

	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")	
	public int interval;

	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")	
	public String fitMode;

	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")	
	public int width;

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")	
	public int height;

	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")	
	public String crop;

	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")	
	public String sourceRectangle;

	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")	
	public String audioCodec;

	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")	
	public String audioBitrate;

	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayEncodeConfig> encodeOverlays;

	
	public TranscoderEncodeConfig()
	{
		String key = Severity.getChars(7*13, "-42-+\u000e /&");
		this.addFieldForKeyMap(key, key);		
		key = Severity.getChars(112+53, "qcjxek\u007fiCobu");
		this.addFieldForKeyMap(key, key);		
		key = Utils.indexOf("w}wzrrVxw~", -53-25);
		this.addFieldForKeyMap(key, key);		
	}

	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		this.addToStringKeyMap(Severity.getChars(1161/204, "snh{}Djah"), vhostName);
		this.addToStringKeyMap(Utils.indexOf("0 +7$(>.\u0002,#*", 33+67), templateName);
		this.addToStringKeyMap(Utils.indexOf("<4839;\u0011!,'", 59-(-30)), encodeName);
		String key = Utils.indexOf(":%!<$\u001f3>1", 13-(-63));		
		this.initUrl();
		this.addFieldForKeyMap(key, key);		
		key = Utils.indexOf("<,'; ,:*\u001e0?6", 44-(-28));		
		this.addFieldForKeyMap(key, key);		
		key = Severity.getChars(29*49, "h`l\u007fuw]uxs");		
		this.addFieldForKeyMap(key, key);		
	}	
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.getChars(98+97, "5,*53\u0006('."));
		this.addToStringKeyMapFromRequest(Utils.indexOf("xhc\u007f|pfvZt{r", -57-27));
		this.addToStringKeyMapFromRequest(Severity.getChars(-41-36, "vzvys}W{vy"));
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

	public String getEncodeName()
	{
		return encodeName;
	}

	public void setEncodeName(String encodeName)
	{
		this.encodeName = encodeName;
	}

	public String getStreamName()
	{
		return this.streamName;
	}	
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}	
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public String getImplementation()
	{
		return implementation;
	}

	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	public int getGPUID()
	{
		return GPUID;
	}

	public void setGPUID(int GPUID)
	{
		this.GPUID = GPUID;
	}
	
	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public boolean isFollowSource()
	{
		return followSource;
	}

	public void setFollowSource(boolean followSource)
	{
		this.followSource = followSource;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public String getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(String fitMode)
	{
		this.fitMode = fitMode;
	}

	public String getCrop()
	{
		return crop;
	}

	public void setCrop(String crop)
	{
		this.crop = crop;
	}

	public String getSourceRectangle()
	{
		return sourceRectangle;
	}

	public void setSourceRectangle(String sourceRectangle)
	{
		this.sourceRectangle = sourceRectangle;
	}

	public String getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays()
	{
		return encodeOverlays;
	}

	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays)
	{
		this.encodeOverlays = encodeOverlays;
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

	@Override
	protected boolean exists()
	{
		boolean ret = false;
		
		try
		{
			String filename = getFilename();
			File file = new File(filename);			
			ret = file.exists();
		}
		catch(Exception e)
		{
		}
		
		if (ret)
		{
			ret = false;
			TranscoderTemplateConfig template = getNewTemplate(templateName);
			if (template.loadObject())
			{
				for(TranscoderEncodeConfig curEncode : template.getEncodes())
				{				
					if (curEncode.encodeName.equals(encodeName))
					{
						ret = true;
						break;
					}
				}
			}
		}
		
		return ret;
	}	

	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity securityCredentials)
	{
		HashMap keyMap = new HashMap();
		keyMap.put(Utils.indexOf("2-)4<\u0007+&)", 105+123), vhostName);
		keyMap.put(Utils.indexOf("qcjxek\u007fiCobu", 1021/184), templateName);
		keyMap.put(Severity.getChars(-46-44, "cikfnnBlcj"), encodeName);
		
		String url = getUrl(keyMap, TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfig) getObjectFromREST(url, TranscoderEncodeConfig.class, securityCredentials);
	}	

	@Override
	public int compareTo(TranscoderEncodeConfig o)
	{
		return this.encodeName.compareTo(o.encodeName);
	}

	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.indexOf("uljusFhgn", 893/246));
		return VHostsConfig.getVHostDir(vhostName) + Utils.indexOf("v.)=3-</%'1k1#*8%+?)>", 15*23);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "/" + getXMLFilename();
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse ret = new WMSResponse();
		
		if (inTradeShowMode)
        {
            log.warn(Severity.getChars(960/147, "TB[]*J\\D4/Tt~v`|xp8Mhzrn}pddp#Akehll*#") +
                    getStringVariable(Severity.getChars(89+36, "80<oegMehc")) + 
                    Severity.getChars(9*57, "(8#Mk&szhnn,~f`g1\u007f|pp878Wuo<y{seukmc%Cikfnn\""));
            ret.success = true;;
            ret.message = Utils.indexOf("Ackm}oo", 25+108);
            return ret;
        }
		
		if (removeNode(Utils.indexOf("pRnmw+Qtffzidhh!J~r}wqf9Rvzu\u007fyFP~md?$\u007f`hdgmoEm`kr7L", 93+34)))
		{
			ret.success = true;
		}
		else
		{
			ret.message = Utils.indexOf("\u001c/4.'d+)3h-/')9+o?3867!", 15*49);
		}

		return ret;
	}

}
