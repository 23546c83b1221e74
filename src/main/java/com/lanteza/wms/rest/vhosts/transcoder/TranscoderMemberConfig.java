/*
 * Holds one member of a stream name group in a transcoder template XML file, read through xpaths
 * that select the group by {groupName} and the member by {memberName}. The rendition flags come
 * from the member's MediaListRendition element. The four-argument constructor fills the key map
 * used to resolve those placeholders, while doInit reads the same kinds of values from a request.
 * loadObject refreshes four fields from the key map before the base load. Members are ordered by
 * encode name for sorting.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
	
@WMSConfig(
	restLocation ="",
	restVerbs="GET",
	xmlFilename="{templateName}.xml")

public class TranscoderMemberConfig extends ConfigBase implements Comparable<TranscoderMemberConfig>
{

	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;
	
	@XStreamOmitField
	public String groupName;
	
	
	/**
	 * The member's own name fills the {memberName} placeholder used by every xpath in this class,
	 * its own included.
	 */
	@JsonProperty(value = "memberName")
	@XStreamAlias("MemberName")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MemberName/text()")
	public String memberName;
	
	@JsonProperty(value = "encodeName")
	@XStreamAlias("EncodeName")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/EncodeName/text()")
	public String encodeName;
	

	/**
	 * Both flags are read from the MediaListRendition child of the same member node.
	 */
	@JsonProperty(value = "wowzaVideoOnly")
	@XStreamAlias("WowzaVideoOnly")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MediaListRendition/WowzaVideoOnly/text()")
	public boolean wowzaVideoOnly;

	@JsonProperty(value = "wowzaAudioOnly")
	@XStreamAlias("WowzaAudioOnly")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MediaListRendition/WowzaAudioOnly/text()")
	public boolean wowzaAudioOnly;	
	
	
	/**
	 * Registers two field keys and no key values.
	 */
	public TranscoderMemberConfig()
	{
		String firstKey = Utils.indexOf("", -56 - -4);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.getChars(13 * 35, "");
		addFieldForKeyMap(secondKey, secondKey);
	}
	
	/**
	 * Field keys are registered first, then the fields and key map are filled, and initUrl runs
	 * last, once all four names are in the map.
	 */
	public TranscoderMemberConfig(String vhostName,String templateName, String groupName, String memberName)
	{
		String firstKey = Utils.indexOf("", 7 + 82);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.indexOf("", 1381 / 212);
		addFieldForKeyMap(secondKey, secondKey);
		String thirdKey = Severity.getChars(54 - 20, "");
		addFieldForKeyMap(thirdKey, thirdKey);
		String fourthKey = Utils.indexOf("", 61 - -29);
		addFieldForKeyMap(fourthKey, fourthKey);
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.groupName=groupName;
		this.memberName = memberName;
		addToStringKeyMap(Severity.getChars(64 - 59, ""),vhostName);
		addToStringKeyMap(Severity.getChars(1562 / 241, ""),templateName);
		addToStringKeyMap(Severity.getChars(40 - -46, ""),groupName);
		addToStringKeyMap(Severity.getChars(30 + 109, ""),memberName);
		
		initUrl();
	}
	/**
	 * Four values are read from the request into the string key map after the base init.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", 31 * 33));
		addToStringKeyMapFromRequest(Severity.getChars(834 / 248, ""));
		addToStringKeyMapFromRequest(Severity.getChars(-11 - 2, ""));
		addToStringKeyMapFromRequest(Utils.indexOf("", 47 * 45));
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

	
	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	
	
	public boolean isWowzaAudioOnly()
	{
		return wowzaAudioOnly;
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		this.wowzaAudioOnly = wowzaAudioOnly;
	}

	
	public boolean isWowzaVideoOnly()
	{
		return wowzaVideoOnly;
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		this.wowzaVideoOnly = wowzaVideoOnly;
	}

	
	public String getEncodeName()
	{
		return encodeName;
	}

	public void setEncodeName(String encodeName)
	{
		this.encodeName = encodeName;
	}

	
	public String getMemberName()
	{
		return memberName;
	}

	public void setMemberName(String memberName)
	{
		this.memberName = memberName;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext validationContext)
	{
		return super.isValid(validationContext);
	}

	/**
	 * Always false: this object reports no warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}	
	
	/**
	 * Compares by encodeName alone, so members with the same encode compare equal; both
	 * encodeNames must be non-null. Example: "1080p" sorts before "720p" because '1' precedes '7'
	 * in the string comparison.
	 */
	@Override
	public int compareTo(TranscoderMemberConfig encode)
	{
	    return this.encodeName.compareTo(encode.encodeName);
	}


	/**
	 * Always null: this object reports no version.
	 */
	@Override
	public String getVersion()
	{
		return null;
	}

	/**
	 * Reassigns vhostName from the key map before joining that vhost's directory with a fixed
	 * suffix.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.indexOf("", 1061 / 166));		
		String vhostDir = VHostsConfig.getVHostDir(this.vhostName);
		String s = vhostDir + Severity.getChars(-49 - 30, "");
		return s;
	}
	
	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}
	
	/**
	 * vhostName, templateName, groupName and encodeName are overwritten from the key map before
	 * the base load; memberName keeps its current value.
	 */
	@Override
	public boolean loadObject()
	{
	    vhostName = super.stringKeyMap.get(Severity.getChars(39 * 47, ""));
	    templateName = super.stringKeyMap.get(Utils.indexOf("", 10 - 63));
	    groupName= super.stringKeyMap.get(Severity.getChars(41 * 31, ""));
	    encodeName= super.stringKeyMap.get(Utils.indexOf("", -31 - 50));
	    return super.loadObject();
	}
}
