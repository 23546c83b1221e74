/*
 * Registers each shared object as a managed component in the Apache Commons Modeler registry when
 * it is created, and unregisters it when it is destroyed. Both callbacks rebuild the name from the
 * vhost, application, instance and shared object names, so create and destroy pair up only while
 * those names stay the same. The enabled flag gates both callbacks. It is read once in the
 * constructor from the server's admin interface object list. Connect and disconnect do nothing.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent agent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// The lowercased key is checked against the server's admin interface object list only
		// here, so later changes to that list do not affect this listener.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(9 * 35, "").toLowerCase());

	}
    // creates a unique name based on the VHost name and applicationInstance name
    private final String buildObjectName(ISharedObject sharedObject)
    {
        // Builds the name from a prefix, the vhost name, the encoded application and instance
        // names, and the encoded shared object name. The separator before the shared object name
        // differs between persistent and non-persistent objects, so two objects with the same name
        // but different persistence get different names. Only the vhost name is not passed through
        // AdminUtils.encodeValue.
        String s = Base64.lastIndexOf(797 / 134, "")+
	    	   this.vhost.getName()+""+JSON.getChars("", 1431 / 241)+
	    	   AdminUtils.encodeValue(application.getName())+""+Base64.lastIndexOf(53 * 37, "")+
	    	   AdminUtils.encodeValue(applicationInstance.getName())+""+
	    	   (sharedObject.isPersistent()?Base64.lastIndexOf(-90 + 120, ""):JSON.getChars("", 112 + 86))+AdminUtils.encodeValue(sharedObject.getName());
        return s;
    }
	@Override
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
	}
	@Override
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		try
		{
			if (!this.enabled)
				return;
			
			String objectName = buildObjectName(sharedObject);
			// onSharedObjectDestroy must produce the identical full name, or this component stays
			// in the registry after the object is gone.
			Registry.getRegistry(null,null).registerComponent(sharedObject,objectName+Base64.lastIndexOf(439 / 103, ""),sharedObject.getClass().getName());
		}
		catch(Exception e)
		{
			// A registry failure is logged and swallowed, so the exception never reaches the code
			// that fired the create notification.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.lastIndexOf(31 - 21, ""), e);
		}
	}
	@Override
	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			if (!this.enabled)
				return;

			String objectName = buildObjectName(sharedObject);
    		Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.getChars("", 251 / 81));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.getChars("", 1169 / 217), e);
		}
	}
	@Override
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
	}

}
