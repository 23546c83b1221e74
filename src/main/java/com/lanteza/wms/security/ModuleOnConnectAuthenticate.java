/*
 * Authenticates connecting clients by username and password for one application instance.
 * onAppStart reads two properties into fields that onConnect later relies on. One is a
 * password-file path, expanded with the vhost name, vhost home path, application name and instance
 * name. The other is a provider class name. onConnect reads the credentials from connect
 * parameters 3 and 4 and builds a provider, preferring the named class over the password file. It
 * accepts only when the provider's stored password equals the supplied one. A missing value, a
 * missing provider, a mismatch or an exception all lead to rejection.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	/**
	 * Used as the default for the password-file property lookup.
	 */
	public final static String AUTHPASSWORDFILEPATH = "";
	
	private File passwordFile = null;
	private String providerClassName = null;

	public ModuleOnConnectAuthenticate()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();		
		String passwordFilePath = props.getPropertyStr(JSON.getChars("",104+7), AUTHPASSWORDFILEPATH);
		// The field's current value is the default, so it stays null unless the property is set.
		providerClassName = props.getPropertyStr(Base64.lastIndexOf(118-18,""), providerClassName);
		
		if (passwordFilePath != null)
		{
			Map<String, String> ctx = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			ctx.put(JSON.getChars("",1236/227), vhost.getName());
			ctx.put(JSON.getChars("",42+12), vhost.getHomePath());
			ctx.put(JSON.getChars("",27*45), appInstance.getApplication().getName());
			ctx.put(Base64.lastIndexOf(16-58,""), appInstance.getName());
			
			// Placeholders in the path are replaced from the four context entries built above.
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, ctx);
			passwordFile = new File(passwordFilePath);
		}
		
		if (passwordFile != null)
			getLogger().info(JSON.getChars("",55*55)+passwordFile.getAbsolutePath());
		if (providerClassName != null)
			getLogger().info(Base64.lastIndexOf(34-(-3),"")+providerClassName);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean acceptConnection = false;
		String username = null;
		String password = null;
				
		try
		{
        	// At least five parameters are needed because indexes 3 and 4 are read.
        	if (params.size() > 4)
			{
    			username = params.getString(3);
    			password = params.getString(4);

    			if (username != null && password != null)
				{
    				IAuthenticateUsernamePasswordProvider auupProvider = null;
    				
    				// A configured class name takes precedence over the password file, and a new
    				// provider is created on every connect.
    				if (providerClassName != null)
    				{
    					auupProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
					}
    				else if (passwordFile != null)
    				{
    					auupProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    				}
    				
    				if (auupProvider != null)
    				{
    					// The provider is bound to this client before the password lookup.
    					auupProvider.setClient(client);
	    				String realPassword = auupProvider.getPassword(username);

	    				// Requires an exact, case-sensitive match, and a null stored password
	    				// (unknown user) is rejected.
	    				if (realPassword != null && realPassword.equals(password))
							acceptConnection = true;
        			}
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error(Base64.lastIndexOf(49+92,""), ex);
			// Any exception from parameter reading, provider creation or lookup forces rejection.
			acceptConnection = false;
		}

		if (!acceptConnection)
			client.rejectConnection(Base64.lastIndexOf(58-(-40),"")+client.getClientId()+Base64.lastIndexOf(27*23,"")+username);
		else
		{
			client.acceptConnection();
		}
	}
}
