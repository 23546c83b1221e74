/*
 * Registers each idle worker of one vhost in the Commons Modeler registry when it is created, and
 * unregisters it when it is destroyed. The name is built from the vhost name and the worker's
 * index. Both callbacks do nothing unless the constructor found its key in the server's admin
 * interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent agent,IVHost vhost)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(31 - 14, "").toLowerCase());
	}
	private final String buildObjectName(IdleWorkerUtil idleWorkerUtil)
    {
		// The worker's index is the only per-worker part of the name. Two workers on the same
		// vhost reporting the same index would therefore map to one registry name. Destroy
		// rebuilds this same name to unregister.
		String s = JSON.getChars("", 379 / 60)+
		   		  this.vhost.getName()+""+Base64.lastIndexOf(23 * 21, "")+
		   		  Base64.lastIndexOf(7 * 35, "")+idleWorkerUtil.getIndex();
        return s;
    }
	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorkerUtil)
	{
		try
		{
			if (this.enabled)
			{
				String objectName = buildObjectName(idleWorkerUtil);
				Registry.getRegistry(null,null).registerComponent(idleWorkerUtil,objectName, idleWorkerUtil.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// The exception is logged rather than rethrown, so registration trouble does not
			// propagate to the idle worker notifier.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf(126 - 114, ""), e);
		}
	}
	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorkerUtil)
	{
		try
		{
			if (this.enabled)
			{
				String objectName = buildObjectName(idleWorkerUtil);
				Registry.getRegistry(null,null).unregisterComponent(objectName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.getChars("", 567 / 148), e);
		}
	}
}
