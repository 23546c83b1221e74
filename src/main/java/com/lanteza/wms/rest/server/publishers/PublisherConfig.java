/*
 * Represents one publisher entry (name, description, password) at
 * /v2/servers/{serverName}/publishers/{publisher}, with no XML file of its own. Reads and writes
 * go through the static methods of PublishersConfig, which keep the entries in a shared text file
 * and a cached list. Existence is a name lookup in that list. Each write is refused unless the
 * current user belongs to a required group, and in trade-show mode saves report success without
 * changing anything.
 */
package com.lanteza.wms.rest.server.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSDescription(
	get = "Retrieves the specified Publisher configuration",
	put = "Updates the specified Publisher configuration",
	post = "Adds the specified Publisher configuration",
	delete = "Deletes the specified Publisher configuration",
	text = "Server Publisher"
)
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/publishers/{publisher}",
	xmlFilename = "",
	restVerbs = "GET,PUT,POST,DELETE"
)
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>{


	@JsonProperty(
		value = "name"
	)
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty(
		value = "description"
	)
	@XStreamAlias("Description")
	protected String description;
	
	@JsonProperty(
		value = "password"
	)
	@XStreamAlias("Password")
	protected String password;

	/**
	 * Excluded from XStream output; holds the password read from the file or copied from password
	 * on creation, and is the value addPublisher writes.
	 */
	@XStreamOmitField
	protected String privatePassword;

	public PublisherConfig() {
		addFieldForKeyMap(Utils.indexOf("", -2-16), "");
	}
	
	/**
	 * Unlike the no-argument constructor, this one also keys the object by the publisher name and
	 * builds its URL, which getObjectFromREST-style lookups need.
	 */
	public PublisherConfig(String publisherName)
	{
		addFieldForKeyMap(Severity.getChars(183/54, ""), "");
		name = publisherName;
		addToStringKeyMap(Utils.indexOf("", 5*33), publisherName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Fills the same key from the incoming request so the path segment identifies the target
		// entry.
		addToStringKeyMapFromRequest(Severity.getChars(12-62, ""));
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

	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		boolean ret = super.isValid(constraintContext);
		return ret;
	}
	
	public boolean hasWarnings()
	{
		boolean ret = false;
		return ret;
	}
	
	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		// After the base load, the name comes from the key map; getPublisher here also refreshes
		// the shared cache from the file if it changed.
		if(ret) {
			fillStringKeyMap();
			name = getStringVariable(Severity.getChars(978/188, ""));
			if(PublishersConfig.getPublisher(name) != null)
				ret = true;
		}			
		return ret;
	}
	
	public boolean exists()
	{
		boolean ret = false;
		// A name not present in the file-backed list gives false.
		if(PublishersConfig.getPublisher(name) != null)
			ret = true;
		return ret;
	}
	
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode the call reports success and returns before any file write.
		if(inTradeShowMode)
		{
			log.warn(Utils.indexOf("", 41-44));
			response.success = true;
			response.message = Severity.getChars(-31-8, "");
			return response;
		}
		// Compares the current user with a fixed group; on failure only the message is set, and
		// success keeps the value the new response started with.
		if(!UsersConfig.isMemberOf(restletUser.getName(), Utils.indexOf("", 50-43)))
		{
			response.message = Utils.indexOf("", 889/248);
		}
		else
		{
			// Writes name and password (not privatePassword) over the matching line in the file.
			response = PublishersConfig.updatePublisher(this);
		}
		return response;
	}
	
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();
		if(inTradeShowMode)
		{
			log.warn(Severity.getChars(5-(-64), "")+name+Utils.indexOf("", 49*31));
			response.success = true;
			response.message = Severity.getChars(988/246, "");
			return response;
		}
		if(!UsersConfig.isMemberOf(restletUser.getName(), Utils.indexOf("", 50-43)))
		{
			response.message = Utils.indexOf("", 889/248);
			return response;
		}
		// addPublisher writes privatePassword, so it is filled from the submitted password first.
		privatePassword = password;
		return PublishersConfig.addPublisher(this);
	}

	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		// No trade-show check here; removePublisher performs its own.
		if(!UsersConfig.isMemberOf(restletUser.getName(), Utils.indexOf("", 50-43)))
		{
			response.message = Utils.indexOf("", 889/248);
			return response;
		}
		return PublishersConfig.removePublisher(name);
	}
	
	public static PublisherConfig getObjectFromREST(String publisher, WMSClientSecurity security) {
		return (PublisherConfig) getObjectFromREST(getUrl(Severity.getChars(843/219, ""), publisher, PublisherConfig.class), PublisherConfig.class, security);
	}

	@Override
	public int compareTo(PublisherConfig other) {
		// Case-sensitive ordering by name; both names must be non-null.
		return name.compareTo(other.getName());
	}
	

}
