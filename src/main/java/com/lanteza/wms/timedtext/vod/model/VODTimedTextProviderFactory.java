/*
 * Builds a VOD timed-text provider by loading the class named as the item's base class, creating
 * it through its no-argument constructor and calling init with the item's name, the item, the
 * media reader and the context. Any failure is logged and gives null instead of an exception.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
    private static final Class<VODTimedTextProviderFactory> loggerClass = VODTimedTextProviderFactory.class;
    public static IVODTimedTextProvider createInstance(         
            IMediaReader mediaReader, 
            TimedTextMediaReaderContext context, 
            VODTimedTextProviderItem providerItem)
    {        
        IVODTimedTextProvider provider = null;
        
        // create the provider
        try
        {
            String name = providerItem.getName();
            String baseClass = providerItem.getBaseClass();
            
            Class providerClass = Class.forName(baseClass);
            if (providerClass == null)
            {
            	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 144) + baseClass);
            }
            else
            {
	            // The class needs an accessible no-argument constructor and must implement
	            // IVODTimedTextProvider; otherwise the exception path leaves provider null.
	            provider = (IVODTimedTextProvider)providerClass.newInstance();
                if (provider == null)
                {
                	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(160, "") + baseClass);
                }
                else
                {
                	provider.init(name, providerItem, mediaReader, context);
                }
            }
        }
        catch(Exception ex)
        {
        	// Failures end here after logging, so callers must check for a null result.
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(2301, ""), ex);
        }
        
        return provider;
    }
}
