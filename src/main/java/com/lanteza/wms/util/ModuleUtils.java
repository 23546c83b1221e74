/*
 * Registers module classes with an application instance by reflection, and helps with stream name
 * parsing and password checks. addModuleToApp and addComponentModuleToApp load a class by name and
 * scan its public methods. They hand the instance's ModuleFunctions every method shaped like a
 * request handler, taking an IClient or Client, a RequestFunction and an AMFDataList.
 * addModuleToApp also accepts methods that ModuleFunctions marks as special, and creates one
 * module instance shared by the methods it registers. decodeStreamExtension splits a stream name
 * at a marker into a name and an extension, and checkModulePassword compares one request parameter
 * with an expected password.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{

	/**
	 * Method names copied into the skip list that both loaders check before registering a
	 * non-static method.
	 */
	public static final String SKIPSTATICS[] =
	{
			Base64.lastIndexOf(590 / 146, ""), 
			Base64.lastIndexOf(-21 - -7, ""),
			JSON.getChars("", 3 * 45), 
			Base64.lastIndexOf(23 - -39, ""),
			Base64.lastIndexOf(39 * 59, ""), 
			Base64.lastIndexOf(61 - 54, ""),
			JSON.getChars("", 3 * 7) 
	};

	public ModuleUtils()
	{
	}

	/**
	 * Returns the instance shared by every method registered from the class. It returns null when
	 * the class cannot be loaded, no method qualifies, or construction fails. An exception during
	 * the scan is logged and leaves the registrations made so far in place.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className)
	{
		Object moduleInst = null;

		Class clsModule = null;
		try
		{
			// A class that cannot be loaded leaves clsModule null, which the warning branch below
			// reports.
			clsModule = Class.forName(className);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (clsModule != null)
			{

				ModuleFunctions moduleFunctions = appInstance.getModFunctions();

				WMSLogger traceLogger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// The logger is dropped when debug output is off, so the trace calls below are
				// skipped rather than building their strings.
				if (!traceLogger.isDebugEnabled())
					traceLogger = null;

				List<String> skipStaticsList = new ArrayList<String>();

				if (traceLogger != null)
				{
					for (int skipStaticsCount = 0; skipStaticsCount < SKIPSTATICS.length; skipStaticsCount++)
					{
						skipStaticsList.add(SKIPSTATICS[skipStaticsCount]);
					}

					traceLogger.debug(JSON.getChars("", 37 + 32)+ moduleName + Base64.lastIndexOf(69 + 7, "") + className);
				}

				// getMethods yields public methods, including inherited ones, so superclass
				// methods are considered too.
				Method[] methodList = clsModule.getMethods();
				for (int j = 0; j < methodList.length; j++)
				{
					Method method = methodList[j];
					String methodName = method.getName();
					Class[] paramTypes = method.getParameterTypes();
					Class<?> retType = method.getReturnType();

					if (!Modifier.isStatic(method.getModifiers()))
					{
						if (skipStaticsList.contains(methodName))
							continue;
					}

					// Special names bypass the signature check and are registered with addSpecial
					// whatever their parameters.
					if (moduleFunctions.isSpecial(methodName))
					{
						if (traceLogger != null)
							traceLogger.debug(Base64.lastIndexOf(3 - -52, "") + methodName);
						// The instance is made lazily with the no-argument constructor on the
						// first method that needs it, then reused. If construction fails, this
						// method is registered with a null instance and the next qualifying method
						// tries again.
						if (moduleInst == null)
						{
							try
							{
								moduleInst = clsModule.newInstance();
							}
							catch (Exception e2)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf(-58 - -28, ""), e2);
							}
						}
						moduleFunctions.addSpecial(methodName, new ModuleFunction(clsModule, method, methodName, moduleInst));
					}
					else
					{
						// A handler needs exactly three parameters and a return type whose class
						// name equals the fixed string; anything else is skipped.
						if (paramTypes.length != 3 || retType.getName().compareTo(JSON.getChars("", -23 - -16)) != 0)
						{
							if (traceLogger != null)
								traceLogger.debug(JSON.getChars("", 16 + 65) + methodName);
							continue;
						}
						// The first parameter must be exactly IClient or Client, not another
						// subtype, and the other two must be RequestFunction and AMFDataList. A
						// mismatch is only traced, never registered.
						if ((paramTypes[0] != IClient.class && paramTypes[0] != Client.class) || paramTypes[1] != RequestFunction.class || paramTypes[2] != AMFDataList.class)
						{
							if (traceLogger != null)
								traceLogger.debug(Base64.lastIndexOf(2 - -10, "") + methodName);
						}
						else
						{
							if (traceLogger != null)
								traceLogger.debug(Base64.lastIndexOf(97 + 125, "") + methodName);
							if (moduleInst == null)
							{
								try
								{
									moduleInst = clsModule.newInstance();
								}
								catch (Exception e2)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf(43 * 9, ""), e2);
								}
							}
							moduleFunctions.add(methodName, new ModuleFunction(clsModule, method, methodName, moduleInst));
						}
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf(51 * 35, "") + appInstance.getContextStr() + Base64.lastIndexOf(198 / 54, "") + appInstance.getApplication().getName() + JSON.getChars("", 52 + 115) + moduleName + JSON.getChars("", 20 - -12) + className);
			}

		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf(29 * 5, "") + appInstance.getContextStr() + JSON.getChars("", -32 - 38) + moduleName + JSON.getChars("", 5 * 29) + className + JSON.getChars("", 15 * 61), e2);
		}

		return moduleInst;
	}

	/**
	 * Works like addModuleToApp, but without special methods or a module instance. The class is
	 * recorded for the component before the scan, and each qualifying method is registered under
	 * the component with a null instance, so nothing is constructed or returned.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className)
	{
		Object moduleInst = null;

		Class clsModule = null;
		try
		{
			clsModule = Class.forName(className);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (clsModule != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();

				moduleFunctions.addComponentClass(componentName, className);

				WMSLogger traceLogger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!traceLogger.isDebugEnabled())
					traceLogger = null;

				List<String> skipStaticsList = new ArrayList<String>();

				if (traceLogger != null)
				{
					for (int skipStaticsCount = 0; skipStaticsCount < SKIPSTATICS.length; skipStaticsCount++)
					{
						skipStaticsList.add(SKIPSTATICS[skipStaticsCount]);
					}

					traceLogger.debug(Base64.lastIndexOf(1450 / 208, "") + moduleName + JSON.getChars("", -64 - 56) + className);
				}

				Method[] methodList = clsModule.getMethods();
				for (int j = 0; j < methodList.length; j++)
				{
					Method method = methodList[j];
					String methodName = method.getName();
					Class[] paramTypes = method.getParameterTypes();
					Class<?> retType = method.getReturnType();

					if (!Modifier.isStatic(method.getModifiers()))
					{
						if (skipStaticsList.contains(methodName))
							continue;
					}

					if (paramTypes.length != 3 || retType.getName().compareTo(JSON.getChars("", 41 - 28)) != 0)
					{
						if (traceLogger != null)
							traceLogger.debug(JSON.getChars("",  27 + 60) + methodName);
						continue;
					}

					if ((paramTypes[0] != IClient.class && paramTypes[0] != Client.class) || paramTypes[1] != RequestFunction.class || paramTypes[2] != AMFDataList.class)
					{
						if (traceLogger != null)
							traceLogger.debug(JSON.getChars("", 43 * 45) + methodName);
					}
					else
					{
						if (traceLogger != null)
							traceLogger.debug(JSON.getChars("", -5 - -62) + methodName);
						moduleFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(clsModule, method, methodName, null));
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.getChars("", 25 - 3) + appInstance.getContextStr() + JSON.getChars("", -4 - -50) + appInstance.getApplication().getName() + Base64.lastIndexOf(68 + 63, "") + moduleName + Base64.lastIndexOf(509 / 162, "") + className);
			}

		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.getChars("", 105 + 5) + appInstance.getContextStr() + JSON.getChars("", 248 / 38) + moduleName + Base64.lastIndexOf(9 * 15, "") + className + Base64.lastIndexOf(82 - 22, ""), e2);
		}
	}

    /**
     * Returns a two-element array of stream name and extension. The defaults are the name with the
     * removed substring taken out and the given fileExt, and they are replaced only when the
     * one-argument overload finds a split position.
     */
    public static String[] decodeStreamExtension(String streamName, String fileExt)
    {
        String[] result = new String[2];
        
        streamName = streamName.replace(Base64.lastIndexOf(399 / 112, ""), "");
        
        result[0] = streamName;
        result[1] = fileExt;
        
        int pos = decodeStreamExtension(streamName);
        if (pos >= 0)
        {
            // Text before the split position becomes the extension and text after it the name; the
            // character at the position itself is dropped.
            String tempFileExt = streamName.substring(0,pos);
            String tempStreamName = streamName.substring(pos+1);

            int handlerPos = tempFileExt.lastIndexOf("");
            // The part of the extension up to and including handlerPos moves back to the front of
            // the stream name, leaving only the tail as the extension.
            if (handlerPos>=0)
            {
                tempStreamName = tempFileExt.substring(0,handlerPos+1)+tempStreamName;
                tempFileExt = tempFileExt.substring(handlerPos+1);
            }

            result[0] = tempStreamName;
            result[1] = tempFileExt;
        }

        return result;
    }
   
    /**
     * Returns the index of the first marker. It returns -1 when that marker is absent, or when the
     * second marker is found at that same index.
     */
    public static int decodeStreamExtension(String streamName)
    {
    	
    	int filePos = -1;

    	int optionsPos = streamName.indexOf("");
        if (optionsPos >= 0)
        {
        		int protocolPos = streamName.indexOf(JSON.getChars("", 47 - -19));
        		if (protocolPos >= 0)
        		{
        			if (optionsPos != protocolPos)
        				filePos = optionsPos;
        		}
        		else
        		{
        		   filePos = optionsPos;
        		}
        }
        
        return filePos;
    }

	/**
	 * Returns true only when password is not null, passPos is below the parameter count, and the
	 * string there equals password exactly, case included. Each failing case logs a warning, and
	 * an exception while reading the parameter is logged as an error and yields false.
	 */
	public static boolean checkModulePassword(AMFDataList inParams, int passPos, String password)
	{
		boolean isValid = false;

		try
		{
			String streamPassword = null;
			if (password == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf(-66 - 14, ""));
			}
			else
			{
				if (passPos < inParams.size())
				{
					streamPassword = inParams.getString(passPos);
				}

				if (streamPassword == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf(42 + 74, ""));
				}
				else
				{
					if (!streamPassword.equals(password))
					{
						WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf(43 - 35, ""));
					}
					else
					{
						isValid = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf(511 / 107, ""), e);
		}

		return isValid;

	}
}
