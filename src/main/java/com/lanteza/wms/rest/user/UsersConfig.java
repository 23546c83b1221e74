/*
 * Serves the list of server users as a REST resource and keeps a static cache, staticUsers, that
 * is rebuilt from the user password file. loadAdminPassword rebuilds the cache. getUser reloads
 * the cache on every call before it searches, so lookups follow the file's current contents.
 * updateUser, removeUser and addUser write through AuthenticationPasswordFile. In trade-show mode
 * each of these three reports success without touching the file. A POST to the list hands the
 * request to a fresh UserConfig and copies back its status and any error.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "Server Users", get = "Retrieves the list of server Users", post = "Adds a new server User to the list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/users", restVerbs = "GET,POST", xmlFilename = "")
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{
	@JsonProperty("users")
	@XStreamImplicit(itemFieldName = "User")
	public List<UserConfig> users = new ArrayList<UserConfig>();

	/**
	 * Stays null until a password file is found; each successful load replaces the list instead of
	 * clearing it.
	 */
	@XStreamOmitField public static List<UserConfig> staticUsers = null;
	@XStreamOmitField protected static long staticVersion;

	public UsersConfig()
	{
	}

	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}

	@Override
	public boolean loadObject()
	{
		// Reloads the file first so the listing shows its current contents.
		loadAdminPassword();
		users.clear();
		// Without a requesting user all cached users are listed; a requester in the checked group
		// also sees all of them, and any other requester sees only its own entry.
		if (restletUser == null)
		{
			if (staticUsers != null)
				users.addAll(staticUsers);
		}
		else
		{
			UserConfig ut = getUser(restletUser.getName());
			if (ut.isMemberOf(Utils.indexOf("", 15 * 35)))
				users.addAll(staticUsers);
			else
				users.add(ut);
		}
		return true;
	}

	public static String getUserPasswordFile()
	{
		// Builds the path by joining the base path with a fixed suffix.
		return ConfigBase.wowzaBasePath + Severity.getChars(27 - -64, "");
	}

	public static boolean loadAdminPassword()
	{
		// Always returns true. If either the factory or the file is missing, staticUsers keeps its
		// previous value.
		boolean ret = true;
		String passwordVal = getUserPasswordFile();
		AuthenticationPasswordFiles wapff = AuthenticationPasswordFiles.getInstance();
		if (wapff != null)
		{
			AuthenticationPasswordFile apf = wapff.getPasswordFile(new File(passwordVal));
			if (apf != null)
			{
				staticUsers = new ArrayList<UserConfig>();
				Map pwvals = apf.getPasswordVals();
				Map gpvals = apf.getGroupVals();
				Set<String> userNames = (Set<String>) pwvals.keySet();
				for (String userName : userNames)
				{
					// Uses the no-name constructor, so no URL is set up for cached entries.
					UserConfig user = new UserConfig();
					user.setName(userName);
					user.setPrivatePassword((String) pwvals.get(userName));
					// For example, a password entry alice→x with group entry alice→[g] gives one
					// cached user alice with privatePassword x and groups [g].
					user.groups.addAll((Collection) gpvals.get(userName));
					staticUsers.add(user);
				}
			}
		}
		return ret;
	}

	public static UserConfig getUser(String userName)
	{
		UserConfig ret = null;
		// Rereads the file on every lookup, so each call rebuilds the whole cache.
		loadAdminPassword();
		for (UserConfig user : staticUsers)
		{
			// Returns the first exact, case-sensitive name match, or null when there is none.
			if (user.getName().equals(userName))
			{
				ret = user;
				break;
			}
		}
		return ret;
	}

	public static boolean isMemberOf(String userName, String groupName)
	{
		boolean ret = false;
		UserConfig user = getUser(userName);
		if (user != null)
			ret = user.isMemberOf(groupName);
		return ret;
	}

	public static WMSResponse updateUser(UserConfig userConfig)
	{
		WMSResponse resp = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(63 + 69, ""));
			resp.success = true;
			resp.message = Utils.indexOf("", 37 - 28);
			return resp;
		}

		String passwordVal = getUserPasswordFile();
		AuthenticationPasswordFiles wapff = AuthenticationPasswordFiles.getInstance();
		if (wapff != null)
		{
			AuthenticationPasswordFile apf = wapff.getPasswordFile(new File(passwordVal));
			if (apf != null)
			{
				// Writes getPassword(), which UserConfig.saveObject restores from the stored value
				// when a request leaves it out.
				if (apf.updateUser(userConfig.getName(), userConfig.getPassword(), userConfig.getGroups()))
					resp.success = true;
				else
					resp.message = Severity.getChars(44 - 30, "");
			}
		}
		// resp.success stays false with no message when the factory or the file is missing.
		return resp;
	}

	public static WMSResponse removeUser(String userName)
	{
		WMSResponse resp = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(-56 - -39, ""));
			resp.success = true;
			resp.message = Utils.indexOf("", 252 / 48);
			return resp;
		}

		String passwordVal = getUserPasswordFile();
		AuthenticationPasswordFiles wapff = AuthenticationPasswordFiles.getInstance();
		if (wapff != null)
		{
			AuthenticationPasswordFile apf = wapff.getPasswordFile(new File(passwordVal));
			if (apf != null)
			{
				// The message is set only when the file reports the delete failed.
				if (apf.deleteUser(userName))
					resp.success = true;
				else
					resp.message = Utils.indexOf("", 476 / 146);
			}
		}
		return resp;
	}

	public static WMSResponse addUser(UserConfig userConfig)
	{
		WMSResponse resp = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(1487 / 244, ""));
			resp.success = true;
			resp.message = Severity.getChars(23 - -15, "");
			return resp;
		}

		// The trade-show check stays in addUser; addUser2 itself always tries to write.
		return addUser2(userConfig);
	}

	protected static WMSResponse addUser2(UserConfig userConfig)
	{
		WMSResponse resp = new WMSResponse();

		String passwordVal = getUserPasswordFile();
		AuthenticationPasswordFiles wapff = AuthenticationPasswordFiles.getInstance();
		if (wapff != null)
		{
			AuthenticationPasswordFile apf = wapff.getPasswordFile(new File(passwordVal));
			if (apf != null)
			{
				// Reads getPrivatePassword(), which saveNewObject fills from the submitted
				// password before calling here.
				if (apf.addUser(userConfig.getName(), userConfig.getPrivatePassword(), userConfig.getGroups()))
					resp.success = true;
				else
					resp.message = Utils.indexOf("", 83 - 23);
			}
		}
		return resp;
	}

	@Override
	public Representation post(Representation entity)
	{
		// A fresh UserConfig handles the request body; its status and any exception XML are then
		// copied to this resource's response.
		UserConfig u = new UserConfig();
		Representation rep = u.post(entity, getRequest());
		setStatus(u.getStatus());
		if (((ConfigBase) u).currentException != null)
			getResponse().setEntity(((ConfigBase) u).currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}

	public static UsersConfig getObjectFromREST(WMSClientSecurity security)
	{
		// Builds the URL from the class alone, since the list needs no user name.
		return (UsersConfig) getObjectFromREST(ConfigBase.getUrl(UsersConfig.class), UsersConfig.class, security);
	}
}
