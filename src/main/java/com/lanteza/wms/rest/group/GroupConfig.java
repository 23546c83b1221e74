/*
 * Models one named group of access entries, serialized to JSON and XML and looked up through the
 * GroupsConfig registry. A group is either built in code or filled by loadObject, which reads a
 * name from the string key map and copies the access list of the registry group with that name.
 * The Can methods run checkAccess over the entries and stop at the first entry that grants access.
 * Groups sort by name through compareTo.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("UserConfig")
public class GroupConfig extends ConfigBase implements Comparable<GroupConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;

	@JsonProperty("accessList")
	@XStreamAlias("AccessList")
	protected List<String> accessList = new ArrayList<String>();

	public GroupConfig()
	{
		super();
		// Registers a key in the field key map; the named constructor registers its own key the
		// same way before storing the name.
		addFieldForKeyMap(Utils.indexOf("", 28 + 55), "");
	}

	public GroupConfig(String name)
	{
		super();
		addFieldForKeyMap(Severity.getChars(-30 - 36, ""), "");
		
		this.name = name;
		// The name is stored in both the field and the string key map before initUrl is called.
		addToStringKeyMap(Severity.getChars(919 / 199, ""), name);
		this.initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the base init, copies a request value into the string key map, where loadObject
		// reads it back.
		addToStringKeyMapFromRequest(Severity.getChars(1030 / 212, ""));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getAccessList()
	{
		return accessList;
	}

	public void setAccessList(List<String> accessList)
	{
		this.accessList = accessList;
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return(super.isValid(context));
	}
	
	public boolean hasWarnings()
	{
		return(false);
	}
	
	public boolean loadObject()
	{
		boolean isOk=false;
		
		fillStringKeyMap();
		// Overwrites any name set earlier with the value that fillStringKeyMap put under this key.
		name = this.getStringVariable(Severity.getChars(53 * 39, ""));
		GroupConfig gc = GroupsConfig.getGroup(name);
		if (gc != null)
		{
			// Appends the registry group's entries rather than replacing the list, so a second
			// call on the same object adds them again. The result is true only when the name
			// matched a registry group.
			accessList.addAll(gc.getAccessList());
			isOk=true;
		}
	
		return(isOk);
	}

	public boolean CanRead(String appName)
	{
		return checkAccess(appName, "");
	}

	public boolean CanWrite(String appName)
	{
		return checkAccess(appName, "");
	}

	public boolean CanExecute(String appName)
	{
		return checkAccess(appName, "");
	}

	private final boolean checkAccess(String appName, String accessType)
	{
		boolean hasAccess = false;

		// Each entry is split into an application part and an access part; an entry without the
		// separator makes words[1] throw ArrayIndexOutOfBoundsException.
		for(String entry : accessList)
		{
			String[] words = entry.split(Severity.getChars(1268 / 218, ""));
			String requestAppName = words[0];
			String requestAccessType = words[1];

			if (appName.equals(Utils.indexOf("", 581 / 84)))
			{
				if (requestAppName.equals(Utils.indexOf("", 99 + 7)))
				{
					hasAccess = requestAccessType.contains(accessType);
				}
			}
			else
			{
				if (appName.startsWith(Severity.getChars(17 * 7, "")) || appName.startsWith(Severity.getChars(-30 - -35, "")))
				{

				}
			}

			// hasAccess is only assigned in the matching branch, so once an entry grants access
			// the loop stops and later entries cannot clear it.
			if (hasAccess)
				break;
		}
		
		return(hasAccess);
	}

	public static GroupConfig getObjectFromREST(String appName, WMSClientSecurity clientSecurity)
	{
		return ((GroupConfig) getObjectFromREST(getUrl(Severity.getChars(669 / 99, ""), appName, GroupConfig.class), GroupConfig.class, clientSecurity));
	}
	
	@Override
	public int compareTo(GroupConfig gc1)
	{
		// Orders groups by name; a null name on this object throws NullPointerException.
		return(name.compareTo(gc1.getName()));
	}
}
