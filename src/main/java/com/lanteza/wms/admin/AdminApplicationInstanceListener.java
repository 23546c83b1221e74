/*
 * Mirrors one application's instances into the admin layer. When an instance is created, it
 * publishes the instance, its properties and its connection and IO counters to the commons-modeler
 * Registry, then attaches five admin listeners to the instance. When the instance is destroyed, it
 * undoes both steps. The Registry work depends on a flag read once at construction, but the
 * listeners are attached either way. The five maps, keyed by instance, let the destroy callback
 * find the exact listener objects that creation attached, and every access to them is synchronized
 * on this object.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public final static String APPLICATIONINSTANCE_OBJECTNAME = "";
	public final static String APPLICATIONINSTANCE_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    /**
     * Each of these maps holds the listener created for an instance, keyed by that
     * IApplicationInstance, so the destroy callback can detach the same object. HashMap is not
     * thread-safe, which is why every put and remove runs inside synchronized(this).
     */
    private Map clientListeners = new HashMap();
    private Map mediaStreamListeners = new HashMap();
    private Map sharedObjectListeners = new HashMap();
    private Map moduleListeners = new HashMap();
    private Map mediaCasterListeners = new HashMap();
    /**
     * Gates only the Registry calls. It starts true, the constructor overwrites it, and nothing
     * assigns it afterwards.
     */
    private boolean adminObjectEnabled = true; 
    
    public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication app)
    {
        this.adminAgent = adminAgent;
    	this.vhost = vhost;
        this.application = app;
        // Registry publishing is on only when the server's admin interface object list contains
        // this key in lower case.
        adminObjectEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(27 * 17, "").toLowerCase());
    }

    /**
     * Builds the prefix shared by every component name of one instance. It joins a fixed lead-in,
     * the vhost name as is, a separator, the application name, another separator and the instance
     * name, with the last two passed through AdminUtils.encodeValue. It is recomputed on every
     * call from the current names.
     */
    private final String buildInstanceName(IApplicationInstance appInstance)
    {
    	return JSON.getChars("", 62 - -35)+vhost.getName()+""+JSON.getChars("", 57 + 5)+AdminUtils.encodeValue(application.getName())+""+Base64.lastIndexOf(858 / 231, "")+AdminUtils.encodeValue(appInstance.getName());
    }

	
    /**
     * Registers the instance's components, then attaches the listeners. Both steps share one try
     * block, so an exception from any registerComponent call skips the remaining registrations and
     * all listener attachment, and is only logged.
     */
    @Override
    public void onApplicationInstanceCreate(IApplicationInstance appInstance)
    {
		try
		{
			if (adminObjectEnabled)
			{
				// Each call passes the object, its full name (the instance prefix plus a
				// per-component suffix) and the object's runtime class name as the type. Creation
				// makes fifteen such registrations, and destroy issues fifteen unregisters under
				// the same prefix.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildInstanceName(appInstance)+Base64.lastIndexOf(46 - -40, ""), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildInstanceName(appInstance)+JSON.getChars("", -22 - 55), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildInstanceName(appInstance)+JSON.getChars("", -23 - 52), appInstance.getConnectionCounter().getClass().getName());

				// Connection counters are fetched by index in the order 0, 1, 2, 4, 3, each under
				// its own suffix. The IO counters below follow the same index order.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildInstanceName(appInstance)+JSON.getChars("", 335 / 74), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildInstanceName(appInstance)+Base64.lastIndexOf(49 * 63, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildInstanceName(appInstance)+JSON.getChars("", 262 / 43), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildInstanceName(appInstance)+JSON.getChars("", -78 + 86), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildInstanceName(appInstance)+Base64.lastIndexOf(59 * 61, ""), appInstance.getConnectionCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildInstanceName(appInstance)+JSON.getChars("", 15 * 23), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildInstanceName(appInstance)+Base64.lastIndexOf(689 / 107, ""), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildInstanceName(appInstance)+Base64.lastIndexOf(61 * 31, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildInstanceName(appInstance)+JSON.getChars("", -48 + 117), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildInstanceName(appInstance)+Base64.lastIndexOf(-47 - 4, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildInstanceName(appInstance)+Base64.lastIndexOf(57 + 22, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildInstanceName(appInstance)+Base64.lastIndexOf(630 / 175, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());				
			}
			
			// Listener construction, map insertion and the add calls all run under the lock, so a
			// concurrent destroy cannot see a map halfway through an update.
			synchronized(this)
	        {
				// Each listener is built from the same four values and stored in its map before it
				// is attached. If the add call then throws, destroy still finds the listener and
				// calls remove for it.
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);

				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);

				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The shared object listener is added twice, once for each value of the boolean
				// argument. Destroy removes it for both values.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
	        }
		}
		catch(Exception e)
		{
			// The exception is logged with its stack and not rethrown, so the notifying caller
			// sees a normal return.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.lastIndexOf(19 - 29, ""), e);			
		}
    }

    /**
     * Reverses onApplicationInstanceCreate. When the flag is set, it unregisters fifteen Registry
     * names under the instance prefix. It then takes the five listeners out of the maps and
     * detaches them from the instance.
     */
    @Override
    public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
    {
		try
		{
			if (adminObjectEnabled)
			{
				// Names are rebuilt from the instance's current names rather than stored at
				// creation. An unregister therefore finds its component only if the vhost,
				// application and instance names give the same prefix as at registration.
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+Base64.lastIndexOf(31 * 25, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+Base64.lastIndexOf(23 + 15, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+JSON.getChars("", 63 * 59));

				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+JSON.getChars("", 7 * 57));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+JSON.getChars("", 402 / 58));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+JSON.getChars("", 106 + 72));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+Base64.lastIndexOf(51 - 2, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+Base64.lastIndexOf(479 / 81, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+Base64.lastIndexOf(-55 + 56, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+JSON.getChars("", 47 + 63));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+JSON.getChars("", 8 - 62));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+Base64.lastIndexOf(23 + 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+Base64.lastIndexOf(14 - -17, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+Base64.lastIndexOf(7 - 32, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance)+JSON.getChars("", 2 + 120));
			}
	
			// Declared outside the lock so the listeners can be detached after it is released.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
	
			// Only the map removals are locked. Because remove returns a stored value at most
			// once, a second destroy for the same instance gets null for every listener.
			synchronized(this)
	        {
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
	        }
			
			// A null here means no listener was stored for this instance, for example when
			// creation failed before the listener block or destroy already ran. In that case
			// nothing is detached.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);

			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);

			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);

			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);

			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception e)
		{
			// An exception from any unregister call lands here before the maps are cleared. The
			// listeners then stay stored and attached to the instance.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.lastIndexOf(-53 - 23, ""),e);			
		}
		
    }

}
