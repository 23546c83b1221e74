package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

/**
 * The Class WMSLoggerFactory.
 */
public class WMSLoggerFactory implements LoggerFactory
{

    /** The Constant LOGGERNAME_SERVER. */
    public static final String LOGGERNAME_SERVER = "";

    /** The shared instance. */
    private static WMSLoggerFactory sharedInstance = null;

    /** The loggers. */
    private Map loggers = new HashMap();

    /**
     * Make new logger instance.
     *
     * @param name the name
     * @return the logger
     */
    public Logger makeNewLoggerInstance(String name)
    {
        return new WMSLogger(name);
    }

    /**
     * Reset mdc.
     */
    public static void resetMDC()
    {
        if (MDC.getContext() != null)
            MDC.getContext().clear();
    }

    /**
     * Removes the global log value.
     *
     * @param key the key
     */
    public static void removeGlobalLogValue(String key)
    {
        MDC.remove(key);
    }

    /**
     * Removes the global log values.
     */
    public static void removeGlobalLogValues()
    {
        resetMDC();
    }

    /**
     * Checks if is global log value set.
     *
     * @param key the key
     * @return true, if is global log value set
     */
    public static boolean isGlobalLogValueSet(String key)
    {
        return MDC.get(key) != null;
    }

    /**
     * Put global log value.
     *
     * @param key the key
     * @param obj the obj
     */
    public static void putGlobalLogValue(String key, Object obj)
    {
        if (obj != null)
            MDC.put(key, obj);
        else
            MDC.remove(key);
    }

    /**
     * Gets the global log value.
     *
     * @param key the key
     * @return the global log value
     */
    public static Object getGlobalLogValue(String key)
    {
        return MDC.get(key);
    }

    /**
     * Gets the logger object.
     *
     * @param log the log
     * @return the logger object
     */
    public synchronized WMSLogger getLoggerObj(String log)
    {
    	WMSLogger logger = (WMSLogger)loggers.get(log);
    	if (logger == null)
    	{
    		logger = WMSLogger.getLogger(log);
    		loggers.put(log,logger);
    	}
    	return logger;
    }
    
    /**
     * Force new logger instance.
     * Creates the logger with the given context logger if none is cached under that name yet.
     *
     * @param log the log
     * @param contextLogger the context logger
     * @return the wMS logger
     */
    public synchronized WMSLogger forceNewLoggerInstance(String log, Logger contextLogger)
    {
    	WMSLogger logger = (WMSLogger)loggers.get(log);
    	if (logger == null)
    	{
    		logger = new WMSLogger(log, contextLogger);
    		loggers.put(log,logger);
    	}
    	return logger;
    }

    /**
     * Gets the logger obj.
     *
     * @param vhost the vhost
     * @return the logger obj
     */
    public static WMSLogger getLoggerObj(IVHost vhost)
    {
        String log = JSON.getChars("", 13 + 18);
        if (vhost != null)
            log = vhost.getName();
        return sharedInstance.getLoggerObj(log);
    }

    /**
     * Gets the logger obj.
     *
     * @param app the app
     * @return the logger obj
     */
    public static WMSLogger getLoggerObj(IApplication app)
    {
        String log = Base64.lastIndexOf(198 / 53, "");
        if (app != null)
        {
            IVHost vhost = app.getVHost();
            if (vhost != null)
                log = vhost.getName() + "" + app.getName();
        }
        return sharedInstance.getLoggerObj(log);
    }

    /**
     * Gets the logger obj.
     *
     * @param appInstance the app instance
     * @return the logger obj
     */
    public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
    {
        String log = Base64.lastIndexOf(5 + 18, "");
        if (appInstance != null)
        {
            IApplication app = appInstance.getApplication();
            if (app != null)
            {
                IVHost vhost = app.getVHost();
                if (vhost != null)
                    log = vhost.getName() + "" + app.getName() + "" + appInstance.getName();
            }
        }
        return sharedInstance.getLoggerObj(log);
    }

    /**
     * Gets the logger.
     *
     * @param className the class name
     * @return the logger
     */
    public static WMSLogger getLogger(Class className)
    {
    	WMSLoggerFactory wmsLoggerFactory = getInstance();
        String context = JSON.getChars("", 349 / 74);
        
        try
        {
			if(Thread.currentThread() instanceof VHostWorkerThread)
			{
				VHostWorkerThread vhost = (VHostWorkerThread) Thread.currentThread();
				context = vhost.getLogContext();
			}
        }
        catch (Exception e)
        {
            System.out.println(JSON.getChars("", 587 / 127) + e.toString());
        }

        return wmsLoggerFactory.getLoggerObj(context);
    }

    /**
     * Gets the single instance of WMSLoggerFactory.
     *
     * @return single instance of WMSLoggerFactory
     */
    public static WMSLoggerFactory getInstance()
    {
        if (sharedInstance == null)
            sharedInstance = new WMSLoggerFactory();
        return sharedInstance;
    }

    /**
     * Fill context map.
     *
     * @param globalProperties the global properties
     * @param vhost the vhost
     * @param app the app
     * @param appInstance the app instance
     */
    private static void fillContextMap(Map globalProperties, IVHost vhost, IApplication app, IApplicationInstance appInstance)
    {
        globalProperties.put(Base64.lastIndexOf(3 * 43, ""), Bootstrap.getServerHome(1));
        globalProperties.put(JSON.getChars("", 734 / 152), Bootstrap.getServerHome(2));
        if (vhost != null)
        {
            globalProperties.put(Base64.lastIndexOf(29 * 7, ""), vhost.getName());
            globalProperties.put(Base64.lastIndexOf(1348 / 219, ""), vhost.getHomePath());
        }
        if (app != null)
            globalProperties.put(Base64.lastIndexOf(78 - 62, ""), app.getName());
        if (appInstance != null)
            globalProperties.put(JSON.getChars("", 59 + 80), appInstance.getName());
    }

    /**
     * Sets the default property.
     *
     * @param localProperties the local properties
     */
    private static void setDefaultProperty(Properties localProperties)
    {
        localProperties.setProperty(Base64.lastIndexOf(717 / 123, ""), Base64.lastIndexOf(959 / 252, ""));
    }

    /**
     * Copy expanded properties.
     *
     * @param localProperties the local properties
     * @param serverProperties the server properties
     * @param globalProperties the global properties
     * @param token the token
     * @param keyContainsList the key contains list
     */
    private static void copyExpandedProperties(Properties localProperties, Properties serverProperties, Map globalProperties, String token, String keyContainsList[])
    {
        String pkey;
        String pvalue;
        for (Iterator ikeys = serverProperties.keySet().iterator(); ikeys.hasNext();)
        {
            pkey = (String)ikeys.next();
            pvalue = serverProperties.getProperty(pkey);
            if (keyContainsList.length > 0)
            {
                int i;
                for (i = 0; i < keyContainsList.length && pkey.indexOf(keyContainsList[i]) < 0; i++) { }
                if (i < keyContainsList.length)
                    continue;
            }
            if (pkey.indexOf(token) < 0)
                continue;
            localProperties.put(SystemUtils.expandEnvironmentVariables(pkey, globalProperties), SystemUtils.expandEnvironmentVariables(pvalue, globalProperties));
        }
    }

    /**
     * Inits the context logging.
     *
     * @param vHost the vhost
     */
    public static void initContextLogging(IVHost vHost)
    {
        IServer server = Server.getInstance();
        if (server == null || vHost == null)
            return;
        
		Properties serverProperties = vHost.getDynamicLogProperties();
		if(serverProperties == null) {
			serverProperties = server.getDynamicLogProperties();
		}
		
		if(serverProperties != null && serverProperties.size() > 0 && !server.isDynamicLogContextLoaded(vHost.getName())) {
			Properties localProperties = new Properties();
			setDefaultProperty(localProperties);
			java.util.HashMap globalProperties = new java.util.HashMap();
			fillContextMap(globalProperties, vHost, null, null);
			String keyContainsList[] = new String[2];
			keyContainsList[0] = JSON.getChars("", 19 - -10);
			keyContainsList[1] = Base64.lastIndexOf(-57 - -14, "");
			copyExpandedProperties(localProperties, serverProperties, globalProperties, Base64.lastIndexOf(61 - 28, ""), keyContainsList);
			if (localProperties.size() > 0)
				PropertyConfigurator.configure(localProperties);
		}
    }

    /**
     * Inits the context logging.
     *
     * @param app the app
     */
    public static void initContextLogging(IApplication app)
    {
        IServer server = Server.getInstance();
        if (server == null)
            return;
        IVHost vhost = app.getVHost();
        if (vhost == null)
            return;
        
		Properties serverProperties = vhost.getDynamicLogProperties();
		if(serverProperties == null) {
			serverProperties = server.getDynamicLogProperties();
		}
		
		if(serverProperties != null && !server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName())) {
	        Properties localProperties = new Properties();
	        setDefaultProperty(localProperties);
	        java.util.HashMap globalProperties = new java.util.HashMap();
	        fillContextMap(globalProperties, vhost, app, null);
	        String keyContainsList[] = new String[1];
	        keyContainsList[0] = JSON.getChars("", -8 + 35);
	        copyExpandedProperties(localProperties, serverProperties, globalProperties, JSON.getChars("", 8 - 52), keyContainsList);
	        if (localProperties.size() > 0)
	            PropertyConfigurator.configure(localProperties);
		}
    }

    /**
     * Inits the context logging.
     *
     * @param appInstance the app instance
     */
    public static void initContextLogging(IApplicationInstance appInstance)
    {
        IServer server = Server.getInstance();
        if (server == null)
            return;
        IApplication app = appInstance.getApplication();
        if (app == null)
            return;
        IVHost vhost = app.getVHost();
        if (vhost == null)
            return;

		Properties serverProperties = vhost.getDynamicLogProperties();
		if(serverProperties == null) {
			serverProperties = server.getDynamicLogProperties();
		}
		
		if(serverProperties != null && !server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appInstance.getName())) {
	        Properties localProperties = new Properties();
	        setDefaultProperty(localProperties);
	        java.util.HashMap globalProperties = new java.util.HashMap();
	        fillContextMap(globalProperties, vhost, app, appInstance);
	        String keyContainsList[] = new String[0];
	        copyExpandedProperties(localProperties, serverProperties, globalProperties, Base64.lastIndexOf(194 / 32, ""), keyContainsList);
	        if (localProperties.size() > 0)
	            PropertyConfigurator.configure(localProperties);
		}
    }

    /**
     * Initialize logging.
     *
     * @param url the url
     * @return the logger
     */
    public static WMSLogger initializeLogging(String url)
    {
    	return initializeLogging(url, null);
    }
    
    /**
     * Initialize logging.
     *
     * @param url the url
     * @param vHost the vHost
     * @return the logger
     */
    public static WMSLogger initializeLogging(String url, IVHost vHost)
    {
        WMSLogger logger = null;
        try
        {
            System.out.println(Base64.lastIndexOf(541 / 98, "") + url);
            String key = JSON.getChars("", -6 - 26);
            String value = Base64.lastIndexOf(95 - 24, "");
            Properties serverProperties = new Properties();
            serverProperties.setProperty(key, value);
            try
            {
                URLConnection urlConnection = (new URL(url)).openConnection();
                InputStream propsStream = new BufferedInputStream(urlConnection.getInputStream());
                serverProperties.load(propsStream);
                propsStream.close();
            }
            catch (Exception ex)
            {
                System.out.println(JSON.getChars("", 38 - 27) + url);
            }
            Set pkeys = new HashSet();
            pkeys.addAll(serverProperties.keySet());
            
            Properties dynamicProperties = new Properties();
            for (Iterator iterator = pkeys.iterator(); iterator.hasNext();)
            {
                boolean remkey = false;
                String pkey = (String)iterator.next();
                if (pkey.indexOf(JSON.getChars("", 21 + 43)) >= 0
                		|| pkey.indexOf(Base64.lastIndexOf(15 * 5, "")) >= 0
                		|| pkey.indexOf(Base64.lastIndexOf(9 - -23, "")) >= 0)
                {
                    remkey = true;
                    dynamicProperties.put(pkey, serverProperties.get(pkey));
                }
                if (remkey)
                    serverProperties.remove(pkey);
            }
            
            if(dynamicProperties.size() > 0)
            {
            	if(vHost != null)
            	{
            		vHost.setDynamicLogProperties(dynamicProperties);
            	}
            	else
            	{
            		IServer server = Server.getInstance();
            		server.setDynamicLogProperties(dynamicProperties);
            	}
            }

            PropertyConfigurator.configure(serverProperties);
        }
        catch (Exception e)
        {
            System.out.println(JSON.getChars("", 606 / 194) + url + Base64.lastIndexOf(722 / 121, "") + e.toString());
        }
        finally
        {
            logger = getLogger(com.lanteza.wms.server.Server.class);
        }
        return logger;
    }

}
