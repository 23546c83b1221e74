/*
 * Represents one publisher of a vhost as a REST resource with a name, a description, a password
 * and a privatePassword that is kept out of XML. It keeps no store of its own: loadObject, exists,
 * saveObject, saveNewObject and deleteObject each build a fresh PublishersVhostConfig for
 * vhostName through getPublishersConfig and hand the lookup, update, add or removal to it. Path
 * variables are registered in the constructors and in doInit, so loadObject can read the publisher
 * name back from the request. When inTradeShowMode is set, saveObject and saveNewObject report
 * success without touching the list.
 */
package com.lanteza.wms.rest.vhosts.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSDescription(text= "VHost Publisher",
get="Retrieves the specified Publisher configuration",
put="Updates the specified Publisher configuration",
post="Adds the specified Publisher configuration",
delete="Deletes the specified Publisher configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/publishers/{publisher}", restVerbs="GET,PUT,POST,DELETE",xmlFilename="")
public class PublisherVhostConfig extends ConfigBase implements Comparable<PublisherVhostConfig>  {
	/**
	 * Left out of XML and filled from the request path; getPublishersConfig passes it on to pick
	 * the list to work on.
	 */
	@XStreamOmitField
	@WMSPathVariable(description="The vhost name")
	protected String vhostName;

	@JsonProperty(value="name")
	@XStreamAlias("Name")
	@WMSPathVariable(name="publisher", description="The publisher name")
	protected String name;
	
	@JsonProperty(value="description")
	@XStreamAlias("Description")
	protected String description;
	
	@JsonProperty(value="password")
	@XStreamAlias("Password")
	protected String password;
	
	/**
	 * Has no JsonProperty, and auto-detection is off, so it is neither read nor written as JSON or
	 * XML; it carries the password as stored in the file, both when entries are loaded and when
	 * addPublisher writes a new one.
	 */
	@XStreamOmitField
	protected String privatePassword;

	
	public PublisherVhostConfig() {
		addFieldForKeyMap(Severity.getChars(114, ""),"");
		String chars = Severity.getChars(6, "");
		addFieldForKeyMap(chars, chars);
	}
	
	/**
	 * The vhostName argument is only put into the string key map; the vhostName field stays unset
	 * until setVhostName is called.
	 */
	public PublisherVhostConfig(String vhostName, String name) {
		addFieldForKeyMap(Utils.indexOf("", -35),"");
		String chars = Severity.getChars(1275, "");
		addFieldForKeyMap(chars, chars);
		this.name = name;
		addToStringKeyMap(Severity.getChars(51, ""), name);
		addToStringKeyMap(Utils.indexOf("", 187),vhostName);
		initUrl();
	}
	
    /**
     * The base init runs first, then two request values are copied into the string key map so
     * later lookups such as loadObject can read them.
     */
    protected void doInit() throws ResourceException
    {
    	super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", 1189));
		addToStringKeyMapFromRequest(Severity.getChars(4, ""));
    }

	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivatePassword() {
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword) {
		this.privatePassword = privatePassword;
	}
	
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Returns true only if the reloaded list holds an entry with that name; the found entry's
	 * fields are not copied into this object, only name is set.
	 */
	public boolean loadObject() {
		boolean status=false;
		fillStringKeyMap();
		name = getStringVariable(Severity.getChars(4, ""));
		
		if (((PublishersVhostConfig)getPublishersConfig()).getPublisher(name) != null)
			status=true;
		
		return status;
	}
	
	/**
	 * Uses the name already held and reloads the list on every call.
	 */
	public boolean exists() {
		return (((PublishersVhostConfig)getPublishersConfig()).getPublisher(name) != null);
	}
	
	/**
	 * A new list object is built and loaded on each call, so every lookup, save or delete rereads
	 * the file; nothing is cached between calls.
	 */
	public ConfigBase getPublishersConfig() {
		PublishersVhostConfig publishersConfig = new PublishersVhostConfig(vhostName);
		publishersConfig.loadObject();
		return publishersConfig;
	}

	/**
	 * The list's updatePublisher writes the value from getPassword, not privatePassword.
	 */
	public WMSResponse saveObject() {
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(176, ""));
			response.success=true;
			response.message = Severity.getChars(3, "");
		}
		else
			response = ((PublishersVhostConfig)getPublishersConfig()).updatePublisher(this);
		
		return response;
	}
	
	public WMSResponse saveNewObject() {
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Utils.indexOf("", 6) + name + Severity.getChars(539, ""));
			response.success=true;
			response.message = Severity.getChars(-45, "");
		}
		else
		{	
			// addPublisher writes privatePassword, which cannot be set from a request body, so the
			// incoming password is copied into it first.
			privatePassword = password;
			response = ((PublishersVhostConfig)getPublishersConfig()).addPublisher(this);
		}
	    	
	    return response;
	}
	
	/**
	 * Has no inTradeShowMode check of its own; removePublisher makes that check.
	 */
	public WMSResponse deleteObject() {
		return ((PublishersVhostConfig)getPublishersConfig()).removePublisher(name);
	}

	public static PublisherVhostConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		return (PublisherVhostConfig)getObjectFromREST(getUrl(Utils.indexOf("", 189),vhostName,PublisherVhostConfig.class), PublisherVhostConfig.class, security);
	}

	/**
	 * Orders publishers by name using String's natural ordering.
	 */
	@Override
	public int compareTo(PublisherVhostConfig o) {
		return this.name.compareTo(o.getName());
	}

	
}
