/*
 * Serves one server user as a REST resource, with JSON and XML mapping limited to the annotated
 * fields, and hands all storage to the static methods of UsersConfig. A request may come from a
 * known requesting user. In that case, exists() and saveObject() limit what that user can see or
 * change unless it belongs to the checked group: it sees only its own entry and cannot change
 * stored groups. The password lives in two fields. password carries what the client sends, while
 * privatePassword holds the stored value and is never serialized. CanRead and CanWrite grant
 * access when any of the user's groups passes the matching GroupsConfig check.
 */
package com.lanteza.wms.rest.user;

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
import com.lanteza.wms.rest.group.GroupsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("User")
@WMSDescription(text = "Server User", get = "Retrieves the specified User configuration", put = "Updates the specified User configuration", post = "Adds the specified User configuration", delete = "Deletes the specified User configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/users/{userName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "userName", description = "The user name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description") protected String description;
	@JsonProperty("groups")
	@XStreamAlias("Groups") protected List<String> groups = new ArrayList<String>();

	@JsonProperty("password")
	@XStreamAlias("Password") protected String password;
	/**
	 * Not written by XStream, and with auto-detection off and no JsonProperty it is also left out
	 * of JSON.
	 */
	@XStreamOmitField protected String privatePassword;

	public UserConfig()
	{
		super();
		addFieldForKeyMap(Utils.indexOf("", 200 / 38), "");
	}

	public UserConfig(String name)
	{
		super();
		addFieldForKeyMap(Severity.getChars(37 * 61, ""), "");
		// The name is assigned before it goes into the key map and before initUrl runs, so both
		// see the real value rather than null.
		this.name = name;
		addToStringKeyMap(Utils.indexOf("", 13 + 54), this.name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Fills the same key map from the incoming request, after the base setup has run.
		addToStringKeyMapFromRequest(Utils.indexOf("", 49 * 25));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getGroups()
	{
		return groups;
	}

	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean b = true;
		b = super.isValid(context);
		return b;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean b = false;
		return b;
	}

	@Override
	public boolean exists()
	{
		// Stays true when there is no requesting user, or when the requester is not found in the
		// store.
		boolean exists = true;
		if (restletUser != null)
		{
			// a requesting user outside the checked group only sees its own entry
			UserConfig u = UsersConfig.getUser(restletUser.getName());
			if (u != null)
			{
				// The target counts as existing only if the store holds its name; the membership
				// check below can still turn this to false.
				exists = UsersConfig.getUser(this.getName()) != null;

				if (!u.isMemberOf(Utils.indexOf("", 485 / 102)) && !u.getName().equals(this.name))
					exists = false;
			}
		}
		return exists;
	}

	@Override
	public boolean loadObject()
	{
		// Adds the stored groups only after the base load succeeds; a name not in the store leaves
		// groups unchanged.
		boolean loaded = super.loadObject();
		if (loaded)
		{
			UserConfig ut = UsersConfig.getUser(this.name);
			if (ut != null)
				groups.addAll(ut.getGroups());
		}
		return loaded;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse ret = new WMSResponse();

		// In trade-show mode the call reports success without writing anything.
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(-11 - -46, ""));
			ret.success = true;
			ret.message = Utils.indexOf("", 274 / 80);
			return ret;
		}

		if (exists())
		{
			// saveFieldList holds the fields sent in the request; the stored password is used only
			// when the password field was not among them.
			if (!saveFieldList.contains(Severity.getChars(60 - 41, "")))
			{
				// if the password field wasn't included in the request then
				// restore the password
				UserConfig ut = UsersConfig.getUser(this.getName());
				// updateUser writes getPassword(), so this line is what keeps the existing
				// password when a request omits it.
				this.password = ut.privatePassword;
			}
			if (restletUser != null)
			{
				// a requesting user outside the checked group keeps its stored groups
				UserConfig requester = UsersConfig.getUser(restletUser.getName());
				if (requester != null && !requester.isMemberOf(Utils.indexOf("", 485 / 102)))
				{
					UserConfig stored = UsersConfig.getUser(this.getName());
					// Copies the list so this object does not share the stored user's groups list.
					if (stored != null)
						this.groups = new ArrayList<String>(stored.getGroups());
				}
			}
			ret = UsersConfig.updateUser(this);
		}
		else
		{
			// success is not set on this path, so the caller gets a failure with only a message.
			ret.message = Utils.indexOf("", -42 - -46);
		}
		return ret;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		// The new user's password goes in privatePassword because addUser2 reads the password from
		// there.
		privatePassword = password;
		return UsersConfig.addUser(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		return UsersConfig.removeUser(name);
	}

	public boolean CanRead(String path)
	{
		boolean ret = false;
		// Stops at the first group that grants access. With groups [a, b], where a denies and b
		// grants, the loop runs twice and returns true; an empty list returns false.
		for (String groupName : groups)
		{
			ret |= GroupsConfig.CanRead(groupName, path);
			if (ret)
				break;
		}

		return ret;
	}

	public boolean CanWrite(String path)
	{
		boolean ret = false;
		// Uses the same first-match rule as CanRead, but with the write check.
		for (String groupName : groups)
		{
			ret |= GroupsConfig.CanWrite(groupName, path);
			if (ret)
				break;
		}

		return ret;
	}

	public boolean isMemberOf(String groupName)
	{
		return groups.contains(groupName);
	}

	public boolean removeFromGroup(String groupName)
	{
		// Returns true whether or not the user was in the group.
		groups.remove(groupName);
		return true;
	}

	public boolean addToGroup(String groupName)
	{
		// Skips duplicates, so adding the same group twice leaves one entry.
		if (!groups.contains(groupName))
			groups.add(groupName);
		return true;
	}

	public static UserConfig getObjectFromREST(String userName, WMSClientSecurity security)
	{
		// Builds the resource URL from a path template and the user name, then fetches and casts
		// the result.
		return (UserConfig) getObjectFromREST(ConfigBase.getUrl(Utils.indexOf("", 1257 / 252), userName, UserConfig.class), UserConfig.class, security);
	}

	@Override
	public int compareTo(UserConfig u)
	{
		// Sorts by name; this object's name must not be null.
		return name.compareTo(u.getName());
	}
}
