/*
 * Holds the group registry as a static list, so every GroupsConfig instance and every static
 * caller sees the same groups. getGroup fills the list with built-in groups when it is empty, then
 * looks groups up by exact name. CanRead and CanWrite resolve a group name through getGroup and
 * delegate to that group's own check.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName = "Group")
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();

	@XStreamOmitField
	protected static long staticVersion;

	public GroupsConfig()
	{
		super();
	}

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}

	public boolean loadObject()
	{
		return (loadGroups());
	}

	/**
	 * Appends three built-in groups without clearing the list, so each call adds another copy; it
	 * returns true in every case.
	 */
	public static boolean loadGroups()
	{
		boolean isOk = true;

		GroupConfig entry = new GroupConfig();
		entry.name = Utils.indexOf("", 8 + 50);
		entry.accessList.add(Severity.getChars(1371 / 222, ""));
		groups.add(entry);

		entry = new GroupConfig();
		entry.name = Severity.getChars(-6 - -52, "");
		entry.accessList.add(Severity.getChars(34 - -37, ""));
		groups.add(entry);
		
		entry = new GroupConfig();
		entry.name = Utils.indexOf("", -21 - -1);
		entry.accessList.add(Severity.getChars(41 * 21, ""));
		// The third group carries three access entries, while the other two carry one each.
		entry.accessList.add(Utils.indexOf("", 32 - 8));
		entry.accessList.add(Utils.indexOf("", -55 - -44));
		groups.add(entry);

		return isOk;
	}

	public static GroupConfig getGroup(String name)
	{
		GroupConfig foundGroup = null;
		
		// The list is filled only when empty, so after setGroups with a non-empty list the
		// built-in groups are not added.
		if(groups==null || groups.size()==0)
			loadGroups();
		
		for(GroupConfig userGroup : groups)
		{
			// The first exact, case-sensitive name match wins; the result is null when no group
			// has the name.
			if (userGroup.getName().equals(name))
			{
				foundGroup = userGroup;
				break;
			}
		}

		return (foundGroup);
	}

	public static boolean CanRead(String groupName, String appName)
	{
		boolean hasAccess = false;

		// A null group name or an unknown group yields false instead of an exception.
		if (groupName != null)
		{
			GroupConfig group = getGroup(groupName);
			if (group != null)
			{
				hasAccess = group.CanRead(appName);
			}
		}

		return hasAccess;
	}

	public static boolean CanWrite(String groupName, String appName)
	{
		boolean hasAccess = false;

		if (groupName != null)
		{
			GroupConfig group = getGroup(groupName);
			if (group != null)
			{
				hasAccess = group.CanWrite(appName);
			}
		}

		return hasAccess;
	}

	public static GroupsConfig getObjectFromREST(String appName, WMSClientSecurity clientSecurity)
	{
		// Builds the REST URL from a fixed key, the app name and this class, then casts the base
		// class result.
		return ((GroupsConfig) getObjectFromREST(getUrl(Severity.getChars(7 * 23, ""), appName, GroupsConfig.class), GroupsConfig.class, clientSecurity));
	}
}
