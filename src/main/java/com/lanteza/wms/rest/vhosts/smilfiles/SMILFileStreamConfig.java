/*
 * Holds one stream entry of a SMIL file under a virtual host, exposed to JSON through its
 * @JsonProperty fields and to XStream through its aliases, with seven fields bound to attributes
 * of the stream node and params bound to child param elements keyed by name. The constructor or
 * doInit fills the string key map that loadXMLNode later reads back through getStringVariable.
 * loadXMLNode lets ConfigBase parse the node, then overlays values from extra XPath lookups and
 * from matching params, with params winning. updateXML goes the other way: it strips named params,
 * rebuilds them from the non-empty fields, then hands off to ConfigBase.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILStream")
@WMSConfig(xmlFilename="{smilfileName}.smil")
public class SMILFileStreamConfig extends ConfigBase
{
	@XStreamOmitField
	protected boolean removed;

	/**
	 * Kept beside idx but omitted from XStream output and absent from JSON; it is only read and
	 * written through its accessors.
	 */
	@XStreamOmitField
	protected int orgIdx;
	
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	protected String smilfileName;
	
	/**
	 * Raw map, null until one of the setPathMap methods runs; the no-argument overload rebuilds it
	 * from key-map variables.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("idx")
	@XStreamAlias("Index")
	protected int idx;
	
	@JsonProperty("type")
	@XStreamAlias("Type")
	protected String type;
	
	@JsonProperty("src")
	@XStreamAlias("Src")
	@WMSXMLVariable(xpath="@src")
	protected String src;

	@JsonProperty("systemLanguage")
	@XStreamAlias("SystemLanguage")
	@WMSXMLVariable(xpath="@systemLanguage")
	protected String systemLanguage;

	@JsonProperty("systemBitrate")
	@XStreamAlias("SystemBitrate")
	@WMSXMLVariable(xpath="@systemBitrate")
	protected String systemBitrate;

	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="@width")
	protected String width;

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="@height")
	protected String height;

	@JsonProperty("begin")
	@XStreamAlias("Begin")
	@WMSXMLVariable(xpath="@begin")
	protected String begin;

	@JsonProperty("dur")
	@XStreamAlias("Dur")
	@WMSXMLVariable(xpath="@dur")
	protected String dur;
		
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	protected String videoBitrate;

	@JsonProperty("videoCodecId")
	@XStreamAlias("VideoCodecId")
	protected String videoCodecId;

	@JsonProperty("videoOnly")
	@XStreamAlias("VideoOnly")
	protected String videoOnly;

	@JsonProperty("ngrp")
	@XStreamAlias("NGRP")
	protected String ngrp;
		
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	protected String audioBitrate;

	@JsonProperty("audioCodecId")
	@XStreamAlias("AudioCodecId")
	protected String audioCodecId;

	@JsonProperty("audioOnly")
	@XStreamAlias("AudioOnly")
	protected String audioOnly;

	@JsonProperty("keyFrameOnly")
	@XStreamAlias("KeyFrameOnly")
	protected String keyFrameOnly;

	@JsonProperty("isWowzaCaptionStream")
	@XStreamAlias("IsWowzaCaptionStream")
	protected String isWowzaCaptionStream;

	@JsonProperty("wowzaCaptionIngestType")
	@XStreamAlias("WowzaCaptionIngestType")
	protected String wowzaCaptionIngestType;
	
	/**
	 * Omitted from XStream, yet still read from and written to the XML through the WMSXMLList
	 * binding, one entry per child param keyed by its name attribute; both loadXMLNode and
	 * updateXML search this list by name.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath="param", keyxpath="/@name", keyName="name")
	protected List<SMILFileParamConfig> params = new ArrayList<SMILFileParamConfig>();
	
	public SMILFileStreamConfig()
	{
		// Seeds type with a fixed default; the key map stays empty in this form.
		type = Utils.indexOf("", 31*43);
	}
	
	public SMILFileStreamConfig(String vhostName, String smilfileName, String type)
	{
		// This default is overwritten three lines down by the argument, so the caller's type is
		// the one kept and registered.
		this.type = Utils.indexOf("", 81+123);
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		this.type = type;
		// The three arguments go into the string key map, where loadXMLNode reads them back
		// through getStringVariable.
		this.addToStringKeyMap(Severity.getChars(1044/213, ""), vhostName);
		this.addToStringKeyMap(Utils.indexOf("", 33+104), smilfileName);
		this.addToStringKeyMap(Severity.getChars(71+58, ""), type);
		String var;
		// Each call passes the same string as both key and field name, registering five fields
		// with the key map.
		addFieldForKeyMap(var=Utils.indexOf("", 1294/215), var);
		addFieldForKeyMap(var=Severity.getChars(21*27, ""), var);
		addFieldForKeyMap(var=Severity.getChars(33+76, ""), var);
		addFieldForKeyMap(var=Utils.indexOf("", -34-(-47)), var);
		addFieldForKeyMap(var=Utils.indexOf("", 1530/250), var);
		// Runs last, after the key map entries and fields are in place.
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialisation runs first; the five key-map entries below are then copied from
		// the incoming request instead of from constructor arguments.
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.getChars(43*57, ""));
		this.addToStringKeyMapFromRequest(Severity.getChars(1-(-21), ""));
		this.addToStringKeyMapFromRequest(Severity.getChars(97-79, ""));
		this.addToStringKeyMapFromRequest(Utils.indexOf("", 476/131));
		this.addToStringKeyMapFromRequest(Utils.indexOf("", 14+81));
		String var;
		// Registers five fields with the key map, as the three-argument constructor does.
		addFieldForKeyMap(var=Utils.indexOf("", 1214/197), var);
		addFieldForKeyMap(var=Severity.getChars(30-(-19), ""), var);
		addFieldForKeyMap(var=Utils.indexOf("", 25*9), var);
		addFieldForKeyMap(var=Severity.getChars(1063/251, ""), var);
		addFieldForKeyMap(var=Utils.indexOf("", -35-(-6)), var);
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getSmilfileName()
	{
		return smilfileName;
	}

	public int getIdx()
	{
		return idx;
	}

	public void setIdx(int idx)
	{
		this.idx = idx;
	}

	public int getOrgIdx()
	{
		return orgIdx;
	}

	public void setOrgIdx(int orgIdx)
	{
		this.orgIdx = orgIdx;
	}

	public void setSmilfileName(String smilfileName)
	{
		this.smilfileName = smilfileName;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public String getHeight()
	{
		return height;
	}

	public void setHeight(String height)
	{
		this.height = height;
	}

	public String getBegin()
	{
		return begin;
	}

	public void setBegin(String begin)
	{
		this.begin = begin;
	}

	public String getDur()
	{
		return dur;
	}

	public void setDur(String dur)
	{
		this.dur = dur;
	}

	public String getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setVideoCodecId(String videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public String getVideoOnly()
	{
		return videoOnly;
	}

	public void setVideoOnly(String videoOnly)
	{
		this.videoOnly = videoOnly;
	}

	public String getNgrp()
	{
		return ngrp;
	}

	public void setNgrp(String ngrp)
	{
		this.ngrp = ngrp;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setAudioCodecId(String audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public String getAudioOnly()
	{
		return audioOnly;
	}

	public void setAudioOnly(String audioOnly)
	{
		this.audioOnly = audioOnly;
	}

	public String getIsWowzaCaptionStream()
	{
		return isWowzaCaptionStream;
	}

	public void setIsWowzaCaptionStream(String isWowzaCaptionStream)
	{
		this.isWowzaCaptionStream = isWowzaCaptionStream;
	}

	public String getWowzaCaptionIngestType()
	{
		return wowzaCaptionIngestType;
	}

	public void setWowzaCaptionIngestType(String wowzaCaptionIngestType)
	{
		this.wowzaCaptionIngestType = wowzaCaptionIngestType;
	}

	/**
	 * Null until a setPathMap overload has been called.
	 */
	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getSrc()
	{
		return src;
	}

	public void setSrc(String src)
	{
		this.src = src;
	}

	public String getSystemLanguage()
	{
		return systemLanguage;
	}

	public void setSystemLanguage(String systemLanguage)
	{
		this.systemLanguage = systemLanguage;
	}

	public String getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(String systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public List<SMILFileParamConfig> getParams()
	{
		return params;
	}

	/**
	 * Replaces the list that both loadXMLNode and updateXML search and modify in place.
	 */
	public void setParams(List<SMILFileParamConfig> params)
	{
		this.params = params;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public String getKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	public void setKeyFrameOnly(String keyFrameOnly)
	{
		this.keyFrameOnly = keyFrameOnly;
	}
	
	/**
	 * Builds a fresh map each call, dropping any earlier one: three entries, where the first and
	 * third come straight from key-map variables and the second is the vhost directory derived by
	 * VHostsConfig.getVHostDir from that first variable.
	 */
	public void setPathMap()
	{
	    String applicationPath = getStringVariable(Severity.getChars(50 - (-58), ""));
		pathMap = new HashMap();
	    pathMap.put(Utils.indexOf("", -3-3), applicationPath);
	    // Derived from the same value stored under the first key, so both entries change together.
	    pathMap.put(Severity.getChars(55*17, ""), VHostsConfig.getVHostDir(applicationPath));
	    pathMap.put(Utils.indexOf("", 1701/246), getStringVariable(Utils.indexOf("", 1040/156)));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cxt)
	{
		return super.isValid(cxt);
	}

	/**
	 * Always reports no warnings, whatever the field values are.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	@Override
	public boolean loadXMLNode(Node serverNode, String requestPropertyPath)
	{
		// These five fields are taken from the key map before the base parse runs, so they hold
		// the request or constructor values even when the node lacks them.
		vhostName = getStringVariable(Utils.indexOf("", 21*59));
		smilfileName = getStringVariable(Severity.getChars(284/41, ""));
		type = getStringVariable(Utils.indexOf("", -30-(-6)));
		src = getStringVariable(Severity.getChars(255/62, ""));
		systemLanguage = getStringVariable(Utils.indexOf("", 9*47));
		
		// The ConfigBase parse fills the attribute-bound fields and the params list, and the
		// overlay below depends on that list.
		boolean result = super.loadXMLNode(serverNode, requestPropertyPath);
		// Cleared after every parse, whether it succeeded or not.
		version = null;
		
		if(result)
		{
			// node values are read first; a matching param overrides them
			String val = getNodeValue(serverNode, Severity.getChars(31*9, ""));
			if(val != null)
				systemLanguage = val;

			// indexOf matches only when SMILFileParamConfig.equals treats a probe built from just
			// the name as equal to a stored param; on no match idx is -1 and the field is left as
			// it was.
			int idx = params.indexOf(new SMILFileParamConfig(Utils.indexOf("", 37-52)));
			if(idx >= 0)
				systemLanguage = params.get(idx).value;
			
			// Each field follows the same order, where later steps override earlier ones. Example:
			// if the node lookup yields "x" and a param with the matching name holds "y",
			// systemBitrate ends as "y"; if neither is found, it keeps the value the base parse
			// gave it.
			val = getNodeValue(serverNode, Severity.getChars(-12-2, ""));
			if(val != null)
				systemBitrate = val;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.indexOf("", 33*23)));
			if(idx >= 0)
				systemBitrate = params.get(idx).value;
			
			val = getNodeValue(serverNode, Severity.getChars(-39-12, ""));
			if(val != null)
				videoBitrate = val;

			// A second path for the same field; when both paths resolve, this one wins, and the
			// param lookup after it wins over both.
			val = getNodeValue(serverNode, Utils.indexOf("", 274/40));
			if(val != null)
				videoBitrate = val;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.indexOf("", 452/86)));
			if(idx >= 0)
				videoBitrate = params.get(idx).value;
			
			val = getNodeValue(serverNode, Severity.getChars(59+7, ""));
			if(val != null)
				videoCodecId = val;
			
			val = getNodeValue(serverNode, Utils.indexOf("", 2-50));
			if(val != null)
				videoCodecId = val;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.indexOf("", 865 / 153)));
			if(idx >= 0)
				videoCodecId = params.get(idx).value;

			// videoOnly has no node lookup, so it is set only by a matching param; keyFrameOnly
			// and the last two fields are handled the same way.
			idx = params.indexOf(new SMILFileParamConfig(Utils.indexOf("", 59*25)));
			if(idx >= 0)
				videoOnly = params.get(idx).value;

			val = getNodeValue(serverNode, Severity.getChars(45*25, ""));
			if(val != null)
				audioOnly = val;

			val = getNodeValue(serverNode, Severity.getChars(77+106, ""));
			if(val != null)
				audioOnly = val;

			idx = params.indexOf(new SMILFileParamConfig(Severity.getChars(864/233, "")));
			if(idx >= 0)
				audioOnly = params.get(idx).value;

			val = getNodeValue(serverNode, Utils.indexOf("", -9-(-1)));
			if(val != null)
				ngrp = val;
			
			val = getNodeValue(serverNode, Severity.getChars(-63+74, ""));
			if(val != null)
				ngrp = val;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.indexOf("", 5*23)));
			if(idx >= 0)
				ngrp = params.get(idx).value;
			
			val = getNodeValue(serverNode, Utils.indexOf("", 25*53));
			if(val != null)
				audioBitrate = val;
			
			val = getNodeValue(serverNode, Utils.indexOf("", 38+97));
			if(val != null)
				audioBitrate = val;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.indexOf("", 338/58)));
			if(idx >= 0)
				audioBitrate = params.get(idx).value;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.indexOf("", 272/59)));
			if(idx >= 0)
				keyFrameOnly = params.get(idx).value;

			val = getNodeValue(serverNode, Severity.getChars(4+120, ""));
			if(val != null)
				audioCodecId = val;
			
			val = getNodeValue(serverNode, Severity.getChars(1036/177, ""));
			if(val != null)
				audioCodecId = val;
			
			idx = params.indexOf(new SMILFileParamConfig(Severity.getChars(52+78, "")));
			if(idx >= 0)
				audioCodecId = params.get(idx).value;
			
			idx = params.indexOf(new SMILFileParamConfig(Severity.getChars(-56-(-39), "")));
			if(idx >= 0)
				isWowzaCaptionStream = params.get(idx).value;
			
			idx = params.indexOf(new SMILFileParamConfig(Severity.getChars(713/220, "")));
			if(idx >= 0)
				wowzaCaptionIngestType = params.get(idx).value;
		}
		
		// False means the base parse failed and no overlay was applied.
		return result;
	}
	
	@Override
	protected boolean updateXML(Document xmlDoc)
	{
		// Cleared before the base write, so ConfigBase sees null for it however it was loaded.
		systemBitrate = null;
		
		boolean result = true;
		// remove existing params to avoid duplicates
		result = !result ? result : removeParam(Utils.indexOf("", -8-(-59)));
		result = !result ? result : removeParam(Severity.getChars(570/123, ""));
		result = !result ? result : removeParam(Severity.getChars(-59-55, ""));
		result = !result ? result : removeParam(Severity.getChars(-91+123, ""));
		result = !result ? result : removeParam(Severity.getChars(42-11, ""));
		result = !result ? result : removeParam(Severity.getChars(11*29, ""));
		result = !result ? result : removeParam(Utils.indexOf("", 59*19));
		result = !result ? result : removeParam(Utils.indexOf("", 450/78));
		result = !result ? result : removeParam(Severity.getChars(1079/190, ""));
		
	    SMILFileParamConfig paramConfig = null;
	    
	    // Null or empty fields add no param, so the old value removed above is not put back. A
	    // param added here goes to the end of the list, after every param kept.
	    if((videoBitrate != null) && !videoBitrate.isEmpty())
	    {
	    	paramConfig = new SMILFileParamConfig(Utils.indexOf("", 892/236));
	    	paramConfig.value = videoBitrate;
	    	paramConfig.valuetype = Severity.getChars(15-(-53), "");
	    	params.add(paramConfig);
	    }
	    
	    if((videoCodecId != null) && !videoCodecId.isEmpty())
	    {
	    	paramConfig = new SMILFileParamConfig(Utils.indexOf("", 1035/150));
	    	paramConfig.value = videoCodecId;
	    	paramConfig.valuetype = Severity.getChars(452/121, "");
	    	params.add(paramConfig);
	    }
	    
	    // A flag param is added only when the lower-cased value equals one fixed string; its
	    // stored value is a constant, not the field text, and any other non-empty value adds
	    // nothing.
	    if((videoOnly != null) && (!videoOnly.isEmpty() && videoOnly.toLowerCase().equals(Utils.indexOf("", 55*27))))
	    {
	    	paramConfig = new SMILFileParamConfig(Utils.indexOf("", -28+54));
	    	paramConfig.value = Severity.getChars(702/120, "");
	    	paramConfig.valuetype = Severity.getChars(19*17, "");
	    	params.add(paramConfig);
	    }
	    
	    if((audioBitrate != null) && !audioBitrate.isEmpty())
	    {
	    	paramConfig = new SMILFileParamConfig(Utils.indexOf("", 9*15));
	    	paramConfig.value = audioBitrate;
	    	paramConfig.valuetype = Utils.indexOf("", 31*29);
	    	params.add(paramConfig);
	    }
	    	
	    if((audioCodecId != null) && !audioCodecId.isEmpty())
	    {
	    	paramConfig = new SMILFileParamConfig(Severity.getChars(52-32, ""));
	    	paramConfig.value = audioCodecId;
	    	paramConfig.valuetype = Utils.indexOf("", 367/118);
	    	params.add(paramConfig);
	    }
	    
	    if((audioOnly != null) && (!audioOnly.isEmpty() && audioOnly.toLowerCase().equals(Severity.getChars(1436/220, ""))))
	    {
	    	paramConfig = new SMILFileParamConfig(Severity.getChars(17*17, ""));
	    	paramConfig.value = Utils.indexOf("", 34-14);
	    	paramConfig.valuetype = Severity.getChars(5*13, "");
	    	params.add(paramConfig);
	    }
	    
	    if((keyFrameOnly != null) && (!keyFrameOnly.isEmpty() && keyFrameOnly.toLowerCase().equals(Severity.getChars(107+77, ""))))
	    {
	    	paramConfig = new SMILFileParamConfig(Severity.getChars(329/59, ""));
	    	paramConfig.value = Severity.getChars(26-17, "");
	    	paramConfig.valuetype = Severity.getChars(31*33, "");
	    	params.add(paramConfig);
	    }
	    
	    if((isWowzaCaptionStream != null) && (!isWowzaCaptionStream.isEmpty() && isWowzaCaptionStream.toLowerCase().equals(Severity.getChars(39+86, ""))))
	    {
	    	// The value and valuetype are both fixed strings from Utils.indexOf, not the field
	    	// text.
	    	paramConfig = new SMILFileParamConfig(Utils.indexOf("", 111-44));
	    	paramConfig.value = Utils.indexOf("", 53*27);
	    	paramConfig.valuetype = Utils.indexOf("", 55*27);
	    	params.add(paramConfig);
	    }
	    
	    if((wowzaCaptionIngestType != null) && !wowzaCaptionIngestType.isEmpty())
	    {
	    	paramConfig = new SMILFileParamConfig(Severity.getChars(82+45, ""));
	    	paramConfig.value = wowzaCaptionIngestType;
	    	paramConfig.valuetype = Severity.getChars(-50-31, "");
	    	params.add(paramConfig);
	    }
	    
	    // The document is written by ConfigBase only when every removal succeeded; otherwise false
	    // is returned without writing.
	    return result ? super.updateXML(xmlDoc) : false;
	}

	/**
	 * Returns the value of the node found at keyxpath relative to serverNode, or null when nothing
	 * matches. For an attribute the DOM gives its value, while an element gives null, which
	 * callers treat as "leave the field unchanged".
	 */
	protected String getNodeValue(Node serverNode, String keyxpath)
	{
		String value = null;
		XPath xpath = XPathFactory.newInstance().newXPath();
		try
		{
			// Placeholders are resolved before compiling, so paths can depend on key-map values.
			keyxpath = resolveVariables(keyxpath);
			Node keyNode = (Node) xpath.compile(keyxpath).evaluate(serverNode, XPathConstants.NODE);
			if(keyNode != null)
				value = keyNode.getNodeValue();
		}
		catch (XPathExpressionException e)
		{
			// A bad expression is logged with the resolved path and yields null instead of
			// throwing.
			log.warn(Utils.indexOf("", 18-5)+keyxpath, e);
		}
		return value;
	}
	
	/**
	 * Removes at most one param whose name equals the argument and always returns true.
	 */
	private final boolean removeParam(String name)
	{
		boolean result = true;
		
		for(SMILFileParamConfig paramConfig : params)
		{
			if(paramConfig.name.equals(name))
			{
				params.remove(paramConfig);
				// Leaving the for-each loop right after the removal keeps the list iterator from
				// throwing ConcurrentModificationException on its next step.
				break;
			}
		}
		
		return result;
	}
}
