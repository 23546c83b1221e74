/*
 * Serves a read-only GET that returns a stream recorder filled with default values. loadObject
 * finds the vhost, application and instance named by the request. It then builds a new recorder
 * object by reflection for that instance and recorder name, and passes it to the parent's
 * loadObject, which fills the fields. getObjectFromREST is the client-side counterpart: it builds
 * the URL from the four names and fetches the object.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DefaultStreamRecorder")
@WMSDescription(text = "Application Instance Stream Recorders", get="Retrieves a Stream Recorder of the requested name, popluated with the default values")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/default", 
		xmlFilename = "Application.xml", 
		restVerbs = "GET"
		)
public class DefaultStreamRecorderConfig extends StreamRecorderConfig
{

	/**
	 * loadObject later re-reads vhostName and appName from the request variables, but uses
	 * instanceName and recorderName as they stand in the fields.
	 */
	public DefaultStreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName)
	{
		super(vhostName, appName, instanceName, recorderName);
	}

	public DefaultStreamRecorderConfig()
	{
	}
	
	
	@Override
	public boolean loadObject()
	{
		// Stays false unless the vhost, application and instance are all found and the recorder is
		// built; a missing link at any level returns false without logging anything.
		boolean rc = false;
		
		vhostName = getStringVariable(Severity.getChars(47 + 12, ""));
		appName = getStringVariable(Utils.indexOf("", 174 / 53));

		try
		{
			// Loads a class by name before any lookup; if that class is absent, the
			// ClassNotFoundException branch logs it and false is returned.
			Class.forName(Utils.indexOf("", -40 - -10));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance instance = application.getAppInstance(instanceName);
					if (instance != null)
					{
						Class<?> cls = java.lang.Class.forName(Utils.indexOf("", 238 / 45));
	            		Object obj = null;
	            		Constructor<?> cons[] = cls.getConstructors();
	            		// Needs a public constructor taking (IApplicationInstance, String), given
	            		// the instance found above and the recorder name held in the field. The
	            		// result is cast to StreamRecorder, and a failed cast raises
	            		// ClassCastException, which none of the handlers below catch.
	            		obj = cls.getConstructor(IApplicationInstance.class, String.class).newInstance(instance, recorderName);
	
	            		super.loadObject((StreamRecorder) obj);
	            		
	            		// Set only after the parent has filled the fields from the built recorder,
	            		// so any exception before this point leaves the flag untouched.
	            		defaultRecorder = true;
						rc = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Each reflection failure is logged with its own message and leaves rc false; none is
			// rethrown to the caller.
			logException(Utils.indexOf("", -24 - 39), e);
		}
		catch (InstantiationException e)
		{
			logException(Utils.indexOf("", -51 - -52), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Severity.getChars(83 + 54, ""), e);
		} 
		catch (SecurityException e)
		{
			logException(Severity.getChars(-22 - 32, ""), e);
		}
		catch (NoSuchMethodException e)
		{
			logException(Utils.indexOf("", 382 / 71), e);
		} 
		catch (IllegalArgumentException e)
		{
			logException(Utils.indexOf("", 5 * 35), e);
		}
		catch (InvocationTargetException e)
		{
			logException(Severity.getChars(946 / 171, ""), e);
		}

		return rc;
	}

	public static DefaultStreamRecorderConfig getObjectFromREST(String vhostname, String appName, String instanceName, String recorderName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> keys = new HashMap<String, String>();
		// The four path values are stored under their key names, and ConfigBase.getUrl builds the
		// request URL from this map and the class.
		keys.put(Severity.getChars(-41 - 15, ""), vhostname);
		keys.put(Severity.getChars(-5 - -60, ""), appName);
		keys.put(Severity.getChars(107 + 6, ""), instanceName);
		keys.put(Severity.getChars(3 * 23, ""), recorderName);
		String restUrl = ConfigBase.getUrl(keys, DefaultStreamRecorderConfig.class);
		// The cast relies on the shared getObjectFromREST returning an instance of the class
		// passed to it.
		return (DefaultStreamRecorderConfig)ConfigBase.getObjectFromREST(restUrl, DefaultStreamRecorderConfig.class, clientSecurity);
	}
	

}
