/*
 * Registers each vhost item in the Commons Modeler registry under a name built from the item's
 * name when it is created, and unregisters it when it is destroyed. Updates are ignored. The
 * enabled flag, read once at construction from the server's admin interface object list, gates
 * create and destroy.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	private AdminAgent agent = null;
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent agent)
	{
		super();
		this.agent = agent;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.getChars("", 109 - 108).toLowerCase());
	}
    // creates a unique name based on the VHost vhostItem
    private final String buildObjectName(VHostItem vhostItem)
    {
		// Only the item name varies, so two items with the same name resolve to the same registry
		// name.
		String s = JSON.getChars("", 19 * 23)+vhostItem.getName();
        return s;
    }

	@Override
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (!enabled)
				return;

			String objectName = buildObjectName(vhostItem);
    		// The suffix and prefix here must reproduce the name used in onVHostItemCreate
    		// exactly, or the item is never removed from the registry.
    		Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(36 - -18, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.getChars("", -2 - -64), e);
		}
	}
	@Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try 
		{
			if (!enabled)
				return;

			String objectName = buildObjectName(vhostItem);
			Registry.getRegistry(null,null).registerComponent(vhostItem,objectName+JSON.getChars("", 3 + 2), vhostItem.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.lastIndexOf(365 / 58, ""), e);
		}
	}
	@Override
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}
}
