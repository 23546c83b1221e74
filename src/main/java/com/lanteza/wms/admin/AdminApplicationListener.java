/*
 * Mirrors a virtual host's applications into the admin layer. When an application is created, it
 * registers the application, its properties and its connection and IO counters with the
 * commons-modeler Registry, then attaches an AdminApplicationInstanceListener that handles that
 * application's instances. When the application is destroyed, it reverses both steps. Registry
 * work is gated by a flag read once at construction, and the instanceListeners map, touched only
 * under synchronized(this), lets destroy find the listener that creation attached.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public final static String APPLICATION_OBJECTNAME = "";
	public final static String APPLICATION_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    /**
     * Maps each IApplication to the AdminApplicationInstanceListener created for it. A second
     * create for the same application replaces the stored entry.
     */
    private Map instanceListeners = new HashMap();
    /**
     * Starts true and is set once by the constructor. It gates only the Registry calls, not the
     * attachment of the instance listener.
     */
    private boolean adminObjectEnabled = true; 
    
    public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
    {
        this.adminAgent = adminAgent;
    	this.vhost = vhost;
        // The same kind of check the instance listener makes, but with its own key, so application
        // objects and instance objects can be enabled separately.
        adminObjectEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.getChars("", 33 + 87).toLowerCase());
    }

    /**
     * Builds the prefix shared by all of one application's component names. It joins a fixed
     * lead-in, the raw vhost name, a separator and the application name passed through
     * AdminUtils.encodeValue. Unlike the instance prefix, it has no instance part.
     */
    private final String buildApplicationName(IApplication application)
    {
    	return Base64.lastIndexOf(53 * 45, "")+vhost.getName()+""+JSON.getChars("", 33 * 47)+AdminUtils.encodeValue(application.getName());
    }

	
    /**
     * Registers fourteen Registry components for the application, then creates and attaches the
     * instance listener. Both steps share one try block, so a registration failure leaves no
     * instance listener attached. The application's instances then get no admin listeners or
     * Registry entries from this code.
     */
    @Override
    public void onApplicationCreate(IApplication application)
    {
        try
        {
			if (adminObjectEnabled)
			{
	            // Each registration passes the object, the application prefix plus a per-component
	            // suffix, and the object's runtime class name as the type.
	            Registry.getRegistry(null, null).registerComponent(application, buildApplicationName(application)+JSON.getChars("", -38 - -9), application.getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildApplicationName(application)+JSON.getChars("", 18 + 17), application.getProperties().getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildApplicationName(application)+JSON.getChars("", 59 - -1), application.getConnectionCounter().getClass().getName());

	            // Connection counters go in index order 0, 1, 2, 4, 3, and the IO counters below
	            // use the same order. Each counter gets its own name suffix.
	            Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildApplicationName(application)+Base64.lastIndexOf(294 / 75, ""), application.getConnectionCounter(0).getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildApplicationName(application)+JSON.getChars("", 731 / 119), application.getConnectionCounter(1).getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildApplicationName(application)+Base64.lastIndexOf(1011 / 242, ""), application.getConnectionCounter(2).getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildApplicationName(application)+Base64.lastIndexOf(1052 / 204, ""), application.getConnectionCounter(4).getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildApplicationName(application)+Base64.lastIndexOf(21 - -17, ""), application.getConnectionCounter(3).getClass().getName());

	            Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildApplicationName(application)+Base64.lastIndexOf(29 * 61, ""), application.getIoPerformanceCounter().getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildApplicationName(application)+JSON.getChars("", 25 * 47), application.getIoPerformanceCounter(0).getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildApplicationName(application)+JSON.getChars("", 59 * 45), application.getIoPerformanceCounter(1).getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildApplicationName(application)+JSON.getChars("", 695 / 138), application.getIoPerformanceCounter(2).getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildApplicationName(application)+Base64.lastIndexOf(5 - 31, ""), application.getIoPerformanceCounter(4).getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildApplicationName(application)+JSON.getChars("", 528 / 171), application.getIoPerformanceCounter(3).getClass().getName());
			}

           	// The instance listener is constructed, stored and attached under the lock, so a
           	// concurrent destroy cannot see the map halfway through an update.
           	synchronized(this)
	        {
   		        // It receives this listener's agent and vhost plus the new application. Its
   		        // constructor reads its own enable flag.
   		        AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
		        instanceListeners.put(application, instanceListener);
	            application.addApplicationInstanceListener(instanceListener);
	        }
        }
        catch(Exception e)
        {
			// The exception is logged with its stack and not rethrown, so the caller sees a normal
			// return.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.getChars("", 1169 / 247), e);			
        }

    }

    /**
     * Undoes onApplicationCreate: fourteen unregisters by rebuilt name when the flag is set, then
     * the instance listener is taken from the map and detached.
     */
    @Override
    public void onApplicationDestroy(IApplication application)
    {
    	try
    	{
			if (adminObjectEnabled)
			{
	            // Names are rebuilt from the current vhost and application names. An unregister
	            // finds its component only if these give the same prefix as at registration.
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.getChars("", -61 - 29));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.lastIndexOf(-26 - 10, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.lastIndexOf(120 + 124, ""));

	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.getChars("", -34 - -59));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.getChars("", 51 * 51));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.getChars("", -31 - -30));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.lastIndexOf(124 + 77, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.lastIndexOf(70 + 1, ""));

	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+JSON.getChars("", 7 * 27));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.lastIndexOf(70 + 114, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.lastIndexOf(81 - 43, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.lastIndexOf(441 / 109, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.lastIndexOf(31 * 33, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application)+Base64.lastIndexOf(574 / 160, ""));
			}
	        
           	AdminApplicationInstanceListener instanceListener = null;
           	synchronized(this)
	        {
            	// The remove returns the stored listener at most once, so a repeated destroy gets
            	// null and skips the detach.
            	instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
	        }

        	// A null here means creation failed before storing a listener, or destroy already ran.
        	// The detach itself runs outside the lock.
        	if (instanceListener != null)
            	application.removeApplicationInstanceListener(instanceListener);
    	}
		catch(Exception e)
		{
			// An exception from any unregister call lands here before the map removal. The
			// instance listener then stays stored and attached to the application.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.getChars("", 56 - 11), e);			
		}
    }

}
