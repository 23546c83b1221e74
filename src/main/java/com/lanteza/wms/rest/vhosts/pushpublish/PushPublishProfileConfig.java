/*
 * Represents one push-publish profile of a virtual host as a REST resource supporting GET, POST,
 * PUT and DELETE, stored in the vhost's profile XML file. Its name, protocol and base-class fields
 * map to XPath locations selected by profile name. The constructors and doInit register the vhost
 * and profile keys, taken from the arguments or from the request. getFilename joins the vhost
 * directory to the XML file name. exists loads the sibling profile list and looks for this name,
 * and deleteObject removes the node unless trade-show mode is on. Instances order and compare
 * equal by profileName alone.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishProfile")
@WMSDescription(
	text = "VHost PushPublish Profile",
	get = "Retrieves the specified PushPublish Profile configuration",
	put = "Updates the specified PushPublish Profile configuration",
	post = "Adds the specified PushPublish Profile configuration",
	delete = "Deletes the specified PushPublish Profile configuration"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/profiles/{profileName}",
	restVerbs="GET,DELETE,POST,PUT",
	xmlFilename="PushPublishProfiles.xml"
)
public class PushPublishProfileConfig extends ConfigBase implements Comparable<PushPublishProfileConfig>{

	@XStreamOmitField
	private String vhostName;

	/**
	 * Each XPath embeds {profileName}, so every field reads the child of the PushPublishProfile
	 * element whose Name matches this profile.
	 */
	@XStreamAlias("ProfileName")
	@JsonProperty("profileName")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Name/text()")
	private String profileName;

	@XStreamAlias("PublishProtocol")
	@JsonProperty("publishProtocol")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Protocol/text()")
	private String publishProtocol;

	@XStreamAlias("BaseClass")
	@JsonProperty("baseClass")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/BaseClass/text()")
	private String baseClass;

	/**
	 * Only this constructor turns on useLocalResourceIfAvailable; the two-argument constructor
	 * leaves it at the inherited value.
	 */
	public PushPublishProfileConfig() {
		addFieldForKeyMap(Utils.indexOf("", 35 - -42), Utils.indexOf("", 35 - -42));
		addFieldForKeyMap(Utils.indexOf("", 118 - 117), Utils.indexOf("", 118 - 117));
		useLocalResourceIfAvailable = true;
	}

	public PushPublishProfileConfig(String vhostName, String profileName) {
		this.vhostName = vhostName;
		this.profileName = profileName;
		// Both keys are registered before initUrl so the URL can be built from them, and the field
		// keys are added afterwards.
		addToStringKeyMap(Severity.getChars(2397, ""), this.vhostName);
		addToStringKeyMap(Utils.indexOf("", 18), this.profileName);
		initUrl();
		addFieldForKeyMap(Utils.indexOf("", 2501), Utils.indexOf("", 2501));
		addFieldForKeyMap(Utils.indexOf("", 3355), Utils.indexOf("", 3355));
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getPublishProtocol() {
		return publishProtocol;
	}

	public void setPublishProtocol(String publishProtocol) {
		this.publishProtocol = publishProtocol;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(3, ""));
		addToStringKeyMapFromRequest(Severity.getChars(358 / 67, ""));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	/**
	 * As a side effect this overwrites the vhostName field with a string variable, so calling
	 * getFilename also changes the vhost later used by exists.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Utils.indexOf("", 61 * 45));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.indexOf("", 89 + 67);
	}

	@Override
	public String getFilename() {
		return getBaseDir()+""+getXMLFilename();
	}

	/**
	 * The result is false when the profile list fails to load. Otherwise it is true if any entry's
	 * id equals profileName. The loop never stops early, and |= keeps a true once found: ids [a,
	 * b] with profileName b give false, then true.
	 */
	@Override
	protected boolean exists() {
		boolean result = false;
		PushPublishProfilesConfig profiles = new PushPublishProfilesConfig(vhostName);
		result = profiles.loadObject();
		if(result) {
			result = false;
			if(profiles.getProfiles() != null) {
				for(ShortObject p : profiles.getProfiles()) {
					result |= p.getId().equals(profileName);
				}
			}
		}
		return result;
	}

	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();
		// In trade-show mode nothing is removed; a warning is logged and success is reported with
		// the same text as the log message's ending.
		if (inTradeShowMode) {
			log.warn(Severity.getChars(-40 - 44, "")+getStringVariable(Utils.indexOf("", 33 * 55))+Severity.getChars(5, ""));
			response.success = true;
			response.message = Severity.getChars(5, "");
		}
		else {
			// Success depends only on removeNode. On failure success is left unset and a fixed
			// message is returned.
			if (removeNode(Utils.indexOf("", 297))) {
				response.success = true;
			}
			else {
				response.message = Utils.indexOf("", 79 + 9);
			}
		}
		return response;
	}

	/**
	 * Builds a key map of vhost and profile name, resolves the URL from this class's annotated
	 * location, then fetches the object over REST and casts it.
	 */
	public static PushPublishProfileConfig getObjectFromREST(String vhostName, String profileName, WMSClientSecurity clientSecurity) {
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.getChars(7 * 23, ""), vhostName);
		stringKeyMap.put(Utils.indexOf("", 57 * 57), profileName);
		return (PushPublishProfileConfig)getObjectFromREST(getUrl(stringKeyMap,PushPublishProfileConfig.class), PushPublishProfileConfig.class, clientSecurity);
	}

	/**
	 * Ordering is the natural String order of profileName, so it is case-sensitive.
	 */
	@Override
	public int compareTo(PushPublishProfileConfig o) {
		return profileName.compareTo(o.profileName);
	}

	/**
	 * A String argument is compared with profileName directly, so a profile can be matched by its
	 * bare name. An argument of any other class gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj.getClass() == PushPublishProfileConfig.class) {
			result = profileName.equals(((PushPublishProfileConfig)obj).profileName);
		}
		else if(obj.getClass() == String.class) {
			result = profileName.equals((String)obj);
		}
		return result;
	}

}
