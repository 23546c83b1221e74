/*
 * Hooks virtual host lifecycle events into the admin agent. On create, it attaches an idle worker
 * listener. On init, it registers the vhost and its parts in the Commons Modeler registry:
 * watchdog thread, IO scheduler, thread pools, performance and connection counters, properties and
 * stream type definitions. It also attaches application and acceptor listeners. When shutdown
 * completes, it unregisters those names and detaches all three listeners. Three maps keyed by
 * vhost, guarded by synchronizing on this, keep the attached instances so shutdown can remove
 * exactly those. Registry work depends on the enabled flag; attaching and detaching listeners does
 * not.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent agent = null;
	/**
	 * Holds the AdminApplicationListener added in onVHostInit for each vhost. The entry is taken
	 * out in onVHostShutdownComplete.
	 */
	private Map applicationListeners = new HashMap();
	/**
	 * Holds the AdminAcceptorListener added in onVHostInit for each vhost, removed again on
	 * shutdown complete.
	 */
	private Map acceptorListeners = new HashMap();
	/**
	 * Holds the AdminVHostIdleWorkerListener added in onVHostCreate for each vhost, removed again
	 * on shutdown complete.
	 */
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent agent)
	{
		super();
		this.agent = agent;
		
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.getChars("", 53 * 35).toLowerCase());		
	}
    // creates a unique name based on the VHost name
    private final String buildObjectName(IVHost vhost)
    {
		// Every registry name for this vhost starts with this prefix. Init and shutdown append a
		// different suffix for each component.
		String s = JSON.getChars("", -19 - -38)+vhost.getName();
        return s;
    }
	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}
	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try 
		{
			if (enabled)
			{
				String objectName = buildObjectName(vhost);
				// Unregisters 18 names, one for each of the 18 components registered in
				// onVHostInit. Each suffix here must match its counterpart there, or that
				// component stays registered.
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(1086 / 172, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(81 + 99, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(822 / 172, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(-50 - 33, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(27 * 3, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(721 / 194, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.getChars("", -23 - 25));
				Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.getChars("", 351 / 81));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(16 + 119, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.getChars("", 66 + 30));
				Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.getChars("", 34 - -29));
				Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.getChars("", 25 * 45));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(982 / 239, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(116 - 82, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.getChars("", -66 - 34));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(53 * 35, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(-47 - -11, ""));
				Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.getChars("", 788 / 126));
				// Each stream type has two entries, the stream item and its properties, mirroring
				// the pair registered in onVHostInit.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					for (String name : (List<String>)streamTypes.getStreamTypeNames())
					{
						Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.getChars("", 53 + 97)+name+JSON.getChars("", 43 + 23));
						Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.lastIndexOf(329 / 71, "")+name+Base64.lastIndexOf(19 * 7, ""));
					}
				}
				
			}
			// The listeners are taken out of the maps while holding the lock, but detached from
			// the vhost only after the lock is released.
			AdminApplicationListener applicationListener;
			AdminAcceptorListener acceptorListener;
			AdminVHostIdleWorkerListener idleWorkerListener;
			
			synchronized(this)
			{
				// For a vhost that never reached create or init, remove returns null, and the null
				// checks below skip the detach.
				applicationListener = (AdminApplicationListener)this.applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)this.acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)this.idleWorkerListeners.remove(vhost);
			}

			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch(Exception e)
		{
			// Any exception, even from the first unregister call, skips every later unregister
			// call and the listener detaching above.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.getChars("", 35 * 61), e);
		}
	}
	@Override
	public void onVHostInit(IVHost vhost)
	{
		try 
		{
			if (enabled)
			{
				// generate unique object names
				String objectName = buildObjectName(vhost);
				// The vhost is cast to VHost to reach the watchdog thread. Another IVHost
				// implementation would throw ClassCastException here, which the catch logs, and
				// the listeners below would then not be attached.
				Registry.getRegistry(null,null).registerComponent(vhost,objectName+JSON.getChars("", 1150 / 243),vhost.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(((VHost)vhost).getWatchDogThread(),objectName+JSON.getChars("", 66 + 53),((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIOScheduler(),objectName+JSON.getChars("", 19 * 17),vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getHandlerThreadPool(),objectName+Base64.lastIndexOf(10 + 20, ""),vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getTransportThreadPool(),objectName+JSON.getChars("", 1351 / 217),vhost.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(),objectName+Base64.lastIndexOf(48 + 45, ""),vhost.getIoPerformanceCounter().getClass().getName());
				// Besides the aggregate counter, the indexed IO performance counters 0 to 4 are
				// registered, each under its own suffix.
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(0),objectName+Base64.lastIndexOf(58 - 44, ""),vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(1),objectName+JSON.getChars("", 52 - -25),vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(2),objectName+Base64.lastIndexOf(-36 - -53, ""),vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(4),objectName+JSON.getChars("", 23 + 88),vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(3),objectName+Base64.lastIndexOf(137 / 32, ""),vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getProperties(),objectName+JSON.getChars("", 50 - 56),vhost.getProperties().getClass().getName());
				// The connection counters follow the same pattern: the aggregate plus indexes 0 to
				// 4, each with a distinct suffix.
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(),objectName+JSON.getChars("", 58 - 20),vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(0),objectName+JSON.getChars("", -1 - 10),vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(1),objectName+Base64.lastIndexOf(206 / 45, ""),vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(2),objectName+JSON.getChars("", 6 + 24),vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(4),objectName+Base64.lastIndexOf(-48 - 54, ""),vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(3),objectName+JSON.getChars("", 426 / 113),vhost.getConnectionCounter(3).getClass().getName());
				
				// Each stream type name yields two registrations, the definition from getStreamDef
				// and its properties, both named with the type name between two fixed pieces.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					for (String name : (List<String>)streamTypes.getStreamTypeNames())
					{
						StreamItem streamItem = streamTypes.getStreamDef(name);
						Registry.getRegistry(null,null).registerComponent(streamItem,objectName+Base64.lastIndexOf(-33 - 54, "")+name+JSON.getChars("", -23 - 62),streamItem.getClass().getName());
						Registry.getRegistry(null,null).registerComponent(streamItem.getProperties(),objectName+Base64.lastIndexOf(45 + 59, "")+name+JSON.getChars("", -6 - -8),streamItem.getProperties().getClass().getName());
					}
				}
				
			}
			
			// These listeners are attached even when registry work is disabled. Each one is stored
			// in its map before being added to the vhost, so shutdown can always look it up.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(this.agent,vhost);
				applicationListeners.put(vhost,applicationListener);
				vhost.addApplicationListener(applicationListener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(this.agent,vhost);
				acceptorListeners.put(vhost,acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch(Exception e)
		{
			// If any registration above throws, control jumps here before the synchronized block.
			// The application and acceptor listeners are then never attached for this vhost.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.lastIndexOf(65 + 48, ""), e);
		}
	}
	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try 
		{
			// The idle worker listener is attached at create rather than at init.
			// onVHostShutdownComplete detaches it together with the other two listeners.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(this.agent,vhost);
				idleWorkerListeners.put(vhost,idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.lastIndexOf(-4 - 2, ""), e);
		}
	}
	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameters)
	{
	}
}
