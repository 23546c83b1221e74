/*
 * Represents one stream name group inside a transcoder template file: its name, description,
 * stream name and list of member entries. The group is served over REST with GET, PUT, POST and
 * DELETE. The constructors and doInit fill the string key map, and loadObject copies the vhost,
 * template and group names back out of it before loading. exists checks both that the template
 * file is present and that its parsed content holds a group with this name. deleteObject removes
 * the group's XML node unless the server is in trade show mode. Groups sort by name.
 */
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
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "TranscoderStreamNameGroup")
@WMSDescription(text = "VHost Trancoder Stream Name Group", get = "Retrieves the specified Trancoder StreamNameGroup configuration", put = "Updates the specified Trancoder StreamNameGroup configuration", post="Adds the specified Trancoder StreamNameGroup configuration", delete = "Deletes the specified Trancoder StreamNameGroup configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderStreamNameGroupConfig extends ConfigBase implements Comparable<TranscoderStreamNameGroupConfig> {
	
	@XStreamOmitField
	public String vhostName;
	
	@XStreamOmitField
	public String templateName;
	
	@XStreamOmitField
	protected boolean removed;

	@JsonProperty(value="name")
	@XStreamAlias(value = "Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Name/text()")
	public String groupName;

	@JsonProperty(value="description")
	@XStreamAlias(value = "Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Description/text()")
	public String description;
	
	@JsonProperty(value="streamName")
	@XStreamAlias(value = "StreamName")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/StreamName/text()")
	public String streamName;
	
	/**
	 * Each member under Members is keyed by the MemberName found at keyxpath and exposed as
	 * memberName. The JSON name here is capitalized "Members", unlike the other lowercase JSON
	 * names.
	 */
	@JsonProperty(value="Members")
	@XStreamAlias(value = "Members")
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members", keyxpath = "/Member/MemberName", keyName="memberName")
	protected List<TranscoderMemberConfig> members;

	/**
	 * The no-arg form registers three key fields and sets no names; doInit or loadObject supplies
	 * them later.
	 */
	public TranscoderStreamNameGroupConfig() {
		addFieldForKeyMap(Utils.indexOf("", 517), Utils.indexOf("", 517));
		addFieldForKeyMap(Severity.getChars(1287, ""), Severity.getChars(1287, ""));
		addFieldForKeyMap(Utils.indexOf("", 345), Utils.indexOf("", 345));
	}
	
	/**
	 * Registers one key field, stores the three names, adds each to the string key map, and calls
	 * initUrl only after that.
	 */
	public TranscoderStreamNameGroupConfig(String vhostName, String templateName, String groupName) {
		addFieldForKeyMap(Severity.getChars(6, ""), Severity.getChars(6, ""));
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.groupName = groupName;
		addToStringKeyMap(Severity.getChars(155, ""), this.vhostName);
		addToStringKeyMap(Utils.indexOf("", 144), this.templateName);
		addToStringKeyMap(Severity.getChars(2295, ""), this.groupName);
		
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// Called after super.doInit, these three lines pull the request values for the group's
		// names into the string key map.
		addToStringKeyMapFromRequest(Severity.getChars(6, ""));
		addToStringKeyMapFromRequest(Utils.indexOf("", 7));
		addToStringKeyMapFromRequest(Utils.indexOf("", 2565));
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getTemplateName() {
		return templateName;
	}
	
	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}	

	public String getStreamName() {
		return streamName;
	}
	
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public List<TranscoderMemberConfig> getMembers() {
		return members;
	}

	public void setMembers(List<TranscoderMemberConfig> members) {
		this.members = members;
	}

	/**
	 * Adds no checks of its own, so a group is valid exactly when ConfigBase says so.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = super.isValid(context);	
		
		return (isValid);
	}

	/**
	 * Stream name groups never report warnings.
	 */
	@Override
	public boolean hasWarnings() {
		return (false);
		
	}	
	
	/**
	 * Builds a variable map from the vhost, template and group names, resolves the URL with
	 * getUrl, and casts the result of ConfigBase.getObjectFromREST.
	 */
	public static TranscoderStreamNameGroupConfig getObjectFromREST(String vhostName, String templateName, String groupName, WMSClientSecurity security) {
		Map<String, String> varMap = new HashMap<String, String>();
		varMap.put(Severity.getChars(-67, ""), vhostName);
		varMap.put(Utils.indexOf("", 180), templateName);
		varMap.put(Severity.getChars(181, ""), groupName);
		String targetURL = getUrl(varMap, TranscoderStreamNameGroupConfig.class);
		return (TranscoderStreamNameGroupConfig) ConfigBase.getObjectFromREST(targetURL, TranscoderStreamNameGroupConfig.class, security);
	}
	
	/**
	 * Case-sensitive ordering by groupName; a null groupName on either side throws
	 * NullPointerException.
	 */
	public int compareTo(TranscoderStreamNameGroupConfig groupConfig) {
		return this.groupName.compareTo(groupConfig.groupName);
	}	
	
	/**
	 * Overwrites vhostName from the string variable, then appends a fixed suffix to that vhost's
	 * directory; getFilename depends on this.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Utils.indexOf("", 5));
		String vhostBaseDir = VHostsConfig.getVHostDir(vhostName);
		return(vhostBaseDir + Severity.getChars(182, ""));		
	}
	
	@Override
	public String getFilename() {
		String targetPath = getBaseDir() + "";
		return targetPath + getXMLFilename();
	}
	
	// The template file must exist and contain a stream name group with this name
	@Override
	protected boolean exists() {		
		// Starts as false. Any exception from getFilename or File.exists is swallowed and leaves
		// it false, so a failure to build or check the path counts as the group not existing.
		boolean fileExists = false;
		try {
			String filename = getFilename();
			File file = new File(filename);
			fileExists = file.exists();
		}catch(Exception e) {}
		
		if(!fileExists)
			return (false);
		
		// Loads a fresh template object. If that load fails, the result is false. Otherwise the
		// stored groups are scanned for an exact, case-sensitive match; each listed group must
		// have a non-null groupName, because equals is called on it.
		TranscoderTemplateConfig templateConfig = getNewTemplate(templateName);
		if(templateConfig.loadObject()) {
			List<TranscoderStreamNameGroupConfig> list = templateConfig.getStreamNameGroups();
			for(TranscoderStreamNameGroupConfig streamNameGroupConfig: list) {
				if(streamNameGroupConfig.groupName.equals(this.groupName)) {
					return(true);
				}
			}
		}
		
		return (false);
	}
	
	/**
	 * exists goes through this method, so overriding it changes which template object is loaded
	 * for that check.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		return(new TranscoderTemplateConfig(vhostName, templateName));
	}
	
	@Override
	public boolean loadObject() {
		// Resets the three name fields from stringKeyMap before the base load, discarding whatever
		// the fields held, and returns the base load's result.
		vhostName = stringKeyMap.get(Severity.getChars(1333, ""));
		templateName = stringKeyMap.get(Utils.indexOf("", -39));
		groupName = stringKeyMap.get(Utils.indexOf("", 551));
		return (super.loadObject());
	}
	
	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();

		// In trade show mode the method logs a warning and reports success without touching the
		// XML, so nothing is removed.
		if (inTradeShowMode) {
			log.warn(Severity.getChars(2499, "") + getStringVariable(Severity.getChars(793, "")) + Severity.getChars(3, ""));
			response.success = true;
			response.message = Severity.getChars(168, "");
			return response;
		}

		// Success only when removeNode reports that the node was removed; otherwise a failure
		// message is set and success is left as it was.
		if (removeNode(Utils.indexOf("", 44)))
			response.success = true;
		else
			response.message = Utils.indexOf("", 4);

		return (response);		
		
	}
}
